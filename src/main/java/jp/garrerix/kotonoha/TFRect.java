/*
 * Rectangle as a final origin point and size, changed in place.
 */
package jp.garrerix.kotonoha;

class TFRect {
		final TFPoint origin = new TFPoint();
		final TFSize size = new TFSize();

		TFRect() {
			origin.x = 0;
			origin.y = 0;
			size.w = size.h = -1;
		}

		TFRect(float x, float y, float width, float height) {
			origin.x = x;
			origin.y = y;
			size.w = width;
			size.h = height;
		}

		/**
		 * Copies values; later changes to r leave this rectangle unchanged.
		 */
		TFRect(TFRect r) {
			origin.x = r.origin.x;
			origin.y = r.origin.y;
			size.w = r.size.w;
			size.h = r.size.h;
		}
	}
