package jp.garrerix.kotonoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.util.SparseArray;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Scripts from the script pack run through Avg, and the rules they rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ScriptTest {
	/**
	 * Both colors are opaque, so pixels read from a shot can be compared exactly.
	 */
	private static final int BG = 0xff323c50, CH = 0xffdc3c3c;

	/** Avg at the title over packs: script (name, lines, ...; Shift_JIS), img (bg01, ch01), se (se02). */
	private static AvgDriver title(String... scripts) throws Exception {
		Map<String, byte[]> script = new HashMap<String, byte[]>();
		// Arguments come in name/text pairs; an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < scripts.length; i += 2) script.put(scripts[i] + ".src", scripts[i + 1].getBytes(Charset.forName("Shift_JIS")));
		Map<String, byte[]> img = new HashMap<String, byte[]>();
		img.put("bg01.img", AvgDriver.png(800, 480, BG));
		img.put("ch01.img", AvgDriver.png(160, 240, CH));
		// gone.src is listed as not imported; it counts only when a script named gone is given.
		PackWriter.write(script, AvgDriver.storage(), "script", PackWriter.Version, Collections.singleton("gone.src"));
		PackWriter.write(img, AvgDriver.storage(), "img", PackWriter.Version, null);
		PackWriter.write(Collections.singletonMap("se02.snd", new byte[64]), AvgDriver.storage(), "se", PackWriter.Version, null);
		AvgDriver d = AvgDriver.start(null);
		assertTrue(d.runUntil(5000, () -> d.avg.getPhase() == TStatus.PTitleTick));
		return d;
	}

	/** The title's start2 item (page 1, behind extra) runs the pack script start2. */
	private static AvgDriver start2(String... scripts) throws Exception {
		AvgDriver d = title(scripts);
		d.run(300);
		// Opens the extra page and waits for it before tapping start2.
		d.tapCanvas(610, 340);
		d.run(1500);
		d.tapCanvas(610, 185);
		return d;
	}

	private static boolean message(AvgDriver d) {
		return d.runUntil(8000, () -> d.avg.tMessageBeta.isWait());
	}

	@Test
	public void aPackScriptShowsItsMessageLayerAndChoiceAndReturnsToTheTitle() throws Exception {
		AvgDriver d = start2("start2", String.join("\n",
				"#layer set bg bg01 0 0 1 1 0 255 0",
				"#layer show c1 ch01 0 0 1 1 0 255 10 fade sync",
				"#mes on",
				"【アオイ】こんにちは。",
				"*",
				"#select no yes",
				"いいえ",
				"はい",
				"#label no",
				"#title",
				"#label yes",
				"#mes clear",
				"はいを選んだ。",
				"",
				"#title"));
		assertTrue(message(d));
		assertEquals("こんにちは。", d.avg.tlog.getLastMessage());
		// the faded-in layer stands upright and opaque (show passed 255 as its rotation, 0 as opacity)
		assertEquals(CH, d.shot().getPixel(400, 200));
		assertEquals(BG, d.shot().getPixel(100, 100));

		d.tap(400, 240);
		assertTrue(d.runUntil(3000, () -> d.avg.getPhase() == TStatus.PSelectTick));
		assertEquals("いいえ\nはい", d.avg.tSelect.getCaptions());
		// Flag 0 takes the chosen index: はい is the second caption, so 1.
		d.tapCanvas(400, 210);
		assertTrue(message(d));
		assertEquals("はいを選んだ。", d.avg.tlog.getLastMessage());
		assertEquals(1, d.avg.localdata.flags.getLocalFlag(0));
		// the blank line ends the message and #title after it runs (the blank line was counted twice)
		d.tap(400, 240);
		assertTrue(d.runUntil(5000, () -> d.avg.getPhase() == TStatus.PTitleTick));
	}

	@Test
	public void expressionsKeepPrecedencePopBothOperandsAndCompareStrings() throws Exception {
		AvgDriver d = title();
		TScript s = d.avg.tScript;
		d.avg.localdata.flags.setLocalFlag(1, 5);
		assertEquals(14, s.getExpression("2+3*4"));
		assertEquals(20, s.getExpression("(2+3)*4"));
		assertEquals(3, s.getExpression("8-3-2"));
		assertEquals(-3, s.getExpression("-f1+2"));
		// 7%4 is 3, 3==3 gives 1, !0 gives 1, and 1&&1 gives 1.
		assertEquals(1, s.getExpression("7%4==3&&!0"));
		// binary '-' ranks with '+' (it ranked below '+' and the comparisons: 5 and 5)
		assertEquals(7, s.getExpression("10-4+1"));
		assertEquals(1, s.getExpression("f1-1>3"));
		// || and && pop both operands (one was left on the stack: 1 and 0)
		assertEquals(0, s.getExpression("0&&(1||1)"));
		assertEquals(1, s.getExpression("1||(0&&0)"));
		assertFalse(s.checkExpression("0&&(1||1)"));
		d.avg.localdata.flags.setLocalFlag("$f.name", "あおい");
		assertTrue(s.checkExpression("$f.name==あおい"));
		assertTrue(s.checkExpression("$f.name!=みどり"));
		assertFalse(s.checkExpression("$f.name==みどり"));
	}

	@Test
	public void labelsFilesCallAndReturnRunInOrder() throws Exception {
		AvgDriver d = start2(
				"start2", "#eval $f.t 1\n#goto skip\n#eval $f.t 9\n#label skip\n#call sub:go\n#eval $f.t $f.t*10+3\n#next c",
				"sub", "#eval $f.t 9\n#label go\n#eval $f.t $f.t*10+2\n#return",
				"c", "#if $f.t==123\n#eval $f.t $f.t*10+4\n#else\n#eval $f.t 9\n#endif\n#goto d:end",
				"d", "#eval $f.t 9\n#label end\n#eval $f.t $f.t*10+5\n#mes on\n終わり。\n*");
		assertTrue(message(d));
		assertEquals("12345", d.avg.localdata.flags.getLocalFlag("$f.t"));
	}

	@Test
	public void aGotoThatFindsNothingWaitsOnItsLine() throws Exception {
		AvgDriver d = start2("start2", "#goto nowhere\n#title");
		// the game runs on and says why (the failed jump ran itself again at once, for ever)
		assertTrue(d.runUntil(8000, () -> d.texts().contains("toast: file not found:script/nowhere.src")));
		// Counter 0 is the #goto line itself.
		assertEquals(0, d.avg.tScript.getScriptCounter());
	}

	@Test
	public void seExTrackMapBlackoutCameraShakeAndRubyAlign() throws Exception {
		AvgDriver d = start2("start2", String.join("\n",
				"#layer set bg bg01 0 0 1 1 0 255 0",
				"#se ex 1 se02 0",
				"#layer shake camera 0 12 60 60 0",
				"#map clean",
				"#map bg bg01",
				"#map set 0 ch01 100 100 1",
				"#map start 100 0",
				"#mes on",
				"[nowait][eruby text=\"あ\" str=\"漢字\" align=\"right\"][font size=",
				"*"));
		assertTrue(d.runUntil(5000, () -> d.avg.getPhase() == TStatus.PGeneralMapTick));
		// a looping SE on track 1 is kept in track 1's slot (it went to track 0's)
		assertEquals("se/se02.snd", d.avg.localdata.script.getSE(1));
		assertNull(d.avg.localdata.script.getSE(0));
		// the camera shakes sideways only (vertical and horizontal were swapped)
		assertEquals(0f, d.avg.tCanvasDelta.cameraOffsetY, 0f);
		assertEquals(12f, Math.abs(d.avg.tCanvasDelta.cameraOffsetX), 0f);

		d.run(300);
		// The map item ch01 (160×240) is placed at 100,100 and covers x 100–260 and y 100–340, so
		// 150,130 falls on it.
		d.tapCanvas(150, 130);
		assertTrue(message(d));
		// the choice blacks out the background (hide() had cleared the background name first)
		assertEquals(0xff000000, d.shot().getPixel(400, 100));
		// a tag cut off after its '=' is passed over (it threw), and the ruby stands over the right
		// end of its base (only l/c/r/e/left were recognised)
		Bitmap shot = d.shot();
		// Rows 356–390 hold the base text and rows 334–352 the ruby above it.
		int[] base = ink(shot, 356, 390), ruby = ink(shot, 334, 352);
		assertTrue(ruby[0] > (base[0] + base[1]) / 2 && ruby[1] >= base[1]);
	}

	@Test
	public void waitMarkShowsAtOnceAMapItemSetAgainTakesTapsAZeroStaffRollEnds() throws Exception {
		AvgDriver d = start2("start2", String.join("\n",
				"#mes on",
				"一つ目",
				"*",
				"#mes off",
				"#map clean",
				"#map set 0 ch01 100 100 1",
				"#map disabled 0",
				"#map set 0 ch01 100 100 1",
				"#map start 100 0",
				"#staff 0xffffffff 0",
				"#title"));
		assertTrue(message(d));
		d.run(30);
		// the key-wait mark is drawn as it shows (its first frame waited for the next frame step)
		SparseArray<?> windows = ReflectionHelpers.getField(d.avg.tMessageBeta, "window");
		Bitmap mark = ReflectionHelpers.getField(ReflectionHelpers.getField(windows.get(0), "viewWait"), "bitmap");
		// Compared with an all-blank bitmap of the same size and config, so any drawn pixel
		// passes.
		assertFalse(mark.sameAs(Bitmap.createBitmap(mark.getWidth(), mark.getHeight(), mark.getConfig())));

		d.tap(400, 240);
		assertTrue(d.runUntil(5000, () -> d.avg.getPhase() == TStatus.PGeneralMapTick));
		d.run(300);
		// an item set again after #map disabled takes a tap (its disabled mark stayed)
		d.tapCanvas(150, 130);
		assertTrue(d.runUntil(3000, () -> d.avg.getPhase() == TStatus.PStaffRollTick));
		// a staff roll of 0 ms stands at its end (its tick divided by zero); a long press ends it
		d.run(300);
		d.longpress(400, 240);
		assertTrue(d.runUntil(5000, () -> d.avg.getPhase() == TStatus.PTitleTick));
	}

	/** The leftmost and rightmost column with text (a bright pixel) between rows top and bottom. */
	private static int[] ink(Bitmap b, int top, int bottom) {
		// With no bright pixel in the band, left stays Integer.MAX_VALUE and right stays -1.
		int[] r = {Integer.MAX_VALUE, -1};
		for (int y = top; y < bottom; y++) {
			for (int x = 0; x < 400; x++) {
				// Reads the blue channel only, and only the left 400 columns.
				if ((b.getPixel(x, y) & 0xff) > 0xc0) {
					r[0] = Math.min(r[0], x);
					r[1] = Math.max(r[1], x);
				}
			}
		}
		return r;
	}

	@Test
	public void moviesThePlayerCannotShowLetTheGameGoOn() throws Exception {
		AvgDriver d = start2("start2", "#mes on\nはじめ。\n*\n#movie mv\n#movie2 start mv2 loop\n動画のあと。\n*\n二つ目。\n*");
		assertTrue(message(d));
		// mv: a file the player cannot read; mv2: a movie whose player reports no picture size
		for (String m : new String[] {"mv.dat", "mv2.dat"}) Files.write(new File(AvgDriver.storage(), m).toPath(), new byte[16]);
		ShadowMediaPlayer.addException(DataSource.toDataSource(AvgDriver.storage().getPath() + "/mv.dat"), new IOException("broken"));
		ShadowMediaPlayer.setCreateListener(null);
		d.tap(400, 240);
		d.run(300);
		// the unreadable movie ends (its view waited for playback forever)
		assertTrue(message(d));
		assertEquals("動画のあと。", d.avg.tlog.getLastMessage());
		// the app left and resumed: mv2 reloads once (the next tick read the used-up restart state)
		d.controller.pause().resume();
		d.run(500);
		d.tap(400, 240);
		d.run(300);
		assertTrue(message(d));
		assertEquals("二つ目。", d.avg.tlog.getLastMessage());
	}

	@Test
	public void quakeStoppedLeavesNoOffset() {
		TQuake q = new TQuake();
		q.set(8, 8, 40, 0, 0);
		long t = 0;
		// Steps 40 ms at a time until the first nonzero offset; if get never returns one, this
		// loop does not end.
		do t += 40; while (q.get(t).x == 0 && q.get(t).y == 0);
		q.clear();
		// the last offset stayed and the layer stayed displaced
		assertEquals(0, q.get(t + 40).x);
		assertEquals(0, q.get(t + 40).y);
	}

	@Test
	public void scriptTextIsReadFromTheResourceFirstThenTheScriptPack() throws Exception {
		AvgDriver d = title("start", "#title", "tale", "【アオイ】一行目\r\n二行目\n", "gone", "#title");
		// Both \r\n and \n end a line, and the final newline leaves no empty last line.
		assertEquals(Arrays.asList("【アオイ】一行目", "二行目"), d.avg.tstorage.loadScript("script/tale.src"));
		// start is taken from the resource, whose first line differs from the pack's "#title".
		assertEquals(";non encode", d.avg.tstorage.loadScript("script/start.src").get(0));
		// gone is in the pack but listed as not imported, so it reads as absent, just like a
		// missing name.
		assertNull(d.avg.tstorage.loadScript("script/gone.src"));
		assertNull(d.avg.tstorage.loadScript("script/none.src"));
	}
}
