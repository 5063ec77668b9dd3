/*
 * Holds one image layer's state, animates it over time and draws it on an Android Canvas.
 * Script-facing setters record a target state in TStatus and queue timed TAction commands for
 * move, scale, rotate and opacity. tick(time) interpolates those queues, plus shake, quake, show
 * transitions and frame animations, into TCurrent and reports whether anything changed.
 * render(canvas) lazily loads the bitmap, flips or masks it as needed and draws it from TCurrent.
 * The shared renewFlag is raised by changes and cleared only at the end of render, so a change
 * keeps being reported by tick until the next render; getParam and setParam turn the state and
 * looping animations into a quoted comma string and back.
 */
package jp.garrerix.kotonoha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import java.util.ArrayList;
import java.util.List;

/**
 * 差分レイヤー1つに対応する物
 */
public class TImageDelta {

    /**
     * The context given to the constructor must be the Avg activity; all canvas, storage, script,
     * flag and timing access goes through it.
     */
    private Avg avg;
    private String layerId;

    /**
     * Screen centre, fixed at construction from the canvas size; render places every layer
     * relative to it.
     */
    private final float centerX;
    private final float centerY;

    // 状態
    private TStatus tStatus = new TStatus();

    //! 移動・回転後の計算結果を含んだ状態
    private TCurrent tCurrent = new TCurrent();

    /**
     * Raised by setters and tick when a redraw is needed, cleared at the end of render.
     */
    private boolean renewFlag;

    private BitmapDrawable drawable;
    private Bitmap image;
    /**
     * Sign (1 or -1) of the mirroring applied to the held bitmap on each axis; checkImage compares
     * it with the sign of the current scale.
     */
    private float matrixx;
    private float matrixy;
    /**
     * Cached composite of the layer drawn through the mask, built by render once per mask and
     * image.
     */
    private BitmapDrawable maskdrawable;
    private Bitmap maskimage;


    //! 移動動作
    private TAction<TPoint> tMove = new TAction<>();

    //! 移動動作リスト(同じタイミングから2つ目以降の移動動作)
    private final List<TAction<TPoint>> tActionMove = new ArrayList<>();
    /**
     * Scratch list for extra move lists that finished during a tick, so they are removed after the
     * iteration over tActionMove ends.
     */
    private final List<TAction<TPoint>> tActionMoveRemoveList = new ArrayList<>();

    //! 拡大縮小動作
    private TAction<TFPoint> tScale = new TAction<>();

    //! 回転動作
    private TAction<Integer> tRotate = new TAction<>();

    //! 透過動作
    private TAction<Integer> tOpacity = new TAction<>();

    //! 揺動
    private TShake tShake = new TShake();

    //! 震動
    private TQuake tQuake = new TQuake();

    //! showコマンドトランジション(移動・拡大縮小・透過を上書きする)
    private TTrans tTrans;

    //! アニメ
    private TAnim tAnim;

    //! 透過アニメ終了後、不透明度0なら削除するときtrue
    private boolean afterDelete;


    /**
     * コンストラクタ
     */
    public TImageDelta(Context context, String layerId) {
        // The cast throws ClassCastException for any other context; initialize runs before the
        // centre is read, and the centre does not follow later canvas size changes.
        avg = (Avg) context;
        this.layerId = layerId;
        initialize();
        centerX = avg.tScreenStatus.canvasWidth / 2;
        centerY = avg.tScreenStatus.canvasHeight / 2;
    }

    /**
     * 初期化
     */
    private void initialize() {
        // Resets to a hidden layer at the origin with no queued actions; the show transition and
        // frame animation are left as they are.
        imageRecycle();
        tStatus.initialize();
        tCurrent.initialize();

        tMove.clear();
        tActionMove.clear();
        tScale.clear();
        tRotate.clear();
        tOpacity.clear();
        tShake.clear();
        tQuake.clear();

        afterDelete = false;

        renewFlag = false;
    }


    /**
     * 画像の可視化/非表示を設定する。
     *
     * @param flag 可視化する場合true,非表示にする場合、false
     */
    public void setVisible(boolean flag) {
        // A redraw is requested only when visibility actually changes.
        if (this.tStatus.visible != flag) {
            renewFlag = true;
        }
        this.tStatus.visible = flag;
    }

    public void setHide() {
        if (tStatus.visible) {
            renewFlag = true;
        }
        tStatus.visible = false;
    }

    /**
     * 画像を消去する。
     */
    public void clearImage() {
        // Only hides the layer; its bitmaps are released by the next render, which takes the
        // hidden branch.
        setVisible(false);
    }


    /**
     * Tick 時間経過
     *
     * @param time 時間
     * @return 更新があればtrue
     */
    public boolean tick(long time) {
        // 移動のアニメーション処理
        while (tMove.isAction()) {
            // Finished commands at the head of the move queue are consumed one after another until
            // one still running is found, so a tick that jumps past several end times skips all of
            // them in this single call.
            TAction<TPoint>.Command com = tMove.get();

            // A command is over once time reaches its end; next() drops it or, with loop on,
            // re-appends it behind the last queued command.
            if (time >= com.endTime) {
                // 終了
                tMove.next();
                // ループで次の開始時刻が10秒以上過去なら現在時刻に合わせる
                if (tMove.loop && tMove.get().startTime + 10 * 1000 < time) {
                    tMove.refresh(time);
                }
                renewFlag = true;
            } else {
                // アニメ中
                float subtime = com.endTime - com.startTime;
                float nowtime = time - com.startTime;
                float p;
                if (com.accel == 1 || com.accel == 0) {
                    // 等速補間
                    p = nowtime / subtime;
                } else if (com.accel > 0) {
                    // 加速
                    p = (float) Math.pow(nowtime / subtime, com.accel);
                } else {
                    // 減速
                    p = 1 - (float) Math.pow(1 - (nowtime / subtime),
                            Math.abs(com.accel));
                }

                // The main move writes an absolute position, rounded to whole pixels, between the
                // command's start and end points.
                tCurrent.origin.x = Math.round(com.start.x + (com.end.x - com.start.x) * p);
                tCurrent.origin.y = Math.round(com.start.y + (com.end.y - com.start.y) * p);
                renewFlag = true;
                break;
            }
        }
        // With no move queued, the current position falls back to the stored one, so a move queued
        // with change=false returns to the old spot once it ends, while change=true has already
        // stored the target.
        if (!tMove.isAction()) {
            tCurrent.origin.x = tStatus.origin.x;
            tCurrent.origin.y = tStatus.origin.y;
        }

        // 移動のアニメーション処理
        if (tActionMove.size() > 0) {
            // Extra move lists run after the main move and add their interpolated point instead of
            // replacing the position, because setActionMove starts each list at (0,0).
            tActionMoveRemoveList.clear();
            for (TAction<TPoint> tActionMove : tActionMove) {
                while (tActionMove.isAction()) {
                    TAction<TPoint>.Command com = tActionMove.get();

                    if (time >= com.endTime) {
                        // 終了
                        tActionMove.next();
                        // ループで次の開始時刻が10秒以上過去なら現在時刻に合わせる
                        if (tActionMove.loop && tActionMove.get().startTime + 10 * 1000 < time) {
                            tActionMove.refresh(time);
                        }
                        renewFlag = true;
                    } else {
                        // アニメ中
                        float subtime = com.endTime - com.startTime;
                        float nowtime = time - com.startTime;
                        float p;
                        if (com.accel == 1 || com.accel == 0) {
                            // 等速補間
                            p = nowtime / subtime;
                        } else if (com.accel > 0) {
                            // 加速
                            p = (float) Math.pow(nowtime / subtime, com.accel);
                        } else {
                            // 減速
                            p = 1 - (float) Math.pow(
                                    1 - (nowtime / subtime),
                                    Math.abs(com.accel));
                        }

                        // Several extra lists running at once add up, each contributing its own
                        // offset to the position.
                        tCurrent.origin.x = tCurrent.origin.x + Math.round(com.start.x + (com.end.x - com.start.x) * p);
                        tCurrent.origin.y = tCurrent.origin.y + Math.round(com.start.y + (com.end.y - com.start.y) * p);
                        renewFlag = true;
                        break;
                    }
                }
                // A non-looping list is empty after its last command and is dropped; a looping
                // list never empties and stays until stopMove.
                if (!tActionMove.isAction()) {
                    tActionMoveRemoveList.add(tActionMove);
                }
            }
            for (TAction<TPoint> move : tActionMoveRemoveList) {
                tActionMove.remove(move);
            }
            tActionMoveRemoveList.clear();
        }


        // 振動のアニメーション処理
        TPoint offset = tShake.get(time);
        // Shake and quake offsets are added on top of the moved position; null means the effect is
        // not running at this time.
        if (offset != null) {
            tCurrent.origin.x += offset.x;
            tCurrent.origin.y += offset.y;
            renewFlag = true;
        }

        // 震動のアニメーション処理
        offset = tQuake.get(time);
        if (offset != null) {
            tCurrent.origin.x += offset.x;
            tCurrent.origin.y += offset.y;
            renewFlag = true;
        }

        // 拡大縮小のアニメーション処理
        while (tScale.isAction()) {
            TAction<TFPoint>.Command com = tScale.get();

            if (time >= com.endTime) {
                // 終了
                tScale.next();
                // ループで次の開始時刻が10秒以上過去なら現在時刻に合わせる
                if (tScale.loop && tScale.get().startTime + 10 * 1000 < time) {
                    tScale.refresh(time);
                }
                renewFlag = true;
            } else {
                // アニメ中
                float subtime = com.endTime - com.startTime;
                float nowtime = time - com.startTime;
                float p;
                if (com.accel == 1 || com.accel == 0) {
                    // 等速補間
                    p = nowtime / subtime;
                } else if (com.accel > 0) {
                    // 加速
                    p = (float) Math.pow(nowtime / subtime, com.accel);
                } else {
                    // 減速
                    p = 1 - (float) Math.pow(
                            1 - (nowtime / subtime),
                            Math.abs(com.accel));
                }

                // Scale is interpolated as floats without rounding; negative values are kept here
                // and turned into a mirrored bitmap by render.
                tCurrent.scale.x = com.start.x + (com.end.x - com.start.x) * p;
                tCurrent.scale.y = com.start.y + (com.end.y - com.start.y) * p;
                renewFlag = true;
                break;
            }
        }
        if (!tScale.isAction()) {
            tCurrent.scale.x = tStatus.scale.x;
            tCurrent.scale.y = tStatus.scale.y;
        }

        // 回転のアニメーション処理
        while (tRotate.isAction()) {
            TAction<Integer>.Command com = tRotate.get();

            if (time >= com.endTime) {
                // 終了
                tRotate.next();
                // ループで次の開始時刻が10秒以上過去なら現在時刻に合わせる
                if (tRotate.loop && tRotate.get().startTime + 10 * 1000 < time) {
                    tRotate.refresh(time);
                }
                renewFlag = true;
            } else {
                // アニメ中
                float subtime = com.endTime - com.startTime;
                float nowtime = time - com.startTime;
                float p;
                if (com.accel == 1 || com.accel == 0) {
                    // 等速補間
                    p = nowtime / subtime;
                } else if (com.accel > 0) {
                    // 加速
                    p = (float) Math.pow(nowtime / subtime, com.accel);
                } else {
                    // 減速
                    p = 1 - (float) Math.pow(1 - (nowtime / subtime),
                            Math.abs(com.accel));
                }

                // Rotation is kept as a float even though commands carry whole degrees, so it
                // turns smoothly between them.
                tCurrent.rotate = com.start + (com.end - com.start) * p;
                renewFlag = true;
                break;
            }
        }
        if (!tRotate.isAction()) {
            tCurrent.rotate = tStatus.rotate;
        }

        // 透過のアニメーション処理
        while (tOpacity.isAction()) {
            TAction<Integer>.Command com = tOpacity.get();

            if (time >= com.endTime) {
                // 終了
                tOpacity.next();
                // ループで次の開始時刻が10秒以上過去なら現在時刻に合わせる
                if (tOpacity.loop && tOpacity.get().startTime + 10 * 1000 < time) {
                    tOpacity.refresh(time);
                }
                renewFlag = true;

                // 削除指定があったら、削除
                if (afterDelete) {
                    // With afterDelete set, the layer is put on the canvas delete list once the
                    // last opacity command ends and the stored opacity is 0, as after a fade-out
                    // queued with change=true.
                    if (!tOpacity.isAction()) {
                        // これ以上透過のアニメがない場合
                        if (tStatus.opacity == 0) {
                            avg.tCanvasDelta.deleteList.add(layerId);
                        }
                    }
                }
            } else {
                // アニメ中
                float subtime = com.endTime - com.startTime;
                float nowtime = time - com.startTime;
                float p;
                if (com.accel == 1 || com.accel == 0) {
                    // 等速補間
                    p = nowtime / subtime;
                } else if (com.accel > 0) {
                    // 加速
                    p = (float) Math.pow(nowtime / subtime, com.accel);
                } else {
                    // 減速
                    p = 1 - (float) Math.pow(
                            1 - (nowtime / subtime),
                            Math.abs(com.accel));
                }

                // Rounded to an int because Drawable.setAlpha takes whole values from 0 to 255.
                tCurrent.opacity = Math.round(com.start + (com.end - com.start) * p);

                renewFlag = true;
                break;
            }
        }
        if (!tOpacity.isAction()) {
            tCurrent.opacity = tStatus.opacity;
        }


        // カメラのオフセットがある間は再描画
        if (avg.tCanvasDelta.cameraOffsetX != 0 ||
                avg.tCanvasDelta.cameraOffsetY != 0) {
            // While the camera offset is nonzero the layer is redrawn every frame, since render
            // adds that offset to the bounds of layers with shift on.
            renewFlag = true;
        }


        // showコマンドによる移動・回転より上書き
        if (tTrans != null) {
            // A show transition acts on top of everything above: x and y are added, scale is
            // multiplied and opacity replaced, each only for properties it changes; once its end
            // time passes it is dropped, and if it faded opacity to 0 the canvas hides the layer.
            if (tTrans.isFinish(time)) {
                // アニメーション終わり
                if (tTrans.o != null &&
                        tTrans.o.end == 0) {
                    // フェードアウトの処理
                    avg.tCanvasDelta.hideLayer(layerId);
                }
                tTrans = null;
            } else {
                if (tTrans.x != null) {
                    tCurrent.origin.x += tTrans.x.get(time);
                }
                if (tTrans.y != null) {
                    tCurrent.origin.y += tTrans.y.get(time);
                }
                if (tTrans.sx != null) {
                    tCurrent.scale.x *= tTrans.sx.get(time);
                }
                if (tTrans.sy != null) {
                    tCurrent.scale.y *= tTrans.sy.get(time);
                }
                if (tTrans.o != null) {
                    tCurrent.opacity = Math.round(tTrans.o.get(time));
                }
            }
            // An active transition forces a redraw on every tick, including the one on which it
            // ends.
            renewFlag = true;
        }

        // アニメ
        if (tAnim != null) {
            // The frame animation returns null when no frame is due, "-" when it reached its end
            // command, or the file name of the newest frame.
            String animfile = tAnim.tick(time);
            if ("-".equals(animfile)) {
                // アニメ終了
                tAnim = null;
            } else if (animfile != null) {
                // Frame changes are skipped only when the environment setting that turns animation
                // off while skipping is on and skip mode is active; the animation still advances,
                // so it resumes at the right frame.
                if (!avg.globaldata.environment.getAnimOffSkipping() || !avg.isSkip()) {
                    setFilename(animfile);
                }
            }
        }

        // The flag is not reset here; render clears it, so changes made by setters since the last
        // render are reported too.
        return renewFlag;
    }

    /**
     * 描画
     *
     * @param canvas キャンバス
     */
    public void render(Canvas canvas) {
        // Only visible layers are drawn; a hidden layer instead releases its bitmaps and clears
        // its move, scale, rotate, opacity, shake and quake actions, leaving the extra move lists,
        // transition and frame animation untouched.
        if (tStatus.visible) {
            // 画像を呼び出し
            loadImage();

            // image stays null when no file is set or loading failed, and then nothing is drawn.
            if (image != null) {
                // Size uses the absolute scale; the sign is handled by checkImage, which mirrors
                // the bitmap itself.
                float scaleX = Math.abs(tCurrent.scale.x);
                float scaleY = Math.abs(tCurrent.scale.y);


                // 親の座標に対する相対座標
                float offsetx = 0;
                float offsety = 0;
                // A layer whose owner is still in the layer map is placed relative to the owner's
                // current animated position; a missing owner leaves the layer at canvas-relative
                // coordinates.
                if (tStatus.ownerId != null && avg.tCanvasDelta.layerMap.containsKey(tStatus.ownerId)) {
                    TImageDelta tImage = avg.tCanvasDelta.layerMap.get(tStatus.ownerId);
                    offsetx = tImage.tCurrent.origin.x;
                    offsety = tImage.tCurrent.origin.y;
                }

                // 画像の中心座標から表示
                float x, y, width, height;
                // Camera layers are placed relative to the camera point and scaled by canvas scale
                // times camera scale, while their half-size uses camera scale only. Example:
                // canvas scale 1, camera scale 2, camera at (100,0) and origin (150,0) give x =
                // 100.
                if (tStatus.camera) {
                    // カメラの位置・拡大縮小率を反映する
                    float nowScale = avg.tScreenStatus.canvasScale * avg.tCanvasDelta.cameraScale;
                    x = (tCurrent.origin.x + offsetx - avg.tCanvasDelta.cameraX) * nowScale;
                    y = (tCurrent.origin.y + offsety - avg.tCanvasDelta.cameraY) * nowScale;
                    width = image.getWidth() * scaleX * avg.tCanvasDelta.cameraScale / 2;
                    height = image.getHeight() * scaleY * avg.tCanvasDelta.cameraScale / 2;
                } else {
                    x = (tCurrent.origin.x + offsetx) * avg.tScreenStatus.canvasScale;
                    y = (tCurrent.origin.y + offsety) * avg.tScreenStatus.canvasScale;
                    width = image.getWidth() * scaleX / 2;
                    height = image.getHeight() * scaleY / 2;
                }


                // Bounds are built around the screen centre with the image's middle at centre plus
                // x,y. Example: 800x600 canvas, origin (10,0), scale 1, 200x100 image gives left
                // 310, right 510, top 250, bottom 350; with topLeft the top-left corner goes there
                // instead, giving (410,300) to (610,400).
                float left, right, top, bottom;
                // Layers with shift on also take the camera offset, added to every edge so the
                // size is unchanged.
                if (tStatus.shift) {
                    if (tStatus.topLeft) {
                        left = centerX + x + avg.tCanvasDelta.cameraOffsetX;
                        right = centerX + x + 2 * width + avg.tCanvasDelta.cameraOffsetX;
                        top = centerY + y + avg.tCanvasDelta.cameraOffsetY;
                        bottom = centerY + y + 2 * height + avg.tCanvasDelta.cameraOffsetY;
                    } else {
                        left = centerX + x - width + avg.tCanvasDelta.cameraOffsetX;
                        right = centerX + x + width + avg.tCanvasDelta.cameraOffsetX;
                        top = centerY + y - height + avg.tCanvasDelta.cameraOffsetY;
                        bottom = centerY + y + height + avg.tCanvasDelta.cameraOffsetY;
                    }
                } else {
                    if (tStatus.topLeft) {
                        left = x + centerX;
                        right = centerX + x + 2 * width;
                        top = y + centerY;
                        bottom = centerY + y + 2 * height;
                    } else {
                        left = centerX + x - width;
                        right = centerX + x + width;
                        top = centerY + y - height;
                        bottom = centerY + y + height;
                    }
                }

                // Scaling is anchored at the stored centre rather than the image middle by moving
                // the bounds back by centre times (scale minus 1). Example: centre x 20 and scale
                // 2 give moveX 20, shifting every edge 20 pixels left.
                float moveX = (tStatus.center.x * scaleX) - tStatus.center.x;
                float moveY = (tStatus.center.y * scaleY) - tStatus.center.y;

                left -= moveX;
                right -= moveX;
                top -= moveY;
                bottom -= moveY;

                // Runs before the drawables are used because it may replace image and drawable
                // with a mirrored copy when the sign of the current scale changed.
                checkImage(tCurrent.scale.x, tCurrent.scale.y);

                // A non-empty mask name draws through a cached composite bitmap; otherwise the
                // drawable is drawn directly with rotation.
                if (tStatus.maskname != null && !tStatus.maskname.equals("")) {
                    // マスク合成画像
                    if (maskimage == null) {
                        // The composite is built only while maskimage is null; setMask and
                        // setFilename release it so it is rebuilt. It has the mask's size, and if
                        // ARGB_8888 cannot be allocated, one ARGB_4444 attempt follows a GC; if
                        // that fails too, this path draws nothing.
                        Bitmap mask = avg.tstorage.loadImage(tStatus.maskname);
                        int rw = mask.getWidth();
                        int rh = mask.getHeight();
                        Canvas cv = null;
                        try {
                            maskimage = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_8888);
                            cv = new Canvas(maskimage);
                            maskdrawable = new BitmapDrawable(avg.getResources(), maskimage);
                        } catch (OutOfMemoryError e) {
                            System.gc();
                            try {
                                maskimage = Bitmap.createBitmap(rw, rh, Bitmap.Config.ARGB_4444);
                                cv = new Canvas(maskimage);
                                maskdrawable = new BitmapDrawable(avg.getResources(), maskimage);
                            } catch (OutOfMemoryError ee) {
                                // 何もしない
                            }
                        }
                        // 画像が確保できていなかったら、何もしない
                        if (maskimage != null) {
                            // The layer is drawn at its screen bounds with the current opacity
                            // into the composite, so the mask lies over screen coordinates;
                            // rotation is not applied on this path.
                            drawable.setBounds(Math.round(left), Math.round(top),
                                    Math.round(right), Math.round(bottom));
                            drawable.setAntiAlias(false);
                            drawable.setAlpha(tCurrent.opacity);
                            drawable.draw(cv);

                            // Pixels are processed one row at a time, so only two row buffers of
                            // the mask's width are needed.
                            int[] maskPixels = new int[rw];
                            int[] imagePixels = new int[rw];
                            int alpha, lm, color;
                            for (int y2 = 0; y2 < rh; y2++) {
                                mask.getPixels(maskPixels, 0, rw, 0, y2, rw, 1);
                                maskimage.getPixels(imagePixels, 0, rw, 0, y2, rw, 1);
                                for (int x2 = 0; x2 < rw; x2++) {
                                    color = imagePixels[x2];
                                    // The new alpha is the top byte of image alpha times the
                                    // mask's low (blue) byte, roughly their product divided by
                                    // 256: alpha 255 with mask 255 gives 254, with mask 128 gives
                                    // 127, and mask 0 clears it; colour bits are kept.
                                    alpha = (color >> 24) & 0x000000ff;
                                    lm = 0x000000ff & maskPixels[x2];
                                    imagePixels[x2] = (color & 0x00ffffff)
                                            | ((alpha * lm << 16) & 0xff000000);
                                }
                                maskimage.setPixels(imagePixels, 0, rw, 0, y2, rw, 1);
                            }
                        }
                        // The mask bitmap is needed only to build the composite and is recycled
                        // right after.
                        mask.recycle();
                    }
                    // Later frames draw the cached composite at the canvas origin, so later moves
                    // do not change it until it is rebuilt, while the current opacity is applied
                    // again through setAlpha.
                    if (tCurrent.opacity != 0 && maskimage != null) {
                        maskdrawable.setBounds(0, 0, maskimage.getWidth(), maskimage.getHeight());
                        maskdrawable.setAntiAlias(false);
                        maskdrawable.setAlpha(tCurrent.opacity);
                        maskdrawable.draw(canvas);
                    }
                } else {
                    // 通常画像
                    if (tCurrent.opacity != 0) {
                        // The canvas state is saved so the rotation applies only to this layer and
                        // is undone by restoreToCount.
                        int saveCount = canvas.getSaveCount();
                        canvas.save();

                        drawable.setBounds(Math.round(left), Math.round(top),
                                Math.round(right), Math.round(bottom));

                        drawable.setAntiAlias(false);
                        drawable.setAlpha(tCurrent.opacity);

                        // The rotation pivot is the middle of the bounds, moved by the stored
                        // centre times the signed current scale.
                        final float cx = tStatus.center.x * tCurrent.scale.x;
                        final float cy = tStatus.center.y * tCurrent.scale.y;
                        canvas.rotate(tCurrent.rotate, (right - left) / 2 + left + cx, (bottom - top) / 2 + top + cy);

                        drawable.draw(canvas);
                        canvas.restoreToCount(saveCount);
                    }
                }
            }
        } else {
            imageRecycle();
            tMove.clear();
            tScale.clear();
            tRotate.clear();
            tOpacity.clear();
            tShake.clear();
            tQuake.clear();
        }

        // Clearing the flag marks the layer as drawn; tick and the setters raise it again for the
        // next frame.
        renewFlag = false;
    }

    /**
     * 画像の読み込み
     */
    private void loadImage() {
        // Loads lazily, only when no bitmap is held and a file name is set, so releasing image is
        // enough to force a reload on the next render.
        if (image == null && tStatus.filename != null) {
            imageRecycle();
            image = avg.tstorage.loadImage(tStatus.filename);
            // A freshly loaded bitmap is unmirrored, so the flip state returns to 1 and checkImage
            // mirrors it again if the scale is negative.
            matrixx = 1;
            matrixy = 1;
            // A failed load clears the file name so later frames do not retry it.
            if (image == null) {
                tStatus.filename = null;
            } else {
                drawable = new BitmapDrawable(avg.getResources(), image);
                renewFlag = true;
            }
        }
    }

    /**
     * キャプチャ
     */
    public void capture() {
        // Replaces the layer's bitmap with a copy of the canvas back image, with the same
        // ARGB_4444 fallback after an OutOfMemoryError, and returns with no image if both
        // allocations fail.
        imageRecycle();
        try {
            image = Bitmap.createBitmap(avg.tCanvasDelta.backImage.getWidth(),
                    avg.tCanvasDelta.backImage.getHeight(), Bitmap.Config.ARGB_8888);
        } catch (OutOfMemoryError e) {
            System.gc();
            try {
                image = Bitmap.createBitmap(avg.tCanvasDelta.backImage.getWidth(),
                        avg.tCanvasDelta.backImage.getHeight(), Bitmap.Config.ARGB_4444);
            } catch (OutOfMemoryError ee) {
                // 何もしない
            }
        }
        if (image == null) return;
        Canvas canvas = new Canvas(image);
        canvas.drawBitmap(avg.tCanvasDelta.backImage, 0, 0, null);
        drawable = new BitmapDrawable(avg.getResources(), image);
        renewFlag = true;
        // The file name becomes "capture" so it is not null, and the transform resets to origin
        // (0,0), scale 1, no rotation and full opacity, which also clears those four action
        // queues.
        tStatus.filename = "capture";
        this.setXY(0, 0);
        this.setScale(1f);
        this.setRotate(0);
        this.setOpacity(255);
    }


    /**
     * 反転系の指定があればscale値の正負に対応させる。
     *
     * @param scaleX X
     * @param scaleY Y
     */
    private void checkImage(float scaleX, float scaleY) {
        // Each axis compares the sign of its scale with the cached flip state and sets flag when
        // they differ. Example: scale x -1 with matrixx 1 sets matrixx to -1.
        boolean flag = false;
        if (scaleX >= 0 && matrixx < 0) {
            flag = true;
            matrixx = 1;
        }
        if (scaleX < 0 && matrixx >= 0) {
            flag = true;
            matrixx = -1;
        }
        if (scaleY >= 0 && matrixy < 0) {
            flag = true;
            matrixy = 1;
        }
        if (scaleY < 0 && matrixy >= 0) {
            flag = true;
            matrixy = -1;
        }
        // On a change the file is reloaded from storage and mirrored with a ±1 scale matrix per
        // axis, so the bitmap matches the current signs; a failed reload clears the file name.
        if (flag && tStatus.filename != null) {
            imageRecycle();
            Bitmap temp = avg.tstorage.loadImage(tStatus.filename);
            if (temp == null) {
                tStatus.filename = null;
            } else {
                Matrix matrix = new Matrix();
                matrix.preScale(matrixx, matrixy);
                image = Bitmap.createBitmap(temp, 0, 0, temp.getWidth(), temp.getHeight(), matrix, false);
                drawable = new BitmapDrawable(avg.getResources(), image);
                renewFlag = true;
            }
        }
    }

    /**
     * 全部開放
     */
    public void destroyImage() {
        // Releases the bitmaps and resets state and queued actions; initialize leaves the
        // transition and frame animation in place.
        imageRecycle();
        initialize();
    }

    /**
     * 画像開放
     */
    public void imageRecycle() {
        // Recycles each held bitmap, including those wrapped by the drawables, and sets all four
        // references to null.
        if (image != null) {
            image.recycle();
            image = null;
        }
        if (drawable != null) {
            if (drawable.getBitmap() != null)
                drawable.getBitmap().recycle();
            drawable = null;
        }
        if (maskimage != null) {
            maskimage.recycle();
            maskimage = null;
        }
        if (maskdrawable != null) {
            if (maskdrawable.getBitmap() != null)
                maskdrawable.getBitmap().recycle();
            maskdrawable = null;
        }
    }

    /**
     * ファイルネーム設定
     *
     * @param filename ファイル
     */
    public void setFilename(String filename) {
        // A redraw is requested only when the name differs, but the bitmaps are always released,
        // so render reloads them from storage.
        if (!filename.equals(this.tStatus.filename)) {
            renewFlag = true;
        }
        this.tStatus.setFilename(filename);
        imageRecycle();
    }

    /**
     * アニメ設定
     *
     * @param filename ファイル
     */
    public void setAnim(String filename, int interval, String section) {
        // Replaces any running frame animation; the new one shows no frame until its second tick,
        // because the first tick only records the time.
        tAnim = new TAnim(filename, interval, section);
    }

    public void setMask(String filename) {
        // Releasing the bitmaps makes render reload the image and rebuild the composite for the
        // new mask.
        this.tStatus.maskname = filename;
        imageRecycle();
    }

    /**
     * 親レイヤーID
     *
     * @param id ID
     */
    public void setOwnerId(String id) {
        // The owner is looked up by this id in the canvas layer map on each render; nothing checks
        // it here.
        this.tStatus.ownerId = id;
    }

    /**
     * showコマンドの設定
     *
     * @param name 名前
     * @param time 時間
     * @param now  時
     */
    public void setShow(String name, int time, long now) {
        // Unknown transition names are ignored, leaving any running transition in place.
        if (avg.tScript.tTransParams.containsKey(name)) {
            float zoom = 1;
            // For character layers the third character of the file name picks the zoom applied to
            // the transition's x and y distances: '0' gives 0.6, '1' gives 1, '2' gives 1.5,
            // anything else keeps 1; names of three characters or fewer are not checked.
            if (tStatus.ischaracter && tStatus.filename.length() > 3) {
                // キャラの拡大縮小を考慮する
                switch (tStatus.filename.charAt(2)) {
                    case '0':
                        zoom = 0.6f;
                        break;
                    case '1':
                        zoom = 1f;
                        break;
                    case '2':
                        zoom = 1.5f;
                        break;
                }
            }
            // Passing a negative time makes TTrans use the transition's own duration.
            tTrans = new TTrans(avg.tScript.tTransParams.get(name), time, now, zoom);
        }
    }

    /**
     * トランス削除
     */
    public void deleteTrans() {
        tTrans = null;
    }

    /**
     * 座標
     *
     * @param x X
     * @param y Y
     */
    public void setXY(int x, int y) {
        // Sets the stored and current position together and cancels the main move queue, so the
        // jump shows on the next render; extra move lists keep running on top.
        if (tStatus.origin.x != x || tStatus.origin.y != y) {
            renewFlag = true;
        }
        tCurrent.origin.x = tStatus.origin.x = x;
        tCurrent.origin.y = tStatus.origin.y = y;
        tMove.clear();
    }

    /**
     * 座標の取得
     *
     * @return 座標
     */
    public TPoint getXY() {
        return this.tStatus.origin;
    }

    /**
     * 拡大
     *
     * @param scale 値
     */
    public void setScale(float scale) {
        setScale(scale, scale);
    }

    /**
     * 拡大
     *
     * @param scaleX x
     * @param scaleY y
     */
    public void setScale(float scaleX, float scaleY) {
        // Scale follows the same pattern as setXY: both states are set, and queued scale commands
        // are dropped along with their loop setting.
        if (tStatus.scale.x != scaleX || tStatus.scale.y != scaleY) {
            renewFlag = true;
        }
        tCurrent.scale.x = tStatus.scale.x = scaleX;
        tCurrent.scale.y = tStatus.scale.y = scaleY;
        tScale.clear();
    }

    /**
     * 回転
     *
     * @param deg 度数
     */
    public void setRotate(int deg) {
        if (tStatus.rotate != deg) {
            renewFlag = true;
        }
        tCurrent.rotate = tStatus.rotate = deg;
        tRotate.clear();
    }

    /**
     * 透明度のセット
     *
     * @param opacity 値
     */
    public void setOpacity(int opacity) {
        if (tStatus.opacity != opacity) {
            renewFlag = true;
        }
        tCurrent.opacity = tStatus.opacity = opacity;
        tOpacity.clear();
    }

    /**
     * @param x 中心X
     * @param y 中心Y
     */
    public void setCenter(int x, int y) {
        // The centre moves both the scaling anchor and the rotation pivot in render; no redraw is
        // requested.
        tStatus.center.x = x;
        tStatus.center.y = y;
    }

    /**
     * @param x      X
     * @param y      Y
     * @param time   時間
     * @param now    時間
     * @param change 変更したら
     */
    public void setMove(int x, int y, int time, long now, boolean change) {
        this.setMove(x, y, time, 1, now, change);
    }

    /**
     * 移動イベント
     *
     * @param x      X
     * @param y      Y
     * @param time   時間
     * @param accel  加速度
     * @param now    時間
     * @param change 変更したら
     */
    public void setMove(int x, int y, int time, int accel, long now, boolean change) {
        // Moves chain: a new move starts from the end point of the last queued move, or from the
        // stored position when none is queued, and TAction.add starts it when the previous one
        // ends.
        TAction<TPoint>.Command com = tMove.getLast();
        if (com == null) {
            tMove.add(new TPoint(tStatus.origin.x, tStatus.origin.y), new TPoint(x, y), time, now, accel);
        } else {
            tMove.add(com.end, new TPoint(x, y), time, now, accel);
        }
        // With change on, the target becomes the stored position at once, so the layer stays there
        // after the move; tick overwrites the current position with interpolated values while the
        // move runs.
        if (change) {
            tCurrent.origin.x = tStatus.origin.x = x;
            tCurrent.origin.y = tStatus.origin.y = y;
        }
    }

    /**
     * 相対の移動
     *
     * @param x      X
     * @param y      Y
     * @param time   時間
     * @param now    時間
     * @param change 変更で
     */
    public void setMoveOffset(int x, int y, int time, long now, boolean change) {
        setMoveOffset(x, y, time, 1, now, change);
    }

    /**
     * @param x      X
     * @param y      Y
     * @param time   時間
     * @param accel  加速
     * @param now    時間
     * @param change 変更
     */
    public void setMoveOffset(int x, int y, int time, int accel, long now, boolean change) {
        // Works like setMove but relatively: the target is the last queued end point, or the
        // stored position, plus (x,y). Example: stored (100,50), offset (10,-5) and an empty queue
        // move from (100,50) to (110,45).
        TAction<TPoint>.Command com = tMove.getLast();
        if (com == null) {
            tMove.add(new TPoint(tStatus.origin.x, tStatus.origin.y),
                    new TPoint(tStatus.origin.x + x, tStatus.origin.y + y), time, now, accel);
        } else {
            tMove.add(com.end, new TPoint(com.end.x + x, com.end.y + y), time, now, accel);
        }
        // With change on only the stored position shifts; the current one is left to tick.
        if (change) {
            tStatus.origin.x += x;
            tStatus.origin.y += y;
        }
    }

    /**
     * @param params 設定
     * @param loop   ループ
     * @param now    現在時刻
     */
    public void setActionMove(List<String> params, boolean loop, long now) {
        // Each call adds an independent list of offset moves that runs in parallel with the main
        // move and the other lists.
        TAction<TPoint> tActionMove = new TAction<>();
        tActionMove.loop = loop;
        this.tActionMove.add(tActionMove);

        for (String str : params) {
            String[] param = str.split(",");
            // Each entry is x,y,time with an optional accel, all evaluated as script expressions;
            // an entry with fewer than three parts becomes a zero-length step to (0,0), and accel
            // defaults to 1, which is linear.
            int x = 0, y = 0, time = 0, accel = 1;
            if (param.length >= 3) {
                x = avg.tScript.getExpression(param[0]);
                y = avg.tScript.getExpression(param[1]);
                time = avg.tScript.getExpression(param[2]);
                if (param.length >= 4) {
                    accel = avg.tScript.getExpression(param[3]);
                }
            }
            TAction<TPoint>.Command com = tActionMove.getLast();
            // The first step starts from offset (0,0), so the list describes a path relative to
            // the layer's position.
            if (com == null) {
                tActionMove.add(new TPoint(0, 0), new TPoint(x, y), time, now, accel);
            } else {
                tActionMove.add(com.end, new TPoint(x, y), time, now, accel);
            }
        }
    }

    /**
     * スケール
     *
     * @param scale  スケール
     * @param time   時間
     * @param accel  加速
     * @param now    イベント
     * @param change より上書き
     */
    public void setScale(float scale, int time, int accel, long now, boolean change) {
        setScale(scale, scale, time, accel, now, change);
    }

    /**
     * スケール
     *
     * @param scaleX X
     * @param scaleY Y
     * @param time   時間
     * @param accel  加速
     * @param now    時間
     * @param change より上書き
     */
    public void setScale(float scaleX, float scaleY, int time, int accel, long now, boolean change) {
        // Chains from the last queued scale or from the stored scale, like setMove.
        TAction<TFPoint>.Command com = tScale.getLast();
        if (com == null) {
            tScale.add(new TFPoint(tStatus.scale.x, tStatus.scale.y), new TFPoint(scaleX, scaleY), time, now, accel);
        } else {
            tScale.add(com.end, new TFPoint(scaleX, scaleY), time, now, accel);
        }
        // With change on, the target becomes the stored scale, so the layer keeps it after the
        // queue empties; otherwise tick returns it to the old scale.
        if (change) {
            tStatus.scale.x = scaleX;
            tStatus.scale.y = scaleY;
        }
    }

    /**
     * @param rotate 回転
     * @param time   時間
     * @param accel  加速
     * @param now    イベント
     * @param change より上書き
     */
    public void setRotate(int rotate, int time, int accel, long now, boolean change) {
        // Rotation chains the same way and interpolates start to end degrees directly, so 350 to
        // 10 turns back through 340 degrees rather than forward through 20.
        TAction<Integer>.Command com = tRotate.getLast();
        if (com == null) {
            tRotate.add(tStatus.rotate, rotate, time, now, accel);
        } else {
            tRotate.add(com.end, rotate, time, now, accel);
        }
        if (change) {
            tStatus.rotate = rotate;
        }
    }

    /**
     * @param opacity 透明度
     * @param time    時間
     * @param accel   加速
     * @param now     時間
     * @param change  変更
     */
    public void setOpacity(int opacity, int time, int accel, long now, boolean change) {
        // Opacity commands chain the same way; one ending at 0 with change on, combined with
        // setAfterDelete, removes the layer after the fade.
        TAction<Integer>.Command com = tOpacity.getLast();
        if (com == null) {
            tOpacity.add(tStatus.opacity, opacity, time, now, accel);
        } else {
            tOpacity.add(com.end, opacity, time, now, accel);
        }
        if (change) {
            tStatus.opacity = opacity;
        }
    }

    /**
     * 削除
     */
    public void setAfterDelete() {
        // Checked by tick only at the moment an opacity command ends.
        this.afterDelete = true;
    }

    /**
     * 振動
     *
     * @param vertical   垂直
     * @param horizontal 水平
     * @param vinterval  間隔
     * @param hinterval  間隔
     * @param time       時間
     * @param now        時間
     */
    public void setShake(int vertical, int horizontal, int vinterval, int hinterval, int time, long now) {
        // The shake keeps its own timing; tick adds its offset on each frame while it runs.
        tShake.set(vertical, horizontal, vinterval, hinterval, time, now);
    }

    /**
     * 震盪
     *
     * @param vertical   垂直
     * @param horizontal 水平
     * @param interval   間隔
     * @param time       時間
     * @param now        時間
     */
    public void setQuake(int vertical, int horizontal, int interval, int time, long now) {
        tQuake.set(vertical, horizontal, interval, time, now);
    }

    /**
     * Cancels the main move and every extra move list, requesting a redraw if any of them was
     * running.
     */
    public void stopMove(boolean change) {
        if (tMove.isAction()) {
            renewFlag = true;
        }
        tMove.clear();
        if (change) {
            // With change on, the last computed position, which includes extra move, shake, quake
            // and transition offsets, becomes the stored one, cast to int so fractions are dropped
            // (10.7 becomes 10).
            this.setXY((int) tCurrent.origin.x, (int) tCurrent.origin.y);
        }
        for (TAction<TPoint> tActionMove : tActionMove) {
            if (tActionMove.isAction()) {
                renewFlag = true;
            }
        }
        tActionMove.clear();
    }

    /**
     * @param change より上書き
     */
    public void stopScale(boolean change) {
        if (tScale.isAction()) {
            renewFlag = true;
        }
        tScale.clear();
        if (change) {
            // Keeps the last computed scale, including any transition factor, as the stored scale.
            this.setScale(tCurrent.scale.x, tCurrent.scale.y);
        }
    }

    /**
     * @param change より上書き
     */
    public void stopRotate(boolean change) {
        if (tRotate.isAction()) {
            renewFlag = true;
        }
        tRotate.clear();
        if (change) {
            // The float rotation is truncated to whole degrees when it is kept.
            this.setRotate((int) tCurrent.rotate);
        }
    }

    /**
     * 停止
     *
     * @param change より上書き
     */
    public void stopOpacity(boolean change) {
        if (tOpacity.isAction()) {
            renewFlag = true;
        }
        tOpacity.clear();
        if (change) {
            this.setOpacity(tCurrent.opacity);
        }
    }

    /**
     * 継続中のアニメーションの停止
     *
     * @param change より上書き
     */
    public void stopAnimation(boolean change) {
        // Stops every effect except the show transition; with change on, each property keeps its
        // current value instead of snapping back to the stored one.
        this.stopMove(change);
        this.stopScale(change);
        this.stopRotate(change);
        this.stopOpacity(change);
        this.stopAnim();
        this.stopShake();
        this.stopQuake();
    }

    public void stopAnim() {
        if (tAnim != null) {
            // A stopped frame animation leaves the layer on the last numbered frame in its command
            // list, when it has one.
            String str = tAnim.stop();
            if (str != null) {
                setFilename(str);
            }
            tAnim = null;
        }
    }

    public void stopShake() {
        if (tShake.isAction()) {
            renewFlag = true;
        }
        tShake.clear();
    }

    public void stopQuake() {
        if (tQuake.isAction()) {
            renewFlag = true;
        }
        tQuake.clear();
    }

    /**
     * @param isloop ループか?
     */
    public void setMoveLoop(boolean isloop) {
        tMove.loop = isloop;
    }

    /**
     * 拡大縮小 繰り返し
     *
     * @param isloop ループか?
     */
    public void setScaleLoop(boolean isloop) {
        tScale.loop = isloop;
    }

    /**
     * 回転 繰り返し
     *
     * @param isloop ループか?
     */
    public void setRotateLoop(boolean isloop) {
        tRotate.loop = isloop;
    }

    /**
     * 透明 繰り返し
     *
     * @param isloop ループか?
     */
    public void setOpacityLoop(boolean isloop) {
        tOpacity.loop = isloop;
    }


    /**
     * @return 移動
     */
    public boolean isMove() {
        // True while the main move or any extra move list still has commands; looping queues never
        // empty, so they count as moving until stopped.
        boolean flag = false;
        for (TAction<TPoint> tActionMove : tActionMove) {
            flag |= tActionMove.isAction();
        }
        return tMove.isAction() || flag;
    }

    /**
     * @return 拡大縮小
     */
    public boolean isScale() {
        return tScale.isAction();
    }

    /**
     * @return 回転
     */
    public boolean isRotate() {
        return tRotate.isAction();
    }

    /**
     * @return 透明
     */
    public boolean isOpacity() {
        return tOpacity.isAction();
    }

    /**
     * @return アニメーション中ならtrue
     */
    public boolean isAnimation() {
        // Shake, quake and frame animations are not counted as animation here.
        return isMove() || isScale() || isRotate() || isOpacity() || tTrans != null;
    }

    /**
     * Level and order are not used for drawing in this class; changing either requests a redraw.
     */
    public void setLevel(int level) {
        if (this.tStatus.level != level) {
            renewFlag = true;
        }
        this.tStatus.level = level;
    }

    public int getLevel() {
        return this.tStatus.level;
    }

    public void setOrder(int order) {
        if (this.tStatus.order != order) {
            renewFlag = true;
        }
        this.tStatus.order = order;
    }

    public int getOrder() {
        return this.tStatus.order;
    }

    public void setIsCharacter(boolean is) {
        this.tStatus.ischaracter = is;
    }

    public boolean isCharacter() {
        return this.tStatus.ischaracter;
    }


    /**
     * Stored inverted: passing true turns the camera position and zoom off for this layer, and
     * setNoshift likewise turns off the camera offset.
     */
    public void setNocamera(boolean is) {
        tStatus.camera = !is;
    }

    public void setNoshift(boolean is) {
        tStatus.shift = !is;
    }

    /**
     * 画像を左上基準で描く設定
     */
    void setTopLeft() {
        // Makes render put the image's top-left corner, rather than its middle, at the position.
        tStatus.topLeft = true;
    }

    public boolean setParam(String param) {
        // Always requests a redraw, even when parsing fails and false is returned.
        renewFlag = true;
        return this.tStatus.setParam(param);
    }

    public String getParam() {
        return this.tStatus.getParam();
    }

    public String getDebugString() {
        // Reports the stored state, not the animated current one.
        return "'" + tStatus.filename + "' (" + tStatus.origin.x
                + "," + tStatus.origin.y + ") scale=("
                + tStatus.scale.x + ","
                + tStatus.scale.y + ") rotate="
                + tStatus.rotate + " alpha="
                + tStatus.opacity + " level="
                + tStatus.level
                + (tStatus.visible ? " visible" : "");
    }


    /**
     * @name 差分の状態
     */
    private class TStatus {
        // 可視化
        boolean visible;

        // ファイル名
        String filename;
        // 移動量
        TPoint origin = new TPoint();
        // 中心座標
        TPoint center = new TPoint();
        // 拡大率
        TFPoint scale = new TFPoint();
        // 角度
        int rotate;
        // 不透明度
        int opacity;
        // 画像を0から描く場合
        boolean topLeft;
        // マスク画像
        String maskname;
        // 表示レイヤー
        // チェックに使う
        int level;
        // レイヤー順
        int order;
        // キャラクター設定
        boolean ischaracter;
        // 親ID
        String ownerId;
        // カメラの座標・拡大縮小率を反映する
        boolean camera;
        // カメラのオフセットを反映する
        boolean shift;

        /**
         * フラグのリセット
         */
        private void initialize() {
            // Resets position, centre, scale, rotation, opacity, placement and visibility; file
            // and mask names, owner, level, order, character, camera and shift keep their values.
            origin.x = 0;
            origin.y = 0;
            center.x = 0;
            center.y = 0;
            scale.x = 1;
            scale.y = 1;
            rotate = 0;
            opacity = 255;
            topLeft = false;
            visible = false;
        }

        /**
         * パラメータ設定
         *
         * @param params パラメータ
         */
        private boolean setParam(String params) {
            boolean ret = true;
            // A trailing comma is added so the last field is flushed by the same code as the
            // others; an empty string makes charAt throw here.
            if (params.charAt(params.length() - 1) != ',') {
                params = params + ",";
            }
            List<String> param = new ArrayList<>();
            boolean ignore = false;
            // Splits on commas outside single quotes, where each quote toggles ignore and a field
            // wrapped in quotes loses them. Example: 'a,b',c gives a,b and c, and a whole quoted
            // move:1,2,3,4,5,1 stays one field.
            for (int i = 0, start = 0; i < params.length(); i++) {
                if (params.charAt(i) == '\'') {
                    ignore = !ignore;
                } else if (!ignore && params.charAt(i) == ',') {
                    int s = start, t = i;
                    if (params.charAt(s) == '\'' && params.charAt(t - 1) == '\'') {
                        s++;
                        t--;
                    }
                    param.add(params.substring(s, t));
                    start = i + 1;
                }
            }
            // Fields 0 to 17 hold fixed state in the order getParam writes it; a list with fewer
            // than nine fields returns false and changes nothing.
            if (param.size() >= 9) {
                // This is TStatus's own setFilename, which only stores the name, so no bitmap is
                // released and no redraw is requested from here.
                setFilename(param.get(0));
                // getParam writes a null mask or owner as the text null, which is mapped back to
                // null here.
                maskname = "null".equals(param.get(1)) ? null : param.get(1);
                ownerId = "null".equals(param.get(2)) ? null : param.get(2);
                origin.x = Integer.parseInt(param.get(3));
                origin.y = Integer.parseInt(param.get(4));
                center.x = Integer.parseInt(param.get(5));
                center.y = Integer.parseInt(param.get(6));
                scale.x = Float.parseFloat(param.get(7));
                scale.y = Float.parseFloat(param.get(8));
                rotate = Integer.parseInt(param.get(9));
                opacity = Integer.parseInt(param.get(10));
                level = Integer.parseInt(param.get(11));
                order = Integer.parseInt(param.get(12));
                ischaracter = "true".equals(param.get(13));
                camera = "true".equals(param.get(14));
                shift = "true".equals(param.get(15));
                topLeft = "true".equals(param.get(16));
                visible = "true".equals(param.get(17));
                String[] p;

                // Restored animations restart from the current time rather than from their saved
                // progress.
                long time = avg.currentTime;

                // The remaining fields each hold one animation as name:entry:entry, entries split
                // by commas; index 17 is the visibility field, which matches no name and is passed
                // over.
                for (int i = 17; i < param.size(); i++) {
                    p = param.get(i).split(":");
                    if ("move".equals(p[0])) {
                        for (int j = 1; j < p.length; j++) {
                            String[] s = p[j].split(",");
                            tMove.add(new TPoint(Integer.parseInt(s[0]), Integer.parseInt(s[1])),
                                    new TPoint(Integer.parseInt(s[2]), Integer.parseInt(s[3])),
                                    Integer.parseInt(s[4]), time, Integer.parseInt(s[5]));
                        }
                        // Each restored queue is set to loop, since getParam saves only looping
                        // queues.
                        tMove.loop = true;
                    } else if ("amove".equals(p[0])) {
                        TAction<TPoint> tActionMove = new TAction<>();
                        for (int j = 1; j < p.length; j++) {
                            String[] s = p[j].split(",");
                            tActionMove.add(new TPoint(Integer.parseInt(s[0]), Integer.parseInt(s[1])),
                                    new TPoint(Integer.parseInt(s[2]), Integer.parseInt(s[3])),
                                    Integer.parseInt(s[4]), time, Integer.parseInt(s[5]));
                        }
                        tActionMove.loop = true;
                        TImageDelta.this.tActionMove.add(tActionMove);
                    } else if ("scale".equals(p[0])) {
                        for (int j = 1; j < p.length; j++) {
                            String[] s = p[j].split(",");
                            tScale.add(new TFPoint(Float.parseFloat(s[0]), Float.parseFloat(s[1])),
                                    new TFPoint(Float.parseFloat(s[2]), Float.parseFloat(s[3])),
                                    Integer.parseInt(s[4]), time, Integer.parseInt(s[5]));
                        }
                        tScale.loop = true;
                    } else if ("opacity".equals(p[0])) {
                        for (int j = 1; j < p.length; j++) {
                            String[] s = p[j].split(",");
                            tOpacity.add(Integer.parseInt(s[0]),
                                    Integer.parseInt(s[1]),
                                    Integer.parseInt(s[2]), time, Integer.parseInt(s[3]));
                        }
                        tOpacity.loop = true;
                    } else if ("rotate".equals(p[0])) {
                        for (int j = 1; j < p.length; j++) {
                            String[] s = p[j].split(",");
                            tRotate.add(Integer.parseInt(s[0]),
                                    Integer.parseInt(s[1]),
                                    Integer.parseInt(s[2]), time, Integer.parseInt(s[3]));
                        }
                        tRotate.loop = true;
                    } else if ("anim".equals(p[0])) {
                        // anim is split with limits so its params part keeps its own commas:
                        // fileformat, interval, saved index, then params.
                        String s = param.get(i);
                        p = s.split(":", 2)[1].split(",", 4);
                        tAnim = new TAnim(p[0],
                                Integer.parseInt(p[1]), p[3]);
                        // The saved command index is restored, so the frame animation continues
                        // from where it was.
                        tAnim.restart(Integer.parseInt(p[2]));
                    } else if ("shake".equals(p[0])) {
                        p = p[1].split(",");
                        // Shake and quake are restored with duration 0, matching getParam, which
                        // saves them only when their start and end times are equal.
                        tShake.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                                Integer.parseInt(p[2]), Integer.parseInt(p[3]), 0, time);
                    } else if ("quake".equals(p[0])) {
                        p = p[1].split(",");
                        tQuake.set(Integer.parseInt(p[0]), Integer.parseInt(p[1]),
                                Integer.parseInt(p[2]), 0, time);
                    }
                }
            } else {
                ret = false;
            }
            return ret;
        }

        /**
         * ファイル・セット
         *
         * @param filename ファイル
         */
        private void setFilename(String filename) {
            this.filename = filename;
        }

        /**
         * パラメータ取得
         *
         * @return string
         */
        private String getParam() {
            String ret = "";
            // The file name is quoted so commas in it survive setParam; mask and owner are not
            // quoted, and null values are written as the text null.
            ret += "'" + filename + "'," +
                    maskname + "," + ownerId + "," +
                    origin.x + "," + origin.y + "," +
                    center.x + "," + center.y + "," +
                    scale.x + "," + scale.y + "," +
                    rotate + "," + opacity + "," +
                    level + "," + order + "," +
                    ischaracter + "," + camera + "," + shift + "," +
                    topLeft + "," +
                    visible + "," +
                    "";

            // 継続中のアニメを処理する
            if (tMove.isAction() && tMove.loop) {
                // Only looping queues are saved, each as one quoted field holding start, end,
                // duration and accel per command; one-shot animations are not kept in the saved
                // state.
                ret += "'move";
                for (TAction<TPoint>.Command com : TImageDelta.this.tMove.command) {
                    // Durations rather than absolute times are stored so setParam can rebuild the
                    // chain from a new start time.
                    ret += ":" + com.start.x + "," + com.start.y + "," +
                            com.end.x + "," + com.end.y + "," +
                            (com.endTime - com.startTime) + "," + com.accel;
                }
                ret += "',";
            }

            for (TAction<TPoint> tAction : tActionMove) {
                if (tAction.isAction() && tAction.loop) {
                    ret += "'amove";
                    for (TAction<TPoint>.Command com : tAction.command) {
                        ret += ":" + com.start.x + "," + com.start.y + "," +
                                com.end.x + "," + com.end.y + "," +
                                (com.endTime - com.startTime) + "," + com.accel;
                    }
                    ret += "',";
                }
            }

            if (tScale.isAction() && tScale.loop) {
                ret += "'scale";
                for (TAction<TFPoint>.Command com : tScale.command) {
                    ret += ":" + com.start.x + "," + com.start.y + "," +
                            com.end.x + "," + com.end.y + "," +
                            (com.endTime - com.startTime) + "," + com.accel;
                }
                ret += "',";
            }
            if (tOpacity.isAction() && tOpacity.loop) {
                ret += "'opacity";
                for (TAction<Integer>.Command com : tOpacity.command) {
                    ret += ":" + com.start + "," + com.end + "," +
                            (com.endTime - com.startTime) + "," + com.accel;
                }
                ret += "',";
            }
            if (tRotate.isAction() && tRotate.loop) {
                ret += "'rotate";
                for (TAction<Integer>.Command com : tRotate.command) {
                    ret += ":" + com.start + "," + com.end + "," +
                            (com.endTime - com.startTime) + "," + com.accel;
                }
                ret += "',";
            }

            // The frame animation is saved with its current index, whether or not it loops.
            if (tAnim != null) {
                ret += "'anim:" + tAnim.fileformat + "," +
                        tAnim.interval + "," + tAnim.index + "," +
                        tAnim.params + "',";
            }

            if (tShake.isAction() &&
                    tShake.startTime == tShake.endTime) {
                // 無制限の振動
                ret += "'shake:" + tShake.vertical + "," + tShake.horizontal +
                        "," + tShake.vinterval + "," + tShake.hinterval + "',";
            }

            if (tQuake.isAction() &&
                    tQuake.startTime == tQuake.endTime) {
                // 無制限の震動
                ret += "'quake:" + tQuake.vertical + "," + tQuake.horizontal +
                        "," + tQuake.interval + "',";
            }
            return ret;
        }
    }

    /**
     * @name 差分の状態(移動・回転等を含んだ場合)
     */
    private class TCurrent {
        // 移動量
        TFPoint origin = new TFPoint();
        // 拡大率
        TFPoint scale = new TFPoint();
        // 角度
        float rotate;
        // 不透明度
        int opacity;
        // 可視化
        boolean visible;

        /**
         * フラグのリセット
         */
        private void initialize() {
            // Same defaults as TStatus, so a fresh layer draws at the origin with scale 1, no
            // rotation and full opacity.
            origin.x = 0;
            origin.y = 0;
            scale.x = 1;
            scale.y = 1;
            rotate = 0;
            opacity = 255;
        }
    }

    /**
     * @name アニメ
     */
    private class TAnim {
        // 画像
        String fileformat;
        // 間隔
        int interval;
        // 前回の時
        long lastTime;
        // 残り時間
        int remainTime;
        //ファイル番号
        String params;
        /**
         * Commands of the frame script, split from params by commas: a number is a frame, :name a
         * label, >name a jump, . a wait, ? a conditional jump with backquote-separated flag, value
         * and label, and - the end.
         */
        String[] coms;
        // 現在のインデックス
        int index;

        TAnim(String fileformat, int interval, String params) {
            this.fileformat = fileformat;
            this.interval = interval;
            this.params = params;

            // lastTime -1 marks that tick has not run yet.
            lastTime = -1;
            remainTime = 0;
            coms = params.split(",");
            index = 0;
        }

        /**
         * @param index コマンドのインデックス
         */
        void restart(int index) {
            this.index = index;
        }

        /**
         * アニメ Tick
         *
         * @param nowTime 時間
         */
        String tick(long nowTime) {
            String ret = null;
            // The first tick only records the time and shows no frame.
            if (lastTime != -1) {
                // 経過時間からコマの進む数を求める
                int divTime = (int) (nowTime - lastTime) + remainTime;
                int n = divTime / interval;
                // Only frame and wait commands advance i; labels, jumps and conditions run without
                // using time.
                for (int i = 0; i < n; ) {
                    String str = coms[index++];
                    switch (str.charAt(0)) {
                        case ':':
                            // ラベル
                            break;
                        case '>':
                            // ジャンプ
                            jump(str.substring(1));
                            break;
                        case '.':
                            // 待ち
                            i++;
                            break;
                        // Jumps to the label when the local flag numbered by the first part equals
                        // the second part; otherwise the next command follows.
                        case '?':
                            // 条件分岐
                            String[] s = str.substring(1).split("`");
                            if (avg.localdata.flags.getLocalFlag(TF.strToInt(s[0])) == TF.strToInt(s[1])) {
                                jump(s[2]);
                            }
                            break;
                        // Returns at once without updating lastTime, and tick then drops the
                        // animation.
                        case '-':
                            // 終了
                            return "-";
                        default:
                            // その他
                            ret = String.format(fileformat, TF.strToInt(str)) + ".img";
                            i++;
                    }
                }
                // The leftover below one interval carries over so frames keep pace across many
                // ticks.
                remainTime = divTime - interval * n;
            }
            lastTime = nowTime;
            return ret;
        }

        /**
         * @param str ラベル
         */
        void jump(String str) {
            // Finds the first label with that name and continues after it; an unknown label leaves
            // index just after the jump command.
            for (int i = 0; i < coms.length; i++) {
                if (':' == coms[i].charAt(0) && str.equals(coms[i].substring(1))) {
                    index = i + 1;
                    break;
                }
            }
        }

        /**
         * @return 止め
         */
        String stop() {
            String ret = null;
            // Scans from the end for the last command starting with a digit, so stopping shows the
            // script's final frame wherever playback was.
            for (int i = coms.length - 1; i >= 0; i--) {
                char code = coms[i].charAt(0);
                if (code >= '0' && code <= '9') {
                    ret = String.format(fileformat, TF.strToInt(coms[i])) + ".img";
                    break;
                }
            }
            return ret;
        }
    }

    /**
     * @name showコマンドのトランジション
     */
    private class TTrans {
        // 終了時刻
        long endTime;

        // x座標
        Act x;
        // y座標
        Act y;
        // 拡大x
        Act sx;
        // 拡大y
        Act sy;
        // 透明度
        Act o;

        /**
         * コンストラクタ
         *
         * @param params 設定
         * @param time   時間
         * @param now    設定
         * @param zoom   拡大縮小
         */
        TTrans(TScript.TTransParams params, int time, long now, float zoom) {
            // Ends at now plus the given time, or plus the transition's own time when time is
            // negative.
            this.endTime = (time < 0 ? params.time : time) + now;

            // x座標
            if (params.startx != params.endx) {
                // Only properties whose start and end differ get an Act, and tick skips the null
                // ones, so an unchanged property keeps its other animations; positions are
                // multiplied by the character zoom, scales and opacity are not.
                x = new Act(params.startx * zoom, params.endx * zoom, now, endTime, 0);
            }
            // y座標
            if (params.starty != params.endy) {
                y = new Act(params.starty * zoom, params.endy * zoom, now, endTime, 0);
            }
            // 拡大x
            if (params.startscalex != params.endscalex) {
                sx = new Act(params.startscalex, params.endscalex, now, endTime, 0);
            }
            // 拡大y
            if (params.startscaley != params.endscaley) {
                sy = new Act(params.startscaley, params.endscaley, now, endTime, 0);
            }
            // 透明度
            if (params.startopacity != params.endopacity) {
                o = new Act(params.startopacity, params.endopacity, now, endTime, 0);
            }
        }

        /**
         * @param nowTime 現在時刻
         * @return 完了ならtrue
         */
        private boolean isFinish(long nowTime) {
            return (nowTime >= endTime);
        }

        /**
         * Action of Transition
         */
        private class Act {
            float start;
            float end;
            long startTime;
            long endTime;
            // 加速度 =0,1: 等速補間
            //       >1: 加速
            //       <0: 減速
            int accel;

            /**
             * @param start 開始
             * @param end   終了
             * @param sTime 開始時刻
             * @param eTime 終了時刻
             * @param accel 加速度
             */
            Act(float start, float end, long sTime, long eTime, int accel) {
                this.start = start;
                this.end = end;
                this.startTime = sTime;
                this.endTime = eTime;
                this.accel = accel;
            }

            /**
             * @param nowtime 現在時刻
             * @return 値
             */
            private float get(long nowtime) {
                // Interpolates like TAction commands; each Act here is built with accel 0, so it
                // is linear, and from endTime on it returns end exactly.
                float ret = 0;
                if (nowtime < this.endTime) {
                    float subtime = this.endTime - this.startTime;
                    float chtime = nowtime - this.startTime;
                    float p;
                    if (this.accel == 1 || this.accel == 0) {
                        // 等速補間
                        p = chtime / subtime;
                    } else if (this.accel > 0) {
                        // 加速
                        p = (float) Math.pow(chtime / subtime, this.accel);
                    } else {
                        // 減速
                        p = 1 - (float) Math.pow(1 - (chtime / subtime),
                                Math.abs(this.accel));
                    }
                    ret = start + (end - start) * p;
                } else {
                    ret = end;
                }
                return ret;
            }
        }
    }

    /**
     * @name アクション
     */
    private class TAction<T> {
        /**
         * Queue of commands run head first; a looping queue moves each finished command to its
         * tail instead of dropping it.
         */
        private List<Command> command = new ArrayList<>();
        private boolean loop;

        /**
         * アクションの作成
         *
         * @param start 開始
         * @param end   終了
         * @param time  時間
         * @param now   時間
         * @param accel 加速度
         */
        private void add(T start, T end, int time, long now, int accel) {
            // Commands chain in time: the first starts at now and each later one at the previous
            // end, whatever now is. Example: now 1000 with times 500 and 200 gives 1000 to 1500
            // and 1500 to 1700.
            long startTime = now;
            if (command.size() != 0) {
                startTime = command.get(command.size() - 1).endTime;
            }
            command.add(new Command(start, end, startTime, startTime + time, accel));
        }

        /**
         * @return コマンドを取得
         */
        private Command get() {
            // The head is the running command; null means the queue is empty.
            return command.size() == 0 ? null : command.get(0);
        }

        /**
         * @return 最後のコマンドを取得
         */
        private Command getLast() {
            return command.size() == 0 ? null : command.get(command.size() - 1);
        }

        /**
         * 次へ
         */
        private void next() {
            if (command.size() != 0) {
                Command com = command.get(0);
                command.remove(0);
                // Looping re-queues the finished command shifted to start where the last queued
                // one ends. Example: A at 0 to 100 and B at 100 to 300; after A ends it becomes
                // 300 to 400, and a single command at 0 to 100 becomes 100 to 200.
                if (loop) {
                    long time;
                    if (command.size() != 0) {
                        time = command.get(command.size() - 1).endTime - com.startTime;
                    } else {
                        time = com.endTime - com.startTime;
                    }
                    com.startTime += time;
                    com.endTime += time;
                    command.add(com);
                }
            }
        }

        /**
         * リフレッシュ
         *
         * @param now 時刻
         */
        private void refresh(long now) {
            // Shifts every command by the same amount so the head starts now and the gaps between
            // commands stay; the queue must not be empty.
            long time = now - command.get(0).startTime;
            for (Command com : command) {
                com.startTime += time;
                com.endTime += time;
            }
        }

        /**
         * テーブルをクリアする
         */
        private void clear() {
            // Also turns looping off, so the next queue is one-shot unless a loop setter is called
            // again.
            command.clear();
            loop = false;
        }

        /**
         * @return アクション中
         */
        private boolean isAction() {
            // Non-empty counts as running, including a head command whose start time has not come
            // yet.
            return command.size() != 0;
        }

        /**
         * @name ディレイ・コマンド
         */
        private class Command {
            T start;
            T end;
            long startTime;
            long endTime;
            // 加速度 =0,1: 等速補間
            //       >1: 加速
            //       <0: 減速
            int accel;

            /**
             * @param start 開始
             * @param end   終了
             * @param sTime 開始時刻
             * @param eTime 終了時刻
             * @param accel 加速度
             */
            Command(T start, T end, long sTime, long eTime, int accel) {
                this.start = start;
                this.end = end;
                this.startTime = sTime;
                this.endTime = eTime;
                this.accel = accel;
            }
        }
    }
}
