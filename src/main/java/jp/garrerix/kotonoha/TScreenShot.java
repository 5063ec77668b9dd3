/*
 * Picks an unused screenshot file name, asks the shared canvas object to write the screenshot
 * under it, and returns that name.
 */
package jp.garrerix.kotonoha;

import android.content.Context;
import android.widget.Toast;

public class TScreenShot {

	private Context context;

	private static final String ScrFileData = "scr";
	private static final String ScrShotExt = ".jpg";
	private static final String ScrShotPath = "screenshot/";
	
	public TScreenShot(Context context) {
		this.context = context;
	}

	public String get() {
		int num = ((Avg)context).tstorage.checkFileCount("scr_");
		String name = null;
		boolean exist = true;
		// Counting starts from the number of existing scr_ files and steps up until checkFile
		// finds no match, so a count of 3 tries scr00003.jpg first.
		while ( exist ) {
			name = ScrFileData + String.format("%05d", num) + ScrShotExt;
			exist = ((Avg)context).tstorage.checkFile(name);
			num++;
		}
		((Avg)context).tCanvasDelta.makeScreenShot(name);
		return name;
	}

	private void showToast(String str) {
		Toast.makeText(context, str, Toast.LENGTH_SHORT).show();
	}
}
