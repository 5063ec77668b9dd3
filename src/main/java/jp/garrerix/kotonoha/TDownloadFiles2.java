package jp.garrerix.kotonoha;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.XmlResourceParser;

import org.xmlpull.v1.XmlPullParser;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

/**
 * Downloads the data sets listed in xml_downloadfiles2 from the game's server: start(true) the
 * <file> list, start(false) the <trial> list. A listed file is fetched when it is missing, or, for
 * a pack (.mkh/.mkp), when the version in the server's header differs from the local one. The
 * transfers go through THttp.execute(file, "direct"), headers last, so a pack whose data did not
 * arrive keeps its old version and is fetched again next time.
 */
public class TDownloadFiles2 {
	private static final int PhaseNone = 0;
	private static final int PhaseCheck = 1;
	private static final int PhaseFetch = 2;

	private Avg avg;
	private int result;
	private int phase;
	private boolean full;
	private List<String> files;
	private List<String> fetchList;
	private int index;
	private volatile boolean checkDone;
	private volatile boolean checkFailed;
	private boolean canceled;

	public TDownloadFiles2(Avg avg) {
		this.avg = avg;
	}

	public void start(boolean full) {
		// A second start() while a run is under way is ignored.
		if (phase != PhaseNone) return;
		this.full = full;
		result = 0;
		canceled = false;
		files = readList(full ? "file" : "trial");
		fetchList = new ArrayList<String>();
		index = 0;
		checkDone = false;
		checkFailed = false;
		phase = PhaseCheck;

		avg.progressDialog = new ProgressDialog(avg);
		avg.progressDialog.setMessage("データを確認しています");
		avg.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		// The dialog cannot be dismissed with Back; only the 中断 button stops the run.
		avg.progressDialog.setCancelable(false);
		avg.progressDialog.setButton(DialogInterface.BUTTON_NEGATIVE, "中断", new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				canceled = true;
				// cancel(false) does not wait for the transfer thread, so the UI thread never
				// blocks here.
				avg.tHttp.cancel(false);
			}
		});
		avg.progressDialog.show();

		// The server version checks use the network, so they run off the UI thread. checkDone is
		// written last, so once tick() sees it, fetchList is complete.
		new Thread(new Runnable() {
			public void run() {
				check();
				checkDone = true;
			}
		}).start();
	}

	public boolean tick() {
		switch (phase) {
			case PhaseCheck:
				if (!checkDone) return true;
				// A canceled check returns early with a partial list, so it ends the run like a
				// failure.
				if (checkFailed || canceled) {
					end(1);
					return false;
				}
				avg.progressDialog.setMessage("データをダウンロードしています");
				avg.progressDialog.setMax(fetchList.size());
				phase = PhaseFetch;
				return true;
			case PhaseFetch:
				// A non-zero index means a transfer was started on an earlier tick and its result
				// is still to be read.
				if (index > 0) {
					// THttp has ended the previous transfer (Avg.tick runs only when it is idle).
					String last = fetchList.get(index - 1);
					int status = avg.tHttp.getErrorStatus();
					avg.tHttp.clearErrorStatus();
					if (status != THttp.StatusNoError || canceled) {
						end(1);
						return false;
					}
					if (last.endsWith(TStorage.HeaderExt)) {
						// Only a header that has arrived re-initialises its pack. The pack name is
						// the path without HeaderExt.
						avg.tstorage.initializePack(avg.tstorage.newPack(), last.substring(0, last.length() - TStorage.HeaderExt.length()));
					}
					avg.progressDialog.setProgress(index);
				}
				if (index < fetchList.size()) {
					// index moves past the file as its transfer starts. The next tick reads that
					// file's result at index - 1.
					avg.tHttp.execute(fetchList.get(index++), "direct");
					return true;
				}
				// The download level is recorded only when every listed transfer succeeded.
				avg.globaldata.environment.setDownloadedFiles(full ? TData.DownloadedFilesComplete : TData.DownloadedFilesTryal);
				end(0);
				return false;
		}
		return false;
	}

	public boolean isBusy() {
		return phase != PhaseNone;
	}

	public int getResult() {
		return result;
	}

	private void end(int result) {
		this.result = result;
		phase = PhaseNone;
		avg.progressDialog.dismiss();
		avg.progressDialog = null;
	}

	private List<String> readList(String tag) {
		List<String> list = new ArrayList<String>();
		XmlResourceParser xmlRP = avg.getResources().getXml(R.xml.xml_downloadfiles2);
		try {
			int eventType = xmlRP.getEventType();
			while (eventType != XmlPullParser.END_DOCUMENT) {
				if (eventType == XmlPullParser.START_TAG && xmlRP.getName().equals(tag)) {
					// nextText() returns the text inside the element, so each entry is one path.
					list.add(xmlRP.nextText());
				}
				eventType = xmlRP.next();
			}
		} catch (Exception e) {
			LogUtil.log("TDownloadFiles2:" + e);
		} finally {
			xmlRP.close();
		}
		return list;
	}

	/** Runs on its own thread: builds fetchList, data first and headers after. */
	private void check() {
		List<String> headers = new ArrayList<String>();
		for (String path : files) {
			if (canceled) return;
			boolean fetch = !avg.tstorage.checkFile(path);
			// A pack's data file has no version of its own. It is compared through its header: the
			// same name with HeaderExt.
			if (!fetch && (path.endsWith(TStorage.HeaderExt) || path.endsWith(TStorage.PackExt))) {
				String header = path.substring(0, path.lastIndexOf('.')) + TStorage.HeaderExt;
				String version = getServerVersion(header);
				if (version == null) {
					checkFailed = true;
					return;
				}
				fetch = !version.equals(avg.tstorage.getVersionPack2(header));
			}
			// Headers are collected apart and added after all data files, so a header is only
			// replaced after its data.
			if (fetch) (path.endsWith(TStorage.HeaderExt) ? headers : fetchList).add(path);
		}
		fetchList.addAll(headers);
	}

	/** The 4-byte version after the pack id in the server's header, or null without an answer. */
	private String getServerVersion(String header) {
		HttpURLConnection c = null;
		try {
			c = (HttpURLConnection) new URL(avg.settings.serverURL + header).openConnection();
			c.setConnectTimeout(THttp.Timeout);
			c.setReadTimeout(THttp.Timeout);
			if (c.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
			InputStream in = c.getInputStream();
			byte[] buf = new byte[8];
			int len = 0, n;
			while (len < buf.length && (n = in.read(buf, len, buf.length - len)) != -1) len += n;
			in.close();
			// A short answer gives null, and check() treats null as a failed check. Bytes 4 to 7
			// are decoded with the platform charset.
			return len == buf.length ? new String(buf, 4, 4) : null;
		} catch (Exception e) {
			LogUtil.log("TDownloadFiles2:" + e);
			return null;
		} finally {
			if (c != null) c.disconnect();
		}
	}
}
