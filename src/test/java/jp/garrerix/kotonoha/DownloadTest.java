/*
 * Runs Avg against a local GameServer that serves a temporary folder, with a _config file in
 * device storage that points the game at that server or at a loopback port where nothing answers.
 * pack writes the same pack to both sides and marks chosen entries as not imported on the device,
 * so the game has to fetch them. until polls the driver and also sleeps, because transfers run on
 * their own threads in real time. The tests cover fetching on load, the version check, fetching
 * and playing a movie, and three failures: server down, the user stopping a silent fetch, and a
 * failed start-up download.
 */
package jp.garrerix.kotonoha;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.SurfaceHolder;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import jp.garrerix.server.GameServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** THttp and TDownloadFiles2 against the game-server stand-in, joined through Avg. */
@RunWith(RobolectricTestRunner.class)
public class DownloadTest {
	/**
	 * The server's files live in a fresh temporary folder for each test.
	 */
	@Rule public TemporaryFolder tmp = new TemporaryFolder();
	private GameServer server;
	private File served;
	private File storage;
	/**
	 * Holds the accepting-but-silent socket open during the test so tearDown can close it.
	 */
	private ServerSocket silent;

	@Before
	public void setUp() throws Exception {
		served = tmp.newFolder("server");
		server = new GameServer(served, 0);
		storage = AvgDriver.storage();
		// Every test starts pointed at the live server; failure tests overwrite _config before Avg
		// starts.
		config(server.getURL());
	}

	@After
	public void tearDown() {
		server.stop();
		try {
			if (silent != null) silent.close();
		} catch (Exception e) {
		}
	}

	private void config(String url) throws Exception {
		storage.mkdirs();
		// _config holds one ASCII line, url=<url>.
		Files.write(new File(storage, "_config").toPath(), ("url=" + url + "\n").getBytes(StandardCharsets.US_ASCII));
	}

	/** A loopback URL where nothing answers: closed (server down) or accepting but silent. */
	private String deadURL(boolean silent) throws Exception {
		// Bound to loopback with a backlog of 1 on a port the system picks.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		// A closed port refuses connections; a kept socket accepts them but never answers, so a
		// fetch stays busy until it is stopped.
		if (silent) this.silent = socket;
		else socket.close();
		return "http://127.0.0.1:" + socket.getLocalPort() + "/";
	}

	/** The same pack on the server (all imported) and on the device (entries in off not imported). */
	private void pack(String name, Map<String, byte[]> entries, String... off) throws Exception {
		// A null exclusion list leaves every entry imported on the server side.
		PackWriter.write(entries, served, name, PackWriter.Version, null);
		PackWriter.write(entries, storage, name, PackWriter.Version, Arrays.asList(off));
	}

	private static Map<String, byte[]> entry(String name, String text) {
		return Collections.singletonMap(name, text.getBytes(StandardCharsets.US_ASCII));
	}

	/** Runs Avg until c holds (at most 20 s of its clock), letting the transfer threads work in real time. */
	private static boolean until(AvgDriver d, BooleanSupplier c) throws Exception {
		// At most 2000 rounds of 10 ms give 20 s of Avg clock; the 3 ms sleep lets the transfer
		// threads make progress.
		for (int i = 0; i < 2000 && !c.getAsBoolean(); i++) {
			d.run(10);
			Thread.sleep(3);
		}
		// The condition is checked once more after the loop, and a timeout returns false so
		// callers can assert on it.
		return c.getAsBoolean();
	}

	/** Starts Avg and runs it to the title screen, past its first-start download check. */
	private static AvgDriver title() throws Exception {
		AvgDriver d = AvgDriver.start(null);
		// The title phase alone is not enough: the start-up download must also be idle.
		until(d, () -> d.avg.getPhase() == TStatus.PTitleTick && !d.avg.tDownloadFiles2.isBusy());
		d.run(2000);	// the title fades in
		return d;
	}

	/** Slot 1: a save resuming "start", listing its image in [image] (the fetch list on load). */
	private static void save(AvgDriver d, String image) throws Exception {
		// The image is named both in [image] and in the bg layer, so the load has to fetch it
		// before the script resumes.
		String text = "[script]\nStatus:start,start,4\n[image]\nFileName:" + image + "\n[order]\nKeys:bg,\n[layer]\n"
				+ "bg:'" + image + "',null,null,0,0,0,0,1.0,1.0,0,255,0,0,false,true,true,false,true,\n[flag]\n";
		byte[] imei = d.avg.settings.imeienc.getBytes();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(new byte[] {0x0a, (byte)imei.length, 0, 0, 0, 0, 0});	// plain (encode byte 0x0a)
		out.write(imei);
		out.write(0x0a);
		out.write(text.getBytes(StandardCharsets.US_ASCII));
		// The save folder may not exist yet in fresh storage.
		new File(AvgDriver.storage(), "save").mkdirs();
		Files.write(new File(AvgDriver.storage(), "save/data01.save").toPath(), out.toByteArray());
	}

	/** Title "continue", then slot 1 of the load screen. */
	private static void load(AvgDriver d) throws Exception {
		d.tapCanvas(680, 90);
		assertTrue(until(d, () -> {
			ListView list = AvgDriver.find(d.avg.frameLayout, null, ListView.class);
			// Waits until the load list has slot 1 at position 1 and that slot is enabled.
			return list != null && list.getCount() > 1 && list.getAdapter().isEnabled(1);
		}));
		d.run(1000);	// the list slides in
		AvgDriver.find(d.avg.frameLayout, null, ListView.class).performItemClick(null, 1, 1);
	}

	@Test
	public void loadFetchesImageNotImported() throws Exception {
		// A real PNG is used so that loadImage can decode the fetched entry.
		byte[] png = Files.readAllBytes(new File("src/main/res/drawable-nodpi/white.png").toPath());
		pack("img", Collections.singletonMap("bg01.img", png), "bg01.img");
		AvgDriver d = title();
		save(d, "img/bg01.img");
		load(d);
		assertTrue(until(d, () -> d.avg.getPhase() == TStatus.PScriptTick));
		// The entry was marked not imported on the device, so FileExists here means the load
		// fetched it.
		assertEquals(TStorage.FileExists, d.avg.tstorage.isFileExistsPack("img/bg01.img"));
		assertNotNull(d.avg.tstorage.loadImage("img/bg01.img", false));
	}

	@Test
	public void versionCheckFetchesChangedPack() throws Exception {
		// The device holds version 0100 with a.src; the server holds 0200 with a.src changed and
		// b.src added.
		PackWriter.write(entry("a.src", "old"), storage, "script", "0100", null);
		Map<String, byte[]> changed = new HashMap<String, byte[]>(entry("a.src", "new"));
		changed.put("b.src", "added".getBytes(StandardCharsets.US_ASCII));
		PackWriter.write(changed, served, "script", "0200", null);
		AvgDriver d = title();
		assertTrue(d.menu("バージョンチェック"));
		assertTrue(until(d, () -> !d.avg.tDownloadFiles2.isBusy()));
		// A result of 0 marks a finished check; the failure test expects 1.
		assertEquals(0, d.avg.tDownloadFiles2.getResult());
		assertEquals("0200", d.avg.tstorage.getVersionPack("script/b.src"));
		assertEquals("[added]", d.avg.tstorage.loadText("script/b.src").toString());
		assertEquals(TData.DownloadedFilesComplete, d.avg.globaldata.environment.getDownloadedFiles());
	}

	/** The script is fetched too: phase 47 asks THttp for a script its pack lists as not imported. */
	@Test
	public void movieFetchedAndPlayed() throws Exception {
		pack("script", entry("mv.src", "#movie mv\n#title\n"), "mv.src");
		// The movie data is a plain file at the server root, not inside a pack, and must arrive in
		// storage.
		Files.write(new File(served, "mv.dat").toPath(), "movie".getBytes(StandardCharsets.US_ASCII));
		AvgDriver d = title();
		d.avg.memoryScriptFile = "mv";
		// Starts the script directly, without going through the title menu.
		d.avg.setPhase(TStatus.PScriptMemoryStart);
		assertTrue(until(d, () -> AvgDriver.find(d.avg.frameLayout, null, TMovie.TMovieView.class) != null));
		assertTrue(new File(storage, "mv.dat").isFile());
		TMovie.TMovieView view = AvgDriver.find(d.avg.frameLayout, null, TMovie.TMovieView.class);
		SurfaceHolder holder = view.getHolder();
		// Robolectric's fake surface does not fire its callbacks, so surfaceCreated is called on
		// each registered callback.
		for (SurfaceHolder.Callback c : shadowOf(view).getFakeSurfaceHolder().getCallbacks()) c.surfaceCreated(holder);	// the host's part
		assertTrue(until(d, () -> view.getStatus() == TMovie.TMovieView.StatusPlayStart));
	}

	@Test
	public void serverDownScriptLeadsToTitleDialog() throws Exception {
		pack("script", entry("mv.src", "#title\n"), "mv.src");
		// The closed port makes the script fetch fail at once.
		config(deadURL(false));
		AvgDriver d = title();
		d.avg.memoryScriptFile = "mv";
		d.avg.setPhase(TStatus.PScriptMemoryStart);
		assertTrue(until(d, () -> d.texts().contains("dialog: タイトル画面に戻ります")));
		assertTrue(d.avg.tHttp.getErrorStatus() != THttp.StatusNoError);
		assertTrue(d.dialog("確認"));
		assertTrue(until(d, () -> d.avg.getPhase() == TStatus.PTitleTick));
	}

	@Test
	public void giveUpDuringLoadFetchAbandonsLoad() throws Exception {
		pack("img", entry("bg01.img", "png"), "bg01.img");
		// The silent port keeps the fetch hanging, so the stop button stays on screen long enough
		// to press.
		config(deadURL(true));
		AvgDriver d = title();
		save(d, "img/bg01.img");
		load(d);
		assertTrue(until(d, () -> d.avg.tHttp.isBusy()));
		Button stop = null;
		// The stop button is found by its caption among the touchable views.
		for (View v : d.avg.frameLayout.getTouchables()) {
			if (v instanceof Button && "中断".contentEquals(((Button)v).getText())) stop = (Button)v;
		}
		stop.performClick();
		assertTrue(until(d, () -> !d.avg.tHttp.isBusy() && d.avg.getPhase() == TStatus.PTitleTick));
		// Stopping leaves the entry not imported and hides the load screen.
		assertEquals(TStorage.FileNotImported, d.avg.tstorage.isFileExistsPack("img/bg01.img"));
		assertFalse(d.avg.tSaveLoad.getVisible());
	}

	@Test
	public void failedTitleDownloadShowsInterrupted() throws Exception {
		// Marks the game as bought before Avg starts, the state in which this test expects a
		// start-up download that then fails against the closed port.
		RuntimeEnvironment.getApplication().getSharedPreferences("Authentication", 0).edit().putBoolean("Bought", true).commit();
		config(deadURL(false));
		AvgDriver d = AvgDriver.start(null);
		assertTrue(until(d, () -> d.texts().contains("dialog: 処理を中断しました\nゲームを終了します")));
		assertEquals(1, d.avg.tDownloadFiles2.getResult());
	}
}
