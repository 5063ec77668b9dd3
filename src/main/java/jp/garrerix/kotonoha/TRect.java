/*
 * Holds a rectangle as an origin point and a size; the no-argument constructor gives size -1 by
 * -1, and the copy constructor copies values.
 */
package jp.garrerix.kotonoha;

class TRect {
	final TPoint origin = new TPoint();
	final TSize size = new TSize();

	TRect() {
		origin.x = 0;
		origin.y = 0;
		size.w = -1;
		size.h = -1;
	}

	/**
	 * @param x
	 * @param y
	 * @param w
	 * @param h
	 */
	TRect(int x, int y, int w, int h) {
		origin.x = x;
		origin.y = y;
		size.w = w;
		size.h = h;
	}
	
	TRect(TRect rect) {
		origin.x = rect.origin.x;
		origin.y = rect.origin.y;
		size.w = rect.size.w;
		size.h = rect.size.h;
	}
}
