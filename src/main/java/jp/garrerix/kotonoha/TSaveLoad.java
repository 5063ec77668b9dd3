/*
 * Runs the game's save and load screen: a panel slides in, lists 101 slots (each with a thumbnail,
 * a time stamp, a caption and the last message), and writes, reads or deletes slot files through
 * the activity's storage. showSave or showLoad builds the panel, sets the activity phase to
 * PSaveLoadTick and resets the internal phase, which tick then advances. Tick shows the panel,
 * waits for it to close, and after a successful load fetches missing pack files before restarting
 * the script with the loaded data. The inner SaveLoad owns the views and taps, ListAdapter holds
 * one Status per slot, and save, load and delete refresh the rows they touch and keep newIndex on
 * the newest slot.
 */
package jp.garrerix.kotonoha;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * At most one panel exists at a time in saveload; it is null between screens, and getVisible and
 * hide check for that.
 */
public class TSaveLoad {

	private Context context;
	private Avg avg;
	private TScreenStatus tScreenStatus;
	private FrameLayout frameLayout;

	private SaveLoad saveload;

	/**
	 * Internal step of tick, separate from the activity phase; returnPhase is the activity phase
	 * restored when the screen closes without a load.
	 */
	private int phase;
	private int returnPhase;

	// フェーズ名定義
	private static final int PhaseShow = 0;
	/**
	 * Going from PhaseShow to PhaseShow1 does nothing, so show runs one tick after the panel is
	 * built and added.
	 */
	private static final int PhaseShow1 = 1;
	/**
	 * tick has no case for PhaseShowWait, so it idles until the show animation's end listener sets
	 * phase to PhaseTick.
	 */
	private static final int PhaseShowWait = 2;
	private static final int PhaseTick = 3;
	private static final int PhaseLoadDL1 = 4;
	private static final int PhaseLoadDL2 = 5;
	private static final int PhaseLoadEnd = 6;

	/**
	 * Together these build slot paths, e.g. slot 3 gives "save/data03.save" and
	 * "save/thumb03.jpg", slot 100 gives "save/data100.save".
	 */
	private static final String SaveFilePath = "save/";
	private static final String SaveExtData = ".save";
	private static final String SaveExtThumbnail = ".jpg";
	private static final String SaveFileData = "data";
	private static final String SaveFileThumbnail = "thumb";

	/**
	 * Copy filled by load; non-null when the panel has hidden means a slot was read successfully.
	 */
	private LocalData localdata;
	/**
	 * Queue of file names, consumed from the front one per step.
	 */
	private List<String> downloadList;
	/**
	 * Slot among 1 to 100 with the greatest getTimeStamp2 value, or -1 if none; its row gets the "
	 * new " marker.
	 */
	private int newIndex;

	TSaveLoad(Context context, TScreenStatus tScreenStatus, FrameLayout frameLayout) {
		this.context = context;
		this.avg = (Avg) context;
		this.tScreenStatus = tScreenStatus;
		this.frameLayout = frameLayout;
	}
	
	public void showSave(int returnPhase) {
		this.returnPhase = returnPhase;
		saveload = new SaveLoad(SaveLoad.ModeSave);
		((Avg) context).setPhase(TStatus.PSaveLoadTick);
		this.phase = PhaseShow;
	}
	
	public void showLoad(int returnPhase) {
		this.returnPhase = returnPhase;
		// Cleared so that data from an earlier load cannot start a reload when this panel is
		// closed with the button.
		localdata = null;
		saveload = new SaveLoad(SaveLoad.ModeLoad);
		((Avg) context).setPhase(TStatus.PSaveLoadTick);
		this.phase = PhaseShow;		
	}
	
	/**
	 * Only starts the slide-out; the panel turns invisible later, when the posted runnable in
	 * SaveLoad.hide runs.
	 */
	public void hide() {
		if (saveload != null) {
			saveload.hide();
		}
	}

	public boolean getVisible() {
		return saveload != null && saveload.getVisibility();
	}	
	
	public void tick() {
		switch (this.phase) {
			case PhaseShow:
				phase = PhaseShow1;
				break;
			
			case PhaseShow1:
				saveload.show();
				phase = PhaseShowWait;
				break;
				
			case PhaseTick:
				// True only after the hide animation's posted runnable has made the layout
				// invisible.
				if (!saveload.getVisibility()) {
					if (saveload.mode == SaveLoad.ModeSave) {
						((Avg) context).setPhase(returnPhase);
						saveload = null;
					}
					else if (saveload.mode == SaveLoad.ModeLoad) {
						// Non-null only if an item click loaded a slot; closing with the button
						// leaves it null and falls through to the return below.
						if (localdata != null) {
							downloadList = new ArrayList<String>();
							// Gathers every non-null image file name plus the BGM, e.g. two layers
							// with files and a BGM give three entries.
							for (int i = 0; i < localdata.image.length; i++) {
								String str = localdata.image[i].getFileName();
								if (str != null) {
									downloadList.add(str);
								}								
							}
							String str = localdata.script.getBGM();
							if (str != null)
								downloadList.add(str);
							phase = PhaseLoadDL1;
							break;
						}
						((Avg) context).setPhase(returnPhase);
						saveload = null;
					}
				}
				break;

			case PhaseLoadDL1:
				// Handles one file per tick; an empty or null list goes straight to the end step.
				if (downloadList == null || downloadList.size() <= 0) {
					phase = PhaseLoadEnd;
				}
				else {
					String path = downloadList.get(0);
					// Only FileNotImported starts a download; any other status drops the entry and
					// the next tick checks the following one.
					int packstatus = ((Avg) context).tstorage.isFileExistsPack(path);
					if (packstatus == TStorage.FileNotImported) {
						((Avg) context).tHttp.executeCgi(path, "this", "pack", true);
						phase = PhaseLoadDL2;
						break;
					}
					downloadList.remove(0);
				}
				break;
				
			case PhaseLoadDL2:
				int status = ((Avg) context).tHttp.getErrorStatus();
				((Avg) context).tHttp.clearErrorStatus();
				// Canceled abandons the whole load, returning to returnPhase without applying the
				// data; any other status just moves on to the next file.
				if (status == THttp.StatusCanceled)
				{
					((Avg) context).setPhase(returnPhase);
					saveload = null;
					downloadList = null;
					break;
				}
				downloadList.remove(0);
				phase = PhaseLoadDL1;
				break;
				
			case PhaseLoadEnd:
				((Avg) context).ttitlemenu.hide();
				((Avg) context).cleanScript2();
				((Avg) context).localdata = localdata.clone();
				((Avg) context).setPhase(TStatus.PScriptLoadStart);
				((Avg) context).tCanvasDelta.clearLayers();			
				((Avg) context).tCanvasDelta.setLayer("bg", "black", 0, 0, 1.0f, 0, 255, 0);
				((Avg) context).tCanvasDelta.setWipe("fade", 1000);
				
				// Before this the title menu is hidden, the old script cleaned, a clone of the
				// loaded data installed, and the canvas reset to a black bg layer with a 1000 ms
				// fade.
				if (((Avg) context).tmovie2 != null) {
					((Avg) context).tmovie2.loadRestart();
				}

				// Dropping the panel and the list means the next showSave or showLoad builds
				// everything afresh.
				saveload = null;
				downloadList = null;

				break;

			default:
				break;
		}
	}

	/**
	 * Slot 0 is the auto slot and is skipped when the script's auto save is off or memory mode is
	 * on; slots above 0 are always written, data file first, then thumbnail.
	 */
	public void save(int index) {
		/*
		 * データをセーブできない場合は無処理で終了
		 */
		if (index == 0 && (!((Avg) context).localdata.script.getAutoSave() || ((Avg) context).isMemorymodeFlag())) {
			return;
		}

		// Read before the files are written and stored into the script record afterwards.
		String lastMessage = avg.tlog.getLastMessage();

		/*
		 * データをセーブ
		 */
		((Avg) context).tstorage.saveLocalData(((Avg) context).localdata, makeFileName(index));

		/*
		 * サムネイル作成
		 */
		((Avg) context).tCanvasDelta.makeThumbnail(makeThumbnailName(index));

		// Runs after the data file is written; stores null when the message window is hidden.
		avg.localdata.script.setMessage(!avg.tMessageBeta.isShow() ? null : lastMessage);


		/*
		 * 選択肢リスト更新
		 */
		if (saveload != null) {
			// Moves the " new " marker: saving slot 5 while newIndex is 2 sets newIndex to 5 and
			// rebuilds rows 5 and 2; saving the same slot or slot 0 leaves temp at -1.
			int temp = -1;
			if (index > 0 && index != newIndex) {
				temp = newIndex;
				newIndex = index;
			}

			saveload.setItem(index, true);

			if (temp != -1) {
				saveload.setItem(temp, true);
			}

			// setItem only edits the Status objects, so the list must be told to redraw.
			saveload.listAdapter.notifyDataSetChanged();
		}

		((Avg) context).tstorage.saveGlobalData();
	}

	/**
	 * Reads into a clone of the activity's data so a failed read leaves that data untouched; on
	 * failure localdata becomes null and tick treats the close as a cancel.
	 */
	private boolean load(int index) {
		boolean result;
		localdata = ((Avg) context).localdata.clone();
		result = ((Avg) context).tstorage.loadLocalData(localdata, makeFileName(index));
		localdata = result ? localdata : null;
		return result;
	}

	/**
	 * Removes both files of the slot, then rebuilds its row, which now reads as unused.
	 */
	private void delete(int index) {
		((Avg) context).tstorage.rm(makeFileName(index));
		((Avg) context).tstorage.rm(makeThumbnailName(index));

		// Deleting the newest slot rescans slots 1 to 100 and rebuilds the row of the next newest,
		// if any.
		if (index == newIndex) {
			newIndex = -1;
			String newTimeStamp = "";

			for (int i = 1; i < SaveLoad.SaveFileCount; i++) {
				String fileData = makeFileName(i);
				String timeStamp = ((Avg) context).tstorage.getTimeStamp2(fileData);

				// Time stamps compare as strings, so order follows the text format of
				// getTimeStamp2; with strict greater-than, ties keep the lower slot, and any
				// non-empty stamp beats the empty start value.
				if (timeStamp != null && timeStamp.compareTo(newTimeStamp) > 0) {
					newTimeStamp = timeStamp;
					newIndex = i;
				}
			}

			if (newIndex != -1) saveload.setItem(newIndex, true);
		}
		saveload.setItem(index, true);
		saveload.listAdapter.notifyDataSetChanged();
	}

	private final String makeFileName(int index) {
		// "%02d" pads to at least two digits, so slots 0 to 9 get a leading zero.
		return SaveFilePath + SaveFileData + String.format("%02d", index) + SaveExtData;
	}

	private final String makeThumbnailName(int index) {
		return SaveFilePath + SaveFileThumbnail + String.format("%02d", index) + SaveExtThumbnail;
	}

	/**
	 * Builds the panel views in its constructor and adds them to frameLayout hidden; mode fixes
	 * whether taps save or load.
	 */
	private class SaveLoad {
		private ListView listView;
		private ListAdapter listAdapter;
		private int mode;
		private Button button;

		private LinearLayout layout;

		/**
		 * Slot chosen when a confirm dialog opened, read back by the dialog's button handler.
		 */
		private int lastSelectIndex;

		/**
		 * Set while show or hide animates; item clicks, the close button and isEnabled refuse
		 * input until cleared.
		 */
		private boolean isAnime;	// アニメ中ならばtrue

		/**
		 * The unused and broken texts are found with indexOf inside a row's date text to decide
		 * whether a row is enabled and whether a save needs confirming.
		 */
		private static final String StringUnused = "---- 未使用 ----";
		private static final String StringBroken = "---データ破損---";
		private static final String StringAUTO = " AUTO ";
		private static final String StringDATA = "DATA";
		
		private static final int SaveBackgroundColor = 0xe0200000;
		private static final int LoadBackgroundColor = 0xe0002020;
		private static final int SaveSelectorColor = 0xe0c04040;
		private static final int LoadSelectorColor = 0xe040c0c0;

		/**
		 * Rows 0 to 100: row 0 is the auto slot, rows 1 to 100 are manual slots.
		 */
		private static final int SaveFileCount = 101;
		private static final int CaptionFontSize = 18;

		private static final int FontEnabledColor = 0xffe0e0e0;
		private static final int FontDisabledColor = 0xff808080;
		private static final int DateFontEnabledColor = 0xff00e0e0;
		private static final int DateFontDisabledColor = 0xff008080;

		private static final int FontSize = 18;
		private static final int MessageFontSize = 14;

		public static final int ModeSave = 0;
		public static final int ModeLoad = 1;

		private final AdapterView.OnItemClickListener slotOnItemClickListener = new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if (isAnime) {	// アニメ中はリターン
					return;
				}

				// Row position equals slot index since rows are appended in order; on a failed
				// load the panel stays open.
				if (SaveLoad.this.mode == SaveLoad.ModeLoad) {
					if (TSaveLoad.this.load(position)) {
						SaveLoad.this.hide();
					}
				}

				if (SaveLoad.this.mode == SaveLoad.ModeSave) {
					Status status = (Status) ((ListView) parent).getItemAtPosition(position);

					// Only the unused text counts as empty, so a broken slot also asks before
					// being overwritten.
					if (status.getDate().indexOf(StringUnused) == -1) {
						lastSelectIndex = position;
						String str = status.getDate() + "\n\n上書きしますか？";
						AlertDialog.Builder dialog = new AlertDialog.Builder(context);
						dialog.setMessage(str);
						dialog.setPositiveButton("上書き", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								TSaveLoad.this.save(lastSelectIndex);
							}
						});
						dialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
							}
						});
						dialog.setCancelable(true);
						dialog.create().show();
					}
					else {
						TSaveLoad.this.save(position);
					}
				}
			}			
		};

		private final AdapterView.OnItemLongClickListener slotOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				// Long press deletes only in save mode and never the auto slot; returning true
				// consumes the event in every case.
				if (mode == SaveLoad.ModeSave && position > 0) {
					Status status = (Status) listView.getItemAtPosition(position);
					if (status.getDate().indexOf(StringUnused) == -1) {
						lastSelectIndex = position;

						String str = status.getDate() + "\n\n削除しますか？";
						AlertDialog.Builder dialog = new AlertDialog.Builder(context);
						dialog.setIcon(R.drawable.ic_warning);
						dialog.setTitle("確認");
						dialog.setMessage(str);
						dialog.setPositiveButton("削除", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								TSaveLoad.this.delete(lastSelectIndex);
							}
						});
						dialog.setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
							}
						});
						dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(DialogInterface dialog) {
							}
						});
						dialog.setCancelable(true);
						dialog.create().show();
					}
				}
				return true;
			}
		};

		SaveLoad(int mode) {
			this.mode = mode;

			// Stays 48 px below density 2.0; at density 3.0 it becomes 96, and the button width
			// below becomes 80 × 96 / 48 = 160.
			int ButtonHeight = 48;
			if (TCanvas.getPixelDensity(context) >= 2.0f) {
				ButtonHeight = (int) (32 * TCanvas.getPixelDensity(context));
			}

			/*
			 * アクティビティのセットアップ
			 */

			LinearLayout ll1;
			BitmapDrawable bd;
			StateListDrawable stateListDrawable;
			GradientDrawable gradientDrawable;

			layout = new LinearLayout(context);
			layout.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth,
					tScreenStatus.surfaceHeight,
					Gravity.CENTER));
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(mode == ModeSave ? SaveBackgroundColor : LoadBackgroundColor);

			ll1 = new LinearLayout(context);
			ll1.setGravity(Gravity.CENTER);
			bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.close_back);			
			ll1.setBackgroundDrawable(bd);
			ll1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					ViewGroup.LayoutParams.FILL_PARENT));

			stateListDrawable = new StateListDrawable();
			gradientDrawable = new GradientDrawable();
			gradientDrawable.setShape(GradientDrawable.RECTANGLE);
			gradientDrawable.setColor(mode == ModeSave ? SaveSelectorColor : LoadSelectorColor);
			stateListDrawable.addState(new int[] { android.R.attr.state_pressed }, gradientDrawable);

			listAdapter = new ListAdapter(context);
			listView = new ListView(context);
			// The list is shorter than the surface by the button height so the close button row
			// fits below it.
			listView.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth,
					tScreenStatus.surfaceHeight - ButtonHeight, Gravity.CENTER));
			listView.setAdapter(listAdapter);
			listAdapter.notifyDataSetChanged();
			listView.setOnItemClickListener(slotOnItemClickListener);
			listView.setOnItemLongClickListener(slotOnItemLongClickListener);
			// A transparent cache color hint keeps the translucent background visible while the
			// list scrolls.
			listView.setCacheColorHint(0x00000000);
			// Only the pressed state gets a color, the mode's selector color.
			listView.setSelector(stateListDrawable);

			button = new Button(context);
			button.setBackgroundResource(R.drawable.xml_close_button);
			button.setHeight(ButtonHeight);
			button.setWidth((int) (80 * ((float)ButtonHeight / 48)));
			button.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					if (isAnime) {	// アニメ中は無処理
						return;
					}
					hide();
				}
			});
			ll1.addView(button);
			layout.addView(listView);
			layout.addView(ll1);

			frameLayout.addView(layout);

			/*
			 * 最新のセーブファイルを探す
			 */
			newIndex = -1;
			// Must run before the rows are built so setItem can place the " new " marker on first
			// build.
			String newTimeStamp = "";
			for (int i = 1; i < SaveFileCount; i++) {
				String fileData = makeFileName(i);
				String timeStamp = ((Avg) context).tstorage.getTimeStamp2(fileData);

				if (timeStamp != null && timeStamp.compareTo(newTimeStamp) > 0) {
					newTimeStamp = timeStamp;
					newIndex = i;
				}
			}

			/*
			 * セーブファイル用リスト
			 */
			for (int i = 0; i < SaveFileCount; i++) {
				// With change false each call appends, so positions 0 to 100 line up with slot
				// numbers, which getItem and changeItem rely on.
				setItem(i, false);
			}

			// Starts hidden; the show animation's start callback makes it visible.
			layout.setVisibility(View.INVISIBLE);
			isAnime = false;	// アニメ中でない状態
		}

		/*
		 * セーブ,ロード画面のアニメーション
		 */
		private void show() {
			int toY = 0;
			// Starting one full height above, the panel slides down into place over 250 ms.
			int fromY = -layout.getHeight(); // 上から下へ

			TranslateAnimation translate = new TranslateAnimation(0.0f, 0.0f, fromY, toY);
			translate.setDuration(250);
			translate.setFillAfter(true);
			translate.setFillEnabled(true);

			translate.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
					saveload.layout.setVisibility(View.VISIBLE);
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Setting the outer phase here is what lets tick start watching for the panel
					// to close.
					saveload.listAdapter.notifyDataSetChanged();
					phase = PhaseTick;
					isAnime = false;
				}
			});

			layout.setAnimation(translate);
			listAdapter.notifyDataSetChanged();
			((Avg) context).tCanvasDelta.invalidate();
			isAnime = true;
		}

		private void hide() {
			int toY = -layout.getHeight();  // 下から上へ
			int fromY = 0;

			TranslateAnimation translate = new TranslateAnimation(0.0f, 0.0f, fromY, toY);
			translate.setDuration(250);
			translate.setFillAfter(true);
			translate.setFillEnabled(true);

			translate.setAnimationListener(new Animation.AnimationListener() {
				@Override
				public void onAnimationStart(Animation animation) {
				}

				@Override
				public void onAnimationRepeat(Animation animation) {
				}

				@Override
				public void onAnimationEnd(Animation animation) {
					// Hiding and removing the panel are posted to the Handler; only when that runs
					// does getVisibility turn false for tick, and key state is cleared so the tap
					// does not reach the game.
					new Handler().post(new Runnable() {
						@Override
						public void run() {
							SaveLoad.this.layout.setVisibility(View.INVISIBLE);
							frameLayout.removeView(SaveLoad.this.layout);
							((Avg) context).tKey.clear();
							((Avg) context).tKey.clearKeyCode();
							isAnime = false;
						}
					});
				}
			});

			layout.setAnimation(translate);
			listAdapter.notifyDataSetChanged();
			((Avg) context).tCanvasDelta.invalidate();
			isAnime = true;
		}	

		private boolean getVisibility() {
			return layout.getVisibility() == View.VISIBLE;
		}

		public void setItem(int index, boolean change) {
			// Thumbnails are one sixth of the scaled canvas, e.g. 1280 × 720 at magnification 1.0
			// gives 213 × 120.
			int width = (int) (tScreenStatus.canvasWidth * tScreenStatus.magnification / 6);
			int height = (int) (tScreenStatus.canvasHeight * tScreenStatus.magnification / 6);

			byte[] data = null;
			String fileData = makeFileName(index);
			String fileThumbnail = makeThumbnailName(index);

			String saveString = StringDATA;
			String timeStamp = ((Avg) context).tstorage.getTimeStamp(fileData);
			String caption = null;
			String message = null;

			// Labels come out as " AUTO " for slot 0, "DATA07" for slot 7 and "DATA42" for slot
			// 42.
			if (index == 0) {
				saveString = StringAUTO;
			}
			else if (index < 10) {
				saveString += "0" + index;
			} else {
				saveString += Integer.toString(index);
			}

			if (timeStamp == null) {
				timeStamp = StringUnused;
			}
			else {
				String str[] = ((Avg) context).tstorage.loadLocalDataStrings(fileData);
				// A null first string is turned into "error", which marks the slot broken unless
				// debugFlag is set.
				if (str != null && str[0] == null) str[0] = "error";

				// Outside debug mode a slot shows its details only if its first string equals
				// settings.imeienc; an unreadable file or a mismatch shows as unused, "error" as
				// broken.
				if (!((Avg) context).debugFlag && (str == null || !str[0].equals(((Avg) context).settings.imeienc))) {
					if (str != null && str[0].equals("error")) {
						timeStamp = StringBroken;
					}
					else {
						timeStamp = StringUnused;
					}
				}
				else {					
					caption = str != null ? str[1] : null;
					message = str != null ? str[2] : null;
					data = ((Avg) context).tstorage.getStorage(fileThumbnail);
				}
			}

			// The image stays transparent when there is no thumbnail data and becomes opaque black
			// when the data cannot be decoded.
			Bitmap image = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
			image.eraseColor(0);
			if (data != null) {
				Bitmap temp = null;
				try {
					temp = BitmapFactory.decodeByteArray(data, 0, data.length);
				} catch (ArrayIndexOutOfBoundsException e) {
					e.printStackTrace();
				}
				if (temp != null) {
					Canvas canvas = new Canvas(image);
					canvas.drawBitmap(temp, null, new Rect(0, 0, width, height), null);
				}
				else {
					image.eraseColor(0xff000000);
				}
			}
			// Row text is label, then " new " or five spaces, then the time stamp or status text,
			// e.g. "DATA05     ---- 未使用 ----"; both fillers are five characters so the columns
			// align.
			if (change) {
				listAdapter.changeItem(index, image, saveString + (index == newIndex ? " new " : "     ")
				                       + timeStamp, caption, message);
			}
			else {
				listAdapter.addItem(image, saveString + (index == newIndex ? " new " : "     ")
				                    + timeStamp, caption, message);
			}
		}

		/**
		 * Content of one row; set changes it in place so a row can be refreshed without rebuilding
		 * the list.
		 */
		private class Status {
			private Bitmap thumbnail;
			private String date;
			private String caption;
			private String message;

			public Status(Bitmap thumbnail, String date, String caption, String message) {
				this.thumbnail = thumbnail;
				this.date = date;
				this.caption = caption;
				this.message = message;
			}

			public void set(Bitmap thumbnail, String date, String caption, String message) {
				this.thumbnail = thumbnail;
				this.date = date;
				this.caption = caption;
				this.message = message;
			}

			public Bitmap getThumbnail() { return thumbnail; }
			public String getDate() { return date; }
			public String getCaption() { return caption; }
			public String getMessage() { return message; }
		}

		private class ListAdapter extends BaseAdapter {
			private List<Status> list;

			private Context context = null;

			public ListAdapter(Context context) {
				this.context = context;
				this.list = new ArrayList<Status>();
			}

			@Override
			public int getCount() {
				return list.size();
			}

			@Override
			public Object getItem(int position) {
				return list.get(position);
			}

			@Override
			public long getItemId(int position) {
				return position;
			}

			/**
			 * Also chooses the font color in getView; in load mode a row is enabled unless unused
			 * or broken, in save mode every row but the auto slot.
			 */
			@Override
			public boolean isEnabled(int position) {
				// アニメ中の場合は無条件ではじく
				if (isAnime) {
					return false;
				}

				boolean result = false;

				Status status = (Status) getItem(position);
				if (mode == SaveLoad.ModeLoad) {
					if (status.getDate().indexOf(StringUnused) == -1 &&
							status.getDate().indexOf(StringBroken) == -1) {
						result = true;
					}
				}
				if (mode == SaveLoad.ModeSave && position != 0) {
					result = true;
				}
				return result;
			}

			@Override
			public View getView(int position, View convertView, ViewGroup parent) {
				Status status = (Status) getItem(position);
				ViewHolder holder;

				// A new row's views are built only once, with references kept in a ViewHolder tag;
				// recycled rows reuse them.
				if (convertView == null) {
					LinearLayout ll1;
					LinearLayout ll2;
					LinearLayout ll3;

					holder = new ViewHolder();
					holder.tvDate = new TextView(context);
					holder.tvDate.setPadding(0, 4, 0, 4);
					holder.tvDate.setTextSize(FontSize);
					holder.tvDate.setBackgroundColor(0x80000000);
					holder.tvDate.setGravity(Gravity.CENTER_HORIZONTAL);

					holder.ivThumbnail = new ImageView(context);
					holder.ivThumbnail.setPadding(16, 4, 16, 4);

					int width = (int) (tScreenStatus.canvasWidth * tScreenStatus.magnification / 6);
					int height = (int) (tScreenStatus.canvasHeight * tScreenStatus.magnification / 6);

					holder.ivThumbnail.setLayoutParams(new ViewGroup.LayoutParams(width, height));

					// The caption view exists only when saveTitleEnabled is set, and every later
					// use checks the same flag.
					if (((Avg) context).settings.saveTitleEnabled) {
						holder.tvCaption = new TextView(context);
						holder.tvCaption.setPadding(0, 4, 0, 4);
						holder.tvCaption.setTextSize(CaptionFontSize);
					}

					holder.tvMessage = new ExTextView(context);
					holder.tvMessage.setPadding(0, 4, 0, 4);
					holder.tvMessage.setTextSize(MessageFontSize);
					holder.tvMessage.setTypeface(((Avg) context).typeface);

					ll1 = new LinearLayout(context);
					ll1.setOrientation(LinearLayout.VERTICAL);
					ll2 = new LinearLayout(context);
					ll2.setOrientation(LinearLayout.HORIZONTAL);
					ll2.setGravity(Gravity.CENTER_VERTICAL);
					ll3 = new LinearLayout(context);
					ll3.setOrientation(LinearLayout.VERTICAL);
					ll3.setGravity(Gravity.CENTER_HORIZONTAL);
					ll3.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
							ViewGroup.LayoutParams.WRAP_CONTENT));

					ll1.addView(holder.tvDate);
					ll2.addView(holder.ivThumbnail);
					if (((Avg) context).settings.saveTitleEnabled) {
						ll3.addView(holder.tvCaption);
					}
					ll3.addView(holder.tvMessage);
					ll2.addView(ll3);
					ll1.addView(ll2);

					convertView = ll1;

					convertView.setTag(holder);
				}
				else {
					holder = (ViewHolder) convertView.getTag();
				}

				int fontcolor;
				if (this.isEnabled(position)) {
					fontcolor = FontEnabledColor;
				} else {
					fontcolor = FontDisabledColor;
				}

				Bitmap bmp = status.getThumbnail();
				holder.ivThumbnail.setImageBitmap(bmp);

				holder.tvDate.setText(status.getDate());
				holder.tvDate.setTextColor(fontcolor);

				if (((Avg) context).settings.saveTitleEnabled) {
					holder.tvCaption.setText(status.getCaption());
					holder.tvCaption.setTextColor(fontcolor);
				}

				// A null message is shown as empty text so a recycled row does not keep the
				// previous row's message.
				if (status.getMessage() != null) {
					holder.tvMessage.setExText(status.getMessage());
					holder.tvMessage.setTextColor(fontcolor);
				}
				else {
					holder.tvMessage.setExText("");
					holder.tvMessage.setTextColor(fontcolor);
				}

				return convertView;
			}

			public void addItem(Bitmap thumbnail, String date, String caption, String message) {
				list.add(new Status(thumbnail, date, caption, message));
			}

			/**
			 * Edits the Status in place; callers must call notifyDataSetChanged afterwards for the
			 * change to show.
			 */
			public void changeItem(int index, Bitmap thumbnail, String date, String caption, String message) {
				((Status)getItem(index)).set(thumbnail, date, caption, message);
			}
		}
	}

	/**
	 * Caches one row's child views so getView can refill a recycled row without searching its
	 * layout.
	 */
	private class ViewHolder {
		ImageView ivThumbnail;
		TextView tvDate;
		TextView tvCaption;
		ExTextView tvMessage;
	}

}
