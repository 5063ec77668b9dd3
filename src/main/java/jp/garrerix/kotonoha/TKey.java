/*
 * Turns touch gestures into one status code, one pending key code and touch points in canvas
 * space, which other code polls through the getters. The GestureDetector callbacks and
 * onTouchEvent both write this shared state. Callers use clear and clearKeyCode to reset it
 * between polls. A fling shorter than a threshold scaled by magnification is treated as a tap.
 */
package jp.garrerix.kotonoha;

import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.MotionEvent;

public class TKey extends GestureDetector.SimpleOnGestureListener
{
	/**
	 * Values for status. Only the last gesture seen is kept.
	 */
	public final static int S_None			= 0;
	public final static int S_Down			= 1;
	public final static int S_ShowPress	= 2;
	public final static int S_LongPress	= 3;
	public final static int S_SingleTap	= 4;
	public final static int S_DoubleTap	= 5;
	public final static int S_LongTap		= 6;
	public final static int S_Fling			= 7;
	public final static int S_Move			= 8;
	public final static int S_LongMove		= 9;

	private TScreenStatus	tScreenStatus;

	private int status;
	private boolean longPress;
	private TPoint	downPoint;
	private TPoint	currentPoint;
	private TPoint	upPoint;
	private int keycode;
	private int maxcount;
	
	/**
	 * Removes the screen offset and divides by magnification. With left 40, magnification 2 and
	 * scx 240, x is (240 − 40) / 2 = 100. On Kindle, barSize is also taken off y.
	 */
	private TPoint screenToCanvasPoint(float scx, float scy)
	{
		TPoint pt;
		if (TCanvas.isKindle())
		{
			pt = new TPoint(
				(int) ((scx - tScreenStatus.left) / tScreenStatus.magnification),
				(int) ((scy - tScreenStatus.top - tScreenStatus.barSize) / tScreenStatus.magnification));
		}
		else
		{
			pt = new TPoint(
					(int) ((scx - tScreenStatus.left) / tScreenStatus.magnification),
					(int) ((scy - tScreenStatus.top) / tScreenStatus.magnification));
		}

		return pt;
	}

	/* ********************************************************
		@biref	コンストラクタ
	******************************************************** */
	public TKey(TScreenStatus tScreenStatus)
	{
		this.tScreenStatus = tScreenStatus;
		maxcount = 0;
	}

	/**
	 * Handles raw events so that it can finish gestures the detector callbacks leave open:
	 * releasing a long press, moving after a long press, and lifting the finger.
	 */
	public void onTouchEvent(MotionEvent event)
	{
		int count = event.getPointerCount();

		// maxcount keeps the most fingers seen since the last clear.
		if (maxcount < count)
	    {
			// 最大の指の数を記録
			maxcount = count;
	    }
	    
		if (longPress)
		{
			// UP 時のみ
			if (event.getAction() == MotionEvent.ACTION_UP)
			{
				upPoint = screenToCanvasPoint(event.getX(), event.getY());
				status = S_LongTap;
				keycode = KeyEvent.KEYCODE_ENTER;
			}
			else if (event.getAction() == MotionEvent.ACTION_MOVE)
			{
				currentPoint = screenToCanvasPoint(event.getX(), event.getY());

				// Only a move that follows a long press becomes S_LongMove. Later moves stay
				// S_LongMove because of the second check.
				if (status == S_LongPress || status == S_LongMove)
				{
					status = S_LongMove;
				}
				else
				{
					status = S_Move;
				}
			}
		}
		else
		{
			// UP
			if (event.getAction() == MotionEvent.ACTION_UP && status != S_Fling)
			{
				// Touch
				upPoint = screenToCanvasPoint(event.getX(), event.getY());
				status = S_SingleTap;
				keycode = KeyEvent.KEYCODE_DPAD_CENTER;
			}
		}
	}

	@Override
	public boolean onDown(MotionEvent e)
	{
		// Each new gesture clears upPoint and longPress, so nothing is left over from the previous
		// touch.
		downPoint = screenToCanvasPoint(e.getX(), e.getY());
		currentPoint = screenToCanvasPoint(e.getX(), e.getY());
		upPoint = null;
		longPress = false;
		status = S_Down;
		return super.onDown(e);
	}

	@Override
	public void onShowPress(MotionEvent e)
	{
		status = S_ShowPress;
		super.onShowPress(e);
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e)
	{
		// Touch
		upPoint = screenToCanvasPoint(e.getX(), e.getY());

		// Becomes a single tap only if the press was shown first. Otherwise status stays S_Down,
		// but a center key is still queued.
		if (status == S_ShowPress)
		{
			status = S_SingleTap;
		}
		
		keycode = KeyEvent.KEYCODE_DPAD_CENTER;
		return super.onSingleTapUp(e);
	}

	@Override
	public boolean onSingleTapConfirmed(MotionEvent e)
	{
		return super.onSingleTapConfirmed(e);
	}

	@Override
	public void onLongPress(MotionEvent e)
	{
		// Touch
		upPoint = screenToCanvasPoint(e.getX(), e.getY());
		longPress = true;
		status = S_LongPress;
		super.onLongPress(e);
	}

	@Override
	public boolean onDoubleTap(MotionEvent e)
	{
		return super.onDoubleTap(e);
	}

	@Override
	public boolean onDoubleTapEvent(MotionEvent e)
	{
		// The action array and act are not read.
		String[] action =
		{
			"ACTION_DOWN", "ACTION_UP", "ACTION_MOVE", "ACTION_OTHER"
		};
		
		int act = e.getAction();

		if (e.getAction() == MotionEvent.ACTION_UP)
		{
			// Touch
			upPoint = screenToCanvasPoint(e.getX(), e.getY());
			status = S_DoubleTap;
			keycode = KeyEvent.KEYCODE_DPAD_CENTER;
		}
		
		return super.onDoubleTapEvent(e);
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY)
	{
		currentPoint = screenToCanvasPoint(e2.getX(), e2.getY());
		status = S_Move;
		return super.onScroll(e1, e2, distanceX, distanceY);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY)
	{
		// The minimum travel is 32 times magnification. At magnification 2 that is 64 pixels, and
		// anything shorter counts as a tap.
		int inc = 32;
		// Fling
		status = S_Fling;

		float x1 = e1.getX();
		float y1 = e1.getY();
		float x2 = e2.getX();
		float y2 = e2.getY();

		float dx, dy;

		dx = x2 >= x1 ? x2 - x1 : x1 - x2;
		dy = y2 >= y1 ? y2 - y1 : y1 - y2;

		// The larger of the horizontal and vertical travel picks the axis. The sign of the
		// velocity on that axis picks the direction.
		if (dx > dy)
		{
			// 横にフリック
			if (dx > tScreenStatus.magnification  * inc)
			{
				if (velocityX < 0)
				{
					// <-
					keycode = KeyEvent.KEYCODE_DPAD_LEFT;
				}
				else
				{
					// ->
					keycode = KeyEvent.KEYCODE_DPAD_RIGHT;
				}
			}
			else
			{
				// タップと判断する
				status = S_Down;
				keycode = KeyEvent.KEYCODE_DPAD_CENTER;
				upPoint = screenToCanvasPoint(e2.getX(), e2.getY());
			}
		}
		else
		{
			if (dy > tScreenStatus.magnification  * inc)
			{
				if (velocityY < 0)
				{
					// up
					keycode = KeyEvent.KEYCODE_DPAD_UP;
				}
				else
				{
					// down
					keycode = KeyEvent.KEYCODE_DPAD_DOWN;
				}
			}
			else
			{
				// タップと判断する
				status = S_Down;
				keycode = KeyEvent.KEYCODE_DPAD_CENTER;
				upPoint = screenToCanvasPoint(e2.getX(), e2.getY());
			}
		}

		return super.onFling(e1, e2, velocityX, velocityY);
	}

	public void clear()
	{
		// keycode and longPress are not reset here. Use clearKeyCode for the key.
		status = S_None;
		downPoint = null;
		currentPoint = null;
		upPoint = null;
		maxcount = 0;
		return;
	}
	
	public int getStatus()
	{
		return status;
	}

	public TPoint getDownPoint()
	{
		return downPoint;
	}

	public TPoint getCurrentPoint()
	{
		return currentPoint;
	}

	public TPoint getUpPoint()
	{
		return upPoint;
	}

	public int getMaxCount()
	{
		return maxcount;
	}
	
	public void setKeyCode(int key)
	{
		keycode = key;
	}

	public void clearKeyCode()
	{
		// -1 marks that no key is pending.
		keycode = -1;
	}

	public int getKeyCode()
	{
		return keycode;
	}
}
