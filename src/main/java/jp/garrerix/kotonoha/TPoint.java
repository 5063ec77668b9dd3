package jp.garrerix.kotonoha;

/**
 * Plain mutable coordinate pair, shared and changed in place by callers.
 */
class TPoint {
	/** Coordinate X */   
	int x = 0;
	/** Coordinate Y */   
	int y = 0;

	/**
	 * Constructor
	 */
	TPoint() {
	}

	/**
	 * Constructor
	 * @param x Coordinate X
	 * @param y Coordinate Y
	 */
	TPoint(int x, int y) {
		this.x = x;
		this.y = y;
	}
}
