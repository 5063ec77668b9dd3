package jp.garrerix.kotonoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.util.ReflectionHelpers;

/** The start, and the way from the title into the startup script and back. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {
	private static AvgDriver title() {
		AvgDriver d = AvgDriver.start(null);
		assertTrue(d.runUntil(5000, () -> d.avg.getPhase() == TStatus.PTitleTick));
		d.run(200);
		return d;
	}

	private static TTitleMenu.TMenu start(AvgDriver d) {
		return ((TTitleMenu.TMenu[])ReflectionHelpers.getField(d.avg.ttitlemenu, "items"))[TTitleMenu.MenuStart];
	}

	@Test
	public void startReachesTheTitleScreenWithItsItemsDrawn() {
		AvgDriver d = title();
		TTitleMenu.TMenu start = start(d);
		assertTrue(start.getVisible());	// its image loaded
		// drawn: 4 px inside the item differs from 4 px left of it (the title background)
		TScreenStatus s = d.avg.tScreenStatus;
		Bitmap shot = d.shot();
		int y = s.top + (int)((start.getY() + 4) * s.magnification);
		assertNotEquals(shot.getPixel(s.left + (int)((start.getX() - 4) * s.magnification), y),
				shot.getPixel(s.left + (int)((start.getX() + 4) * s.magnification), y));
	}

	@Test
	public void startShowsTheFirstMessageAChoiceContinuesAndTitleReturns() {
		AvgDriver d = title();
		d.tapCanvas(start(d).getX() + 4, start(d).getY() + 4);
		assertTrue(d.runUntil(5000, () -> d.avg.tMessageBeta.isWait()));
		assertEquals("ノベルエンジンの世界へようこそ。", d.avg.tlog.getLastMessage());

		d.tap(400, 300);
		assertTrue(d.runUntil(2000, () -> d.avg.getPhase() == TStatus.PSelectTick));
		d.tapCanvas(d.avg.tScreenStatus.canvasWidth / 2, 90);	// the first choice, はい
		assertTrue(d.runUntil(3000, () -> d.avg.tMessageBeta.isWait()));
		assertEquals("ようこそ。", d.avg.tlog.getLastMessage());

		d.tap(400, 300);
		assertTrue(d.runUntil(5000, () -> d.avg.getPhase() == TStatus.PTitleTick));
	}
}
