package jp.garrerix.kotonoha;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.Toast;

import jp.garrerix.util.IabHelper;
import jp.garrerix.util.IabResult;
import jp.garrerix.util.Inventory;
import jp.garrerix.util.Purchase;

/**
 * Started for a result. The "Auth" extra picks the mode: "check" only reports ownership, and any
 * other value starts the purchase when the license is not owned.
 */
public class AppBillingActivity extends Activity {
	/** アプリ終了後のActivity復帰用メッセージ */
	public static final int NONE = 3;
	/** 購入完了時のActivity復帰用メッセージ */
	public static final int UPDATE = 1;
	/** キャッシュ介した購入状態の問合せ時のActivity復帰用メッセージ */
	public static final int CHECK = 2;

	// Debug tag, for logging
	static final String TAG = "Billing.avg";

	// Does the user have the premium upgrade?
	boolean mIsPurchase = false;

	// The helper object
	IabHelper mHelper;

	String keyword;

	// SKU of the license product
	String LICENSE_KEY = "test_license_key";

	// (arbitrary request code for the purchase flow)
	static final int RC_REQUEST = 10001;

	/**
	 * Lets billingFinish set the result and call finish() only once, even when both the purchase
	 * listener and onActivityResult report.
	 */
	boolean finished = false; //重複処理防止フラグ
	static final boolean ShowToast_flag=false;	// 開発中に使うトーストメッセージ表示のON/OFFフラグ
	static final boolean logcat_flag = false;
	static final boolean helperLogging_flag = false;

	// Listener that's called when we finish querying the items and subscriptions we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			logd(TAG, "Query inventory finished.");

			// Have we been disposed of in the meantime? If so, quit.
			if (mHelper == null) return;

			// Is it a failure?
			if (result.isFailure()) {
				complain("Failed to query inventory: " + result);
			} else {
				logd(TAG, "Query inventory was successful.");

				// Do we have the premium upgrade?
				Purchase premiumPurchase = inventory.getPurchase(LICENSE_KEY);
				// Ownership depends only on whether the inventory holds a purchase for
				// LICENSE_KEY.
				if (premiumPurchase==null) {
					mIsPurchase = false;
				}else {
					mIsPurchase = true;
				}
				// keyword must be non-null, so the caller has to pass the "Auth" extra.
				if (keyword.equals("check")) {
					billingFinish(CHECK);
				}
				else {
					// 購入されているかチェックする
					if (mIsPurchase == false) {
						logd(AppBillingActivity.TAG, "購入処理開始");
						// 購入処理をする
						mHelper.launchPurchaseFlow(AppBillingActivity.this, LICENSE_KEY, RC_REQUEST,
								mPurchaseFinishedListener);
						// 以上でonIabPurchaseFinishedリスナが動作します。
					}else {
						billingFinish(UPDATE);
					}
				}
			}
		}
	};
	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		public void onIabPurchaseFinished(IabResult result, Purchase purchase) {
			logd(TAG, "Purchase finished: " + result + ", purchase: " + purchase);
			showToast("購入フロー完了");

			// if we were disposed of in the meantime, quit.
			if (mHelper == null) return;
			showToast("mhelperのnullチェック問題なし");

			// A failed purchase returns nothing here; onActivityResult still calls billingFinish
			// afterwards.
			if (result.isFailure()) {
				return;
			}
			else {
				showToast("result.isFailure回避");
				logd(TAG, "Purchase successful.");

				boolean lkb = purchase.getSku().equals(LICENSE_KEY);
				showToast(LICENSE_KEY+"がlicense_keyです。値は"+lkb+"です");
				if (purchase.getSku().equals(LICENSE_KEY)) {
					// bought the premium upgrade!
					logd(TAG, "Purchase is premium upgrade. Congratulating user.");
					alert("ゲームが製品版にアップデートされました。ダウンロード処理を開始します。");
					mIsPurchase = true;
					billingFinish(UPDATE);

				}
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Intent intent = getIntent();// インテントを受け取る
		keyword = intent.getStringExtra("Auth");
		String public_key = "";
		logv("AppBilling Activity", "start");

		// Both extras are required; public_key is read with contains() below.
		LICENSE_KEY	= intent.getStringExtra("LicenseKey");
		public_key	= intent.getStringExtra("PublicKey");
		logd("dom.koishiki","パブリックキーは？ key="+public_key);
		logd("dom.koishiki","ライセンスキーは？キーは？ key="+LICENSE_KEY);

		// Some sanity checks to see if the developer (that's you!) really followed the
		// instructions to run this sample (don't put these checks on your app!)
		if (public_key.contains("CONSTRUCT_YOUR")) {
			throw new RuntimeException("Please put your app's public key in AppBillingAvtivity.java. See README.");
		}
		if (getPackageName().startsWith("com.example")) {
			throw new RuntimeException("Please change the sample's package name! See README.");
		}

		// Create the helper, passing it our context and the public key to verify signatures with
		logd(TAG, "Creating IAB helper.(IabHelperを作成しました)");
		// The helper verifies purchase signatures with public_key.
		mHelper = new IabHelper(this, public_key);

		// enable debug logging (for a production application, you should set this to false).
		mHelper.enableDebugLogging(helperLogging_flag);

		// Start setup. This is asynchronous and the specified listener
		// will be called once setup completes.
		logd(TAG, "Starting setup.");
		// Setup is asynchronous. Inventory is queried only after setup succeeds, and its listener
		// then either finishes or launches the purchase flow.
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			public void onIabSetupFinished(IabResult result) {
				logd(TAG, "Setup finished.");

				if (!result.isSuccess()) {
					// Oh noes, there was a problem.
					complain("Problem setting up in-app billing: " + result);
					// 購入初期化失敗
					return;
				}

				// Have we been disposed of in the meantime? If so, quit.
				if (mHelper == null) return;

				// IAB is fully set up. Now, let's get an inventory of stuff we own.
				logd(TAG, "Setup successful. Querying inventory.");

				// 課金情報取得
				mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});

	}

	public void onResume(){
		super.onResume();
		logv("Billing.avg", "resume");
	}




	// ダイアログから他アプリ呼び出ししたときの処理
	@Override
	protected void onActivityResult(int request, int response, Intent intent) {
		int billingFlag = NONE;
		logv("Billing.avg", "AppBillingActivity#onActivityResult");
		// Requests the helper does not handle go to the superclass and report UPDATE. Handled ones
		// report NONE unless the purchase listener already finished with UPDATE.
		if (!mHelper.handleActivityResult(request, response, intent)) {
			super.onActivityResult(request, response, intent);
			billingFlag = UPDATE;
		} else {
			logd(TAG, "onActivityResult handled by IABUtil.");
		}
		billingFinish(billingFlag);
	}
	/**
	 * エラーをログに出力し、アラートダイアログを表示する
	 * 
	 * @param message 表示するメッセージ
	 */
	void complain(String message) {
		loge(TAG, "**** Billing Error: " + message);
		alert("Error: " + message);
	}

	void alert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(this);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		logd(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	void loge(String tag, String mes) {
		Log.e(tag, mes);
	}

	void logv(String tag, String mes) {
		Log.v(tag, mes);
	}

	/**
	 * The body is empty, so every debug message is dropped.
	 */
	void logd(String tag, String mes) {
	}
	// 購入処理終了時の処理：結果を返して終了する
	void billingFinish(int msg) {
		if (finished == false) {
			// Set before the result is built, so any later call does nothing.
			finished = true;
			Intent intent = new Intent();
			Bundle bundleToActivity;
			bundleToActivity = new Bundle();
			bundleToActivity.putString("Activity", "billing");
			bundleToActivity.putInt("key.phase", msg);
			// The caller reads the phase (NONE, UPDATE or CHECK) and ownership from these keys.
			// The result code is always RESULT_CANCELED.
			bundleToActivity.putBoolean("key.BooleanData", mIsPurchase);
			intent.putExtras(bundleToActivity);
			setResult(RESULT_CANCELED, intent);
			logd("AppBillingActivity","billingFinish");
			finish();
		}
	}

	/**
	 * 開発用のトーストメッセージを表示する
	 */
	private void showToast(String message){
		// ShowToast_flag is a false constant, so no toast is shown.
		if(ShowToast_flag){
			Toast.makeText(this,message,Toast.LENGTH_SHORT).show();
		}
	}
	protected void onDestroy() {
		logd("AppBillingActivity","onDestroy");
		super.onDestroy();
	}

}
