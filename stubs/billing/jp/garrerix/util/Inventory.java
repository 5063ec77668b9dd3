package jp.garrerix.util;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the store's inventory of owned items (stubs/, not the store's code).
 */
public class Inventory {
	Map<String, Purchase> purchases = new HashMap<String, Purchase>();

	public Purchase getPurchase(String sku) {
		return purchases.get(sku);
	}
}
