package jp.garrerix.kotonoha;

/**
 * The older download phase (Avg phase 10); nothing creates it or sets phase 10.
 */
public class TDownloadFiles {
	private int returnPhase;

	public boolean tick() {
		// This always returns false, so the phase ends on its first tick.
		return false;
	}

	public int getReturnPhase() {
		return returnPhase;
	}
}
