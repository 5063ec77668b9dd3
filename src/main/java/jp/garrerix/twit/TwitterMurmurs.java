/*
 * Posts status updates through a twitter4j client. The constructor stores that client in a static
 * field, so every instance and the static methods share the client passed most recently. tweet
 * sends on an AsyncTask thread and drops the outcome. tweet2 sends on the caller's thread and
 * returns 0 or the TwitterException error code, attaching a file only when its path names an
 * existing file.
 */
package jp.garrerix.twit;

import android.os.AsyncTask;

import java.io.File;

import twitter4j.StatusUpdate;
import twitter4j.Twitter;
import twitter4j.TwitterException;

public class TwitterMurmurs {

	private static Twitter mTwitter;

	TwitterMurmurs(Twitter mTwitter) {
		TwitterMurmurs.mTwitter = mTwitter;
	}

	public void tweet(final String comment) {

		AsyncTask<String, Void, Boolean> task
			= new AsyncTask<String, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(String... params) {
				try {
					StatusUpdate status = new StatusUpdate(comment);
					mTwitter.updateStatus(status);
					return true;
				} catch (TwitterException e) {
					e.printStackTrace();
				}
				return false;
			}
			@Override
			protected void onPostExecute(Boolean result) {
				if (result) {
				}
			}
		};
		task.execute();
	}

	public static int tweet2(final String comment) {

		int errCode = 0;
		try {
			StatusUpdate status = new StatusUpdate(comment);
			mTwitter.updateStatus(status);
		} catch (TwitterException e) {
			e.printStackTrace();
			errCode = e.getErrorCode();
		}
		return errCode;
	}

	public static int tweet2(final String comment, final String filepath) {

		int errCode = 0;
		try {
			StatusUpdate status = new StatusUpdate(comment);
			// A missing file posts the text alone, with no error.
			if (fileExists(filepath)) status.media(new File(filepath));
			mTwitter.updateStatus(status);
		} catch (TwitterException e) {
			e.printStackTrace();
			errCode = e.getErrorCode();
		}
		return errCode;
	}

	private static boolean fileExists(String filepath) {

		// An empty path counts as missing.
		if (filepath.length() > 0) {
			File extFile = new File(filepath);
			if (extFile.exists() == true) {
				return true;
			}
		}
		return false;
	}
}
