package jp.garrerix.kotonoha;

import android.view.KeyEvent;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBuild;

/**
 * The start runner (not a test): runs the app in its host and performs steps.
 *   mvn -q test -Dtest=Play -Dplay.steps='wait:3000;shot:title;tap:400,300;text'
 * Options: -Dplay.storage=DIR (copied into the app's storage folder: plain files as they are,
 * each subfolder a pack of that name), -Dplay.notimported=PACK,PACK/ENTRY,... (pack entries to
 * list as not yet imported), -Dplay.brand=NAME (Build.MANUFACTURER and BRAND, e.g. samsung).
 * Steps, separated by ';': wait:MS, tap:X,Y, fling:left|right|up|down, longpress:X,Y[,MS],
 * key:BACK|MENU, menu:TITLE, restart, dialog:TEXT, type:TEXT, shot:NAME (target/play/NAME.png), text.
 * X,Y are window pixels, as in a shot.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Play {
	@Test
	public void play() throws Exception {
		// Without play.storage, the storage folder is used as earlier runs left it.
		String storage = System.getProperty("play.storage", "");
		if (!storage.isEmpty()) {
			Set<String> off = new HashSet<String>(Arrays.asList(System.getProperty("play.notimported", "").split(",")));
			AvgDriver.install(new File(storage), off);
			System.out.println("storage: " + storage + " -> " + AvgDriver.storage());
		}
		String brand = System.getProperty("play.brand", "");
		if (!brand.isEmpty()) {	// e.g. samsung: Avg then uses its grid menu (TGameMenu2)
			// Set before AvgDriver.start, because Avg reads the brand as it starts.
			ShadowBuild.setManufacturer(brand);
			ShadowBuild.setBrand(brand);
		}
		AvgDriver d = AvgDriver.start(System.out);
		for (String step : System.getProperty("play.steps", "wait:3000;shot:title").split(";")) {
			step = step.trim();
			if (step.isEmpty()) continue;
			System.out.println("> " + step);
			// A step with no colon is all name with an empty argument. Later colons stay in the
			// argument: "dialog:a:b" looks for "a:b".
			int colon = step.indexOf(':');
			String name = colon < 0 ? step : step.substring(0, colon);
			String arg = colon < 0 ? "" : step.substring(colon + 1);
			// Split for every step but read only by tap and longpress; a missing Y throws
			// ArrayIndexOutOfBoundsException.
			String[] xy = arg.split(",");
			boolean ok = true;
			switch (name) {
			case "wait": d.run(Long.parseLong(arg)); break;
			case "tap": d.tap(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim())); break;
			case "fling": d.fling(arg); break;
			case "longpress":
				// A third value is the hold time in milliseconds.
				if (xy.length > 2) d.longpress(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()), Long.parseLong(xy[2].trim()));
				else d.longpress(Integer.parseInt(xy[0].trim()), Integer.parseInt(xy[1].trim()));
				break;
			case "key":
				if (!arg.equals("BACK") && !arg.equals("MENU")) throw new IllegalArgumentException("unknown key: " + arg);
				d.key(arg.equals("MENU") ? KeyEvent.KEYCODE_MENU : KeyEvent.KEYCODE_BACK);
				break;
			case "menu": ok = d.menu(arg); break;
			// restart gives a new driver, and every later step must act on it.
			case "restart": d = d.restart(); break;
			case "dialog": ok = d.dialog(arg); break;
			case "type": ok = d.type(arg); break;
			case "shot":
				// Without basedir, the path is relative to the working directory.
				File png = new File(System.getProperty("basedir", "."), "target/play/" + arg + ".png");
				d.shot(png);
				System.out.println("  " + png);
				break;
			case "text":
				for (String t : d.texts()) System.out.println("  " + t);
				break;
			default: throw new IllegalArgumentException("unknown step: " + step);
			}
			// Only menu, dialog and type can report a miss; the other steps leave ok true.
			if (!ok) System.out.println("  (not found: " + arg + ")");
			// Lets 10 ms pass after every step before the next one.
			d.run(10);
		}
	}
}
