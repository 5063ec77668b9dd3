/*
 * Runs a tappable image-map screen: callers fill up to 30 slots with sprite images, an optional
 * background and a selection sound, then call start, which switches the app phase, fades the map
 * in and makes it visible. Each frame, tick feeds the key state to keyAction, which moves focus
 * between enabled items and returns the index picked by a tap, or -1. A pick optionally fades to
 * black, clears every slot through hide and sets the end phase. end then writes the picked index
 * to local flag 0 and hands control back to the script.
 */
package jp.garrerix.kotonoha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;

public class TGeneralMap {
	private Context context;
	/**
	 * Fixed slot count; every index given to the setters must be 0 to 29, or the array access
	 * throws.
	 */
	private static final int ItemCount=30;

	private Item[] items=new Item[ItemCount];
	/**
	 * Kept in step with Item.disabled: keyAction skips slots by this array, while Item.render
	 * draws its disabled frame from the item's own field.
	 */
	private boolean[] disabled=new boolean[ItemCount];
	private String[] message=new String[ItemCount];
	private boolean visible;
	/**
	 * Index returned by the last keyAction call, -1 when nothing was picked; end copies it into
	 * local flag 0.
	 */
	private int result;
	private int wx,wy,wc;
	/**
	 * Picks at or above this index fade to black; with 5, tapping item 7 blacks out and tapping
	 * item 3 does not.
	 */
	private int blackOutIndex;
	private String sename,bgname;
	
	
	public TGeneralMap(Context c){
		context=c;
		visible=false;
	}
	
	/**
	 * Window settings and blackOutIndex survive this reset; only slots, messages, background and
	 * sound name are cleared.
	 */
	public void initialize(){
		for (int i=0;i<ItemCount;i++){
			items[i]=null;
			disabled[i]=false;
			message[i]=null;
		}
		bgname=null;
		sename=null;
	}

	public void show(){
		visible = true;
	}

	public void hide(){
		visible = false;
		initialize();
	}

	/**
	 * The background layer is applied here, so setBG must come before this call to take effect.
	 */
	public void start(int _duration,int _blacko){
		blackOutIndex=_blacko;
		
		((Avg)context).setPhase(TStatus.PGeneralMapTick);
		((Avg)context).setSkipFlag(false);			
		((Avg)context).setAutoFlag(false);
		if (bgname!=null){
			((Avg)context).tCanvasDelta.setLayer("bg", bgname, 0, 0,1,0, 255, 0);
		}
		((Avg)context).tCanvasDelta.setWipe("fade", _duration);
		
		show();
		((Avg)context).tCanvasDelta.invalidate();
	}
	

	public void end(){
		((Avg)context).localdata.flags.setLocalFlag(0, result);
		((Avg)context).setInitScriptTick();
	}

	public void setBG(String file){
		bgname=file;
	}
	
	public void setItem(int index,String file,int x,int y,String msg){
		// A new item always starts enabled, so any setDisabled call made earlier on this slot is
		// undone.
		if (items[index]!=null) items[index]=null;
		Bitmap b=((Avg)context).tstorage.loadImage(file);
		items[index]=new Item(b,x,y);
		disabled[index]=false;
		
		message[index]=msg;
	}

	public void setSe(String s){
		sename=s;
	}
		
	public void setDisabled(int index){
		disabled[index]=true;
		if (items[index] != null) items[index].disabled = true;
	}
	
	public void setEnabled(int index){
		disabled[index]=false;
		if (items[index] != null) items[index].disabled = false;
	}
	
	public void setWindow(int x,int y,int c){
		wx=x;
		wy=y;
		wc=c;
	}
	
	public void setTrans(int index,int t){
		if (items[index]!=null) items[index].setTransMode(t); 
	}
	
	public void tick(TKey key) {
		
		result=keyAction(key);
		
		if (result>=0){
			if (result>=blackOutIndex){
				// bgname is read before hide clears it, so the black layer is set only when the
				// map had its own background.
				if (bgname!=null){
					((Avg)context).tCanvasDelta.setLayer("bg", "black", 0, 0,1,0, 255, 0);
				}				
				((Avg)context).tCanvasDelta.setWipe("fade", 500);
			}
			hide();
			((Avg)context).setPhase(TStatus.PGeneralMapEnd);
		}		
	}

	private int keyAction(TKey key) {
		TPoint point;
		
		switch (key.getStatus()) {
		case TKey.S_Down:
			point = key.getDownPoint();
			// Only the first enabled hit in index order gets focus, so where items overlap the
			// lower index wins.
			for (int i=0;i<items.length;i++){
				if (disabled[i]) continue;
				if (point!=null && items[i]!=null){
					if (items[i].checkPos(point.x,point.y)){
						items[i].setFocused(true);
						break ;
					}
				}
			}
			break;
		// A tap of any kind ends a press: the last enabled focused item becomes the result, every
		// focus is cleared, and the key is consumed even when nothing was hit, so -1 then comes
		// back.
		case TKey.S_SingleTap:
		case TKey.S_DoubleTap:
		case TKey.S_LongTap:
			int r=-1;
			for (int i=0;i<items.length;i++){
				if (disabled[i]) continue;
				if (items[i]!=null){
					if (items[i].getFocused()){
						r=i;
						if (sename!=null) ((Avg)context).tmediaplayer.play(TMediaPlayer.TrackSE0, "se/"+sename+".snd", false, 1);
					}
					items[i].setFocused(false);
				}
			}
			key.clear();
			key.clearKeyCode();
			return r;
		// A move keeps an item focused only while both the down point and the current
		// point are inside it, so dragging off an item drops its focus.
		case TKey.S_Move:		
		case TKey.S_LongMove:		
			point = key.getDownPoint();
			TPoint currentpoint = key.getCurrentPoint();
			
			for (int i=0;i<items.length;i++){
				if (disabled[i]) continue;
				if (items[i]!=null){
					if (point!=null && currentpoint!=null && items[i].checkPos(point.x,point.y) && items[i].checkPos(currentpoint.x,currentpoint.y)){
						items[i].setFocused(true);
					}else{
						items[i].setFocused(false);
					}
				}
			}
			break;
		// A fling clears focus on all enabled items and consumes the key only if the down point
		// landed on one of them.
		case TKey.S_Fling:
			point = key.getDownPoint();
			for (int i=0;i<items.length;i++){
				if (disabled[i]) continue;
				if (items[i]!=null){
					if (point!=null && items[i].checkPos(point.x,point.y)){
						key.clear();
						key.clearKeyCode();
					}
					items[i].setFocused(false);
				}
			}
			break;
		}
		
		return -1;
	}
	


	public void render(Canvas c){
		if (!visible) return ;
		
		// Items are drawn in index order, so a higher index paints over a lower one.
		for (int i=0;i<items.length;i++){
			if (items[i]!=null){
				items[i].render(c);
				
				if (items[i].getFocused() && message[i]!=null){
				}
			}
		}
	}
	
	
	class Item{
		private Bitmap image;
		private int x,y;
		private boolean visible;
		private boolean focus;
		private boolean disabled;
		private int trans;
		
		Item(Bitmap b,int px,int py){
			image=b;
			x=px;
			y=py;
			visible=true;
			focus=false;
			trans=-1;
		}
		

		private void render(Canvas c){
			if (image==null) return ;
			if (!visible) return ;

			// the image holds three stacked frames: normal, focused, disabled
			int w=image.getWidth(),h=image.getHeight()/3;
			// For a 100x300 image, h is 100: the disabled frame is read from y 200 and the focused
			// frame from y 100.
			int sx=0,sy=0;
			if (disabled){
				sy+=h*2;
			}else if (focus){
				sy+=h;
			}
			
			c.drawBitmap(image, new Rect(sx,sy,sx+w,sy+h), new Rect(x,y,x+w,y+h), null);

		}
		
		private void setPos(int px,int py){
			x=px;
			y=py;
		}
		
		private int getX(){
			return x;
		}
		
		private int getY(){
			return y;
		}

		private boolean checkPos(int px,int py){
			// Hits are tested against the top frame's bounds only, since the bitmap height spans
			// three frames.
			if (getVisible() && x<=px && px<x+image.getWidth() && y<=py && py<y+image.getHeight()/3) {
				boolean v=true;
				if (trans>=0){
					// trans picks which frame's alpha to test; with trans 1 and frame height 100,
					// point (10,20) inside the item reads pixel (10,120), and a fully transparent
					// pixel is a miss.
					int pcolor=image.getPixel(px-x, py-y+ image.getHeight()/3 * trans);
					if ((pcolor&0xff000000)==0) v=false;
				}
				return v;
			}else{
				return false;
			}
		}

		private void setVisible(boolean t){
			visible=t;
		}

		private boolean getVisible(){
			return (visible && image!=null);
		}
		
		private void setFocused(boolean t){
			// Each real change of focus starts a short 100 ms fade, so the normal and focused
			// frames cross-fade instead of switching at once.
			if (focus!=t) ((Avg) context).tCanvasDelta.setWipe("fade", 100);
			focus=t;
		}
		
		private boolean getFocused(){
			return (focus && image!=null);
		}

		private void setTransMode(int t){
			trans=t;
		}		
	}
}
