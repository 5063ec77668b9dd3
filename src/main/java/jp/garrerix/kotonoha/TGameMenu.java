/*
 * Builds and drives the game screen's options menu for the Avg activity handed in as the Context.
 * initialize adds the items once, onPrepareOptionsMenu shows, hides, enables and disables them
 * from the current phase and from which overlay views are showing, and onOptionsItemSelected sends
 * the chosen item to Avg's components or to confirmation dialogs. The visible field records that
 * the menu or a dialog it opened is up. isDialog lets onOptionsMenuClosed keep visible set when a
 * selection has just opened a dialog, and the title and information dialogs clear visible when
 * dismissed. Every method casts the Context to Avg.
 */
package jp.garrerix.kotonoha;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Html;
import android.text.util.Linkify;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;

/**
 * ゲーム画面メニュー.
 *
 */
public class TGameMenu {

	/** セーブメニュー */
	public static final int MenuIDSave = Menu.FIRST;
	public static final String MenuCaptionSave = "セーブ";
	private MenuItem saveItem;
	
	/** ロードメニュー */
	public static final int MenuIDLoad = Menu.FIRST + 1;
	public static final String MenuCaptionLoad = "ロード";
	private MenuItem loadItem;
	
	/** 設定メニュー */
	public static final int MenuIDConfig = Menu.FIRST + 2;
	public static final String MenuCaptionConfig = "環境設定";
	private MenuItem configItem;
	
	/** Twitterメニュー */
	public static final int MenuIDTwitter = Menu.FIRST + 10;
	public static final String MenuCaptionTwitter = "twitterでつぶやく";
	/**
	 * Only assigned when settings.TwitterUse is true, otherwise stays null.
	 */
	private MenuItem twitterItem;
	
	/** タイトルメニュー */
	public static final int MenuIDTitle = Menu.FIRST + 3;
	public static final String MenuCaptionTitle = "タイトルに戻る";
	private MenuItem titleItem;
	
	/** バージョンチェックメニュー */
	public static final int MenuIDCheckVersion = Menu.FIRST + 4;
	public static final String MenuCaptionCheckVersion = "バージョンチェック";
	private MenuItem checkVersionItem;
	
	/** データ初期化メニュー */
	public static final int MenuIDDeleteData = Menu.FIRST + 5;
	public static final String MenuCaptionDeleteData = "データ削除";
	private MenuItem deleteDataItem;
	
	/** ヘルプ */
	public static final int MenuIDHelp = Menu.FIRST + 6;
	public static final String MenuCaptionHelp = "ヘルプ";
	private MenuItem helpItem;

	/** インフォメーション */
	public static final int MenuIDInformation = Menu.FIRST + 7;
	public static final String MenuCaptionInformation = "バージョン情報 ";
	private MenuItem informationItem;
	
	/** デバッグメニュー */
	public static final int MenuIDDebug = Menu.FIRST + 8;
	public static final String MenuCaptionDebug = "debug";	
	/**
	 * Only assigned when Avg.debugFlag is set.
	 */
	private MenuItem debugItem;
	
	/** スクリーンショットメニュー */
	public static final int MenuIDScreenShot = Menu.FIRST + 9;
	public static final String MenuCaptionScreenShot = "スクリーンショットを取る";
	private MenuItem screenShotItem;
	
	/** 表示フラグ */
	private boolean visible;
	
	/** ダイアログ表示フラグ */
	private boolean isDialog;
	
	/** Contextメンバ */
	private Context context;
	
	/**
	 * コンストラクタ
	 */
	TGameMenu(Context context) {
		// Must be an Avg instance, since every method casts it to Avg to reach the game state.
		this.context = context;
	}
	
	/**
	 * メニュー初期化
	 */
	public void initialize(Menu menu) {
		// Every item goes into group 0 with order 0, so the menu lists them in the order they are
		// added here.
		this.saveItem = menu.add(0, MenuIDSave, 0, MenuCaptionSave);
		this.saveItem.setIcon(R.drawable.ic_menu_save);

		this.loadItem = menu.add(0, MenuIDLoad, 0, MenuCaptionLoad);
		this.loadItem.setIcon(R.drawable.ic_menu_archive);
		
		this.configItem = menu.add(0, MenuIDConfig, 0, MenuCaptionConfig);
		this.configItem.setIcon(R.drawable.ic_menu_preferences);
		
		// The Twitter item exists only when TwitterUse is on, which is why every later
		// findItem(MenuIDTwitter) is guarded by the same flag; findItem would return null
		// otherwise.
		if (((Avg)context).settings.TwitterUse) {
			this.twitterItem = menu.add(0, MenuIDTwitter, 0, MenuCaptionTwitter);
			this.twitterItem.setIcon(R.drawable.ic_menu_twitter);
		}

		this.titleItem = menu.add(0, MenuIDTitle, 0, MenuCaptionTitle);
		this.titleItem.setIcon(R.drawable.ic_menu_revert);
		
		this.checkVersionItem = menu.add(0, MenuIDCheckVersion, 0, MenuCaptionCheckVersion);
		this.checkVersionItem.setIcon(R.drawable.ic_menu_search);
		
		this.deleteDataItem = menu.add(0, MenuIDDeleteData, 0, MenuCaptionDeleteData);
		this.deleteDataItem.setIcon(R.drawable.ic_menu_delete);
		
		this.helpItem = menu.add(0, MenuIDHelp, 0, MenuCaptionHelp);
		this.helpItem.setIcon(R.drawable.ic_menu_help);

		this.informationItem = menu.add(0, MenuIDInformation, 0, MenuCaptionInformation);
		this.informationItem.setIcon(R.drawable.ic_menu_info_details);
		
		// The debug item is added only when Avg.debugFlag is set.
		if (((Avg)context).debugFlag) {
			this.debugItem = menu.add(0, MenuIDDebug, 0, MenuCaptionDebug);
			this.debugItem.setIcon(android.R.drawable.ic_menu_manage);
		}
	}
	
	/**
	 * 実行前のメニュー操作
	 */
	public void onPrepareOptionsMenu(Menu menu) {
   		// セーブ可能か否か？
   		menu.findItem(MenuIDSave).setVisible(true);
   		// ロード常に可能
   		menu.findItem(MenuIDLoad).setVisible(true);
   		// 環境設定常に可能
   		menu.findItem(MenuIDConfig).setVisible(true);
   		// タイトルに戻る常に可能
   		menu.findItem(MenuIDTitle).setVisible(true);
   		// twitterの時だけ表示
   		if (((Avg)context).settings.TwitterUse)
   			menu.findItem(MenuIDTwitter).setVisible(true);
   		// ゲーム中か否か？
   		final int phase = ((Avg)context).getPhase();
   		// Save is enabled only in these phases; the memory-mode check below can only disable it.
   		if (phase == TStatus.PScriptTick
   				|| phase == TStatus.PSelectTick
   				|| phase >= TStatus.PWaitStart && phase <= TStatus.PWaitLast) {
   			menu.findItem(MenuIDSave).setEnabled(true);
   		} else {
   			// Any other phase, such as the title screen, leaves save disabled.
   			menu.findItem(MenuIDSave).setEnabled(false);
   		}
		// Version check and data deletion are offered only on the title screen with none of the
		// config, CG, BGM or memory-mode views showing; each view is null-checked because it may
		// not exist yet.
		if (phase == TStatus.PTitleTick
				&& (((Avg)context).tconfig == null || !((Avg)context).tconfig.getVisible())
				&& (((Avg)context).tcgmode == null || !((Avg)context).tcgmode.getVisible())
				&& (((Avg)context).tbgmmode == null || !((Avg)context).tbgmmode.getVisibility())
				&& (((Avg)context).tmemorymode == null || !((Avg)context).tmemorymode.getVisibility())) {
			// Both items stay visible but disabled while tDownloadFiles2 reports busy, so a second
			// download cannot start from here.
			menu.findItem(MenuIDCheckVersion).setVisible(true);
			menu.findItem(MenuIDCheckVersion).
						setEnabled(!((Avg)context).tDownloadFiles2.isBusy());
			menu.findItem(MenuIDDeleteData).setVisible(true);
			menu.findItem(MenuIDDeleteData).
						setEnabled(!((Avg)context).tDownloadFiles2.isBusy());
		} else {
			// Outside that title state both items are hidden rather than disabled.
			menu.findItem(MenuIDCheckVersion).setVisible(false);
			menu.findItem(MenuIDDeleteData).setVisible(false);
		}
		// 回想モード中か否か？
		if (!((Avg)context).isMemorymodeFlag()) {
			// The caption is reset on every prepare because setTitle in the memory-mode branch
			// changes the same MenuItem and the change would otherwise persist after leaving
			// memory mode.
			menu.findItem(MenuIDLoad).setEnabled(true);
			this.titleItem.setTitle(MenuCaptionTitle);
		} else {
			// This runs after the phase check, so memory mode always wins and save stays disabled
			// even in a phase that enabled it.
			menu.findItem(MenuIDSave).setEnabled(false);
			menu.findItem(MenuIDLoad).setEnabled(false);
			this.titleItem.setTitle("回想メニューに戻る");
		}
		// ゲームメニュー可能か
   		if (!((Avg)context).isGameMenuEnabled() ||
   				((Avg)context).tlog.getVisible() ||
   				(((Avg)context).tconfig != null && ((Avg)context).tconfig.getVisible()) ||
   				(((Avg)context).tSaveLoad != null && ((Avg)context).tSaveLoad.getVisible()) ||
   				(((Avg)context).tHttp != null && ((Avg)context).tHttp.isBusy())) {
			// Hides the game items when game menus are off, the log, config or save/load view is
			// showing, or tHttp is busy; version check and delete keep the visibility set above.
			menu.findItem(MenuIDSave).setVisible(false);
			menu.findItem(MenuIDLoad).setVisible(false);
			menu.findItem(MenuIDConfig).setVisible(false);
			menu.findItem(MenuIDTitle).setVisible(false);
	   		// twitterの時だけ表示
	   		if (((Avg)context).settings.TwitterUse)
	   			menu.findItem(MenuIDTwitter).setVisible(false);
   		}
		// twitter関連
		if (((Avg)context).settings.TwitterUse) {
			// twitterview表示中ならセーブ・ロード・環境設定・タイトルに戻る・twitterを非表示にする
			if (((Avg)context).tTwitterView.getVisible()) {
				// While the Twitter view is open the same five items are hidden, whatever the
				// earlier checks decided.
				menu.findItem(MenuIDSave).setVisible(false);
				menu.findItem(MenuIDLoad).setVisible(false);
				menu.findItem(MenuIDConfig).setVisible(false);
				menu.findItem(MenuIDTitle).setVisible(false);
				menu.findItem(MenuIDTwitter).setVisible(false);
			}
		}
		// Marks the menu as shown so onOptionsItemSelected will act, and clears any leftover
		// dialog flag.
		this.visible = true;
		this.isDialog = false;
	}

	/**
	 * 実行後のメニュー選択
	 */
	public boolean onOptionsItemSelected(MenuItem menuitem) {
		boolean ret;
		// Selections arriving while visible is false are ignored and reported as unhandled.
		if (!this.visible) {
			ret = false;
		} else {
			switch (menuitem.getItemId()) {
			// Save and load pass the current phase on to tSaveLoad.
			case MenuIDSave:
				((Avg)context).tSaveLoad.showSave(((Avg)context).getPhase());
		    	break;
			case MenuIDLoad:
				((Avg)context).tSaveLoad.showLoad(((Avg)context).getPhase());
		    	break;
			case MenuIDConfig:
				((Avg)context).tconfig.show();
				break;
			case MenuIDTwitter:
				((Avg)context).tTwitterView.showTwitterView();
				break;
			case MenuIDTitle:
				// isDialog must be set before the menu's close callback runs, so visible stays
				// true while the dialog is up; the dialog's own buttons clear it.
				isDialog = true;
				showReturnTitleDialog();
		    	break;
			case MenuIDCheckVersion:
				// The busy check is repeated here, mirroring the disabled state set during
				// prepare.
				if (!((Avg)context).tDownloadFiles2.isBusy())
					((Avg)context).tDownloadFiles2.start(true);
				break;
			case MenuIDDeleteData:
				{
			    	// Three-way choice: positive deletes scenario data, neutral deletes all save
			    	// data, negative cancels; each choice opens its own confirmation.
			    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    	builder.setMessage("削除するデータを選んでください");
			    	builder.setPositiveButton("シナリオデータ", new DialogInterface.OnClickListener(){
			    		public void onClick(DialogInterface dialog, int whichButton){
			    	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    	    	// Scenario deletion states that save data is kept; only
			    	    	// tstorage.rmgamedata is called.
			    	    	builder.setMessage("シナリオデータを削除します\n"
			    	    						+ "(セーブデータは削除されません)\n"
			    	    						+ "よろしいですか？");
			    	    	builder.setPositiveButton("実行", new DialogInterface.OnClickListener() {
			    	    		public void onClick(DialogInterface dialog, int whichButton) {
			    					// 一旦削除
			    					((Avg)context).tstorage.rmgamedata();
			    					// After deletion the app cannot continue, so both the button
			    					// and the back/cancel path call avgFinish.
			    					AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    		    	    builder.setMessage("削除しました\n\nアプリを終了します");
			    		    	    builder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
			    		    	    	public void onClick(DialogInterface dialog, int whichButton) {
			    		    	    		((Avg)context).avgFinish();
			    		    	    	}
			    		    	    });
			    		    	    builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			    		    	       public void onCancel(DialogInterface dialog) {
			    		    	    	   ((Avg)context).avgFinish();
			    		    	       }
			    		   			});
			    		    	    builder.setCancelable(true);
			    		   			AlertDialog alertDialog = builder.create();
			    		   			alertDialog.show();
			    	    		}
			    	    	});
			    	    	// Cancelling the confirmation returns the phase to PTitleTick, the
			    	    	// same as cancelling the first dialog.
			    	    	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			    	    		public void onClick(DialogInterface dialog, int whichButton) {
			    	    			((Avg)context).setPhase(TStatus.PTitleTick);
			    	    		}
			    	    	});
			    	        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			    	           public void onCancel(DialogInterface dialog) {
			    	        	   ((Avg)context).setPhase(TStatus.PTitleTick);
			    	           }
			   				});
			    	    	builder.setCancelable(true);
			    			AlertDialog com = builder.create();
			    			com.show();
			    		}
			    	});
			    	builder.setNeutralButton("セーブデータ", new DialogInterface.OnClickListener(){
			    		public void onClick(DialogInterface dialog, int whichButton){
			    	    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    	    	// Save-data deletion calls tstorage.rmsavedir and sets
			    	    	// Avg.notSaveFinish before the finish dialog, then exits through
			    	    	// avgFinish like the scenario path.
			    	    	builder.setMessage("全てのセーブデータを削除します\n"
			    	    						+ "よろしいですか？");
			    	    	builder.setPositiveButton("実行", new DialogInterface.OnClickListener() {
			    	    		public void onClick(DialogInterface dialog, int whichButton) {
			    					// 一旦削除
			    					((Avg)context).tstorage.rmsavedir();
			    					((Avg)context).notSaveFinish = true;
			    					AlertDialog.Builder builder = new AlertDialog.Builder(context);
			    		    	    builder.setMessage("削除しました\n\nアプリを終了します");
			    		    	    builder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
			    		    	    	public void onClick(DialogInterface dialog, int whichButton) {
			    		    	    		((Avg)context).avgFinish();
			    		    	    	}
			    		    	    });
			    		    	    builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			    		    	       public void onCancel(DialogInterface dialog) {
			    		    	    	   ((Avg)context).avgFinish();
			    		    	       }
			    		   			});
			    		    	    builder.setCancelable(true);
			    		   			AlertDialog alertDialog = builder.create();
			    		   			alertDialog.show();
			    	    		}
			    	    	});
			    	    	builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			    	    		public void onClick(DialogInterface dialog, int whichButton) {
			    	    			((Avg)context).setPhase(TStatus.PTitleTick);
			    	    		}
			    	    	});
			    	        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			    	           public void onCancel(DialogInterface dialog) {
			    	        	   ((Avg)context).setPhase(TStatus.PTitleTick);
			    	           }
			   				});
			    	    	builder.setCancelable(true);
			    			AlertDialog com = builder.create();
			    			com.show();
			    		}
			    	});
			    	builder.setNegativeButton("取消", new DialogInterface.OnClickListener(){
			    		public void onClick(DialogInterface dialog, int whichButton){
			    			((Avg)context).setPhase(TStatus.PTitleTick);
			            }
			            });
			        // Back or an outside touch counts as cancel and restores PTitleTick, matching
			        // the 取消 button.
			        builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
			           public void onCancel(DialogInterface dialog) {
			        	   ((Avg)context).setPhase(TStatus.PTitleTick);
			           }
   					});
			    	builder.setCancelable(true);
			    	AlertDialog com = builder.create();
					// show returns at once, so the phase is set to -1 right after while the dialog
					// is still open; every cancel path sets PTitleTick again, and the delete paths
					// end the app.
					com.show();
					
					((Avg)context).setPhase(-1);
				}
		    	break;
			case MenuIDHelp:
				{
					// Opens settings.helpURL with ACTION_VIEW in whatever app handles it;
					// FLAG_ACTIVITY_NEW_TASK starts it as a separate task.
					Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((Avg)context).settings.helpURL));
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					((Avg)context).startActivity(intent);					
				}
				// Help and information return false directly, skipping the ret = true below.
				ret = false;
				return ret;
			case MenuIDInformation:
				// Marks a dialog so the following menu close leaves visible true until the
				// information dialog is dismissed.
				isDialog = true;
				showInformationDialog();
				ret = false;
				return ret;
			case MenuIDDebug:
				((Avg)context).tDebug.show();
				break;
			case MenuIDScreenShot:
				// スクリーンショット
				((Avg)context).tScreenShot.get();
				break;
			default:
				// Unknown ids return false so the framework can handle them.
				ret = false;
				return ret;
		    }
			// Reached only by the cases that break out of the switch.
			ret = true;
		}
		return ret;
	}

	/**
	 * メニュー閉じた後
	 */
	public void onOptionsMenuClosed(Menu menu) {
		// Closing without a dialog hides the menu state; isDialog is always cleared so it affects
		// only this one close.
		if (!isDialog)
			this.visible = false;
		isDialog = false;
	}
	
	/**
	 * 可視チェック
	 */
	public boolean getVisibility() {
		return this.visible;
	}

	/**
	 * 非表示に
	 */
	public void Invisible() {
		// Lets other code drop the visible state without a menu close event.
		this.visible = false;
	}
	
	/**
	 * タイトルに戻るかどうかのダイログを表示
	 */
	private void showReturnTitleDialog() {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		String captionTitle = "タイトル";
		// The message follows memory mode: back to the title normally, back to the memory menu in
		// memory mode.
		if (!((Avg)context).isMemorymodeFlag()) {
			dialog.setMessage(captionTitle + "に戻りますか");
		} else {
			dialog.setMessage("回想メニューに戻りますか");
		}
		dialog.setPositiveButton("はい", new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int whichButton){
    			// Memory mode is read again at click time to choose between PTitleStart and
    			// PTitleMemoryModeReturn, then the script is cleared and a fade wipe is started on
    			// tCanvasDelta.
    			if (!((Avg)context).isMemorymodeFlag()) {
    				((Avg)context).setPhase(TStatus.PTitleStart);
    			} else {
    				((Avg)context).setPhase(TStatus.PTitleMemoryModeReturn);
    			}
    			((Avg)context).cleanScript();
    			((Avg)context).tCanvasDelta.setWipe("fade", 1000);
    			// Every way out of this dialog clears visible, closing the state that isDialog
    			// kept open.
    			visible = false;
            }
            });
		dialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int whichButton){
    			visible = false;
            }
            });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
           public void onCancel(DialogInterface dialog) {
        	   visible = false;
           }
		});
	    dialog.setCancelable(true);
	    AlertDialog com = dialog.create();
		com.show();
	}
	
	/**
	 * ヘルプダイアログを表示
	 */
	private void showHelpDialog() {
		// The help text lines are joined with no separator, so any line break has to come from
		// HTML tags in the text.
		List<String>helpMessage = ((Avg)context).tstorage.loadText("help");
		String html = "";
		for (int i = 0; i < helpMessage.size(); i++) {
			html = html + helpMessage.get(i);
		}
		// ヘルプ経由でHTMLのIMGタグから画像を表示
		Html.ImageGetter imgGetter = new Html.ImageGetter() {
            // An img tag's src is looked up as a drawable resource name in this package, so it
            // must name an existing drawable.
            public Drawable getDrawable(String source) {
                Drawable drawable = null;

                int id = context.getResources().getIdentifier(source, "drawable", context.getPackageName());
                drawable = context.getResources().getDrawable(id);

                int w = drawable.getIntrinsicWidth();
                int h = drawable.getIntrinsicHeight();
                // Bounds are set to the intrinsic size because an image span needs bounds to be
                // drawn.
                drawable.setBounds(0, 0, w, h);

                return drawable;
            }
        };
		// No tag handler is passed, so only tags Html.fromHtml supports itself are rendered.
		CharSequence message = Html.fromHtml(html, imgGetter, null);
		TextView msg = new TextView(context);
		// Web URLs in the text become tappable links.
		msg.setAutoLinkMask(Linkify.WEB_URLS);
		msg.setText(message);
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(msg);

	    AlertDialog.Builder dialog = new AlertDialog.Builder(context);
	    dialog.setIcon(R.drawable.icon);
		dialog.setView(scrollView);
		dialog.setPositiveButton("閉じる", new DialogInterface.OnClickListener(){
    		public void onClick(DialogInterface dialog, int whichButton){
    			// Closing by button or by cancel both clear visible.
    			visible = false;
            }
            });
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
           public void onCancel(DialogInterface dialog) {
        	   visible = false;
           }
   		});
	    dialog.setCancelable(true);
	    AlertDialog com = dialog.create();
		com.show();
	}

	/**
	 * インフォメーションダイアログを表示
	 */
	private void showInformationDialog() {
		String ver;
		String title = context.getString(R.string.app_name);
		TextView msg = new TextView(context);
		msg.setAutoLinkMask(Linkify.WEB_URLS);
		try {
			// Reads the app's versionName from the PackageManager; if the package lookup throws
			// NameNotFoundException, the catch shows the information message without a version
			// line.
			ver = context.getPackageManager().
						getPackageInfo(context.getPackageName(), 0).versionName;
			// getInformationMessage returns a string resource id, resolved through
			// context.getString.
			String informationMessage = context.getString(((Avg)context).getInformationMessage());
			msg.setText(informationMessage + "\n" + "　Version：" + ver);
		} catch (PackageManager.NameNotFoundException e) {
			msg.setText(context.getString(((Avg)context).getInformationMessage()));
		}
		ScrollView scrollView = new ScrollView(context);
		scrollView.addView(msg);
		
    	AlertDialog.Builder builder = new AlertDialog.Builder(context);
	    builder.setIcon(R.drawable.icon);
    	builder.setTitle(title);
	    builder.setView(scrollView);
	    // Both the close button and cancel clear visible, ending the state that isDialog preserved
	    // when the item was chosen.
	    builder.setPositiveButton(R.string.infomation_dialog_close, new DialogInterface.OnClickListener(){
	    	public void onClick(DialogInterface dialog, int whichButton){
				visible = false;
	        }
	        });
	    builder.setOnCancelListener(new DialogInterface.OnCancelListener(){
	    	public void onCancel(DialogInterface dialog) {
				visible = false;
	        }
		});
	    builder.setCancelable(true);
    	AlertDialog ad = builder.create();
    	ad.show();
	}
}
