/*
 * Builds an in-game debug overlay on top of the game's FrameLayout: a translucent list menu, plus
 * grids and dialogs for viewing and editing flags and for jumping to a script. show() builds the
 * main menu and the script-name list. Each menu click moves mode into a submenu, and back() walks
 * one level up until the overlay is removed. The mode field is the shared state: ListAdapter
 * renders rows from it, the click listener branches on it, and getFlagName formats rows for it.
 * Game state is reached by casting the Context to Avg, and separate text overlays toggled from the
 * main menu are refreshed by statusRender().
 */
package jp.garrerix.kotonoha;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class TDebug {
	// constant
	private static final int BackgroundColor = 0xC0000000;
	private static final int SelectCursorColor = 0x80808080;
	private static final int FontSize = 24;
	private static final int FlagFontSize = 18;
	private static final int ScriptJumpFontSize = 18;
	private static final int FlagColumns = 4;
	private static final int ScriptJumpColumns = 5;
	/**
	 * Main menu IDs are list positions, so they must stay in the same order as the addItem calls
	 * in makeMainMenu, because onItemClickListener switches on the clicked position.
	 */
	private static final int MainMenuIDGlobalFlag = 0;
	private static final int MainMenuIDTitleFlag = 1;
	private static final int MainMenuIDAlbumFlag = 2;
	private static final int MainMenuIDMemoryFlag = 3;
	private static final int MainMenuIDSelectFlag = 4;
	private static final int MainMenuIDOtherFlag = 5;
	private static final int MainMenuIDLocalFlag = 6;
	private static final int MainMenuIDScript = 7;
	private static final int MainMenuIDStatus = 8;
	private static final int MainMenuIDOrder = 9;
	private static final int MainMenuIDDelay = 10;
	private static final int MainMenuIDBuildDate = 11;
	private static final String DebugMenuCaptionGlobalFlag = "global flag";
	private static final String DebugMenuCaptionTitleFlag = "title flag";
	private static final String DebugMenuCaptionAlbumFlag = "album flag";
	private static final String DebugMenuCaptionMemoryFlag = "memory flag";
	private static final String DebugMenuCaptionSelectFlag = "select flag";
	private static final String DebugMenuCaptionLocalFlag = "local flag";
	private static final String DebugMenuCaptionScript = "script jump";
	private static final String DebugMenuCaptionStatus = "status on/off";
	private static final String DebugMenuCaptionOrder = "order on/off";
	private static final String DebugMenuCaptionDelay = "delay on/off";
	private static final String DebugMenuCaptionOtherFlag = "other flag";
	private static final String DebugMenuCaptionAdultFlag = "adult(a)";
	private static final String DebugMenuCaptionBuyFlag = "buy(b)";
	/**
	 * Mode values drive both row rendering in ListAdapter.getView and click handling.
	 * ModeScriptHidden is a transient state set just before back(), so that a script jump removes
	 * the grid and the overlay and hides the title menu in one step.
	 */
	private static final int ModeHidden = 0;
	private static final int ModeMainMenu = 1;
	private static final int ModeGlobalFlagMenu = 2;
	private static final int ModeTitleFlagMenu = 3;
	private static final int ModeAlbumFlagMenu = 4;
	private static final int ModeMemoryFlagMenu = 5;
	private static final int ModeSelectFlagMenu = 6;
	private static final int ModeOtherFlagMenu = 7;
	private static final int ModeLocalFlagMenu = 8;
	private static final int ModeScriptMenu = 9;
	private static final int ModeScriptHidden = 10;
	/**
	 * Positions of the two rows makeFlagMenu adds for the other-flag menu; getFlagName and the
	 * click listener both compare against them.
	 */
	private static final int OtherMenuIDAdult = 0;
	private static final int OtherMenuIDBuy = 1;

	// member variable
	private Context context;
	private FrameLayout frameLayout;
	private ListAdapter listAdapter;
	private ListView listView;
	private LinearLayout layout;
	private TextView textView;
	private TextView textView2;
	private TextView textView3;
	private TextView tvFlagMenu;
	/**
	 * stringFlagMenu and intFlagMenu hold the keypad dialog's caption and the number being typed;
	 * tvFlagMenu shows the two joined, and ClickListener updates it after each key.
	 */
	private String stringFlagMenu;
	private long intFlagMenu;
	private GridView gridView;
	private GridView gridViewGlobalFlag;
	private GridView gridViewLocalFlag;
	/**
	 * Script names with blank padding cells, built by show(); its indexes are also the grid
	 * positions used by GridAdapter and the jump handler.
	 */
	private String scriptNames[];
	private GridAdapter gridAdapter;
	private GridAdapterGlobalFlag gridAdapterGlobalFlag;
	private GridAdapterLocalFlag gridAdapterLocalFlag;
	private String buildDate;
	/**
	 * Position of the last list row clicked, recorded before the click is dispatched so that
	 * showFlagMenuDialog can use it.
	 */
	private int lastPosition;
	/**
	 * Sorted flag keys for the global and local grids, filled by makeFlagMenu and cleared by
	 * back(), so the grid adapters can only be used while their menu is open.
	 */
	private String globalKeys[];
	private String localKeys[];
	private int mode;
	/**
	 * Grid cell whose edit dialog is open; it is shared by the global and local grids, of which
	 * only one is shown at a time.
	 */
	private int selectedPosition;

	/**
	 * Builds the overlay once and keeps it detached; show() adds it to frameLayout and back()
	 * removes it, so the same list and adapter are reused each time.
	 */
	TDebug(Context context, FrameLayout frameLayout) {
		this.context = context;
		this.frameLayout = frameLayout;

		layout = new LinearLayout(context);
		layout.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
				LayoutParams.MATCH_PARENT));
		layout.setBackgroundColor(BackgroundColor);

		// The selector paints only the pressed state, giving a translucent gray highlight while a
		// row is touched and nothing otherwise.
		StateListDrawable selector = new StateListDrawable();
		GradientDrawable shapeDrawable = new GradientDrawable();
		shapeDrawable.setShape(GradientDrawable.RECTANGLE);
		shapeDrawable.setColor(SelectCursorColor);
		selector.addState(new int[] { android.R.attr.state_pressed },
				shapeDrawable);

		listAdapter = new ListAdapter(context);
		listView = new ListView(context);
		listView.setAdapter(listAdapter);
		listAdapter.notifyDataSetChanged();
		listView.setLayoutParams(new AbsListView.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		listView.setOnItemClickListener(onItemClickListener);
		listView.setOnItemLongClickListener(onItemLongClickListener);
		// A transparent cache hint keeps the list from drawing an opaque background behind rows
		// while scrolling over the translucent layout.
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setSelector(selector);
		listView.setMinimumHeight(48);

		layout.addView(listView);

		mode = ModeHidden;
	}

	/**
	 * show main menu and build script jump list
	 */
	public void show() {
		// Acts only when hidden, so calling show() while a menu is open neither adds the layout
		// twice nor rebuilds the script list.
		if (mode == ModeHidden) {
			makeMainMenu();
			frameLayout.addView(layout);

			// init script menu
			String[] files = ((Avg) context).tstorage.getFileList("script");
			ArrayList<String> array = new ArrayList<String>();
			String old = "";
			int cnt = 0;

			for (int i = 0; i < files.length; i++) {
				try {
					// With ScriptJumpColumns 5, for the first file the list is empty, so pad is 0
					// and becomes 5; 5 blanks are added and the name lands at index 5. If that
					// group adds three names the size is 8, so the next group gets 10 - 3 = 7
					// blanks, which leaves indexes 8-9 and the row 10-14 blank, and the group
					// starts at 15.
					String s = files[i].substring(0, 2);
					if ((!old.equals(s))) {
						// start each script group on a new row after a blank row
						int pad = array.size() % ScriptJumpColumns;
						if (pad == 0)
							pad = ScriptJumpColumns;
						for (int j = 0; j < (2 * ScriptJumpColumns) - pad; j++)
							array.add("");
						old = s;
						cnt = 0;
					}
					// The name is cut before .src. A file name shorter than two characters, or one
					// without .src, throws, and the catch skips that file, though the padding for
					// a new group may already have been added.
					array.add(files[i].substring(0, files[i].indexOf(".src")));
					cnt++;
				} catch (Exception e) {
				}
			}

			// The blank strings stay in scriptNames so that grid positions and array indexes
			// match. GridAdapter.isEnabled disables these blank cells.
			scriptNames = new String[array.size()];
			for (int i = 0; i < scriptNames.length; ++i)
				scriptNames[i] = array.get(i);

			listAdapter.notifyDataSetChanged();
		}
	}

	/**
	 * go back one level
	 */
	public void back() {
		// Any submenu returns to the main menu, the main menu closes the overlay, and
		// ModeScriptHidden closes everything, including the title menu. In ModeHidden nothing
		// happens.
		switch (mode) {
		case ModeAlbumFlagMenu:
		case ModeGlobalFlagMenu:
		case ModeLocalFlagMenu:
		case ModeMemoryFlagMenu:
		case ModeOtherFlagMenu:
		case ModeScriptMenu:
		case ModeSelectFlagMenu:
		case ModeTitleFlagMenu:
			// All three grids are torn down whichever submenu was open, since each hide method
			// only removes its view and drops the reference.
			hideScriptJump();
			hideGlobalFlag();
			hideLocalFlag();
			listView.setVisibility(View.VISIBLE);
			makeMainMenu();
			// The key arrays are dropped so that the next flag menu reloads fresh, sorted keys.
			globalKeys = null;
			localKeys = null;
			break;
		case ModeMainMenu:
			frameLayout.removeView(layout);
			mode = ModeHidden;
			break;
		case ModeScriptHidden:
			hideScriptJump();
			listView.setVisibility(View.VISIBLE);
			frameLayout.removeView(layout);
			((Avg) context).ttitlemenu.hide();
			mode = ModeHidden;
			break;
		}
	}

	/**
	 * @return visibility
	 */
	public boolean getVisibility() {
		// Also true in ModeScriptHidden, which lasts only until back() runs in the jump handler.
		return (mode != ModeHidden);
	}

	/**
	 * initialize status view
	 */
	public void showTextView() {
		// Each of the three text overlays is added straight to frameLayout rather than to the menu
		// layout, so it stays visible after the debug menu closes; the null check makes a second
		// call do nothing.
		if (textView == null) {
			textView = new TextView(context);
			textView.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			textView.setGravity(Gravity.BOTTOM);
			textView.setShadowLayer(1, 2, 2, 0xFF202020);
			frameLayout.addView(textView);
		}
	}

	/**
	 * initialize real order
	 */
	public void showTextView2() {
		// Gravity TOP places this overlay at the top, apart from the bottom-aligned status and
		// delay overlays; its text and shadow colors are semi-transparent.
		if (textView2 == null) {
			textView2 = new TextView(context);
			textView2.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			textView2.setGravity(Gravity.TOP);
			textView2.setShadowLayer(1, 2, 2, 0x80202020);
			textView2.setTextColor(0x80C0C0C0);
			textView2.setTextSize(16);
			frameLayout.addView(textView2);
		}
	}

	/**
	 * initialize real delay
	 */
	public void showTextView3() {
		if (textView3 == null) {
			textView3 = new TextView(context);
			textView3.setLayoutParams(new AbsListView.LayoutParams(LayoutParams.MATCH_PARENT,
					LayoutParams.MATCH_PARENT));
			textView3.setGravity(Gravity.BOTTOM);
			textView3.setShadowLayer(1, 2, 2, 0xC0202020);
			textView3.setTextColor(0xC0E0E0E0);
			textView3.setTextSize(16);
			frameLayout.addView(textView3);
		}
	}

	/**
	 * delete status view
	 */
	private void hideTextView() {
		// Nulling the view after removing it is what the main menu toggle tests to decide whether
		// to show or hide the overlay next time.
		if (textView != null) {
			frameLayout.removeView(textView);
			textView = null;
		}
	}

	/**
	 * delete real order
	 */
	private void hideTextView2() {
		if (textView2 != null) {
			frameLayout.removeView(textView2);
			textView2 = null;
		}
	}

	/**
	 * delete real delay
	 */
	private void hideTextView3() {
		if (textView3 != null) {
			frameLayout.removeView(textView3);
			textView3 = null;
		}
	}

	/**
	 * initialize debug main menu
	 */
	private void makeMainMenu() {
		// Captions are added in MainMenuID order, so the row index is the ID the click listener
		// switches on.
		listAdapter.clearItem();
		listAdapter.addItem(DebugMenuCaptionGlobalFlag);
		listAdapter.addItem(DebugMenuCaptionTitleFlag);
		listAdapter.addItem(DebugMenuCaptionAlbumFlag);
		listAdapter.addItem(DebugMenuCaptionMemoryFlag);
		listAdapter.addItem(DebugMenuCaptionSelectFlag);
		listAdapter.addItem(DebugMenuCaptionOtherFlag);
		listAdapter.addItem(DebugMenuCaptionLocalFlag);
		listAdapter.addItem(DebugMenuCaptionScript);
		listAdapter.addItem(DebugMenuCaptionStatus);
		listAdapter.addItem(DebugMenuCaptionOrder);
		listAdapter.addItem(DebugMenuCaptionDelay);
		listAdapter.notifyDataSetChanged();
		mode = ModeMainMenu;
	}

	/**
	 * create flag menu
	 * 
	 * @param mode
	 */
	private void makeFlagMenu(int mode) {
		// Rows are added with null captions because in flag modes ListAdapter.getView ignores the
		// caption and asks getFlagName for the text of each position; only the number of rows
		// matters.
		listAdapter.clearItem();
		if (mode == ModeGlobalFlagMenu) {
			// Keys are sorted in natural String order, and the same array indexes are then used by
			// the grid adapters and the edit dialogs.
			globalKeys = ((Avg) context).globaldata.flags.getGlobalKeys();
			Arrays.sort(globalKeys);
			for (int i = 0; i < globalKeys.length; ++i)
				listAdapter.addItem(null);
		} else if (mode == ModeTitleFlagMenu) {
			for (int i = 0; i < TTitleMenu.MenuBufferCount; ++i)
				listAdapter.addItem(null);
		} else if (mode == ModeAlbumFlagMenu) {
			for (int i = 0; i < ((Avg) context).settings.albumFlagSize; ++i)
				listAdapter.addItem(null);
		} else if (mode == ModeMemoryFlagMenu) {
			for (int i = 0; i < ((Avg) context).settings.memoryFlagSize; ++i)
				listAdapter.addItem(null);
		} else if (mode == ModeSelectFlagMenu) {
			for (int i = 0; i < ((Avg) context).settings.selectFlagSize; ++i)
				listAdapter.addItem(null);
		} else if (mode == ModeOtherFlagMenu) {
			listAdapter.addItem(null);
			listAdapter.addItem(null);
		} else if (mode == ModeLocalFlagMenu) {
			localKeys = ((Avg) context).localdata.flags.getLocalKeys();
			Arrays.sort(localKeys);
			for (int i = 0; i < localKeys.length; ++i)
				listAdapter.addItem(null);
		} else if (mode == ModeScriptMenu) {
			for (int i = 0; i < scriptNames.length; ++i)
				listAdapter.addItem(null);
		}
		listAdapter.notifyDataSetChanged();
		// The parameter shadows the field, so the field is set explicitly once the rows exist.
		this.mode = mode;
	}

	/**
	 * get several flag name
	 * 
	 * @param position
	 * @return flag name
	 */
	private String getFlagName(int position) {
		// Formats one row from live flag values, so every redraw shows the current state. A mode
		// without a branch, or an unknown other-menu position, yields null.
		String name = null;
		if (mode == ModeGlobalFlagMenu) {
			name = String.format(Locale.JAPANESE, "%s %s",
					globalKeys[position], ((Avg) context).globaldata.flags
							.getGlobalFlag(globalKeys[position]));
		} else if (mode == ModeTitleFlagMenu) {
			// For position 3 with the flag true, the result is the menu's flag name right-aligned
			// in 10 characters, then (t03), then true padded to 5 characters.
			name = String.format(
					Locale.JAPANESE,
					"%10s(t%02d) %-5s",
					((Avg) context).ttitlemenu.getFlagName(position),
					position,
					((Avg) context).globaldata.flags
							.getTitleMenuFlag(position));
		} else if (mode == ModeAlbumFlagMenu) {
			// For position 7 with the flag false, this gives CG007 false.
			name = String.format(Locale.JAPANESE, "CG%03d %-5s", position,
					((Avg) context).globaldata.flags.getAlbumFlag(position));
		} else if (mode == ModeMemoryFlagMenu) {
			name = String.format(Locale.JAPANESE, "Memory%02d %-5s", position,
					((Avg) context).globaldata.flags.getMemoryFlag(position));
		} else if (mode == ModeSelectFlagMenu) {
			// The value is printed with %d, which Formatter accepts only for integral types, so
			// getSelectFlag has to return one.
			name = String.format(Locale.JAPANESE, "Select%02d %d", position,
					((Avg) context).globaldata.flags.getSelectFlag(position));
		} else if (mode == ModeOtherFlagMenu) {
			if (position == OtherMenuIDAdult) {
				name = String.format(Locale.JAPANESE, "%8s %-5s",
						DebugMenuCaptionAdultFlag, ((Avg) context).settings.adultMode);
			} else if (position == OtherMenuIDBuy) {
				name = String.format(Locale.JAPANESE, "%8s %-5s",
						DebugMenuCaptionBuyFlag, ((Avg) context).authentication.bought);
			}
		} else if (mode == ModeLocalFlagMenu) {
			name = String.format(Locale.JAPANESE, "%s %s", localKeys[position],
					((Avg) context).localdata.flags
							.getLocalFlag(localKeys[position]));
		} else if (mode == ModeScriptMenu) {
			name = scriptNames[position];
		}
		return name;
	}

	/**
	 * show dialog
	 */
	private void showFlagMenuDialog() {
		// Builds a numeric keypad. The first row holds the caption with the sign and clear keys,
		// and digits 0-4 and 5-9 fill the next two rows. Each button's tag is its key code: 0-9
		// for digits, 10 for sign and 11 for clear, which ClickListener reads.
		LinearLayout layout = new LinearLayout(context);
		layout.setOrientation(LinearLayout.VERTICAL);
		LinearLayout layout0 = new LinearLayout(context);
		layout0.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout layout1 = new LinearLayout(context);
		layout1.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout layout2 = new LinearLayout(context);
		layout2.setOrientation(LinearLayout.HORIZONTAL);
		LinearLayout layout3 = new LinearLayout(context);
		layout3.setOrientation(LinearLayout.HORIZONTAL);

		layout3.setGravity(Gravity.RIGHT);
		LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
				LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		p.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
		layout3.setLayoutParams(p);

		tvFlagMenu = new TextView(context);
		// The caption and the typed number start fresh for each dialog, taken from the row clicked
		// last.
		stringFlagMenu = getFlagName(lastPosition) + "\n\n";
		intFlagMenu = 0;
		tvFlagMenu.setText(stringFlagMenu + intFlagMenu);
		tvFlagMenu.setPadding(8, 4, 0, 4);

		ClickListener listener = new ClickListener();
		Button bt0 = new Button(context);
		bt0.setText(" ０ ");
		bt0.setTag(Integer.valueOf(0));
		bt0.setOnClickListener(listener);
		Button bt1 = new Button(context);
		bt1.setText(" １ ");
		bt1.setTag(Integer.valueOf(1));
		bt1.setOnClickListener(listener);
		Button bt2 = new Button(context);
		bt2.setText(" ２ ");
		bt2.setTag(Integer.valueOf(2));
		bt2.setOnClickListener(listener);
		Button bt3 = new Button(context);
		bt3.setText(" ３ ");
		bt3.setTag(Integer.valueOf(3));
		bt3.setOnClickListener(listener);
		Button bt4 = new Button(context);
		bt4.setText(" ４ ");
		bt4.setTag(Integer.valueOf(4));
		bt4.setOnClickListener(listener);
		Button bt5 = new Button(context);
		bt5.setText(" ５ ");
		bt5.setTag(Integer.valueOf(5));
		bt5.setOnClickListener(listener);
		Button bt6 = new Button(context);
		bt6.setText(" ６ ");
		bt6.setTag(Integer.valueOf(6));
		bt6.setOnClickListener(listener);
		Button bt7 = new Button(context);
		bt7.setText(" ７ ");
		bt7.setTag(Integer.valueOf(7));
		bt7.setOnClickListener(listener);
		Button bt8 = new Button(context);
		bt8.setText(" ８ ");
		bt8.setTag(Integer.valueOf(8));
		bt8.setOnClickListener(listener);
		Button bt9 = new Button(context);
		bt9.setText(" ９ ");
		bt9.setTag(Integer.valueOf(9));
		bt9.setOnClickListener(listener);
		Button bt10 = new Button(context);
		bt10.setText(" － ");
		bt10.setTag(Integer.valueOf(10));
		bt10.setOnClickListener(listener);
		Button bt11 = new Button(context);
		bt11.setText(" Ｃ ");
		bt11.setTag(Integer.valueOf(11));
		bt11.setOnClickListener(listener);

		layout3.addView(bt10);
		layout3.addView(bt11);

		layout0.addView(tvFlagMenu);
		layout0.addView(layout3);
		layout1.addView(bt0);
		layout1.addView(bt1);
		layout1.addView(bt2);
		layout1.addView(bt3);
		layout1.addView(bt4);
		layout2.addView(bt5);
		layout2.addView(bt6);
		layout2.addView(bt7);
		layout2.addView(bt8);
		layout2.addView(bt9);

		layout.addView(layout0);
		layout.addView(layout1);
		layout.addView(layout2);

		AlertDialog.Builder dialog = new AlertDialog.Builder(context);
		dialog.setView(layout);
		// On confirm, the typed value, narrowed to int, is written back only in the global, select
		// or local modes, and the rows are then redrawn so the list shows it.
		dialog.setPositiveButton("決定", new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				if (mode == ModeGlobalFlagMenu) {
					((Avg) context).globaldata.flags.setGlobalFlag(
							lastPosition, (int) intFlagMenu);

				} else if (mode == ModeSelectFlagMenu) {
					((Avg) context).globaldata.flags.setSelectFlag(lastPosition,
							(int) intFlagMenu);
				} else if (mode == ModeLocalFlagMenu) {
					((Avg) context).localdata.flags.setLocalFlag(lastPosition,
							(int) intFlagMenu);
				}
				listAdapter.notifyDataSetChanged();
			}
		});
		// Cancelling or dismissing the dialog leaves the flags unchanged.
		dialog.setNegativeButton("取消", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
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

	/**
	 * Copies the current debug text into whichever overlays exist; a null view means that overlay
	 * is off and is skipped. The status line shows the script name and counter/source size,
	 * followed by the label and the debug string.
	 */
	void statusRender() {
		if (textView != null) {
			String str = "";
			str += "\n" + ((Avg) context).localdata.script.getStatus().getName() + ": "
					+ ((Avg) context).tScript.getScriptCounter() + "/"
					+ ((Avg) context).tScript.getScriptSourceSize()
					+ debugScriptLabel + debugString;
			textView.setText(str);
		}
		if (textView2 != null) {
			textView2.setText(debugStatusText);
		}
		if (textView3 != null) {
			textView3.setText(debugDelayText);
		}
	}

	/**
	 * These four package-private strings are only read here; nothing in this class writes them,
	 * and statusRender copies them into the overlays.
	 */
	String debugString = "";
	String debugStatusText = "";
	String debugDelayText = "";
	String debugScriptLabel = "";

	/**
	 * show script jump
	 */
	private void showScriptJump() {
		// The grid is sized to the game surface and centered, drawn over the list that the click
		// handler has just made invisible.
		gridAdapter = new GridAdapter(context);
		gridView = new GridView(context);
		gridView.setLayoutParams(new FrameLayout.LayoutParams(
				((Avg) context).tScreenStatus.surfaceWidth,
				((Avg) context).tScreenStatus.surfaceHeight, Gravity.CENTER));
		gridView.setNumColumns(ScriptJumpColumns);
		gridView.setVerticalSpacing(10);
		gridView.setCacheColorHint(Color.TRANSPARENT);
		gridView.setAdapter(gridAdapter);
		frameLayout.addView(gridView);

		// Only name cells reach this handler, because GridAdapter.isEnabled disables the blank
		// padding cells.
		gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				((Avg) context).cleanScript();
				((Avg) context).tMessageBeta.initialize();
				((Avg) context).tScript.nextScript(scriptNames[position]);
				((Avg) context).tCanvasDelta.setWipe("fade", 1000);
				// A stack entry is pushed for scriptNames[0] at counter 1 alongside the jump.
				ScriptStatus data = new ScriptStatus();
				data.name = scriptNames[0];
				data.counter = 1;
				((Avg) context).localdata.script.pushStack(data);
				((Avg) context).setPhase(TStatus.PScriptStart);
				mode = ModeScriptHidden;
				back();
			}
		});
	}

	/**
	 * delete script jump
	 */
	private void hideScriptJump() {
		// Dropping the view and adapter lets the next showScriptJump build fresh ones from the
		// current scriptNames.
		frameLayout.removeView(gridView);
		gridView = null;
		gridAdapter = null;
	}

	/**
	 * show global flag
	 */
	private void showGlobalFlag() {
		gridAdapterGlobalFlag = new GridAdapterGlobalFlag(context);
		gridViewGlobalFlag = new GridView(context);
		gridViewGlobalFlag.setLayoutParams(new FrameLayout.LayoutParams(
				((Avg) context).tScreenStatus.surfaceWidth,
				((Avg) context).tScreenStatus.surfaceHeight, Gravity.CENTER));
		gridViewGlobalFlag.setNumColumns(FlagColumns);
		gridViewGlobalFlag.setVerticalSpacing(10);
		gridViewGlobalFlag.setCacheColorHint(Color.TRANSPARENT);
		gridViewGlobalFlag.setAdapter(gridAdapterGlobalFlag);
		frameLayout.addView(gridViewGlobalFlag);

		gridViewGlobalFlag
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, final int position, long id) {
						// The position is saved in the field because the OK handler runs later;
						// that handler writes the edited text back as a string under the same key.
						selectedPosition = position;
						final EditText editView = new EditText(context);
						editView.setText(((Avg) context).globaldata.flags
								.getGlobalFlag(globalKeys[position]));
						editView.selectAll();
						new AlertDialog.Builder(context)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setTitle(globalKeys[position])
								.setView(editView)
								.setPositiveButton(
										"OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {

												((Avg) context).globaldata.flags
														.setGlobalFlag(
																globalKeys[selectedPosition],
																editView.getText()
																		.toString());
												// Redraws the grid so the edited cell shows its new
												// key:value text.
												gridAdapterGlobalFlag
														.notifyDataSetChanged();
											}
										})
								.setNegativeButton(
										"Cancel",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										}).show();
					}
				});
	}

	/**
	 * hide global flag
	 */
	private void hideGlobalFlag() {
		frameLayout.removeView(gridViewGlobalFlag);
		gridViewGlobalFlag = null;
		gridAdapter = null;
	}

	/**
	 * show local flag
	 */
	private void showLocalFlag() {
		gridAdapterLocalFlag = new GridAdapterLocalFlag(context);
		gridViewLocalFlag = new GridView(context);
		gridViewLocalFlag.setLayoutParams(new FrameLayout.LayoutParams(
				((Avg) context).tScreenStatus.surfaceWidth,
				((Avg) context).tScreenStatus.surfaceHeight, Gravity.CENTER));
		gridViewLocalFlag.setNumColumns(FlagColumns);
		gridViewLocalFlag.setVerticalSpacing(10);
		gridViewLocalFlag.setCacheColorHint(Color.TRANSPARENT);
		gridViewLocalFlag.setAdapter(gridAdapterLocalFlag);
		frameLayout.addView(gridViewLocalFlag);

		gridViewLocalFlag
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent,
							View view, final int position, long id) {
						// The local grid follows the same flow as the global one, but reads and
						// writes localdata flags by localKeys.
						selectedPosition = position;
						final EditText editView = new EditText(context);
						editView.setText(((Avg) context).localdata.flags
								.getLocalFlag(localKeys[position]));
						editView.selectAll();
						new AlertDialog.Builder(context)
								.setIcon(android.R.drawable.ic_dialog_info)
								.setTitle(localKeys[position]).setView(editView)
								.setPositiveButton("OK",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
												((Avg) context).localdata.flags
														.setLocalFlag(
																localKeys[selectedPosition],
																editView.getText()
																		.toString());
												gridAdapterLocalFlag
														.notifyDataSetChanged();
											}
										})
								.setNegativeButton("Cancel",
										new DialogInterface.OnClickListener() {
											public void onClick(
													DialogInterface dialog,
													int whichButton) {
											}
										}).show();
					}
				});
	}

	/**
	 * hide local flag
	 */
	private void hideLocalFlag() {
		frameLayout.removeView(gridViewLocalFlag);
		gridViewLocalFlag = null;
		gridAdapter = null;
	}

	/**
	 * script jump grid adapter
	 */
	private class GridAdapter extends BaseAdapter {
		private Context context;

		GridAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// Blank padding cells are counted too, so grid positions equal scriptNames indexes.
			return scriptNames.length;
		}

		@Override
		public Object getItem(int position) {
			return scriptNames[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			return (!scriptNames[position].equals(""));
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			// Recycled views keep their text size, so only newly created views set it.
			if (convertView == null) {
				textView = new TextView(context);
				textView.setTextSize(ScriptJumpFontSize);
			} else {
				textView = (TextView) convertView;
			}
			textView.setText(scriptNames[position]);
			return textView;
		}
	}

	/**
	 * global flag grid adapter
	 */
	private class GridAdapterGlobalFlag extends BaseAdapter {
		private Context context;

		GridAdapterGlobalFlag(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return globalKeys.length;
		}

		@Override
		public Object getItem(int position) {
			// Each cell reads the flag live and shows it as key:value.
			return String.format(Locale.JAPANESE, "%s:%s",
					globalKeys[position],
					((Avg) context).globaldata.flags
							.getGlobalFlag(globalKeys[position]));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			if (convertView == null) {
				textView = new TextView(context);
				textView.setTextSize(FlagFontSize);
			} else {
				textView = (TextView) convertView;
			}
			textView.setText((String) getItem(position));
			return textView;
		}
	}

	/**
	 * local flag grid adapter
	 */
	private class GridAdapterLocalFlag extends BaseAdapter {
		private Context context;

		GridAdapterLocalFlag(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			return localKeys.length;
		}

		@Override
		public Object getItem(int position) {
			return String.format(Locale.JAPANESE, "%s:%s",
					localKeys[position],
					((Avg) context).localdata.flags
							.getLocalFlag(localKeys[position]));
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			TextView textView;
			if (convertView == null) {
				textView = new TextView(context);
				textView.setTextSize(FlagFontSize);
			} else {
				textView = (TextView) convertView;
			}
			textView.setText((String) getItem(position));
			return textView;
		}
	}

	/**
	 * click handler for flag menu dialog buttons
	 */
	class ClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			// The tag is an Integer; joining it with an empty string gives text that parseInt
			// reads back.
			int index = Integer.parseInt(v.getTag() + "");
			// Digits extend the number and keep its sign: a positive value becomes n*10+d and a
			// negative one n*10-d. Holding it in a long lets the result be compared with the int
			// limits before clamping. For example, 214748364 followed by 8 gives 2147483648, which
			// is clamped to 2147483647, and -5 followed by 3 gives -53.
			if (index <= 9) {
				if (intFlagMenu >= 0) {
					intFlagMenu *= 10;
					intFlagMenu += index;
					if (intFlagMenu > Integer.MAX_VALUE)
						intFlagMenu = Integer.MAX_VALUE;
				} else {
					intFlagMenu *= 10;
					intFlagMenu -= index;
					if (intFlagMenu < Integer.MIN_VALUE)
						intFlagMenu = Integer.MIN_VALUE;
				}
			} else if (index == 10) {
				// Negating 0 leaves 0, so a sign pressed before any digit has no effect. Negating
				// Integer.MIN_VALUE gives 2147483648, which is clamped to Integer.MAX_VALUE.
				intFlagMenu *= -1;
				if (intFlagMenu > Integer.MAX_VALUE)
					intFlagMenu = Integer.MAX_VALUE;
			} else if (index == 11) {
				intFlagMenu = 0;
			}
			tvFlagMenu.setText(stringFlagMenu + intFlagMenu);
		}
	}

	/**
	 * handle click as trigger
	 */
	private final AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Recorded on every click so that showFlagMenuDialog knows which row was chosen.
			lastPosition = position;
			switch (mode) {
			case ModeMainMenu:
				switch (position) {
				case MainMenuIDGlobalFlag:
					makeFlagMenu(ModeGlobalFlagMenu);
					// The global, local and script menus hide the list and show a grid instead.
					// The list rows still exist, and mode still names the submenu, so back() can
					// undo it.
					listView.setVisibility(View.INVISIBLE);
					showGlobalFlag();
					break;
				case MainMenuIDTitleFlag:
					makeFlagMenu(ModeTitleFlagMenu);
					break;
				case MainMenuIDAlbumFlag:
					makeFlagMenu(ModeAlbumFlagMenu);
					break;
				case MainMenuIDMemoryFlag:
					makeFlagMenu(ModeMemoryFlagMenu);
					break;
				case MainMenuIDSelectFlag:
					makeFlagMenu(ModeSelectFlagMenu);
					break;
				case MainMenuIDOtherFlag:
					makeFlagMenu(ModeOtherFlagMenu);
					break;
				case MainMenuIDLocalFlag:
					makeFlagMenu(ModeLocalFlagMenu);
					listView.setVisibility(View.INVISIBLE);
					showLocalFlag();
					break;
				case MainMenuIDScript:
					makeFlagMenu(ModeScriptMenu);
					listView.setVisibility(View.INVISIBLE);
					showScriptJump();
					break;
				case MainMenuIDStatus:
					// The three overlay items are toggles: each tests whether its view exists, and
					// mode stays ModeMainMenu.
					if (textView == null)
						showTextView();
					else
						hideTextView();
					break;
				case MainMenuIDOrder:
					if (textView2 == null)
						showTextView2();
					else
						hideTextView2();
					break;
				case MainMenuIDDelay:
					if (textView3 == null)
						showTextView3();
					else
						hideTextView3();
					break;
				}
				break;
			// Boolean flags are flipped in place and the list is redrawn so that getFlagName shows
			// the new value.
			case ModeAlbumFlagMenu:
				((Avg) context).globaldata.flags.setAlbumFlag(position,
						((Avg) context).globaldata.flags.getAlbumFlag(position) ? false
								: true);
				listAdapter.notifyDataSetChanged();
				break;
			case ModeTitleFlagMenu:
				((Avg) context).globaldata.flags
				.setTitleMenuFlag(position, ((Avg) context).globaldata.flags.getTitleMenuFlag(position)?false:true);
				listAdapter.notifyDataSetChanged();
				break;
			case ModeMemoryFlagMenu:
				((Avg) context).globaldata.flags.setMemoryFlag(position, ((Avg) context).globaldata.flags.getMemoryFlag(position)?false:true);
				listAdapter.notifyDataSetChanged();
				break;				
			// Integer-valued flag menus open the keypad dialog instead of toggling.
			case ModeSelectFlagMenu:
			case ModeGlobalFlagMenu:
			case ModeLocalFlagMenu:
				showFlagMenuDialog();
				break;
			case ModeOtherFlagMenu:
				// Adult mode is flipped in settings with no save here, while the bought flag is
				// flipped and then saved through authentication.
				if (position == OtherMenuIDAdult) {
					((Avg) context).settings.adultMode = (((Avg) context).settings.adultMode)?false:true;
				} else if (position == OtherMenuIDBuy) {
					((Avg) context).authentication.bought = (((Avg) context).authentication.bought)?false:true;
					((Avg) context).authentication.save();
				}
				listAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	/**
	 * consume long clicks
	 */
	private final AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position,
				long id) {
			// Returning true consumes long presses, so they do nothing and do not fall through to
			// the item click.
			return true;
		}
	};

	/**
	 * Holds one Status per row. In main menu mode a row shows its caption, while in flag modes
	 * getFlagName supplies the text, so there only the row count is used.
	 */
	private class ListAdapter extends BaseAdapter {
		private Context context;
		private List<Status> list;

		public ListAdapter(Context context) {
			this.context = context;
			list = new ArrayList<Status>();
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

		@Override
		public boolean isEnabled(int position) {
			// Every row stays clickable, including in the flag modes.
			return true;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			Status status = (Status) getItem(position);
			ViewHolder holder;

			// A new row gets a centered TextView wrapped in a LinearLayout, and the ViewHolder
			// stored in the tag lets recycled rows reach that TextView directly.
			if (convertView == null) {
				holder = new ViewHolder();
				holder.tvCaption = new TextView(context);
				holder.tvCaption.setPadding(0, 4, 0, 4);
				holder.tvCaption.setTextSize(FontSize);
				holder.tvCaption.setGravity(Gravity.CENTER_HORIZONTAL);

				LinearLayout layout = new LinearLayout(context);
				layout.setGravity(Gravity.CENTER_HORIZONTAL);
				layout.addView(holder.tvCaption);

				convertView = layout;
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			// ModeHidden and ModeScriptHidden have no case, so a row drawn in either mode keeps
			// whatever text it had before.
			switch (mode) {
			case ModeMainMenu:
				holder.tvCaption.setText(status.getCaption());
				break;
			case ModeGlobalFlagMenu:
			case ModeTitleFlagMenu:
			case ModeAlbumFlagMenu:
			case ModeMemoryFlagMenu:
			case ModeSelectFlagMenu:
			case ModeOtherFlagMenu:
			case ModeLocalFlagMenu:
			case ModeScriptMenu:
				holder.tvCaption.setText(getFlagName(position));
				break;
			}

			return convertView;
		}

		/**
		 * addItem and clearItem change the data without notifying the list, so callers such as
		 * makeMainMenu and makeFlagMenu call notifyDataSetChanged afterwards.
		 */
		public void addItem(String caption) {
			list.add(new Status(caption));
		}

		public void clearItem() {
			list.clear();
		}
	}

	private class ViewHolder {
		TextView tvCaption;
	}

	/**
	 * Row model carrying only a caption, which is null in the flag modes.
	 */
	private class Status {
		private String caption;

		public Status(String caption) {
			this.caption = caption;
		}

		public String getCaption() {
			return caption;
		}
	}
}
