package jp.garrerix.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

/**
 * Stand-in for the in-app billing helper (stubs/, not the store's code). There is no store
 * here: setup succeeds, the inventory holds no purchase and a purchase flow ends unpaid (the
 * user did not pay). Only a test's own call to setPaid(true) makes it answer paid; no app code,
 * start, setting or run calls it. It checks no key.
 */
public class IabHelper {
	static boolean paid = false;

	/**
	 * For tests only: true makes the store answer that the user has paid (the inventory holds a
	 * purchase of every SKU); false, the default, that the user has not.
	 */
	public static void setPaid(boolean paid) {
		IabHelper.paid = paid;
	}

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase purchase);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void enableDebugLogging(boolean enable) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(0, "Setup successful."));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(0, "Inventory refresh successful."), new Inventory(paid));
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode, OnIabPurchaseFinishedListener listener) {
		listener.onIabPurchaseFinished(new IabResult(1, "User canceled."), null);
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return false;
	}
}
