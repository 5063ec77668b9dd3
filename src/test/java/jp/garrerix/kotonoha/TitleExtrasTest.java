package jp.garrerix.kotonoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.KeyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The title's extras: CG gallery, music room and scene replay, each opened from the title and
 * closed back to it; then which entries are locked, and the screens' busy/idle rule.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TitleExtrasTest {
	private static final int Red = Color.rgb(200, 40, 40), Green = Color.rgb(40, 160, 40);
	private AvgDriver d;

	@Before
	public void start() throws Exception {
		File storage = AvgDriver.storage();
		Map<String, byte[]> img = new HashMap<String, byte[]>();
		img.put("ev01.img", AvgDriver.png(800, 480, Red));
		img.put("ev02.img", AvgDriver.png(800, 480, Green));
		img.put("ev03.img", AvgDriver.png(800, 480, Color.BLUE));
		PackWriter.write(img, storage, "img", PackWriter.Version, null);
		// START 2 of the title's page 1, replayed by the first entry of both memory lists
		Map<String, byte[]> script = new HashMap<String, byte[]>();
		script.put("start2.src", ("#mes on\n#layer set bg ev01 0 0 1 1 0 255 0\n#setmemory 0\n#set s0 1\n"
				+ "第一話。\n*\n#endmemory\n#title\n").getBytes("Shift_JIS"));
		PackWriter.write(script, storage, "script", PackWriter.Version, null);
		for (String bgm : new String[] {"title.snd", "bgm01.snd"}) {
			new FileOutputStream(new File(storage, bgm)).close();
		}
		d = AvgDriver.start(null);
		title();
	}

	private void title() {
		assertTrue(d.runUntil(5000, () -> d.avg.getPhase() == TStatus.PTitleTick && !d.avg.ttitlemenu.isBusy()));
		d.run(500);
	}

	private int middle() {
		return d.shot().getPixel(400, 240);
	}

	private void close() {
		d.tap(400, 455);	// the close bar's button
		d.run(500);
	}

	@Test
	public void cgGalleryShowsTheUnlockedCgsOfAnAlbum() {
		d.avg.globaldata.flags.setAlbumFlag(d.avg.albumdata.getAlbumGlobalIndex("ev01"), true);
		d.avg.globaldata.flags.setAlbumFlag(d.avg.albumdata.getAlbumGlobalIndex("ev02"), true);
		d.tapCanvas(640, 144);	// CG
		d.run(500);
		assertTrue(d.tapText("アルバム 1  2 / 2"));
		assertEquals(Red, middle());
		d.tap(400, 240);
		d.run(500);
		assertEquals(Green, middle());
		d.tap(400, 240);
		d.run(500);
		assertTrue(d.avg.tcgmode.getVisible());
		assertTrue(AvgDriver.find(d.avg.getWindow().getDecorView(), "アルバム 1  2 / 2") != null);
		close();
		assertFalse(d.avg.tcgmode.getVisible());
		assertFalse(d.avg.ttitlemenu.isBusy());
	}

	@Test
	public void musicRoomPlaysATrackAndTheTitleMusicComesBack() {
		d.tapCanvas(640, 352);	// EXTRA
		d.run(300);
		d.tapCanvas(640, 92);	// GALLERY
		d.run(300);
		d.tapCanvas(640, 40);	// MUSIC
		d.run(500);
		assertTrue(d.tapText("日常"));
		d.run(1500);	// the title music fades out first
		assertEquals("bgm01.snd", d.avg.tmediaplayer.getFilenamePlayingBGM());
		assertTrue(d.avg.tmediaplayer.isPlayingBGM());
		close();
		d.run(500);
		assertFalse(d.avg.tbgmmode.getVisibility());
		assertEquals("title.snd", d.avg.tmediaplayer.getFilenamePlayingBGM());
	}

	@Test
	public void replayedSceneReturnsToItsList() {
		d.avg.globaldata.flags.setMemoryFlag(0, true);
		d.tapCanvas(640, 196);	// MEMORY
		d.run(500);
		assertTrue(d.tapText("はじまり"));
		assertTrue(d.runUntil(3000, () -> d.avg.getPhase() == TStatus.PScriptTick));
		assertTrue(d.avg.isMemorymodeFlag());
		// the scene's message, then #endmemory
		assertTrue(d.runUntil(5000, () -> {
			d.tap(400, 240);
			return d.avg.getPhase() == TStatus.PTitleTick && d.avg.tmemorymode.getVisibility();
		}));
		assertFalse(d.avg.isMemorymodeFlag());
		d.run(500);
		close();
		assertFalse(d.avg.tmemorymode.getVisibility());
		assertFalse(d.avg.ttitlemenu.isBusy());
	}

	@Test
	public void entriesUnlockAsTheGameIsPlayed() {
		d.tapCanvas(640, 352);	// EXTRA
		d.run(300);
		d.tapCanvas(640, 196);	// START 2: shows ev01, #setmemory 0, sets s0
		assertTrue(d.runUntil(3000, () -> d.avg.getPhase() == TStatus.PScriptTick));
		assertTrue(d.runUntil(5000, () -> {
			d.tap(400, 240);
			return d.avg.getPhase() == TStatus.PTitleTick;
		}));
		title();
		d.tapCanvas(640, 144);	// CG: ev01 of album 1 seen, album 2 not
		d.run(500);
		assertTrue(AvgDriver.find(d.avg.getWindow().getDecorView(), "アルバム 1  1 / 2") != null);
		assertTrue(d.tapText("？"));	// album 2's ev03 is not shown
		assertNotEquals(Color.BLUE, middle());
		close();
		d.tapCanvas(640, 196);	// MEMORY: entry 0 by memory flag, entry 1 locked
		d.run(500);
		assertTrue(AvgDriver.find(d.avg.getWindow().getDecorView(), "はじまり") != null);
		assertTrue(d.tapText("？"));
		assertEquals(TStatus.PTitleTick, d.avg.getPhase());
		close();
		d.tapCanvas(640, 352);	// EXTRA, MEMORY 2: entry 0 by global flag s0
		d.run(300);
		d.tapCanvas(640, 40);
		d.run(500);
		assertTrue(AvgDriver.find(d.avg.getWindow().getDecorView(), "はじまり") != null);
		assertTrue(AvgDriver.find(d.avg.getWindow().getDecorView(), "？") != null);
	}

	@Test
	public void screensAreIdleAgainOnceClosed() {
		d.tapCanvas(640, 144);	// CG
		d.run(100);
		assertTrue(d.avg.tcgmode.isBusy());
		d.run(400);
		d.key(KeyEvent.KEYCODE_BACK);
		d.run(500);
		assertFalse(d.avg.tcgmode.isBusy());
		assertFalse(d.avg.tcgmode.getVisible());
		d.tapCanvas(640, 352);	// EXTRA, GALLERY, MUSIC
		d.run(300);
		d.tapCanvas(640, 92);
		d.run(300);
		d.tapCanvas(640, 40);
		d.run(500);
		assertTrue(d.avg.tbgmmode.isBusy());
		d.key(KeyEvent.KEYCODE_BACK);
		d.run(500);
		assertFalse(d.avg.tbgmmode.isBusy());
		assertFalse(d.avg.ttitlemenu.isBusy());
	}
}
