/*
 * Builds a full-screen overlay listing entries read from an XML resource, each row showing a
 * thumbnail and caption when its flag is set, or a mask image and a placeholder otherwise. The
 * constructor builds the views and parses the list, show() attaches the panel, and tick() is then
 * called repeatedly to drive the phase field. PhaseShow starts a slide-in whose end sets
 * PhaseTick, and hide() starts a slide-out whose end sets PhaseFinish, which tick() turns into
 * removing the panel and returning false. The isAnime flag is shared by all handlers and blocks
 * input while a slide runs. Clicking an enabled row passes its script file and label to the Avg
 * context and closes the panel.
 */
package jp.garrerix.kotonoha;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TMemoryMode {

	/**
	 * Base text size before scaling in the constructor.
	 */
	private static final int FontSize = 24;

	private static final String MaskPartsFileName = "img/thum_mask2.img";

	private static final int MemoryModeBackgroundColor = 0xC0000000;

	private static final int MemoryModeDisabledColor = 0xFF808080;

	private static final int MemoryModeEnabledColor = 0xFFFFFFFF;

	private static final int MemoryModeSelectCursorColor = 0x80808080;

	/**
	 * Phase order as tick() sees it: PhaseShow, then PhaseShowWait while sliding in, then
	 * PhaseTick when idle, then PhaseHide while sliding out, then PhaseFinish; PhaseStart is
	 * handled in tick() on its own.
	 */
	private static final int PhaseFinish = 5;

	private static final int PhaseHide = 4;

	private static final int PhaseShow = 0;

	private static final int PhaseShowWait = 1;

	private static final int PhaseStart = 3;

	private static final int PhaseTick = 2;

	private Context context;

	private FrameLayout frameLayout;

	private TScreenStatus tScreenStatus;

	private int fontSize;

	private LinearLayout layout;

	private ListView listView;

	private ListAdapter listAdapter;

	/**
	 * True while a slide animation runs; the close button, back key, row clicks and isEnabled all
	 * ignore input meanwhile.
	 */
	private boolean isAnime;

	private Button button;

	/**
	 * Stays -1 after construction until show() is called, so tick() does nothing before that.
	 */
	private int phase;

	/**
	 * Cleared each time the slide-in starts; read by the PhaseStart step of tick().
	 */
	private String loadFilename;

	TMemoryMode(Context context, FrameLayout frameLayout, TScreenStatus tScreenStatus, int mode) {
		this.context = context;
		this.frameLayout = frameLayout;
		this.tScreenStatus = tScreenStatus;
		// Example: magnification 1.0 and density 1.5 give 24 * 1.0 * 1.5 / 1.5 = 24; a FontSize
		// element in the XML later replaces this value.
		this.fontSize = (int) (TMemoryMode.FontSize * tScreenStatus.magnification * 1.5f / tScreenStatus.density);
		int ButtonHeight = 48;
		// The button is 48 pixels high unless pixel density is at least 2, e.g. density 3.0 gives
		// 96.
		if (TCanvas.getPixelDensity(context) >= 2.0f)
			ButtonHeight = (int) (32 * TCanvas.getPixelDensity(context));

		this.layout = new LinearLayout(context);
		this.layout.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight, Gravity.CENTER));
		this.layout.setOrientation(LinearLayout.VERTICAL);
		this.layout.setBackgroundColor(TMemoryMode.MemoryModeBackgroundColor);

		LinearLayout buttonArea = new LinearLayout(context);
		buttonArea.setGravity(Gravity.CENTER);
		BitmapDrawable closeBackground = (BitmapDrawable) context.getResources()
				.getDrawable(R.drawable.close_back);
		buttonArea.setBackgroundDrawable(closeBackground);

		buttonArea.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// Only the pressed state gets a drawable, so a row shows the cursor color only while it is
		// touched.
		StateListDrawable selector = new StateListDrawable();
		GradientDrawable pressed = new GradientDrawable();
		pressed.setShape(GradientDrawable.RECTANGLE);
		pressed.setColor(TMemoryMode.MemoryModeSelectCursorColor);
		selector.addState(new int[] {
				android.R.attr.state_pressed
		}, pressed);

		this.listAdapter = new ListAdapter(context);
		this.listView = new ListView(context);
		this.listView.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight - ButtonHeight, Gravity.CENTER));
		this.listView.setAdapter(this.listAdapter);
		this.listAdapter.notifyDataSetChanged();
		this.listView.setOnItemClickListener(this.memoryOnItemClickListener);
		this.listView.setOnItemLongClickListener(this.memoryOnItemLongClickListener);
		// A zero cache color hint keeps rows from painting an opaque background while scrolling,
		// so the translucent panel stays visible.
		this.listView.setCacheColorHint(0);
		this.listView.setSelector(selector);

		this.button = new Button(context);
		this.button.setBackgroundResource(R.drawable.xml_close_button);
		this.button.setHeight(ButtonHeight);
		// Width keeps the 80:48 ratio of the default button, e.g. height 96 gives width 160.
		this.button.setWidth((int) (80 * (ButtonHeight / 48f)));
		this.button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Clicks during a slide are ignored so a second animation cannot start.
				if(isAnime){
				} else{
					hide();
				}
			}
		});

		buttonArea.addView(this.button);
		this.layout.addView(this.listView);
		this.layout.addView(buttonArea);

		ArrayList<String> lines = new ArrayList<String>();

		Resources resources = this.context.getResources();
		XmlResourceParser parser = null;
		try {
			int xmlid;
			// Mode 0 selects the first list; any other mode selects the second.
			if (mode == 0) {
				xmlid = R.xml.xml_memorylist;
			} else {
				xmlid = R.xml.xml_memorylist2;
			}
			parser = resources.getXml(xmlid);

			int eventtype = parser.getEventType();
			// Each file element's text is appended to lines in document order; nextText moves past
			// the element's end tag before next() continues.
			while (eventtype != XmlPullParser.END_DOCUMENT) {
				String tagname;
				switch (eventtype) {
					case XmlPullParser.START_DOCUMENT:
						break;
					case XmlPullParser.START_TAG:
						tagname = parser.getName();
						if (tagname.equals("file")) {
							lines.add(parser.nextText());
						} else if (tagname.equals("FontSize")) {
							this.fontSize = Integer.parseInt(parser.nextText());
						}
						break;
					case XmlPullParser.END_TAG:
						break;
				}
				eventtype = parser.next();
			}
		} catch (IOException e) {
			// keep whatever was read before the error
		} catch (XmlPullParserException e) {
			// keep whatever was read before the error
		} finally {
			if (parser != null) parser.close();
		}

		// Rows are placed by their leading number, not by XML order, so the array is sized to the
		// largest number plus one.
		int maxindex = 0;
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			String index = line.split(",")[0];
			int num = Integer.parseInt(index);
			if (num > maxindex)
				maxindex = num;
		}
		String[][] memorylist = new String[maxindex + 1][];
		for (int i = 0; i < lines.size(); i++) {
			String line = lines.get(i);
			// Only the first comma separates the row number; the rest is split into fields, e.g.
			// "3,a.txt,lbl,Cap,t.img,7" puts {"a.txt","lbl","Cap","t.img","7"} at slot 3.
			int pos = line.indexOf(",");
			int index = Integer.parseInt(line.substring(0, pos));
			memorylist[index] = line.substring(pos + 1).split(",");
		}

		// A blank label becomes null; without a fifth field the flag index is -1, which makes the
		// adapter check the memory flag by row position.
		for (int i = 0; i < memorylist.length; i++) {
			if (memorylist[i][1].trim().equals("")) {
				memorylist[i][1] = null;
			}
			this.listAdapter.addItem(memorylist[i][0], memorylist[i][1], memorylist[i][2], memorylist[i][3],
					memorylist[i].length > 4 ? Integer.parseInt(memorylist[i][4]) : -1);
		}

		// The panel stays hidden until the slide-in begins, so getVisibility() reports false until
		// then.
		this.layout.setVisibility(LinearLayout.INVISIBLE);
		this.isAnime = false;
		this.phase = -1;
	}

	/**
	 * Only attaches the panel; the animation starts in show2() on the next tick().
	 */
	public void show() {
		this.frameLayout.addView(this.layout);
		this.phase = PhaseShow;
	}

	private void show2() {
		// Slides down from one panel height above its place in 250 ms; fill-after keeps it at the
		// end position.
		TranslateAnimation translate = new TranslateAnimation(0.0f, 0.0f, -this.layout.getHeight(), 0.0f);
		translate.setDuration(250);
		translate.setFillAfter(true);
		translate.setFillEnabled(true);

		translate.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				// The panel becomes visible only when the slide actually starts, avoiding a frame
				// shown at its final place.
				loadFilename = null;
				layout.setVisibility(LinearLayout.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Reaching PhaseTick leaves tick() idle until hide() or PhaseStart changes the
				// phase.
				isAnime = false;
				phase = PhaseTick;
			}
		});
		this.layout.setAnimation(translate);
		this.isAnime = true;
		this.phase = PhaseShowWait;
		// Refreshes the rows so their enabled state and images follow the current flags, then asks
		// the canvas view to redraw.
		this.listAdapter.notifyDataSetChanged();
		((Avg) this.context).tCanvasDelta.invalidate();
	}

	public void hide() {
		// The selection is cleared so no row stays highlighted during the slide-out.
		this.listView.setSelection(-1);
		this.listView.invalidateViews();
		// Slides from its place to one panel height above, the reverse of show2().
		TranslateAnimation translate = new TranslateAnimation(0.0f, 0.0f, 0.0f, -this.layout.getHeight());
		translate.setDuration(250);
		translate.setFillAfter(true);
		translate.setFillEnabled(true);

		translate.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				// Hidden at the end, and PhaseFinish makes the next tick() remove the panel from
				// the frame.
				layout.setVisibility(LinearLayout.INVISIBLE);
				isAnime = false;
				phase = PhaseFinish;
			}
		});
		this.layout.setAnimation(translate);
		this.isAnime = true;
		this.phase = PhaseHide;
		this.listAdapter.notifyDataSetChanged();
		((Avg) this.context).tCanvasDelta.invalidate();
	}

	/**
	 * Stays true through the slide-out, since the panel is hidden only when that animation ends.
	 */
	public boolean getVisibility() {
		return this.layout.getVisibility() == LinearLayout.VISIBLE;
	}

	/**
	 * Returns true each tick except the one handling PhaseFinish, which removes the panel and
	 * returns false. The back key, when no slide runs, calls hide() whatever the phase.
	 */
	public boolean tick(TKey key) {
		boolean result = true;
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK && !this.isAnime) {
			hide();

		} else {
			switch (this.phase) {
				case PhaseShow:
					show2();
					break;
				case PhaseStart:
					int packstatus = ((Avg) this.context).tstorage.isFileExistsPack(this.loadFilename);
					// FileNotExists leaves the phase unchanged so the same check runs again on the
					// next tick; FileExists plays the file, and any other value asks for a download.
					if (packstatus != TStorage.FileNotExists) {
						if (packstatus == TStorage.FileExists) {
							((Avg) this.context).tmediaplayer.play2(TMediaPlayer.TrackBGM, this.loadFilename, true, 0);
							this.phase = PhaseTick;
						} else {
							// The error status is read and cleared each time, so a later check
							// sees only new results.
							int status = ((Avg) this.context).tHttp.getErrorStatus();
							((Avg) this.context).tHttp.clearErrorStatus();
							// StatusCanceled gives up and returns to the idle phase, so the
							// download is not requested again every tick.
							if (status == THttp.StatusCanceled) {
								this.phase = PhaseTick;
								break;
							}
							((Avg) this.context).tHttp.executeCgi(this.loadFilename, "this", "pack", true);
						}
					}
					break;
				case PhaseFinish:
					frameLayout.removeView(layout);
					result = false;
					break;
			}
		}
		return result;
	}

	/**
	 * Holds the rows in the order addItem was called; both isEnabled and getView decide a row's
	 * state from the same flags.
	 */
	private class ListAdapter extends BaseAdapter {
		private Context context;

		private List<Status> list;

		private Bitmap maskBitmap;

		private Bitmap thumbnail;

		public ListAdapter(Context context) {
			this.context = context;
			this.list = new ArrayList<Status>();
		}

		@Override
		public int getCount() {
			return this.list.size();
		}

		@Override
		public Object getItem(int position) {
			return this.list.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		/**
		 * Returns false for all rows during a slide. Rows with index below 0 use the memory flag
		 * at their position; other rows are enabled only when the global flag at their index is
		 * positive.
		 */
		@Override
		public boolean isEnabled(int position) {
			boolean result = false;
			if(!isAnime) {
				Status status = (Status) getItem(position);
				int index = status.getIndex();
				if (index < 0) {
					result = ((Avg) context).globaldata.flags.getMemoryFlag(position);
				} else if (((Avg) context).globaldata.flags.getGlobalFlag(index) > 0) {
					result = true;
				}
			}
			return result;
		}

		/**
		 * Reuses the ViewHolder stored as the row view's tag when a view is recycled. The flag is
		 * computed as in isEnabled but without the isAnime check, so rows keep their look during a
		 * slide.
		 */
		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// コンバートビューをViewHorderにキャストする．
			ViewHolder holder;
			Status status = (Status) getItem(position);
			if (convertView == null) {

				holder = new ViewHolder();
				holder.tvCaption = new TextView(this.context);
				// おまじない的なpaddingの設定が無いと行間が開きすぎてテキストが中央寄せしないのでPadding指定
				holder.tvCaption.setPadding(0, 12, 0, 12);
				holder.tvCaption.setTextSize(fontSize);
				holder.tvCaption.setGravity(Gravity.CENTER);
				holder.imCaption = new ImageView(this.context);
				holder.imCaption.setPadding(8, 8, 8, 8);
				LinearLayout layout = new LinearLayout(this.context);
				layout.addView(holder.imCaption);
				layout.addView(holder.tvCaption, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.FILL_PARENT));
				convertView = layout;
				convertView.setTag(holder);
			} else {

				holder = (ViewHolder) convertView.getTag();
			}

			boolean flag = false;
			int index = status.getIndex();
			if (index < 0) {
				flag = ((Avg) context).globaldata.flags.getMemoryFlag(position);
			} else {
				if (((Avg) context).globaldata.flags.getGlobalFlag(index) > 0) {
					flag = true;
				}
			}
			int width;
			int height;
			if (flag) {
				holder.tvCaption.setTextColor(TMemoryMode.MemoryModeEnabledColor);
				holder.tvCaption.setText(status.getCaption());
				// The thumbnail field is overwritten for every row and only holds the last image
				// loaded.
				this.thumbnail = ((Avg) this.context).tstorage.loadImage(status.getThumbnail());
				holder.imCaption.setImageBitmap(thumbnail);
				width = thumbnail.getWidth();
				height = thumbnail.getHeight();
			} else {
				holder.tvCaption.setTextColor(TMemoryMode.MemoryModeDisabledColor);
				this.maskBitmap = ((Avg) this.context).tstorage.loadImage(MaskPartsFileName);
				holder.imCaption.setImageBitmap(maskBitmap);
				holder.tvCaption.setText("？");
				width = maskBitmap.getWidth();
				height = maskBitmap.getHeight();
			}
			// The image is scaled by magnification, e.g. a 100x75 thumbnail at 1.5 becomes 150x112
			// after truncation.
			ViewGroup.LayoutParams params = holder.imCaption.getLayoutParams();
			float magnification = ((Avg) this.context).tScreenStatus.magnification;
			params.width = (int) (width * magnification);
			params.height = (int) (height * magnification);
			holder.imCaption.setLayoutParams(params);
			return convertView;
		}

		public void addItem(String file, String label, String caption, String thumbnail, int index) {
			this.list.add(new Status(file, label, caption, thumbnail, index));
		}
	}

	private class ViewHolder {
		TextView tvCaption;

		ImageView imCaption; // サムネイルのイメージ
	}

	/**
	 * One list row: script file, label (null when blank), caption, thumbnail path and flag index
	 * (-1 when the row uses its position).
	 */
	private class Status {

		private String file;

		private String label;

		private String caption;

		private String thumbnail;

		private int index;

		public Status(String file, String label, String caption, String thumbnail, int index) {
			set(file, label, caption, thumbnail, index);
		}

		public void set(String file, String label, String caption, String thumbnail, int index) {
			this.file = file;
			this.label = label;
			this.caption = caption;
			this.thumbnail = thumbnail;
			this.index = index;
		}

		public String getFile() {
			return this.file;
		}

		public String getLabel() {
			return this.label;
		}

		public String getCaption() {
			return this.caption;
		}

		public String getThumbnail() {
			return this.thumbnail;
		}

		public int getIndex() {
			return this.index;
		}
	}

	/**
	 * ListView delivers clicks only for rows where isEnabled is true. The chosen file and label
	 * are handed to the Avg context before hiding, and the BGM track is stopped and cleared from
	 * the script state.
	 */
	private final AdapterView.OnItemClickListener memoryOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			if(!isAnime) {
				Status status = (Status) ((ListView) parent).getItemAtPosition(position);
				((Avg) context).memoryScriptFile = status.getFile();
				((Avg) context).memoryLabelName = status.getLabel();
				hide();
				((Avg) context).tmediaplayer.stop(TMediaPlayer.TrackBGM, true);
				((Avg) context).localdata.script.setBGM(null, 0);
			}
		}
	};

	/**
	 * Returning true consumes the long press, so it does nothing and does not also act as a click.
	 */
	private final AdapterView.OnItemLongClickListener memoryOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			return true;
		}
	};
}
