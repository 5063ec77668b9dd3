package jp.garrerix.kotonoha;

/**
 * Random jitter that flips sign on every step so the offset swings back and forth around zero.
 */
class TQuake {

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
	/** Interval */
	int interval;
	/** Previous draw Point */
	TPoint lastPoint = new TPoint();
	/** Previous Time */
	int lastTime;

	/**
	 * Set starting tremble
	 * @param vertical
	 * @param horizontal
	 * @param interval
	 * @param time
	 * @param now
	 */
	public void set(int vertical, int horizontal, int interval, int time, long now) {
		this.vertical = vertical;
		this.horizontal = horizontal;
		// Zero is raised to 1 so the step check in get() still advances.
		this.interval = (interval == 0 ? 1 : interval);
		startTime = now;
		endTime = startTime + time;
		lastTime = 0;
		busy = true;
	}

	/**
	 * Current offset of the tremble
	 * @param time
	 * @return
	 */
	public TPoint get(long time) {
		if ( busy ) {
			// When startTime equals endTime (time 0) the quake runs until clear() is called.
			if ( startTime != endTime && time >= endTime ) {
				lastPoint.x = 0;
				lastPoint.y = 0;
				busy = false;
			} else {
				int now = (int)(time - startTime);
				if ( now >= lastTime + interval ) {
					int x = (int)(Math.random() * horizontal);
					int y = (int)(Math.random() * vertical);
					// Flipping sign against the last point makes the offsets alternate, for
					// example +3 then -2 then +4.
					if ( lastPoint.x >= 0 ) {
						x *= -1;
					}
					if ( lastPoint.y >= 0 ) {
						y *= -1;
					}
					lastPoint.x = x;
					lastPoint.y = y;
					lastTime = now;
				}
			}
		}
		// The same TPoint instance comes back on every call, so callers must copy it to keep a
		// value.
		return lastPoint;
	}

	public void clear() {
		busy = false;
		lastPoint.x = lastPoint.y = 0;
	}

	public boolean isAction() {
		return busy;
	}
}
