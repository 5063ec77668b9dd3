/*
 * Builds and runs an overlay for posting a tweet, added on top of a FrameLayout. The top bar shows
 * a login button or, once authorized, the account's icon, names and a logout button; the bottom
 * bar holds a text box, a fixed hashtag label and tweet, screenshot and back buttons. Clicks
 * mostly just set the phase field, and tick(), called repeatedly from outside, turns LOGINWAIT,
 * LOGOUTWAIT and GETUSERWAIT into work on background tasks. back() slides both bars away, then
 * removes the overlay, resets phase, cancels a pending login poll and deletes any attached
 * screenshot; the account icon is cached in the private file "icon.png".
 */
package jp.garrerix.kotonoha;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.LayoutAnimationController;
import android.view.animation.TranslateAnimation;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

import jp.garrerix.twit.TwitterMain;

/**
 * Keeps every view of the overlay in fields so that later calls (login_View, scrdelete, the click
 * listener) can change them; showTwitterView must run before any of those, because they
 * dereference the layouts and buttons it creates.
 */
public class TTwitterView {

	/**
	 * Applied to both the text box and the hashtag label so the appended hashtag matches the typed
	 * text; setTextSize(float) reads it as scaled pixels.
	 */
	public static final int DEFAULT_TEXTSIZE = 16;

	// Textcolor
	private static final int USERNAMECOLOR = Color.WHITE; // -1
	private static final int SCREENNAMECOLOR = 0xffbcbcbc; // -4408132
	/**
	 * Alpha 0xc0 is 192 of 255, so both bars are a mostly opaque black through which the surface
	 * behind still shows.
	 */
	private static final int BACKGROUNDCOLOR = 0xc0000000; // -1073741824
	private static final int SCRSHOTFLAGCOLOR = 0xc07f7f7f; // -1065386113
	private static final int HASHTAGCOLOR = 0xff7f7f7f;//-8421505
	private static final int BUTTONNORMALCOLOR = 0xff00ff00;//-16711936

	/**　トップレベルのview */
	RelativeLayout mainlayout;
	/** 上レイアウト */
	RelativeLayout toplayout_front;
	/**
	 * Each bar is a front RelativeLayout that carries the background and children, wrapped in a
	 * back LinearLayout that holds the slide-in layout animation and is the view
	 * closeViewAnimation slides out.
	 */
	LinearLayout toplayout_back;
	/** 下レイアウト */
	RelativeLayout bottomlayout_front;
	LinearLayout bottomlayout_back;
	/**
	 * Holds the EditText and the hashtag label, with the label pinned to its bottom-right corner
	 * over the text box.
	 */
	RelativeLayout tweetTextlayout;

	/** プログレスダイアログ */
	ProgressDialog waitDialog;

	private EditText edit;
	private TextView hashtagView;
	private ImageButton tweetImageButton;
	private ImageButton scrImageButton;
	private ImageButton backImageButton;
	private ImageView profileimgv;
	private TextView userNameText;
	private TextView screenNameText;
	/**
	 * Written by login_State on a background thread and read by login_View in onPostExecute, which
	 * runs after it.
	 */
	Bitmap userImage;

	private ImageButton oauthButton;
	private Bitmap oauthButtonBitmap;
	private int bottomlayoutW;
	private int bottomlayoutH;
	private int toplayoutW;
	private int toplayoutH;

	/** スクショファイルの名前 */
	private String scrpath;
	/**
	 * Full path handed to twitMain.tweet; "" means no image is attached. scrpath keeps only the
	 * name, which tstorage.rm needs.
	 */
	private String storage_scrpath;

	/**
	 * True while a screenshot is attached: the tweet then gets the app link appended, and the
	 * screenshot button shows its alternate image.
	 */
	private boolean scrflag;

	/** リソース */
	private Resources res;
	/**　現在の状態 */
	private int phase;
	/**　Twitter処理 */
	TwitterMain twitMain;
	/** コンテキスト */
	Context context;
	/** フレームレイアウト */
	FrameLayout frameLayout;
	/** TScreenStatus */
	TScreenStatus tss;

	/* staticでも良いエリア */
	private final int FP = ViewGroup.LayoutParams.FILL_PARENT; // -1
	private final int WC = ViewGroup.LayoutParams.WRAP_CONTENT; //-2

	/**
	 * Filled by login_State from getUserInfo; login_View shows index 0 after "@" and index 1 as
	 * the display name, and login_State opens index 2 as the icon URL.
	 */
	String[] user;
	/** ログイン待ちのタスク */
	private AsyncTask<Void, Void, String[]> loginTask;

	// layoutId テスト
	public static final int FIRST_LAYOUT_ID = 2130935808;
	/**
	 * The click listener dispatches on these ids and the RelativeLayout rules (LEFT_OF, RIGHT_OF)
	 * refer to them, so each must differ from the others among views in the same layout.
	 */
	public static final int LOGINBUTTON_ID = 2130935809;
	public static final int LOGOUTBUTTON_ID = 2130935810;
	public static final int SCREENNAME_ID = 2130935811;
	public static final int USERNAME_ID = 2130935812;
	public static final int IMAGEURL_ID = 2130935813;
	public static final int EDIT_TEXT_ID = 2130935814;
	public static final int HASHTAGVIEW_ID = 2130935815;
	public static final int TWEETBUTTON_ID = 2130935816;
	public static final int SCREENSHOT_ID = 2130935817;
	public static final int BACKBUTTON_ID = 2130935818;
	public static final int MAINVIEW_ID = 2130935819;

	/** ステータスなし */
	public static final int STATUSNONE = 0;
	/** Login待ち */
	public static final int LOGINWAIT = 1;
	/** Logout待ち */
	public static final int LOGOUTWAIT = 2;
	/** Tweet待ち */
	public static final int TWEETWAIT = 3;
	/** Back待ち */
	public static final int BACKWAIT = 4;
	/** 終了待ち */
	public static final int BACKEND = 5;
	/** 終了2待ち */
	public static final int CLOSEVIEWWAIT = 6;
	/** テキスト編集待ち */
	public static final int TEXTEDITWAIT = 7;
	/** ユーザーが表示中 */
	public static final int LOGINWAIT2 = 8;
	/** logout->usershowpolling(login) */
	public static final int GETUSERWAIT = 9;

	/**
	 * Only stores its collaborators and builds the TwitterMain from the XML config; no views exist
	 * until showTwitterView runs.
	 */
	public TTwitterView (Context context, FrameLayout frameLayout, TScreenStatus tss) {
		this.context = context;
		this.frameLayout = frameLayout;
		this.tss = tss;
		storage_scrpath = "";
		scrflag = false;
		res = context.getResources();
		phase = STATUSNONE;
		twitMain = new TwitterMain(context, R.xml.xml_twitter);
	}

	/**
	 * logv and logd have empty bodies, so every logging call in this class does nothing.
	 */
	public void logv(String tag, String message) {
	}

	public void logd(String tag, String message) {
	}

	/** TwitterViewのメイン表示 */
	public void showTwitterView() {
		//mainlayoutの生成
		mainlayout = new RelativeLayout(context);
		// Sized to the drawing surface and clickable, so a tap on empty overlay area reaches the
		// MAINVIEW_ID case and hides the keyboard.
		mainlayout.setLayoutParams(new FrameLayout.LayoutParams(tss.surfaceWidth, tss.surfaceHeight, Gravity.CENTER));
		mainlayout.setId(MAINVIEW_ID);
		mainlayout.setOnClickListener(clicked);

		// Both bars need mainlayout to exist; mainlayout is attached only after both are added, so
		// each back layout's layout animation plays on its first layout pass.
		topLayoutMake();
		bottomLayoutMake();
		frameLayout.addView(mainlayout);
	}

	public void back() {
		// The guard keeps a second back() during the closing slide from restarting the animation
		// or deleting the screenshot twice.
		if (phase != BACKWAIT) {
			phase = BACKWAIT;
			closeViewAnimation();
			// ここからスクショの削除
			scrdelete();
		}
	}

	private void showToast(String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * 上部レイアウトの生成
	 */
	public void topLayoutMake(){
		// topLayout
		// 背景透化、各レイアウトのサイズをModelから指定
		toplayout_back = new LinearLayout(context);
		toplayout_front = new RelativeLayout(context);
		toplayout_front.setBackgroundColor(BACKGROUNDCOLOR);
		toplayoutW = tss.surfaceWidth;
		// A tenth of the surface height, e.g. 1080 gives a 108-pixel top bar.
		toplayoutH = tss.surfaceHeight / 10;

		//ログインボタンの設定
		oauthButton = new ImageButton(context);
		oauthButton.setOnClickListener(clicked);
		oauthButton.setBackgroundColor(0);
		// Without an authorization only the login button is shown; with one, phase becomes
		// GETUSERWAIT so the next tick loads the user and login_View fills the bar, reusing
		// oauthButton as the logout button.
		if (!twitMain.twitOauthCheck()) {
			oauthButton.setId(LOGINBUTTON_ID);		
			oauthButtonBitmap = BitmapFactory.decodeResource(res,
					R.drawable.twitter_login);
			// The image keeps a 6:1 ratio at 1/11 of the surface height, e.g. 1080 gives 98 high
			// and 588 wide.
			int OauthButtonH = tss.surfaceHeight/11;
			int OauthButtonW = OauthButtonH * 6;			
			Bitmap dst = Bitmap.createScaledBitmap(oauthButtonBitmap, OauthButtonW, OauthButtonH, true);
			oauthButton.setImageBitmap(dst);
			RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(WC, WC);
			param.addRule(RelativeLayout.CENTER_VERTICAL);
			param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			toplayout_front.addView(oauthButton, param);
		} else {
			phase = GETUSERWAIT;
		}

		toplayout_back.addView(toplayout_front, new LinearLayout.LayoutParams(toplayoutW, toplayoutH));

		//スライド設定
		TranslateAnimation translate = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		// Starts one bar height above its place and falls to it in 300 ms, speeding up as it goes.
		translate.setDuration(300);
		translate.setInterpolator(new AccelerateInterpolator());
		LayoutAnimationController la = new LayoutAnimationController(translate);
		toplayout_back.setLayoutAnimation(la);

		//レイアウトをセット
		mainlayout.addView(toplayout_back,
				new LinearLayout.LayoutParams(toplayoutW, toplayoutH));
	}

	/**
	 * 下部レイアウトの生成
	 */
	private void bottomLayoutMake() {
		// bottomLayoutのサイズをModelから指定、ここでもBUTTONを設定
		bottomlayout_back = new LinearLayout(context);
		bottomlayout_front = new RelativeLayout(context);
		bottomlayout_front.setBackgroundColor(BACKGROUNDCOLOR);
		tweetTextlayout = new RelativeLayout(context);
		bottomlayoutW = tss.surfaceWidth;
		// A quarter of the surface height, e.g. 1080 gives 270 pixels.
		bottomlayoutH = tss.surfaceHeight / 4;

		//TextLayoutのパディング指定
		int padWidth = tss.surfaceWidth / 160;
		int padHeight = tss.surfaceWidth / 160;

		edit = new EditText(context);
		edit.setId(EDIT_TEXT_ID);
		edit.setGravity(Gravity.TOP);
		hashtagView = new TextView(context);
		//hashtagViewのパディング設定
		int hashtagPad = (int)(15*tss.magnification);
		// Padding scales with tss.magnification, e.g. 1.5 gives (int)22.5 = 22 pixels on each
		// side.
		hashtagView.setPadding(hashtagPad, hashtagPad, hashtagPad, hashtagPad);
		// The leading space keeps the label apart from the typed text once both are joined into
		// one tweet.
		String tag = " " + res.getString(R.string.hash_tag_apl);
		hashtagView.setText(tag, TextView.BufferType.NORMAL);
		hashtagView.setTextColor(HASHTAGCOLOR);
		//EditTextの設定 幅指定かなあ (スクショボタン追加のため)
		int textWidth = tss.surfaceWidth/12*7;
		// Integer division runs first, e.g. width 1920 gives 1920/12 = 160, times 7 = 1120 pixels
		// for the text box.
		int textHeight = tss.surfaceHeight/4;
		edit.setWidth(textWidth);
		edit.setHeight(textHeight);
		edit.setTextSize(DEFAULT_TEXTSIZE);
		hashtagView.setTextSize(DEFAULT_TEXTSIZE);
		// Only the container gets the padded size while edit keeps its full width and height, e.g.
		// 1920 gives a pad of 12, so the container is 1120 - 24 = 1096 wide.
		textWidth -= padWidth * 2;
		textHeight -= padHeight *2;

		RelativeLayout.LayoutParams edit_param = new RelativeLayout.LayoutParams(WC, WC);
		tweetTextlayout.addView(edit, edit_param);
		RelativeLayout.LayoutParams hash_param = new RelativeLayout.LayoutParams(WC,
				WC);
		hash_param.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		hash_param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		tweetTextlayout.addView(hashtagView, hash_param);

		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(
				textWidth, textHeight);
		param1.addRule(RelativeLayout.CENTER_VERTICAL);
		bottomlayout_front.addView(tweetTextlayout, param1);

		// Each button is 3:2 on a twelfth of the surface height, e.g. 1080 gives 90, so 270 by 180
		// pixels.
		int buttonSize = tss.surfaceHeight / 12;
		int buttonWidth = buttonSize * 3;
		int buttonHeight = buttonSize * 2;

		// Buttonを追加
		tweetImageButton = new ImageButton(context);
		scrImageButton = new ImageButton(context);
		backImageButton = new ImageButton(context);
		tweetImageButton.setId(TWEETBUTTON_ID);
		scrImageButton.setId(SCREENSHOT_ID);
		backImageButton.setId(BACKBUTTON_ID);
		tweetImageButton.setBackgroundColor(0);
		scrImageButton.setBackgroundColor(0);
		backImageButton.setBackgroundColor(0);
		//imagebutton1(１行目)
		Bitmap tweetButton = BitmapFactory.decodeResource(res,
				R.drawable.twitter_01);
		Bitmap scrButton = BitmapFactory.decodeResource(res,
				R.drawable.twitter_02);
		Bitmap backButton = BitmapFactory.decodeResource(res,
				R.drawable.twitter_03);
		//TODO レイアウトに応じたscaledBitmap指定
		tweetButton = Bitmap.createScaledBitmap(tweetButton, buttonWidth, buttonHeight, true);
		tweetImageButton.setImageBitmap(tweetButton);
		scrButton = Bitmap.createScaledBitmap(scrButton, buttonWidth, buttonHeight, true);
		scrImageButton.setImageBitmap(scrButton);
		backButton = Bitmap.createScaledBitmap(backButton, buttonWidth, buttonHeight, true);
		backImageButton.setImageBitmap(backButton);

		//右から戻る、スクショ、ツイートの順に並べる
		RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(buttonWidth, buttonHeight);
		param4.addRule(RelativeLayout.CENTER_VERTICAL);
		param4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		// Back goes at the right edge; screenshot and tweet are then chained to its left through
		// their ids.
		bottomlayout_front.addView(backImageButton, param4);

		RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(
				buttonWidth, buttonHeight);
		param3.addRule(RelativeLayout.CENTER_VERTICAL);
		// LEFT_OF refers to BACKBUTTON_ID, so backImageButton must already carry that id. The same holds
		// for SCREENSHOT_ID below.
		param3.addRule(RelativeLayout.LEFT_OF, BACKBUTTON_ID);
		bottomlayout_front.addView(scrImageButton, param3);

		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(
				buttonWidth, buttonHeight);
		param2.addRule(RelativeLayout.CENTER_VERTICAL);
		param2.addRule(RelativeLayout.LEFT_OF, SCREENSHOT_ID);
		bottomlayout_front.addView(tweetImageButton, param2);

		tweetImageButton.setOnClickListener(clicked);
		scrImageButton.setOnClickListener(clicked);
		backImageButton.setOnClickListener(clicked);

		bottomlayout_back.addView(bottomlayout_front, new LinearLayout.LayoutParams(
				bottomlayoutW, bottomlayoutH));

		// Mirrors the top bar: starts one bar height below its place and rises to it in 300 ms.
		TranslateAnimation translate2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f,
				Animation.RELATIVE_TO_SELF, 0.0f);
		translate2.setDuration(300);
		translate2.setInterpolator(new AccelerateInterpolator());
		LayoutAnimationController la2 = new LayoutAnimationController(translate2);
		bottomlayout_back.setLayoutAnimation(la2);

		//レイアウトをセットmodelの幅、(あってるか)
		RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(bottomlayoutW,
				bottomlayoutH);
		// Keeps the bottom bar against the bottom edge of mainlayout while the top bar sits at its
		// top.
		param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		mainlayout.addView(bottomlayout_back, param);
	}

	/**
	 * 各クリックイベントリスナー
	 * TODO LoginButton, scrButton Mainview click イベントの追加
	 */
	private View.OnClickListener clicked = new View.OnClickListener() {
		// Every click is ignored while phase is BACKWAIT, so taps during the closing slide do
		// nothing.
		public void onClick(View v) {
			//TODO 非同期処理を実行しているときのみ処理をさせない
			if (getPhase() != BACKWAIT) {
				switch (v.getId()) {
					case LOGINBUTTON_ID:
						//TODO ツイッターにログインしてない状態 && ネットワーク接続時のみ
						if (isConnected(context)) {
							phase = LOGINWAIT;
							twitMain.twitOauth();
						} else {
							showToast("インターネットに繋がっておりません");
							phase = STATUSNONE;
							return;
						}					
						break;
					case LOGOUTBUTTON_ID:
						logv("Button", "ログアウト");
						// Only marks the request; tick does the logout over two calls.
						phase = LOGOUTWAIT;
						break;
					case TWEETBUTTON_ID:
						logv("Button", "投稿する");
						// TWEETWAIT is set before the text check and is reset to STATUSNONE on an
						// empty box or once the post returns.
						phase = TWEETWAIT;
						String tweet = "";
						// The tweet is the typed text, then the hashtag label text, then, with a
						// screenshot attached, a space and the app_link string.
						if (scrflag) {
							tweet = " " + res.getString(R.string.app_link);
						}
						final String tweettext = edit.getText().toString()
								+ hashtagView.getText().toString() + tweet;
						logv("Button", String.valueOf(tweettext.length()));
						// Only the typed text is checked: the hashtag and link are always appended.
						if (edit.getText().length() != 0) {
							//モーダルダイアログの作成　STYLE_SPINNERでぐるぐる
							waitDialog = new ProgressDialog(context);
							waitDialog.setMessage("ツイートしています……");
							waitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
							// The spinner stays up until onPostExecute dismisses it, which happens
							// on success and on failure alike.
							waitDialog.show();
							//非同期処理でtweet
							AsyncTask<Void, Void, Integer> task = new AsyncTask<Void, Void, Integer>() {
								@Override
								protected Integer doInBackground(Void... params) {
									// storage_scrpath is "" unless a screenshot is attached;
									// scrdelete() resets it.
									return twitMain.tweet(tweettext, storage_scrpath);
								}
								@Override
								protected void onPostExecute(final Integer status) {
									// Success closes the overlay through back(), which also
									// deletes the attached screenshot.
									if (status == 0) {
										showToast("ツイートが完了しました ！");
										phase = STATUSNONE;
										//mainView削除
										back();
									} else {

										// 186 and 187 each get their own message, -2 gets the
										// login-required message, and any other nonzero status is
										// shown with its code.
										if(status == 186)
											showToast("文字数オーバーです。");
										else if(status == 187)
											showToast("ツイートが重複しています。");
										else if(status == -2)
											showToast("投稿するにはtwitterにログインする必要があります。");
										else
											showToast("ツイートに失敗しました。 errorcode="+status);

										phase = STATUSNONE;
									}
									// Dismissed after the toast in both branches, so the dialog
									// never outlives the post.
									waitDialog.dismiss();
								}

							};
							// 無引数のasyncTaskを実行
							task.execute();
						} else {
							showToast("tweetするテキストを入力してください。");
							phase = STATUSNONE;
						}
						break;
					case SCREENSHOT_ID:
						logv("Button", "スクリーンショット");
						// These sizes repeat bottomLayoutMake's button sizes so that the swapped
						// image matches the original.
						int buttonSize = tss.surfaceHeight / 12;
						int buttonWidth = buttonSize * 3;
						int buttonHeight = buttonSize * 2;
						//スクリーンショットを追加するかしないか
						if (!scrflag) {
							//スクショ取って、端末に保存
							scrpath = ((Avg) context).tScreenShot.get();
							storage_scrpath = ((Avg) context).tstorage.storagePath
							+ scrpath;
							showToast(
									"スクリーンショットを添付しました\n" + "tweetに画像と商品ページのリンクを\n" + "追加します。");
							// scrshotボタンの画像変更
							Bitmap scrButton = BitmapFactory.decodeResource(res,
									R.drawable.twitter_02_1);
							scrButton = Bitmap.createScaledBitmap(scrButton, buttonWidth, buttonHeight, true);
							scrImageButton.setImageBitmap(scrButton);							
							// Set last, so the flag turns on only after the path and the button
							// image are in place.
							scrflag = true;
						} else {
							// scrdelete clears the flag and both paths, so a following tweet
							// carries no image and no link.
							scrdelete();
							showToast("スクリーンショットを削除しました");
							Bitmap scrButton = BitmapFactory.decodeResource(res,
									R.drawable.twitter_02);
							scrButton = Bitmap.createScaledBitmap(scrButton, buttonWidth, buttonHeight, true);
							scrImageButton.setImageBitmap(scrButton);
						}
						break;
					case BACKBUTTON_ID:
						logv("Button", "戻る");
						// There is no break: after back() control falls into the MAINVIEW_ID case
						// to hide the keyboard, and from there into default's break.
						back();
						//続けてキーボードも閉じる
					case MAINVIEW_ID:
						logd("mainview", "押した");
						InputMethodManager imm = (InputMethodManager) context.getSystemService
						(Context.INPUT_METHOD_SERVICE);
						imm.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
					default:
						break;
				}
			}
		}
	};

	/** ログイン状態のチェックと、ユーザー情報の取得、twitterIconの取得*/
	private String[] login_State() {
		//ログイン成功していたらユーザー情報を取ってくる
		user = twitMain.getUserInfo();
		//画像iconの取得, storageにける
		userImage = null;
		// Runs on a background thread from both GetUserInfo tasks; the cached file is tried first,
		// and the network is used only when it yields no image.
		userImage = getTwitterIcon();
		if(userImage == null){
			try {
				// If getUserInfo returned null, user[2] throws NullPointerException, which is
				// caught below, and the null user is returned.
				URL imageURL = new URL(user[2]);
				InputStream in = imageURL.openConnection().getInputStream();
				userImage = BitmapFactory.decodeStream(in);
				// decodeStream gives null for data it cannot decode, so only a decoded image gets
				// written to the cache.
				in.close();
				//ローカルに保存
				if(userImage != null)
					setTwitterIcon(userImage);
			} catch (IOException e) {
			} catch (NullPointerException e) {
				e.printStackTrace();
				logv("twittelgoin", "userinfo isnull");
			}
		}
		return user;
	}

	/** viewの組み直し、ユーザー情報の割り当て */
	private void login_View (String[] user){
		// Clears the login button or an earlier user's views; this also detaches oauthButton,
		// which a view needs before it can be re-added below.
		toplayout_front.removeAllViews();
		//ログインしていたらtwitterアカウント表示
		screenNameText = new TextView(context);
		userNameText = new TextView(context);
		profileimgv = new ImageView(context);
		//idつける
		screenNameText.setId(SCREENNAME_ID);
		userNameText.setId(USERNAME_ID);
		profileimgv.setId(IMAGEURL_ID);
		//レイアウトと内容割り振り

		//アイコンの大きさ
		int profileimgvH = tss.surfaceHeight / 11 ;
		int profileimgvW = profileimgvH;
		//LOGOUTボタン
		oauthButton.setId(LOGOUTBUTTON_ID);
		oauthButtonBitmap = BitmapFactory.decodeResource(res,
				R.drawable.twitter_logout);
		oauthButton.setImageBitmap(oauthButtonBitmap);
		int OauthButtonH = tss.surfaceHeight/11;
		int OauthButtonW = OauthButtonH * 6;
		Bitmap dst = Bitmap.createScaledBitmap(oauthButtonBitmap, OauthButtonW, OauthButtonH, true);
		oauthButton.setImageBitmap(dst);

		RelativeLayout.LayoutParams param1 = new RelativeLayout.LayoutParams(profileimgvW,
				profileimgvH);
		param1.addRule(RelativeLayout.CENTER_VERTICAL);
		toplayout_front.addView(profileimgv, param1);
		RelativeLayout.LayoutParams param2 = new RelativeLayout.LayoutParams(WC, WC);
		param2.addRule(RelativeLayout.CENTER_VERTICAL);
		//imageurlをユーザー名の左にする。
		param2.addRule(RelativeLayout.RIGHT_OF, IMAGEURL_ID);
		toplayout_front.addView(userNameText, param2);
		RelativeLayout.LayoutParams param3 = new RelativeLayout.LayoutParams(WC, WC);
		param3.addRule(RelativeLayout.CENTER_VERTICAL);
		//targetユーザー名の右にする
		param3.addRule(RelativeLayout.RIGHT_OF, USERNAME_ID);
		toplayout_front.addView(screenNameText, param3);

		userNameText.setText(" " + user[1]);
		userNameText.setTextColor(USERNAMECOLOR);
		screenNameText.setText("　@" + user[0]);
		screenNameText.setTextColor(SCREENNAMECOLOR);
		profileimgv.setImageBitmap(userImage);
		RelativeLayout.LayoutParams param4 = new RelativeLayout.LayoutParams(WC, WC);
		param4.addRule(RelativeLayout.CENTER_VERTICAL);
		param4.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		toplayout_front.addView(oauthButton, param4);
	}

	/** ログアウト系処理、内容は要検討 */
	private void logout_state() {
		// Removes the stored authorization, blanks the user views and deletes the cached icon so a
		// later login fetches the new account's image.
		twitMain.twitOauthDelete();
		screenNameText.setText(null);
		userNameText.setText(null);
		profileimgv.setImageBitmap(null);
		deleteTwitterIcon();
	}

	/**
	 * Read by the click listener and tick; phase is otherwise changed by clicks, tasks and the
	 * closing animation.
	 */
	public int getPhase(){
		return phase;
	}

	/** listenerでphase書き換えて確認 */
	public boolean tick() {
		// tick returns false only for STATUSNONE, BACKEND and a logout that has just finished, and
		// true otherwise.
		boolean isTweet = true;
		// ログインボタンガ押されたら、ログインならログアウト画面に
		switch(getPhase() ) {
			case LOGINWAIT:
				//user情報の取得、データ構築
				GetUserInfo();
				// Moved to LOGINWAIT2 at once so that the next tick does not start a second poll;
				// the task's onPostExecute or onCancelled later resets phase to STATUSNONE.
				phase = LOGINWAIT2;
				break;
			case LOGOUTWAIT:
				// Logout takes two ticks: the first, still authorized, calls logout_state and
				// keeps LOGOUTWAIT; the next finds no authorization, closes the overlay and
				// returns false.
				if (twitMain.twitOauthCheck()) {
					logv("tick", "logout...");
					logout_state();
					break;
				}
				logv("tick", "logout!");
				phase = STATUSNONE;
				back ();
				isTweet = false;
				break;
			// These phases wait on a task, a dialog or the animation, so tick does nothing and
			// still returns true.
			case LOGINWAIT2:
			case TWEETWAIT:
			case BACKWAIT:
			case CLOSEVIEWWAIT:
			case TEXTEDITWAIT:
				break;
				//ログインしているユーザーを取得、表示する
			case GETUSERWAIT:
				// Reached when topLayoutMake found an existing authorization; the user is loaded
				// without polling.
				GetUserInfo2();
				phase = LOGINWAIT2;
				break;
			default:
				isTweet = false;
				break;
		}
		return isTweet;
	}

	private LinearLayout.LayoutParams createParam(int Width, int Height) {
		return new LinearLayout.LayoutParams(Width, Height);
	}

	/** animationクラス*/
	private void closeViewAnimation() {
		//translateAnimationを作成
		TranslateAnimation translate = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, -1.0f);
		// Top bar moves up and out by its own height, the bottom bar down and out by its own; both
		// take 300 ms.
		translate.setDuration(300);
		translate.setInterpolator(new AccelerateInterpolator());

		//translateAnimationを作成
		TranslateAnimation translate2 = new TranslateAnimation(
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 0.0f,
				Animation.RELATIVE_TO_SELF, 1.0f);
		translate2.setDuration(300);
		translate2.setInterpolator(new AccelerateInterpolator());
		// Only the bottom animation has a listener; both have the same duration, so its end marks
		// the end of the whole close.
		translate2.setAnimationListener(
				new AnimationListenerAdapter(){
					@Override
					public void onAnimationStart(Animation a) {
						logv("animation", "start");
						if(phase == BACKWAIT){
							phase = BACKWAIT;
						}
						else if(phase == LOGINWAIT){
							phase = CLOSEVIEWWAIT;
						}
					}
					@Override
					public void onAnimationEnd(Animation a) {
						logv("animation", "end");
						//view削除のための処理
						Handler handler = new Handler();
						handler.post(	new Runnable() {
							public void run() {
								//TODO mainviewの削除
								frameLayout.removeView(mainlayout);
								// Clearing mainlayout is what makes getVisible report false.
								mainlayout = null;
								phase = STATUSNONE;
								// ends a login wait still polling (onCancelled); a reopened view
								// loads the user (GETUSERWAIT) or waits again on the login button
								if (loginTask != null) loginTask.cancel(true);
							}
						});
					}
				});
		//アニメーション様セット
		bottomlayout_back.startAnimation(translate2);
		toplayout_back.startAnimation(translate);
	}

	/**
	 * True from showTwitterView until the closing animation has removed the overlay.
	 */
	public boolean getVisible(){
		return (mainlayout != null);
	}

	/** ネットワークに繫がってるか */
	public static boolean isConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService
		(Context.CONNECTIVITY_SERVICE);
		NetworkInfo ni = cm.getActiveNetworkInfo();
		// No active network counts as not connected rather than throwing.
		return (ni != null?
				cm.getActiveNetworkInfo().isConnected() : false);
	}
	/*ログインしてすぐの時はこちらのメソッドを使う*/
	private void GetUserInfo(){
		//非同期処理でユーザー情報取得
		AsyncTask<Void, Void, String[]> task = new AsyncTask<Void, Void, String[]>() {
			@Override
			protected String[] doInBackground (Void... params){
				// ここでログインの有無を調べる
				String[] ss = null;
				try {
					// The loop polls every 300 ms until the OAuth flow started by twitOauth()
					// reports success. It has no timeout: closing the view (or a new login)
					// cancels the task, which interrupts the sleep.
					while (!twitMain.twitOauthCheck()) {
						logv("tick", "login...");
						Thread.sleep(300);
					}
					logv("tick", "login!");
					// The token is set only after the check succeeds, before login_State calls the
					// API with it.
					twitMain.twitTokenSet();
					// ss stays null if the sleep is interrupted; the task is then cancelled, so
					// onCancelled runs instead of login_View.
					ss = login_State();
				} catch (InterruptedException e) {
				}
				return ss;
			}

			@Override
			protected void onPostExecute(String[] user) {
				// Runs only if the task was not cancelled; the toast and the phase reset follow
				// the new top bar.
				login_View(user);
				showToast("ログインしました！");
				phase = STATUSNONE;
			}

			@Override
			protected void onCancelled() {
				// Reached when closing the view or a new login cancels the poll; phase returns to
				// STATUSNONE either way.
				showToast("ログインをキャンセルしました。");
				phase = STATUSNONE;
			}
		};
		// 無引数のasyncTaskを実行
		if (loginTask != null) loginTask.cancel(true);
		// Stored so the closing animation can cancel the poll; an earlier poll is cancelled just
		// above.
		loginTask = task;
		task.execute();
	}
	/**ログイン状態からユーザー情報を取得してview表示*/
	private void GetUserInfo2(){
		//非同期処理でユーザー情報取得
		AsyncTask<Void, Void, String[]> task = new AsyncTask<Void, Void, String[]>() {
			@Override
			protected String[] doInBackground (Void... params){
				// No polling here because an authorization already exists; this task is not stored
				// in loginTask, so closing the view does not cancel it.
				return login_State();
			}
			@Override
			protected void onPostExecute(String[] user) {
				login_View(user);
				phase = STATUSNONE;
			}
		};
		// 無引数のasyncTaskを実行
		task.execute();
	}

	/**スクショ削除*/
	private void scrdelete() {
		((Avg) context).tstorage.rm(scrpath);
		scrpath = null;
		// "" rather than null, because tweet receives this string as its image path and "" marks
		// no attachment.
		storage_scrpath = "";
		scrImageButton.setBackgroundColor(0);
		// The flag is cleared here for both callers, back() and the screenshot toggle.
		scrflag = false;
	}

	/**アイコン保存*/
	private void setTwitterIcon(Bitmap image) {
		context.getFilesDir();
		String filename = "icon.png";
		FileOutputStream fileOutputStream = null;
		try {
			// MODE_PRIVATE replaces any earlier icon file instead of appending to it.
			fileOutputStream = context.openFileOutput(filename, Context.MODE_PRIVATE);
			// PNG is lossless, so the quality value of 100 does not change the output.
			image.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} finally {
			if (fileOutputStream != null) {
				try {
					fileOutputStream.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**アイコン取得、なければnull*/
	private Bitmap getTwitterIcon() {
		context.getFilesDir();
		String filename = "icon.png";
		Bitmap image = null;
		try {
			// A missing file yields null, so it counts as "not cached".
			FileInputStream inputStream = context.openFileInput(filename);
			image = BitmapFactory.decodeStream(inputStream);
			inputStream.close();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			image = null;
		} catch (IOException e) {
		}
		return image;
	}

	/** Icon 削除*/
	private void deleteTwitterIcon() {
		// deleteFile returns false when the file is absent instead of throwing, so a logout
		// without a cached icon is harmless.
		context.deleteFile("icon.png");
	}

	/**
	 * Empty implementations of all three callbacks, so the anonymous listener in
	 * closeViewAnimation overrides only the ones it needs.
	 */
	public class AnimationListenerAdapter implements Animation.AnimationListener {
		public void onAnimationEnd(Animation animation) {

		}

		public void onAnimationRepeat(Animation animation) {

		}

		public void onAnimationStart(Animation animation) {

		}
	}
}
