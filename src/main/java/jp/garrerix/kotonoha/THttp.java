/*
 * Callers start at most one transfer with execute or executeCgi, and a call made while busy is
 * ignored. start() attaches the progress view and runs the job on a worker thread, which stores
 * errorStatus and then sets done. tick(phase), on the UI thread, updates the bar from progressSize
 * and progressSizeMax and, once done is set, detaches the view through finish(). Callers read
 * getErrorStatus after isBusy() turns false and clear it themselves. cancel() sets canceled and
 * disconnects the open connection so that a blocking read ends; the worker then reports
 * StatusCanceled.
 */
package jp.garrerix.kotonoha;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One HTTP transfer at a time from the game's server (settings.serverURL).
 * execute(file, "direct") fetches serverURL + file whole to storagePath + file.
 * executeCgi(path, ...) asks serverURL + serverCgi + "?pack=NAME&file=ENTRY" for the bytes of a pack
 * entry as the pack stores them and writes them at the entry's place in the local pack.
 * The transfer runs on its own thread; tick() shows its progress and ends it on the UI thread.
 */
public class THttp {
	static final int StatusNoError = 0;
	static final int StatusFailed = 1;		// no answer, or the answer broke off
	static final int StatusNotFound = 2;	// the server answered with an error
	static final int StatusCanceled = 3;	// given up

	/**
	 * Milliseconds, used for both the connect and the read timeout.
	 */
	static final int Timeout = 10000;

	private Avg avg;
	private FrameLayout frameLayout;
	private LinearLayout progressView;
	private TextView progressText;
	private ProgressBar progressBar;

	/**
	 * These fields are written by the worker thread and read on the UI thread, hence volatile.
	 */
	private volatile int errorStatus;
	private volatile boolean busy;
	private volatile boolean done;
	private volatile boolean canceled;
	private volatile HttpURLConnection connection;
	private volatile int progressSize;
	private volatile int progressSizeMax;
	/**
	 * Kept so that cancel(true) can join the worker.
	 */
	private Thread thread;
	/**
	 * Limits the script fetch to one attempt per stay in phase 47; any other phase resets it.
	 */
	private boolean scriptChecked;

	public THttp(Avg avg, FrameLayout frameLayout) {
		this.avg = avg;
		this.frameLayout = frameLayout;

		progressView = new LinearLayout(avg);
		progressView.setOrientation(LinearLayout.VERTICAL);
		progressView.setGravity(Gravity.CENTER);
		progressView.setBackgroundColor(0xc0000000);
		progressView.setPadding(24, 16, 24, 16);
		progressText = new TextView(avg);
		progressText.setTextColor(Color.WHITE);
		progressView.addView(progressText);
		progressBar = new ProgressBar(avg, null, android.R.attr.progressBarStyleHorizontal);
		progressView.addView(progressBar, new LinearLayout.LayoutParams(300, ViewGroup.LayoutParams.WRAP_CONTENT));
		Button button = new Button(avg);
		button.setText("中断");
		button.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				cancel(false);
			}
		});
		progressView.addView(button);
	}

	public void execute(final String file, String mode) {
		if (busy) return;
		final String url = avg.settings.serverURL + file;
		final File dest = new File(avg.tstorage.storagePath + file);
		start(new Runnable() {
			public void run() {
				errorStatus = fetchFile(url, dest);
			}
		});
	}

	public void executeCgi(final String path, String target, String type, boolean pack) {
		if (busy) return;
		start(new Runnable() {
			public void run() {
				errorStatus = fetchEntry(path);
			}
		});
	}

	/**
	 * True while a transfer runs (Avg's frame waits). In phase 47 (a script could not be read) the
	 * script is fetched once when its pack lists it as not imported; otherwise the error status is
	 * made non-zero so that Avg leaves the phase.
	 */
	public boolean tick(int phase) {
		if (busy) {
			if (!done) {
				// Long arithmetic avoids int overflow, e.g. 30,000,000 * 100 exceeds 2^31; a
				// length of 0 or -1 (unknown) shows 0%.
				progressText.setText("ダウンロード中 " + (progressSizeMax > 0 ? progressSize * 100L / progressSizeMax : 0) + "%");
				// A max of 1 keeps the bar valid when the length is unknown.
				progressBar.setMax(progressSizeMax > 0 ? progressSizeMax : 1);
				progressBar.setProgress(progressSize);
				return true;
			}
			// Removing the view happens here on the UI thread, never on the worker.
			finish();
		}
		if (phase != TStatus.PScriptWaitedToRead) {
			scriptChecked = false;
		} else if (!scriptChecked) {
			scriptChecked = true;
			errorStatus = StatusNoError;
			String path = TScript.ScriptPath + avg.localdata.script.getStatus().getName() + TScript.ScriptExt;
			if (avg.tstorage.isFileExistsPack(path) == TStorage.FileNotImported) {
				executeCgi(path, "this", "pack", true);
				// True makes the caller wait; the following ticks report busy until the fetch
				// ends.
				return true;
			}
			// Reached when the script is not marked not imported; after a fetch, errorStatus keeps
			// that transfer's own result instead.
			errorStatus = StatusNotFound;
		}
		return false;
	}

	public boolean isBusy() {
		return busy;
	}

	public void cancel(boolean wait) {
		if (!busy) return;
		canceled = true;
		HttpURLConnection c = connection;
		// Disconnecting makes the worker's blocking read end at once.
		if (c != null) c.disconnect();
		Thread t = thread;
		// Only a waiting cancel joins the worker; otherwise tick finishes it later.
		if (wait && t != null) {
			try {
				t.join();
			} catch (InterruptedException e) {
			}
		}
	}

	public int getErrorStatus() {
		return errorStatus;
	}

	public void clearErrorStatus() {
		errorStatus = StatusNoError;
	}

	public void destroy() {
		// Waits for the worker and then detaches the view, since tick may not run again.
		cancel(true);
		if (busy) finish();
	}

	/**
	 * Resets run before the thread starts, so tick never sees the previous transfer's done or
	 * progress.
	 */
	private void start(Runnable job) {
		busy = true;
		done = false;
		canceled = false;
		progressSize = 0;
		progressSizeMax = 0;
		progressText.setText("ダウンロード中");
		progressBar.setProgress(0);
		if (progressView.getParent() == null) {
			frameLayout.addView(progressView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
					ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		}
		thread = new Thread(new Runnable() {
			public void run() {
				job.run();
				// A cancel overrides whatever status the job stored.
				if (canceled) errorStatus = StatusCanceled;
				connection = null;
				// done is written last, so by the time tick sees it the status is already visible.
				done = true;
			}
		});
		thread.start();
	}

	private void finish() {
		frameLayout.removeView(progressView);
		thread = null;
		busy = false;
	}

	private HttpURLConnection open(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setConnectTimeout(Timeout);
		c.setReadTimeout(Timeout);
		// Published for cancel(); a cancel that came before this line is caught by the check after
		// it.
		connection = c;
		if (canceled) c.disconnect();
		return c;
	}

	/** Copies the answer to out; returns the status, StatusNoError when all of it arrived. */
	private int receive(String url, OutputStream out) {
		HttpURLConnection c = null;
		InputStream in = null;
		try {
			c = open(url);
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return StatusNotFound;
			// -1 when the server sends no length.
			progressSizeMax = c.getContentLength();
			in = c.getInputStream();
			byte[] buffer = new byte[8192];
			int len;
			while (!canceled && (len = in.read(buffer)) != -1) {
				out.write(buffer, 0, len);
				progressSize += len;
			}
			// With a known length, a short body is StatusFailed; with -1 any length counts as
			// complete.
			if (canceled || (progressSizeMax >= 0 && progressSize != progressSizeMax)) return StatusFailed;
			return StatusNoError;
		} catch (IOException e) {
			LogUtil.log("THttp:" + e);
			return StatusFailed;
		} finally {
			try {
				if (in != null) in.close();
			} catch (IOException e) {
			}
			if (c != null) c.disconnect();
		}
	}

	private int fetchFile(String url, File dest) {
		// Data goes to a .part file, and dest is replaced only after a complete answer, so a
		// broken transfer leaves the old file.
		File part = new File(dest.getPath() + ".part");
		int status = StatusFailed;
		if (dest.getParentFile() != null) dest.getParentFile().mkdirs();
		try {
			OutputStream out = new FileOutputStream(part);
			try {
				status = receive(url, out);
			} finally {
				out.close();
			}
			if (status == StatusNoError) {
				// The old file is deleted first, because renameTo can fail when the target exists.
				dest.delete();
				if (!part.renameTo(dest)) status = StatusFailed;
			}
		} catch (IOException e) {
			LogUtil.log("THttp:" + e);
			status = StatusFailed;
		}
		// Runs on every path; after a successful rename the .part file no longer exists.
		part.delete();
		return status;
	}

	private int fetchEntry(String path) {
		// "pack/entry" is split into the pack name and the entry name, e.g. "img/a.img" into "img"
		// and "a.img".
		String f[] = path.split("/");
		// The whole entry is held in memory, so the pack is written only after a complete answer.
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		int status;
		try {
			status = receive(avg.settings.serverURL + avg.settings.serverCgi + "?pack=" + URLEncoder.encode(f[0], "UTF-8")
					+ "&file=" + URLEncoder.encode(f[1], "UTF-8"), out);
			if (status == StatusNoError) {
				RandomAccessFile fd = avg.tstorage.openPack(path);
				// When the pack cannot be opened, the result is StatusFailed and the entry stays
				// not imported.
				if (fd == null) return StatusFailed;
				try {
					fd.write(out.toByteArray());
				} finally {
					fd.close();
				}
				// The imported flag is set only after the bytes are written.
				avg.tstorage.setImportedFlagPack(path);
			}
		} catch (IOException e) {
			LogUtil.log("THttp:" + e);
			status = StatusFailed;
		}
		return status;
	}
}
