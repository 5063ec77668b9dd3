package jp.garrerix.kotonoha;

import android.content.Context;
import android.widget.FrameLayout;

/**
 * CG gallery opened from the title menu.
 */
public class TCgMode {
	private boolean visible;

	public TCgMode(Context context, FrameLayout frameLayout, TScreenStatus tScreenStatus) {
	}

	public void show() {
	}

	public boolean tick(TKey key) {
		return false;
	}

	public boolean getVisible() {
		return visible;
	}

	public boolean isBusy() {
		return false;
	}
}
