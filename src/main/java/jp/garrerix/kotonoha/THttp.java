package jp.garrerix.kotonoha;

import android.widget.FrameLayout;

/**
 * One HTTP transfer at a time from the game's server (settings.serverURL).
 */
public class THttp {
	private int errorStatus;

	public THttp(Avg avg, FrameLayout frameLayout) {
	}

	public void execute(String file, String mode) {
	}

	public void executeCgi(String path, String target, String type, boolean pack) {
	}

	public boolean tick(int phase) {
		return false;
	}

	public boolean isBusy() {
		return false;
	}

	public void cancel(boolean wait) {
	}

	public int getErrorStatus() {
		return errorStatus;
	}

	public void clearErrorStatus() {
		errorStatus = 0;
	}

	public void destroy() {
	}
}
