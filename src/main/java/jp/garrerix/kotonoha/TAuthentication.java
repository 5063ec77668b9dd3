/*
 * Drives the scenario unlock flow. upDate and authentication launch AppBillingActivity with
 * request code 0, passing a mode and two key lines from the gpdata resource. activityResult routes
 * the returned phase to AuthFinished or AuthChecked. While a flow is open, phase is PhaseWait and
 * tick reports true; results, cancels and dialog buttons reset it to PhaseNone. On a confirmed
 * unlock, the OK button marks the shared authentication object as bought, saves it and hides the
 * title menu's site button.
 */
package jp.garrerix.kotonoha;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public class TAuthentication {
	Context context;
	Intent intent;
	/**
	 * Only PhaseWait makes tick return true.
	 */
	private int phase;
	private static final int PhaseNone = 0;
	private static final int PhaseWait = 1;
	private static final int PhaseCloseWait = 2;
	private static final int PhaseCancel = 3;

	public static final int UPDATE = 1;
	public static final int BUYCHECK = 2;
	public static final int CANCEL = 3;

	TAuthentication(Context context){ this.context = context; }

	public void upDate(){
		phase = PhaseWait;
		List<String> lines = ((Avg) context).tstorage.getResourceEncText("gpdata");
		if(lines == null){		//gpdataが読めない場合の既定値
			lines = new ArrayList<String>();
			lines.add("CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE");
			lines.add("test_unlock");
		}
		intent = new Intent();
		String	classnameAct = context.getPackageName() + ".AppBillingActivity";
		intent.setClassName(context.getPackageName(),classnameAct);
		// The Auth extra is the only difference from authentication, which sends "check".
		intent.putExtra("Auth","update");
		intent.putExtra("PublicKey",lines.get(0));
		intent.putExtra("LicenseKey",lines.get(1));
		((Avg) context).startActivityForResult(intent, 0);

	}

	public void authentication(){
		phase = PhaseWait;
		List<String> lines = ((Avg) context).tstorage.getResourceEncText("gpdata");
		if(lines == null){		//gpdataが読めない場合の既定値
			lines = new ArrayList<String>();
			lines.add("CONSTRUCT_YOUR_KEY_AND_PLACE_IT_HERE");
			lines.add("test_unlock");
		}
		intent = new Intent();
		String	classnameAct = context.getPackageName() + ".AppBillingActivity";
		intent.setClassName(context.getPackageName(),classnameAct);
		intent.putExtra("Auth","check");
		intent.putExtra("PublicKey",lines.get(0));
		intent.putExtra("LicenseKey",lines.get(1));
		((Avg) context).startActivityForResult(intent, 0);
	}
	/**
	 * Runs for an UPDATE result; when b is false no dialog is shown and phase keeps its current
	 * value.
	 */
	public void AuthFinished(boolean b){
		if(b){
			AlertDialog.Builder dlg = new AlertDialog.Builder(context);
			dlg.setTitle(R.string.app_name);
			dlg.setMessage("ロック解除しました(アップデート）");
			dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog,
									int which) {
					((Avg) context).authentication.bought = true;
					((Avg) context).authentication.save();			//button表示の為の処理
					((Avg) context).ttitlemenu.siteButtonhide();
					phase = PhaseNone;
					// Starts tDownloadFiles2 unless getDownloadedFiles() already reports 2.
					if(((Avg) context).globaldata.environment.getDownloadedFiles() != 2){
						((Avg) context).tDownloadFiles2.start(true);
					}
					dialog.dismiss();
				}
			});
			dlg.show();
		}
	}

	/**
	 * Unlike AuthFinished, a false result ends the flow at once.
	 */
	public void AuthChecked(boolean b){
		if(b){
			AlertDialog.Builder dlg = new AlertDialog.Builder(context);
			dlg.setTitle(R.string.app_name);
			dlg.setMessage("ロック解除しました(チェック処理)");
			dlg.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					((Avg) context).authentication.bought = true;
					((Avg) context).authentication.save();			//button表示の為の処理
					((Avg) context).ttitlemenu.siteButtonhide();
					phase = PhaseNone;
					dialog.dismiss();
				}
			});
			dlg.show();
		}else{		//エラーの場合の処理
			phase = PhaseNone;
		}
	}

	/**
	 * Sets PhaseWait before showing, so tick reports busy while the dialog is up. The upgrade
	 * button hands off to upDate, which keeps PhaseWait; the close button or Back resets it.
	 */
	public void showPurchaseDialog() {
		phase = PhaseWait;
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(((Avg) context).getString(R.string.app_name));
		dialog.setMessage("シナリオロック解除キーを購入すると、本編をすべてプレイできる製品版へアップグレードされます。");
		dialog.setNeutralButton("アップグレードする",new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog,int whichButton){
				// Catching ActivityNotFoundException keeps the click from crashing when
				// AppBillingActivity cannot be started.
				try{
					upDate();
				}catch(ActivityNotFoundException e){
				}
			}
		});

		dialog.setNegativeButton(R.string.purchase_dialog_close,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int whichButton) {
				phase = PhaseNone;
			}
		});

		//cancelListener（キャンセルボタンorバックキーを押したときのイベント）
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				phase = PhaseNone;
			}
		});

		dialog.setCancelable(true);
		dialog.create().show();
	}

	/**
	 * Returns true only while a flow is waiting on the user or the billing activity, logging the
	 * phase on each call.
	 */
	public boolean tick(){
		boolean enable = false;		//デフォルトでfalse
		switch(phase){
			case PhaseWait:
				LogUtil.log("phase=PhaseWait");
				enable = true;
				break;
			default:
				LogUtil.log("phase=" + String.valueOf(phase));
				break;
		}
    	return enable;
    }

	public void activityResult(int requestcode, int resultcode, Intent intent){
		// Leaving AppBillingActivity without a result (Back) gives a null intent: the flow ends.
		if(intent == null){ phase = PhaseNone; return; }
		intent.getExtras();

		LogUtil.log("Tauthentication=activityResult");

		switch (requestcode) {
			case 0:
				boolean b = intent.getBooleanExtra("key.BooleanData", false);
				// A result without key.phase defaults to PhaseCloseWait (2), which equals
				// BUYCHECK, so it is handled as a check.
				int authPhase = intent.getIntExtra("key.phase", PhaseCloseWait);
				switch(authPhase){
					case UPDATE:
						AuthFinished(b);
						break;
					case BUYCHECK:
						AuthChecked(b);
						break;
					case CANCEL:
						phase = PhaseNone;
						break;
					// Unknown phases leave phase unchanged.
					default:
						break;
				}
			break;
			default:
				break;
		}
	}
}
