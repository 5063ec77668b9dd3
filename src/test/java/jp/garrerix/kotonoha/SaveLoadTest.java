package jp.garrerix.kotonoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** Job 5: the save/load screen and the data it keeps, through Avg. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveLoadTest {
	static final String Script = "#mes on\n#savetitle 第1話:出会い\n#bgm b1\n#layer set ch black 100 50 1 1 0 255 1\n#savepoint\n"
			+ "一つ目\n*\n#bgm b2\n#layer set ch title 0 0 1 1 0 255 1\n二つ目\n*\n#title\n";

	/** The game (script t, BGMs b1 and b2) in storage; Avg started, its title shown. */
	static AvgDriver start() throws Exception {
		File s = AvgDriver.storage();
		PackWriter.write(Collections.singletonMap("t.src", Script.getBytes("SJIS")), s, "script", PackWriter.Version, null);
		for (String b : new String[] {"title", "b1", "b2"}) Files.write(new File(s, b + ".snd").toPath(), new byte[16]);
		return title(AvgDriver.start(null));
	}

	static AvgDriver title(AvgDriver d) {
		assertTrue(d.runUntil(5000, () -> d.avg.getPhase() == 6 && !d.avg.ttitlemenu.isBusy()));
		d.run(200);
		return d;
	}

	/** Taps a title item (TTitleMenu.MenuStart...). */
	static void item(AvgDriver d, int index) {
		TTitleMenu.TMenu item = ((TTitleMenu.TMenu[])ReflectionHelpers.getField(d.avg.ttitlemenu, "items"))[index];
		d.tapCanvas(item.getX() + 4, item.getY() + 4);
	}

	/** Title START, with t as the startup script, to its first message. */
	static void play(AvgDriver d) {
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

	static String state(Avg avg) {
		return avg.tScript.getScriptCounter() + " " + avg.tMessageBeta.getSaveData().second + " " + avg.tmediaplayer.getFilenamePlayingBGM() + " "
				+ avg.tmediaplayer.isPlayingBGM() + " " + avg.tCanvasDelta.layerMap.get("ch").getParam();
	}

	@Test
	public void aGameSavedInASlotIsResumedFromContinueAfterARestart() throws Exception {
		AvgDriver d = start();
		play(d);
		String saved = state(d.avg);
		d.menu("セーブ");
		d.run(1000);
		d.tap(400, 133);	// DATA01
		d.run(500);
		d.key(KeyEvent.KEYCODE_BACK);
		d.run(1000);
		next(d);	// BGM b2, the other layer

		d = title(d.restart());
		item(d, TTitleMenu.MenuContinue);
		d.run(1000);
		d.tap(400, 133);
		AvgDriver e = d;
		assertTrue(d.runUntil(5000, () -> e.avg.getPhase() == 46 && e.avg.tMessageBeta.isWait()));
		assertEquals(saved, state(d.avg));
		assertEquals("第1話:出会い", d.avg.localdata.script.getSaveTitle());

		next(d);	// #bgm b2 after the load: a pause and resume keep b2
		d.controller.pause().resume();
		d.run(500);
		assertEquals("b2.snd", d.avg.tmediaplayer.getFilenamePlayingBGM());
	}
}
