/*
 * Scrolls the lines stored under "staff" up the canvas over a set time, drawing each one centred
 * with a black outline behind it. start loads the lines and switches the host to PStaffRollTick,
 * and tick must then be called repeatedly. tick works out the scroll offset from elapsed time. It
 * returns the host to PScriptStart on a long press, on the centre key once the roll has ended, or
 * 15 s after the roll ends. render draws only while scrolling or waiting. The context must be an
 * Avg, since every method casts it.
 */
package jp.garrerix.kotonoha;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.KeyEvent;

import java.util.List;

/*
 * スタッフロール
 */

public class TStaffRoll {
    // 変数
    private Context context;
    /**
     * Null until start loads it; render reads it only in tick or wait mode, which start sets after
     * the null check.
     */
    private List<String> list;
    private int mode;
    /**
     * Hide means tick and render do nothing, Tick means scrolling, and Wait means the roll is
     * finished and held until a key or the timeout.
     */
    private final int modeHide      = 0;
    private final int modeTick      = 1;
    private final int modeWait      = 2;
    /**
     * Both times are SystemClock.uptimeMillis values, and endTime is startTime plus the requested
     * duration.
     */
    private long startTime;
    private long endTime;

    /**
     * Scroll offset in pixels, rising from 0 towards countMax.
     */
    private int count;
    /**
     * Set to lines times pitch, so at the end line i sits at canvasHeight - countMax + pitch*i;
     * with 10 lines the last one rests one pitch (30 px) above the bottom edge.
     */
    private int countMax;

    // スタイル
    private int pitch = 30;
    /**
     * Margin used by render to skip lines that are off screen.
     */
    private int fontPitch = 24;
    private int fontColor = 0xffffffff;
    private int bgColor = 0xff000000;                // 背景色
    private int fontSize = 20;

    public void destroy() {
    }

    public TStaffRoll(Context context, int color) {
        this.context = context;
        this.fontColor = color;
        mode = modeHide;
    }

    /*
     * スタッフロールの開始
     */
    public void start(int color, int time) {
        // With no text, control goes straight back to the script and the roll stays hidden.
        list = ((Avg) context).tstorage.loadText("staff");
        if (list == null) {
            ((Avg) context).setInitScriptTick();
            return;
        }

        ((Avg) context).tKey.clear();
        ((Avg) context).tKey.clearKeyCode();
        // Clearing the key state first keeps a press still held from before from being read by
        // tick as a skip.
        count = 0;
        countMax = list.size() * pitch;
        mode = modeTick;
        startTime = SystemClock.uptimeMillis();
        // time is the scroll duration in milliseconds.
        endTime = startTime + time;
        fontColor = color;

        ((Avg) context).setPhase(TStatus.PStaffRollTick);
    }

    /*
     * スタッフロールのtick
     */
    public void tick(TKey tkey) {
        if (mode == modeHide) {
            return;
        }

        long systemTime = SystemClock.uptimeMillis();

        // After the roll ends, it stays on screen for 15000 ms more and then hands back to the
        // script.
        if (mode == modeWait && (systemTime >= endTime + 15000)) {
            tkey.clear();
            tkey.clearKeyCode();
            mode = modeHide;
            ((Avg) context).setPhase(TStatus.PScriptStart);
        }

        // スキップ
        if (tkey.getStatus() == TKey.S_LongPress) {
            // A long press skips in any mode, even mid-scroll.
            tkey.clear();
            tkey.clearKeyCode();
            mode = modeHide;
            ((Avg) context).setPhase(TStatus.PScriptStart);
        } else if (mode == modeTick) {
            long maxWait = endTime - startTime;
            long countWait = systemTime - startTime;
            // Scaled linearly by elapsed time, e.g. countMax 300, time 10000 and 5000 ms elapsed
            // gives count 150. A time of 0 puts the roll at its end at once.
            count = (maxWait > 0) ? Math.round(countMax * countWait / maxWait) : countMax;
            // From here count stays frozen at its last value while waiting.
            if (systemTime >= endTime) {
                mode = modeWait;
            }
            ((Avg) context).tCanvasDelta.invalidate();

        // それ以外は本文表示フェーズと同じ
        } else if (tkey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
            // Only reached in wait mode, because hide returned earlier and tick mode takes the
            // branch above.
            tkey.clear();
            tkey.clearKeyCode();
            mode = modeHide;
            ((Avg) context).setPhase(TStatus.PScriptStart);
        }
    }

    /*
     * スタッフロールの描画
     */
    public boolean render(Canvas canvas) {
        if (mode != modeTick && mode != modeWait) {
            return false;
        }

        // テキスト描画
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setTextSize(fontSize);
        paint.setColor(fontColor);
        paint.setTypeface(((Avg)context).typeface);  // フォント設定
        paint.setAntiAlias(true);

        // The outline paint is a 3 px black stroke drawn first, with the fill drawn over it.
        Paint edgePaint = new Paint(Paint.ANTI_ALIAS_FLAG);    // 縁取り用
        edgePaint.setTextSize(fontSize);
        edgePaint.setColor(0xff000000);
        edgePaint.setAntiAlias(true);
        edgePaint.setStrokeWidth(3);
        edgePaint.setAlpha(0xff);
        edgePaint.setTypeface(((Avg)context).typeface);  // フォント設定
        edgePaint.setStyle(Paint.Style.STROKE);

        for (int i = 0; i < list.size(); i++) {
            int y = ((Avg) context).tScreenStatus.canvasHeight - count + (pitch * i);
            // 画面外は除外
            if (y < -fontPitch) {
                continue;
            }
            // y grows with i, so once one line is below the screen all later ones are too.
            if (y >= ((Avg) context).tScreenStatus.canvasHeight + fontPitch) {
                break;
            }
            String s = list.get(i);
            // Centred by the fill paint's measured width.
            int px = (((Avg) context).tScreenStatus.canvasWidth - (int) paint.measureText(s)) / 2;
            int py = y;
            canvas.drawText(s, 0, s.length(), px, py, edgePaint);
            canvas.drawText(s, 0, s.length(), px, py, paint);
        }
        return true;
    }

    /*
     * スタッフロールの非表示化
     */
    public void hide() {
        // Only stops tick and render; the loaded lines are kept.
        mode = modeHide;
    }
}
