package jp.garrerix.kotonoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.SparseArray;
import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The save/load screen and the data it keeps, through Avg. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveLoadTest {
	/**
	 * #savepoint comes after the BGM, layer and SE are set, so AUTO holds them. The second page
	 * changes the BGM and the layer, so a restored save differs from where play stopped.
	 */
	static final String Script = "#mes on\n#savetitle 第1話:出会い\n#bgm b1\n#layer set ch black 100 50 1 1 0 255 1\n#se s1 0\n#savepoint\n"
			+ "一つ目\n*\n#bgm b2\n#layer set ch title 0 0 1 1 0 255 1\n二つ目\n*\n#title\n";

	/** The game (script t, looping SE s1, BGMs b1 and b2) in storage; Avg started, its title shown. */
	static AvgDriver start() throws Exception {
		File s = AvgDriver.storage();
		PackWriter.write(Collections.singletonMap("t.src", Script.getBytes("SJIS")), s, "script", PackWriter.Version, null);
		PackWriter.write(Collections.singletonMap("s1.snd", new byte[16]), s, "se", PackWriter.Version, null);
		for (String b : new String[] {"title", "b1", "b2"}) Files.write(new File(s, b + ".snd").toPath(), new byte[16]);
		return title(AvgDriver.start(null));
	}

	static AvgDriver title(AvgDriver d) {
		// Also waits until the title menu is no longer busy, so the taps that follow reach its
		// items.
		assertTrue(d.runUntil(5000, () -> d.avg.getPhase() == TStatus.PTitleTick && !d.avg.ttitlemenu.isBusy()));
		d.run(200);
		return d;
	}

	/** Taps a title item (TTitleMenu.MenuStart...). */
	static void item(AvgDriver d, int index) {
		// items is private and read by reflection; the tap lands 4 px inside the item's top-left
		// corner.
		TTitleMenu.TMenu item = ((TTitleMenu.TMenu[])ReflectionHelpers.getField(d.avg.ttitlemenu, "items"))[index];
		d.tapCanvas(item.getX() + 4, item.getY() + 4);
	}

	/** Title START, with t as the startup script, to its first message. */
	static void play(AvgDriver d) {
		// Set before the tap, because the start item reads the startup script.
		d.avg.settings.startupScript = "t";
		item(d, TTitleMenu.MenuStart);
		assertTrue(d.runUntil(5000, () -> d.avg.tMessageBeta.isWait()));
	}

	/** On to the next message. */
	static void next(AvgDriver d) {
		d.tap(400, 300);
		d.run(300);
		assertTrue(d.runUntil(3000, () -> d.avg.tMessageBeta.isWait()));
	}

	/** Saves in DATA01 from the options menu and goes back to the game. */
	static void saveToData01(AvgDriver d) {
		d.menu("セーブ");
		d.run(1000);
		d.tap(400, 133);	// DATA01
		d.run(500);
		// BACK closes the save screen and returns to the game.
		d.key(KeyEvent.KEYCODE_BACK);
		d.run(1000);
	}

	static String state(Avg avg) {
		// Script line, message text, BGM name, whether BGM and SE play, and layer ch's parameters,
		// compared as one string.
		return avg.tScript.getScriptCounter() + " " + avg.tMessageBeta.getSaveData().second + " " + avg.tmediaplayer.getFilenamePlayingBGM() + " "
				+ avg.tmediaplayer.isPlayingBGM() + " " + avg.tmediaplayer.isPlayingSE() + " " + avg.tCanvasDelta.layerMap.get("ch").getParam();
	}

	@Test
	public void aGameSavedInASlotIsResumedFromContinueAfterARestart() throws Exception {
		AvgDriver d = start();
		play(d);
		// Taken before the save, so it describes the moment saved in DATA01.
		String saved = state(d.avg);
		saveToData01(d);
		next(d);	// BGM b2, the other layer

		d = title(d.restart());
		item(d, TTitleMenu.MenuContinue);
		d.run(1000);
		d.tap(400, 133);
		// An effectively final copy of d for the lambda, since d is reassigned.
		AvgDriver e = d;
		assertTrue(d.runUntil(5000, () -> e.avg.getPhase() == TStatus.PScriptTick && e.avg.tMessageBeta.isWait()));
		assertEquals(saved, state(d.avg));
		assertEquals("第1話:出会い", d.avg.localdata.script.getSaveTitle());

		next(d);	// #bgm b2 after the load: a pause and resume keep b2
		d.controller.pause().resume();
		d.run(500);
		assertEquals("b2.snd", d.avg.tmediaplayer.getFilenamePlayingBGM());
	}

	@Test
	public void aSlotThatFailsToLoadLeavesTheGameAsItWas() throws Exception {
		AvgDriver d = start();
		play(d);
		saveToData01(d);
		next(d);
		// Set after the save, so the flag is not in DATA01 and a load would change it.
		d.avg.localdata.flags.setLocalFlag("$f.a", "1");
		String status = d.avg.localdata.script.getStatus().getSaveString();
		// DATA01 cut short after its script position, as by a write that broke off
		File data01 = new File(AvgDriver.storage(), "save/data01.save");
		// x is a decoded copy (the file is XORed with 0xa7), used only to find the marker; b keeps
		// the bytes as written.
		byte[] b = Files.readAllBytes(data01.toPath()), x = b.clone();
		for (int i = 0; i < x.length; i++) x[i] ^= 0xa7;
		// ISO-8859-1 maps each byte to one char, so the string index is the byte offset. Adding
		// 13, the length of "StackPointer:", keeps the marker and drops all that follows it.
		Files.write(data01.toPath(), Arrays.copyOf(b, new String(x, "ISO-8859-1").indexOf("StackPointer:") + 13));
		d.menu("ロード");
		d.run(1000);
		d.tap(400, 133);
		d.run(1000);
		assertTrue(d.avg.tSaveLoad.getVisible());	// not loaded
		// the load went into a copy that shared the flags and the script position with the game
		assertEquals("1", d.avg.localdata.flags.getLocalFlag("$f.a"));
		assertEquals(status, d.avg.localdata.script.getStatus().getSaveString());
	}

	/** The texts of the save/load rows on screen. */
	static String rows(AvgDriver d) {
		return String.join("|", d.texts());
	}

	@Test
	public void slotRowsAutosaveOverwriteDeleteAndSlotsNotReadable() throws Exception {
		AvgDriver d = start();
		play(d);	// #savepoint wrote the AUTO slot
		d.menu("セーブ");
		d.run(1000);
		// The rows are 116 px apart: DATA01 at 133, DATA02 at 249, DATA03 at 365.
		for (int y : new int[] {133, 249, 365}) {	// DATA01..03, empty: saved at once
			d.tap(400, y);
			d.run(300);
		}
		// The AUTO row shows data00.save's time stamp, so AUTO is slot data00.
		assertTrue(rows(d).contains("AUTO      " + d.avg.tstorage.getTimeStamp("save/data00.save")));
		// Tapping a used slot asks before overwriting it.
		d.tap(400, 133);
		d.run(300);
		assertTrue(rows(d).contains("上書きしますか？"));
		assertTrue(d.dialog("上書き"));
		// A long press offers to delete the slot.
		d.longpress(400, 133);
		assertTrue(d.dialog("削除"));
		d.run(300);
		assertTrue(rows(d).contains("DATA01     ---- 未使用 ----"));
		d.key(KeyEvent.KEYCODE_BACK);
		d.run(1000);

		// a slot of another device (its id's first byte changed) and a broken (empty) slot
		File data02 = new File(AvgDriver.storage(), "save/data02.save");
		byte[] b = Files.readAllBytes(data02.toPath());
		// 1 encode byte + 3 × 2 length bytes = 7, so b[7] is the first byte of the id.
		b[7] ^= 1;	// after the encode byte and three 16-bit lengths
		Files.write(data02.toPath(), b);
		Files.write(new File(AvgDriver.storage(), "save/data03.save").toPath(), new byte[0]);
		d.menu("ロード");
		d.run(1000);
		// The rows are joined by '|'; after each slot name comes either " new " or five spaces.
		assertTrue(rows(d), rows(d).matches(".*DATA02( new |     )---- 未使用 ----\\|view: DATA03( new |     )---データ破損---.*"));
		// 249 is DATA02, the slot with the changed id.
		d.tap(400, 249);
		d.run(1000);
		assertTrue(d.avg.tSaveLoad.getVisible());	// not loadable
	}

	@Test
	public void readMarksSurviveARestartAndSkipStopsAtUnreadText() throws Exception {
		AvgDriver d = start();
		play(d);	// 一つ目 shown: read
		d = title(d.restart());
		// Only the message shown before the restart is marked read.
		assertTrue(d.avg.globaldata.flags.getKidokuFlag("t", 0));
		assertFalse(d.avg.globaldata.flags.getKidokuFlag("t", 1));
		play(d);
		d.fling("right");	// skip
		AvgDriver e = d;
		// The skip stops on its own at the unread second message.
		assertTrue(d.runUntil(3000, () -> !e.avg.getSkipFlag()));
		d.run(500);
		assertEquals("二つ目", d.avg.tlog.getLastMessage());
		assertTrue(d.avg.tMessageBeta.isWait());
	}

	/** Adds window type 1 (meswin): the message window at the top, on black, with red text. */
	static void type1(AvgDriver d) {
		// WindowType is an inner class: its constructor takes the enclosing TMessageBeta and the
		// type number.
		Object t = ReflectionHelpers.callConstructor(ReflectionHelpers.loadClass(TMessageBeta.class.getClassLoader(), TMessageBeta.class.getName() + "$WindowType"),
				ReflectionHelpers.ClassParameter.from(TMessageBeta.class, d.avg.tMessageBeta), ReflectionHelpers.ClassParameter.from(int.class, 1));
		ReflectionHelpers.callInstanceMethod(t, "setMessage", ReflectionHelpers.ClassParameter.from(String.class, "0,0,black,0,0,800,150,40,50,2,40,28,12,0xFFFF0000,0xFF000000,0xFF000000,1"));
		ReflectionHelpers.callInstanceMethod(t, "setName", ReflectionHelpers.ClassParameter.from(String.class, "20,160,win_name0,0,0,200,40,0,30,0,0,24,10,0xFFFFFFFF,0xFF000000,0xFF000000,1,center,0"));
		ReflectionHelpers.callInstanceMethod(t, "setWait", ReflectionHelpers.ClassParameter.from(String.class, "750,110,win_wait0,0,4,200"));
		((SparseArray<Object>)ReflectionHelpers.getField(d.avg.tMessageBeta, "windowType")).put(1, t);
	}

	@Test
	public void aLoadRebuildsTheWindowOfItsTypeAndKeepsATextOverTwoLines() throws Exception {
		PackWriter.write(Collections.singletonMap("t.src", "#mes mode 0 1\n#mes on\n一つ目\n*\n#title\n".getBytes("SJIS")), AvgDriver.storage(), "script", PackWriter.Version, null);
		AvgDriver d = title(AvgDriver.start(null));
		// Added again after the restart, because the new Avg starts without type 1.
		type1(d);
		play(d);
		d.avg.tMessageBeta.setText("【アオイ】\nこんにちは。", true);
		d.avg.tMessageBeta.flash();
		// Taken before the save, so it is what the load must give back.
		String window = d.avg.tMessageBeta.getSaveData().first;
		d.menu("セーブ");
		d.run(1000);
		d.tap(400, 133);
		d.run(500);

		d = title(d.restart());
		type1(d);
		item(d, TTitleMenu.MenuContinue);
		d.run(1000);
		d.tap(400, 133);
		AvgDriver e = d;
		assertTrue(d.runUntil(5000, () -> e.avg.getPhase() == TStatus.PScriptTick && e.avg.tMessageBeta.isWait()));
		d.run(500);
		// the load's type 1 window is built anew: its image and red text at the top (the type-0
		// window kept its views and its recycled image, and crashed the drawing)
		Bitmap shot = d.shot();
		boolean red = false;
		// Red means the red channel is above 0xc0 and green and blue are below 0x40. For
		// 0xFFFF0000, 0xff0000 > 0xc00000 and 0xff0000 & 0xc0c0 == 0.
		for (int y = 0; y < 150 && !red; y++) for (int x = 0; x < 400 && !red; x++) red = (shot.getPixel(x, y) & 0xffffff) > 0xc00000 && (shot.getPixel(x, y) & 0xc0c0) == 0;
		assertTrue(red);
		// the text over two lines comes back whole (its second line was lost)
		assertEquals(window, d.avg.tMessageBeta.getSaveData().first);
	}

	@Test
	public void anUnreadableGlobalSaveOffersToDeleteTheSaves() throws Exception {
		File save = new File(AvgDriver.storage(), "save");
		save.mkdirs();
		Files.write(new File(save, "global.save").toPath(), "broken".getBytes());
		AvgDriver d = AvgDriver.start(null);
		d.run(1000);
		assertTrue(rows(d).contains("システムセーブデータの読み込みに失敗しました"));
		assertTrue(d.dialog("実行"));
		d.run(300);
		// 実行 removes the whole save folder, not just global.save.
		assertFalse(save.exists());
		assertTrue(rows(d).contains("削除しました"));
	}
}
