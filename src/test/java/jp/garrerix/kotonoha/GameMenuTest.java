/*
 * Each test builds storage with a script pack of two scripts, a01 on a clickable map and b01 with
 * one message before #title, plus any plain files it passes, then runs Avg to its title through
 * AvgDriver. From there a test jumps into a script or taps the title, opens one of three menus and
 * checks phase, visibility and which items can be chosen. The options menu is the default, the
 * samsung manufacturer gives the grid menu tGameMenu2, and a _config file with newmenu=true gives
 * tGameMenuBeta. The items helper turns the options menu's six items into one string.
 */
package jp.garrerix.kotonoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.Menu;

import java.io.File;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowBuild;

/** The in-game menu in its three variants, and the debug screen's script jump. */
@RunWith(RobolectricTestRunner.class)
public class GameMenuTest {
	/** Storage: a script pack and the given plain files ("name=text"); then Avg up to the title. */
	private static AvgDriver title(String... files) throws Exception {
		File storage = AvgDriver.storage();
		Charset sjis = Charset.forName("Shift_JIS");
		Map<String, byte[]> scripts = new HashMap<String, byte[]>();
		scripts.put("a01.src", "#cmap start\n".getBytes(sjis));
		scripts.put("b01.src", "#mes on\n#wait 100\nはじまり。\n*\n#title\n".getBytes(sjis));
		PackWriter.write(scripts, storage, "script", PackWriter.Version, null);
		for (String f : files) {
			// The name is the text before the first '=' and the content everything after it, so
			// "_config=newmenu=true\n" writes "newmenu=true\n" into _config and "testfile=" writes
			// an empty file.
			Files.write(new File(storage, f.split("=")[0]).toPath(), f.substring(f.indexOf('=') + 1).getBytes(sjis));
		}
		AvgDriver d = AvgDriver.start(null);
		// The title phase must come within 5000 ms, and the further 500 ms give the title time to
		// settle before any tap.
		assertTrue(d.runUntil(5000, () -> d.avg.getPhase() == TStatus.PTitleTick));
		d.run(500);
		return d;
	}

	/** Runs a script from its start, as the debug screen's jump does. */
	private static void play(AvgDriver d, String script) {
		d.avg.ttitlemenu.hide();
		d.avg.tScript.nextScript(script);
		d.avg.setPhase(TStatus.PScriptStart);
		// The 300 ms let the new script begin before the test goes on.
		d.run(300);
	}

	/** Taps the middle of the visible text with that caption in Avg's window. */
	private static void tap(AvgDriver d, String text) {
		d.run(500);
		assertTrue(text, d.tapText(text));
	}

	@Test
	public void optionsMenuReturnsToTheTitleAfterItsConfirm() throws Exception {
		AvgDriver d = title();
		d.tapCanvas(680, 40);	// the title's start item: the startup script
		assertTrue(d.runUntil(5000, () -> d.avg.tMessageBeta.isWait()));
		// Going back to the title asks for a confirmation before it acts.
		assertTrue(d.menu("タイトルに戻る"));
		assertTrue(d.avg.tGameMenu.getVisibility());	// kept while its dialog is up
		assertTrue(d.dialog("はい"));
		assertTrue(d.runUntil(3000, () -> d.avg.getPhase() == TStatus.PTitleTick));
		// Once the title runs again, the menu is gone.
		assertFalse(d.avg.tGameMenu.getVisibility());
	}

	@Test
	public void samsungGridSavesDuringAScript() throws Exception {
		// With this manufacturer the menu key opens the grid menu tGameMenu2, not the options
		// menu.
		ShadowBuild.setManufacturer("samsung");
		AvgDriver d = title();
		play(d, "b01");
		d.key(KeyEvent.KEYCODE_MENU);
		d.run(500);
		assertTrue(d.avg.tGameMenu2.isShow());
		tap(d, "セーブ");
		assertTrue(d.runUntil(2000, () -> d.avg.tSaveLoad.getVisible()));
		assertEquals(TStatus.PSaveLoadTick, d.avg.getPhase());
	}

	@Test
	public void newMenuPausesTheScriptAndOpensHelp() throws Exception {
		// The _config file holds newmenu=true, which selects tGameMenuBeta for the menu key.
		AvgDriver d = title("_config=newmenu=true\n");
		play(d, "b01");
		d.key(KeyEvent.KEYCODE_MENU);
		d.run(500);
		assertTrue(d.avg.tGameMenuBeta.isShow());
		int line = d.avg.tScript.getScriptCounter();
		d.run(1000);
		assertEquals(line, d.avg.tScript.getScriptCounter());	// the script waits for the menu
		// While this menu is up, no message waits for a tap.
		assertFalse(d.avg.tMessageBeta.isWait());
		tap(d, "ヘルプ");
		// Help starts an ACTION_VIEW activity whose data is the settings' helpURL.
		Intent help = shadowOf(d.avg).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, help.getAction());
		assertEquals(d.avg.settings.helpURL, help.getDataString());
		assertTrue(d.runUntil(2000, () -> d.avg.tMessageBeta.isWait()));	// closed: the script goes on
	}

	@Test
	public void debugScreenJumpsToAScriptOfThePack() throws Exception {
		// With an empty file named testfile in storage, the options menu offers a debug item.
		AvgDriver d = title("testfile=");
		assertTrue(d.menu("debug"));
		tap(d, "script jump");
		tap(d, "b01");
		assertFalse(d.avg.tDebug.getVisibility());
		assertTrue(d.runUntil(3000, () -> d.avg.tMessageBeta.isWait()));
		// The log's last message is b01's first line, so the jump ran b01 from its start.
		assertEquals("はじまり。", d.avg.tlog.getLastMessage());
	}

	@Test
	public void optionsMenuItemsFollowTitleGameMemoryModeAndBlock() throws Exception {
		AvgDriver d = title();
		// A RoboMenu lets the test call onCreateOptionsMenu and onPrepareOptionsMenu itself and
		// read the items afterwards.
		Menu menu = new RoboMenu(d.avg);
		d.avg.onCreateOptionsMenu(menu);
		d.avg.onPrepareOptionsMenu(menu);	// the title: only the data items and help
		assertEquals("- - - on on on", items(menu));
		play(d, "b01");
		d.avg.onPrepareOptionsMenu(menu);
		// In a script, save, load and title are enabled, version check and delete data are hidden,
		// and help stays.
		assertEquals("on on on - - on", items(menu));
		d.avg.setMemorymodeFlag(true);
		d.avg.onPrepareOptionsMenu(menu);
		// In memory mode save and load stay visible but are disabled, and the title item is
		// relabelled.
		assertEquals("off off on - - on", items(menu));
		assertEquals("回想メニューに戻る", menu.findItem(TGameMenu.MenuIDTitle).getTitle().toString());
		d.avg.setGameMenuEnabled(false);	// as #menu off
		d.avg.onPrepareOptionsMenu(menu);
		// With the game menu off, only help is left.
		assertEquals("- - - - - on", items(menu));
	}

	/** Save, load, title, version check, delete data, help: "-" hidden, else "on" or "off". */
	private static String items(Menu menu) {
		String s = "";
		for (int id : new int[] {TGameMenu.MenuIDSave, TGameMenu.MenuIDLoad, TGameMenu.MenuIDTitle,
				TGameMenu.MenuIDCheckVersion, TGameMenu.MenuIDDeleteData, TGameMenu.MenuIDHelp}) {
			android.view.MenuItem i = menu.findItem(id);
			// A hidden item gives "-", a visible one "on" if enabled and "off" if not, joined by
			// single spaces, as in "on on on - - on".
			s += (s.isEmpty() ? "" : " ") + (!i.isVisible() ? "-" : i.isEnabled() ? "on" : "off");
		}
		return s;
	}

	@Test
	public void optionsMenuRefusesSaveOnAClickableMap() throws Exception {
		AvgDriver d = title();
		play(d, "a01");
		assertEquals(TStatus.PClickableMapTick, d.avg.getPhase());
		// On a clickable map, save cannot be chosen from the options menu, but load can.
		assertFalse(d.menu("セーブ"));
		assertTrue(d.menu("ロード"));
	}

	@Test
	public void samsungGridRefusesSaveOnAClickableMap() throws Exception {
		ShadowBuild.setManufacturer("samsung");
		AvgDriver d = title();
		play(d, "a01");
		// Here the grid menu is opened directly rather than by the menu key; its save item shows
		// but is disabled.
		assertTrue(d.avg.tGameMenu2.showMenu());
		assertTrue(d.avg.tGameMenu2.menuSave.isVisible());
		assertFalse(d.avg.tGameMenu2.menuSave.isEnable());
		assertTrue(d.avg.tGameMenu2.menuLoad.isEnable());
	}
}
