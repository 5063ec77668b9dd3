package jp.garrerix.kotonoha;

/**
 * Downloads the data sets listed in xml_downloadfiles2 from the game's server.
 */
public class TDownloadFiles2 {
	private int result;

	public TDownloadFiles2(Avg avg) {
	}

	public void start(boolean full) {
	}

	public boolean tick() {
		return false;
	}

	public boolean isBusy() {
		return false;
	}

	public int getResult() {
		return result;
	}
}
