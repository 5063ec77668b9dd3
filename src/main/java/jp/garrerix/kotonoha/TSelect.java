/*
 * Shows a choice menu as a full-screen view over the game. makeSelect builds one pre-rendered
 * button per script choice, and tick passes each touch state to keyAction. When a tap is released
 * on a focused item, the menu is destroyed and the item's index goes back to the script. onDraw
 * draws the buttons, and renderSelectView copies the view's drawing cache onto another canvas. The
 * items array, the visible flag and the optional background bitmap are shared by these paths, and
 * destroy clears all three.
 */
package jp.garrerix.kotonoha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.LinearLayout;

public class TSelect extends View {
	
	private Context context;

	/**
	 * Holds one entry per script choice in the same order, so an index found in keyAction is the
	 * index passed to decidedSelectMenu; it is null before makeSelect and after destroy.
	 */
	private SelectCaptionImage[] items;

	private boolean visible;

	private Bitmap selectBG;

	public TSelect(Context context) {
		super(context);
		this.context = context;
		((Avg)context).addContentView(this, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		setVisibility(View.INVISIBLE);
	}

	/**
	 * Items are placed from canvas y 80 with a step of 100, or 99 and 59 in the ex layout, so
	 * three choices sit at 80, 180 and 280. Pending key state is cleared so that touch input from
	 * before the menu is dropped.
	 */
	public void makeSelect(TScript.Select[] select) {
		items = new SelectCaptionImage[select.length];
		int top = 80;
		int pitch = 100;
		boolean ex=false;
		if(((Avg)context).localdata.flags.getLocalFlag(10)==1) ex = false;
		if(ex==true) { top = 99; pitch = 59; }
		for ( int i = 0; i < items.length; i++ ) {
			items[i] = new SelectCaptionImage(context, top + pitch * i, select[i].caption, select[i].enabled,ex);
		}
		setVisible(true);
		((Avg)context).tKey.clear();
		((Avg)context).tKey.clearKeyCode();
		if ( selectBG != null ) {
			selectBG.recycle();
			selectBG = null;
		}
	}
	
	/**
	 * Joins the captions with newlines and cuts the last newline, so A and B give "A\nB"; a null
	 * items array gives the empty string.
	 */
	public String getCaptions() {
		String ret = "";
		if (items != null) {
			for ( SelectCaptionImage i : items) {
				ret = ret + i.caption + "\n";
			}
		}
		
		if (ret.isEmpty()) {
			return ret;
		}
		return ret.substring(0, ret.length()-1);
		
	}
	
	/**
	 * tick calls this before reporting the choice, so the script callback sees the menu already
	 * hidden and items already null.
	 */
	public void destroy() {
		items = null;
		setVisible(false);
		if ( selectBG != null ) {
			selectBG.recycle();
			selectBG = null;
		}
	}

	public void setVisible(boolean flag) {
		visible = flag;
		setVisibility(flag ? View.VISIBLE : View.INVISIBLE);
		this.invalidate();
	}
	
	public boolean getVisible() {
		return visible;
	}
	
	/**
	 * keyAction reads items.length for every handled status, so tick expects makeSelect to have
	 * run. A result other than -1 tears the menu down before the index is reported.
	 */
	public void tick(TKey key) {
		int ret = keyAction(key);
		if ( ret != -1 ) {
			destroy();
			((Avg)context).tScript.decidedSelectMenu(ret);
		}
	}

	/**
	 * The status codes come from TKey: a down, a tap of any kind (release), a move, and a fling
	 * (cancel).
	 */
	private int keyAction(TKey key) {
		// The result is the focused item's index when any kind of tap is released, and -1
		// otherwise; the other statuses only change focus.
		int ret = -1;
		TPoint point;
		switch ( key.getStatus() ) {
		case TKey.S_Down:
			// Touch down: focus the item under the finger
			point = key.getDownPoint();
			for ( int i = 0; i < items.length; i++ ) {
				if ( items[i] != null && point != null && items[i].checkPos(point.x, point.y) ) {
					items[i].setFocused(true);
					break;
				}
			}
			break;
		case TKey.S_SingleTap:
		case TKey.S_DoubleTap:
		case TKey.S_LongTap:
			// Release: the focused item is chosen
			for ( int i = 0; i < items.length; i++ ) {
				// If more than one item is focused, the last one in index order wins, because ret
				// is overwritten. Every item then loses focus.
				if ( items[i] != null ) {
					if ( items[i].getFocused() ) {
						ret = i;
					}
					items[i].setFocused(false);
				}
			}
			key.clear();
			key.clearKeyCode();
			break;
		case TKey.S_Move:
		case TKey.S_LongMove:
			// Move: keep focus only while still on the pressed item
			TPoint downPoint = key.getDownPoint();
			TPoint curPoint = key.getCurrentPoint();
			// An item keeps focus only while both the down point and the current point lie on it,
			// so sliding off a button before release selects nothing.
			for ( int i = 0; i < items.length; i++ ) {
				if ( items[i] != null ) {
					if ( downPoint != null && curPoint != null ) {
						if ( items[i].checkPos(downPoint.x, downPoint.y) && items[i].checkPos(curPoint.x, curPoint.y) ) {
							items[i].setFocused(true);
						} else {
							items[i].setFocused(false);
						}
					} else {
						items[i].setFocused(false);
					}
				}
			}
			break;
		case TKey.S_Fling:
			// Cancel: drop all focus
			point = key.getDownPoint();
			// Key state is cleared only when the fling began on an item; a fling that began
			// elsewhere stays in the key state.
			for ( int i = 0; i < items.length; i++ ) {
				if ( items[i] != null ) {
					if ( point != null && items[i].checkPos(point.x, point.y) ) {
						key.clear();
						key.clearKeyCode();
					}
					items[i].setFocused(false);
				}
			}
			break;
		}
		return ret;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if ( visible ) {
			if ( items != null ) {
				if ( !((Avg)context).isMesOffFlag() ) {
					if(selectBG != null) {
						// The optional backdrop is centred on canvas y 180 and stretched across
						// the surface width. A bitmap 120 high starts at 120, which is then scaled
						// by magnification and offset by the screen top.
						int py = 180 - selectBG.getHeight()/2;
						int top = (int)(py * ((Avg)context).tScreenStatus.magnification);
						int width = selectBG.getWidth();
						int height = selectBG.getHeight();
						Rect srcR = new Rect(0, 0, width, height);
						int left = ((Avg)context).tScreenStatus.left;
						int top2 = ((Avg)context).tScreenStatus.top + top;
						int right = ((Avg)context).tScreenStatus.left + ((Avg)context).tScreenStatus.surfaceWidth;
						int bottom = ((Avg)context).tScreenStatus.top + top + (int)(selectBG.getHeight() * ((Avg)context).tScreenStatus.magnification);
						Rect destR = new Rect(left, top2, right, bottom);
						canvas.drawBitmap(selectBG, srcR, destR, null );
					}
					for ( int i = 0; i < items.length; i++ ) {
						if ( items[i] != null ) {
							items[i].render(context, canvas);
						}
					}
				
				}
			}
		}
	}
	
	/**
	 * Turning the drawing cache off and on makes getDrawingCache build a fresh snapshot. The part
	 * of the snapshot that covers the game surface is stretched to fill the target canvas.
	 */
	public void renderSelectView(Canvas canvas) {
		if ( visible ) {
			if ( items != null ) {
				if ( !((Avg)context).isMesOffFlag() ) {
					((Avg)context).tSelect.setDrawingCacheEnabled(false);
					((Avg)context).tSelect.setDrawingCacheEnabled(true);
					Bitmap bitmap =  ((Avg)context).tSelect.getDrawingCache();
					int left = ((Avg)context).tScreenStatus.left;
					int top =((Avg)context).tScreenStatus.top;
					int right = ((Avg)context).tScreenStatus.left + ((Avg)context).tScreenStatus.surfaceWidth;
					int bottom = ((Avg)context).tScreenStatus.top + ((Avg)context).tScreenStatus.surfaceHeight;
					Rect srcR = new Rect (left, top, right, bottom);
					int width = canvas.getWidth();
					int height = canvas.getHeight();
					canvas.drawBitmap(bitmap, srcR , new Rect(0, 0, width, height), null );
				}
			}
		}
	}

	class SelectCaptionImage {
		
		private static final int SelectCenter = 180;
		private static final int SelectPitch = 40;
		private static final int FontSize = 18;
		private static final int FontShadowColor = Color.BLACK;
		private static final int EnabledFontColor = Color.WHITE;
		private static final int DisabledFontColor = 0xff808080;
		private static final int BackGroundColor = Color.TRANSPARENT;
		private static final int EnabledFrameColor = Color.TRANSPARENT;
		private static final int DisabledFrameColor = Color.TRANSPARENT;
		private static final int FocusedFrameColor = Color.TRANSPARENT;
		private Canvas canvasUnfocused;
		private Canvas canvasFocused;
		private Paint textPaint;
		private Paint shadowPaint;
		private Bitmap bitmapUnfocused;
		private Bitmap bitmapFocused;
		private Context context;
		private String caption;
		private int top;
		private int left;
		private boolean enabled;
		private boolean focused;
		
		private SelectCaptionImage(Context context, int top, String caption, boolean enabled, boolean ex) {
			int resSelect;
			this.context = context;
			this.caption = caption;
			this.top = top;
			this.enabled = enabled;
			focused = false;
			if(ex==true) {
				resSelect=R.drawable.select2;
			} else {
				resSelect=R.drawable.select;
			}
			Bitmap bitmap = BitmapFactory.decodeResource(context.getResources(), resSelect).copy(Bitmap.Config.ARGB_8888, true);
			int width = bitmap.getWidth();
			// The resource is a strip of three equal bands: top for normal, middle for focused and
			// bottom for disabled. A disabled choice uses the bottom band in both states, so focus
			// changes nothing it shows.
			int height = bitmap.getHeight() / 3;
			bitmapUnfocused = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			bitmapFocused = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			canvasUnfocused = new Canvas(bitmapUnfocused);
			canvasFocused = new Canvas(bitmapFocused);
			Rect srcR = null;
			Rect destR = new Rect(0, 0, width, height);
			if ( enabled ) {
				srcR = new Rect(0, 0, width, height);
				canvasUnfocused.drawBitmap(bitmap, srcR, destR, null);
				srcR = new Rect(0, height, width, height * 2);
				canvasFocused.drawBitmap(bitmap, srcR, destR, null);
			} else {
				srcR = new Rect(0, height * 2, width, height * 3);
				canvasUnfocused.drawBitmap(bitmap, srcR, destR, null);
				srcR = new Rect(0, height * 2, width, height * 3);
				canvasFocused.drawBitmap(bitmap, srcR, destR, null);
			}

			bitmap.recycle();
			// This value is in canvas units and only checkPos uses it; render computes its own
			// screen-pixel position.
			left = (((Avg)context).tScreenStatus.canvasWidth - bitmapUnfocused.getWidth()) / 2;
			
			textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			textPaint.setTextSize(FontSize);
			textPaint.setTypeface(((Avg)context).typeface);
		
			shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
			shadowPaint.setTextSize(FontSize);
			shadowPaint.setColor(FontShadowColor);
			shadowPaint.setAntiAlias(true);
			shadowPaint.setStrokeWidth(5);
			shadowPaint.setAlpha(160);
			shadowPaint.setTypeface(((Avg)context).typeface);
			shadowPaint.setStyle(Paint.Style.STROKE);
		
			// tyou centres the 18-unit font in the band, so a band height of 50 gives 16. The
			// baseline sits the font's top metric below that, raised by 2.
			int tyou= (height - FontSize) / 2;
		
			textPaint.setColor(enabled ? EnabledFontColor : DisabledFontColor);
			// Text is centred by its measured width, so a caption wider than the band gets a
			// negative x and is clipped on both sides.
			int tempWidth = (int)textPaint.measureText(caption);
			canvasUnfocused.drawText(caption, 0, caption.length(), (width - tempWidth) / 2, -textPaint.getFontMetrics().top + tyou - 2, shadowPaint);
			canvasUnfocused.drawText(caption, 0, caption.length(), (width - tempWidth) / 2, -textPaint.getFontMetrics().top + tyou - 2, textPaint);
		
			canvasFocused.drawText(caption, 0, caption.length(), (width - tempWidth) / 2, -textPaint.getFontMetrics().top + tyou - 2, shadowPaint);
			canvasFocused.drawText(caption, 0, caption.length(), (width - tempWidth) / 2, -textPaint.getFontMetrics().top + tyou - 2, textPaint);
		}
		
		/**
		 * Scales the chosen bitmap by magnification and centres it across the surface width.
		 * Vertically it is placed at its canvas top times magnification plus the screen top, so
		 * top 180, magnification 2 and screen top 10 give 370.
		 */
		private void render(Context context, Canvas canvas) {
			Bitmap temp = focused ? bitmapFocused : bitmapUnfocused;
			BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), temp);
			bitmapDrawable.setAntiAlias(true);
			int width = (int)(temp.getWidth() * ((Avg)context).tScreenStatus.magnification);
			int height = (int)(temp.getHeight() * ((Avg)context).tScreenStatus.magnification);
			int left = ((Avg)context).tScreenStatus.left + (((Avg)context).tScreenStatus.surfaceWidth - width) / 2;
			int top = ((Avg)context).tScreenStatus.top + (int)(this.top * ((Avg)context).tScreenStatus.magnification);
			bitmapDrawable.setBounds(left, top, left + width, top + height);
			bitmapDrawable.draw(canvas);
		}
		
		/**
		 * This hit test uses canvas units and the unscaled bitmap size. A disabled item never
		 * matches, so it can never take focus or be chosen.
		 */
		private boolean checkPos(int x, int y) {
			if ( enabled  && x >= left && x < left + canvasUnfocused.getWidth() && y >= top && y < top + canvasUnfocused.getHeight() ) {
				return true;
			}
			return false;
		}
		
		@SuppressWarnings("unused")
		private void setEnabled(boolean enabled) {
			this.enabled = enabled;
		}
		
		private boolean getEnabled() {
			return enabled;
		}
		
		private void setFocused(boolean focused) {
			this.focused = focused;
		}
		
		private boolean getFocused() {
			return focused;
		}
	}
}
