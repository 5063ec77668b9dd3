/*
 * Each test runs Avg to its title and goes either through the title's site item and upgrade
 * dialog, or through a script with #buycheck. It then checks the child activity, the bought state,
 * the saved preferences and the site flag. IabHelper.setPaid sets the billing outcome, and the
 * @After method resets it so that one test's paid state does not carry into the next.
 */
package jp.garrerix.kotonoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.KeyEvent;

import java.util.Collections;

import jp.garrerix.util.IabHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The purchase from the title and #buycheck, through Avg and AppBillingActivity. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
	@After
	public void unpaid() {
		IabHelper.setPaid(false);
	}

	private static AvgDriver title() {
		AvgDriver d = AvgDriver.start(null);
		d.run(3000);
		return d;
	}

	private static boolean siteShown(AvgDriver d) {
		// The site item's visibility is read from the global title-menu flags.
		return d.avg.globaldata.flags.getTitleMenuFlag(TTitleMenu.MenuSite);
	}

	/** Title "site" -> "アップグレードする" -> AppBillingActivity. */
	private static void upgrade(AvgDriver d) {
		d.tapCanvas(660, 300);
		d.run(300);
		assertTrue(d.dialog("アップグレードする"));
		d.run(300);
	}

	@Test
	public void unpaidStaysTrialAndBackReturnsToTheGame() {
		AvgDriver d = title();
		upgrade(d);
		// Unpaid, the upgrade opens AppBillingActivity as the driver's child.
		assertTrue(d.child.get() instanceof AppBillingActivity);
		d.key(KeyEvent.KEYCODE_BACK);
		d.run(300);
		// Back closes the child, and the game stays a trial with the site item still shown.
		assertNull(d.child);
		assertFalse(d.avg.authentication.bought);
		assertTrue(siteShown(d));
		d.tapCanvas(660, 40);
		assertTrue(d.runUntil(3000, () -> d.avg.getPhase() >= 40));
	}

	@Test
	public void paidUnlocksSavesAndStartsTheFullDownload() {
		AvgDriver d = title();
		boolean[] full = {false};
		// The replacement only records the flag that start receives, so no download runs.
		d.avg.tDownloadFiles2 = new TDownloadFiles2(d.avg) {
			@Override
			public void start(boolean f) {
				full[0] = f;
			}
		};
		IabHelper.setPaid(true);
		upgrade(d);
		// Paid, no billing child is left open, and an OK dialog confirms the purchase.
		assertNull(d.child);
		assertTrue(d.dialog("OK"));
		d.run(100);
		// The purchase is saved under Bought in the Authentication preferences, and the site item
		// is hidden.
		assertTrue(d.avg.getSharedPreferences("Authentication", Activity.MODE_PRIVATE).getBoolean("Bought", false));
		assertFalse(siteShown(d));
		assertTrue(full[0]);
	}

	@Test
	public void buycheckUnpaidGoesOnInTrial() throws Exception {
		String script = ";non encode\n#buycheck x android\n#set f1 b\n#set f2 1\nおわり\n*\n";
		PackWriter.write(Collections.singletonMap("buy.src", script.getBytes("SJIS")), AvgDriver.storage(), "script", PackWriter.Version, null);
		AvgDriver d = title();
		d.avg.settings.startupScript = "buy";
		d.tapCanvas(660, 40);
		// Unpaid, #buycheck falls through: #set f1 b is not taken, f1 stays 0, and the script goes
		// on to set f2 to 1.
		assertTrue(d.runUntil(3000, () -> d.avg.localdata.flags.getLocalFlag(2) == 1));
		assertEquals(0, d.avg.localdata.flags.getLocalFlag(1));
		assertEquals(46, d.avg.getPhase());
		// A check activity was still started, with "check" in its Auth extra, but it is not kept
		// as the driver's child.
		assertEquals("check", shadowOf(d.avg).getNextStartedActivity().getStringExtra("Auth"));
		assertNull(d.child);
	}
}
