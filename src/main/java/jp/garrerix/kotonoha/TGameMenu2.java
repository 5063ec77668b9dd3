/*
 * Builds and runs an in-game pop-up menu for the Avg activity: a list of MenuData items in a
 * GridView that slides up from the bottom of the given parent view. The constructor creates the
 * items once, and MenuAdapter owns the overlay views. Each prepareShowMenu call recomputes which
 * items are visible and enabled from the activity's phase and open sub-screens, then starts the
 * slide-in animation. A tap goes from MenuAdapter's click listener to menuItemSelected, which
 * opens save/load, settings, confirmation dialogs or other screens, and then the menu hides. The
 * visible and isDialog flags keep the menu counted as open while a dialog launched from it is
 * still up.
 */
package jp.garrerix.kotonoha;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.net.Uri;
import android.os.Build;
import android.text.Html;
import android.text.TextUtils;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TGameMenu2 {
	/**
	 * Cast to Avg throughout, so the constructor must be given an Avg instance; any other Context
	 * fails with ClassCastException at the first cast.
	 */
	private Context context;
	/**
	 * True from prepareShowMenu until the menu closes. If a dialog was opened from the menu, it
	 * stays true until that dialog is answered or cancelled. menuItemSelected ignores taps while
	 * it is false.
	 */
	private boolean visible;
	/**
	 * Set just before the return-to-title or information dialog opens. menuClosed, which runs when
	 * the hide animation starts, then leaves visible set and clears this flag again.
	 */
	private boolean isDialog;
	private ViewGroup parent;

	/**
	 * Ids stored in each MenuData. menuItemSelected switches on the int MenuID constants below, so
	 * each pair must keep the same number.
	 */
	static final private long MenuAdapterIDSave = 1;
	static final private long MenuAdapterIDLoad = 2;
	static final private long MenuAdapterIDConfig = 3;
	static final private long MenuAdapterIDTitle = 4;
	static final private long MenuAdapterIDCheckVersion = 5;
	static final private long MenuAdapterIDDeleteData = 6;
	static final private long MenuAdapterIDHelp = 7;
	static final private long MenuAdapterIDInformation = 8;
	static final private long MenuAdapterIDDebug = 9;
	static final private long MenuAdapterIDScreenShot = 10;
	static final private long MenuAdapterIDTwitter = 11;

	/**
	 * Int copies used as case labels, since a Java switch cannot take a long.
	 */
	static final private int MenuIDSave = 1;
	static final private int MenuIDLoad = 2;
	static final private int MenuIDConfig = 3;
	static final private int MenuIDTitle = 4;
	static final private int MenuIDCheckVersion = 5;
	static final private int MenuIDDeleteData = 6;
	static final private int MenuIDHelp = 7;
	static final private int MenuIDInformation = 8;
	static final private int MenuIDDebug = 9;
	
	static final private int MenuIDScreenShot = 10;
	
	static final private int MenuIDTwitter = 11;

	private MenuAdapter menuAdapter;

	/**
	 * Kept so prepareShowMenu can toggle each item. menuTwitter and menuDebug stay null unless the
	 * Twitter setting or the debug flag was on at construction.
	 */
	MenuData menuSave, menuLoad, menuSetting, menuTwitter, menuReturn, menuCheck, menuDelete, menuHelp, menuInfo, menuDebug;

	public TGameMenu2(Context context, ViewGroup viewGroup) {
		this.context = context;
		this.parent = viewGroup;
		
		// The adapter is built first because it attaches the hidden overlay to parent, and every
		// addItem below needs it.
		menuAdapter = new MenuAdapter(parent);

		// Items are added in display order. The grid lists only the visible ones, in this order,
		// left to right and then down.
		menuSave = new MenuData(MenuAdapterIDSave, R.drawable.menu_save, "セーブ");
		menuAdapter.addItem(menuSave);

		menuLoad = new MenuData(MenuAdapterIDLoad, R.drawable.menu_load, "ロード");
		menuAdapter.addItem(menuLoad);

		menuSetting = new MenuData(MenuAdapterIDConfig, R.drawable.menu_setting, "環境設定");
		menuAdapter.addItem(menuSetting);

		// The Twitter item exists only when TwitterUse is set here. Every later use of menuTwitter
		// is guarded by the same setting, which avoids touching a null field.
		if(((Avg)context).settings.TwitterUse){
			menuTwitter = new MenuData(MenuAdapterIDTwitter, R.drawable.menu_twitter, "twitterでつぶやく");
			menuAdapter.addItem(menuTwitter);
		}
		
		menuReturn = new MenuData(MenuAdapterIDTitle, R.drawable.menu_return, "タイトルに戻る");
		menuAdapter.addItem(menuReturn);

		menuCheck = new MenuData(MenuAdapterIDCheckVersion, R.drawable.menu_check, "バージョンチェック");
		menuAdapter.addItem(menuCheck);

		menuDelete = new MenuData(MenuAdapterIDDeleteData, R.drawable.menu_delete, "データ削除");
		menuAdapter.addItem(menuDelete);

		menuHelp = new MenuData(MenuAdapterIDHelp, R.drawable.menu_help, "ヘルプ");
		menuAdapter.addItem(menuHelp);

		menuInfo = new MenuData(MenuAdapterIDInformation, R.drawable.menu_info, "バージョン情報 ");
		menuAdapter.addItem(menuInfo);

		if(((Avg)context).debugFlag){
			menuDebug = new MenuData(MenuAdapterIDDebug, R.drawable.menu_debug, "debug");
			menuAdapter.addItem(menuDebug);
		}
	}

	/**
	 * Returns false without change while the menu is sliding in or shown. During the hide
	 * animation isShow is false, so the menu can be reopened then.
	 */
	public boolean showMenu() {
		if (menuAdapter.isShow()) {
			return false;
		}
		prepareShowMenu();
		return true;
	}

	/**
	 * Starts the slide-out only if the menu is sliding in or shown, and reports whether it did.
	 */
	public boolean hideMenu() {
		if (menuAdapter.isShow()) {
			menuAdapter.hide();
			return true;
		}
		return false;
	}

	public boolean isShow() {
		return menuAdapter.isShow();
	}

	/**
	 * Recomputes visibility and enable state on every opening. The blocks run in order and later
	 * ones override earlier ones, so memory mode disables Save after the phase test, and the
	 * last two blocks hide the main items whatever came before.
	 */
	public void prepareShowMenu() {
		// Resets the main items to visible because the blocks below may have hidden them on the
		// previous opening. Help, Information and Debug are never toggled here, so they keep the
		// visible state set in MenuData's constructor.
		menuSave.setVisible(true);
		menuLoad.setVisible(true);
		menuSetting.setVisible(true);
		menuReturn.setVisible(true);
		if(((Avg)context).settings.TwitterUse){
			menuTwitter.setVisible(true);
		}
		
		int phase = ((Avg)context).getPhase();

		// Save is enabled only in these phases; the memory-mode block below can still disable it.
		if(phase == TStatus.PScriptTick || phase == TStatus.PSelectTick || (phase >= TStatus.PWaitStart && phase <= TStatus.PWaitLast)){
			menuSave.setEnable(true);
		}else{
			menuSave.setEnable(false);
		}

		// Version check and data deletion appear only on the title screen with none of the config,
		// CG, BGM or memory-mode screens showing; a null screen counts as not showing. Both items
		// are greyed out while tDownloadFiles2 is busy.
		if (phase == TStatus.PTitleTick && (((Avg)context).tconfig==null || ((Avg)context).tconfig.getVisible()==false)
				&& (((Avg)context).tcgmode==null || ((Avg)context).tcgmode.getVisible()==false)
				&& (((Avg)context).tbgmmode==null || ((Avg)context).tbgmmode.getVisibility()==false)
				&& (((Avg)context).tmemorymode==null || ((Avg)context).tmemorymode.getVisibility()==false)) {
			menuCheck.setVisible(true);
			menuDelete.setVisible(true);
			menuCheck.setEnable(!((Avg)context).tDownloadFiles2.isBusy());
			menuDelete.setEnable(!((Avg)context).tDownloadFiles2.isBusy());
		} else {
			menuCheck.setVisible(false);
			menuDelete.setVisible(false);
		}
		// The return item's text is stored in MenuData and persists, so it is set in both
		// branches. Memory mode also turns Save and Load off regardless of the phase test above.
		if(!((Avg)context).isMemorymodeFlag()){
			menuLoad.setEnable(true);
			menuReturn.setText("タイトルに戻る");
		}else{
			menuSave.setEnable(false);
			menuLoad.setEnable(false);
			menuReturn.setText("回想メニューに戻る");
		}
		// Hides the main items when the game menu is disabled, the log, config or save/load
		// overlay is showing, or tHttp is busy. Disabled items stay as greyed cells, but hidden
		// items take no grid cell at all.
		if(!((Avg)context).isGameMenuEnabled() ||
		   ((Avg)context).tlog.getVisible()==true ||
		   (((Avg)context).tconfig!=null && ((Avg)context).tconfig.getVisible()==true) ||
		   (((Avg)context).tSaveLoad!=null && ((Avg)context).tSaveLoad.getVisible()==true) ||
		   (((Avg)context).tHttp!=null && ((Avg)context).tHttp.isBusy())
		){
			menuSave.setVisible(false);
			menuLoad.setVisible(false);
			menuSetting.setVisible(false);
			menuReturn.setVisible(false);
			if(((Avg)context).settings.TwitterUse){
				menuTwitter.setVisible(false);
			}
		}
		// An open Twitter view also hides the main items, including the Twitter entry itself.
		if(((Avg)context).settings.TwitterUse && ((Avg)context).tTwitterView.getVisible()){
			menuSave.setVisible(false);
			menuLoad.setVisible(false);
			menuSetting.setVisible(false);
			menuReturn.setVisible(false);
			menuTwitter.setVisible(false);
		}
		// Marks the menu open for menuItemSelected and clears any dialog flag left from earlier,
		// before the overlay starts animating in.
		visible = true;
		isDialog = false;
		menuAdapter.show(parent);
	}

	/**
	 * Runs the action for a tapped item; MenuAdapter's item listener calls it and then hides the
	 * menu. Returns false at once if the menu is already marked closed. Otherwise it returns true
	 * for most items, and false for Help, Information and any id with no case.
	 */
	public boolean menuItemSelected(MenuData menudata) {
		if (!visible) {
			return false;
		}
		// getItemID narrows the long menu id to int; ids 1 to 11 fit without change.
		switch (menudata.getItemID()) {
		// セーブ
		case MenuIDSave:
			((Avg)context).tSaveLoad.showSave(((Avg)context).getPhase());
			return true;
			// ロード
		case MenuIDLoad:
			((Avg)context).tSaveLoad.showLoad(((Avg)context).getPhase());
			return true;
			// 環境設定
		case MenuIDConfig:
			((Avg)context).tconfig.show();
			return true;
			// タイトルに戻る
		case MenuIDTitle:
			// Set before the listener's hide runs, so menuClosed keeps visible true until one of
			// the dialog's buttons or its cancel clears it.
			isDialog = true;
			showReturnTitleDialog();
			return true;
			// バージョンチェック
		case MenuIDCheckVersion:
			// Starts a check only when no download is running; prepareShowMenu also greys the item
			// out in that case.
			if(!((Avg)context).tDownloadFiles2.isBusy()){
				((Avg)context).tDownloadFiles2.start(true);
			}
			return true;
			// データ削除
		case MenuIDDeleteData: {
			// Three steps: choose scenario or save data, confirm, then a notice that the app will
			// exit. Each 取消 button or cancel along the way sets the phase back to PTitleTick.
			AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

			alertDialogBuilder.setMessage("削除するデータを選んでください");
			alertDialogBuilder.setPositiveButton("シナリオデータ",  new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setMessage("シナリオデータを削除します\n(セーブデータは削除されません)\nよろしいですか？");
					alertDialogBuilder.setPositiveButton("実行", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							((Avg)context).tstorage.rmgamedata();
							// ダイアログの設定
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

							// Once rmgamedata has run, the app ends through avgFinish whether this
							// notice is confirmed or dismissed.
							alertDialogBuilder.setMessage("削除しました\n\nアプリを終了します");
							alertDialogBuilder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									((Avg)context).avgFinish();
								}
							});
							alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(final DialogInterface dialog) {
									((Avg)context).avgFinish();
								}
							});
							alertDialogBuilder.setCancelable(true);
							final AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();
						}
					});
					alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							((Avg)context).setPhase(TStatus.PTitleTick);
						}
					});
					alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(final DialogInterface dialog) {
							((Avg)context).setPhase(TStatus.PTitleTick);
						}
					});
					alertDialogBuilder.setCancelable(true);
					final AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			});
			alertDialogBuilder.setNeutralButton("セーブデータ", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
					alertDialogBuilder.setMessage("全てのセーブデータを削除します\nよろしいですか？");
					alertDialogBuilder.setPositiveButton("実行", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							((Avg)context).tstorage.rmsavedir();
							((Avg)context).notSaveFinish=true;
							// ダイアログの設定
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);

							// Reached after rmsavedir has run and notSaveFinish is set. As with
							// scenario data, both the button and a cancel end the app through
							// avgFinish.
							alertDialogBuilder.setMessage("削除しました\n\nアプリを終了します");
							alertDialogBuilder.setPositiveButton("終了", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									((Avg)context).avgFinish();
								}
							});
							alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(final DialogInterface dialog) {
									((Avg)context).avgFinish();
								}
							});
							alertDialogBuilder.setCancelable(true);
							final AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();
						}
					});
					alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							((Avg)context).setPhase(TStatus.PTitleTick);
						}
					});
					alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
						public void onCancel(final DialogInterface dialog) {
							((Avg)context).setPhase(TStatus.PTitleTick);
						}
					});
					alertDialogBuilder.setCancelable(true);
					final AlertDialog alertDialog = alertDialogBuilder.create();
					alertDialog.show();
				}
			});
			alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					((Avg)context).setPhase(TStatus.PTitleTick);
				}
			});
			alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(final DialogInterface dialog) {
					((Avg)context).setPhase(TStatus.PTitleTick);
				}
			});
			alertDialogBuilder.setCancelable(true);
			final AlertDialog alertDialog = alertDialogBuilder.create();
			// show does not block, so the setPhase(-1) that follows runs while the chooser is
			// open. Each 取消 or cancel path restores PTitleTick, the only phase in which this item
			// is shown.
			alertDialog.show();
			((Avg)context).setPhase(-1);
			return true;
		}
			// ヘルプ
		case MenuIDHelp: {
			// Opens helpURL through an ACTION_VIEW intent. FLAG_ACTIVITY_NEW_TASK starts it as a
			// new task. isDialog is left false, so menuClosed marks the menu closed.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(((Avg)context).settings.helpURL));
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			((Avg)context).startActivity(intent);
			return false;
		}
			// バージョン情報
		case MenuIDInformation: {
			// Same pattern as the return-to-title case: isDialog keeps visible set until the
			// information dialog closes.
			isDialog = true;
			showInformationDialog();
			return false;
		}
		case MenuIDDebug:{
			((Avg)context).tDebug.show();
			return true;
		}
		case MenuIDScreenShot:{
			((Avg)context).tScreenShot.get();
			return true;
		}
		case MenuIDTwitter:{
			((Avg)context).tTwitterView.showTwitterView();
			return true;
		}
		}
		return false;
	}

	/**
	 * Called from the hide animation's start listener. Clears visible unless a dialog was just
	 * opened from the menu, and always resets isDialog so the next close behaves normally.
	 */
	public void menuClosed() {
		if (!isDialog) {
			visible = false;
		}
		isDialog = false;
	}

	public boolean getVisibility() {
		return visible;
	}
	/**
	 * Marks the menu closed without touching the overlay views or the adapter's animation state.
	 */
	public void Invisible(){
		visible = false;
	}

	/**
	 * Confirms leaving the game. In memory mode the message and target phase switch to the memory
	 * menu. Yes sets the phase, calls cleanScript and starts a "fade" wipe on tCanvasDelta. Every
	 * exit, including cancel, clears visible.
	 */
	private void showReturnTitleDialog() {
		final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		if(!((Avg)context).isMemorymodeFlag()){
			dialog.setMessage("タイトルに戻りますか");
		}else{
			dialog.setMessage("回想メニューに戻りますか");
		}
		dialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				if(!((Avg)context).isMemorymodeFlag()){
					((Avg)context).setPhase(TStatus.PTitleStart);
				}else{
					((Avg)context).setPhase(TStatus.PTitleMemoryModeReturn);
				}
				((Avg)context).cleanScript();
				((Avg)context).tCanvasDelta.setWipe("fade",1000);
				visible = false;
			}
		});
		dialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int id) {
				visible = false;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface dialog) {
				visible = false;
			}
		});
		dialog.setCancelable(true);
		dialog.create().show();
	}

	private void showHelpDialog() {
		String text = "";
		CharSequence charSeq;
		final List<String> txtLines = ((Avg)context).tstorage.loadText("help");
		for (int i = 0; i < txtLines.size(); i++) {
			text += txtLines.get(i);
		}

		charSeq = Html.fromHtml(text, new Html.ImageGetter() {
			@Override
			public Drawable getDrawable(final String source) {
				final int id = context.getResources().getIdentifier(source , "drawable", context.getPackageName());
				final Drawable d = context.getResources().getDrawable(id);
				final int w = d.getIntrinsicWidth();
				final int h = d.getIntrinsicHeight();
				d.setBounds(0, 0, w, h);

				return d;
			}
		}, null);

		final TextView tv = new TextView(context);
		tv.setAutoLinkMask(Linkify.WEB_URLS);
		tv.setText(charSeq);

		final ScrollView sv = new ScrollView(context);
		sv.addView(tv);

		final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setIcon(R.drawable.icon);
		dialog.setView(sv);
		dialog.setPositiveButton("閉じる", new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				visible = false;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface dialog) {
				visible = false;
			}
		});
		dialog.setCancelable(true);
		dialog.create().show();
	}

	/**
	 * Shows the app name as title and Avg's information message, followed by the installed
	 * package's versionName.
	 */
	private void showInformationDialog() {
		final String title = context.getString(R.string.app_name);
		final TextView tv = new TextView(context);
		tv.setAutoLinkMask(Linkify.WEB_URLS);
		String str = "";
		// If the package lookup throws NameNotFoundException, the message is shown without the
		// version line.
		try {
			str = context.getString(((Avg)context).getInformationMessage())
					+ "\n　Version：" + context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (final PackageManager.NameNotFoundException e) {
			str = context.getString(((Avg)context).getInformationMessage());
		}
		tv.setText(str);

		final ScrollView sv = new ScrollView(context);
		sv.addView(tv);

		final AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(title);
		dialog.setView(sv);
		dialog.setPositiveButton(R.string.infomation_dialog_close, new DialogInterface.OnClickListener() {
			public void onClick(final DialogInterface dialog, final int which) {
				visible = false;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(final DialogInterface dialog) {
				visible = false;
			}
		});
		dialog.setCancelable(true);
		dialog.create().show();
	}

	// メニュークラス
	public class MenuData {
		/**
		 * menuId is what getMenu searches for and what the grid reports as the item id.
		 * MenuAdapter reads visible and enable every time it counts or binds items.
		 */
		long menuId;
		String text;
		Drawable icon;
		boolean visible;
		boolean enable;

		/**
		 * Each item starts visible and enabled; prepareShowMenu changes these flags before each
		 * opening.
		 */
		public MenuData(long id, int resid, String txt) {
			menuId = id;
			setIcon(resid);
			text = txt;
			visible = true;
			enable = true;
		}
		public void setVisible(boolean v) {
			visible = v;
		}
		public boolean isVisible() {
			return visible;
		}
		public void setEnable(boolean e) {
			enable = e;
		}
		public boolean isEnable() {
			return enable;
		}
		public long getMenuID() {
			return menuId;
		}
		/**
		 * Narrowed to int so menuItemSelected can switch on it.
		 */
		public int getItemID() {
			return (int) menuId;
		}
		public String getText() {
			return text;
		}
		public Drawable getIcon() {
			return icon;
		}
		/**
		 * A resource id of 0 leaves the icon null; getView then draws the text with no top image.
		 */
		public void setIcon(int resid) {
			icon = null;
			if (resid != 0) {
				icon = context.getResources().getDrawable(resid);
			}
		}
		public void setText(String txt) {
			text = txt;
		}
	}

	/**
	 * Owns the overlay views and the item list, and maps grid positions to visible items only:
	 * position n is the n-th visible item, with hidden ones skipped. state moves NONE, SHOWANIME,
	 * SHOW, HIDEANIME and back to NONE through the animation listeners set in show and hide.
	 */
	private class MenuAdapter extends BaseAdapter {
		/**
		 * Colour constants are ARGB ints; the enabled and disabled pairs are chosen per item in
		 * getView.
		 */
		private final static int MENU_BG_COLOR = 0x60606060;

		private final static int DISABLE_ICON_ALPHA = 80;
		private final static int ENABLE_ICON_ALPHA = 255;
		private final static int DISABLE_TEXT_COLOR = 0x807F7F7F;
		private final static int ENABLE_TEXT_COLOR = 0xFFFFFFFF;
		private final static int SELECTOR_PRESSED_COLOR = 0x80A0A0A0;

		private final static float TEXT_SIZE = 14f;

		private List<MenuData> list = new ArrayList<MenuData>();

		FrameLayout menuview;
		FrameLayout gvlayout;
		GridView gridView;

		/**
		 * HIDE and NONE share the value 0. isShow and hide test state > 0, so only the slide-in
		 * and shown states count as showing.
		 */
		static final int MENU_STATE_HIDEANIME = -1;
		static final int MENU_STATE_HIDE = 0;
		static final int MENU_STATE_NONE = 0;
		static final int MENU_STATE_SHOWANIME = 1;
		static final int MENU_STATE_SHOW = 2;
		int state = MENU_STATE_NONE;

		/**
		 * menuview fills the parent, so a tap anywhere outside the grid lands here. It closes the
		 * menu only once it is fully shown, not while it is sliding in.
		 */
		private final View.OnClickListener menuViewOnClickListener = new View.OnClickListener() {
			public void onClick(View view) {
				if (state == MENU_STATE_SHOW) {
					hide();
				}
			}
		};

		/**
		 * id is the value from getItemId, which is the MenuData's menuId, so getMenu finds the
		 * tapped item by id. Taps are ignored until the slide-in finishes. Disabled items are not
		 * clickable because isEnabled reports false for them.
		 */
		private final AdapterView.OnItemClickListener onMenuItemClickListener = new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				MenuData selected = getMenu(id);
				if (state == MENU_STATE_SHOW) {
					LogUtil.log("on click menu");
					if (selected != null) {
						LogUtil.log("selector=" + selected.getText());
						menuItemSelected(selected);
					}
					hide();
				}
			}
		};

		public MenuAdapter(ViewGroup parent) {
			// 最初に非表示にしておく
			menuview = new FrameLayout(context);
			// Transparent, full-size and initially GONE. It catches outside taps and holds the
			// panel that actually animates.
			menuview.setBackgroundColor(0);
			menuview.setVisibility(View.GONE);
			menuview.setOnClickListener(menuViewOnClickListener);
			parent.addView(menuview, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

			// 重ねて表示するフレームレイアウト
			gvlayout = new FrameLayout(context);
			gvlayout.setBackgroundResource(R.drawable.menu_bg);
			gvlayout.setVisibility(View.GONE);
			// The panel is anchored to the bottom of the overlay; the show and hide translations
			// move it by its own height.
			menuview.addView(gvlayout, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM));

			// グリッドビュー
			gridView = new GridView(context);
			gridView.setVisibility(View.GONE);
			gvlayout.addView(gridView, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT, Gravity.CENTER));

			// Only the pressed state gets a drawable, so the selector shows a grey rectangle while
			// a cell is held and nothing otherwise.
			StateListDrawable selector = new StateListDrawable();

			GradientDrawable pressed = new GradientDrawable();
			pressed.setShape(GradientDrawable.RECTANGLE);
			pressed.setColor(SELECTOR_PRESSED_COLOR);
			selector.addState(new int[]{android.R.attr.state_pressed}, pressed);
			gridView.setAdapter(this);
			// Placeholder column count; show replaces it with getNumColumns for the current
			// visible count.
			gridView.setNumColumns(1);
			gridView.setSelector(selector);
			gridView.setStretchMode(GridView.STRETCH_COLUMN_WIDTH);
			gridView.setVerticalSpacing(2);
			gridView.setHorizontalSpacing(2);
			gridView.setOnItemClickListener(onMenuItemClickListener);

			gridView.setCacheColorHint(Color.TRANSPARENT);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView tv;
			final MenuData item = (MenuData) getItem(position);
			// Recycled views already carry the fixed styling, so only the per-item parts below are
			// rebound.
			if (convertView == null) {
				tv = new TextView(context);
				tv.setWidth(LayoutParams.WRAP_CONTENT);
				tv.setHeight(LayoutParams.WRAP_CONTENT);
				tv.setGravity(Gravity.CENTER);

				tv.setSingleLine(true);
				tv.setEllipsize(TextUtils.TruncateAt.END);
				tv.setBackgroundColor(MENU_BG_COLOR);
				tv.setTextSize(TypedValue.COMPLEX_UNIT_DIP, TEXT_SIZE);
				convertView = tv;
			} else {
				tv = (TextView) convertView;
			}
			int drawablePadding;
			int padding;
			if (item != null) {
				final Drawable icon = item.getIcon();
				// Colour and icon alpha are set on every bind because views are recycled and the
				// enable state can change between openings. mutate stops the alpha change from
				// affecting other users of the same drawable.
				if (item.isEnable()) {
					tv.setTextColor(ENABLE_TEXT_COLOR);
					tv.setHighlightColor(ENABLE_TEXT_COLOR);
					if (icon != null) {
						icon.mutate().setAlpha(ENABLE_ICON_ALPHA);
						// setCompoundDrawables draws nothing for a drawable without bounds, hence
						// the explicit intrinsic size.
						icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
					}
				} else {
					tv.setTextColor(DISABLE_TEXT_COLOR);
					tv.setHighlightColor(DISABLE_TEXT_COLOR);
					if (icon != null) {
						icon.mutate().setAlpha(DISABLE_ICON_ALPHA);
						icon.setBounds(0, 0, icon.getIntrinsicWidth(), icon.getIntrinsicHeight());
					}
				}
				tv.setCompoundDrawables(null, icon, null, null);
				// Converts dp to pixels and rounds by adding 0.5 before truncating. At density
				// 1.5, 6dp gives 9.0 + 0.5, so 9 px; 2dp gives 3 px.
				drawablePadding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 6f, context.getResources()
						.getDisplayMetrics()) + 0.5f);
				padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, context.getResources().getDisplayMetrics()) + 0.5f);
				tv.setCompoundDrawablePadding(drawablePadding);

				tv.setText(item.getText());
				tv.setPadding(padding, drawablePadding, padding, padding);
			} else {
				// Reached when getItem found no visible item for the position; a blank grey cell
				// with a full-width space keeps the layout.
				tv.setCompoundDrawables(null, null, null, null);
				drawablePadding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 24f, context.getResources()
						.getDisplayMetrics()) + 0.5f);
				padding = (int) (TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 2f, context.getResources().getDisplayMetrics()) + 0.5f);
				tv.setCompoundDrawablePadding(drawablePadding);
				tv.setTextColor(DISABLE_TEXT_COLOR);
				tv.setHighlightColor(DISABLE_TEXT_COLOR);
				tv.setText("　"); // 全角スペース
				tv.setPadding(padding, drawablePadding, padding, padding);
			}
			return convertView;
		}

		@Override
		public int getCount() {
			// The grid sees only visible items, so hidden ones leave no gap.
			return getVisibleCount();
		}

		@Override
		public Object getItem(int position) {
			// An out-of-range position makes getVisibleItemPosition return -1. list.get then
			// throws, and the catch turns that into null.
			Object ret = null;
			try {
				ret = list.get(getVisibleItemPosition(position));
			} catch (Exception e) {
			}
			return ret;
		}

		@Override
		public long getItemId(int position) {
			return getMenuId(position);
		}

		@Override
		public boolean isEnabled(int position) {
			boolean ret = false;
			try {
				ret = list.get(getVisibleItemPosition(position)).isEnable();
			} catch (Exception e) {
			}
			return ret;
		}

		/**
		 * Maps a grid position to a list index by counting visible items. Example with visible
		 * flags [true, false, true] and position 1: i=0 makes count 0, i=1 leaves it 0, i=2 makes
		 * it 1, so 2 is returned. Returns -1 if fewer items are visible.
		 */
		public int getVisibleItemPosition(int position) {
			int count = -1;
			int i;
			for (i = 0; i < list.size(); i++) {
				if (list.get(i).isVisible()) {
					count++;
				}
				if (position == count) {
					return i;
				}
			}
			return -1;
		}

		public int getVisibleCount() {
			int count = 0;
			for (int i = 0; i < list.size(); i++) {
				if (list.get(i).isVisible()) {
					count++;
				}
			}
			return count;
		}

		/**
		 * 表示されているメニュー数に合わせて1行に表示するアイコン数を返す。
		 */
		public int getNumColumns() {
			// The column count is looked up by visible-item count. Example: 9 visible items give 5
			// columns (rows of 5 and 4), and 7 give 4. From 16 items upward the index is past the
			// table, and the default of 6 stays.
			final int num = getVisibleCount();
			int ret = 6;
			try {
				ret = new int[]{
						1, 1, 2, 3, 4, 5, 3, 4, 4, 5, 5, 4, 4, 5, 5, 5
				}[num];
			} catch (final ArrayIndexOutOfBoundsException e) {
			} catch (final Exception e) {
				ret = 1;
			}
			return ret;
		}

		/**
		 * Returns -1 when the position has no visible item, because the failed list.get is caught.
		 */
		public long getMenuId(int position) {
			long ret = -1;
			try {
				ret = list.get(getVisibleItemPosition(position)).getMenuID();
			} catch (Exception e) {
			}
			return ret;
		}

		/**
		 * Linear search by id, returning the first match or null.
		 */
		public MenuData getMenu(long id) {
			int i;
			for (i = 0; i < list.size(); i++) {
				if (list.get(i).getMenuID() == id) {
					return list.get(i);
				}
			}
			return null;
		}

		public void addItem(MenuData item) {
			list.add(item);
			notifyDataSetChanged();
		}
		/**
		 * Removes only the first item with that id; the view is refreshed even when nothing
		 * matched.
		 */
		public void removeItem(long id) {
			int i;
			for (i = 0; i < list.size(); i++) {
				if (list.get(i).getMenuID() == id) {
					list.remove(i);
					break;
				}
			}
			notifyDataSetChanged();
		}
		public void clearItem() {
			list.clear();
			notifyDataSetChanged();
		}

		public GridView getGridView() {
			return gridView;
		}

		/**
		 * Sets the column count and refreshes the grid before animating, because prepareShowMenu
		 * has just changed visibility and enable flags.
		 */
		public void show(ViewGroup parent) {
			gridView.setNumColumns(getNumColumns());
			notifyDataSetChanged();
			// When reopened during a slide-out, the old out animation is reset before the new in
			// animation is attached.
			if (state == MENU_STATE_HIDEANIME) {
				if (outanime != null) {
					outanime.reset();
				}
			}
			// Slides the panel up from one own-height below its place to its place, while fading
			// it in; the whole set runs 200 ms and holds its end state.
			final TranslateAnimation translate = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 0,
					Animation.RELATIVE_TO_SELF, 1,
					Animation.RELATIVE_TO_SELF, 0);
			final AlphaAnimation alpha = new AlphaAnimation(0, 1);
			inanime = new AnimationSet(false);
			inanime.addAnimation(translate);
			inanime.addAnimation(alpha);
			inanime.setDuration(200);
			inanime.setFillAfter(true);
			inanime.setFillEnabled(true);
			alpha.setInterpolator(new AccelerateInterpolator());
			alpha.setDuration(100);
			final AnimationListener listener = new AnimationListener(){
				public void onAnimationStart(Animation animation){
					gvlayout.setVisibility(View.VISIBLE);
					gridView.setVisibility(View.VISIBLE);
					state = MENU_STATE_SHOWANIME;
					LogUtil.log("menu state=" + state);
				}
				public void onAnimationRepeat(Animation animation){}
				public void onAnimationEnd(Animation animation){
					state = MENU_STATE_SHOW;
					LogUtil.log("menu state=" + state);
				}

			};
			// The panel starts INVISIBLE and the grid GONE. The start listener makes them visible
			// once the attached animation begins drawing, then sets SHOWANIME; the end listener
			// sets SHOW.
			gridView.setVisibility(View.GONE);
			inanime.setAnimationListener(listener);
			menuview.setVisibility(View.VISIBLE);
			gvlayout.setVisibility(View.INVISIBLE);

			gvlayout.setAnimation(inanime);
			menuview.bringToFront();
			// Before KitKat, bringToFront needs the parent to re-layout and redraw for the new
			// order to take effect.
			if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT){
				parent.requestLayout();
				parent.invalidate();
			}
		}
		AnimationSet inanime;
		AnimationSet outanime;

		/**
		 * Acts only from SHOWANIME or SHOW. It clears the grid selection, cancels a slide-in still
		 * running, then slides the panel down while fading it out. The start listener sets
		 * HIDEANIME and calls menuClosed; the end listener hides all three views and returns to
		 * NONE.
		 */
		public void hide() {
			if (state > MENU_STATE_NONE) {
				gridView.setSelection(AdapterView.INVALID_POSITION);
				gridView.invalidateViews();
				if (state == MENU_STATE_SHOWANIME) {
					if (inanime != null) {
						inanime.reset();
					}
				}
				final TranslateAnimation translate = new TranslateAnimation(
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 0,
						Animation.RELATIVE_TO_SELF, 1);
				final AlphaAnimation alpha = new AlphaAnimation(1, 0);

				outanime = new AnimationSet(false);
				outanime.addAnimation(translate);
				outanime.addAnimation(alpha);
				outanime.setDuration(200);
				outanime.setFillAfter(true);
				outanime.setFillEnabled(true);
				alpha.setInterpolator(new AccelerateInterpolator());
				alpha.setDuration(100);
				final AnimationListener listener = new AnimationListener(){
					public void onAnimationStart(Animation animation){
						LogUtil.log("menu state=" + state);
						state = MENU_STATE_HIDEANIME;
						menuClosed();
					}
					public void onAnimationRepeat(Animation animation){}
					public void onAnimationEnd(Animation animation){
						gvlayout.setVisibility(View.GONE);
						gridView.setVisibility(View.GONE);
						menuview.setVisibility(View.GONE);
						state = MENU_STATE_NONE;
						LogUtil.log("menu state=" + state);
					}
				};
				outanime.setAnimationListener(listener);

				gvlayout.startAnimation(outanime);
			}
		}

		/**
		 * False during the slide-out, which is why showMenu may reopen the menu while it is still
		 * animating away.
		 */
		public boolean isShow() {
			return state > MENU_STATE_NONE;
		}

		public int getState() {
			return state;
		}
	}
}
