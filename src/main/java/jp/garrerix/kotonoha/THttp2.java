package jp.garrerix.kotonoha;

import android.widget.FrameLayout;

/**
 * A second HTTP client; Avg only creates, ticks and releases it, nothing else starts a transfer.
 */
public class THttp2 {
	public THttp2(Avg avg, FrameLayout frameLayout) {
	}

	/**
	 * This always returns false, so Avg's frame never waits on it.
	 */
	public boolean tick() {
		return false;
	}

	public void destroy() {
	}
}
