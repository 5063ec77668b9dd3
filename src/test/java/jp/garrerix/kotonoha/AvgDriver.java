package jp.garrerix.kotonoha;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Gravity;
import android.view.InputDevice;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.WindowManagerGlobal;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.util.ReflectionHelpers;
import org.xmlpull.v1.XmlPullParser;

/**
 * Test helper: the host's part of running Avg under Robolectric, shared by Play and the tests.
 * It creates, resumes and focuses Avg as Android does, runs the main Looper in time (Avg drives
 * itself with Handler messages every 10 ms) and delivers touches and keys through the window's
 * decor view. Coordinates are window pixels, as in a shot.
 */
public class AvgDriver {
	public final ActivityController<Avg> controller;
	public final Avg avg;
	private final PrintStream out;
	private int dialogsSeen;
	private int toastsSeen;
	private final List<Object[]> toasts = new ArrayList<Object[]>();	// {text, uptime shown}
	private Bitmap screen;
	private final Set<View> surfaces = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
	private long nextFrame;
	/** The activity the app started (the billing screen, TwitterOauth) while it is in front, and its intent. */
	public ActivityController<? extends Activity> child;
	private Intent childIntent;
	private int childRequestCode;

	/** The app's storage folder: external storage + StoragePath from xml_setting. */
	public static File storage() throws Exception {
		XmlResourceParser xml = RuntimeEnvironment.getApplication().getResources().getXml(R.xml.xml_setting);
		// If StoragePath is missing, path stays "" and the folder is the external storage root. If
		// it appears twice, the last one wins.
		String path = "";
		for (int e = xml.getEventType(); e != XmlPullParser.END_DOCUMENT; e = xml.next()) {
			if (e == XmlPullParser.START_TAG && xml.getName().equals("StoragePath")) path = xml.nextText();
		}
		return new File(Environment.getExternalStorageDirectory().getPath() + path);
	}

	/**
	 * Copies a folder into the storage folder: plain files as they are, "save" as a folder (the
	 * app keeps its saves there), every other subfolder as a pack of that name. notImported names
	 * packs ("img") or entries ("img/bg01.png") to list as not yet imported.
	 */
	public static void install(File from, Collection<String> notImported) throws Exception {
		File to = storage();
		to.mkdirs();
		for (File f : from.listFiles()) {
			if (f.isFile()) {
				// Files.copy refuses to overwrite, so install() expects a storage folder that does
				// not hold these files yet.
				Files.copy(f.toPath(), new File(to, f.getName()).toPath());
			} else if (f.getName().equals("save")) {
				install(f, to, "save/");
			} else {
				List<String> off = new ArrayList<String>();
				for (File e : f.listFiles()) {
					// Entry names are lower-cased, so notImported must name entries in lower case
					// to match.
					String entry = e.getName().toLowerCase();
					if (notImported.contains(f.getName()) || notImported.contains(f.getName() + "/" + entry)) off.add(entry);
				}
				PackWriter.write(f, to, f.getName(), PackWriter.Version, off);
			}
		}
	}

	private static void install(File from, File storage, String path) throws IOException {
		new File(storage, path).mkdirs();
		for (File f : from.listFiles()) {
			if (f.isFile()) Files.copy(f.toPath(), new File(storage, path + f.getName()).toPath());
			else install(f, storage, path + f.getName() + "/");
		}
	}

	/** Creates, resumes and focuses Avg; out (may be null) gets every dialog and toast as it appears. */
	public static AvgDriver start(PrintStream out) {
		return new AvgDriver(out);
	}

	private AvgDriver(PrintStream out) {
		this.out = out;
		// The app only uses its storage folder when external storage reports as mounted.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(source -> {
			// Every media source plays for 1000 ms and is ready without delay.
			ShadowMediaPlayer.MediaInfo info = new ShadowMediaPlayer.MediaInfo(1000, 0);
			// at its end a looping player starts over once (the shadow's own loop doubles its
			// pending events every time round, which soon starves the main Looper)
			info.events.clear();
			info.scheduleEventAtOffset(1000, (mp, shadow) -> {
				if (!mp.isLooping()) {
					shadow.doStop();
					shadow.invokeCompletionListener();
					return;
				}
				shadow.setCurrentPosition(0);
				// Resetting the start time makes the shadow count the new round's position from
				// now.
				ReflectionHelpers.setField(shadow, "startTime", SystemClock.uptimeMillis());
			});
			return info;
		});
		// a player of a video reports the video's size after it is set up, as a device's does
		ShadowMediaPlayer.setCreateListener((player, shadow) -> new Handler(Looper.getMainLooper()).post(() -> {
			MediaPlayer.OnVideoSizeChangedListener l = ReflectionHelpers.getField(player, "mOnVideoSizeChangedListener");
			// The reported size is fixed at 800x480 for every video.
			if (l != null) l.onVideoSizeChanged(player, 800, 480);
		}));
		// Android (ActivityThread) gives an app targeting 12 or lower a parallel default AsyncTask
		// executor; on Robolectric's serial one TTwitterView's login poll blocks TwitterOauth's tasks.
		if (RuntimeEnvironment.getApplication().getApplicationInfo().targetSdkVersion <= Build.VERSION_CODES.HONEYCOMB_MR1) {
			AsyncTask.setDefaultExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
		controller = Robolectric.buildActivity(Avg.class).setup();
		avg = controller.get();
		controller.windowFocusChanged(true);	// Avg.initialize runs here
		// Dialogs and toasts from startup are printed here.
		watch();
	}

	/** Ends Avg as Android does when the app is left and its process ends, then starts it again. */
	public AvgDriver restart() {
		// Files in storage stay, so the new Avg sees what the old one saved.
		controller.pause().stop().destroy();
		return new AvgDriver(out);
	}

	/**
	 * Runs the main Looper for ms of clock time, each message at its own time, and draws a frame
	 * of the screen every 16 ms when a window changed (View animations move only when drawn).
	 * Work that keeps posting itself without delay (Avg's nowait while skipping) moves the clock
	 * 1 ms every 20 messages, as it would take time on a device.
	 */
	public void run(long ms) {
		ShadowLooper looper = shadowOf(Looper.getMainLooper());
		long end = SystemClock.uptimeMillis() + ms;
		int burst = 0;
		while (true) {
			long now = SystemClock.uptimeMillis();
			if (now >= nextFrame) {
				frame();
				nextFrame = now + 16;
			}
			// The value 0 means the Looper has no message at all.
			long next = looper.getNextScheduledTaskTime().toMillis();
			// The clock never jumps past the next frame, so a frame is drawn at least every 16 ms.
			long until = Math.min(end, nextFrame);
			if (next == 0 || next > until) {
				if (until > now) {
					// The real-time wait comes before the clock jump, so running AsyncTasks get as
					// much real time as the clock moves.
					background(until - now);
					ShadowSystemClock.advanceBy(until - now, TimeUnit.MILLISECONDS);
				}
				if (until >= end) break;
				continue;
			}
			if (next > now) {
				ShadowSystemClock.advanceBy(next - now, TimeUnit.MILLISECONDS);
				burst = 0;
			} else if (++burst >= 20) {
				ShadowSystemClock.advanceBy(1, TimeUnit.MILLISECONDS);
				burst = 0;
			}
			looper.runOneTask();
			watch();
		}
		watch();	// what background work started while the Looper was idle
	}

	/**
	 * Background work (AsyncTask: TwitterOauth's requests, TTwitterView's login wait and post)
	 * runs in real time: while some runs, the clock passes as real time does.
	 */
	private static void background(long ms) {
		// With no AsyncTask active, idle time passes at once and costs no real time.
		if (((ThreadPoolExecutor)AsyncTask.THREAD_POOL_EXECUTOR).getActiveCount() > 0) {
			try {
				Thread.sleep(ms);
			} catch (InterruptedException e) {
				Thread.currentThread().interrupt();
			}
		}
	}

	private void frame() {
		surfaces(avg.getWindow().getDecorView());
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			// One dirty window redraws all of them into the same bitmap, which is made once at the
			// first size of the decor view.
			if (root.isDirty()) {
				View decor = avg.getWindow().getDecorView();
				if (screen == null) screen = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
				draw(new Canvas(screen));
				return;
			}
		}
	}

	/** A SurfaceView shown in the window gets its surface (surfaceCreated) once, as on a device. */
	private void surfaces(View v) {
		if (v.getVisibility() != View.VISIBLE) return;
		// add() is false for a view already seen. Each surface view gets surfaceCreated once, and
		// the weak set drops views that are gone.
		if (v instanceof SurfaceView && surfaces.add(v)) {
			SurfaceHolder h = ((SurfaceView)v).getHolder();
			// The callbacks are copied because a callback may add or remove callbacks while it
			// runs.
			for (SurfaceHolder.Callback c : new ArrayList<SurfaceHolder.Callback>(((ShadowSurfaceView.FakeSurfaceHolder)h).getCallbacks())) c.surfaceCreated(h);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) surfaces(((ViewGroup)v).getChildAt(i));
	}

	/** Runs until the condition holds or ms have passed; returns the condition. */
	public boolean runUntil(long ms, java.util.function.BooleanSupplier until) {
		// The condition is checked every 10 ms, so ms is rounded up to a multiple of 10.
		for (long t = 0; t < ms && !until.getAsBoolean(); t += 10) run(10);
		return until.getAsBoolean();
	}

	public void tap(int x, int y) {
		long down = touch(MotionEvent.ACTION_DOWN, down(), x, y);
		// The 50 ms hold is far below the long-press timeout, so this counts as a tap.
		run(50);
		touch(MotionEvent.ACTION_UP, down, x, y);
	}

	/** A tap on a point of the game's canvas (the coordinates scripts and listtitle use). */
	public void tapCanvas(int x, int y) {
		TScreenStatus s = avg.tScreenStatus;
		// With left 40, top 0 and magnification 1.5, canvas point (100, 200) is window point (190,
		// 300).
		tap(s.left + (int)(x * s.magnification), s.top + (int)(y * s.magnification));
	}

	public void longpress(int x, int y, long hold) {
		long down = touch(MotionEvent.ACTION_DOWN, down(), x, y);
		run(hold);
		touch(MotionEvent.ACTION_UP, down, x, y);
	}

	public void longpress(int x, int y) {
		// Holding 500 ms past the timeout makes sure the long press fires.
		longpress(x, y, ViewConfiguration.getLongPressTimeout() + 500);
	}

	/** A quick swipe across the middle of the window toward left, right, up or down. */
	public void fling(String direction) {
		View decor = avg.getWindow().getDecorView();
		// In an 800x480 window d is 240, so "left" moves from x 520 to x 280 along y 240.
		int cx = decor.getWidth() / 2, cy = decor.getHeight() / 2, d = Math.min(cx, cy);
		int dx = direction.equals("left") ? -d : direction.equals("right") ? d : 0;
		int dy = direction.equals("up") ? -d : direction.equals("down") ? d : 0;
		if (dx == 0 && dy == 0) throw new IllegalArgumentException("fling:" + direction);
		long down = touch(MotionEvent.ACTION_DOWN, down(), cx - dx / 2, cy - dy / 2);
		// Four moves 10 ms apart give the gesture detector a velocity, which a lone down and up
		// would not.
		for (int i = 1; i <= 4; i++) {
			run(10);
			touch(MotionEvent.ACTION_MOVE, down, cx - dx / 2 + dx * i / 4, cy - dy / 2 + dy * i / 4);
		}
		touch(MotionEvent.ACTION_UP, down, cx + dx / 2, cy + dy / 2);
	}

	private static long down() {
		return SystemClock.uptimeMillis();
	}

	private long touch(int action, long down, int x, int y) {
		// Every event of one gesture carries the same down time, which is what ties them together.
		MotionEvent e = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0);
		e.setSource(InputDevice.SOURCE_TOUCHSCREEN);
		avg.getWindow().getDecorView().dispatchTouchEvent(e);
		e.recycle();
		watch();
		return down;
	}

	/** Presses and releases a key in the focused window (the top dialog, else Avg's). */
	public void key(int code) {
		View decor = topWindow().getDecorView();
		long down = SystemClock.uptimeMillis();
		decor.dispatchKeyEvent(new KeyEvent(down, down, KeyEvent.ACTION_DOWN, code, 0));
		run(50);
		decor.dispatchKeyEvent(new KeyEvent(down, SystemClock.uptimeMillis(), KeyEvent.ACTION_UP, code, 0));
		watch();
	}

	/**
	 * Picks an options-menu item by title as Android does: the panel opens (onCreateOptionsMenu,
	 * onPrepareOptionsMenu), the item is performed (onOptionsItemSelected) and the panel closes
	 * (onOptionsMenuClosed). False if no visible, enabled item has that title.
	 */
	public boolean menu(String title) {
		avg.openOptionsMenu();
		run(10);
		Object panel = ReflectionHelpers.callInstanceMethod(avg.getWindow(), "getPanelState",
				ReflectionHelpers.ClassParameter.from(int.class, Window.FEATURE_OPTIONS_PANEL),
				ReflectionHelpers.ClassParameter.from(boolean.class, false));
		Menu menu = panel == null ? null : (Menu)ReflectionHelpers.getField(panel, "menu");
		for (int i = 0; menu != null && i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);
			// Titles are compared trimmed, so padding spaces in menu titles do not matter.
			if (item.isVisible() && item.isEnabled() && title.trim().equals(String.valueOf(item.getTitle()).trim())) {
				menu.performIdentifierAction(item.getItemId(), 0);
				watch();
				return true;
			}
		}
		// On a miss the panel is closed again so it does not stay over Avg.
		avg.closeOptionsMenu();
		return false;
	}

	/** Presses the button (or list item) with that text in the top dialog showing it. */
	public boolean dialog(String text) {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// The newest dialog is searched first, so the front one wins when two show the same text.
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing() && click(dialogs.get(i).getWindow().getDecorView(), text)) {
				watch();
				return true;
			}
		}
		return false;
	}

	private static boolean click(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return false;
		if (v instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>)v;
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				if (text.equals(String.valueOf(list.getAdapter().getItem(i)))) {
					// Children exist only for visible rows, so the child index is the position
					// minus the first visible one.
					return list.performItemClick(list.getChildAt(i - list.getFirstVisiblePosition()), i, list.getAdapter().getItemId(i));
				}
			}
		} else if (v instanceof TextView && text.equals(String.valueOf(((TextView)v).getText()))) {
			// This walks up to the first clickable ancestor, so a label inside a clickable row
			// presses that row.
			for (View c = v; c != null; c = c.getParent() instanceof View ? (View)c.getParent() : null) {
				if (c.isClickable()) return c.performClick();
			}
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				if (click(((ViewGroup)v).getChildAt(i), text)) return true;
			}
		}
		return false;
	}

	/** Types into the focused field of the top window (or its first text field). */
	public boolean type(String text) {
		Window w = topWindow();
		View v = w.getCurrentFocus();
		if (!(v instanceof EditText)) v = firstEditText(w.getDecorView());
		if (v == null) return false;
		EditText edit = (EditText)v;
		edit.requestFocus();
		// The selection start is -1 when no cursor is set, and then the text goes at the start.
		int at = Math.max(edit.getSelectionStart(), 0);
		edit.getText().insert(at, text);
		watch();
		return true;
	}

	private static View firstEditText(View v) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof EditText) return v;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) {
				View e = firstEditText(((ViewGroup)v).getChildAt(i));
				if (e != null) return e;
			}
		}
		return null;
	}

	private Window topWindow() {
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		for (int i = dialogs.size() - 1; i >= 0; i--) {
			if (dialogs.get(i).isShowing()) return dialogs.get(i).getWindow();
		}
		// A started activity in front takes keys and typing when no dialog shows.
		return child != null ? child.get().getWindow() : avg.getWindow();
	}

	/** The whole window as drawn now, with the windows above it (dialogs, menus) drawn in place. */
	public Bitmap shot() {
		View decor = avg.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
		draw(new Canvas(bitmap));
		return bitmap;
	}

	private void draw(Canvas canvas) {
		Rect screen = new Rect(0, 0, canvas.getWidth(), canvas.getHeight());
		for (View root : WindowManagerGlobal.getInstance().getWindowViews()) {
			// Windows not laid out yet have width 0 and are skipped.
			if (root.getVisibility() != View.VISIBLE || root.getWidth() == 0) continue;
			WindowManager.LayoutParams lp = (WindowManager.LayoutParams)root.getLayoutParams();
			Rect at = new Rect(screen);
			if (root != avg.getWindow().getDecorView()) {
				// A dim amount of 0.5 paints black at alpha 127 over everything drawn so far.
				if ((lp.flags & WindowManager.LayoutParams.FLAG_DIM_BEHIND) != 0) canvas.drawColor(Color.argb((int)(lp.dimAmount * 255), 0, 0, 0));
				// Windows other than Avg's are placed by their gravity and offsets inside the
				// screen.
				Gravity.apply(lp.gravity, root.getWidth(), root.getHeight(), screen, lp.x, lp.y, at);
			}
			// the frame time View animations read, as ViewRootImpl.draw sets it
			Object attachInfo = ReflectionHelpers.getField(root, "mAttachInfo");
			if (attachInfo != null) ReflectionHelpers.setField(attachInfo, "mDrawingTime", SystemClock.uptimeMillis());
			canvas.save();
			canvas.translate(at.left, at.top);
			root.draw(canvas);
			canvas.restore();
		}
	}

	public void shot(File png) throws IOException {
		png.getParentFile().mkdirs();
		try (FileOutputStream o = new FileOutputStream(png)) {
			shot().compress(Bitmap.CompressFormat.PNG, 100, o);
		}
	}

	/** Taps the middle of the shown text view with that text in Avg's window; false if none shows it. */
	public boolean tapText(String text) {
		View v = find(avg.getWindow().getDecorView(), text);
		if (v == null) return false;
		int[] at = new int[2];
		v.getLocationInWindow(at);
		tap(at[0] + v.getWidth() / 2, at[1] + v.getHeight() / 2);
		// The 500 ms after the tap let a press or selection take effect before the caller looks.
		run(500);
		return true;
	}

	/** The first shown text view below v with that text, or null. */
	public static View find(View v, String text) {
		if (v.getVisibility() != View.VISIBLE) return null;
		if (v instanceof TextView && text.equals(String.valueOf(((TextView)v).getText()))) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			View f = find(((ViewGroup)v).getChildAt(i), text);
			if (f != null) return f;
		}
		return null;
	}

	/** The first view below v of that kind (with that text, unless text is null), or null. */
	public static <T extends View> T find(View v, String text, Class<T> kind) {
		// Unlike find(View, String), this also finds views that are not visible.
		if (kind.isInstance(v) && (text == null || (v instanceof TextView && text.equals(((TextView)v).getText().toString())))) return kind.cast(v);
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup)v).getChildCount(); i++) {
			T t = find(((ViewGroup)v).getChildAt(i), text, kind);
			if (t != null) return t;
		}
		return null;
	}

	/** A PNG of w x h in one colour, as pack image data. */
	public static byte[] png(int w, int h, int color) {
		Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		b.eraseColor(color);
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		b.compress(Bitmap.CompressFormat.PNG, 100, o);
		return o.toByteArray();
	}

	/** Texts on screen: visible views, the message window and choices, dialogs, toasts of the last 3.5 s. */
	public List<String> texts() {
		List<String> list = new ArrayList<String>();
		texts(avg.getWindow().getDecorView(), "view: ", list);
		if (avg.tMessageBeta != null && avg.tMessageBeta.isShow()) list.add("message: " + avg.tlog.getLastMessage());
		if (avg.tSelect != null && avg.tSelect.getVisible()) list.add("choices: " + avg.tSelect.getCaptions().replace("\n", " / "));
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (d.isShowing()) texts(d.getWindow().getDecorView(), "dialog: ", list);
		}
		for (Object[] t : toasts) {
			// Only toasts shown in the last 3.5 s of clock time count.
			if (SystemClock.uptimeMillis() - (Long)t[1] <= 3500) list.add("toast: " + t[0]);
		}
		return list;
	}

	private static void texts(View v, String kind, List<String> list) {
		if (v.getVisibility() != View.VISIBLE) return;
		// An empty adapter view that has an adapter has not been laid out yet.
		if (v instanceof AdapterView && ((AdapterView<?>)v).getChildCount() == 0 && ((AdapterView<?>)v).getAdapter() != null) {
			// not laid out yet (a dialog just shown): its items as the adapter gives them
			for (int i = 0; i < ((AdapterView<?>)v).getAdapter().getCount(); i++) {
				Object item = ((AdapterView<?>)v).getAdapter().getItem(i);
				if (item != null) list.add(kind + item);
			}
		} else if (v instanceof TextView) {
			CharSequence t = ((TextView)v).getText();
			if (t != null && t.length() > 0) list.add(kind + t);
		} else if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)v).getChildCount(); i++) texts(((ViewGroup)v).getChildAt(i), kind, list);
		}
	}

	/**
	 * The host's part for the activities the app starts, as Android does: the one started comes up
	 * over Avg (Avg pauses); when it finishes, Avg gets its result (if it asked for one) and resumes.
	 * A singleTask one already up gets the intent through onNewIntent. A page opened in the browser
	 * (ACTION_VIEW http) is fetched, its redirects followed, and a redirect to an app link
	 * (TwitterOauth's callback) is opened as the browser would.
	 */
	private void host() {
		// Peek and then get: the started intent leaves the for-result queue, so it is hosted only
		// once.
		ShadowActivity.IntentForResult next = shadowOf(avg).peekNextStartedActivityForResult();
		if (next != null) {
			shadowOf(avg).getNextStartedActivityForResult();	// (the plain list stays for tests to read)
			if (Intent.ACTION_VIEW.equals(next.intent.getAction()) && "http".equals(next.intent.getScheme())) {
				browse(next.intent.getData().toString());
			} else {
				open(next.intent, next.requestCode);
			}
		} else if (child != null && child.get().isFinishing()) {
			ActivityController<? extends Activity> done = child;
			child = null;
			done.pause();
			// -1 marks a start without a result request, as an app link opened from browse() is.
			if (childRequestCode >= 0) {
				shadowOf(avg).receiveResult(childIntent, shadowOf(done.get()).getResultCode(), shadowOf(done.get()).getResultIntent());
			}
			controller.resume();
			done.stop().destroy();
			if (out != null) out.println("  [activity] finished");
		}
	}

	private void open(Intent intent, int requestCode) {
		ActivityInfo target = intent.resolveActivityInfo(avg.getPackageManager(), 0);
		if (out != null) out.println("  [activity] " + (target == null ? "none for " : target.name.substring(target.name.lastIndexOf('.') + 1) + " ")
				+ (intent.getData() == null ? "" : intent.getData()));
		if (target == null) return;
		// A running singleTask activity of the same class gets the intent on top of the stack
		// instead of a second instance.
		if (child != null && child.get().getClass().getName().equals(target.name)
				&& target.launchMode == ActivityInfo.LAUNCH_SINGLE_TASK) {
			child.newIntent(intent).restart().resume();
			return;
		}
		childIntent = intent;
		childRequestCode = requestCode;
		// Avg pauses before the child is created, as when one activity starts another.
		controller.pause();
		try {
			child = Robolectric.buildActivity(Class.forName(target.name).asSubclass(Activity.class), intent).setup();
		} catch (ClassNotFoundException e) {
			throw new RuntimeException(e);
		}
	}

	/** The browser: it comes over the activity that opened the page, which an app link then brings back. */
	private void browse(String url) {
		if (out != null) out.println("  [browser] " + url);
		// The page covers the child activity, so the child stops until the app link or a return
		// brings it back.
		if (child != null) child.pause().stop();
		try {
			while (url != null && url.startsWith("http")) {
				HttpURLConnection c = (HttpURLConnection)new URL(url).openConnection();
				// Redirects are followed by hand so that a final Location outside http can be seen
				// and opened as an app link.
				c.setInstanceFollowRedirects(false);
				// Any answer other than 3xx ends the chain. A redirect without a Location also
				// ends it, and the browser just closes.
				url = c.getResponseCode() / 100 == 3 ? c.getHeaderField("Location") : null;
				c.disconnect();
			}
		} catch (IOException e) {
			if (out != null) out.println("  [browser] " + e);
			url = null;
		}
		if (url != null) {
			open(new Intent(Intent.ACTION_VIEW, Uri.parse(url)).addCategory(Intent.CATEGORY_BROWSABLE), -1);
		} else if (child != null) {
			// Without an app link, closing the browser brings back the activity that opened the
			// page.
			child.restart().resume();
		}
	}

	/** Prints each dialog and toast as it appears. */
	private void watch() {
		// Started and finished activities are handled on every step, before dialogs are read.
		host();
		List<Dialog> dialogs = ShadowDialog.getShownDialogs();
		// dialogsSeen counts dialogs already printed. Only dialogs added to Robolectric's shown
		// list since the last call are printed.
		for (; dialogsSeen < dialogs.size(); dialogsSeen++) {
			List<String> list = new ArrayList<String>();
			texts(dialogs.get(dialogsSeen).getWindow().getDecorView(), "", list);
			if (out != null) out.println("  [dialog] " + String.join(" | ", list));
		}
		List<Toast> shown = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
		for (; toastsSeen < shown.size(); toastsSeen++) {
			String text = ReflectionHelpers.getField(Shadow.extract(shown.get(toastsSeen)), "text");
			// The clock time is kept so texts() can drop old toasts.
			toasts.add(new Object[] {text, SystemClock.uptimeMillis()});
			if (out != null) out.println("  [toast] " + text);
		}
	}
}
