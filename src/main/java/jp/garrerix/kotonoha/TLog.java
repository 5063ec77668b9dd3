/*
 * Keeps a scrollable backlog of text entries, each with an optional voice, and shows it as a
 * translucent overlay that slides down over the screen. Messages are appended through add() and
 * merged into list entries; show() attaches the overlay to the frame and arms a phase machine that
 * the caller drives through tick(). The slide-in starts two ticks later, and once it ends the
 * phase is PhaseTick: tapping an entry that has a voice plays its voices one after another. hide()
 * slides the overlay back up and only detaches it, clears key state and resets the phase after
 * that animation ends.
 */
package jp.garrerix.kotonoha;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.Gravity;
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
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

public class TLog
{
	/**
	 * Partly transparent black drawn behind the whole overlay, so the screen underneath stays
	 * faintly visible.
	 */
	private static final int LogBackgroundColor = 0xC0000000;
	private static final int LogFontSize = 12;
	private static final int LogFontColor = 0xFFE0E0E0; // ARGB8888
	/**
	 * Phases advanced by tick() and the animation callbacks; PhaseShowWait and PhaseHideWait have
	 * no case in tick(), so they just hold until an animation callback moves the phase on.
	 */
	private static final int PhaseNone = 0;
	private static final int PhaseShow = 1;
	private static final int PhaseShow1 = 2;
	private static final int PhaseShowWait = 3;
	private static final int PhaseTick = 4;
	private static final int PhaseHideWait = 5;
	/**
	 * Voice paths of the last tapped entry and the index of the next one to play; show() resets
	 * both so no old queue carries over.
	 */
	private String[] voiceList;
	private int voiceListIndex;
	private final AdapterView.OnItemClickListener logOnItemClickListener = 
			new AdapterView.OnItemClickListener() {
		// Plays the first path right away and leaves the rest for tick(); for a voice of "a`b`c",
		// "a" plays now, and tick() then plays "b" and "c" in turn, each after the previous one
		// has finished.
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	    	ListView listView = (ListView)parent;
	    	Log log = (Log)listView.getItemAtPosition(position);
	    	String voice = log.getVoice();
	    	voiceListIndex = 0;
	    	if (voice != null) {
	    		voiceList = voice.split("`");
	    		if (voiceList.length > 0) {
	    			playVoice(voiceList[voiceListIndex++]);
	    		}
	    	}
		}
	};
	private FrameLayout frameLayout;
	private LinearLayout layout;
	private ListView listView;
	private ListLogAdapter listLogAdapter;
	private Button button;
	private Context context;
	private int phase;
	private boolean isAnime;
	private boolean visible;
	private float fontsize;
	private int padding;


	/**
	 * Scales text and padding by magnification over density; with magnification 1 and density 1.5,
	 * fontsize is 12*1.5/1.5 = 12 and padding stays 8. The close bar is 48 px high, or 32 px times
	 * the pixel density at density 2 or above, so at 3 it is 96 px and the button is 80*(96/48) =
	 * 160 px wide.
	 */
	public TLog(Context context, FrameLayout frameLayout, TScreenStatus tScreenStatus) {
		this.context = context;
		this.frameLayout = frameLayout;
		fontsize = LogFontSize;
		padding = 8;
		fontsize = (int)(tScreenStatus.magnification * LogFontSize * 1.5f / tScreenStatus.density);
		padding = (int)(padding * tScreenStatus.magnification * 1.5f / tScreenStatus.density);
		int ButtonHeight = 48;
		if (TCanvas.getPixelDensity(context) >= 2.0f) {
			ButtonHeight = (int)(32 * TCanvas.getPixelDensity(context));
		}

		layout = new LinearLayout(context);
		{
		    layout.setLayoutParams(new FrameLayout.LayoutParams(
                tScreenStatus.surfaceWidth,
                tScreenStatus.surfaceHeight,
                Gravity.CENTER
		    ));
			layout.setOrientation(LinearLayout.VERTICAL);
			layout.setBackgroundColor(LogBackgroundColor);
		}

		// selector shown while a log item is pressed
		StateListDrawable selector = new StateListDrawable();
		GradientDrawable pressed = new GradientDrawable();
		pressed.setShape(GradientDrawable.RECTANGLE);
		pressed.setColor(0xFF888888);
		selector.addState(new int[] { android.R.attr.state_pressed }, pressed);

		listLogAdapter = new ListLogAdapter(context);
		listView = new ListView(context);
		{
		    // The list is shorter than the surface by the button height, so the close bar fits
		    // under it in the vertical layout.
		    listView.setLayoutParams(new FrameLayout.LayoutParams(
                tScreenStatus.surfaceWidth,
                tScreenStatus.surfaceHeight - ButtonHeight,
                Gravity.CENTER
		    ));
		    listView.setAdapter(listLogAdapter);
		    listLogAdapter.notifyDataSetChanged();
		    listView.setOnItemClickListener(logOnItemClickListener);
		    listView.setSelector(selector);
		    // A transparent cache hint stops the list from painting an opaque colour over the
		    // translucent background while it scrolls.
		    listView.setCacheColorHint(0x00000000);
		    listView.setFadingEdgeLength(0);
	    }

		LinearLayout layout1 = new LinearLayout(context);
		{
			layout1.setGravity(Gravity.CENTER);

			BitmapDrawable bd = (BitmapDrawable) context.getResources().getDrawable(R.drawable.close_back);
			layout1.setBackgroundDrawable(bd);
			layout1.setLayoutParams(new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
			));
		}

		button = new Button(context);
		{
			button.setBackgroundResource(R.drawable.xml_close_button);
			button.setHeight(ButtonHeight);
			button.setWidth((int)(80 * (ButtonHeight / 48.0f)));
			button.setOnClickListener(new OnClickListener() {
				public void onClick(View arg0) {
					// Clicks are ignored while a slide is running, so a second hide cannot start
					// over an animation already under way.
					if (!isAnime) {
						hide();
					}
				}
			});

			layout1.addView(button);
		}

		layout.addView(listView);
		layout.addView(layout1);
		// The overlay stays invisible until the slide-in animation actually starts.
		layout.setVisibility(View.INVISIBLE);

		phase = PhaseNone;
		isAnime = false;
		visible = false;
	}


	void add(String message, String voice) {
		listLogAdapter.addItem(message, voice);
		listLogAdapter.notifyDataSetChanged();
	}


	void add(String message) {
		listLogAdapter.addItem(message, null);
		listLogAdapter.notifyDataSetChanged();
	}


	String getLastMessage() {
		return listLogAdapter.getLastMessage();
	}


	public void clear() {
		listLogAdapter.clearItem();
		listLogAdapter.notifyDataSetChanged();
	}


	/**
	 * The slide-in is not started here: tick() runs show1() two ticks later, once the message
	 * drawing has completed, because show1() takes the start offset from layout.getHeight().
	 */
	public void show() {
		visible = true;
		frameLayout.addView(layout);
		voiceList = null;
		voiceListIndex = 0;
		phase = PhaseShow;
	}


	public void show1() {
		TranslateAnimation translate;
		// Starts one full overlay height above its place and slides down to it in 250 ms;
		// fill-after keeps it at the end position.
		translate = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
		translate.setDuration(250);
		translate.setFillAfter(true);
		translate.setFillEnabled(true);
		translate.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {
				// Jumps to the end of the list so the newest entries are in view when the overlay
				// appears.
				listView.setSelection(listView.getCount());
				layout.setVisibility(View.VISIBLE);
			}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				phase = PhaseTick;
				isAnime = false;
			}
		});

		layout.setAnimation(translate);
		isAnime = true;
		listLogAdapter.notifyDataSetChanged();
		((Avg)context).tCanvasDelta.invalidate();
	}


	public void hide() {
		// Clears any selection before sliding out; setting PhaseHideWait below and notifying the
		// adapter makes isEnabled() report every row as disabled during the slide.
		listView.setSelection(-1);
		listView.invalidateViews();
		TranslateAnimation translate;
		translate = new TranslateAnimation(0, 0, 0, -layout.getHeight());
		translate.setDuration(250);
		translate.setFillAfter(true);
		translate.setFillEnabled(true);
		translate.setAnimationListener(new AnimationListener() {
			public void onAnimationStart(Animation animation) {}
			public void onAnimationRepeat(Animation animation) {}
			public void onAnimationEnd(Animation animation) {
				// Cleanup is posted to the handler's thread and runs after the animation callback
				// returns, instead of removing the view from inside it.
				new Handler().post(new Runnable() {
					public void run() {
						// Hides and detaches the overlay, clears the key state in tKey, and
						// returns to PhaseNone so tick() reports false again.
						layout.setVisibility(View.INVISIBLE);
						frameLayout.removeView(layout);
						((Avg)context).tKey.clear();
						((Avg)context).tKey.clearKeyCode();
						phase = PhaseNone;
						isAnime = false;
						visible = false;
					}
				});
			}
		});

		layout.setAnimation(translate);
		isAnime = true;
		phase = PhaseHideWait;
		listLogAdapter.notifyDataSetChanged();
		((Avg)context).tCanvasDelta.invalidate();
	}


	public void setVisible(boolean visible) {
		if (visible) {
			show();
		}
		else {
			hide();
		}
	}


	public boolean getVisible() {
		return visible;
	}


	/**
	 * Returns false only while the log is inactive (PhaseNone) and true in every other phase,
	 * including the waits while it opens or closes.
	 */
	public boolean tick() {
		switch (phase) {
		case PhaseNone:
			return false;

		case PhaseShow:
			// wait complete drawing message
			phase = PhaseShow1;
			break;

		case PhaseShow1:
			// call after all messages drawn
			show1();
			phase = PhaseShowWait;
			break;

		case PhaseTick:
			// The next queued voice starts only when no voice is playing, so the voices of one
			// entry never overlap.
			if (!((Avg)context).tmediaplayer.isPlayingVoice() && voiceList != null && voiceListIndex < voiceList.length) {
				playVoice(voiceList[voiceListIndex++]);
			}
			break;
		}

		return true;
	}

    private void playVoice(String path) {
        ((Avg)context).tmediaplayer.playVoice(path);
    }

	/**
	 * One backlog entry; voice is null or one or more paths joined by a backtick, and the adapter
	 * edits both fields in place.
	 */
	public class Log {
		private String  message;
		private String  voice;

		public Log(String message, String voice) {
			this.message = message;
			this.voice = voice;
		}

		public String getMessage() {
			return message;
		}

		public String getVoice() {
			return voice;
		}
	}

	/**
	 * Row widgets cached in the row's tag, so recycled rows skip building their views again.
	 */
	private static class ViewHolder {
		ExTextView tvMessage;
		ImageView ivVoice;
	}

	private class ListLogAdapter extends BaseAdapter {
		private Context context;
		private List<Log> list;
		private Bitmap speakerimage;

		public ListLogAdapter(Context context) {
			this.context = context;
			list = new ArrayList<Log>();
			BitmapFactory.Options bitmapoptions = new BitmapFactory.Options();
			bitmapoptions.inScaled = false;
			bitmapoptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
			// Decodes at the resource's own pixel size, then scales by density/1.5; at density 3
			// the speaker icon is doubled.
			speakerimage = BitmapFactory.decodeResource(this.context.getResources(), R.drawable.speaker, bitmapoptions);
			speakerimage = TCanvas.scalingBitmap(speakerimage, TCanvas.getPixelDensity(context) / 1.5f);
		}

		public int getCount() {
			return list.size();
		}

		public Object getItem(int position) {
			return list.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// A row can be tapped only when the overlay is fully shown and the entry has a
			// non-empty voice.
			boolean enabled = false;
			if (phase == PhaseTick) {
				Log log = (Log)getItem(position);
				enabled = (log.getVoice() != null && log.getVoice().length() != 0)? true: false;
			}
			return enabled;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			Log log = (Log)getItem(position);
			if (convertView == null) {
				LinearLayout layout = new LinearLayout(context);
				{
					layout.setOrientation(LinearLayout.HORIZONTAL);
				}
				convertView = layout;
				holder = new ViewHolder();
				{
					holder.tvMessage = new ExTextView(context);
					// The text takes the surface width minus the icon width, leaving room for the
					// speaker at the right.
					holder.tvMessage.setLayoutParams(new LinearLayout.LayoutParams(
						((Avg)context).tScreenStatus.surfaceWidth - speakerimage.getWidth(),
						LinearLayout.LayoutParams.WRAP_CONTENT
					));
					holder.tvMessage.setPadding(padding * 2, padding, 0, padding);
					holder.tvMessage.setTextSize(fontsize);
					holder.tvMessage.setTextColor(LogFontColor);
					holder.tvMessage.setTypeface(((Avg)context).typeface);
					layout.addView(holder.tvMessage);

					FrameLayout layout2 = new FrameLayout(context);
					{
					}
					layout.addView(layout2, new FrameLayout.LayoutParams(
						FrameLayout.LayoutParams.MATCH_PARENT,
						FrameLayout.LayoutParams.MATCH_PARENT
					));

					holder.ivVoice = new ImageView(context);
					{
						FrameLayout.LayoutParams p = new FrameLayout.LayoutParams(speakerimage.getWidth(), speakerimage.getHeight());
						p.gravity = Gravity.CENTER_VERTICAL | Gravity.RIGHT;
						holder.ivVoice.setLayoutParams(p);
						holder.ivVoice.setPadding(0, padding, padding * 2, padding);
						holder.ivVoice.setScaleType(ScaleType.FIT_END);
					}
					layout2.addView(holder.ivVoice);
				}
				convertView.setTag(holder);
			}
			else {
				holder = (ViewHolder)convertView.getTag();
			}

			// Recycled rows must have the icon set or cleared every time, or a speaker would carry
			// over onto an entry that has no voice.
			if (log.getVoice() != null && log.getVoice().length() != 0) {
				holder.ivVoice.setImageBitmap(speakerimage);
			}
			else {
				holder.ivVoice.setImageBitmap(null);
			}

			holder.tvMessage.setExText(log.getMessage());
			return convertView;
		}

		/**
		 * "#" starts a new empty entry holding the given voice; any other message is appended to
		 * the last entry, which is created first if the list is empty. A voice is merged only when
		 * it differs from the whole stored string: "a" plus "a" stays "a", while "a" plus "b"
		 * gives "a`b".
		 */
		void addItem(String message, String voice) {
			if (message.equals("#")) {
				list.add(new Log("", voice));
			}
			else {
				if (list.size() == 0) {
					list.add(new Log("", null));
				}
				int index = list.size() - 1;
				Log log = list.get(index);
				if (log.message.length() > 0) {
					log.message += message;
				}
				else {
					log.message = message;
				}
				if (log.voice == null) {
					log.voice = voice;
				}
				else if (voice != null && !log.voice.equals(voice)) {
					log.voice += "`" + voice;
				}
				list.set(index, log);
			}

			// Caps the backlog at 100 entries; each add grows the list by at most one, so dropping
			// the oldest entry once is enough.
			if (getCount() > 100) {
				list.remove(0);
			}
		}

		/**
		 * Null when the backlog is empty.
		 */
		String getLastMessage() {
			return (list.size() > 0)? list.get(list.size() - 1).message: null;
		}

		public void removeItem(int position) {
			list.remove(position);
		}

		public void clearItem() {
			list.clear();
		}
	}
}
