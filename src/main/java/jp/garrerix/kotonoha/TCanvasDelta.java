/*
 * Composites named image layers into an off-screen bitmap each frame and draws it stretched over
 * the screen surface, while also driving the camera, wipe transitions and an auto/skip icon
 * overlay. Layers live in layerMap by name, and layerOrder holds one name list per level; onDraw
 * renders levels in ascending order and names in list order, so later entries cover earlier ones.
 * tick() is the per-frame driver: it advances camera move and scale tweens, camera shake and quake
 * offsets, per-layer animations, deferred deletions, wipe progress and message-window shake,
 * invalidating whenever something changed. Camera targets and shake settings are stored in
 * avg.localdata.script and read back every tick. initialize() must run before tick, onDraw or any
 * layer call, since it creates the bitmaps, layer structures and wipe state.
 */
package jp.garrerix.kotonoha;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class TCanvasDelta
	extends View
{
	/**
	 * Off-screen composition target sized canvasWidth x canvasHeight; onDraw clears it and redraws
	 * every layer into it each frame, and setWipe, makeScreenShot and makeThumbnail read its last
	 * rendered contents.
	 */
	public Bitmap backImage;	// 背景データ
	private Canvas backCanvas;
	/**
	 * Wraps backImage with bounds set to the surface rectangle, so drawing it stretches the
	 * logical canvas to the on-screen size; null until initialize().
	 */
	private BitmapDrawable backDrawable = null;
	/**
	 * Camera position; while a move tween runs it is interpolated in tick(), otherwise it is
	 * copied from the script's stored camera each tick.
	 */
	public int cameraX;
	public int cameraY;
	/**
	 * Pixel offset from camera shake plus quake, recomputed every tick and zero when neither is
	 * active; onDraw also applies it to the wipe overlay's margins.
	 */
	public float cameraOffsetX;
	public float cameraOffsetY;
	/**
	 * Camera zoom factor, 1 after clearCamera; interpolated by tCameraScale or read from the
	 * script the same way as cameraX.
	 */
	public float cameraScale;
	/**
	 * Message-window shake; tick() turns it into an offset passed to tMessageBeta.setXY.
	 */
	private TShake tShakeMessage = new TShake();
	private static final int debugFontSize = 12;
	private Paint debugTextPaint;
	private Paint debugTextPaint2;
	/**
	 * Layer name to layer object; each layer's image is recycled when its entry is removed through
	 * clearLayers or deleteLayer.
	 */
	public Map<String,TImageDelta> layerMap;
	/**
	 * Index is the level (0 to LayerLevelCount-1); within a list, later names are drawn on top,
	 * and onDraw skips names that have no layerMap entry.
	 */
	public List<List<String> > layerOrder;
	/**
	 * initialize() creates exactly this many level lists, so a level outside 0..41 passed to
	 * setLayerOrder throws IndexOutOfBoundsException.
	 */
	private static final int LayerLevelCount = 42;
	private static final int LayerLevelBG = 0;
	private static final int LayerLevelEV = 6;
	private static final int ThumbnailHeight = 72;			// 縮小サムネイル高さ
	private Avg avg;
	/**
	 * Names queued for deletion, processed at the end of tick()'s layer pass; deleting while tick
	 * iterates layerMap.keySet() would throw ConcurrentModificationException, so callers can add
	 * names here instead.
	 */
	public List<String> deleteList = new ArrayList<String>();
	private TWipe tWipe;
	private WipeView wipeView;
	/**
	 * avg.currentTime seen by the previous tick; starting at 0 makes the first tick's elapsed time
	 * equal the whole current time.
	 */
	long oldCurrentTime = 0;
	/**
	 * Queued camera position tweens; tick() interpolates the head and drops finished commands.
	 */
	private TAction<TPoint> tCameraMove = new TAction<TPoint>();
	private TAction<Float> tCameraScale = new TAction<Float>();

	public TCanvasDelta(Context context){
		super(context);
		// The context must be the Avg activity; any other Context throws ClassCastException here.
		avg = (Avg)context;
		avg.addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setVisibility(View.VISIBLE);
		// Created after this view is added, so its own addContentView call places the wipe overlay
		// above this canvas.
		wipeView = new WipeView(avg);
	}

	//初期化
	public void initialize(){
		// Logical canvas resolution; the surface size is only applied through the drawable bounds
		// below.
		backImage = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
		backCanvas = new Canvas(backImage);
		backDrawable = new BitmapDrawable(avg.getResources(), backImage);
		backDrawable.setAntiAlias(true);
		backDrawable.setBounds(avg.tScreenStatus.left, avg.tScreenStatus.top, avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight);
		// A transparent clear lets a movie view behind this canvas show through; without a movie
		// the canvas starts opaque black.
		if( avg.tmovie2!=null ){
			backImage.eraseColor(0x00000000);
		}else{
			backImage.eraseColor(0xff000000);
		}
		layerMap = new HashMap<String,TImageDelta>();
		layerOrder = new ArrayList<List<String> >();
		// The level lists must exist before clearLayers(), which iterates layerOrder.
		for(int i=0;i < LayerLevelCount;++i){
			layerOrder.add(new ArrayList<String>());
		}
		clearLayers();// 変数初期化
		tWipe = new TWipe();
		// The wipe starts in WipeNone and its overlay gets a bitmap of the same canvas size.
		tWipe.initialize();
		wipeView.initialize();
		// カメラ
		clearCamera();
		debugTextPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
		debugTextPaint.setTextSize(debugFontSize);
		debugTextPaint.setColor(Color.WHITE);
		debugTextPaint.setTypeface(avg.typeface);
		// Semi-transparent (alpha 160) black 5-pixel stroke in the same typeface and size as
		// debugTextPaint.
		debugTextPaint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
		debugTextPaint2.setTextSize(debugFontSize);
		debugTextPaint2.setColor(Color.BLACK);
		debugTextPaint2.setAntiAlias(true);
		debugTextPaint2.setStrokeWidth(5f);
		debugTextPaint2.setAlpha(160);
		debugTextPaint2.setTypeface(avg.typeface);
		debugTextPaint2.setStyle(Paint.Style.STROKE);
	}

	/**
	 * Order matters within a tick: shake assigns cameraOffsetX/Y before quake adds its random
	 * jitter, and deferred deletions run only after every layer has ticked.
	 */
	public void tick(){
		// Elapsed time since the previous tick, used to count down shake and quake durations.
		long time = avg.currentTime - oldCurrentTime;
		long currentTime = avg.currentTime;
		oldCurrentTime = currentTime;
		// カメラ移動
		while( tCameraMove.isAction() ){
			TAction<TPoint>.Command com = tCameraMove.get();
			if( currentTime>=com.endTime ){
				tCameraMove.next();
				invalidate();
				continue;
			}
			// Example: start (0,0), end (100,50), startTime 1000, endTime 1500, currentTime 1200
			// gives 200/500 = 0.4, so cameraX = 40 and cameraY = 20.
			float total = com.endTime - com.startTime;
			float current = currentTime - com.startTime;
			cameraX = Math.round(com.start.x + (com.end.x - com.start.x) * current / total);
			cameraY = Math.round(com.start.y + (com.end.y - com.start.y) * current / total);
			invalidate();
			break;
		}
		// With the queue empty the camera falls back to the script values; setCamera stores the
		// target there up front, so a finished tween settles exactly on it.
		if( !tCameraMove.isAction() ){
			cameraX = avg.localdata.script.getCameraX();
			cameraY = avg.localdata.script.getCameraY();
		}
		// カメラ拡縮
		while( tCameraScale.isAction() ){
			TAction<Float>.Command com = tCameraScale.get();
			if( currentTime>=com.endTime ){
				tCameraScale.next();
				invalidate();
				continue;
			}
			float total = com.endTime - com.startTime;
			float current = currentTime - com.startTime;
			// Example: scale 1.0 to 2.0 at current/total = 0.5 gives 1.5.
			cameraScale = com.start + (com.end - com.start) * current / total;
			invalidate();
			break;
		}
		if( !tCameraScale.isAction() ){
			cameraScale = avg.localdata.script.getCameraScale();
		}
		// カメラ震動
		int time2 = avg.localdata.script.getCameraSTime();
		if( time2>=0 ){
			if( time2!=0 ){
				time2 -= time;
				if( time2<=0 ) time2 = -1;
				avg.localdata.script.setCameraSTime(time2);
			}else{
				// Endless shake uses the clock as its phase so the direction keeps alternating.
				time2 = (int)avg.currentTime;
			}
			int vertical = avg.localdata.script.getCameraSV();
			int horizontal = avg.localdata.script.getCameraSH();
			int vinterval = avg.localdata.script.getCameraSVI();
			int hinterval = avg.localdata.script.getCameraSHI();
			// (time2 / interval) & 1 is 0 or 1, and *2-1 maps it to -1 or +1, a square wave
			// flipping every interval. Example: hinterval 50, horizontal 4: time2 120 gives 120/50
			// = 2, even, offset -4; time2 160 gives 3, odd, offset +4. A zero interval throws
			// ArithmeticException.
			cameraOffsetX = (((time2/hinterval)&1)*2-1)*horizontal;
			cameraOffsetY = (((time2/vinterval)&1)*2-1)*vertical;
			// On the tick where the countdown expires the offset is forced to 0, and invalidate
			// still runs so the resting frame is drawn.
			if( time2==-1 ){
				cameraOffsetX = 0;
				cameraOffsetY = 0;
			}
			invalidate();
		}else{
			// Resetting here also discards the previous tick's quake jitter before the quake step
			// adds to it.
			cameraOffsetX = 0;
			cameraOffsetY = 0;
		}
		// カメラ地震
		time2 = avg.localdata.script.getCameraQTime();
		if( time2>=0 ){
			if( time2!=0 ){
				time2 -= time;
				if( time2<=0 ) time2 = -1;
				avg.localdata.script.setCameraQTime(time2);
			}else{
				time2 = (int)avg.currentTime;
			}
			int vertical = avg.localdata.script.getCameraQV();
			int horizontal = avg.localdata.script.getCameraQH();
			int interval = avg.localdata.script.getCameraQI();
			// Half the amplitude times the alternating sign, scaled by 10 so the random product
			// truncated to an int becomes tenths of a pixel after dividing by 10f. Example:
			// vertical 6 with sign +1 gives 30, so the added Y offset ranges from 0.0 to 2.9; with
			// sign -1 from -2.9 to 0.0. Integer division drops odd amplitudes: 5 becomes 2, then
			// 20.
			vertical = vertical/2*(((time2/interval)&1)*2-1)*10;
			horizontal = horizontal/2*(((time2/interval)&1)*2-1)*10;
			cameraOffsetX += ((int)(Math.random() * horizontal)) / 10f;
			cameraOffsetY += ((int)(Math.random() * vertical)) / 10f;
			invalidate();
		}
		// 画像
		for(String name : layerMap.keySet()){
			if( layerMap.get(name).tick(currentTime) ){
				invalidate();
			}
		}
		// deleteLayer removes from layerMap, which is why it runs here after the keySet loop
		// rather than inside it.
		for(String name : deleteList){
			deleteLayer(name);
		}
		deleteList.clear();
		// ワイプ
		if( tWipe.mode==TWipe.WipeFade ){
			if( tWipe.isTime() ){
				if( currentTime < tWipe.endTime ){
					long total = tWipe.endTime - tWipe.startTime;
					long current = currentTime - tWipe.startTime;
					// Opacity falls linearly from 255 to 0. Example: total 1000, current 250:
					// 255*250/1000 = 63 in long division, giving 192.
					int count = Math.round(255 - 255 * current / total);
					wipeView.setOpacity(count);
				}else{
					// Ending hides the overlay and frees its pixel buffers, and isWipe() turns
					// false.
					wipeView.destroy();
					tWipe.mode = TWipe.WipeNone;
				}
				wipeView.invalidate();
			}
		}else if( tWipe.mode==TWipe.WipeMask ){
			if( tWipe.isTime() ){
				if( currentTime < tWipe.endTime ){
					long total = tWipe.endTime - tWipe.startTime;
					long current = currentTime - tWipe.startTime;
					// count runs from 0 to WipeMaskCountMax (143); halfway through a 1000-long
					// wipe gives 143*500/1000 = 71.
					int count = Math.round(WipeMaskCountMax * current / total);
					wipeView.renderMask(count);
				}else{
					wipeView.destroy();
					tWipe.mode = TWipe.WipeNone;
				}
				wipeView.invalidate();
			}
		}
		// メッセージ窓
		if( !avg.isMesOffFlag() ){
			int vx = 0, vy = 0;
			if( tShakeMessage.isAction() ){
				TPoint v = tShakeMessage.get(currentTime);
				vx = v.x;
				vy = v.y;
			}
			avg.tMessageBeta.setXY(vx, vy);
			if( avg.tSelect.getVisible() ){
				avg.tSelect.invalidate();
			}
		}
	}

	//描画処理
	protected void onDraw(Canvas canvas) {
		// Each frame is rebuilt from scratch: clear backImage, draw all layers by level,
		// optionally invert, add overlays, then stretch the result onto the view.
		super.onDraw(canvas);
		String debugString = "";
		// Moves the wipe overlay by the shake/quake offset; the cast relies on the FrameLayout
		// params the overlay was added with.
		FrameLayout.LayoutParams l = (FrameLayout.LayoutParams)wipeView.getLayoutParams();
		l.leftMargin = (int)cameraOffsetX;
		l.topMargin = (int)cameraOffsetY;
		wipeView.setLayoutParams(l);

		try{
			if( avg.tmovie2!=null ){
				// AVアニメの裏に描画する場合はアルファ0
				backImage.eraseColor(0x00000000);
			}else{
				// 通常はブラックで消す
				backImage.eraseColor(0xff000000);
			}
			// One debug line per layer name, plus this camera line, is collected and handed to
			// tDebug at the end of the frame.
			debugString += "camera:(" + cameraX + "," + cameraY + ") scale=" + cameraScale + "\n";

			// Ascending level, then list order, so later names paint over earlier ones; a name
			// with no layerMap entry only produces an empty debug line.
			for(List<String> order : layerOrder){
				for(String name : order){
					debugString += name + ":";
					TImageDelta tImage = layerMap.get(name);
					if( tImage!=null ){
						tImage.render(backCanvas);
						debugString += tImage.getDebugString();
					}
					debugString += "\n";
				}
			}
			// ネガ反転
			if( avg.localdata.script.getNegative() ){
				int width = backImage.getWidth();
				int height = backImage.getHeight();
				int pixels[] = new int[width * height];
				backImage.getPixels(pixels, 0, width, 0, 0, width, height);
				for(int i=0;i < pixels.length;++i){
					int p = pixels[i];
					// Keeps alpha and subtracts each colour channel from its maximum in place.
					// Example: 0xFF336699 becomes 0xFFCC9966.
					int a = p & 0xff000000;
					int r = 0xff0000 - (p & 0x00ff0000);
					int g = 0x00ff00 - (p & 0x0000ff00);
					int b = 0x0000ff - (p & 0x000000ff);
					pixels[i] = a | r | g | b;
				}
				backImage.setPixels(pixels, 0, width, 0, 0, width, height);
			}
			// タイトルメニュー
			avg.ttitlemenu.render(backCanvas);
			// 簡易マップ
			avg.tGeneralMap.render(backCanvas);
			// スタッフロール
			avg.tStaffRoll.render(backCanvas);
			// backDrawable's bounds stretch the canvas-sized bitmap onto the surface rectangle.
			backDrawable.draw(canvas);
			TDebug tDebug = avg.tDebug;
			if( tDebug!=null ){
				tDebug.debugStatusText = debugString;
			}
		}catch(NullPointerException e){			// 描画途中のエラーを握り潰す為
		}
	}

	//切り替え（ネガ）
	public void setNegative(boolean value){
		// Only stores the flag; onDraw reads it on the next frame, and nothing here invalidates.
		avg.localdata.script.setNegative(value);
	}

	// メッセージ窓振動開始
	public void startMessageWindowShake(int vertical,int horizontal,int vinterval,int hinterval,int time,long currentTime){
		// Parameters are kept in tShakeMessage and turned into a window offset by tick().
		tShakeMessage.set(vertical, horizontal, vinterval, hinterval, time, currentTime);
	}

	// メッセージ窓振動停止
	public void stopMessageWindowShake(){
		tShakeMessage.clear();
	}

	// メッセージ窓は振動中か
	public boolean isMessageWindowShake(){
		return tShakeMessage.isAction();
	}

	/*
	 * 画像ワイプ
	 */
	private static final int WipeMaskCountMax = 9 * 16 - 1;
	/**
	 * Alpha drops by this pitch per count step past a mask value, so a cell fades from 0xff to 0
	 * within 16 steps (255 - 16*16 < 0). Mask values are at most 127, so WipeMaskCountMax = 143 =
	 * 127 + 16 is the count at which every cell has cleared.
	 */
	private static final int WipeMaskCountPitch = 16;
	/**
	 * Wipe timing state shared by setWipe and tick(); mode says whether tick drives a fade, a mask
	 * or nothing.
	 */
	private class TWipe{
		private static final byte WipeNone = 0;
		private static final byte WipeFade = 1;
		private static final byte WipeMask = 2;
		private byte mode;
		private long startTime;
		private long endTime;
		private int delay;

		private void initialize(){
			mode = WipeNone;
			delay = 0;
		}

		private void setTime(int time){
			// endTime holds only the duration until isTime() adds the real start time to it.
			startTime = 0;
			endTime = time;
			delay = 1;
		}

		private boolean isTime(){
			// delay counts down from 1: the first call returns false, the second pins startTime to
			// now and shifts endTime to startTime + duration, and later calls return true directly
			// since delay stays negative.
			if( delay>=0 ){
				delay--;
				if( delay<0 ){
					startTime = avg.currentTime;
					endTime += startTime;
					return true;
				}
				return false;
			}
			return true;
		}
	}
	/**
	 * Full-screen overlay holding a snapshot of the previous frame; a fade lowers its drawable
	 * alpha, a mask wipe clears its pixels' alpha block by block.
	 */
	private class WipeView
		extends View
	{
		private Bitmap currentImage = null;				// 更新データ
		private Canvas currentCanvas = null;
		private BitmapDrawable currentDrawable = null;
		private int opacity;
		private Avg avg;
		/**
		 * Copy of currentImage's ARGB pixels, allocated on the first makePixels() of a wipe and
		 * edited in place by renderMask.
		 */
		private int[] currentPixels = null;
		/**
		 * One byte per 2x2 pixel block: 0..127 is the count at which the block starts fading, and
		 * 0xff (negative as a byte) marks a block already cleared.
		 */
		private byte[] maskPixels = null;
		private Paint paint;

		private WipeView(Context context){
			super(context);
			avg = (Avg)context;
			avg.addContentView(this, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
			// Hidden until setWipe shows it.
			setVisibility(View.INVISIBLE);
			paint = new Paint();
			paint.setColor(Color.TRANSPARENT);
		}

		private void initialize(){
			// Same canvas size and surface bounds as the main back image, so the snapshot lines up
			// with it.
			currentImage = Bitmap.createBitmap(avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight, Bitmap.Config.ARGB_8888);
			currentCanvas = new Canvas(currentImage);
			currentDrawable = new BitmapDrawable(avg.getResources(), currentImage);
			currentDrawable.setAntiAlias(true);
			currentDrawable.setBounds(avg.tScreenStatus.left, avg.tScreenStatus.top, avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight);
		}

		private void create(){
		}

		/**
		 * Drops the pixel buffers and hides the overlay; the bitmap is kept for the next wipe.
		 */
		private void destroy(){
			currentPixels = null;
			maskPixels = null;
			setVisibility(View.INVISIBLE);
		}

		public void recycle(){
			// After this, onDraw draws nothing because currentDrawable is null.
			if( currentImage!=null ){
				currentImage.recycle();
				currentImage = null;
			}
			if( currentDrawable!=null ){
				if( currentDrawable.getBitmap()!=null ){
					currentDrawable.getBitmap().recycle();
				}
				currentDrawable = null;
			}
		}

		private void setOpacity(int opacity){
			// Applied as the drawable alpha in onDraw, 0 to 255.
			this.opacity = opacity;
		}

		private void setImage(Bitmap image){
			create();
			// Copies the frame at 0,0 with default paint over the existing bitmap content.
			currentCanvas.drawBitmap(image, 0f, 0f, null);
		}

		private void makePixels(){
			// The buffer persists across calls until destroy() nulls it.
			if( currentPixels==null ){
				currentPixels = new int[avg.tScreenStatus.canvasWidth * avg.tScreenStatus.canvasHeight];
			}
			currentImage.getPixels(currentPixels, 0, avg.tScreenStatus.canvasWidth, 0, 0, avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight);
		}

		private void setMask(String maskname){
			// The mask image's low byte (blue channel) is read from its top-left half-width by
			// half-height area; a smaller image makes getPixels throw IllegalArgumentException.
			Bitmap bitmap = avg.tstorage.loadImage("img/" + maskname + ".img");
			int width = avg.tScreenStatus.canvasWidth / 2;
			int height = avg.tScreenStatus.canvasHeight / 2;
			int[] pixels = new int[width * height];
			bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
			if( maskPixels==null ){
				maskPixels = new byte[width * height];
			}
			for(int y=0;y < height;++y){
				int index = y * width;
				for(int x=0;x < width;++x){
					// Shifting right by one keeps values in 0..127 so they stay non-negative as
					// bytes. Example: low byte 200 becomes 100.
					maskPixels[index + x] = (byte)((pixels[index + x] & 0xff) >> 1);
				}
			}
			bitmap.recycle();
		}

		/**
		 * Each mask cell controls the 2x2 block at (2x, 2y): i0 walks row 2y and i1 row 2y+1 two
		 * pixels per cell, then both skip one full row so they land on the next even/odd row pair.
		 */
		private void renderMask(int count){
			int mi = 0;
			int i0 = 0;
			int i1 = avg.tScreenStatus.canvasWidth;
			int width = avg.tScreenStatus.canvasWidth / 2;
			int height = avg.tScreenStatus.canvasHeight / 2;
			for(int y=0;y < height;++y){
				for(int x=0;x < width;++x){
					int m = maskPixels[mi];
					// Only cells already reached by count and not yet cleared; a cleared cell
					// holds -1 and fails m >= 0.
					if( m>=0 && m<=count ){
						// Example: m 10, count 14: 255 - 4*16 = 191, so the block gets alpha 0xBF;
						// at count 26 it is 255 - 256 = -1, the block is zeroed and the cell
						// marked done. At count == m alpha is 255 and nothing changes.
						int a = 0xff - (count - m) * WipeMaskCountPitch;
						if( a<=0 ){
							maskPixels[mi] = (byte)0xff;
							currentPixels[i0] = 0;
							currentPixels[i0 + 1] = 0;
							currentPixels[i1] = 0;
							currentPixels[i1 + 1] = 0;
						}else if( a<0xff ){
							// Alpha is set absolutely from count, not multiplied, so repeated
							// calls don't compound; colour bits are kept.
							currentPixels[i0] = currentPixels[i0] & 0x00ffffff | (   a<<24);
							currentPixels[i0 + 1] = currentPixels[i0 + 1] & 0x00ffffff | (   a<<24);
							currentPixels[i1] = currentPixels[i1] & 0x00ffffff | (   a<<24);
							currentPixels[i1 + 1] = currentPixels[i1 + 1] & 0x00ffffff | (   a<<24);
						}
					}
					++mi;
					i0 += 2;
					i1 += 2;
				}
				i0 += avg.tScreenStatus.canvasWidth;
				i1 += avg.tScreenStatus.canvasWidth;
			}
			// The edited buffer is written back whole, so the bitmap matches currentPixels after
			// each call.
			currentImage.setPixels(currentPixels, 0, avg.tScreenStatus.canvasWidth, 0, 0, avg.tScreenStatus.canvasWidth, avg.tScreenStatus.canvasHeight);
			currentCanvas.drawPoint(0, 0, paint);
		}

		//描画処理
		protected void onDraw(Canvas canvas){
			super.onDraw(canvas);
			// Skipped after recycle(); fades change opacity per tick while mask wipes stay at the
			// 255 set by setWipe.
			if( currentDrawable!=null ){
				currentDrawable.setAlpha(opacity);
				currentDrawable.draw(canvas);
			}
		}
	}

	// ワイプ設定
	public void setWipe(String mask, int time){
		// The snapshot is backImage as of the last onDraw; layers changed after this call render
		// beneath the opaque overlay and are revealed as it fades or is masked away.
		wipeView.setImage(backImage);
		wipeView.setOpacity(255);
		wipeView.setVisibility(View.VISIBLE);
		// Mask wipes happen only with effects on and skip off; otherwise a zero-length fade is
		// set, which ends on the second tick after this call.
		if( avg.globaldata.environment.getEffectMode() && !avg.getSkipFlag() ){
			// The name "fade" picks a plain fade; any other name is loaded as a mask image.
			if( "fade".equals(mask) ){
				tWipe.mode = TWipe.WipeFade;
			}else{
				tWipe.mode = TWipe.WipeMask;
				wipeView.setMask(mask);
				wipeView.makePixels();
			}
		}else{
			tWipe.mode = TWipe.WipeFade;
			time = 0;									// フェードで設定
		}
		tWipe.setTime(time);
		invalidate();
		wipeView.invalidate();
	}

	// ワイプ中か
	public boolean isWipe(){
		// True from setWipe until tick() finishes the wipe.
		return (tWipe.mode != TWipe.WipeNone);
	}

	// 全削除
	public void clearLayers(){
		// Recycles every layer image and empties the map and each level list; the 42 level lists
		// themselves remain.
		for(String key : layerMap.keySet()){
			layerMap.get(key).imageRecycle();
		}
		layerMap.clear();
		for(int i=0;i < layerOrder.size();++i){
			List<String> list = layerOrder.get(i);
			list.clear();
		}
	}

	// 画像はあるか
	public boolean isLayer(String layer){
		return layerMap.containsKey(layer);
	}

	// 画像設定
	public void setLayer(String layer, String filename, int x, int y, float scale, int rotate, int opacity, int order){
		// Uniform scale and not a character.
		setLayer(layer, filename, x, y, scale, scale, rotate, opacity, order, false);
	}

	public void setLayer(String layer, String filename, int x, int y, float scale, int rotate, int opacity, int order, boolean isCharacter){
		setLayer(layer, filename, x, y, scale, scale, rotate, opacity, order, isCharacter);
	}

	/**
	 * Reuses an existing layer of that name or creates one, then resets every listed attribute,
	 * with center back to (0,0) and visible on. Its place in the draw order changes only when the
	 * level differs: re-setting a layer at level 3 with order 3 keeps its position, while order 5
	 * moves it to the end of level 5's list.
	 */
	public void setLayer(String layer, String filename, int x, int y, float scalex, float scaley, int rotate, int opacity, int order, boolean isCharacter){
		TImageDelta tImage;
		boolean orderChange = true;
		if( layerMap.containsKey(layer) ){
			tImage = layerMap.get(layer);
			if( tImage.getLevel() == order ){
				orderChange = false;
			}
		}else{
			tImage = new TImageDelta(avg, layer);
			layerMap.put(layer, tImage);
		}
		tImage.setFilename(filename);
		tImage.setXY(x, y);
		tImage.setCenter(0, 0);
		tImage.setScale(scalex, scaley);
		tImage.setRotate(rotate);
		tImage.setOpacity(opacity);
		tImage.setLevel(order);
		tImage.setVisible(true);
		tImage.setIsCharacter(isCharacter);
		if( orderChange ){
			setLayerOrder(layer, order);
		}
		tImage.deleteTrans();
	}

	// XY変更
	public void setLayerXY(String layer, int x, int y){
		// Absolute move.
		setLayerXY(layer, x, y, false);
	}

	/**
	 * With offset the values are added to the current position. Like the other per-layer setters,
	 * an unknown layer name is ignored.
	 */
	public void setLayerXY(String layer, int x, int y, boolean offset){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			if( offset ){
				TPoint p = tImage.getXY();
				x += p.x;
				y += p.y;
			}
			tImage.setXY(x, y);
		}
	}

	// 拡縮率変更
	public void setLayerScale(String layer, float scale){
		// Same factor on both axes.
		setLayerScale(layer, scale, scale);
	}

	public void setLayerScale(String layer, float scalex, float scaley){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setScale(scalex, scaley);
		}
	}

	// 回転角変更
	public void setLayerRotate(String layer, int rotate){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setRotate(rotate);
		}
	}

	// 透明度変更
	public void setLayerOpacity(String layer, int opacity){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setOpacity(opacity);
		}
	}

	// マスク設定
	public void setLayerMask(String layer, String filename){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setMask(filename);
		}
	}

	// 演出介入
	public void setLayerShow(String layer, String filename, int time, long currentTime){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setShow(filename, time, currentTime);
		}
	}

	// 画像ファイル変更
	public void setFilename(String layer, String filename){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setFilename(filename);
		}
	}

	// リスキャンまで退避
	public void captureLayer(String layer){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.capture();
		}
	}

    // nocamera
    public void setLayerNocamera(String layer, boolean flag){
        if( layerMap.containsKey(layer) ){
            TImageDelta tImage = layerMap.get(layer);
            tImage.setNocamera(flag);
        }
    }

    // noshift
    public void setLayerNoshift(String layer, boolean flag){
        if( layerMap.containsKey(layer) ){
            TImageDelta tImage = layerMap.get(layer);
            tImage.setNoshift(flag);
        }
    }

	// 中心設定
	public void setLayerCenter(String layer, int centerX, int centerY){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setCenter(centerX, centerY);
		}
	}

	// オーナー指定
	public void setLayerOwnerId(String layer, String ownerId){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setOwnerId(ownerId);
		}
	}

	// 左上の座標を設定
	public void setLayerTopLeft(String layer){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setTopLeft();
		}
	}

	// すべて非表示
	public void hideLayerAll(int time, long currentTime){
		// With a nonzero time each layer fades to opacity 0 over that time (interval 1) and is
		// marked hidden; with time 0 it is made invisible at once. Entries stay in layerMap either
		// way.
		for(String key : layerMap.keySet()){
			TImageDelta tImage = layerMap.get(key);
			if( time!=0 ){
				tImage.setOpacity(0, time, 1, currentTime, true);
				tImage.setHide();
			}else{
				tImage.setVisible(false);
			}
		}
	}

	// 立ち絵すべて非表示
	public void hideLayerAllChar(int time, long currentTime){
		// Same as hideLayerAll, limited to layers flagged as characters.
		for(String key : layerMap.keySet()){
			TImageDelta tImage = layerMap.get(key);
			if( tImage.isCharacter() ){
				if( time!=0 ){
					tImage.setOpacity(0, time, 1, currentTime, true);
					tImage.setHide();
				}else{
					tImage.setVisible(false);
				}
			}
		}
	}

	// 非表示
	public void hideLayer(String layer){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setHide();
		}
	}

	// 表示・非表示
	public void setLayerVisible(String layer, boolean visible){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setVisible(visible);
		}
	}

	// すべて削除
	public void deleteLayer(String layer){
		// "all" recycles every layer and clears the map after the loop, since removing inside a
		// keySet loop would throw ConcurrentModificationException; a layer actually named "all",
		// "allchar" or "allchr" can't be deleted singly. Unknown names do nothing.
		if( "all".equals(layer) ){
			for(String key : layerMap.keySet()){
				TImageDelta tImage = layerMap.get(key);
				deleteLayerOrder(key);
				tImage.imageRecycle();
				invalidate();
			}
			layerMap.clear();
		}else if( "allchar".equals(layer) || "allchr".equals(layer) ){
			// Character keys are collected first and removed after iterating, for the same reason.
			List<String> keys = new ArrayList<String>();
			for(String key : layerMap.keySet()){
				TImageDelta tImage = layerMap.get(key);
				if( tImage.isCharacter() ){
					deleteLayerOrder(key);
					tImage.imageRecycle();
					keys.add(key);
					invalidate();
				}
			}
			for(String key : keys){
				layerMap.remove(key);
			}
		}else if( layerMap.containsKey(layer) ){
			deleteLayerOrder(layer);
			layerMap.get(layer).imageRecycle();
			layerMap.remove(layer);
			invalidate();
		}
	}

	// 全停止時に削除に設定
	public void setAfterDelete(String layer){
		// Only "all" and "allchar" are selectors here; any other string, including "allchr", is
		// looked up as a single layer name.
		if( "all".equals(layer) ){
			for(String key : layerMap.keySet()){
				TImageDelta tImage = layerMap.get(key);
				tImage.setAfterDelete();
				invalidate();
			}
		}else if( "allchar".equals(layer) ){
			for(String key : layerMap.keySet()){
				TImageDelta tImage = layerMap.get(key);
				if( tImage.isCharacter() ){
					tImage.setAfterDelete();
					invalidate();
				}
			}
		}else if( layerMap.containsKey(layer) ){
			layerMap.get(layer).setAfterDelete();
			invalidate();
		}
	}

	// アニメーション移動
	public void setLayerAnimationMove(String layer, int x, int y, int time, int interval, long currentTime, boolean subChar, boolean offset){
		// offset picks the relative variant.
		if( offset ){
			setLayerAnimationMoveOffset(layer, x, y, time, interval, currentTime, subChar);
		}else{
			setLayerAnimationMove(layer, x, y, time, interval, currentTime, subChar);
		}
	}

	/**
	 * A time of 0 sets the position at once instead of starting a tween; "allchar"/"allchr" apply
	 * it to every character layer.
	 */
	public void setLayerAnimationMove(String layer, int x, int y, int time, int interval, long currentTime, boolean subChar){
		if( "allchar".equals(layer) || "allchr".equals(layer) ){
			for(String key : layerMap.keySet()){
				TImageDelta tImage = layerMap.get(key);
				if( tImage.isCharacter() ){
					if( time!=0 ){
						tImage.setMove(x, y, time, interval, currentTime, subChar);
					}else{
						tImage.setXY(x, y);
					}
				}
			}
		}else if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			if( time!=0 ){
				tImage.setMove(x, y, time, interval, currentTime, subChar);
			}else{
				tImage.setXY(x, y);
			}
		}
	}

	// アニメーション移動(相対)
	public void setLayerAnimationMoveOffset(String layer, int x, int y, int time, int interval, long currentTime, boolean subChar){
		// Time 0 adds to the current position directly. Example: a layer at (100,50) with x 20, y
		// -10 ends at (120,40).
		if( "allchar".equals(layer) || "allchr".equals(layer) ){
			for(String key : layerMap.keySet()){
				TImageDelta tImage = layerMap.get(key);
				if( tImage.isCharacter() ){
					if( time!=0 ){
						tImage.setMoveOffset(x, y, time, interval, currentTime, subChar);
					}else{
						TPoint origin = tImage.getXY();
						tImage.setXY(origin.x + x, origin.y + y);
					}
				}
			}
		}else if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			if( time!=0 ){
				tImage.setMoveOffset(x, y, time, interval, currentTime, subChar);
			}else{
				TPoint origin = tImage.getXY();
				tImage.setXY(origin.x + x, origin.y + y);
			}
		}
	}

	// アニメーション移動(タイマー無)
	public void setLayerAnimationMove2(String layer, int x, int y, int time, int interval, long currentTime, boolean subChar, boolean offset){
		if( offset ){
			setLayerAnimationMoveOffset2(layer, x, y, time, interval, currentTime, subChar);
		}else{
			setLayerAnimationMove2(layer, x, y, time, interval, currentTime, subChar);
		}
	}

	/**
	 * For a single named layer the time is passed to setMove even when it is 0; only the
	 * character-group branch sets the position directly.
	 */
	public void setLayerAnimationMove2(String layer, int x, int y, int time, int interval, long currentTime, boolean subChar){
		if( "allchar".equals(layer) || "allchr".equals(layer) ){
			for(String key : layerMap.keySet()){
				TImageDelta tImage = layerMap.get(key);
				if( tImage.isCharacter() ){
					if( time!=0 ){
						tImage.setMove(x, y, time, interval, currentTime, subChar);
					}else{
						tImage.setXY(x, y);
					}
				}
			}
		}else if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setMove(x, y, time, interval, currentTime, subChar);
		}
	}

	// アニメーション移動(相対)(タイマー無)
	public void setLayerAnimationMoveOffset2(String layer, int x, int y, int time, int interval, long currentTime, boolean subChar){
		// Both branches start a relative tween whatever the time.
		if( "allchar".equals(layer) || "allchr".equals(layer) ){
			for(String key : layerMap.keySet()){
				TImageDelta tImage = layerMap.get(key);
				if( tImage.isCharacter() ){
					tImage.setMoveOffset(x, y, time, interval, currentTime, subChar);
				}
			}
		}else if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setMoveOffset(x, y, time, interval, currentTime, subChar);
		}
	}

	// アニメーション移動
	public void setLayerActionMove(String layer, List<String> actionData, boolean subChar, long currentTime){
		// actionData is handed to the layer as-is.
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setActionMove(actionData, subChar, currentTime);
		}
	}

	// アニメーション拡縮率変更
	public void setLayerAnimationScale(String layer, float scale, int time, int interval, long currentTime, boolean subChar){
		// Same factor on both axes.
		setLayerAnimationScale(layer, scale, scale, time, interval, currentTime, subChar);
	}

	/**
	 * Time 0 applies the scale at once; otherwise the layer tweens to it over time with the given
	 * interval.
	 */
	public void setLayerAnimationScale(String layer, float scalex, float scaley, int time, int interval, long currentTime, boolean subChar){
		if( "allchar".equals(layer) || "allchr".equals(layer) ){
			for(String key : layerMap.keySet()){
				TImageDelta tImage = layerMap.get(key);
				if( tImage.isCharacter() ){
					if( time!=0 ){
						tImage.setScale(scalex, scaley, time, interval, currentTime, subChar);
					}else{
						tImage.setScale(scalex, scaley);
					}
				}
			}
		}else if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			if( time!=0 ){
				tImage.setScale(scalex, scaley, time, interval, currentTime, subChar);
			}else{
				tImage.setScale(scalex, scaley);
			}
		}
	}

	// アニメーション拡縮率変更(タイマー無)
	public void setLayerAnimationScale2(String layer, float scale, int time, int interval, long currentTime, boolean subChar){
		setLayerAnimationScale2(layer, scale, scale, time, interval, currentTime, subChar);
	}

	/**
	 * Unlike setLayerAnimationScale, always starts a tween, also for time 0.
	 */
	public void setLayerAnimationScale2(String layer, float scalex, float scaley, int time, int interval, long currentTime, boolean subChar){
		if( "allchar".equals(layer) || "allchr".equals(layer) ){
			for(String key : layerMap.keySet()){
				TImageDelta tImage = layerMap.get(key);
				if( tImage.isCharacter() ){
					tImage.setScale(scalex, scaley, time, interval, currentTime, subChar);
				}
			}
		}else if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setScale(scalex, scaley, time, interval, currentTime, subChar);
		}
	}

	// アニメーション回転角変更
	public void setLayerAnimationRotate(String layer, int rotate, int time, int interval, long currentTime, boolean subChar){
		// Same immediate-or-tween rule as scale, for the rotation angle.
		if( "allchar".equals(layer) || "allchr".equals(layer) ){
			for(String key : layerMap.keySet()){
				TImageDelta tImage = layerMap.get(key);
				if( tImage.isCharacter() ){
					if( time!=0 ){
						tImage.setRotate(rotate, time, interval, currentTime, subChar);
					}else{
						tImage.setRotate(rotate);
					}
				}
			}
		}else if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			if( time!=0 ){
				tImage.setRotate(rotate, time, interval, currentTime, subChar);
			}else{
				tImage.setRotate(rotate);
			}
		}
	}

	// アニメーション回転角変更(タイマー無)
	public void setLayerAnimationRotate2(String layer, int rotate, int time, int interval, long currentTime, boolean subChar){
		// Always tweens, including time 0.
		if( "allchar".equals(layer) || "allchr".equals(layer) ){
			for(String key : layerMap.keySet()){
				TImageDelta tImage = layerMap.get(key);
				if( tImage.isCharacter() ){
					tImage.setRotate(rotate, time, interval, currentTime, subChar);
				}
			}
		}else if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setRotate(rotate, time, interval, currentTime, subChar);
		}
	}

	// アニメーション透明度変更
	public void setLayerAnimationOpacity(String layer, int opacity, int time, int interval, long currentTime, boolean subChar){
		// Same immediate-or-tween rule, for opacity.
		if( "allchar".equals(layer) || "allchr".equals(layer) ){
			for(String key : layerMap.keySet()){
				TImageDelta tImage = layerMap.get(key);
				if( tImage.isCharacter() ){
					if( time!=0 ){
						tImage.setOpacity(opacity, time, interval, currentTime, subChar);
					}else{
						tImage.setOpacity(opacity);
					}
				}
			}
		}else if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			if( time!=0 ){
				tImage.setOpacity(opacity, time, interval, currentTime, subChar);
			}else{
				tImage.setOpacity(opacity);
			}
		}
	}

	// アニメーション透明度変更(タイマー無)
	public void setLayerAnimationOpacity2(String layer, int opacity, int time, int interval, long currentTime, boolean subChar){
		// Always tweens, including time 0.
		if( "allchar".equals(layer) || "allchr".equals(layer) ){
			for(String key : layerMap.keySet()){
				TImageDelta tImage = layerMap.get(key);
				if( tImage.isCharacter() ){
					tImage.setOpacity(opacity, time, interval, currentTime, subChar);
				}
			}
		}else if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setOpacity(opacity, time, interval, currentTime, subChar);
		}
	}

	// アニメーション移動ループ設定
	public void setLayerAnimationMoveLoop(String layer, boolean loop){
		// The loop flag is stored on the layer; the four loop setters differ only in which
		// animation they target.
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setMoveLoop(loop);
		}
	}

	// アニメーション拡縮率ループ設定
	public void setLayerAnimationScaleLoop(String layer, boolean loop){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setScaleLoop(loop);
		}
	}

	// アニメーション回転角ループ設定
	public void setLayerAnimationRotateLoop(String layer, boolean loop){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setRotateLoop(loop);
		}
	}

	// アニメーション透明度ループ設定
	public void setLayerAnimationOpacityLoop(String layer, boolean loop){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setOpacityLoop(loop);
		}
	}

	// アニメーション設定
	public void setAnim(String layer, String filename, int interval, String section){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setAnim(filename, interval, section);
		}
	}

	// アニメーション停止
	public void stopAnim(String layer){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.stopAnim();
		}
	}

	// 振動開始
	public void setLayerShake(String layer, int vertical, int horizontal, int vinterval, int hinterval, int time, long currentTime){
		// "camera" stores the shake in the script, where tick() reads and counts it down; any
		// other name shakes that layer.
		if( "camera".equals(layer) ){
			avg.localdata.script.setCameraShake(vertical, horizontal, vinterval, hinterval, time);
		}else if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setShake(vertical, horizontal, vinterval, hinterval, time, currentTime);
		}
	}

	// 地震開始
	public void setLayerQuake(String layer, int vertical, int horizontal, int interval, int time, long currentTime){
		// Quake likewise: "camera" goes to the script, otherwise to the layer.
		if( "camera".equals(layer) ){
			avg.localdata.script.setCameraQuake(vertical, horizontal, interval, time);
		}else if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setQuake(vertical, horizontal, interval, time, currentTime);
		}
	}

	// 振動停止
	public void stopLayerShake(String layer){
		// Layers only; camera shake and quake are stopped by stopLayerAnimationAll with "camera"
		// or "all".
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.stopShake();
		}
	}

	// 移動停止
	public void stopLayerAnimationMove(String layer){
		// Overloads without subChar pass false.
		stopLayerAnimationMove(layer, false);
	}

	public void stopLayerAnimationMove(String layer, boolean subChar){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.stopMove(subChar);
		}
	}

	// 拡縮停止
	public void stopLayerAnimationScale(String layer){
		stopLayerAnimationScale(layer, false);
	}

	public void stopLayerAnimationScale(String layer, boolean subChar){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.stopScale(subChar);
		}
	}

	// 回転停止
	public void stopLayerAnimationRotate(String layer){
		stopLayerAnimationRotate(layer, false);
	}

	public void stopLayerAnimationRotate(String layer, boolean subChar){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.stopRotate(subChar);
		}
	}

	// 透明停止
	public void stopLayerAnimationOpacity(String layer){
		stopLayerAnimationOpacity(layer, false);
	}

	public void stopLayerAnimationOpacity(String layer, boolean subChar){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.stopOpacity(subChar);
		}
	}

	// すべて停止
	public void stopLayerAnimationAll(String layer){
		stopLayerAnimationAll(layer, false);
	}

	/**
	 * Camera part: setting both times to -1 makes the next tick zero the offsets, and the tween
	 * queues are emptied. With subChar the interpolated camera is written back to the script so
	 * the next tick keeps it where it stopped; without it the next tick snaps to the script's
	 * stored target.
	 */
	public void stopLayerAnimationAll(String layer, boolean subChar){
		if( "all".equals(layer) || "camera".equals(layer) ){
			avg.localdata.script.setCameraSTime(-1);
			avg.localdata.script.setCameraQTime(-1);
			tCameraMove.clear();
			tCameraScale.clear();
			if( subChar ){
				avg.localdata.script.setCameraX(cameraX);
				avg.localdata.script.setCameraY(cameraY);
				avg.localdata.script.setCameraScale(cameraScale);
			}
		}
		// "all" covers the camera above and every layer here; "camera" alone touches no layer.
		if( "all".equals(layer) ){
			for(String key : layerMap.keySet()){
				TImageDelta tImage = layerMap.get(key);
				tImage.stopAnimation(subChar);
			}
		}else if( "allchar".equals(layer) || "allchr".equals(layer) ){
			for(String key : layerMap.keySet()){
				TImageDelta tImage = layerMap.get(key);
				if( tImage.isCharacter() ){
					tImage.stopAnimation(subChar);
				}
			}
		}else if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.stopAnimation(subChar);
		}
	}

	// 立ち絵か
	public boolean isLayerCharacter(String layer){
		// false for unknown names.
		boolean character = false;
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			character = tImage.isCharacter();
		}
		return character;
	}

	/*
	 * カメラ
	 */
	public void clearCamera(){
		// Resets only the local fields and queues; the script's stored camera is untouched, so the
		// next tick copies it back into cameraX, cameraY and cameraScale.
		cameraX = 0;
		cameraY = 0;
		cameraOffsetX = 0;
		cameraOffsetY = 0;
		cameraScale = 1f;
		tCameraMove.clear();
		tCameraScale.clear();
	}

	/**
	 * Tweens start from the script's stored camera (the previous target), not from the currently
	 * interpolated position, and replace any queued tweens. The target is written to the script at
	 * once, which tick() falls back to when the tween ends. Example: stored (0,0) scale 1.0 and
	 * setCamera(200, 100, 2.0f, 500, t) reach (200,100) at scale 2.0 at t+500.
	 */
	public void setCamera(int x, int y, float scale, int time, long currentTime){
		int startX = avg.localdata.script.getCameraX();
		int startY = avg.localdata.script.getCameraY();
		float startScale = avg.localdata.script.getCameraScale();
		tCameraMove.clear();
		tCameraScale.clear();
		tCameraMove.add(new TPoint(startX, startY), new TPoint(x, y), time, currentTime);
		tCameraScale.add(startScale, scale, time, currentTime);
		avg.localdata.script.setCameraX(x);
		avg.localdata.script.setCameraY(y);
		avg.localdata.script.setCameraScale(scale);
	}

	/*
	 * ＺＩＮＤＥＸ制御
	 */
	// indexを設定する
	public void setLayerOrder(String layer,int level){
		// Removes every occurrence of the name from all levels, then appends it at the end of the
		// level's list, so it is drawn last (frontmost) within that level; level must be 0..41.
		for(int i=0;i < layerOrder.size();++i){
			List<String> list = layerOrder.get(i);
			while( list.remove(layer) ){
			}
		}
		layerOrder.get(level).add(layer);
	}

	/**
	 * Unlike setLayer, moves the name to the front of its level even when the level is unchanged.
	 */
	public void changeLayerOrder(String layer, int level){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			tImage.setLevel(level);
			setLayerOrder(layer, level);
		}
	}

	// indexを削除する
	public void deleteLayerOrder(String layer){
		// Removes the name from every level; layerMap is untouched.
		for(int i=0;i < layerOrder.size();++i){
			List<String> list = layerOrder.get(i);
			while( list.remove(layer) ){
			}
		}
	}

	// 前面に送る
	public void frontLayerOrder(String layer){
		// Re-appends at the layer's current level, putting it in front of the others at that
		// level.
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			int level = tImage.getLevel();
			setLayerOrder(layer,level);
		}
	}

	// 背面に送る
	public void backLayerOrder(String layer){
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			int level = tImage.getLevel();
			deleteLayerOrder(layer);
			// Index 0 is drawn first, so the layer goes behind everything else on its level.
			layerOrder.get(level).add(0,layer);
		}
	}

	//アニメーションの実行有無
	public boolean isLayerAction(){
		// The "bgm" entry is skipped; camera tweens and shakes are not checked here.
		for(String key : layerMap.keySet()){
			if( "bgm".equals(key) ){// bgmレイヤーは対象外
				continue;
			}
			if( layerMap.get(key).isAnimation() ){
				return true;
			}
		}
		return false;
	}

	// レイヤーアクション有無（レイヤー）
	public boolean isLayerAction(String layer){
		boolean flag = false;
		if( "camera".equals(layer) ){
			// The camera counts as active while either tween queue is non-empty or a shake or
			// quake time is 0 or more, so an endless shake (time 0) keeps this true until stopped.
			if( tCameraMove.isAction() || tCameraScale.isAction() || avg.localdata.script.getCameraSTime()>=0 || avg.localdata.script.getCameraQTime()>=0 ){
				flag = true;
			}
		}else if( "allchar".equals(layer) || "allchr".equals(layer) ){
			for(String key : layerMap.keySet()){
				TImageDelta tImage = layerMap.get(key);
				if( tImage.isCharacter() && tImage.isAnimation() ){
					flag = true;
					break;
				}
			}
		}else if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			flag = tImage.isAnimation();
		}
		return flag;
	}

	// 移動中か
	public boolean isLayerMove(String layer){
		// false for unknown layers; the next three checks follow the same pattern.
		boolean flag = false;
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			flag = tImage.isMove();
		}
		return flag;
	}

	// 拡縮中か
	public boolean isLayerScale(String layer){
		boolean flag = false;
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			flag = tImage.isScale();
		}
		return flag;
	}

	// 回転中か
	public boolean isLayerRotate(String layer){
		boolean flag = false;
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			flag = tImage.isRotate();
		}
		return flag;
	}

	// 透明度変化中か
	public boolean isLayerOpacity(String layer){
		boolean flag = false;
		if( layerMap.containsKey(layer) ){
			TImageDelta tImage = layerMap.get(layer);
			flag = tImage.isOpacity();
		}
		return flag;
	}

	// スクリーンショット
	public void makeScreenShot(String savefile){
		// Uses backImage as last rendered without redrawing; the message view and then the
		// selection view are drawn on top. Toggling the drawing cache off and on discards the old
		// cache so getDrawingCache() rebuilds it from the current view. The selection bitmap is
		// cropped to the surface rectangle and scaled to canvas size, matching backImage's
		// coordinates.
		int width = avg.tScreenStatus.canvasWidth;
		int height = avg.tScreenStatus.canvasHeight;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap offBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas offScreen = new Canvas(offBitmap);
		offScreen.drawBitmap(backImage, null, new Rect(0,0,width,height), null);		// 背景
		avg.tMessageBeta.renderMessageView(offScreen);
		avg.tSelect.setDrawingCacheEnabled(false);
		avg.tSelect.setDrawingCacheEnabled(true);
		Bitmap bitmap = avg.tSelect.getDrawingCache();
		offScreen.drawBitmap(bitmap, new Rect(avg.tScreenStatus.left, avg.tScreenStatus.top, avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight), new Rect(0,0,width,height), null);
		avg.tstorage.putStorageJpeg(savefile, offBitmap);
		offBitmap.recycle();
	}

	// サムネイル作成
	public void makeThumbnail(String savefile){
		// A sixth of the canvas size times magnification. Example: canvas 1280x720 with
		// magnification 1.5 gives 320x180.
		int width = (int)(avg.tScreenStatus.canvasWidth * avg.tScreenStatus.magnification / 6f);
		int height = (int)(avg.tScreenStatus.canvasHeight * avg.tScreenStatus.magnification / 6f);
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false;
		options.inPreferredConfig = Bitmap.Config.ARGB_8888;
		Bitmap offBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		Canvas offScreen = new Canvas(offBitmap);
		// The movie frame is drawn first; backImage over it is transparent-cleared while a movie
		// exists, so the frame shows through.
		if( avg.tmovie2!=null ){
			Bitmap movieBitmap = avg.tmovie2.getThumbnail();
			if( movieBitmap!=null ){
				offScreen.drawBitmap(movieBitmap, null, new Rect(0,0,width,height), null);		// AVアニメ
				movieBitmap.recycle();
			}
		}
		offScreen.drawBitmap(backImage, null, new Rect(0,0,width,height), null);		// 背景
		avg.tMessageBeta.renderMessageView(offScreen);
		avg.tSelect.setDrawingCacheEnabled(false);
		avg.tSelect.setDrawingCacheEnabled(true);
		Bitmap bitmap = avg.tSelect.getDrawingCache();
		offScreen.drawBitmap(bitmap, new Rect(avg.tScreenStatus.left, avg.tScreenStatus.top, avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth, avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight), new Rect(0,0,width,height), null);
		avg.tstorage.putStorageJpeg(savefile, offBitmap);
		offBitmap.recycle();
	}

	/*
	 * アイコン制御
	 */
	private IconView iconView;
	/**
	 * Overlay that draws the skip or auto icon at the surface's bottom-right corner, scaled by
	 * magnification; in ModeOff it is hidden.
	 */
	private class IconView
		extends View
	{
		private Avg avg;
		private Bitmap imageAuto;
		private Bitmap imageSkip;
		private int mode;

		public IconView(Context context){
			super(context);
			avg = (Avg)context;
			avg.addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
			imageAuto = avg.tstorage.loadImage("icon_auto");
			imageSkip = avg.tstorage.loadImage("icon_skip");
			// Starts in ModeOff and hidden; both icon bitmaps are loaded once here.
			mode = TCanvas.ModeOff;
			setVisibility(View.INVISIBLE);
		}

		// モードを設定
		private void setMode(int mode){
			// Any mode other than ModeOff makes the view visible, but onDraw draws only for
			// ModeSkip and ModeAuto.
			this.mode = mode;
			if( this.mode==TCanvas.ModeOff ){
				setVisibility(View.INVISIBLE);
			}else{
				setVisibility(View.VISIBLE);
			}
			invalidate();
		}

		//描画処理
		protected void onDraw(Canvas canvas) {
			// A new BitmapDrawable wraps the already loaded bitmap on each draw.
			super.onDraw(canvas);
			Bitmap bitmap = null;
			BitmapDrawable bitmapDrawable = null;
			if (mode == TCanvas.ModeSkip) {         // Skipモード
				Resources r = avg.getResources();
				bitmap = imageSkip;
				bitmapDrawable = new BitmapDrawable(r, bitmap);
			} else if (mode == TCanvas.ModeAuto) {         // Autoモード
				Resources r = avg.getResources();
				bitmap = imageAuto;
				bitmapDrawable = new BitmapDrawable(r, bitmap);
			}
			if( bitmapDrawable != null ){
				bitmapDrawable.setAntiAlias(true);
				int w = (int) (bitmap.getWidth() * avg.tScreenStatus.magnification);
				int h = (int) (bitmap.getHeight() * avg.tScreenStatus.magnification);
				// Right-aligned: the left edge is the surface's right edge minus the scaled width,
				// and the top is found the same way. Example: surface left 0, width 1920, icon 64
				// wide, magnification 1.5: w 96 and l 1824.
				int l = avg.tScreenStatus.left + avg.tScreenStatus.surfaceWidth
						- (int) (bitmap.getWidth() * avg.tScreenStatus.magnification);
				int t = avg.tScreenStatus.top + avg.tScreenStatus.surfaceHeight
						- (int) (bitmap.getHeight() * avg.tScreenStatus.magnification);
				bitmapDrawable.setBounds(l, t, l + w, t + h);
				bitmapDrawable.draw(canvas);
			}
		}
	}

	// 初期化
	public void initializeIconView(){
		// Must run before setIconMode, which dereferences iconView.
		iconView = new IconView(avg);
	}

	// モード設定
	public void setIconMode(int mode){
		iconView.setMode(mode);
	}

	/*
	 * 簡易アクション
	 */
	private class TAction<T>{
		/**
		 * Time-ordered queue of tweens from start to end values; when loop is true, next()
		 * re-queues each finished command after the last one.
		 */
		private boolean loop;

		private class Command{
			T start;
			T end;
			long startTime;
			long endTime;

			Command(T start, T end, long startTime, long endTime){
				this.start = start;
				this.end = end;
				this.startTime = startTime;
				this.endTime = endTime;
			}
		}

		/**
		 * The head is the active command; each later one begins where its predecessor ends.
		 */
		private List<Command> command = new ArrayList<Command>();

		/**
		 * When the queue is non-empty, currentTime is replaced by the last command's endTime so
		 * commands chain. Example: last ends at 2000, add with time 300 covers 2000 to 2300.
		 */
		private void add(T start, T end, int time, long currentTime){
			if( command.size() != 0 ){
				currentTime = command.get(command.size() - 1).endTime;
			}
			command.add(new Command(start, end, currentTime, currentTime + time));
		}

		private Command get(){
			// null when empty; tick() calls it only after isAction().
			return (command.size() == 0) ? null : command.get(0);
		}

		private Command getLast(){
			return (command.size() == 0) ? null : command.get(command.size() - 1);
		}

	    /**
	     * Looping example: A 0..100 then B 100..300; with loop on, A is shifted by 300 - 0 = 300
	     * to 300..400 and appended after B. Alone, a command shifts by its own length.
	     */
	    private void next()
	    {
	        if (command.size() != 0)
	        {
	            Command com = command.get(0);
	            command.remove(0);
	            if (loop)
	            {
	                long time;
	                if (command.size() != 0)
	                {
	                    time = command.get(command.size() - 1).endTime - com.startTime;
	                }
	                else
	                {
	                    time = com.endTime - com.startTime;
	                }

	                com.startTime += time;
	                com.endTime += time;
	                command.add(com);
	            }
	        }
	    }

	    private void refresh(long currentTime)
	    {
	        // Shifts every command so the head starts at currentTime while gaps stay the same; the
	        // queue must not be empty, or get(0) throws IndexOutOfBoundsException.
	        long time = currentTime - command.get(0).startTime;
	        for (Command com : command)
	        {
	            com.startTime += time;
	            com.endTime += time;
	        }
	    }

	    private void clear()
	    {
	        command.clear();
	        // Also turns looping off.
	        loop = false;
	    }

	    private boolean isAction()
	    {
	        return (command.size() != 0);
	    }
	}
}
