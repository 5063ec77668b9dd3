package jp.garrerix.kotonoha;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;
import android.widget.TextView;

import java.net.URI;

import jp.garrerix.server.TwitterServer;
import jp.garrerix.twit.TwitterUtils;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowToast;

/** Twitter (login, post with a screenshot, logout) against the stand-in, and its error messages. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class TwitterTest {
	private static TwitterServer server;
	private AvgDriver d;

	/**
	 * On the port the test run's twitter4j properties name (pom.xml): twitter4j reads them once per
	 * JVM (RequestToken's authorize URL), maybe before this class runs. Run alone: a free port.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		String base = System.getProperty("twitter4j.restBaseURL");
		server = new TwitterServer(base == null ? 0 : URI.create(base).getPort());
		server.properties().forEach(System::setProperty);
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	@Before
	public void start() {
		d = AvgDriver.start(null);
		assertTrue(d.runUntil(5000, () -> d.avg.getPhase() == TStatus.PTitleTick));	// title
		d.run(200);
		d.tapCanvas(604, 24);	// start (listtitle): the options menu's twitter item works in the game
		assertTrue(d.runUntil(5000, () -> d.avg.tMessageBeta.isWait()));
	}

	@Test
	public void logsInPostsWithAScreenshotAndLogsOut() {
		login();
		assertEquals(" " + TwitterServer.NAME, ((TextView)d.avg.findViewById(TTwitterView.USERNAME_ID)).getText().toString());
		click(TTwitterView.SCREENSHOT_ID);
		tweet("テスト");
		assertTrue(d.runUntil(10000, () -> !d.avg.tTwitterView.getVisible()));
		assertEquals("ツイートが完了しました ！", toast());
		TwitterServer.Posted p = server.posted.get(server.posted.size() - 1);
		assertEquals("テスト #ノベルエンジン http://localhost/", p.text);
		assertEquals(0xff, p.media[0] & 0xff);	// the JPEG TScreenShot wrote
		assertEquals(0xd8, p.media[1] & 0xff);

		// a screenshot attached then removed is neither sent nor deleted again at the close, though
		// one taken meanwhile (the menus' screenshot item) has its freed name
		assertTrue(d.menu("twitterでつぶやく"));
		assertTrue(d.runUntil(10000, () -> d.avg.findViewById(TTwitterView.LOGOUTBUTTON_ID) != null));
		click(TTwitterView.SCREENSHOT_ID);
		click(TTwitterView.SCREENSHOT_ID);
		String kept = d.avg.tScreenShot.get();
		tweet("画像なし");
		assertTrue(d.runUntil(10000, () -> !d.avg.tTwitterView.getVisible()));
		assertNull(server.posted.get(server.posted.size() - 1).media);
		assertTrue(d.avg.tstorage.checkFile(kept));

		assertTrue(d.menu("twitterでつぶやく"));
		assertTrue(d.runUntil(10000, () -> d.avg.findViewById(TTwitterView.LOGOUTBUTTON_ID) != null));
		click(TTwitterView.LOGOUTBUTTON_ID);
		assertTrue(d.runUntil(10000, () -> !d.avg.tTwitterView.getVisible()));
		assertFalse(TwitterUtils.hasAccessToken(d.avg));
		assertArrayEquals(new String[3], TwitterUtils.getUserInfo(d.avg));
	}

	@Test
	public void errorCodesShowTheirMessages() {
		assertTrue(d.menu("twitterでつぶやく"));
		d.run(500);
		tweet("");
		assertEquals("tweetするテキストを入力してください。", toast());
		tweet("a");
		assertEquals("投稿するにはtwitterにログインする必要があります。", toast());
		login();
		tweet("b");
		assertTrue(d.runUntil(10000, () -> !d.avg.tTwitterView.getVisible()));
		assertTrue(d.menu("twitterでつぶやく"));
		d.run(500);
		tweet("b");
		assertEquals("ツイートが重複しています。", toast());
		tweet("c".repeat(140));	// + " #ノベルエンジン"
		assertEquals("文字数オーバーです。", toast());
	}

	/** A login left in the browser: its wait ends when the view closes; reopened, the login works. */
	@Test
	public void anAbandonedLoginWaitEndsWithTheView() {
		server.approve = false;
		try {
			assertTrue(d.menu("twitterでつぶやく"));
			d.run(500);
			click(TTwitterView.LOGINBUTTON_ID);
			assertTrue(d.runUntil(10000, () -> "認証に失敗しました。".equals(toast())));
			click(TTwitterView.BACKBUTTON_ID);
			assertTrue(d.runUntil(5000, () -> "ログインをキャンセルしました。".equals(toast())));
		} finally {
			server.approve = true;
		}
		login();
	}

	/** Opens the Twitter view from the options menu and logs in through TwitterOauth and the browser. */
	private void login() {
		if (!d.avg.tTwitterView.getVisible()) assertTrue(d.menu("twitterでつぶやく"));
		d.run(500);
		click(TTwitterView.LOGINBUTTON_ID);
		assertTrue(d.runUntil(10000, () -> d.avg.findViewById(TTwitterView.USERNAME_ID) != null));
	}

	private void tweet(String comment) {
		((EditText)d.avg.findViewById(TTwitterView.EDIT_TEXT_ID)).setText(comment);
		int toasts = ShadowToast.shownToastCount();
		click(TTwitterView.TWEETBUTTON_ID);
		assertTrue(d.runUntil(10000, () -> ShadowToast.shownToastCount() > toasts));
	}

	private String toast() {
		return ShadowToast.getTextOfLatestToast();
	}

	private void click(int id) {
		assertTrue(d.avg.findViewById(id).performClick());
		d.run(100);
	}
}
