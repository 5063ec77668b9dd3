package jp.garrerix.util;

/**
 * Stand-in for the store's inventory of owned items (stubs/, not the store's code): it holds a
 * purchase of every SKU when the user has paid (IabHelper.setPaid, tests only), else none.
 */
public class Inventory {
	boolean paid;

	Inventory(boolean paid) {
		this.paid = paid;
	}

	public Purchase getPurchase(String sku) {
		return paid ? new Purchase(sku) : null;
	}
}
