/*
 * Runs the title screen as a phase machine: the constructor reads listtitle.txt into one or more
 * button layouts plus image, music and sound-effect lists, and initialize() builds the buttons for
 * the layout and media chosen by global flags, then sets the phase. Each tick() first checks the
 * downloaded files and starts a download if needed, then plays the title music and turns button
 * releases into game starts, sub-screens or page changes. While a sub-screen runs, tick() hands
 * the key to it and returns to the menu when it ends. render() draws whatever initialize() loaded,
 * and the dialog listeners move the phase to PEnd.
 */
package jp.garrerix.kotonoha;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.view.KeyEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TTitleMenu{
	/**
	 * Current state of tick(); -1 after the download-abort dialog, which matches no case, so ticks
	 * do nothing until a dialog button sets PEnd.
	 */
	private int phase;
	/**
	 * Set after the first PInitialize pass, so later initialize() calls on this instance skip the
	 * XML file check and go straight to the music.
	 */
	private boolean checkDownLoad=false;
	private Bitmap bg=null;
	private Bitmap trial=null;
	private String bgm=null;
	private String se=null;
	/**
	 * One of the Mode* values; lets a return to the title reopen a memory screen or reset after a
	 * script start.
	 */
	private int mode;
	private int selected;
	/**
	 * Button page shown: 0 main, 1 after Extra or Return1, 2 after Gallery; checkButton() compares
	 * each slot's page against it.
	 */
	private int page;
	/**
	 * 0 or 1, recording which memory screen started the last memory script, so start(1) reopens
	 * the same one.
	 */
	private int memoryType;
	private boolean playVoice;

	/**
	 * Slot indices into a layout's MenuStatus array and into items; keyAction() returns them, and
	 * tick() switches on them.
	 */
	public static final int MenuStart = 0;
	public static final int MenuContinue = 1;
	public static final int MenuCGMode = 2;
	public static final int MenuBGMMode = 3;
	public static final int MenuMemoryMode = 4;
	public static final int MenuMemoryMode2 = 5;
	public static final int MenuConfig = 6;
	public static final int MenuSite = 7;
	public static final int MenuEnd = 8;
	public static final int MenuExtra = 9;
	public static final int MenuGallery = 10;
	public static final int MenuReturn = 11;
	public static final int MenuReturn1 = 12;
	public static final int MenuStart1 = 13;
	public static final int MenuStart2 = 14;
	public static final int MenuStart3 = 15;
	public static final int MenuStart4 = 16;
	public static final int MenuStart5 = 17;


	public static final int ModeNormal = 0;
	public static final int ModeMemoryMode = 1;
	public static final int ModeMemoryMode2 = 2;
	public static final int ModeStart1 = 3;

	private final static int PNone = 0;
	private final static int PInitialize = 1;
	private final static int PCheckDownLoad = 2;
	private final static int PCheckDownLoadWait = 3;
	private final static int PLoadBGM = 4;
	private final static int PTick = 5;
	private final static int PTick2 = 6;
	private final static int PTickCGMode = 7;
	private final static int PTickBGMMode = 8;
	private final static int PTickMemoryMode = 9;
	private final static int PTickMemoryMode2 = 10;
	private final static int PEnd = 11;
	private final static int PTitleErrClose = 101;
	private final static int PTitleErrCloseWait = 102;

	/**
	 * Size of every layout array and of items, one entry per Menu* slot, so a slot index can
	 * address both.
	 */
	public static final int MenuBufferCount = 18;

	private TVIEW tview ;

	/**
	 * One MenuStatus array per [menu] section; the global flag $title_menu selects the active one,
	 * with the matching base position kept at the same index in listOffset.
	 */
	private List<MenuStatus[]> listMenu;
	private List<TPoint> listOffset;
	private List<String> listImage;
	private List<String> listBGM;
	private List<String> listSE;

	private TMenu[] items;

	private Avg avg;

	/**
	 * Maps a slot index to its name, e.g. 4 gives "MemoryMode"; slots 18 and above give null.
	 */
	public String getFlagName(int slot){
		String[] flagNames = new String[]{"Start", "Continue", "CGMode", "BGMMode", "MemoryMode", "MemoryMode2"
				, "Config", "Site", "End", "Extra", "Gallery", "Return", "Return1", "Start1", "Start2", "Start3", "Start4", "Start5"};
		if (slot < flagNames.length) {
			return flagNames[slot];
		} else {
			return null;
		}
	}

	TTitleMenu(Context con){
		avg = (Avg)con;
		phase = PNone;

		playVoice = true; 

		tview = new TVIEW();

		listMenu = new ArrayList<MenuStatus[]>();
		listOffset = new ArrayList<TPoint>();
		listImage = new ArrayList<String>();
		listBGM = new ArrayList<String>();
		listSE = new ArrayList<String>();

		// Lines are trimmed; blank lines and lines starting with ';' are skipped, and the
		// bracketed headers switch the section that the following key:value lines belong to.
		List<String> data = avg.tstorage.loadText("listtitle.txt");

		int mode = 0;
		for(int i=0; i<data.size(); i++) {
			String line = data.get(i).trim();
			if ( line.length() == 0 || ';' == line.charAt(0) ) {
				continue;
			}
			if ( "[flag]".equals(line) ) {
				mode = 0;
				continue;
			} else if ( "[menu]".equals(line) ) {
				mode = 1;
				listMenu.add(new MenuStatus[MenuBufferCount]);
				listOffset.add(new TPoint());
				continue;
			} else if ( "[image]".equals(line) ) {
				mode = 2;
				continue;
			} else if ( "[bgm]".equals(line) ) {
				mode = 3;
				continue;
			} else if ( "[se]".equals(line) ) {
				mode = 4;
				continue;
			}
			// Splits at the first colon only, so a value may itself contain commas and further
			// colons; lines in the [flag] section are parsed but then ignored by the switch.
			int index = line.indexOf(':');
			String left = line.substring(0, index);
			String right = line.substring(index+1).trim();
			switch ( mode ) {
				case 1: {
					if ( "start".equals(left) ) {
						setTMenu(listMenu.size() - 1, MenuStart, right);
					} else if ( "continue".equals(left) ) {
						setTMenu(listMenu.size() - 1, MenuContinue, right);
					} else if ( "cgmode".equals(left) ) {
						setTMenu(listMenu.size() - 1, MenuCGMode, right);
					} else if ( "bgmmode".equals(left) ) {
						setTMenu(listMenu.size() - 1, MenuBGMMode, right);
					} else if ( "memorymode".equals(left) ) {
						setTMenu(listMenu.size() - 1, MenuMemoryMode, right);
					} else if ( "memorymode2".equals(left) ) {
						setTMenu(listMenu.size() - 1, MenuMemoryMode2, right);
					} else if ( "config".equals(left) ) {
						setTMenu(listMenu.size() - 1, MenuConfig, right);
					} else if ( "site".equals(left) ) {
						setTMenu(listMenu.size() - 1, MenuSite, right);
					} else if ( "end".equals(left) ) {
						setTMenu(listMenu.size() - 1, MenuEnd, right);
					} else if ( "extra".equals(left) ){
						setTMenu(listMenu.size() - 1, MenuExtra, right);
					} else if ( "gallery".equals(left) ){
						setTMenu(listMenu.size() - 1, MenuGallery, right);
					} else if ( "return".equals(left) ){
						setTMenu(listMenu.size() - 1, MenuReturn, right);
					} else if ( "return1".equals(left) ){
						setTMenu(listMenu.size() - 1, MenuReturn1, right);
					} else if ( "start1".equals(left) ) {
						setTMenu(listMenu.size() - 1, MenuStart1, right);
					} else if ( "start2".equals(left) ) {
						setTMenu(listMenu.size() - 1, MenuStart2, right);
					} else if ( "start3".equals(left) ) {
						setTMenu(listMenu.size() - 1, MenuStart3, right);
					} else if ( "start4".equals(left) ) {
						setTMenu(listMenu.size() - 1, MenuStart4, right);
					} else if ( "start5".equals(left) ) {
						setTMenu(listMenu.size() - 1, MenuStart5, right);
					} else if ( "offset".equals(left) ) {
						// An offset line such as "offset: 10,20" replaces the layout's base point
						// with (10,20); a value with fewer than two parts leaves it unchanged.
						String[] point = right.split(",");
						if ( point.length >= 2 ) {
							listOffset.set(listOffset.size() - 1, new TPoint(Integer.parseInt(point[0]), Integer.parseInt(point[1])));
						}
					}
				} break;
				case 2: {
					// Image, BGM and SE entries are kept in file order, and their indices are the
					// values stored in the $title_image, $title_bgm and $title_se global flags.
					listImage.add(right);
				} break;
				case 3: {
					listBGM.add(right);
				} break;
				case 4: {
					listSE.add(right);
				} break;
			}
		}
	}

	// values: file,page,x,y[,true][,disabled]
	private void setTMenu(int layout, int slot, String values){
		// For example "btn,1,100,40,true" sets the button image to btn, the page to 1 and the
		// position to (100,40), and marks the slot to be turned on in initialize(); a sixth part
		// "disabled" draws it greyed and keeps it from focusing.
		boolean f = false;
		boolean d = false;
		String[] part = values.split(",");
		if(part.length >= 5) f = part[4].trim().equals("true");
		if(part.length >= 6) d = part[5].trim().equals("disabled");
		listMenu.get(layout)[slot] = new MenuStatus(part[0].trim(), Integer.parseInt(part[1].trim()), Integer.parseInt(part[2].trim()), Integer.parseInt(part[3].trim()), f, d);
	}

	/**
	 * A param of 1 returns from a memory script and reopens the memory screen named by memoryType;
	 * any other value resets page and cursor and is stored as the mode, so 0 shows the normal
	 * menu.
	 */
	public void start(int param){
		if ( param == 1 ) {
			if(memoryType == 0 ){
				mode = ModeMemoryMode;
			}else{
				mode = ModeMemoryMode2;
			}
		} else  {
			tview.cursor = 0;
			tview.page = 0;
			selected = -1;
			page = 0;
			mode = param;
		}
		initialize();
	}

	public void restart(){
		initialize();
	}

	public void initialize(){
		// Blacks out the bg layer before the title images are reloaded.
		avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1, 0, 255, 0);

		if ( bg != null ) {
			bg.recycle();
		}
		items = null;
		// Buttons are rebuilt on every call from the active layout; each button's position is its
		// slot position plus the layout offset.
		System.gc();
		items = new TMenu[MenuBufferCount];

		int i = avg.globaldata.flags.getGlobalFlagInt("$title_menu");
		MenuStatus[] menu = listMenu.get(i);
		TPoint offset = listOffset.get(i);
		for(i=0; i<MenuBufferCount; i++){
			if(menu[i] != null){
				// A slot marked true in the file turns its title-menu flag on, and render() and
				// keyAction() skip any slot whose flag is off.
				if(menu[i].flag) avg.globaldata.flags.setTitleMenuFlag(i ,true);
				items[i] = new TMenu(avg.tstorage.loadImage(menu[i].file), menu[i].x+offset.x, menu[i].y+offset.y, menu[i].disabled);
			}
		}

		if ( bg != null ) {
			bg.recycle();
			bg = null;
		}
		bg = avg.tstorage.loadImage(listImage.get(avg.globaldata.flags.getGlobalFlagInt("$title_image")));

		avg.tmediaplayer.stopall(true);

		// The BGM is only named here; PLoadBGM starts it, so sub-screens that return to PLoadBGM
		// restart the title music.
		bgm = listBGM.get(avg.globaldata.flags.getGlobalFlagInt("$title_bgm"))+".snd";

		if(listSE.size() > 0) {
			String entry = listSE.get(avg.globaldata.flags.getGlobalFlagInt("$title_se"));
			// A comma-separated entry picks one name at random: for "a,b,c", Math.random()*3 is
			// cast down to 0, 1 or 2.
			if(entry.indexOf(",") != -1){
				// several candidates: pick one at random
				String[] names = entry.split(",");
				int select = (int)(Math.random()*names.length);
				se = names[select] + ".resogg";
			}else{
				se = entry + ".resogg";
			}
			avg.tmediaplayer.play(TMediaPlayer.TrackSE0, se, false, 1);
		}
		
		// Loaded at most once per instance and only when trial builds are allowed; render() shows
		// it only while the app is not bought.
		if ( trial == null ) {
			if ( ! avg.settings.trialDisabled ) {
				trial = avg.tstorage.loadImage("trial");
			}		
		}
		
		// The Site slot, which opens the purchase dialog, is shown only while the app is not
		// bought.
		avg.globaldata.flags.setTitleMenuFlag(MenuSite, !avg.authentication.bought);

		avg.tstorage.saveGlobalData();

		tview.visible = true;


		avg.setGameMenuEnabled(false);

		// Clears any memory-script choice and the in-game script, flags and log, so the next game
		// starts from scratch.
		avg.memoryScriptFile = null;
		avg.memoryLabelName = null;

		avg.localdata.script.initialize();
		avg.localdata.flags.initialize();
		
		avg.tlog.clear();

		phase = PInitialize;
	}

	public void hide(){
		if ( tview != null ) {
			tview.visible = false;
		}
	}

	public void tick(TKey key){
		// Does nothing while the save/load screen is open, so a Continue press leaves the title
		// paused behind it.
		if(!avg.tSaveLoad.getVisible()) {
			switch ( phase ) {
				case PInitialize: { 
					avg.tCanvasDelta.setWipe("fade", 0);
					avg.tCanvasDelta.invalidate();

					// When trial builds are disabled, an unbought app goes straight to the error
					// dialog; a bought one continues to the file check.
					if ( avg.settings.trialDisabled ) {
						if ( avg.authentication.bought ) {
							phase = PLoadBGM;
						} else {
							phase = PTitleErrClose;
							return;
						}
					}

					// Only the first pass on this instance does the file check below; later passes
					// only move on to the music.
					if(checkDownLoad) {
						phase = PLoadBGM;
						break;
					} else {
						phase = PLoadBGM;
					}

					boolean checkTrial = avg.authentication.bought;
					boolean downloaddisabled = avg.settings.downloadDisabled;

					if ( ! downloaddisabled ) {

						XmlResourceParser xmlRP = avg.getResources().getXml(R.xml.xml_downloadfiles2);

						int check = 0;

						try {
							int eventType = xmlRP.getEventType();
							while (eventType != XmlPullParser.END_DOCUMENT) {
								switch (eventType) {
									case XmlPullParser.START_TAG: {
										String tagName = xmlRP.getName();
										// A bought app checks the file entries of the XML list and
										// an unbought one the trial entries; the first missing
										// file stores 0 as the download state and ends the scan.
										if (tagName.equals(checkTrial ? "file" : "trial")) {
											String path = xmlRP.nextText();
											if ( ! avg.tstorage.checkFile(path) ) {
												check = 1;
												break;
											}
										}
										break;
									}
									case XmlPullParser.END_DOCUMENT: {
										break;
									}
								}
								if(check == 0){
									eventType = xmlRP.next();

								}
								else{
									// a required file is missing
									avg.globaldata.environment.setDownloadedFiles(0);
									break;
								}
							}
						} catch (IOException e) {
						} catch (XmlPullParserException e) {
						}
					} else {
						// With downloads disabled, the state is stored as 2 and treated as a
						// bought app, so no download starts when it reads back as 2.
						checkTrial = true;
						avg.globaldata.environment.setDownloadedFiles(2);
					}

					int allDownLoad = avg.globaldata.environment.getDownloadedFiles();

					// A bought app downloads unless the state is 2, while an unbought one
					// downloads only when the state is 0; otherwise phase stays at PLoadBGM.
					if(checkTrial){
						if(allDownLoad != 2) {
							avg.tDownloadFiles2.start(true);
							phase = PCheckDownLoad;
						}
					}
					else{
						if(allDownLoad == 0){
							avg.tDownloadFiles2.start(false);
							phase = PCheckDownLoad;
						}
					}
					checkDownLoad = true;
				} break;

				case PCheckDownLoad:{
					// Polls each tick until the downloader finishes; a result of 1 shows a dialog
					// whose button or cancel leads to PEnd, and any other result goes on to the
					// music.
					if(!avg.tDownloadFiles2.isBusy()){
						int result = avg.tDownloadFiles2.getResult();
						if(result == 1) {
							AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(avg);
							alertDialogBuilder.setMessage("処理を中断しました\nゲームを終了します");

							alertDialogBuilder.setPositiveButton("確認", new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog, int which) {
									phase = PEnd;
								}
							});
							alertDialogBuilder.setOnCancelListener(new DialogInterface.OnCancelListener() {
								public void onCancel(DialogInterface dialog) {
									phase = PEnd;
								}
							});
							alertDialogBuilder.setCancelable(true);

							AlertDialog alertDialog = alertDialogBuilder.create();
							alertDialog.show();

							phase = -1;
						}
						else{
							phase = PLoadBGM;
						}
					}
				}break;

				case PLoadBGM: {
					avg.tmediaplayer.play(TMediaPlayer.TrackBGM, bgm, true, 0);

					phase = PTick;
				} break;

				case PTick: {
					// Back from a memory script, the matching memory screen is reopened once
					// before the menu is handled; ModeStart1 just returns to normal.
					if(mode == ModeMemoryMode) {
						mode = ModeNormal;
						avg.tmemorymode.show();	
						phase = PTickMemoryMode;
						break;
					} else if(mode == ModeMemoryMode2) {
						mode = ModeNormal;
						avg.tmemorymode2.show();	
						phase = PTickMemoryMode2;
						break;
					} else if(mode == ModeStart1) {
						mode = ModeNormal;
					}

					// Back: on page 1 it returns to page 0, on page 0 it finishes the app.
					if (key.getKeyCode() == KeyEvent.KEYCODE_BACK){
						// Only page 1 steps back to page 0; Back on page 0 or 2 ends the app.
						if(page == 1) {
							page = 0;
							avg.tCanvasDelta.setWipe("fade", 0);
							break;
						} else  {
							avg.avgFinish();
							break;
						}
					}
					
					// The action value is the menu slot index (7 is MenuSite).
					switch ( keyAction(key) ) {
						// Shows nothing until a button is released; keyAction() returns -1 for
						// every other touch, which falls to default.
						case MenuStart:{
							avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
							bg = null;
							tview.visible = false;

							avg.tMessageBeta.initialize();
							avg.cleanScript();

							avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1, 0, 255, 0);
							avg.tCanvasDelta.setWipe("fade", 1000);

							// Start goes to the initial-script phase, whereas Start2 to Start5
							// each load their own startup script and set ModeStart1, so the next
							// PTick resets the mode.
							avg.setPhase(TStatus.PScriptInitialStart);
						} break;

						case MenuContinue: { 
							avg.tSaveLoad.showLoad(TStatus.PTitleTick);
						} break;

						case MenuCGMode: {
							avg.tcgmode.show();
							phase = PTickCGMode;
						} break;

						case MenuBGMMode: {
							avg.tbgmmode.show();
							phase = PTickBGMMode;
						} break;

						case MenuMemoryMode: {
							avg.tmemorymode.show();
							phase = PTickMemoryMode;
						} break;

						case MenuMemoryMode2: {
							avg.tmemorymode2.show();
							phase = PTickMemoryMode2;
						} break;

						case MenuConfig: {
							avg.tconfig.show();
						} break;

						case 7: {
							showPurchaseDialog();
						} break;

						case MenuEnd: {
							avg.avgFinish();
						} break;

						case MenuExtra:
							page = 1;
							break;

						case MenuGallery:
							page = 2;
							break;

						case MenuReturn:
							page = 0;
							break;

						case MenuReturn1:
							page = 1;
							break;

						case MenuStart1:{
							avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
							bg = null;
							tview.visible = false;
							
							avg.tCanvasDelta.setWipe("fade", 1000);

							avg.tMessageBeta.initialize();
							avg.cleanScript();

							avg.setPhase(TStatus.PScriptInitialStart);
						}break;
						
						case MenuStart2:{
							avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
							bg = null;
							tview.visible = false;
							
							avg.tCanvasDelta.setWipe("fade", 1000);
							
							avg.tMessageBeta.initialize();
							avg.cleanScript();
							avg.tScript.loadScript(avg.settings.startupScript01);
							avg.setPhase(TStatus.PScriptStart);
							mode = ModeStart1;

						}break;

						case MenuStart3:{
							avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
							bg = null;
							tview.visible = false;
							
							avg.tCanvasDelta.setWipe("fade", 1000);
							
							avg.tMessageBeta.initialize();
							avg.cleanScript();
							avg.tScript.loadScript(avg.settings.startupScript02);
							avg.setPhase(TStatus.PScriptStart);
							mode = ModeStart1;

						}break;

						case MenuStart4:{
							avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
							bg = null;
							tview.visible = false;
							
							avg.tCanvasDelta.setWipe("fade", 1000);
							
							avg.tMessageBeta.initialize();
							avg.cleanScript();
							avg.tScript.loadScript(avg.settings.startupScript03);
							avg.setPhase(TStatus.PScriptStart);
							mode = ModeStart1;

						}break;

						case MenuStart5:{
							avg.tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
							bg = null;
							tview.visible = false;
							
							avg.tCanvasDelta.setWipe("fade", 1000);
							
							avg.tMessageBeta.initialize();
							avg.cleanScript();
							avg.tScript.loadScript(avg.settings.startupScript04);
							avg.setPhase(TStatus.PScriptStart);
							mode = ModeStart1;

						}break;

						default: {
						} break;
					}

				} break;

				case PTickCGMode: { 
					// Each sub-screen's tick returns false when it closes; CG mode returns to the
					// menu with the music still running, while BGM mode restarts the title music.
					if ( ! avg.tcgmode.tick(key)){
						phase = PTick;
					}
				} break;

				case PTickBGMMode: {
					if ( ! avg.tbgmmode.tick(key)){
						phase = PLoadBGM;
						playVoice = false;
					}
				} break;

				case PTickMemoryMode:{
					if ( !avg.tmemorymode.tick(key)) {
						// A script chosen in the memory screen is played from a black fade, and
						// memoryType records the screen so start(1) can reopen it; with no choice
						// the title music restarts.
						if ( avg.memoryScriptFile != null){

							avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1, 0, 255, 0);
							avg.tCanvasDelta.setWipe("fade", 1000);
							avg.setPhase(TStatus.PScriptMemoryStart);

							bg = null;
							tview.visible = false;
							playVoice = false;
							mode = ModeStart1;
							memoryType = 0;
						}
						else{
							phase = PLoadBGM;
							playVoice = false;
						}
					}
				}break;

				case PTickMemoryMode2: {
					if ( !avg.tmemorymode2.tick(key)) {
						if ( avg.memoryScriptFile != null ) {

							avg.tCanvasDelta.setLayer("bg", "black", 0, 0, 1, 0, 255, 0);
							avg.tCanvasDelta.setWipe("fade", 1000);
							avg.setPhase(TStatus.PScriptMemoryStart);

							bg = null;
							tview.visible = false;
							playVoice = false;
							mode = ModeStart1;
							memoryType = 1;
						}
						else{
							phase = PLoadBGM;
							playVoice = false;
						}
					}
				}break;

				case PEnd:{
					avg.avgFinish();
				}break;

				case PTitleErrClose:{
					// The phase moves on before the dialog shows, so the error dialog is created
					// only once; closing or cancelling it leads to PEnd.
					phase = PTitleErrCloseWait;
					showErrorDialog("購入認証が行われておりません。");
				}break;
			}
			// Consumes the Back key once the title has handled it, so it does not also act
			// elsewhere.
			if ( key.getKeyCode() == KeyEvent.KEYCODE_BACK ) {
				key.setKeyCode(0);
			}
		}
	}

	/**
	 * True while CG, BGM or a memory screen has the input, telling callers the title itself is not
	 * taking keys.
	 */
	public boolean isBusy(){
		return phase == PTickCGMode
				|| phase == PTickBGMMode
				|| phase == PTickMemoryMode
				|| phase == PTickMemoryMode2;
	}

	// returns the index of the released menu item, or -1
	private int keyAction(TKey key) {

		// Only buttons that have an item, an enabled flag and the current page take part. A press
		// focuses the first button under it, a tap of any kind reports the focused button and
		// clears focus, a move keeps focus only while start and current points are both inside,
		// and a fling drops focus.
		int action = -1;

		int code = key.getStatus();
		switch ( code ) {
			case TKey.S_Down:{
				TPoint p = key.getDownPoint();
				for(int i=0; i<items.length; i++){
					if(items[i] != null && avg.globaldata.flags.getTitleMenuFlag(i) && checkButton(i)){
						if(p != null && items[i].checkPos(p.x, p.y)){
							items[i].setFocused(true);
							break;
						}
					}
				}
			}break;

			case TKey.S_SingleTap:
			case TKey.S_DoubleTap:
			case TKey.S_LongTap:{
				for(int i=0; i<items.length; i++){
					if(items[i] != null && avg.globaldata.flags.getTitleMenuFlag(i) && checkButton(i)){
						// getFocused() is false for disabled buttons, so releasing one reports
						// nothing; the key is cleared so the tap is not used again.
						if(items[i].getFocused()) action = i;
						items[i].setFocused(false);
					}
				}
				key.clear();
				key.clearKeyCode();
			}break;

			case TKey.S_Move:
			case TKey.S_LongMove:{
				TPoint before = key.getDownPoint();
				TPoint after = key.getCurrentPoint();

				for(int i=0; i<items.length; i++){
					if(items[i] != null && avg.globaldata.flags.getTitleMenuFlag(i)&& checkButton(i)){
						if(before==null || after==null) items[i].setFocused(false);
							else if(items[i].checkPos(before.x, before.y) && items[i].checkPos(after.x, after.y)){
								items[i].setFocused(true);
							}
							else {
								items[i].setFocused(false);
							}
					}
				}
			}break;

			case TKey.S_Fling:{
				TPoint p = key.getDownPoint();
				for(int i=0; i<items.length; i++){
					if(items[i] != null && avg.globaldata.flags.getTitleMenuFlag(i) && checkButton(i)){
						if(p != null && items[i].checkPos(p.x, p.y)){
							key.clear();
							key.clearKeyCode();
						}
						items[i].setFocused(false);
					}
				}
			}break;
		}

		return action;
	}

	/**
	 * Reads the layout again from $title_menu; callers check items[i] first, and items were built
	 * from that layout, so the slot entry exists.
	 */
	private boolean checkButton(int i){
		int number = avg.globaldata.flags.getGlobalFlagInt("$title_menu");
		return listMenu.get(number)[i].page == page;
	}

	public void render(Canvas c){
		if(tview.visible){
			// Black when the background was dropped by a game start, and the trial logo sits at
			// the configured position over the background only while the app is not bought.
			if ( bg != null ) {
				TF.DrawBitmap(c, bg, 0, 0);
			} else {
				c.drawRGB(0,0,0);
			}
			if ( trial != null && ! avg.authentication.bought ) {
				TF.DrawBitmap(c, trial, avg.settings.trialLogoX, avg.settings.trialLogoY);
			}

			for(int i=0; i<items.length; i++){
				if(items[i] != null && avg.globaldata.flags.getTitleMenuFlag(i) && checkButton(i))items[i].render(c);
			}
		}
	}

	public void showPurchaseDialog(){
		avg.tAuthentication.showPurchaseDialog();
	}

	/**
	 * Re-applies the Site rule after a purchase and redraws, so the purchase button disappears
	 * once bought.
	 */
	public void siteButtonhide(){
		avg.globaldata.flags.setTitleMenuFlag(MenuSite ,!avg.authentication.bought);
		avg.tCanvasDelta.setWipe("fade", 0);
		avg.tCanvasDelta.invalidate();
	}

	public int getMode(){
		return mode;
	};

	private void showErrorDialog(String mes){
		phase = PTitleErrCloseWait;

		AlertDialog.Builder dialog = new AlertDialog.Builder(avg);
		dialog.setIcon(R.drawable.icon);
		dialog.setMessage(mes);
		dialog.setPositiveButton("閉じる", new DialogInterface.OnClickListener(){
			public void onClick(DialogInterface dialog, int which) {
				phase = PEnd;
			}
		});
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener(){
			public void onCancel(DialogInterface dialog) {
				phase = PEnd;
			}
		});
		dialog.setCancelable(true);
		dialog.create().show();
	}

	/**
	 * One title button: a three-state image at a screen position, with focus driven by keyAction()
	 * and a fixed disabled state.
	 */
	class TMenu{
		private Bitmap image;
		private int x, y;
		private boolean visible;
		private boolean focus;
		private boolean disabled;

		TMenu(Bitmap bmp, int x, int y, boolean d){
			image = bmp;
			this.x = x;
			this.y = y;
			visible = true;
			focus = false;
			disabled = d;
		}

		// image holds three stacked states: normal, focused, disabled
		public void render(Canvas c){
			// For a 300x180 image, h is 60: normal draws rows 0 to 60, focused 60 to 120 and
			// disabled 120 to 180, always to (x,y)-(x+300,y+60); disabled wins over focus.
			if(image != null && visible){
				int w = image.getWidth();
				int h = image.getHeight()/3;
				int top = 0;
				int bottom = h;
				if(disabled){
					top += h*2;
					bottom += h*2;
				}
				else if(focus){
					top += h;
					bottom += h;
				}
				c.drawBitmap(image, new Rect(0, top, w, bottom), new Rect(x, y, x+w, y+h), null);
			}
		}

		public void setPos(int x, int y){
			this.x = x;
			this.y = y;
		}

		public int getX(){
			return x;
		}

		public int getY(){
			return y;
		}

		public boolean checkPos(int x, int y){
			// The hit box is half-open and one third of the image tall, matching the drawn area; a
			// missing image or hidden button never hits.
			return getVisible() && this.x <= x && x < this.x + image.getWidth() && this.y <= y && y < this.y + image.getHeight()/3;
		}

		public void setVisible(boolean visible){
			this.visible = visible;
		}

		public boolean getVisible(){
			return visible && image != null;
		}

		public void setFocused(boolean focus){
			// Redraws only when focus actually changes, so repeated move events do not force a
			// repaint.
			if(this.focus != focus) {
				avg.tCanvasDelta.setWipe("fade", 0);
				avg.tCanvasDelta.invalidate();
			}
			this.focus = focus;
		}

		public boolean getFocused(){
			return !disabled && focus && image != null;
		}
	}

	/**
	 * Its visible field is what render() checks; start() also resets its cursor and page.
	 */
	class TVIEW{
		int cursor;
		int page;
		boolean visible;
	}

	/**
	 * One parsed slot line: image name, page, position relative to the layout offset, the
	 * turn-on-at-start mark, and the disabled state.
	 */
	class MenuStatus {
		String file;
		int page, x, y;
		boolean flag;
		boolean disabled;
		MenuStatus(String file, int page, int x, int y, boolean flag, boolean disabled) {
			this.file = file;
			this.page = page;
			this.x = x;
			this.y = y;
			this.flag = flag;
			this.disabled = disabled;
		}
	}
}
