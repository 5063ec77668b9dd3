package jp.garrerix.kotonoha;

/**
 * HTTPS transfers; Avg only creates and releases it, nothing else starts one.
 */
public class THttps {
	/**
	 * It keeps nothing, so destroy() has nothing to release.
	 */
	public THttps(Avg avg) {
	}

	public void destroy() {
	}
}
