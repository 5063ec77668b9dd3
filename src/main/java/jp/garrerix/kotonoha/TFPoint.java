/*
 * Mutable float x/y pair; the no-argument form starts at (0, 0).
 */
package jp.garrerix.kotonoha;

class TFPoint {
		TFPoint() {
			x = y = 0;
		}
		TFPoint(float x, float y) {
			this.x = x;
			this.y = y;
		}
		float x, y;
	}
