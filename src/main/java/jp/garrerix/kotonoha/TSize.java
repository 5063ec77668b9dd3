package jp.garrerix.kotonoha;

/**
 * Width and height in pixels; the no-argument form uses -1 for both.
 */
class TSize {
	/** Width */   
	int w;
	/** Height */   
	int h;

	/**
	 * Constructor
	 */
	TSize() {
		w = -1;
		h = -1;
	}

	/**
	 * Constructor
	 * @param width
	 * @param height
	 */
	TSize(int width, int height) {
		w = width;
		h = height;
	}
}
