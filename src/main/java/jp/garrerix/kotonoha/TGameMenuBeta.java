/*
 * Drives a side menu that slides in from the left edge over the game screen. The menu is a
 * FrameLayout added to avg.frameLayout and holds a ListView of captions. While hidden, the
 * container sits at a negative left margin so only a thin strip stays on screen. A touch on that
 * strip, when canShow() allows it, rebuilds the items with setMenu() and lets the player drag the
 * panel out; show() and hide() slide it with fixed-length animations. The mode field tracks
 * hidden, dragging, sliding in, shown and sliding out, and animation-end callbacks move it to
 * ModeShow or ModeHide.
 */
package jp.garrerix.kotonoha;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.drawable.PaintDrawable;
import android.net.Uri;
import android.os.Handler;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TGameMenuBeta {
	// ********************************************************
	// 定数
	// ********************************************************
	//モード
	private static final int ModeHide		= 0;	//表示されていない
	/**
	 * Only ModeHide counts as idle for isBusy(). The list reacts to taps only in ModeShow, and the
	 * container's touch listener tracks a drag only in ModeMove.
	 */
	private static final int ModeMove		= 1;	//移動中(non Avgスレッド)
	private static final int ModeShowMove	= 2;	//表示中(ホントは移動中)(Avgスレッド)
	private static final int ModeShow		= 3;	//表示中(non Avgスレッド)
	private static final int ModeHideMove	= 4;	//移動中(Avgスレッド)

	//レイアウト
	private static final int MenuHeight = 9;
	/**
	 * MenuWidth divides the canvas width to give the panel width, and TouchWidth divides that
	 * width again to give the strip left showing while hidden; with a 960-pixel canvas the panel
	 * is 240 wide and the strip 30.
	 */
	private static final int MenuWidth	= 4;
	private static final int TouchWidth = 8;

	//項目
	private static final int MenuIDSave 				= 0;
	/**
	 * Each MenuItem stores one of these IDs and onItemClick switches on it; list order comes from
	 * setMenu, not from these values.
	 */
	private static final int MenuIDLoad 			= 1;
	private static final int MenuIDConfig 			= 2;
	private static final int MenuIDTitle 			= 3;
	private static final int MenuIDCheckVersion 	= 4;
	private static final int MenuIDDeleteData 		= 5;
	private static final int MenuIDHelp 			= 6;
	private static final int MenuIDInformation 	= 7;
	private static final int MenuIDDebug 			= 8;
	private static final int MenuIDScreenShot 		= 9;
	private static final int MenuIDTwitter		 	= 10;
	private static final int MenuIDClose 			= 11;

	//項目名
	private static final String MenuCaptionSave 			= "セーブ";
	private static final String MenuCaptionLoad 		= "ロード";
	private static final String MenuCaptionConfig 		= "環境設定";
	private static final String MenuCaptionTitle 		= "タイトルに戻る";
	/**
	 * Replaces the return-to-title caption while avg.isMemorymodeFlag() is set.
	 */
	private static final String MenuCaptionMemoryMode	= "回想メニューに戻る";
	private static final String MenuCaptionCheckVersion = "シナリオ確認";
	private static final String MenuCaptionDeleteData	= "データ削除";
	private static final String MenuCaptionHelp			= "ヘルプ";
	private static final String MenuCaptionTwitter			= "twitterでつぶやく";
	private static final String MenuCaptionInformation	= "バージョン情報 ";
	private static final String MenuCaptionDebug			= "debug";
	private static final String MenuCaptionClose		= "メニューを閉じる";
	private static final String MenuCaptionScreenShot	= "スクリーンショットを取る";

	//メッセージ
	private static final String MessageGoTitle 	= "タイトルに戻りますか";
	private static final String MessageGoMemory = "回想メニューに戻りますか";
	private static final String MessageYes 		= "はい";
	private static final String MessageNo 		= "いいえ";

	//色
	private static final int BackgroundColor	= 0xf0404040;
	/**
	 * Colors are ARGB. The panel background is applied in setMenu, and SelectedColor is drawn
	 * behind the row being pressed, but only when that item is enabled.
	 */
	private static final int FontColorEnabled	= 0xffffffff;
	private static final int FontColorDisabled	= 0xffa0a0a0;
	private static final int SelectedColor 		= 0xc0c0c0c0;

	//アニメーション時間(ミリ秒)
	private static final int AnimationTime = 200;	//0.2秒

	// ********************************************************
	// フィールド
	// ********************************************************
	private Avg avg;
	/**
	 * Computed once in the constructor from the canvas size and then final, so a later canvas
	 * resize is not reflected.
	 */
	private final int menuWidth, menuHeight, fontSize;
	/**
	 * Written by the touch listeners, show(), hide(), onResume() and the animation-end callbacks;
	 * see the Mode constants.
	 */
	private int mode;
	private FrameLayout frameLayout;
	private FrameLayout.LayoutParams layoutParams;
	private final ListView listView;
	private final ListAdapter listAdapter;
	/**
	 * Rebuilt by setMenu before every appearance; the adapter reads it directly, so any change
	 * must be followed by notifyDataSetChanged.
	 */
	private List<MenuItem> items = new ArrayList<MenuItem>();
	/**
	 * Adapter position of the row pressed down, or -1 (ListView.INVALID_POSITION) when none; it
	 * drives the highlight in getView and is compared again on release.
	 */
	private int selectedItem;
	// ********************************************************
	// コンストラクタ
	// ********************************************************
	@SuppressWarnings("deprecation")
	public TGameMenuBeta(Context con){
		// The context must be the Avg activity itself; any other Context fails this cast with
		// ClassCastException.
		avg = (Avg)con;

		int clientWidth  = avg.tCanvasDelta.getWidth();
		int clientHeight = avg.tCanvasDelta.getHeight();

		menuWidth = clientWidth / MenuWidth;
		// Row height scales newMenuHeight from a 320-pixel reference height to the canvas, plus
		// one; a 640-pixel canvas with newMenuHeight 30 gives 640/320*30+1 = 61.
		menuHeight = (int)((float)clientHeight / 320 * avg.settings.newMenuHeight + 1);
		// Font size in pixels, e.g. 960/48 = 20.
		fontSize = clientWidth / 48;

		//コンテナ本体
		frameLayout = new FrameLayout(con);

		//レイアウトパラメータ
		layoutParams = new FrameLayout.LayoutParams(menuWidth + menuWidth / TouchWidth, FrameLayout.LayoutParams.FILL_PARENT);
		// The container is wider than the list by the touch strip, and the negative left margin
		// pushes the list fully off screen so only that strip stays inside the parent;
		// setHidePosition restores this same margin.
		layoutParams.gravity = android.view.Gravity.TOP | android.view.Gravity.LEFT;
		layoutParams.setMargins(-menuWidth, 0, 0, 0);
		frameLayout.setLayoutParams(layoutParams);

		//イベントハンドラ追加
		frameLayout.setOnTouchListener(onTouchListener);

		//コンテナを貼る
		avg.frameLayout.addView(frameLayout);
		
		//メニューリスト
		listAdapter = new ListAdapter();
		listView = new ListView(con);
		listView.setLayoutParams(new AbsListView.LayoutParams(menuWidth, AbsListView.LayoutParams.FILL_PARENT));
		listView.setAdapter(listAdapter);
		listView.setOnTouchListener(listViewOnTouchListener);
		// Transparent background, zero cache hint, no fading edges and an empty selector leave all
		// row highlighting to getView's SelectedColor; setMenu sets the visible background later.
		listView.setBackgroundColor(0x00000000);
		listView.setCacheColorHint(0);
		listView.setFadingEdgeLength(0);
		listView.setSelector(new PaintDrawable(0));
		listAdapter.notifyDataSetChanged();
		frameLayout.addView(listView);

		//初期化
		mode = ModeHide;
	}

	// ********************************************************
	// メニュー項目の定義
	// ********************************************************
	public void setMenu(){
		// Called from show() and at the start of a drag, so the entries reflect the phase and
		// flags at that moment.
		items.clear();

		int nowPhase = avg.getPhase();

		// On the title screen, scenario check and data deletion are offered besides the common
		// entries, and both are greyed out while tDownloadFiles2 is busy.
		if(nowPhase == TStatus.PTitleTick){
			boolean enableCheckVersion = (avg.tDownloadFiles2.isBusy() == false);
			boolean enableDeleteData  = (avg.tDownloadFiles2.isBusy() == false);
			items.add(new MenuItem(MenuIDCheckVersion, MenuCaptionCheckVersion, enableCheckVersion));
			items.add(new MenuItem(MenuIDDeleteData, MenuCaptionDeleteData, enableDeleteData));
			items.add(new MenuItem(MenuIDConfig, MenuCaptionConfig));
			items.add(new MenuItem(MenuIDHelp, MenuCaptionHelp));
			items.add(new MenuItem(MenuIDInformation, MenuCaptionInformation));
			items.add(new MenuItem(MenuIDClose, MenuCaptionClose));
			if(avg.debugFlag == true){
				items.add(new MenuItem(MenuIDDebug, MenuCaptionDebug));
			}
		}else if(avg.isGameMenuEnabled() == false){
			// Outside the title with the game menu disabled, only help, version information and
			// close are offered.
			items.add(new MenuItem(MenuIDHelp, MenuCaptionHelp));
			items.add(new MenuItem(MenuIDInformation, MenuCaptionInformation));
			items.add(new MenuItem(MenuIDClose, MenuCaptionClose));
		}else{
			// Saving is allowed only in the script, choice and map phases or in the range
			// PWaitStart to PWaitLast inclusive; loading starts enabled in every phase.
			boolean enableSave = (nowPhase == TStatus.PScriptTick)||(nowPhase == TStatus.PSelectTick)||(nowPhase == TStatus.PGeneralMapTick)||((nowPhase >= TStatus.PWaitStart)&&(nowPhase <= TStatus.PWaitLast));
			boolean enableLoad = true;
			String goTitleString = MenuCaptionTitle;
			// In memory mode both are greyed out and the title entry returns to the memory menu
			// instead.
			if(avg.isMemorymodeFlag() == true){
				enableSave = false;
				enableLoad = false;
				goTitleString = MenuCaptionMemoryMode;
			}
			if(avg.getSaveDisabled() == true){
				enableSave = false;
				enableLoad = false;
			}
			// While the twitter view is up, save, load, config, twitter and title are left out,
			// leaving help, information, close and, with debugFlag, debug.
			if((avg.settings.TwitterUse == true)&&(avg.tTwitterView.getVisible() == true)){
				//twitterモードの場合
			}else{
				items.add(new MenuItem(MenuIDSave, MenuCaptionSave, enableSave));
				items.add(new MenuItem(MenuIDLoad, MenuCaptionLoad, enableLoad));
				items.add(new MenuItem(MenuIDConfig, MenuCaptionConfig));
				if(avg.settings.TwitterUse == true){
					items.add(new MenuItem(MenuIDTwitter, MenuCaptionTwitter));
				}
				items.add(new MenuItem(MenuIDTitle, goTitleString));
			}
			items.add(new MenuItem(MenuIDHelp, MenuCaptionHelp));
			items.add(new MenuItem(MenuIDInformation, MenuCaptionInformation));
			items.add(new MenuItem(MenuIDClose, MenuCaptionClose));
			if(avg.debugFlag == true){
				items.add(new MenuItem(MenuIDDebug, MenuCaptionDebug));
			}

		}

		// Clears any highlight left from a previous showing; -1 also equals
		// ListView.INVALID_POSITION, which the touch code tests against.
		selectedItem = -1;
		listView.setBackgroundColor(BackgroundColor);
		listAdapter.notifyDataSetChanged();

	}

	// ********************************************************
	// 表示
	// ********************************************************
	public void show(){
		//項目ロード
		setMenu();

		// Animationを組み立てる
		AnimationSet animationSet = new AnimationSet(true);
		// When the slide ends, a posted Runnable moves the container to margin 0 and sets ModeShow
		// after this callback returns. Until then mode stays ModeShowMove and list taps are
		// ignored.
		animationSet.setAnimationListener(new TAnimationListener(){
			@Override
			public void onAnimationEnd(Animation animation) {
				//アニメーション終了のフックが一度呼ばれる
				//来てから表示すればOK
				new Handler().post(new Runnable() {
					@Override
					public void run() {
						setShowPosition();
						mode = ModeShow;
					}
				});
			}
		}
		);

		//縛る
		animationSet.setFillAfter(true);
		animationSet.setFillEnabled(true);
		animationSet.setDuration(AnimationTime);

		// Slides the hidden container right by one panel width, from margin -menuWidth to fully on
		// screen; fill-after holds it there until setShowPosition swaps the translation for a real
		// margin.
		TranslateAnimation translateAnimation = new TranslateAnimation(0, menuWidth, 0, 0);
		animationSet.addAnimation(translateAnimation);

		//Animationの開始
		frameLayout.startAnimation(animationSet);

		// Set once the animation is started, so isBusy() is true for the whole slide.
		mode = ModeShowMove;
	}

	/**
	 * Does nothing and returns false unless fully shown, so a call during a drag or slide is
	 * ignored; otherwise it starts the slide out and returns true.
	 */
	public boolean hide(){

		boolean result = true;

		if(this.mode==ModeShow){

			// Animationを組み立てる
			AnimationSet animationSet = new AnimationSet(true);
			animationSet.setAnimationListener(new TAnimationListener(){
				@Override
				public void onAnimationEnd(Animation animation) {
					// Only the mode changes here, because the margin was already reset before the
					// slide began.
					mode = ModeHide;
				}
			});

			//Animationを消えた状態にし、すぐにMarginに戻す
			setHidePosition();

			//縛る
			animationSet.setFillAfter(true);
			animationSet.setFillEnabled(true);

			animationSet.setDuration(AnimationTime);

			// Starts from menuWidth, matching the offset pinned by setHidePosition, so the panel
			// moves back off screen without a jump.
			TranslateAnimation translateAnimation = new TranslateAnimation(menuWidth, 0, 0, 0);
			animationSet.addAnimation(translateAnimation);

			//Animationの開始
			frameLayout.startAnimation(animationSet);

			this.mode = ModeHideMove;

		}else{

			result = false;

		}

		return result;

	}

	/**
	 * Turns the animated offset into layout: with margin 0 the container is in place, and this
	 * zero-length, zero-distance fill-after translation replaces the previous one so the old
	 * +menuWidth offset is not added on top of the new margin.
	 */
	private void setShowPosition(){

		//Animationを消えた状態にし、すぐにMarginに戻す
		layoutParams.setMargins(0, 0, 0, 0);
		frameLayout.setLayoutParams(layoutParams);

		TranslateAnimation pin = new TranslateAnimation(0, 0, 0, 0);
		pin.setFillAfter(true);
		pin.setFillEnabled(true);
		pin.setDuration(0);
		//Animationの開始
		frameLayout.startAnimation(pin);

	}

	/**
	 * Inverse of setShowPosition. The margin goes back to -menuWidth, but a pinned +menuWidth
	 * translation keeps the panel visibly where it was until hide()'s slide from menuWidth to 0
	 * replaces it.
	 */
	private void setHidePosition(){

		//Animationを消えた状態にし、すぐにMarginに戻す
		layoutParams.setMargins(-menuWidth, 0, 0, 0);
		frameLayout.setLayoutParams(layoutParams);

		TranslateAnimation pin = new TranslateAnimation(0, menuWidth, 0, 0);
		pin.setFillAfter(true);
		pin.setFillEnabled(true);
		pin.setDuration(0);
		//Animationの開始
		frameLayout.startAnimation(pin);

	}

	// ********************************************************
	// 状態問い合わせ
	// ********************************************************
	public boolean isBusy(){
		// True in every mode but ModeHide, including during a drag.
		return this.mode != ModeHide;
	}

	public boolean isShow(){
		return this.mode == ModeShow;
	}

	/**
	 * The menu may show only when it is idle and either the phase is the title tick or the game
	 * menu is enabled. No log, config or save/load screen may be visible, and no BGM or CG mode,
	 * HTTP transfer or (on the title tick only) title menu may be busy. A component that is null
	 * does not block.
	 */
	public boolean canShow(){
		// 実行可能な状態かどうか
		int nowPhase = avg.getPhase();
		return  ( this.isBusy() == false ) &&
				 (
					 ( nowPhase == TStatus.PTitleTick )||
					 ( avg.isGameMenuEnabled() == true )
				 )&&
				( ( avg.tlog == null         ) || ( avg.tlog.getVisible()         == false ) ) &&
				( ( avg.tconfig == null         ) || ( avg.tconfig.getVisible()         == false ) ) &&
				( ( avg.tSaveLoad == null    ) || ( avg.tSaveLoad.getVisible()    == false ) ) &&
				( ( avg.tbgmmode == null      ) || ( avg.tbgmmode.isBusy()      == false ) ) &&
				( ( avg.tcgmode == null     ) || ( avg.tcgmode.isBusy()      == false ) ) &&
				( ( ( nowPhase != TStatus.PTitleTick ) || ( avg.ttitlemenu == null ) || ( avg.ttitlemenu.isBusy() == false ) ) ) &&
				( ( avg.tHttp == null       ) || ( avg.tHttp.isBusy() == false  ) );

	}

	// ********************************************************
	// リスナー
	// ********************************************************
	protected class ListAdapter extends BaseAdapter {
	    /**
	     * Reads the outer items list directly; the position doubles as the item id.
	     */
	    @Override
	    public int getCount() { return items.size(); }
	    @Override
	    public MenuItem getItem(int position) { return items.get(position); }
	    @Override
	    public long getItemId(int position) { return position; }

	    /**
	     * Recycles rows with the ViewHolder kept in the row's tag. The TextView is built once per
	     * row, but caption, height, text color and highlight are rebound on every call because a
	     * reused row may have shown another item.
	     */
	    @Override
	    public View getView(int position, View convertView, ViewGroup parent) {

			ViewHolder holder;

			if( convertView == null ){

				holder = new ViewHolder();

				convertView = new FrameLayout(avg);
				convertView.setTag(holder);

				holder.caption = new TextView(avg);
				holder.caption.setHeight(menuHeight);
				holder.caption.setTextSize(TypedValue.COMPLEX_UNIT_PX, fontSize);
				holder.caption.setShadowLayer(1.0f, 2.0f, 2.0f, 0xff000000);
				holder.caption.setTypeface(avg.typeface);
				holder.caption.setGravity(android.view.Gravity.CENTER);
				// Padding is a tenth of the row height on every side, e.g. 6 pixels for a 61-pixel
				// row.
				int padding = menuHeight / 10;
				holder.caption.setPadding(padding, padding, padding, padding);
				((FrameLayout)convertView).addView(holder.caption);

			}else{

				holder = (ViewHolder)convertView.getTag();

			}

			MenuItem menuItem = getItem(position);
			holder.caption.setText(menuItem.caption);
			holder.caption.setHeight(menuHeight);
			holder.caption.setTextColor(menuItem.enabled ? FontColorEnabled : FontColorDisabled);
			// Highlights only the pressed row, and never a disabled one even while pressed.
			holder.caption.setBackgroundColor((menuItem.enabled && (position == selectedItem)) ? SelectedColor : 0);

			return convertView;

	    }

	}

	/**
	 * Holds a recycled row's caption view, attached to the row as its tag.
	 */
	class ViewHolder {
		TextView caption;
	}

	/**
	 * No-op listener, so each animation above can override just onAnimationEnd.
	 */
	class TAnimationListener implements Animation.AnimationListener{
		public void onAnimationStart   (Animation animation){};	//使わない
		public void onAnimationEnd     (Animation animation){};	//派生クラスで実装
		public void onAnimationRepeat  (Animation animation){}; //使わない
	}

	/**
	 * Implements tap-to-select: a press marks a row, moving off it cancels, and release on the
	 * same row runs onItemClick. It returns false in every case so the ListView still handles the
	 * event for its own scrolling.
	 */
	protected final View.OnTouchListener listViewOnTouchListener = new View.OnTouchListener() {

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			// Touches during a drag or slide make no selection.
			if (mode != ModeShow)
				return false;	//安全のためここで終わり

			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN: {
				// pointToPosition returns INVALID_POSITION when the press is not on a row, which
				// leaves nothing highlighted.
				selectedItem = listView.pointToPosition((int)event.getX(),
														(int)event.getY());
				if (selectedItem != ListView.INVALID_POSITION)
					listAdapter.notifyDataSetChanged();
				break;
			}
			case MotionEvent.ACTION_UP: {
				if (selectedItem != ListView.INVALID_POSITION) {
					final int completeSelection = listView.pointToPosition(
							(int)event.getX(), (int)event.getY());
					// Fires only if the release lands on the pressed row, e.g. press row 2 and
					// release on row 2; releasing on row 3 just clears the highlight.
					if (selectedItem == completeSelection)
						TGameMenuBeta.this.onItemClick(selectedItem);
					// Runs after a click as well, so the highlight is always cleared on release.
					onItemCanceled();
				}
				break;
			}
			case MotionEvent.ACTION_MOVE: {
				// Dragging off the pressed row cancels it, and a later release on that row then
				// does nothing because selectedItem is already INVALID_POSITION.
				if ((selectedItem != ListView.INVALID_POSITION) &&
					(selectedItem != listView.pointToPosition((int)event.getX(),
															  (int)event.getY())))
					onItemCanceled();
				break;
			}
			}
			return false;
		}
	};

	/**
	 * Handles touches on the container itself. It starts and tracks the drag-out gesture and
	 * passes every other touch to avg, with coordinates shifted into the parent's frame.
	 */
	protected final View.OnTouchListener onTouchListener = new View.OnTouchListener() {
		// lastX is the last offset drawn and lastX2 the one before it, so their order on release
		// tells which way the finger last moved.
		private float lastX, lastX2;

		@Override
		public boolean onTouch(final View v, final MotionEvent event) {
			if (mode == ModeHide) {
				// The touch must lie left of menuWidth + menuWidth/TouchWidth in container
				// coordinates, the right edge of the visible strip.
				if (canShow() && event.getX() < (menuWidth + menuWidth / TouchWidth)) {
					TGameMenuBeta.this.setMenu();

					// Offsets are measured from the hidden position, so a touch at container x 250
					// with menuWidth 240 starts the drag at 10.
					this.lastX = this.lastX2 = event.getX() - menuWidth;
					// The starting event is not consumed here; it falls through to the forwarding
					// at the end of the method.
					mode = ModeMove;
				}
			} else if (mode == ModeMove) {

				switch (event.getAction()) {
				case MotionEvent.ACTION_UP: {
					// getX clamps this to 0..menuWidth.
					final float x = this.getX(event);
					// If the last move went right or stayed put, the panel finishes sliding out;
					// if it went left, it slides back. For example, lastX2 100 and x 120 open the
					// menu.
					if (this.lastX2 <= x) {
						// Animationを組み立てる
						AnimationSet animationSet = new AnimationSet(true);
						// When this slide ends, setShowPosition runs directly in the callback
						// rather than being posted as in show(), and mode becomes ModeShow.
						animationSet.setAnimationListener(new TAnimationListener(){
							@Override
							public void onAnimationEnd(final Animation animation) {
								//アニメーション終了のフックが一度呼ばれる
								setShowPosition();
								mode = ModeShow;
							}
						});

						//縛る
						animationSet.setFillAfter(true);
						animationSet.setFillEnabled(true);

						int fullWidth = menuWidth;
						// Scales the 200 ms slide to the distance left: with menuWidth 240 and x
						// 180, (240-180)*200/240 = 50 ms.
						int duration = (int)(fullWidth - x) * AnimationTime / fullWidth;
						animationSet.setDuration(duration);

						// Starts from lastX, the offset last drawn, so the panel does not jump
						// even if the release point differs from the last move.
						TranslateAnimation translateAnimation = new TranslateAnimation(this.lastX, fullWidth, 0, 0);
						animationSet.addAnimation(translateAnimation);

						//Animationの開始
						frameLayout.startAnimation(animationSet);

						mode = ModeShowMove;
					} else {
						// Animationを組み立てる
						AnimationSet animationSet = new AnimationSet(true);
						// The container keeps its negative margin throughout, so only the mode
						// needs resetting when this slide ends.
						animationSet.setAnimationListener(new TAnimationListener(){
							@Override
							public void onAnimationEnd(final Animation animation) {
								//アニメーション終了のフックが一度呼ばれる
								// 終了処理
								mode = ModeHide;
							}
						});

						//縛る
						animationSet.setFillAfter(true);
						animationSet.setFillEnabled(true);

						int fullWidth = menuWidth;
						// Time is proportional to the distance back: x 60 of 240 gives 60*200/240
						// = 50 ms, and x 0 gives zero.
						int duration = (int)x * AnimationTime / fullWidth;
						animationSet.setDuration(duration);

						TranslateAnimation translateAnimation = new TranslateAnimation(this.lastX, 0, 0, 0);
						animationSet.addAnimation(translateAnimation);

						//Animationの開始
						frameLayout.startAnimation(animationSet);

						mode = ModeHideMove;
					}
					return true;
				}
				case MotionEvent.ACTION_MOVE: {
					// A zero-length fill-after translation from the last offset to the new one
					// places the panel under the finger on every move.
					final float x = this.getX(event);
					// Animationを組み立てる
					AnimationSet animationSet = new AnimationSet(true);
					//縛る
					animationSet.setFillAfter(true);
					animationSet.setFillEnabled(true);

					animationSet.setDuration(0);

					TranslateAnimation translateAnimation = new TranslateAnimation(this.lastX, x, 0, 0);
					animationSet.addAnimation(translateAnimation);

					//Animationの開始
					frameLayout.startAnimation(animationSet);
					// Shifts the history before storing the new offset; ACTION_UP compares these
					// two values.
					this.lastX2 = this.lastX;
					this.lastX = x;

					return true;
				}
				// Any other action in ModeMove is consumed without changing the drag.
				default: {
					return true;
				}
				}
			}
			// Container x is converted to the parent's frame by adding the left margin (-menuWidth
			// while hidden, 0 while shown) before the event goes to avg. This point is reached in
			// every mode except ModeMove, where all actions return above.
			event.setLocation(event.getX() + layoutParams.leftMargin, event.getY());
			return avg.onTouchEvent(event);
		}

		// Converts container x into how far the panel is pulled out, clamped to 0..menuWidth; with
		// menuWidth 240, x 100 gives 0, x 300 gives 60 and x 600 gives 240.
		private float getX(final MotionEvent event) {
			final float fullWidth = menuWidth;
			float x = event.getX() - fullWidth;
			if (x < 0)
				x = 0;
			else if (x > fullWidth)
				x = fullWidth;
			return x;
		}
	};

	/**
	 * ModeHide and ModeShow need no repair and pass through the switch unchanged.
	 */
	public void onResume() {
		// 復帰させる
		switch (this.mode) {
		// A slide cut off by a pause is finished at once: a drag or hide ends hidden, and a show
		// ends shown. The hidden end drops setHidePosition's translate, which keeps the menu in
		// view for the slide that follows it in hide().
		case ModeMove:
			this.setHidePosition();
			frameLayout.clearAnimation();
			mode = ModeHide;
			break;
		// Uses the same step as the end of show(), leaving margin 0 with a neutral pinned
		// translation.
		case ModeShowMove:
			this.setShowPosition();
			mode = ModeShow;
			break;
		case ModeHideMove:
			this.setHidePosition();
			frameLayout.clearAnimation();
			mode = ModeHide;
			break;
		}
	}

	/**
	 * Immutable entry; the two-argument constructor makes an enabled item.
	 */
	class MenuItem {
		final String caption;
		final int menuId;
		final boolean enabled;

		private MenuItem(final int menuId, final String caption) {
			this.menuId = menuId;
			this.caption = caption;
			this.enabled = true;
		}

		private MenuItem(final int menuId, final String caption, final boolean enabled) {
			this.menuId = menuId;
			this.caption = caption;
			this.enabled = enabled;
		}
	}

	/**
	 * A disabled item gets only a redraw. For an enabled one, the menu is hidden first and then
	 * the action for its menuId runs; hide() acts only in ModeShow, the one mode in which the list
	 * listener calls this.
	 */
	protected void onItemClick(final int position) {
		this.listAdapter.notifyDataSetChanged();
		if (!this.items.get(position).enabled)
			return;	//禁止されてます

		this.hide();

		switch (this.items.get(position).menuId) {
			case MenuIDSave:
				avg.tSaveLoad.showSave(avg.getPhase());
				break;
			case MenuIDLoad:
				avg.tSaveLoad.showLoad(avg.getPhase());
				break;
			case MenuIDConfig:
				avg.tconfig.show();
				break;
			case MenuIDTitle:
				//遷移先選択のダイアログ出力
				showReturnTitleDialog();
				break;
			case MenuIDHelp: {
				//ヘルプ行く
				final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(avg.settings.helpURL));
				// With FLAG_ACTIVITY_NEW_TASK, the viewer for settings.helpURL starts in its own
				// task.
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				avg.startActivity(intent);
				break;
			}
			case MenuIDCheckVersion:
				// Rechecked here because the entry may have been built before a download started.
				if (!avg.tDownloadFiles2.isBusy())
					avg.tDownloadFiles2.start(true);
				break;

			case MenuIDDeleteData:
				deleteFiles();
				break;
			case MenuIDInformation:
				//情報出力
				showInformationDialog();
				break;
			case MenuIDDebug:
				avg.tDebug.show();
				break;

			case MenuIDScreenShot:
				avg.tScreenShot.get();
				break;
			case MenuIDTwitter:
				avg.tTwitterView.showTwitterView();
				break;
		}
	}
	/**
	 * Clears the pressed row and redraws so its highlight disappears.
	 */
	protected void onItemCanceled() {
		this.selectedItem = ListView.INVALID_POSITION;
		this.listAdapter.notifyDataSetChanged();
	}

	/**
	 * Asks for confirmation, and only the positive button acts; it reads the memory-mode flag
	 * again at that moment to pick the target phase. The negative button and cancel just close the
	 * dialog.
	 */
	private void showReturnTitleDialog(){
		//遷移先選択のダイアログ出力
		AlertDialog.Builder dialog = new AlertDialog.Builder(avg);

		String message = "";
		if (avg.isMemorymodeFlag() == false) {
			message = MessageGoTitle;
		}else{
			message = MessageGoMemory;
		}

		dialog.setMessage(message);
		dialog.setPositiveButton(MessageYes,new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int which) {
				if (avg.isMemorymodeFlag() == false) {
					avg.setPhase(TStatus.PTitleStart);
				}else{
					avg.setPhase(TStatus.PTitleMemoryModeReturn);
				}
				// After the phase switch, the running script is cleaned up and a fade wipe is
				// started with 1000 as its length argument.
				avg.cleanScript();
				avg.tCanvasDelta.setWipe("fade", 1000);
			}
		});
		dialog.setNegativeButton(MessageNo, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				//キャンセル時に呼び出されます
			}
		});
		dialog.setCancelable(true);
		dialog.create().show();
	}

	/**
	 * Shows the app name as the title and a scrollable, centered text with web links made
	 * clickable. The text comes from the string resource that avg.getInformationMessage() names,
	 * plus the package's version name.
	 */
	private void showInformationDialog(){
		String title = avg.getString(R.string.app_name);
		TextView tv = new TextView(avg);
		tv.setAutoLinkMask(Linkify.WEB_URLS);

		String message = avg.getString(avg.getInformationMessage());

		try {
			PackageManager pm = avg.getPackageManager();
			PackageInfo info = pm.getPackageInfo(avg.getPackageName(), 0);
			// If the package lookup throws NameNotFoundException, the version line is simply left
			// out.
			message += "\navg version " + info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
		}
		tv.setText(message);
		tv.setGravity(android.view.Gravity.CENTER);
		ScrollView sv = new ScrollView(avg);
		sv.addView(tv);

		AlertDialog.Builder dialog = new AlertDialog.Builder(avg);
		dialog.setIcon(R.drawable.icon);
		dialog.setTitle(title);
		dialog.setView(sv);
		dialog.setPositiveButton(R.string.infomation_dialog_close, new DialogInterface.OnClickListener() {

			@Override
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {

			@Override
			public void onCancel(DialogInterface dialog) {
				//キャンセル時に呼び出されます
			}
		});
		dialog.setCancelable(true);

		dialog.create().show();
	}

	/**
	 * Chains up to three dialogs: pick scenario or save data, confirm, then report the deletion
	 * and end the app with avgFinish() on either the button or the back key. The phase is set to
	 * -1 right after the first dialog is shown, because show() does not block. Every cancel or
	 * negative answer sets it back to PTitleTick, while a confirmed deletion leaves it at -1 until
	 * the app finishes.
	 */
	private void deleteFiles(){

		//ゲームデータを削除しますか
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(avg);

		//AlertDialog.Builderにメッセージを設定
		alertDialogBuilder.setMessage("削除するデータを選んでください");

		//AlertDialog.Builderにポジティブメッセージと、押されたときのイベントを受け取るOnClickListenerを設定
		alertDialogBuilder.setPositiveButton("シナリオデータ",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {

						AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(avg);
						alertDialogBuilder2.setMessage("シナリオデータを削除します\n(セーブデータは削除されません)\nよろしいですか？");

						alertDialogBuilder2.setPositiveButton("実行",new DialogInterface.OnClickListener(){
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// Removes scenario data through tstorage; the message tells the
								// player that save data stays.
								avg.tstorage.rmgamedata();

								AlertDialog.Builder alertDialogBuilder3 = new AlertDialog.Builder(avg);
								alertDialogBuilder3.setMessage("削除しました\n\nアプリを終了します");
								//ボタンが押されたときのOnClickListenerを設定する
								alertDialogBuilder3.setPositiveButton("終了", new DialogInterface.OnClickListener() {
									@Override
									public void onClick(DialogInterface dialog, int which) {
										avg.avgFinish();
									}
								});
								//キャンセルボタンが押されたときのOnCancelListenerを設定する
								alertDialogBuilder3.setOnCancelListener(new DialogInterface.OnCancelListener() {
									@Override
									public void onCancel(DialogInterface dialog) {
										avg.avgFinish();
									}
								});

								//背面キーでダイアログを閉じれるようにする
								alertDialogBuilder3.setCancelable(true);
								//AlertDialogのインスタンスを作成
								AlertDialog alertDialog = alertDialogBuilder3.create();
								//ダイアログを表示
								alertDialog.show();
							}
						});

						//既定のボタンが押されたときのDialogInterface.OnClickListenerを設定
						alertDialogBuilder2.setNegativeButton("取消", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								avg.setPhase(TStatus.PTitleTick);
							}
						});

						alertDialogBuilder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
								//キャンセル時に呼び出されます
								avg.setPhase(TStatus.PTitleTick);
							}
						});

						alertDialogBuilder2.setCancelable(true);
						AlertDialog alertDialog = alertDialogBuilder2.create();
						alertDialog.show();
					}
				}
		);

		alertDialogBuilder.setNeutralButton("セーブデータ",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {

					AlertDialog.Builder alertDialogBuilder2 = new AlertDialog.Builder(avg);
					alertDialogBuilder2.setMessage("全てのセーブデータを削除します\nよろしいですか？");

					//既定のボタンが押されたときのDialogInterface.OnClickListenerを設定
					alertDialogBuilder2.setPositiveButton("実行",new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							avg.tstorage.rmsavedir();
							// Set right after the save directory is removed and before the app is
							// finished.
							avg.notSaveFinish = true;

							AlertDialog.Builder alertDialogBuilder3 = new AlertDialog.Builder(avg);
							alertDialogBuilder3.setMessage("削除しました\n\nアプリを終了します");
							//ボタンが押されたときのOnClickListenerを設定する
							alertDialogBuilder3.setPositiveButton("終了", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
									avg.avgFinish();
								}
							});
							//キャンセルボタンが押されたときのOnCancelListenerを設定する
							alertDialogBuilder3.setOnCancelListener(new DialogInterface.OnCancelListener() {
								@Override
								public void onCancel(DialogInterface dialog) {
									avg.avgFinish();
								}
							});

							//背面キーでダイアログを閉じれるようにする
							alertDialogBuilder3.setCancelable(true);
							//AlertDialogのインスタンスを作成
							AlertDialog alertDialog = alertDialogBuilder3.create();
							//ダイアログを表示
							alertDialog.show();
						}
					});

					//既定のボタンが押されたときのDialogInterface.OnClickListenerを設定
					alertDialogBuilder2.setNegativeButton("取消", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							avg.setPhase(TStatus.PTitleTick);
						}
					});

					alertDialogBuilder2.setOnCancelListener(new DialogInterface.OnCancelListener() {
						@Override
						public void onCancel(DialogInterface dialog) {
							//キャンセル時に呼び出されます
							avg.setPhase(TStatus.PTitleTick);
						}
					});

					alertDialogBuilder2.setCancelable(true);
					AlertDialog alertDialog = alertDialogBuilder2.create();
					alertDialog.show();

				}
			}
		);

		//既定のボタンが押されたときのDialogInterface.OnClickListenerを設定
		alertDialogBuilder.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				avg.setPhase(TStatus.PTitleTick);
			}
		});

		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				//キャンセル時に呼び出されます
				avg.setPhase(TStatus.PTitleTick);
			}
		});

		//背面キーでダイアログを閉じれるようにする
		alertDialogBuilder.setCancelable(true);
		//AlertDialogのインスタンスを作成
		AlertDialog alertDialog = alertDialogBuilder.create();
		//ダイアログを表示
		alertDialog.show();

		// Runs as soon as the dialog appears, not after a choice; the listeners above restore
		// PTitleTick.
		avg.setPhase(-1);
	}

}
