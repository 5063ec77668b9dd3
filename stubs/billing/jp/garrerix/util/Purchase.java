package jp.garrerix.util;

/**
 * Stand-in for a store purchase (stubs/, not the store's code).
 */
public class Purchase {
	String sku;

	public Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
