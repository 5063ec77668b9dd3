/*
 * Holds shared constants: global flag keys for the title image, sound effect, BGM and menu,
 * download state levels, message speed levels, and the call stack and image layer sizes.
 */
package jp.garrerix.kotonoha;

class TData {
    static final String GlobalFlagTitleImage = "$title_image";
    static final String GlobalFlagTitleSE = "$title_se";
    static final String GlobalFlagTitleBGM = "$title_bgm";
    static final String GlobalFlagTitleMenu = "$title_menu";
    static final int DownloadedFilesNone = 0;
    static final int DownloadedFilesTryal = 1;
    static final int DownloadedFilesComplete = 2;

    static final int MesSpeedSlow = 0;
    static final int MesSpeedNormal = 1;
    static final int MesSpeedFast = 2;

    static final int CallStackSize = 8;
    static final int ImageLayerCount = 7;
}
