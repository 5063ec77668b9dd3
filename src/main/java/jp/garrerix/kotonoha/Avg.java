/*
 * Runs a script-driven game inside one Android activity. Settings come from an XML resource and an
 * optional debug config file, and the scene, audio, storage, menu and network helpers are built on
 * the first window focus. A Handler reposts itself every 10 ms, and each pass runs runFrame. In
 * runFrame the network, movie and download helpers may take the frame first; otherwise it
 * dispatches on the integer phase to the current script, title, wait or dialog handler. Phase is
 * the shared state most methods read and write, and phaseStack records which load step to retry
 * after a script fetch. Pause and stop tear down audio, storage and HTTP; they save global data
 * and the playing BGM so that resume can restore them.
 */
package jp.garrerix.kotonoha;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.content.res.XmlResourceParser;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.GestureDetector;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class Avg extends Activity {
	/**
	 * Casts any Context to this activity. A Context of another class makes the cast throw
	 * ClassCastException, so callers must pass this activity.
	 */
	public static Avg avg(Context context) {
		return (Avg)context;
	}

	public static final String DebugConfigFilename = "_config";
	
	/**
	 * What-code of the repeating frame message. Messages with any other what-code on the same
	 * handler go to the multi-touch menu logic.
	 */
	private static final int MESSAGE_WHAT = 1010;
	/**
	 * Delay in milliseconds between frames. The nowait flag can make a single delay zero.
	 */
	private static final int REPEAT_INTERVAL = 10;
	/**
	 * True while the frame message chain is alive. onPause clears it so the next message is
	 * dropped and the chain ends. onResume posts a new message only when it is false, so two
	 * chains cannot run at once.
	 */
	private boolean isRepeat = false;
	

	private static final int MESSAGE_MT_MENU = 0x65;
	private static final int MESSAGE_MT_MENUWAIT = 0x66;
	/**
	 * Opens a game menu when a finger lifts while two are down. openMultiTouchMenu posts
	 * MESSAGE_MT_MENU after 100 ms and MESSAGE_MT_MENUWAIT after 500 ms. While multitouch is true,
	 * each frame clears the key state so the same touch does not also advance the script.
	 */
	class MultiTouchMenu {
		private boolean multitouch = false;
		/**
		 * MESSAGE_MT_MENU toggles whichever menu style is active: the new menu shows or hides, the
		 * alternate menu shows, or else the platform options menu opens. MESSAGE_MT_MENUWAIT ends
		 * the input-suppression window.
		 */
		private void multiTouchMessage(Message msg) {
			if(msg.what == MESSAGE_MT_MENU) {
				if(settings.newMenuEnabled) {
					if(tGameMenuBeta.canShow()) {
						tGameMenuBeta.show();
					}else if(tGameMenuBeta.isShow()) {
						tGameMenuBeta.hide();
					}
				}else if(galaxyMenu) {
					tGameMenu2.showMenu();
				}else {
					openOptionsMenu();
				}
			}else if(msg.what == MESSAGE_MT_MENUWAIT) {
				multitouch = false;
			}
		}
		/**
		 * Runs once per frame before runFrame. It also drops multitouch early once neither delayed
		 * message is pending.
		 */
		private void multiTouchWaitMessage() {
			if(multitouch) {
				tKey.clear();
				tKey.clearKeyCode();
				if(!isMultiTouchMessage()) {
					multitouch = false;
				}
			}
		}

		private boolean isMultiTouchMessage() {
			boolean has = false;
			has |= handler.hasMessages(MESSAGE_MT_MENUWAIT);
			has |= handler.hasMessages(MESSAGE_MT_MENU);
			return has;
		}

		/**
		 * Does not post again when messages are still pending and the active menu is already
		 * visible or busy. This keeps a second two-finger release inside the 500 ms window from
		 * queueing another toggle.
		 */
		private void openMultiTouchMenu() {
			if(settings.newMenuEnabled) {
				if(isMultiTouchMessage() && tGameMenuBeta != null && tGameMenuBeta.isBusy()) {
					return;
				}
			}else if(galaxyMenu) {
				if(isMultiTouchMessage() && tGameMenu2.getVisibility()) {
					return;
				}
			}else {
				if(isMultiTouchMessage() && tGameMenu != null && tGameMenu.getVisibility()) {
					return;
				}
			}
			multitouch = true;
			handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_MT_MENU),100);
			handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_MT_MENUWAIT),500);
		}

		/**
		 * Cancels both pending menu messages. onPause calls this so a menu does not open while
		 * paused.
		 */
		private void removeMultiTouchMenuMessage() {
			handler.removeMessages(MESSAGE_MT_MENU);
			handler.removeMessages(MESSAGE_MT_MENUWAIT);
		}
	}
	MultiTouchMenu mtmenu = new MultiTouchMenu();	

	public ProgressDialog progressDialog;
	/**
	 * When true, onPause does not write global data. It is set when loading that data failed, so
	 * the unreadable file is not overwritten.
	 */
	public boolean notSaveFinish = false;
	/**
	 * Set in onCreate on API 21 and up when the device manufacturer or brand matches a fixed brand
	 * string. When set, TGameMenu2 replaces the options menu.
	 */
	private boolean galaxyMenu = false;

	public boolean debugFlag;

	/**
	 * Holds values that readSetting reads from the XML resource; initialize can override some of
	 * them from the debug config file.
	 */
	class Settings {
		String imei;
		/**
		 * The imei after the pair-swap and XOR encoding in initialize; it is passed to GlobalData
		 * and LocalData.
		 */
		String imeienc;


		
		
		String serverURL;
		String serverCgi;
		String helpURL;
		String storagePath;
	
		String startupScript;
		String startupScript01;
		String startupScript02;
		String startupScript03;
		String startupScript04;

		boolean fileExtIsImg;
		boolean adultMode;
		boolean voiceUse;
		
		int selectFlagSize;
		int albumFlagSize;
		
		

		
		int staffRollColor = 0xFFFFFFFF;
		
		int memoryFlagSize;
		boolean otherMenuUse;
		boolean otherMenuFlagNot;
		int otherMenuFlagNum;
		boolean saveTitleEnabled;
		int TitleSeFlagNum;
		boolean TitleSeFlagNumUse;
		
		int TitleBgFlagNum;
		boolean TitleBgFlagNumUse;

		int TitleBgmFlagNum;
		boolean TitleBgmFlagNumUse;

		int scriptLoadType;
		int packDataType;

		/**
		 * Values compared against packDataType.
		 */
		static final int PackDataTypeDefault = 0;
		static final int PackDataTypeTrokiss = 1;
		static final int PackDataTypeBloodyRondo = 2;
		static final int PackDataTypeKimihagu = 3;
		static final int PackDataTypePrincessEvangile = 4;

		boolean trialDisabled;
		int trialLogoX;
		int trialLogoY;

		boolean TwitterUse;
		String TwitterConsumerKey;
		String TwitterConsumerSecret;

		boolean TMovie2Use;


		String titleURL1;
		String titleURL2;
			
		boolean downloadDisabled;
		
		boolean newMenuEnabled;
		float newMenuHeight;
	}
	public Settings settings = new Settings();
	
	/**
	 * Persists one purchase flag in private SharedPreferences. initialize runs load, and save uses
	 * commit, which writes before returning.
	 */
	class Authentication {
		static final String PreferencesName = "Authentication";
		static final String KeyBought = "Bought";
		boolean bought = false;
		void save() {
			SharedPreferences preferences = Avg.this.getSharedPreferences(PreferencesName, Activity.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			editor.putBoolean(KeyBought, bought);
			editor.commit();
		}
		void load() {
			SharedPreferences preferences = Avg.this.getSharedPreferences(PreferencesName, Activity.MODE_PRIVATE);
			bought = preferences.getBoolean(KeyBought, false);
		}
	}
	public Authentication authentication = new Authentication();

	public Typeface typeface;
	public FrameLayout frameLayout;
	public FrameLayout movie2Layout;
	public TScreenStatus tScreenStatus;
	public TCanvasDelta tCanvasDelta;
	public GlobalData globaldata;
	public LocalData localdata;
	public AlbumData albumdata;
	public TStorage tstorage;
	public THttp tHttp;
	public THttp2 tHttp2;
	public THttps tHttps;
	public TMovie tmovie;
	public TMovie2 tmovie2;
	public TMediaPlayer tmediaplayer;
	
	public TDebug tDebug;
	public TKey tKey;
	public TTitleMenu ttitlemenu;
	
	public TMessageBeta tMessageBeta;
		
	public TScript tScript;
	public TLog tlog;
	public TConfig tconfig;

	/**
	 * One-shot request to post the next frame with no delay; the handler resets it after use.
	 * tickScript sets it while skipping, so skipped frames run back to back.
	 */
	public boolean nowait;
	/**
	 * False until the first window focus has run initialize. The lifecycle methods skip every
	 * helper call while it is false, because the helpers do not exist yet.
	 */
	private boolean flagInitialize;
	
	private boolean isRestart = false;
	
	
	
	public String memoryScriptFile;
	public String memoryLabelName;
	
	public TSaveLoad tSaveLoad;


	
	public TClickableMap tClickableMap;
	public TGeneralMap tGeneralMap;
	
	public TSelect tSelect;
	
	public TCgMode tcgmode;
	public TBgmMode tbgmmode;

	public TMemoryMode tmemorymode;
	public TMemoryMode tmemorymode2;
	
	public TDownloadFiles tdownloadfiles;

	public TGameMenu tGameMenu;
	public TGameMenu2 tGameMenu2;
	public TStaffRoll tStaffRoll;

	public TTwitterView tTwitterView;
	public TDownloadFiles2 tDownloadFiles2;

	private GestureDetector gestureDetector;
	public boolean storePackageFlag;
	
	/**
	 * Time at which startKeyWait entered the key wait; tickKeyWait measures the auto-advance delay
	 * from it.
	 */
	private long autoTimer;
	private boolean finishFlag = false;
	
	private boolean memorymodeFlag;
	private boolean useSelectFlag;
	private boolean skipFlag;
	private boolean autoFlag;
	private boolean mesOffFlag;
	private boolean gamemenuEnabled;
	private boolean saveDisabled;

	/**
	 * BGM name and count captured in onPause and replayed in onResume.
	 */
	private int bgmCount;
	private String bgmFilename;

	public TScreenShot tScreenShot;
	
	public TAuthentication tAuthentication;

	public boolean initskip = false;
	public long currentTime;

	public TGameMenuBeta tGameMenuBeta;

	/**
	 * Sets up only the window flags, the movie layer and tCanvasDelta. The rest waits for
	 * onWindowFocusChanged, when the view has a measured size for initialize to scale against.
	 * requestWindowFeature is called before addContentView because the platform rejects it after
	 * content is added.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		

		context = this;

		LogUtil.log("onCreate()");
		
		Window window = getWindow();
		window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

		if(!TCanvas.adjustKindle()) {
			window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		}

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		if(Build.VERSION.SDK_INT >= 11) {
			window.setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
		}

		window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

		
		movie2Layout = new FrameLayout(this);

		addContentView(movie2Layout, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

		
		tCanvasDelta = new TCanvasDelta(this);



		if(Build.VERSION.SDK_INT >= 21) {
			String brand = "samsung";
			if(brand.equals(Build.MANUFACTURER.toLowerCase()) || brand.equals(Build.BRAND.toLowerCase())) {
				galaxyMenu = true;
			}
		}
		
		flagInitialize = false;
		
		LogUtil.log("onCreate() end");
	}
	
	
	/**
	 * Builds the rest of the activity in dependency order. The steps are: encode the id, create
	 * tScreenStatus before readSetting fills its canvas size, build GlobalData from the flag sizes
	 * readSetting read, compute screen scaling, then the font, storage and helpers. After those
	 * come the debug overrides, the saved global data and finally the first script.
	 */
	private void initialize() {
		if(settings.imei == null) {
			settings.imei = "google play";
		}

		// Encoded id: each pair of characters is swapped and XORed with 0x5d
		StringBuilder builder = new StringBuilder(settings.imei);
		// An odd-length id gets one padding character so the pair loop's index + 1 never runs past
		// the end. For example, a 5-character id becomes 6 characters and the loop swaps pairs
		// (0,1), (2,3) and (4,5).
		if((builder.length() & 0x01) == 0x01) {
			builder.append('{');
		}
		char[] character = new char[builder.length()];
		int index;
		for(index = 0; index < builder.length(); index += 2) {
			character[index]     = (char)(builder.charAt(index + 1) ^ 0x5d);
			character[index + 1] = (char)(builder.charAt(index)     ^ 0x5d);
		}
		settings.imeienc = new String(character);

		frameLayout = new FrameLayout(this);

		tScreenStatus = new TScreenStatus();

		readSetting();

		avg(context).authentication.load();

		globaldata = new GlobalData(settings.imeienc,settings.selectFlagSize, settings.albumFlagSize, settings.memoryFlagSize, TTitleMenu.MenuBufferCount);
		
		localdata = new LocalData(this, settings.imeienc);

		
		storePackageFlag = false;
		globaldata.environment.setStoreMode(storePackageFlag? 1: 0);

		int w = tCanvasDelta.getWidth();
		int h = tCanvasDelta.getHeight();
		
		// Wide means the canvas is not 4:3. For example, a 1024x576 canvas gives 576 / 3 * 4 =
		// 768, which differs from 1024.
		tScreenStatus.wide = (tScreenStatus.canvasHeight / 3 * 4 != tScreenStatus.canvasWidth);
		
		// Fits the canvas to the view height, then to the width if that overflows. Example: an
		// 800x600 canvas on a 1280x720 view gives 720 / 600 = 1.2. The width of 960 fits, so the
		// surface is 960x720 with left (1280 - 960) / 2 = 160 and top 0.
		tScreenStatus.magnification = (float)h / (float)tScreenStatus.canvasHeight;
		if((int)((float)tScreenStatus.canvasWidth * tScreenStatus.magnification) > w) tScreenStatus.magnification = (float)w / (float)tScreenStatus.canvasWidth;
		// For these exact view and canvas sizes, a fixed factor replaces the computed one.
		if(w==854 && h==480 && tScreenStatus.canvasHeight==432 && tScreenStatus.wide) {
			tScreenStatus.magnification = 1.112f;
		}

		if(w==800 && h==480 && tScreenStatus.canvasHeight==432 && tScreenStatus.wide) {
			tScreenStatus.magnification = 1.04167f;
		}

		if(w==1280 && tScreenStatus.canvasWidth==768 && tScreenStatus.wide) {
			tScreenStatus.magnification = 1.6667f;
		}

		// Surface size and offsets are integer-truncated, so the centred surface can be one pixel
		// short of the view.
		tScreenStatus.surfaceWidth = (int)((float)tScreenStatus.canvasWidth * tScreenStatus.magnification);
		tScreenStatus.surfaceHeight = (int)((float)tScreenStatus.canvasHeight * tScreenStatus.magnification);
		tScreenStatus.left = (w - tScreenStatus.surfaceWidth) / 2;
		tScreenStatus.top = (h - tScreenStatus.surfaceHeight) / 2;
		
		
		tScreenStatus.density = getResources().getDisplayMetrics().density;
		DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
		


		// How many pixels the display's reported height exceeds the drawing view's height.
		tScreenStatus.barSize = displayMetrics.heightPixels - tCanvasDelta.getHeight();
		LogUtil.log("displayMetrics.heightPixels:"+h);
		LogUtil.log("tScreenStatus.canvasHeight:"+tScreenStatus.canvasHeight);
		LogUtil.log("tScreenStatus.magnification:"+tScreenStatus.magnification);
		LogUtil.log("tScreenStatus.surfaceWidth:"+tScreenStatus.surfaceWidth);
		LogUtil.log("tScreenStatus.surfaceHeight:"+tScreenStatus.surfaceHeight);
		LogUtil.log("tScreenStatus.left:"+tScreenStatus.left);
		LogUtil.log("tScreenStatus.top:"+tScreenStatus.top);
		
		

		

		loadFont();
		

		tstorage = new TStorage(this, settings.storagePath);

		albumdata = new AlbumData(this);

		tCanvasDelta.initialize();
		tlog = new TLog(this, frameLayout, tScreenStatus);
		tconfig = new TConfig(this, frameLayout, tScreenStatus);
		
		tcgmode = new TCgMode(this, frameLayout, tScreenStatus);
		tbgmmode = new TBgmMode(this, frameLayout, tScreenStatus);
		
		tmemorymode = new TMemoryMode(this, frameLayout, tScreenStatus, 0);
		tmemorymode2 = new TMemoryMode(this, frameLayout, tScreenStatus, 1);

		tHttp = new THttp(this, frameLayout);
		tHttp2 = new THttp2(this, frameLayout);
		tHttps = new THttps(this);
		tKey = new TKey(tScreenStatus);
		gestureDetector = new GestureDetector(tKey);
		tmovie = new TMovie(this, frameLayout,tScreenStatus);

		// The second movie helper exists only when the setting enables it; every later use checks
		// tmovie2 for null.
		if(settings.TMovie2Use) {
			tmovie2 = new TMovie2(this, movie2Layout);
		}
		tmediaplayer = new TMediaPlayer(this);
		phase = TStatus.PScriptStart;
		ttitlemenu = new TTitleMenu(this);


		tMessageBeta = new TMessageBeta(this);
		tScript = new TScript(this);
		
		tSaveLoad = new TSaveLoad(this, tScreenStatus, frameLayout);

		tSelect = new TSelect(this);

		tStaffRoll = new TStaffRoll(this, settings.staffRollColor);
		
		tGeneralMap = new TGeneralMap(this);
		tClickableMap = new TClickableMap(this);
		
		tDownloadFiles2 = new TDownloadFiles2(this);
		
		tAuthentication = new TAuthentication(this);

		
		if(settings.TwitterUse) {
			tScreenShot = new TScreenShot(this);
			tTwitterView = new TTwitterView(this, frameLayout, tScreenStatus);
		}

		
		// frameLayout is added after movie2Layout, which onCreate added first, so it sits above
		// it. The message view is its first child.
		addContentView(frameLayout,new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		frameLayout.addView(tMessageBeta,new LinearLayout.LayoutParams( ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		
		tCanvasDelta.initializeIconView();

		// A file with this name in storage turns on debug output and its three text views.
		if(tstorage.checkFile("testfile")) {
			debugFlag = true;
			tDebug = new TDebug(context, frameLayout);
			tDebug.showTextView();
			tDebug.showTextView2();
			tDebug.showTextView3();
		}
		
		// Each line is key=value. A line that does not split into exactly two parts on '=' is
		// skipped, so a value that contains '=' is ignored. Unknown keys are also ignored, and
		// bought changes the stored flag only for the values true or false.
		if(tstorage.checkFile(DebugConfigFilename)) {
			List<String> list = tstorage.loadTextSub(tstorage.getStorage(DebugConfigFilename));
			for(int i=0;i<list.size();i++) {
				String[] param = list.get(i).split("=");
				if(param.length != 2) continue;
				if("debug".equals(param[0])) {
					if("true".equals(param[1])) {
						debugFlag = true;
						if(tDebug == null) {
							tDebug = new TDebug(context, frameLayout);
							tDebug.showTextView();
							tDebug.showTextView2();
							tDebug.showTextView3();
						}
						settings.newMenuHeight = 34.0f;
					}
				}else if("url".equals(param[0])) {
					settings.serverURL = param[1];
				}else if("cgi".equals(param[0])) {
					settings.serverCgi = param[1];
				}else if("downloaddisabled".equals(param[0])) {
					settings.downloadDisabled = "true".equals(param[1]);
				}else if("bought".equals(param[0])) {
					if("true".equals(param[1])) {
						avg(context).authentication.bought = true;
						avg(context).authentication.save();
					} else if("false".equals(param[1])) {
						avg(context).authentication.bought = false;
						avg(context).authentication.save();
					}
				}else if("initskip".equals(param[0])) {
					initskip = "true".equals(param[1]);
				}else if("newmenu".equals(param[0])) {
					settings.newMenuEnabled = "true".equals(param[1]);
				}
			}
		}
		// Created after the debug config is read, because the newmenu key there can switch the new
		// menu on.
		if(settings.newMenuEnabled) {
			tGameMenuBeta = new TGameMenuBeta(this);
		}
		if(galaxyMenu) {
			tGameMenu2 = new TGameMenu2(this, frameLayout);
		}

		// On a failed load, the phase moves to the data-failure dialog and saving is blocked for
		// the rest of the session, including the save a few lines below.
		if(!tstorage.loadGlobalData()) {
			phase = TStatus.PGlobalSavedataFail;
			notSaveFinish = true;
		}


		globaldata.initGlobalFlags(this);

		if(!storePackageFlag) {
			globaldata.environment.setStoreMode(0);
		}
		
		if(phase != TStatus.PGlobalSavedataFail) {
			tstorage.saveGlobalData();
		}

		// Track SE1 takes the voice volume, like the voice track; SE0, SE2 and SE3 take the SE
		// volume.
		tmediaplayer.setVolume(TMediaPlayer.TrackBGM, globaldata.environment.getBGMVolume());
		tmediaplayer.setVolume(TMediaPlayer.TrackSE0, globaldata.environment.getSEVolume());
		tmediaplayer.setVolume(TMediaPlayer.TrackSE1, globaldata.environment.getVoiceVolume());
		tmediaplayer.setVolume(TMediaPlayer.TrackSE2, globaldata.environment.getSEVolume());
		tmediaplayer.setVolume(TMediaPlayer.TrackSE3, globaldata.environment.getSEVolume());
		tmediaplayer.setVolume(TMediaPlayer.TrackVoice, globaldata.environment.getVoiceVolume());
		
		// With initskip, the startup script is not loaded and the title screen starts directly.
		if(!initskip) {
			tScript.loadInitialScript();
			
		}else {
			phase = TStatus.PTitleStart;
		}
			
	}

	/**
	 * Runs initialize only on the first focus change, then calls onResume again. The earlier
	 * onResume ran while flagInitialize was false, so it skipped starting the frame loop and
	 * restoring audio.
	 */
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		if(!flagInitialize) {
			super.onWindowFocusChanged(hasFocus);
			initialize();
			flagInitialize = true;
			onResume();
		}
	}

	
	@Override
	protected void onRestart() {
		super.onRestart();
		LogUtil.log("onRestart()");
		isRestart = true;
		
	}
		 

	@Override
	protected void onStart() {
		super.onStart();
		LogUtil.log("onStart()");
	}
	 

	/**
	 * Once the helpers exist, this drops stale HTTP state and replays the BGM saved by onPause. It
	 * also replays each SE slot whose count is 0 (slot i plays on track i + 1), then restarts the
	 * frame chain if none is running.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		LogUtil.log("onResume()");
	
		if(flagInitialize) {
			tHttp.destroy();
			tHttp2.destroy();
			tHttps.destroy();

			
			if(bgmFilename != null) {
				tmediaplayer.play(TMediaPlayer.TrackBGM, bgmFilename, false, bgmCount);
			}
			for(int i=0;i<4;i++) {
				String se = localdata.script.getSE(i);
				int count = localdata.script.getSECount(i);
				if(se != null && se.length() > 0) {
					if(count == 0) {
						tmediaplayer.play(i + 1, se,
								false, count);
					}
				}
			}
			if(settings.newMenuEnabled) {
				tGameMenuBeta.onResume();
			}
	
			if(!isRepeat) {
				isRepeat = true;
				handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_WHAT), REPEAT_INTERVAL);
			}
			
			isRestart = false;
			if(tmovie2 != null) {
				tmovie2.restart();
			}
		}
	} 

	 
	/**
	 * Stops the frame chain and cancels the menu messages. It saves global data unless
	 * notSaveFinish is set, and records the playing BGM before stopping all audio so onResume can
	 * restore it.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		LogUtil.log("onPause()");
		isRepeat = false;
		mtmenu.removeMultiTouchMenuMessage();
		if(flagInitialize) {
			if(!notSaveFinish) {
				tstorage.saveGlobalData();
			}
			tmovie.stop();
			if(tmovie2 != null) {
				tmovie2.pause();
			}

			bgmFilename = tmediaplayer.getFilenamePlayingBGM();
			bgmCount = tmediaplayer.getCountPlayingBGM();


			tmediaplayer.stopall(false);
			tstorage.destroy();

			tHttp.destroy();
			tHttp2.destroy();
			tHttps.destroy();

		}
	}
	 
	@Override
	protected void onStop() {
		super.onStop();
		LogUtil.log("onStop()");
		if(flagInitialize) {
			tmovie.stop();
			tmediaplayer.stopall(false);
			tstorage.destroy();
			tHttp.destroy();
			tHttp2.destroy();
			tHttps.destroy();
		}
	} 


	/**
	 * Releases the movie, audio, storage and HTTP helpers, and calls System.exit only when
	 * avgFinish set finishFlag.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		LogUtil.log("onDestroy()");


		
		if(flagInitialize) {
			tmovie.destroy();
			tmovie = null;

			tmediaplayer.stopall(false);
			tstorage.destroy();
			
			tHttp.destroy();
			tHttp2.destroy();
			tHttps.destroy();
		}
		if(finishFlag) System.exit(0);
	} 

	
	/**
	 * The frame loop: each MESSAGE_WHAT runs one frame and reposts itself after REPEAT_INTERVAL,
	 * or after 0 ms once nowait is set. When isRepeat is false, the message is consumed without
	 * reposting, which is how onPause stops the loop.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if(msg.what != MESSAGE_WHAT) {
				mtmenu.multiTouchMessage(msg);
				return;
			}
			if(isRepeat) {
				mtmenu.multiTouchWaitMessage();
				runFrame();
				handler.sendMessageDelayed(handler.obtainMessage(MESSAGE_WHAT), nowait? 0: REPEAT_INTERVAL);
				nowait = false;
				return;
			}
		}
	};

	/**
	 * Recursively clears the image, progress, thumb and background drawables of a view and of all
	 * its descendants.
	 */
	public static final void cleanupView(View view) {
		
		if ( view instanceof ImageButton ) {
			LogUtil.log("ImageButton");
			ImageButton ib = (ImageButton)view;
			ib.setImageDrawable(null);
		} else if ( view instanceof ImageView ){
			LogUtil.log("ImageView");
			ImageView iv = (ImageView)view;
			iv.setImageDrawable(null);
		} else if ( view instanceof SeekBar ){
			LogUtil.log("SeekBar");
			SeekBar sk = (SeekBar)view;
			sk.setProgressDrawable(null);
			sk.setThumb(null);
		}


		view.setBackgroundDrawable(null);
		
		
		if ( view instanceof ViewGroup ){
			ViewGroup vg = (ViewGroup)view;
			int size = vg.getChildCount();
			for( int i = 0 ; i < size ; i++ ){
				LogUtil.log("i:"+i);
				cleanupView( vg.getChildAt(i) );
			}
		}
		
		
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
		// Passes every activity result to the authentication helper without checking the request
		// code.
		tAuthentication.activityResult(requestCode, resultCode, intent);
	}

	/**
	 * Runs one frame. The HTTP, download, authentication, movie and share-view helpers may each
	 * claim the whole frame by returning true, and then the game logic, message view, script
	 * delays, audio and canvas are not ticked that frame. tick runs first so that the later steps
	 * see the updated phase.
	 */
	private void runFrame() {
		currentTime = SystemClock.uptimeMillis();
		if(tHttp.tick(phase)) return;
		if(tHttp2.tick()) return;
		if(tAuthentication.tick()) return;
		if(tmovie != null && tmovie.tick()) return;
		if(tmovie2 != null) {
			tmovie2.tick();
		}
		if(settings.TwitterUse && tTwitterView != null && tTwitterView.tick()) return;
		tick();
		tMessageBeta.tick();
		tScript.tickDelay(currentTime);
		if(tDebug != null) {
			tDebug.statusRender();
		}
		tmediaplayer.tick();
		tCanvasDelta.tick();
	}

	/**
	 * Game logic for one frame. A running download takes the frame; otherwise the D-pad shortcuts
	 * run, then the phase dispatch unless a wipe is playing, then the log and message-window
	 * toggles.
	 */
	private void tick() {
		if(tDownloadFiles2.tick()) return;

		// Skip / auto / cancel shortcuts while a script is running
		if(phase >= TStatus.PScriptInitialStart && phase < TStatus.PWaitLast && !isMesOffFlag() && (tconfig == null || !tconfig.getVisible()) && isGameMenuEnabled()) {
			// RIGHT turns skip on, LEFT turns auto on, and CENTER while either is on turns both
			// off. Each of these clears the key so later checks in the same frame do not act on it
			// again.
			if(!getSkipFlag() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT) {
				setSkipFlag(true);
				setAutoFlag(false);
				tCanvasDelta.setIconMode(TCanvas.ModeSkip);
				tKey.clear();
				tKey.clearKeyCode();
			}
			if(!getAutoFlag() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
				setSkipFlag(false);
				setAutoFlag(true);
				tCanvasDelta.setIconMode(TCanvas.ModeAuto);
				tKey.clear();
				tKey.clearKeyCode();
			}
			if((getSkipFlag() || getAutoFlag()) && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				setSkipFlag(false);
				setAutoFlag(false);
				tCanvasDelta.setIconMode(TCanvas.ModeOff);
				tKey.clear();
				tKey.clearKeyCode();
			}
		}

		// The phase switch does not run while a wipe plays. It also does not run while the log or
		// config view takes the tick, or while the user has hidden the message window.
		if(!tCanvasDelta.isWipe()) {
			// When the download helper reports it is done, the phase it recorded is restored and
			// the helper is dropped.
			if(phase == TStatus.PDownloadFilesTick) {
				if(!tdownloadfiles.tick()) {
					phase = tdownloadfiles.getReturnPhase();
					tdownloadfiles = null;
				}
			}else if(!tlog.tick() && !tconfig.tick() && !isMesOffFlag()) {
				switch(phase) {
				case TStatus.PScriptInitialStart:
					initialStartScript();
					break;
				case TStatus.PScriptInitialStart1:
					initialStartScript1();
					break;
				case TStatus.PScriptLoadStart:
					loadStartScript();
					break;
				case TStatus.PScriptLoad:
					loadScript();
					break;
				case TStatus.PScriptMemoryStart:
					memoryStartScript();
					break;
				case TStatus.PScriptStart:
					startScript();
					break;
				case TStatus.PScriptWaitedToRead:
					waitedReadScript();
					break;
				case TStatus.PScriptTick:
					tickScript(tKey);
					break;
				case TStatus.PTitleStart:
					ttitlemenu.start(0);
					phase = TStatus.PTitleTick;
					break;
				case TStatus.PTitleMemoryModeReturn:
					ttitlemenu.start(1);
					phase = TStatus.PTitleTick;
					break;
				case TStatus.PTitleTick:
					ttitlemenu.tick(tKey);
					break;
				case TStatus.PSaveLoadTick:
					tSaveLoad.tick();
					break;
				case TStatus.PSelectTick:
					tSelect.tick(tKey);
					break;
				case TStatus.PClickableMapTick:
					tClickableMap.tick(tKey);
					break;
				case TStatus.PClickableMapEnd:
					break;
				case TStatus.PGeneralMapTick:
					tGeneralMap.tick(tKey);
					break;
				case TStatus.PGeneralMapEnd:
					tGeneralMap.end();
					break;
				case TStatus.PWaitTick:
					tickWait(tKey);
					break;
				case TStatus.PWait2Tick:
					tickWait2(tKey);
					break;
				case TStatus.PKeyWaitTick:
					tickKeyWait(tKey);
					break;
				case TStatus.PSEWaitTick:
					tickSEWait(tKey);
					break;
				case TStatus.PVoiceWaitTick:
					tickVoiceWait(tKey);
					break;
				case TStatus.PStaffRollTick:
					tStaffRoll.tick(tKey);
					break;
				// Phase 35 is set by avgAuthentication.
				case 35:
					authenticationWait();
					break;
				case 36:
					authenticationFailWait();
					break;
				case TStatus.PGlobalSavedataFail:
					globalSavedataFail();
					break;
				case TStatus.PGlobalSavedataFailWait:
					globalSavedataFailWait();
					break;
				case TStatus.PMovieWait:
					tmovie2.wait(tKey);
					break;
				default:
					break;
				}
			}
		}

		// Log and message window toggles
		if((tconfig == null || !tconfig.getVisible()) && isGameMenuEnabled()) {
			if(!isMesOffFlag()) {
				if(phase == TStatus.PSelectTick || (phase >= TStatus.PScriptInitialStart && phase < TStatus.PWaitLast)) {
					// DOWN opens the log. UP hides the message window only if it is showing, but
					// the key is consumed either way.
					if(!tlog.getVisible() && tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
						tlog.show();
						tKey.clear();
						tKey.clearKeyCode();
					}
					if(tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP) {
						if(tMessageBeta.isShow()) {
							setMesOffFlag(true);
							tMessageBeta.setUserHide(true);
						}
						tKey.clear();
						tKey.clearKeyCode();
					}
				}
			}else if(tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
					|| tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT || tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP
					|| tKey.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {
				// While the window is hidden, any D-pad key brings it back and is consumed.
				setMesOffFlag(false);
				tMessageBeta.setUserHide(false);
				tKey.clear();
				tKey.clearKeyCode();
			}
		}
	}
	
	/**
	 * Current state of the frame state machine; the switch in tick dispatches on it.
	 */
	private int phase;
	/**
	 * Phase that waitedReadScript returns to once the fetch ends without an error. Each load step
	 * that fails to load its script stores itself here.
	 */
	private int phaseStack;

	public void setPhase(int phase) {
		this.phase = phase;
	}
	public int getPhase() {
		return phase;
	}

	public void setPhaseStack() {
		this.phaseStack = this.phase;
	}

	/**
	 * Resets play state when leaving a script: the skip, auto and message-off flags, menus,
	 * selections, audio, message text, log and camera. It leaves the script delay queue and the
	 * image layers untouched; cleanScript clears those as well.
	 */
	public void cleanScript2() {
		setSkipFlag(false);
		setAutoFlag(false);
		tCanvasDelta.setIconMode(TCanvas.ModeOff);
		setMesOffFlag(false);
		memorymodeFlag = false;
		tHttp.cancel(false);
		tGeneralMap.hide();
		setGameMenuEnabled(false);
		setSaveDisabled(false);
		tStaffRoll.hide();
		tSelect.destroy();
		tMessageBeta.hideWindow(250);
		tCanvasDelta.stopMessageWindowShake();
		

		
		tmediaplayer.stopall(true);
		localdata.script.setMessage("");
		localdata.script.setMessageMode(0);
		localdata.script.setVoice(null);
		tlog.clear();
		tCanvasDelta.clearCamera();
		
		if(tmovie2 != null) {
			tmovie2.stop();
			tmovie2.hide();
		}
		
		tScript.saveMessage = null;

	}

	public void cleanScript() {
		cleanScript2();
		tScript.clearDelay();
		tCanvasDelta.clearLayers();
		tCanvasDelta.invalidate();
	}
	
	/**
	 * A failed main startup load cleans up and goes straight to the title. The sub startup script
	 * and the other load steps instead wait on the fetch and retry.
	 */
	private void initialStartScript() {
		if(tScript.loadScript(settings.startupScript)) {
			phase = TStatus.PScriptStart;
		}else {
			cleanScript();
			phase = TStatus.PTitleStart;
		}
	}

	private void initialStartScript1() {
		if(tScript.loadScript(settings.startupScript01)) {
			phase = TStatus.PScriptStart;
		}else {
			phaseStack = phase;
			phase = TStatus.PScriptWaitedToRead;
		}
	}
	
	private void loadStartScript(byte[] data, int length) {
	}

		

	/**
	 * Restores a saved game. It loads the saved script, sets its counter, and restores the message
	 * window, the BGM (an empty name stops the BGM track) and each SE with count 0. It then
	 * rebuilds the layer order and images, fades in over 500 ms, and starts script ticks with the
	 * menu enabled.
	 */
	private void loadStartScript() {
		if(tScript.loadScript(localdata.script.getStatus().getName2())) {
			tScript.clearDelay();
			tScript.setScriptCounter(localdata.script.getStatus().getCounter());
			tMessageBeta.initialize();
			tMessageBeta.setSaveData(localdata.messageWindow);
			String bgm = localdata.script.getBGM();
			if(bgm != null && !bgm.equals("")) {
				tmediaplayer.play2(TMediaPlayer.TrackBGM, bgm, true, localdata.script.getBGMCount());
			}else {
				tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
			}
			for(int i = 0; i < 4; i++) {
				String se = localdata.script.getSE(i);
				int count = localdata.script.getSECount(i);
				if(se != null && se.length() > 0) {
					if(count == 0) {
						tmediaplayer.play(i + 1, se, false, count);
					}
				}
			}
			tCanvasDelta.clearLayers();
			// Each layerOrder entry has the form prefix:name,name. The layer number is the entry's
			// position in the list, not the prefix. For example, entry 2 "x:bg,face" puts bg and
			// face on layer 2; entries that do not split into exactly two parts on ':' are
			// skipped.
			for(int layer = 0; layer < localdata.layerOrder.size(); layer++) {
				String[] entry = localdata.layerOrder.get(layer).split(":");
				if(entry.length != 2) continue;
				String[] names = entry[1].split(",");
				for(int index = 0; index < names.length; index++) {
					tCanvasDelta.setLayerOrder(names[index], layer);
				}
			}
			for(String name: localdata.layerMap.keySet()) {
				String param = localdata.layerMap.get(name);
				TImageDelta image = new TImageDelta(this, name);
				// An image whose saved parameters fail to parse is left out of the layer map.
				if(image.setParam(param)) {
					tCanvasDelta.layerMap.put(name, image);
				}
			}
			tCanvasDelta.setWipe("fade", 500);
			tCanvasDelta.invalidate();

			// If the restored message window was waiting for input, the script waits too.
			if(tMessageBeta.isWait()) {
				tScript.mesWait = true;
			}
			phase = TStatus.PScriptTick;
			setGameMenuEnabled(true);
			tKey.clear();
			tKey.clearKeyCode();
		}else {
			// A failed load makes waitedReadScript wait on the fetch and then return to this phase
			// to try again.
			phaseStack = phase;
			phase = TStatus.PScriptWaitedToRead;
		}
	}

	private void loadScript() {
		if(tScript.loadScript(localdata.script.getStatus().getName())) {
			tScript.setScriptCounter(localdata.script.getStatus().getCounter());
			phase = TStatus.PScriptTick;
			tKey.clear();
			tKey.clearKeyCode();
		}else {
			phaseStack = phase;
			phase = TStatus.PScriptWaitedToRead;
		}
	}
	
	/**
	 * Starts a replay from a named script and optional label; memorymodeFlag records that play
	 * came from replay mode.
	 */
	private void memoryStartScript() {
		if(tScript.loadScript(memoryScriptFile)) {
			if(memoryLabelName != null) {
				tScript.gotoLabelorFile(memoryLabelName);
			}
			phase = TStatus.PScriptTick;
			memorymodeFlag = true;
			
			setGameMenuEnabled(true);
			
			tKey.clear();
			tKey.clearKeyCode();
		}else {
			phaseStack = phase;
			phase = TStatus.PScriptWaitedToRead;
		}
	}

	private void startScript() {
		setGameMenuEnabled(true);
		phase = TStatus.PScriptTick;
	}
	
	/**
	 * Runs each frame while a fetch may be pending. With no HTTP error, it returns to the saved
	 * load phase to retry. Otherwise it shows a dialog whose button and cancel both clean up and
	 * go to the title, and parks in PWaitedToDialog until then.
	 */
	private void waitedReadScript() {
		if(tHttp.getErrorStatus() == THttp.StatusNoError) {
			phase = phaseStack;
			return;
		}else {

			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage("タイトル画面に戻ります");
			dialog.setPositiveButton("確認", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					cleanScript();
					phase = TStatus.PTitleStart;
				}
				});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					cleanScript();
					phase = TStatus.PTitleStart;
				}
			});
			dialog.setCancelable(true);
			Dialog dialog2 = dialog.create();
			dialog2.show();
			phase = TStatus.PWaitedToDialog;
		}
	}
	
	private boolean memoryStartScript(String scriptname) {
		setGameMenuEnabled(true);
		return true;
	}
	
	/**
	 * The script advances only while no game menu, config view or save/load screen is showing.
	 */
	private void tickScript(TKey tKey) {
		if(settings.newMenuEnabled) {
			if(tGameMenuBeta != null && tGameMenuBeta.isBusy()) {
				return;
			}
		}else if(galaxyMenu) {
			if(tGameMenu2.getVisibility()) {
				return;
			}
		}else if(tGameMenu != null && tGameMenu.getVisibility()) {
			return;
		}
		if(tconfig != null && tconfig.getVisible()) {
			return;
		}
		if (tSaveLoad!=null && tSaveLoad.getVisible()) { 
			return;
		}

		try {
			tScript.tick(currentTime);
		}catch(ArrayIndexOutOfBoundsException e) {
			setSkipFlag(false);
			setAutoFlag(false);
			AlertDialog.Builder dialog = new AlertDialog.Builder(context);
			dialog.setMessage("ArrayIndexOutOfBoundsException\n"+localdata.script.getStatus().getName() + ":" + tScript.analysedScript);
			dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
				}
				});
			dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
				}
			});
			dialog.setCancelable(false);
			Dialog dialog2 = dialog.create();
			dialog2.show();
		}
		// If the script started loading another file, the phase waits for it and then resumes
		// ticking.
		if(tScript.isLoading()) {
			phaseStack = phase;
			phase = TStatus.PScriptWaitedToRead;
		}
		if(isSkip()) {
			nowait = true;
		}
	}

	public void setInitScriptTick() {
		phase = TStatus.PScriptTick;
	}


	/**
	 * The wait ends when effects are off, when skipping, when the timer has passed, or on CENTER.
	 */
	private void tickWait(TKey key) {
		if(!globaldata.environment.getEffectMode() || isSkip() ||
				tScript.scriptWaitTimer <= System.currentTimeMillis() ||
				key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
			setInitScriptTick();
			key.clearKeyCode();
		}
	}

	/**
	 * Unlike tickWait, only the timer or CENTER ends this wait; effect mode and skip have no
	 * effect.
	 */
	private void tickWait2(TKey key) {
		if(tScript.scriptWaitTimer <= System.currentTimeMillis() ||
				key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
			setInitScriptTick();
			key.clearKeyCode();
		}
	}

	public void startKeyWait() {
		autoTimer = System.currentTimeMillis();
		phase = TStatus.PKeyWaitTick;
	}

	private void tickKeyWait(TKey key) {
		if(isAuto()) {
			// Auto mode advances once autoSpeed * 300 ms have passed since startKeyWait and no
			// voice is playing. For example, speed 5 waits 1500 ms.
			if(autoTimer + globaldata.environment.getAutoSpeed() * 300 < System.currentTimeMillis() && !tmediaplayer.isPlayingVoice()) {
				localdata.script.setVoice(null);
				setInitScriptTick();
			}
		}
		// CENTER or skip advances at once and cuts off any playing voice.
		if(key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip()) {
			if(tmediaplayer.isPlayingVoice()) tmediaplayer.stopVoice(false);
			localdata.script.setVoice(null);
			setInitScriptTick();
			tKey.clear();
			tKey.clearKeyCode();
		}
	}

	public void startSEWait() {
		phase = TStatus.PSEWaitTick;
		tKey.clearKeyCode();
	}

	/**
	 * The wait ends when the SE stops on its own, or when CENTER or skip stops it early.
	 */
	private void tickSEWait(TKey key) {
		if(!tmediaplayer.isPlayingSE()) {
			setInitScriptTick();
		}else if(key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip()) {
			if(tmediaplayer.isPlayingSE()) tmediaplayer.stopSE(false);
			setInitScriptTick();
		}
	}

	public void startVoiceWait() {
		phase = TStatus.PVoiceWaitTick;
		tKey.clearKeyCode();
	}

	private void tickVoiceWait(TKey key) {
		if(!tmediaplayer.isPlayingVoice()) {
			setInitScriptTick();
		}else if(key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || isSkip()) {
			if(tmediaplayer.isPlayingVoice()) tmediaplayer.stopVoice(false);
			setInitScriptTick();
		}
	}

	private void authenticationWait() {
		if(avg(context).authentication.bought) {
			phase = 46;
		}else {
			phase = 46;
		}
	}

	private void authenticationFailWait() {
		
	}

		
	
	/**
	 * Skip and auto exclude each other: turning one on turns the other off, while turning one off
	 * leaves the other unchanged.
	 */
	public void setSkipFlag(boolean flag) {
		this.skipFlag = flag;
		if(skipFlag) autoFlag = false;
	}
	
	public boolean getSkipFlag() {
		return skipFlag;
	}

	/**
	 * A long press or long move in TKey counts as skip while it lasts, without setting skipFlag.
	 */
	public boolean isSkip() {
		return skipFlag || tKey.getStatus() == TKey.S_LongPress || tKey.getStatus() == TKey.S_LongMove;
	}

	public void setAutoFlag(boolean flag) {
		this.autoFlag = flag;
		if(autoFlag) skipFlag = false;
	}
	
	public boolean getAutoFlag() {
		return autoFlag;
	}
	
	public boolean isAuto() {
		return autoFlag;
	}

	public boolean isSelectFlag() {
		return useSelectFlag;
	}

	public boolean isMemorymodeFlag() {
		return memorymodeFlag;
	}
	public void setMemorymodeFlag(boolean flag) {
		memorymodeFlag = flag;
	}

	public void setGameMenuEnabled(boolean flag) {
		gamemenuEnabled = flag;
	}
	
	public boolean isGameMenuEnabled() {
		return gamemenuEnabled;
	}
	
	public void setSaveDisabled(boolean flag) {
		saveDisabled = flag;
	}
	public boolean getSaveDisabled() {
		return saveDisabled;
	}


	/**
	 * The icon changes only while the phase is between PScriptInitialStart and PWaitLast. Hiding
	 * the window clears the icon, and showing it again restores the skip or auto icon.
	 */
	public void setMesOffFlag(boolean flag) {
		this.mesOffFlag = flag;
		if(phase < TStatus.PScriptInitialStart || phase > TStatus.PWaitLast) return;
		if(!flag) {
			if(getSkipFlag()) {
				tCanvasDelta.setIconMode(TCanvas.ModeSkip);
			}else if(getAutoFlag()) {
				tCanvasDelta.setIconMode(TCanvas.ModeAuto);
			}
		}else {
			tCanvasDelta.setIconMode(TCanvas.ModeOff);
		}
	}
	public boolean isMesOffFlag() {
		return mesOffFlag;
	}

	
	/**
	 * Identifies a button by its vertical position in 64-pixel rows. A top of 0–63 is id 0, which
	 * finishes the game; a top of 70 gives id 1, which does nothing.
	 */
	class ClickListener implements View.OnClickListener {
		public void onClick(View view) {
			Button button = (Button)view;
			int id = button.getTop() / 64;
			switch(id) {
			case 0:
				avgFinish();
				break;
			default:
				break;
			}
		}
	}
	
	private Context context;
	
	private boolean backKeyFlag = false;
	
	/**
	 * The platform options menu is used only when neither the new menu nor the alternate menu is
	 * active. TGameMenu is built from it on the first creation.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean flag = false;
		LogUtil.log("onCreateOptionsMenu");
		if(!settings.newMenuEnabled && !galaxyMenu) {
			if(tGameMenu == null) {
				tGameMenu = new TGameMenu(this);
				tGameMenu.initialize(menu);
			}
			flag = super.onCreateOptionsMenu(menu);
		}
		return flag;
	}
	
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean flag = false;
		LogUtil.log("onPrepareOptionsMenu");
		if(!settings.newMenuEnabled && !galaxyMenu) {
			if(tGameMenu != null) {
				tGameMenu.onPrepareOptionsMenu(menu);
			}
			flag = super.onPrepareOptionsMenu(menu);
		}
		return flag;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean flag = false;
		LogUtil.log("onOptionsItemSelected");
		if(!settings.newMenuEnabled && !galaxyMenu) {
			if(tGameMenu != null && tGameMenu.onOptionsItemSelected(item)) {
				flag = true;
			}else {
				flag = super.onOptionsItemSelected(item);
			}
		}else {
			flag = false;
		}
		return flag;
	}

	@Override	
	public void onOptionsMenuClosed(Menu menu) {
		LogUtil.log("onOptionsMenuClosed");
		if(!settings.newMenuEnabled && !galaxyMenu) {
			tGameMenu.onOptionsMenuClosed(menu);
			super.onOptionsMenuClosed(menu);
		}
	}

    /**
     * Repeated BACK or MENU events are consumed. A first BACK closes the topmost open overlay in
     * the listed order, and backKeyFlag records this so onKeyUp does not also ask to quit. MENU
     * toggles the new or alternate menu when one is active; all other keys go to the platform.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean flag = true;
    	if(event.getRepeatCount() > 0) {
    		if(keyCode == KeyEvent.KEYCODE_BACK || keyCode == KeyEvent.KEYCODE_MENU) {
    			flag = false;
    		}
    	}else {
    		boolean back = false;
    		backKeyFlag = false;
    		switch(keyCode) {
    		case KeyEvent.KEYCODE_BACK:
    			backKeyFlag = true;
    			if(galaxyMenu && tGameMenu2.isShow()) {
    				tGameMenu2.hideMenu();
    			}else if(tDebug != null && tDebug.getVisibility()) {
    				tDebug.back();
    			}else if(tlog != null && tlog.getVisible()) {
    				tlog.hide();
    			}else if(tconfig != null && tconfig.getVisible()) {
    				tconfig.hide();
    			}else if(tSaveLoad != null && tSaveLoad.getVisible()) {
    				tSaveLoad.hide();
    			}else if(tmovie != null && tmovie.isPlaying()) {
    				tmovie.stop();
    			}else if(settings.TwitterUse && tTwitterView != null && tTwitterView.getVisible()) {
    				tTwitterView.back();
    			}else {
    				backKeyFlag = false;
    			}
    			back = true;
    			flag = false;
    			break;
    		case KeyEvent.KEYCODE_MENU:
    			if(settings.newMenuEnabled) {
					if(keyCode == KeyEvent.KEYCODE_MENU && tGameMenuBeta != null) {
    					if(tGameMenuBeta.canShow()) {
    						tGameMenuBeta.show();
    					}else if(tGameMenuBeta.isShow()) {
    						tGameMenuBeta.hide();
    					}
    				}
    				back = true;
    				flag = false;
    			}else if(galaxyMenu) {
    				if(!tGameMenu2.hideMenu()) {
    					tGameMenu2.showMenu();
    				}
    				back = true;
    				flag = false;
    			}
    			break;
    		default:
    			break;
    		}
    		if(!back) flag = super.onKeyDown(keyCode, event);
    	}
		return flag;

    }
    
	/**
	 * A short BACK press (under 500 ms) that closed nothing on key-down hides the new menu if it
	 * is shown. On the title screen it passes BACK to the title menu; elsewhere it asks whether to
	 * quit. MENU key-ups are swallowed when a custom menu handles MENU.
	 */
	@Override
	public boolean onKeyUp(int keyCode, KeyEvent key) {
    	boolean flag = false;
    	if(keyCode == KeyEvent.KEYCODE_BACK && !backKeyFlag) {
    		if(key.getEventTime() - key.getDownTime() < 500) {
    			if(settings.newMenuEnabled && tGameMenuBeta != null && tGameMenuBeta.isShow()) {
    				tGameMenuBeta.hide();
    			}else if(phase == TStatus.PTitleTick) {
    				tKey.setKeyCode(KeyEvent.KEYCODE_BACK);
    			}else {
    				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
    				dialog.setMessage("ゲームを終了しますか");
    				dialog.setPositiveButton("はい", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    						avgFinish();
    					}
    					});
    				dialog.setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
    					public void onClick(DialogInterface dialog, int which) {
    					}
    				});
    				dialog.setCancelable(true);
    				Dialog dialog2 = dialog.create();
    				dialog2.show();
    			}
    		}
	    }else {
	    	if((keyCode == KeyEvent.KEYCODE_MENU && settings.newMenuEnabled) || (keyCode == KeyEvent.KEYCODE_MENU && galaxyMenu)) {
	    		return false;
	    	}
	    	flag = super.onKeyUp(keyCode, key);
	    }
	    return flag;
    }

	@Override
	public boolean onTouchEvent(MotionEvent event) {
	
		// While the new menu is shown, a touch only hides it; while the menu is busy, touches are
		// dropped.
		if(settings.newMenuEnabled && tGameMenuBeta != null) {
			if(tGameMenuBeta.isShow()) {
				tGameMenuBeta.hide();
				return true;
			}else if(tGameMenuBeta.isBusy()) {
				return true;
			}
		}

		// The masked action 6 is ACTION_POINTER_UP, so a finger lifting while two are down opens
		// the menu.
		if((event.getAction() & 0xff) == 0x6) {
			if(event.getPointerCount() == 2) mtmenu.openMultiTouchMenu();
		}

		if(!settings.newMenuEnabled && !galaxyMenu && tGameMenu != null && tGameMenu.getVisibility()) {
			tGameMenu.Invisible();
		}
		gestureDetector.onTouchEvent(event);
		tKey.onTouchEvent(event);
		return true;
	}

	
	/**
	 * Returns true when the package manager knows the named package.
	 */
	private boolean isInstallPackage(String packageName) {
		boolean result = false;
		try {
			getPackageManager().getApplicationInfo(packageName, 0);
			result = true;
		} catch(PackageManager.NameNotFoundException e) {
		}
		return result;
	}
	
	/**
	 * Reads tags from the xml_setting resource and ignores unknown ones; nextText moves the parser
	 * to the end tag, so next() continues after the element. On an IO or parser error, parsing
	 * stops and fields keep what was read so far. serverCgi gets its default before parsing so a
	 * tag can override it.
	 */
	private void readSetting() {
		settings.serverCgi = "get.cgi";


		XmlResourceParser xmlResourceParser = getResources().getXml(R.xml.xml_setting);

		try {
			int eventType = xmlResourceParser.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if( eventType == XmlPullParser.START_TAG){
					if(xmlResourceParser.getName().equals("ServerURL")){
						settings.serverURL = xmlResourceParser.nextText();
					}else if(xmlResourceParser.getName().equals("HelpURL")){
						settings.helpURL = xmlResourceParser.nextText();
					}else if(xmlResourceParser.getName().equals("CanvasWidth")){
						tScreenStatus.canvasWidth = Integer.parseInt(xmlResourceParser.nextText());
					}else if(xmlResourceParser.getName().equals("CanvasHeight")){
						tScreenStatus.canvasHeight = Integer.parseInt(xmlResourceParser.nextText());
					}else if(xmlResourceParser.getName().equals("CanvasScale")){
						tScreenStatus.canvasScale = Float.parseFloat(xmlResourceParser.nextText());
					}else if(xmlResourceParser.getName().equals("StoragePath")){
						settings.storagePath = xmlResourceParser.nextText();
					}else if(xmlResourceParser.getName().equals("StartupScript")){
						settings.startupScript = xmlResourceParser.nextText();
					}else if(xmlResourceParser.getName().equals("StartupScript_sub1")){
						settings.startupScript01 = xmlResourceParser.nextText();
					}else if(xmlResourceParser.getName().equals("StartupScript_sub2")){
						settings.startupScript02 = xmlResourceParser.nextText();
					}else if(xmlResourceParser.getName().equals("StartupScript_sub3")){
						settings.startupScript03 = xmlResourceParser.nextText();
					}else if(xmlResourceParser.getName().equals("StartupScript_sub4")){
						settings.startupScript04 = xmlResourceParser.nextText();
					}else if(xmlResourceParser.getName().equals("FileExtIsImg")) {
						settings.fileExtIsImg = xmlResourceParser.nextText().equals("true");
					}else if(xmlResourceParser.getName().equals("AdultMode")) {
						settings.adultMode = xmlResourceParser.nextText().equals("true");
					}else if(xmlResourceParser.getName().equals("VoiceUse")) {
						settings.voiceUse = xmlResourceParser.nextText().equals("true");
					}

					else if(xmlResourceParser.getName().equals("OhterMenuUse")) {
						settings.otherMenuUse = xmlResourceParser.nextText().equals("true");
					}else if(xmlResourceParser.getName().equals("OhterMenuFlagNot")) {
						settings.otherMenuFlagNot = xmlResourceParser.nextText().equals("true");
					}else if(xmlResourceParser.getName().equals("OhterMenuFlagNum")) {
						settings.otherMenuFlagNum = Integer.parseInt(xmlResourceParser.nextText());
					}else if(xmlResourceParser.getName().equals("TitleBgFlagNum")) {
						settings.TitleBgFlagNum = Integer.parseInt(xmlResourceParser.nextText());
					}else if(xmlResourceParser.getName().equals("TitleBgFlagNumUse")) {
						settings.TitleBgFlagNumUse = xmlResourceParser.nextText().equals("true");
					}else if(xmlResourceParser.getName().equals("TitleBgmFlagNum")) {
						settings.TitleBgmFlagNum = Integer.parseInt(xmlResourceParser.nextText());
					}else if(xmlResourceParser.getName().equals("TitleBgmFlagNumUse")) {
						settings.TitleBgmFlagNumUse = xmlResourceParser.nextText().equals("true");
					}else if(xmlResourceParser.getName().equals("TitleSeFlagNum")) {
						settings.TitleSeFlagNum = Integer.parseInt(xmlResourceParser.nextText());
					}else if(xmlResourceParser.getName().equals("TitleSeFlagNumUse")) {
						settings.TitleSeFlagNumUse = xmlResourceParser.nextText().equals("true");
					}else if(xmlResourceParser.getName().equals("SaveTitleEnabled")) {
						settings.saveTitleEnabled = xmlResourceParser.nextText().equals("true");
					}else if(xmlResourceParser.getName().equals("SelectFlagSize")) {
						settings.selectFlagSize = Integer.parseInt(xmlResourceParser.nextText());
					}else if(xmlResourceParser.getName().equals("AlbumFlagSize")) {
						settings.albumFlagSize = Integer.parseInt(xmlResourceParser.nextText());
					}else if(xmlResourceParser.getName().equals("MemoryFlagSize")) {
						settings.memoryFlagSize = Integer.parseInt(xmlResourceParser.nextText());
					}else if(xmlResourceParser.getName().equals("StaffRollColor")) {
						settings.staffRollColor = TF.strToInt(xmlResourceParser.nextText());
					}else if(xmlResourceParser.getName().equals("TrialLogoX")) {
						settings.trialLogoX = Integer.parseInt(xmlResourceParser.nextText());
					}else if(xmlResourceParser.getName().equals("TrialLogoY")) {
						settings.trialLogoY = Integer.parseInt(xmlResourceParser.nextText());
					}else if(xmlResourceParser.getName().equals("ScriptLoadType")) {
						settings.scriptLoadType = Integer.parseInt(xmlResourceParser.nextText());
					}else if(xmlResourceParser.getName().equals("PackDataType")) {
						settings.packDataType = Integer.parseInt(xmlResourceParser.nextText());
					}else if(xmlResourceParser.getName().equals("TwitterUse")){
						settings.TwitterUse = xmlResourceParser.nextText().equals("true");
					}else if(xmlResourceParser.getName().equals("TMovie2Use")) {
						settings.TMovie2Use = xmlResourceParser.nextText().equals("true");

					}else if(xmlResourceParser.getName().equals("NewMenuEnabled")) {
						settings.newMenuEnabled = xmlResourceParser.nextText().equals("true");
					}else if(xmlResourceParser.getName().equals("NewMenuHeight")) {
						settings.newMenuHeight = Float.parseFloat(xmlResourceParser.nextText());
					}else if(xmlResourceParser.getName().equals("TrialDisabled")) {
						settings.trialDisabled = xmlResourceParser.nextText().equals("true");
					}
				}

				eventType = xmlResourceParser.next();
			}
		}catch(IOException e) {
			
		}catch(XmlPullParserException e) {
			
		}
	}


	/**
	 * Shown when global data could not be loaded. Confirming deletes the save directory, then
	 * reports and quits; declining or cancelling reports and quits. Each follow-up dialog's button
	 * and cancel call avgFinish, and notSaveFinish blocks saving meanwhile.
	 */
	private void delGlobalData() {
		notSaveFinish = true;
		android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
		alertDialogBuilder.setMessage("システムセーブデータの読み込みに失敗しました\n全セーブデータの削除を行います");
		alertDialogBuilder.setPositiveButton("実行", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				tstorage.rmsavedir();
				android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
				alertDialogBuilder.setMessage("削除しました\n\nアプリを終了します");
				alertDialogBuilder.setPositiveButton("終了", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						avgFinish();
					}
				});
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						avgFinish();
					}
				});
				alertDialogBuilder.setCancelable(true);
				android.app.AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
		alertDialogBuilder.setNegativeButton("取消", new AlertDialog.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
				alertDialogBuilder.setMessage("セーブデータの読み込みに失敗したので\n\nアプリを終了します");
				alertDialogBuilder.setPositiveButton("終了", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						avgFinish();
					}
				});
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						avgFinish();
					}
				});
				alertDialogBuilder.setCancelable(true);
				android.app.AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
		alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				android.app.AlertDialog.Builder alertDialogBuilder = new android.app.AlertDialog.Builder(context);
				alertDialogBuilder.setMessage("セーブデータの読み込みに失敗したので\n\nアプリを終了します");
				alertDialogBuilder.setPositiveButton("終了", new AlertDialog.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						avgFinish();
					}
				});
				alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						avgFinish();
					}
				});
				alertDialogBuilder.setCancelable(true);
				android.app.AlertDialog alertDialog = alertDialogBuilder.create();
				alertDialog.show();
			}
		});
		alertDialogBuilder.setCancelable(true);
		android.app.AlertDialog alertDialog = alertDialogBuilder.create();
		alertDialog.show();
	}

	/**
	 * Moves to the wait phase before showing the dialog, so the next frame does not show it again.
	 * The wait phase does nothing while the dialog leads to quitting.
	 */
	private void globalSavedataFail() {
		phase = TStatus.PGlobalSavedataFailWait;
		delGlobalData();
	}
	
	private void globalSavedataFailWait() {
	
	}

	/**
	 * Shows a two-button dialog whose buttons only dismiss it; it cannot be cancelled with BACK.
	 */
	public void showDialog(String caption, String message, String btn1, String btn2) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setTitle(caption);
		dialog.setMessage(message);
		dialog.setPositiveButton(btn1, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setNegativeButton(btn2, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
			}
		});
		dialog.setCancelable(false);
		Dialog dialog2 = dialog.create();
		dialog2.show();
	}


	/**
	 * Starts authentication and parks in phase 35, whose handler reads the stored purchase flag.
	 */
	public void avgAuthentication() {
		tAuthentication.authentication();
		setPhase(35);
	}
	
	public int getInformationMessage() {	
		return R.string.infomation_dialog_message;
	}
	
	/**
	 * finishFlag makes onDestroy end the process after finish.
	 */
	public void avgFinish() {
		finishFlag = true;
		finish();
	}

	/**
	 * Extracts font.ttf from the font.zip asset into the app files directory on the first run;
	 * later starts reuse the extracted file. Entries are read until the font is found.
	 */
	private void loadFont() {
		String filesDir = getFilesDir().toString() + "/";
		String fontName = "font.ttf";
		String fontPath = filesDir + fontName;
		File file = new File(fontPath);
		if(!file.exists()) {
			try (ZipInputStream inputStream = new ZipInputStream(getResources().getAssets().open("font.zip", AssetManager.ACCESS_STREAMING))) {
				while(true) {
					ZipEntry zipEntry = inputStream.getNextEntry();
					if(zipEntry == null) break;
					boolean found = false;
					if(zipEntry.getName().equals(fontName)) {
						BufferedOutputStream outputStream = null;
						try {
							outputStream = new BufferedOutputStream(new FileOutputStream(fontPath));
							byte[] buffer = new byte[1024];
							while(true) {
								int length = inputStream.read(buffer);
								if(length == -1) break;
								outputStream.write(buffer, 0, length);
							}
						} catch(IOException e) {
							new File(fontPath).delete();	// a cut-off font is not kept
						} finally {
							// An IOException from close is caught by the outer handler, which also
							// deletes the file.
							if(outputStream != null) outputStream.close();
						}
						found = true;
					}
					inputStream.closeEntry();
					if(found) break;
				}
			} catch(FileNotFoundException e) {
				e.printStackTrace();
			} catch(IOException e) {
				e.printStackTrace();
				new File(fontPath).delete();
			}
		}
		// The file is checked again because extraction may have failed or deleted it; without it,
		// the typeface falls back to the family and style from TCanvas.
		file = new File(fontPath);
		if(file.exists()) {
			typeface = Typeface.createFromFile(fontPath);
			
		} else {
			typeface = Typeface.create(TCanvas.getFontFamily(), TCanvas.getFontStyle());
		}
	}
}
