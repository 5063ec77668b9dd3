package jp.garrerix.kotonoha;

import android.content.Context;
import android.graphics.Bitmap;

import java.util.Locale;

class TClickableMap {
    private Avg avg;
    private Bitmap bitmap;

    TClickableMap(Context context) {
        avg = (Avg)context;
    }

    void setBitmap(String filename) {
        if (bitmap != null) {
            bitmap.recycle();
            bitmap = null;
        }

        bitmap = avg.tstorage.loadImage(filename);
    }

    void start() {
        avg.tKey.clear();
        avg.tKey.clearKeyCode();
        // This phase waits for a tap on the map; keys are cleared first so an earlier press can't
        // pick a region.
        avg.setPhase(TStatus.PClickableMapTick);
    }

    void tick(TKey key) {
        TPoint p = keyAction(key);
        if (p != null) {
            // the map pixel's RGB value identifies the clicked region
            int c = bitmap.getPixel(p.x, p.y) & 0xffffff;
            avg.localdata.flags.setLocalFlag(0, c);
            avg.setPhase(TStatus.PScriptTick);
            LogUtil.log(String.format(Locale.US, "point %d,%d,%06x", p.x, p.y, c));
        }
    }

    private TPoint keyAction(TKey key) {
        int status = key.getStatus();
        TPoint result = null;
        switch (status) {
            // Only these key statuses count as a completed press, and the key is cleared so the
            // same press isn't read twice.
            case TKey.S_SingleTap:
            case TKey.S_DoubleTap:
            case TKey.S_LongTap:
                result = key.getUpPoint();
                key.clear();
                key.clearKeyCode();
                break;
        }

        return result;
    }
}
