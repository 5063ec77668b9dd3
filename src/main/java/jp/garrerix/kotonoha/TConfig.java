/*
 * Builds and runs a settings panel: a vertical layout holding a scrolling list of setting rows and
 * a close bar, which slides in from the top over the given frame. show picks the rows, dropping
 * the translation and ruby rows until the global clear flag is set, and attaches the panel. tick
 * is called repeatedly; it advances the phase and starts the slide-in one call later. hide slides
 * the panel out and then detaches it. The adapter rebuilds every row from current environment
 * values, global flags and volumes, and the click and seek bar listeners write changes straight
 * back to those stores.
 */
package jp.garrerix.kotonoha;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.view.animation.Animation;
import android.view.animation.Animation.AnimationListener;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;

public class TConfig {
	/**
	 * Panel lifecycle states held in phase. It is PhaseNone while detached, PhaseShow and
	 * PhaseShow1 while waiting to start the slide-in, PhaseShowWait during the slide-in, and
	 * PhaseTick once it has finished.
	 */
	private static final int PhaseNone     = 0;
	private static final int PhaseShow     = 1;
	private static final int PhaseShow1    = 2;
	private static final int PhaseShow2    = 3;
	private static final int PhaseShowWait = 4;
	private static final int PhaseTick     = 5;

	/**
	 * Row kinds. The value is only an identifier matched in getView and the click listener, not a
	 * list position, because rows are ordered by ItemList. The four Caption kinds are image
	 * headings rather than settings.
	 */
	private static final int ItemCaptionText     =  0;
	private static final int ItemMessageSpeed    =  1;
	private static final int ItemAutoSpeed       =  2;
	private static final int ItemSkipMode        =  3;
	private static final int ItemCaptionSystem   =  4;
	private static final int ItemEffectMode      =  5;
	private static final int ItemVibrationMode   =  6;
	private static final int ItemAnimOffSkipping =  7;
	private static final int ItemCaptionSound    =  8;
	private static final int ItemBGMVolume       =  9;
	private static final int ItemSEVolume        = 10;
	private static final int ItemVoiceVolume     = 11;
	private static final int ItemVoiceMode       = 12;
	private static final int ItemVoiceCut        = 13;
	private static final int ItemCaptionOther    = 14;
	private static final int ItemStore           = 15;
	private static final int ItemOther           = 16;
	private static final int ItemReset           = 17;
	private static final int ItemTranslation     = 18;
	private static final int ItemRuby            = 19;
	private static final int ItemStudy           = 20;

	/**
	 * Display order of the rows. Its 17 entries include the translation and ruby rows, which show
	 * removes while the game has not been cleared. A kind missing from this array never gets a
	 * row.
	 */
	private static final int[] ItemList = {
		ItemCaptionText,
		ItemMessageSpeed,
		ItemAutoSpeed,
		ItemSkipMode,
		ItemCaptionSystem,
		ItemEffectMode,
		ItemVibrationMode,
		ItemTranslation,
		ItemRuby,
		ItemStudy,
		ItemCaptionSound,
		ItemBGMVolume,
		ItemSEVolume,
		ItemVoiceVolume,
		ItemVoiceMode,
		ItemVoiceCut,
		ItemReset,
	};

	/**
	 * Text sizes passed to TextView.setTextSize, so they are in scaled pixels. The constructor
	 * copies them into captionFontsize and captionHelpFontSize.
	 */
	private static final int ConfigCaptionFontSize = 18;
	private static final int ConfigCaptionHelpFontSize = 12;

	/**
	 * ARGB colours: a half-transparent grey for a pressed row and a mostly opaque black behind the
	 * whole panel.
	 */
	private static final int ConfigSelectCursorColor =  0x80808080;
	private static final int ConfigBackgroundColor   = 0xC0000000;

	private static final int ConfigCaptionFontColor          = 0xffe0e0e0;
	private static final int ConfigCaptionDisabledFontColor  = 0xffa0a0a0;
	private static final int ConfigCaptionHelpFontColor      = 0xff808080;

	/**
	 * In option rows, the chosen option is drawn in ConfigEnableFontColor and every other option
	 * in ConfigDisableFontColor.
	 */
	private static final int ConfigEnableFontColor           = 0xffe0e0e0;
	private static final int ConfigDisableFontColor          = 0xff606060;

	/**
	 * context is cast to Avg throughout this class and its listeners, so it must be the Avg
	 * instance.
	 */
	private Context context;
	private FrameLayout frameLayout;
	private ListView listView;
	private ListConfigAdapter listConfigAdapter;

	private Button button;
	private GestureDetector gestureDetector;
	private LinearLayout layout;

	/**
	 * phase holds one of the Phase constants. isAnime is true while a slide animation runs and
	 * gates the close button. longtap is set by the gesture listener when a press is held.
	 */
	private int phase;
	private boolean isAnime;
	private boolean longtap;

	private float captionFontsize;
	private float captionHelpFontSize;

	/**
	 * Row kinds currently shown. It stays empty until show fills it, so the adapter reports no
	 * rows before the first show.
	 */
	private int[] itemList;

	// コンストラクタ
	TConfig(Context context, FrameLayout frameLayout, TScreenStatus tScreenStatus) {
		// Builds the whole view tree once and leaves it hidden and unattached. show attaches it to
		// frameLayout and hide removes it, so the same views are reused every time the panel
		// opens.
		this.context = context; this.frameLayout = frameLayout;
		captionFontsize = ConfigCaptionFontSize;
		captionHelpFontSize = ConfigCaptionHelpFontSize;

		// Close bar height in pixels: 48 below density 2.0, otherwise 32 dp. For example, density
		// 3.0 gives 96.
		int ButtonHeight = 48;
		if(TCanvas.getPixelDensity(context) >= 2.0f) {
			ButtonHeight = (int)(32.0f * TCanvas.getPixelDensity(context));
		}

		itemList = new int[0];

		layout = new LinearLayout(context);
		layout.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.CENTER));
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setBackgroundColor(ConfigBackgroundColor);

		// Only the pressed state has a drawable, so a row is tinted only while it is being
		// touched.
		StateListDrawable selector = new StateListDrawable();
		GradientDrawable shape = new GradientDrawable();
		shape.setShape(GradientDrawable.RECTANGLE);
		shape.setColor(ConfigSelectCursorColor);
		selector.addState(new int[] { android.R.attr.state_pressed }, shape);

		gestureDetector = new GestureDetector(this.context, simpleOnGestureListener);
		listConfigAdapter = new ListConfigAdapter(this.context);

		listView = new ListView(context);
		// The list is shorter than the panel by ButtonHeight, which leaves space for the close bar
		// below it.
		listView.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight - ButtonHeight, Gravity.CENTER));
		listView.setAdapter(listConfigAdapter);
		listConfigAdapter.notifyDataSetChanged();
		listView.setOnTouchListener(configOnTouchListener);
		listView.setOnItemClickListener(configOnItemClickListener);
		listView.setSelector(selector);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setFadingEdgeLength(0);

		LinearLayout layout1 = new LinearLayout(context);
		layout1.setGravity(Gravity.CENTER);
		BitmapDrawable bitmapDrawable = (BitmapDrawable)context.getResources().getDrawable(R.drawable.close_back);
		layout1.setBackgroundDrawable(bitmapDrawable);
		layout1.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

		button = new Button(context);
		button.setBackgroundResource(R.drawable.xml_close_button);
		button.setHeight(ButtonHeight);
		// Width keeps an 80 to 48 ratio with the height: a height of 48 gives 80, and 96 gives
		// 160.
		button.setWidth((int)(80.0f * (ButtonHeight/48.0f)));
		button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(final View view) {
				LogUtil.log("onClick");
				// Taps are ignored while a slide runs, so a tap during the slide-in, or a second
				// tap during the slide-out, starts no new hide animation.
				if (isAnime == false)
					hide();
			}
		});

		layout1.addView(button);
		layout.addView(listView);
		layout.addView(layout1);


		// The layout starts invisible; show1's animation listener makes it visible when the slide
		// begins.
		layout.setVisibility(View.INVISIBLE);
		phase = PhaseNone;
		isAnime = false;
	}

	// 表示
	public void show() {
		// Rebuilds itemList on every call from the global clear flag. With the flag at 0, two rows
		// are filtered out, leaving 15 of the 17; otherwise the shared ItemList array itself is
		// used. show only attaches the panel and sets PhaseShow; the slide starts later from tick.
		if (((Avg)context).globaldata.flags.getGlobalFlagInt("$sf.gameclear") == 0) {
			itemList = new int[ItemList.length - 2];
			int i = 0;
			for (int n : ItemList) {
				if (n != ItemTranslation && n != ItemRuby)
					itemList[i++] = n;
			}
		}
		else
			itemList = ItemList;

		// Android throws if the layout still has a parent, so show must not be called again before
		// hide's posted removal has run.
		frameLayout.addView(layout);
		phase = PhaseShow;
	}

	// 表示
	public void show1() {
		// Slides the panel from one full height above its place down into place over 250 ms. tick
		// runs this at least one call after show attached the layout, so the layout has had a pass
		// before its height is read here. fillAfter keeps the end position, and onAnimationEnd
		// sets PhaseTick and clears isAnime.
		TranslateAnimation translate = new TranslateAnimation(0.0f, 0.0f, -layout.getHeight(), 0.0f);
	    translate.setDuration(250);
	    translate.setFillAfter(true);
	    translate.setFillEnabled(true);
	    AnimationListener animationListener = new AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) {
				layout.setVisibility(View.VISIBLE);
			}
			@Override
			public void onAnimationRepeat(final Animation animation) {
			}
			@Override
			public void onAnimationEnd(final Animation animation) {
				phase = PhaseTick;
				isAnime = false;
			}
		};
		translate.setAnimationListener(animationListener);
		layout.setAnimation(translate);
		isAnime = true;
		// Rows are rebuilt here so they show the current settings each time the panel opens, after
		// show has swapped itemList.
		listConfigAdapter.notifyDataSetChanged();
		((Avg) context).tCanvasDelta.invalidate();
	}

	// 消去
	public void hide() {
		// Clears the list selection, then slides the panel up by its own height over 250 ms.
		// isAnime is set as soon as the slide is set up, so the close button cannot start another
		// slide.
		listView.setSelection(-1);
		listView.invalidateViews();
		TranslateAnimation translate = new TranslateAnimation(0.0f, 0.0f, 0.0f, -layout.getHeight());
	    translate.setDuration(250);
	    translate.setFillAfter(true);
	    translate.setFillEnabled(true);
	    AnimationListener animationListener = new AnimationListener() {
			@Override
			public void onAnimationStart(final Animation animation) {
			}
			@Override
			public void onAnimationRepeat(final Animation animation) {
			}
			@Override
			public void onAnimationEnd(final Animation animation) {
				// The detach and reset are posted to a Handler rather than done inside
				// onAnimationEnd, so the layout is removed after the animation callback has
				// returned. Afterwards phase is PhaseNone, so tick returns false again and show
				// may attach the layout anew.
				Handler handler = new Handler();
				handler.post(new Runnable() {
					@Override
					public void run() {
						layout.setVisibility(View.INVISIBLE);
						frameLayout.removeView(layout);

						((Avg) context).tKey.clear();
						((Avg) context).tKey.clearKeyCode();

						phase = PhaseNone;
						isAnime = false;
					}
				});
			}
		};
		translate.setAnimationListener(animationListener);
		layout.setAnimation(translate);
		isAnime = true;
		listConfigAdapter.notifyDataSetChanged();
		((Avg) context).tCanvasDelta.invalidate();
	}

	/**
	 * Passing true only attaches the panel and arms the phases; the panel becomes visible later,
	 * once tick has started the slide.
	 */
	public void setVisible(boolean value) {
		if (value)
			show();
		else
			hide();
	}

	/**
	 * Returns true from the start of the slide-in until hide's posted runnable makes the layout
	 * invisible, so it stays true during the slide-out.
	 */
	public boolean getVisible() {
		return (layout.getVisibility() == View.VISIBLE);
	}

	// 次のステージに変更
	public boolean tick() {
		// Returns false only in PhaseNone, so true means the panel is attached. PhaseShow waits
		// one call. PhaseShow1 starts show1 and moves to PhaseShowWait. The other phases change
		// nothing; PhaseTick is set by the animation listener, not here.
		boolean flag = false;
		switch (phase) {
		case PhaseNone:
			flag = false;
			break;

		case PhaseShow:
			phase = PhaseShow1;
			flag = true;
			break;

		case PhaseShow1:
			show1();
			phase = PhaseShowWait;
			flag = true;
			break;

		default:
			flag = true;
			break;
		}
		return flag;
	}

	/**
	 * The adapter keeps no values of its own: each getView reads from Avg, so notifyDataSetChanged
	 * is how rows are refreshed after a setting changes.
	 */
	private class ListConfigAdapter extends BaseAdapter {
		private Context context;

		public ListConfigAdapter(Context context) {
			this.context = context;
		}

		/**
		 * The row count follows whichever array itemList currently holds, so it changes when show
		 * swaps the array.
		 */
		public int getCount() {
			return itemList.length;
		}

		/**
		 * Returns null for every row; the listeners work from the position and itemList instead.
		 */
		public Object getItem(int position) {
			return null;
		}

		public long getItemId(int position) {
			return position;
		}

		/**
		 * Caption rows return false, so the ListView neither highlights them nor reports clicks on
		 * them, and the click listener only ever sees setting rows.
		 */
		public boolean isEnabled (int position) {
			int item = itemList[position];
			return (item != ItemCaptionText && item != ItemCaptionSystem && item != ItemCaptionSound && item != ItemCaptionOther);
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			// Builds a new row on every call and ignores convertView, so each refresh reflects
			// current values. Caption kinds become a single image on the config_back background.
			// The other kinds get a Params skeleton, filled by setSelectItem or setSeekBarItem;
			// reset gets only its two texts.
			int item = itemList[position];

			LinearLayout layout = new LinearLayout(context);
			layout.setOrientation(LinearLayout.VERTICAL);
			if (item == ItemCaptionText || item == ItemCaptionSystem || item == ItemCaptionSound || item == ItemCaptionOther) {
				ImageView iv = new ImageView(context);
				iv.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
				iv.setImageResource((item == ItemCaptionText  ? R.drawable.config_caption_text   : 
					                (item == ItemCaptionSystem ? R.drawable.config_caption_system : 
					                (item == ItemCaptionSound ? R.drawable.config_caption_sound : R.drawable.config_caption_other))));
				iv.setBackgroundResource(R.drawable.config_back);
				iv.setScaleType(ScaleType.FIT_START);
				layout.addView(iv);
			}
			else {
				Avg avg = ((Avg) context);
				// Padding unit of 16 scaled by the screen magnification; at 1.5 it is 24 pixels.
				Params params = new Params(context, layout, (int)(16.0f * avg.tScreenStatus.magnification));
				switch (item) {
				case ItemMessageSpeed:
					// The bar position is 100 minus the stored speed, which puts fast at the right
					// end. A stored 30 places the bar at 70, and dragging the bar to 80 stores 20.
					setSeekBarItem(params,
							R.string.config_caption_message_speed,
							R.string.config_help_message_speed,
							R.string.config_seekbar_slow,
							R.string.config_seekbar_fast,
							100 - avg.globaldata.environment.getMessageSpeed()).setOnSeekBarChangeListener(
							new OnSeekBarChangeListener() {
								@Override
								public void onStartTrackingTouch(final SeekBar seekBar) {
								}
								@Override
								public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
									// Writes on every progress change while dragging, not only
									// when the touch ends. The listener is attached after
									// setProgress, so setting the starting value triggers no
									// write.
									avg.globaldata.environment.setMessageSpeed(100 - progress);
								}
								@Override
								public void onStopTrackingTouch(final SeekBar seekBar) {
								}
							});
					break;

				case ItemAutoSpeed:
					setSeekBarItem(params,
							R.string.config_caption_auto_speed,
							R.string.config_help_auto_speed,
							R.string.config_seekbar_slow,
							R.string.config_seekbar_fast,
							100 - avg.globaldata.environment.getAutoSpeed()).setOnSeekBarChangeListener(
							new OnSeekBarChangeListener() {
								@Override
								public void onStartTrackingTouch(final SeekBar seekBar) {
								}
								@Override
								public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
									avg.globaldata.environment.setAutoSpeed(100 - progress);
								}
								@Override
								public void onStopTrackingTouch(final SeekBar seekBar) {
								}
							});
					break;

				// Option index 1 is highlighted when the mode is true; the click listener flips
				// the mode.
				case ItemSkipMode:
					setSelectItem(params, R.string.config_caption_skip_mode, R.string.config_help_skip_mode,
							new int[] {R.string.config_skip_kidoku, R.string.config_skip_midoku},
							avg.globaldata.environment.getSkipMode() ? 1 : 0);
					break;

				case ItemEffectMode:
					setSelectItem(params, R.string.config_caption_screen_effect, R.string.config_help_screen_effect,
							new int[] {R.string.config_disabled, R.string.config_enabled},
							avg.globaldata.environment.getEffectMode() ? 1 : 0);
					break;

				case ItemVibrationMode:
					setSelectItem(params, R.string.config_caption_vibration, R.string.config_help_vibration,
							new int[] {R.string.config_disabled, R.string.config_enabled},
							avg.globaldata.environment.getVibrationMode() ? 1 : 0);
					break;

				// This row reverses the mapping: the first option is highlighted when
				// getAnimOffSkipping is true.
				case ItemAnimOffSkipping:
					setSelectItem(params, R.string.config_caption_animstop_skipping, R.string.config_help_animstop_skipping,
							new int[] {R.string.config_anim_skip_stop, R.string.config_anim_skip_nostop},
							avg.globaldata.environment.getAnimOffSkipping() ? 0 : 1);
					break;

				// The bar starts from the stored environment volume, but changes are sent through
				// tmediaplayer.setVolume.
				case ItemBGMVolume:
					setSeekBarItem(params,
							R.string.config_caption_bgm_volume,
							R.string.config_help_bgm_volume,
							R.string.config_seekbar_min,
							R.string.config_seekbar_max,
							avg.globaldata.environment.getBGMVolume()).setOnSeekBarChangeListener(
							new OnSeekBarChangeListener() {
								@Override
								public void onStartTrackingTouch(final SeekBar seekBar) {
								}
								@Override
								public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
									avg.tmediaplayer.setVolume(TMediaPlayer.TrackBGM, progress);
								}
								@Override
								public void onStopTrackingTouch(final SeekBar seekBar) {
								}
							});
					break;

				case ItemSEVolume:
					setSeekBarItem(params,
							R.string.config_caption_se_volume,
							R.string.config_help_se_volume,
							R.string.config_seekbar_min,
							R.string.config_seekbar_max,
							avg.globaldata.environment.getSEVolume()).setOnSeekBarChangeListener(
							new OnSeekBarChangeListener() {
								@Override
								public void onStartTrackingTouch(final SeekBar seekBar) {
								}
								@Override
								public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
									// SE volume is written to the SE channels 1, 3 and 4; channel 2
									// (SE1) follows the voice volume.
									avg.tmediaplayer.setVolume(TMediaPlayer.TrackSE0, progress);
									avg.tmediaplayer.setVolume(TMediaPlayer.TrackSE2, progress);
									avg.tmediaplayer.setVolume(TMediaPlayer.TrackSE3, progress);
								}
								@Override
								public void onStopTrackingTouch(final SeekBar seekBar) {
								}
							});
					break;

				case ItemVoiceVolume:
					setSeekBarItem(params,
							R.string.config_caption_voice_volume,
							R.string.config_help_voice_volume,
							R.string.config_seekbar_min,
							R.string.config_seekbar_max,
							avg.globaldata.environment.getVoiceVolume()).setOnSeekBarChangeListener(
							new OnSeekBarChangeListener() {
								@Override
								public void onStartTrackingTouch(final SeekBar seekBar) {
								}
								@Override
								public void onProgressChanged(final SeekBar seekBar, final int progress, final boolean fromUser) {
									avg.tmediaplayer.setVolume(TMediaPlayer.TrackVoice, progress);
								}
								@Override
								public void onStopTrackingTouch(final SeekBar seekBar) {
								}
							});
					break;

				case ItemVoiceMode:
					setSelectItem(params, R.string.config_caption_voice_mode, R.string.config_help_voice_mode,
							new int[] {R.string.config_disabled, R.string.config_enabled},
							avg.globaldata.environment.getVoiceMode() ? 1 : 0);
					break;

				case ItemVoiceCut:
					setSelectItem(params, R.string.config_caption_voice_cut, R.string.config_help_voice_cut,
							new int[] {R.string.config_disabled, R.string.config_enabled},
							avg.globaldata.environment.getVoiceCut() ? 1 : 0);
					break;

				// Store mode is an int, and only the value 1 highlights the second option. A click
				// sets 0 from any non-zero value and 1 from 0.
				case ItemStore:
					setSelectItem(params, R.string.config_caption_store, R.string.config_help_store,
							new int[] {R.string.config_no, R.string.config_yes},
							(avg.globaldata.environment.getStoreMode() == 1) ? 1 : 0);
					break;

				// The highlight comes from the global flag numbered otherMenuFlagNum, inverted
				// when otherMenuFlagNot is set; with the inversion, a flag of 0 highlights the
				// second option. Without the inversion, a raw value other than 0 or 1 highlights
				// nothing.
				case ItemOther:
					int items[] = new int[] {R.string.config_other_switch2, R.string.config_other_switch1};
					int gflag = avg.globaldata.flags.getGlobalFlag(avg.settings.otherMenuFlagNum);
					if (avg.settings.otherMenuFlagNot)
						gflag = (gflag == 0) ? 1 : 0;
					setSelectItem(params, R.string.config_caption_other, R.string.config_help_other, items, gflag);
					break;

				// Shows only the caption and help text; tapping the row opens the confirmation
				// dialog in the click listener.
				case ItemReset:
					params.tvCaption.setText(R.string.config_caption_reset);
					params.tvHelp.setText(R.string.config_help_reset);
					break;

				// The flag value is used directly as the option index: 0 highlights disabled and 1
				// highlights enabled. A value outside the array highlights nothing.
				case ItemTranslation:
					setSelectItem(params, R.string.config_caption_translation, R.string.config_help_translation,
							new int[] {R.string.config_disabled, R.string.config_enabled},
							avg.globaldata.flags.getGlobalFlagInt("$sf.trans"));
					break;

				// The three options follow flag values 0 to 2, which the click listener cycles
				// through.
				case ItemRuby:
					setSelectItem(params, R.string.config_caption_perfekto, R.string.config_help_perfekto,
							new int[] {R.string.config_perfekto0, R.string.config_perfekto1, R.string.config_perfekto2},
							avg.globaldata.flags.getGlobalFlagInt("$sf.perfekto"));
					break;

				case ItemStudy:
					setSelectItem(params, R.string.config_caption_study, R.string.config_help_study,
							new int[] {R.string.config_study0, R.string.config_study1},
							avg.globaldata.flags.getGlobalFlagInt("$sf.lernu"));
					break;
				}
			}
			return layout;
		}

		/**
		 * Adds one text per entry of items into layout2, to the right of the caption, in array
		 * order. Only the entry whose index equals select takes the enabled colour, so a select
		 * outside 0 to items.length minus 1 leaves every option dim.
		 */
		private void setSelectItem(Params p, int caption, int help, int items[], int select) {
			TextView tv;

			p.tvCaption.setText(caption);
			p.tvHelp.setText(help);

			for (int i = 0; i < items.length; i++) {
				tv = new TextView(context);
				tv.setTextSize(captionFontsize);
				tv.setTextColor((i == select) ? ConfigEnableFontColor : ConfigDisableFontColor);
				tv.setText(items[i]);
				tv.setTypeface(((Avg)context).typeface);
				tv.setPadding(p.katamari, 0, p.katamari, 0);
				p.layout2.addView(tv);
			}
		}

		private SeekBar setSeekBarItem(Params p, int caption, int help, int left, int right, int value) {
			p.tvCaption.setText(caption);
			p.tvHelp.setText(help);

			// The bar is 320 by 36 scaled by magnification, e.g. 480 by 54 at 1.5. The label row
			// below gets the same width, so both labels line up under the ends of the bar.
			int width  = (int)(320.0f * ((Avg) context).tScreenStatus.magnification);
			int height = (int)(36.0f * ((Avg) context).tScreenStatus.magnification);

			SeekBar seekBar = new SeekBar(context);
			seekBar.setLayoutParams(new FrameLayout.LayoutParams(width, height, Gravity.NO_GRAVITY));
			seekBar.setPadding(p.katamari, 0, p.katamari, 0);
			// Every bar runs from 0 to 100, so the values passed in and the stored speeds and
			// volumes are read on that scale.
			seekBar.setMax(100);
			seekBar.setProgress(value);
			p.layout2.addView(seekBar);

			// The labels go into layout3 beside the help text. baseLayout pushes a bar-wide row to
			// the right edge, matching where the bar sits in the right-aligned layout2.
			LinearLayout baseLayout = new LinearLayout(context);
			baseLayout.setOrientation(LinearLayout.HORIZONTAL);
			baseLayout.setGravity(Gravity.RIGHT);
			p.layout3.addView(baseLayout, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));

			LinearLayout textLayout = new LinearLayout(context);
			textLayout.setOrientation(LinearLayout.HORIZONTAL);
			baseLayout.addView(textLayout, new LinearLayout.LayoutParams(width, LayoutParams.WRAP_CONTENT));

			TextView tv = new TextView(context);
			tv.setTextSize(captionHelpFontSize);
			tv.setTextColor(ConfigCaptionHelpFontColor);
			tv.setText(left);
			tv.setTypeface(((Avg) context).typeface);
			tv.setPadding(p.katamari, 0, 0, 0);
			textLayout.addView(tv);

			// The right label fills the rest of the row and is right-aligned, so it sits at the
			// bar's right end while the left label stays at its left end.
			tv = new TextView(context);
			tv.setGravity(Gravity.RIGHT);
			tv.setTextSize(captionHelpFontSize);
			tv.setTextColor(ConfigCaptionHelpFontColor);
			tv.setText(right);
			tv.setTypeface(((Avg) context).typeface);
			tv.setPadding(0, 0, p.katamari, 0);
			textLayout.addView(tv, new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT));

			return seekBar;
		}

		/**
		 * Skeleton of a setting row, added to the given layout when constructed. The first line
		 * holds the caption on the left and layout2 for the controls; the second line, layout3,
		 * holds the help text. Callers set the two texts and fill layout2 and layout3.
		 */
		private class Params {
			final int katamari;
			final LinearLayout layout1;
			final LinearLayout layout2;
			final LinearLayout layout3;
			final TextView tvCaption;
			final TextView tvHelp;

			private Params(Context context, LinearLayout layout, int katamari) {
				this.katamari = katamari;

				layout1 = new LinearLayout(context);
				layout1.setOrientation(LinearLayout.HORIZONTAL);

				layout2 = new LinearLayout(context);
				layout2.setOrientation(LinearLayout.HORIZONTAL);
				layout2.setGravity(Gravity.RIGHT);
				LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.WRAP_CONTENT);
				// layout2 fills the width the caption leaves and aligns its children right and
				// vertically centred, so options and bars sit against the right edge.
				p.gravity = Gravity.RIGHT | Gravity.CENTER_VERTICAL;
				layout2.setLayoutParams(p);

				layout3 = new LinearLayout(context);
				layout3.setOrientation(LinearLayout.HORIZONTAL);

				tvCaption = new TextView(context);
				tvCaption.setTextSize(captionFontsize);
				tvCaption.setTextColor(ConfigCaptionFontColor);
				tvCaption.setTypeface(((Avg) context).typeface);
				tvCaption.setPadding(katamari * 2, 4, katamari * 2, 2);
				layout1.addView(tvCaption);
				// layout1 is added to the row before layout3, which puts the caption line above
				// the help line. layout2 joins layout1 last, so it follows the caption.
				layout.addView(layout1);

				tvHelp = new TextView(context);
				tvHelp.setTextSize(captionHelpFontSize);
				tvHelp.setTextColor(ConfigCaptionHelpFontColor);
				tvHelp.setTypeface(((Avg) context).typeface);
				tvHelp.setPadding(katamari * 2, 2, katamari * 2, 4);
				layout3.addView(tvHelp);
				layout.addView(layout3);

				layout1.addView(layout2);
			}
		}
	}

	// タッチリスナ設定
	private final OnTouchListener configOnTouchListener = new OnTouchListener() {
		@Override
		public boolean onTouch(View view, MotionEvent event) {
			// Feeds every touch to the gesture detector and returns false, so the ListView still
			// scrolls and delivers item clicks.
			gestureDetector.onTouchEvent(event);
			return false;
		}
	};

	// アイテムクリックリスナ設定
	private final OnItemClickListener configOnItemClickListener = new OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// position indexes itemList, the same array the adapter drew from. Each setting branch
			// toggles or cycles its value in place, then calls notifyDataSetChanged so the
			// highlighted option is redrawn. Rows without a case here, such as the volume bars, do
			// nothing on click.
			int item = itemList[position];
			switch(item) {
			case ItemSkipMode:
				((Avg) context).globaldata.environment.setSkipMode(!((Avg) context).globaldata.environment.getSkipMode());
				listConfigAdapter.notifyDataSetChanged();
				break;

			case ItemEffectMode:
				((Avg) context).globaldata.environment.setEffectMode(!((Avg) context).globaldata.environment.getEffectMode());
				listConfigAdapter.notifyDataSetChanged();
				break;

			case ItemVibrationMode:
				((Avg) context).globaldata.environment.setVibrationMode(!((Avg) context).globaldata.environment.getVibrationMode());
				listConfigAdapter.notifyDataSetChanged();
				break;

			case ItemAnimOffSkipping:
				((Avg) context).globaldata.environment.setAnimOffSkipping(!((Avg) context).globaldata.environment.getAnimOffSkipping());
				listConfigAdapter.notifyDataSetChanged();
				break;

			case ItemVoiceMode:
				((Avg) context).globaldata.environment.setVoiceMode(!((Avg) context).globaldata.environment.getVoiceMode());
				listConfigAdapter.notifyDataSetChanged();
				break;

			case ItemVoiceCut:
				((Avg) context).globaldata.environment.setVoiceCut(!((Avg) context).globaldata.environment.getVoiceCut());
				listConfigAdapter.notifyDataSetChanged();
				break;

			case ItemStore:
				((Avg) context).globaldata.environment.setStoreMode(((Avg) context).globaldata.environment.getStoreMode() != 0 ? 0 : 1);
				listConfigAdapter.notifyDataSetChanged();
				break;

			// Toggles the raw flag between 0 and 1, with any non-zero value becoming 0. The
			// otherMenuFlagNot inversion is applied only when the row is drawn.
			case ItemOther:
				int num = ((Avg) context).settings.otherMenuFlagNum;
				((Avg) context).globaldata.flags.setGlobalFlag(num, (((Avg) context).globaldata.flags.getGlobalFlag(num) != 0) ? 0 : 1);
				listConfigAdapter.notifyDataSetChanged();
				break;

			// Asks for confirmation first. Only the positive button restores the defaults; the
			// negative button and cancelling leave every setting as it is.
			case ItemReset:
				AlertDialog.Builder dialog = new AlertDialog.Builder(context);
				dialog.setMessage(R.string.config_reset_dialog_message);
				dialog.setPositiveButton(R.string.config_reset_dialog_yes,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
								((Avg) context).globaldata.environment.setMessageSpeed(50);
								((Avg) context).globaldata.environment.setAutoSpeed(50);
								((Avg) context).globaldata.environment.setSkipMode(false);
								((Avg) context).globaldata.environment.setEffectMode(true);
								((Avg) context).globaldata.environment.setVibrationMode(false);
								((Avg) context).globaldata.environment.setVoiceMode(true);
								((Avg) context).globaldata.environment.setVoiceCut(false);

								((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackBGM, 50);
								((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackSE0, 50);
								((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackSE1, 50);
								((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackSE2, 50);
								((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackSE3, 50);
								((Avg) context).tmediaplayer.setVolume(TMediaPlayer.TrackVoice, 50);

								((Avg) context).globaldata.flags.setGlobalFlag("$sf.trans", "0");	// 外国語訳
								((Avg) context).globaldata.flags.setGlobalFlag("$sf.perfekto", "0");	// ルビ
								((Avg) context).globaldata.flags.setGlobalFlag("$sf.lernu", "0");	// 漢字の読み

								// Settings not listed above, such as store mode and the animation
								// skip setting, keep their values. The refresh redraws the rows
								// with the restored ones.
								listConfigAdapter.notifyDataSetChanged();
							}
						});
				dialog.setNegativeButton(R.string.config_reset_dialog_no,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(final DialogInterface dialog, final int which) {
							}
						});
				dialog.setOnCancelListener(
						new DialogInterface.OnCancelListener() {
							@Override
							public void onCancel(final DialogInterface dialog) {
							}
						});
				dialog.setCancelable(true);
				dialog.create().show();
				break;

			// XOR with 1 swaps 0 and 1, and the result is stored back as a string flag.
			case ItemTranslation:
				((Avg) context).globaldata.flags.setGlobalFlag("$sf.trans", String.valueOf(((Avg) context).globaldata.flags.getGlobalFlagInt("$sf.trans") ^ 1));
				listConfigAdapter.notifyDataSetChanged();
				break;

			// Adds one modulo 3, so 0 goes to 1, 1 goes to 2, and 2 goes back to 0.
			case ItemRuby:
				((Avg) context).globaldata.flags.setGlobalFlag("$sf.perfekto", String.valueOf((((Avg) context).globaldata.flags.getGlobalFlagInt("$sf.perfekto") + 1) % 3));
				listConfigAdapter.notifyDataSetChanged();
				break;

			case ItemStudy:
				((Avg) context).globaldata.flags.setGlobalFlag("$sf.lernu", String.valueOf(((Avg) context).globaldata.flags.getGlobalFlagInt("$sf.lernu") ^ 1));
				listConfigAdapter.notifyDataSetChanged();
				break;
			}
		}
	};

	// 長押し検出のハンドラ
	private final GestureDetector.SimpleOnGestureListener simpleOnGestureListener = new GestureDetector.SimpleOnGestureListener() {
		@Override
		public boolean onDown(MotionEvent event) {
			// Every new press resets longtap, and a press held long enough sets it; calling super
			// keeps the default return values.
			longtap = false;
			return super.onDown(event);
		}
		@Override
		public	void onLongPress(MotionEvent event) {
			longtap = true;
			super.onLongPress(event);
		}
	};

	private static class ViewHolder {
		TextView tvCaption;
		TextView tvHelp;
		TextView[] tvItem = new TextView[3];
		SeekBar sbVolume;
	}

}
