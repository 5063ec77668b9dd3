package jp.garrerix.kotonoha;

/**
 * Square-wave shake that toggles between +amplitude and -amplitude on separate vertical and
 * horizontal periods.
 */
class TShake {
	/** Active flag */   
	boolean busy;
	/** Start time */
	long startTime;
	/** End time */
	long endTime;
	/** Vertical amplitude */
	int vertical;
	/** Horizontal amplitude */
	int horizontal;
	/** V interval */
	int vinterval;
	/** H interval */
	int hinterval;
	/** Move info */
	final int[] v = {-1, 1};

	/**
	 * @param vertical
	 * @param horizontal
	 * @param vinterval
	 * @param hinterval
	 * @param time
	 * @param now
	 */
	public void set(int vertical, int horizontal, int vinterval, int hinterval, int time, long now) {
		this.vertical = vertical;
		this.horizontal = horizontal;
		// Zero intervals become 1 so the division in get() cannot fail.
		this.vinterval = (vinterval == 0 ? 1 : vinterval);
		this.hinterval = (hinterval == 0 ? 1 : hinterval);
		startTime = now;
		endTime = startTime + time;
		busy = true;
	}

	/**
	 * Current offset of the shake, or null when inactive
	 * @param time
	 * @return
	 */
	public TPoint get(long time) {
		// Returns null while inactive and (0,0) on the call that ends the shake, so callers can
		// reset the offset once.
		TPoint point = null;
		if ( busy ) {
			if ( startTime != endTime && time >= endTime ) {
				point = new TPoint(0, 0);
				busy = false;
			} else {
				// The elapsed time divided by the interval, keeping the lowest bit, picks v[0] =
				// -1 or v[1] = 1; with an interval of 50, t = 120 gives 2, then 0, so -1.
				int vcount = (int)(time - startTime) / vinterval & 1;
				int hcount = (int)(time - startTime) / hinterval & 1;
				point = new TPoint();
				// When one axis is zero only the other axis moves; with both zero it falls through
				// to x, which stays 0.
				if ( vertical == 0 || horizontal == 0 ) {
					if ( vertical != 0 ) {
						point.y = v[vcount] * vertical;
					} else {
						point.x = v[hcount] * horizontal;
					}
				} else {
					point.x = v[hcount] * horizontal;
					point.y = v[vcount] * vertical;
				}
			}
		}
		return point;
	}

	public void clear() {
		busy = false;
	}

	public boolean isAction() {
		return busy;
	}
}
