/*
 * Drives the config screen, opened from the title menu, through an AvgDriver. row finds a list row
 * by its caption, and tap and slide press a view at a fraction of its width and then let the
 * driver run. The one test moves sliders and a toggle and checks the values in the GlobalData
 * environment and in the media player. It then restarts to see that the values are kept, resets
 * them to defaults through the confirmation dialog, and sets the game-clear flag to reach two more
 * rows that write global flags.
 */
package jp.garrerix.kotonoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The config screen, from the title, through Avg. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ConfigTest {
	/** The config row captioned caption, scrolled wholly into view. */
	static ViewGroup row(AvgDriver d, String caption) {
		// The list is read by reflection; each position is selected in turn and the driver is run
		// for 50 ms, so the list lays out its children before they are searched.
		ListView list = ReflectionHelpers.getField(d.avg.tconfig, "listView");
		for (int i = 0; i < list.getCount(); i++) {
			list.setSelection(i);
			d.run(50);
			for (int c = 0; c < list.getChildCount(); c++) {
				View v = list.getChildAt(c);
				// Only a child whose bottom lies within the list counts, so a tap at its vertical
				// middle lands on the row; the first match is returned.
				if (v.getBottom() <= list.getHeight() && AvgDriver.find(v, caption, TextView.class) != null) return (ViewGroup)v;
			}
		}
		throw new AssertionError("no row " + caption);
	}

	/** Taps a view at a fraction of its width. */
	static void tap(AvgDriver d, View v, float x) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Window coordinates: x is the given fraction of the width from the left edge and y is the
		// vertical centre, so a 400 px bar tapped at 0.2 is hit 80 px in.
		d.tap(at[0] + (int)(v.getWidth() * x), at[1] + v.getHeight() / 2);
		d.run(300);
	}

	/** Taps the slider of a row at a fraction of its width; returns the value it shows. */
	static int slide(AvgDriver d, String caption, float x) {
		SeekBar bar = AvgDriver.find(row(d, caption), null, SeekBar.class);
		tap(d, bar, x);
		// The progress is read after the tap, so it is the value the bar moved to.
		return bar.getProgress();
	}

	@Test
	public void rowsChangeTheirSettingsWhichSurviveARestartUntilReset() throws Exception {
		AvgDriver d = SaveLoadTest.start();
		GlobalData.Environment env = d.avg.globaldata.environment;
		SaveLoadTest.item(d, TTitleMenu.MenuConfig);
		d.run(1000);
		// The stored speed is 100 minus the slider progress, so a progress of 20 is expected as
		// speed 80.
		int speed = 100 - slide(d, "メッセージ速度", 0.2f);
		assertEquals(speed, env.getMessageSpeed());
		tap(d, row(d, "スキップモード"), 0.5f);
		int bgm = slide(d, "BGM音量", 0.2f);
		int se = slide(d, "効果音音量", 0.9f);
		assertEquals(bgm, env.getBGMVolume());
		// Element 0 of the player's mediaStatus must carry the same volume, which shows that the
		// slider reaches the running player and not only the saved setting.
		assertEquals(bgm, (int)ReflectionHelpers.getField(((Object[])ReflectionHelpers.getField(d.avg.tmediaplayer, "mediaStatus"))[0], "volume"));
		assertEquals(se, env.getSEVolume());
		// Voice volume was not touched and keeps its default of 50.
		assertEquals(50, env.getVoiceVolume());
		d.key(KeyEvent.KEYCODE_BACK);
		d.run(1000);

		// restart gives a new Avg, so the environment is read again before the kept values are
		// checked.
		d = SaveLoadTest.title(d.restart());
		env = d.avg.globaldata.environment;
		assertTrue(env.getSkipMode());
		assertEquals(bgm, env.getBGMVolume());
		assertEquals(se, env.getSEVolume());
		assertEquals(speed, env.getMessageSpeed());

		SaveLoadTest.item(d, TTitleMenu.MenuConfig);
		d.run(1000);
		tap(d, row(d, "初期設定に戻す"), 0.5f);
		assertTrue(d.dialog("はい"));
		d.run(300);
		// env is read again after the confirmation, because the reset is expected to change the
		// same environment object.
		assertFalse(env.getSkipMode());
		assertEquals(50, env.getBGMVolume());
		assertEquals(50, env.getMessageSpeed());
		d.key(KeyEvent.KEYCODE_BACK);
		d.run(1000);

		// once the game is cleared: the translation and ruby rows
		d.avg.globaldata.flags.setGlobalFlag("$sf.gameclear", "1");
		SaveLoadTest.item(d, TTitleMenu.MenuConfig);
		d.run(1000);
		tap(d, row(d, "訳文表示"), 0.5f);
		tap(d, row(d, "ルビ表示"), 0.5f);
		// Toggling each row once sets its global flag to "1".
		assertEquals("1", d.avg.globaldata.flags.getGlobalFlag("$sf.trans"));
		assertEquals("1", d.avg.globaldata.flags.getGlobalFlag("$sf.perfekto"));
	}
}
