/*
 * Shared rendering constants and static helpers: wipe effect codes, skip and auto mode values,
 * shake targets, plus device detection, font choice, bitmap scaling and a density bucket taken
 * from the canvas height. The kindle flag set by adjustKindle drives both isKindle and
 * getFontFamily.
 */
package jp.garrerix.kotonoha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Build;

public class TCanvas {
    public static final int WipeNone = 0;
    public static final int WipeFlash = 1;
    public static final int WipeFade = 2;
    public static final int WipeFadeInMessage = 3;
    public static final int WipeFadeOutMessage = 4;
    public static final int WipeHTBlind = 5;
    public static final int WipeHBBlind = 6;
    public static final int WipeVLBlind = 7;
    public static final int WipeVRBlind = 8;
    public static final int WipeTtoB = 9;
    public static final int WipeBtoT = 10;
    public static final int WipeLtoR = 11;
    public static final int WipeRtoL = 12;
    public static final int WipeHin = 13;
    public static final int WipeHout = 14;
    public static final int WipeVin = 15;
    public static final int WipeVout = 16;
    public static final int WipeHShutter = 17;
    public static final int WipeVShutter = 18;
    public static final int WipeBoxin = 19;
    public static final int WipeBoxout = 20;
    public static final int WipeRRotate = 21;
    public static final int WipeLRotate = 22;
    public static final int WipeScrollUp = 23;
    public static final int WipeScrollDown = 24;
    public static final int WipeScrollLeft = 25;
    public static final int WipeScrollRight = 26;
    public static final int WipeMaskStep = 27;
    public static final int WipeMask = 28;
    public static final int WipeShake = 29;
    public static final int WipeShakeV = 30;
    public static final int WipeShakeH = 31;

    public static final int WipeScrollPitch = 1;

    public static final int ModeOff = 0;
    public static final int ModeSkip = 1;
    public static final int ModeAuto = 2;

    public static final int ShakeAll = 0;
    public static final int ShakeBg = 1;
    public static final int ShakeMessage = 2;

    /**
     * Stays false until adjustKindle runs, so getFontFamily returns the monospace face before
     * then.
     */
    public static boolean kindle = false;

    /**
     * Recomputes the flag from Build.MANUFACTURER; it is true only for exactly "Amazon".
     */
    public static boolean adjustKindle() {
        kindle = false;
        if ("Amazon".equals(Build.MANUFACTURER))
            kindle = true;
        return kindle;
    }

    public static boolean isKindle() {
        return kindle;
    }

    static public final int FontStyle = 0;
    static public final Typeface gpFontFamily = Typeface.MONOSPACE;
    static public final Typeface amFontFamily = Typeface.DEFAULT;

    /**
     * Amazon devices get the default typeface, all others monospace.
     */
    static public final Typeface getFontFamily() {
        if (isKindle())
            return amFontFamily;
        else
            return gpFontFamily;
    }

    static public final int getFontStyle() {
        return FontStyle;
    }

    /**
     * Returns the source itself when it is null or magni is 1; otherwise a new filtered copy, e.g.
     * 200x100 at 1.5 gives 300x150. If scaling throws, as with magni 0 giving a zero width, null
     * is returned.
     */
    public static Bitmap scalingBitmap(Bitmap srcbmp, float magni) {
        Bitmap destbmp = null;
        if (srcbmp != null && magni != 1.0f) {
            try {
                destbmp = Bitmap.createScaledBitmap(srcbmp, (int) (srcbmp.getWidth() * magni), (int) (srcbmp.getHeight() * magni), true);
            } catch(Exception e) {
            }
        } else {
            destbmp = srcbmp;
        }

        return destbmp;
    }

    // density bucket derived from the canvas height
    public static float getPixelDensity(Context context) {
        // e.g. heights 480 to 639 fall through to 1.5, 720 gives 2.0 and 1080 gives 3.0; a canvas
        // not yet measured (height 0) gives 1.0.
        int height = Avg.avg(context).tCanvasDelta.getHeight();
        if (height < 480)
            return 1.0f;
        else if (height >= 640 && height < 1080)
            return 2.0f;
        else if (height >= 1080 && height < 1440)
            return 3.0f;
        else if (height >= 1440)
            return 4.0f;
        else
            return 1.5f;
    }

}
