/*
 * Mutable float width/height; the no-argument form sets both to -1.
 */
package jp.garrerix.kotonoha;

class TFSize {
		TFSize() {
			h = w = -1;
		}
		TFSize(float width, float height) {
			w = width;
			h = height;
		}
		float w, h;
	}
