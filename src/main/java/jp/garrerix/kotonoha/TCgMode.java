/*
 * The host calls show() once and then tick(key) every frame, and tick walks the phase field from
 * the slide-in to PhaseTick, where the list waits for taps. A tap on an album with an unlocked CG
 * sets album, item and PhaseStart. The next tick loads that CG, first fetching it through THttp
 * when its pack marks it not imported, and lays the full-surface ImageView over the list in
 * PhaseView. An image tap moves to PhaseNext, which picks the next unlocked index or goes back to
 * the list when none is left. The click listeners and tick share phase, isAnime and album, and
 * each listener acts only in the phase it expects.
 */
package jp.garrerix.kotonoha;

import android.content.Context;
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

/**
 * CG gallery opened from the title menu: lists the albums of AlbumData (listcg) with their
 * thumbnails, masks the locked ones, and shows the unlocked CGs of a picked album one per tap.
 * It slides in and out from the top like TMemoryMode; tick() drives the phases and returns false
 * once the overlay has been removed.
 */
public class TCgMode {

	/**
	 * Base size; the constructor scales it into fontSize for the album captions.
	 */
	private static final int FontSize = 24;

	/**
	 * Thumbnail drawn for an album none of whose CGs is unlocked.
	 */
	private static final String MaskPartsFileName = "img/thum_mask2.img";

	/**
	 * Alpha 0xC0 gives translucent black behind the list.
	 */
	private static final int CgModeBackgroundColor = 0xC0000000;

	private static final int CgModeDisabledColor = 0xFF808080;

	private static final int CgModeEnabledColor = 0xFFFFFFFF;

	/**
	 * Highlight of a pressed list row.
	 */
	private static final int CgModeSelectCursorColor = 0x80808080;

	private static final int CgModeImageBackgroundColor = 0xFF000000;

	/**
	 * Phase values are only compared for equality; -1 means idle (show() has not run, or the
	 * overlay has been removed), which isBusy() reports as not busy.
	 */
	private static final int PhaseShow = 0;

	/**
	 * Slide-in running; its onAnimationEnd moves to PhaseTick.
	 */
	private static final int PhaseShowWait = 1;

	private static final int PhaseTick = 2;

	/**
	 * A CG is picked; the next tick resolves its file and loads or fetches it.
	 */
	private static final int PhaseStart = 3;

	/**
	 * Slide-out running; tick does nothing until onAnimationEnd sets PhaseFinish.
	 */
	private static final int PhaseHide = 4;

	/**
	 * Set when the slide-out ends; the next tick detaches the layout.
	 */
	private static final int PhaseFinish = 5;

	/**
	 * A fetch was started; tick reads THttp's status in this phase and then shows the CG unless
	 * the transfer was canceled.
	 */
	private static final int PhaseLoadWait = 6;

	/**
	 * A CG is on screen; an image tap moves to PhaseNext.
	 */
	private static final int PhaseView = 7;

	private static final int PhaseNext = 8;

	private Context context;

	private FrameLayout frameLayout;

	private TScreenStatus tScreenStatus;

	private int fontSize;

	private LinearLayout layout;

	private ListView listView;

	private ListAdapter listAdapter;

	private ImageView imageView;

	/**
	 * True from the start of a slide until its onAnimationEnd; the close button, album taps and
	 * isEnabled all test it.
	 */
	private boolean isAnime;

	private Button button;

	private int phase;

	/**
	 * Set in PhaseStart and read by showImage; cleared each time the slide-in starts.
	 */
	private String loadFilename;

	/** Album being viewed, or -1 while the list is shown. */
	private int album;

	/** Index inside that album of the CG being shown. */
	private int item;

	public TCgMode(Context context, FrameLayout frameLayout, TScreenStatus tScreenStatus) {
		this.context = context;
		this.frameLayout = frameLayout;
		this.tScreenStatus = tScreenStatus;
		// Computed in float and truncated, e.g. magnification 1.0 and density 2.0 give 24 * 1.0 *
		// 1.5 / 2.0 = 18.
		this.fontSize = (int) (TCgMode.FontSize * tScreenStatus.magnification * 1.5f / tScreenStatus.density);
		// 48 px below pixel density 2; at density 3 it becomes 32 * 3 = 96 px.
		int ButtonHeight = 48;
		if (TCanvas.getPixelDensity(context) >= 2.0f)
			ButtonHeight = (int) (32 * TCanvas.getPixelDensity(context));

		this.layout = new LinearLayout(context);
		this.layout.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight, Gravity.CENTER));
		this.layout.setOrientation(LinearLayout.VERTICAL);
		this.layout.setBackgroundColor(TCgMode.CgModeBackgroundColor);

		LinearLayout buttonArea = new LinearLayout(context);
		buttonArea.setGravity(Gravity.CENTER);
		BitmapDrawable closeBackground = (BitmapDrawable) context.getResources()
				.getDrawable(R.drawable.close_back);
		buttonArea.setBackgroundDrawable(closeBackground);
		buttonArea.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
				ViewGroup.LayoutParams.FILL_PARENT));

		// Only the pressed state has a drawable, so rows show no highlight in any other state.
		StateListDrawable selector = new StateListDrawable();
		GradientDrawable pressed = new GradientDrawable();
		pressed.setShape(GradientDrawable.RECTANGLE);
		pressed.setColor(TCgMode.CgModeSelectCursorColor);
		selector.addState(new int[] {
				android.R.attr.state_pressed
		}, pressed);

		this.listAdapter = new ListAdapter(context);
		this.listView = new ListView(context);
		// The list takes the surface height minus ButtonHeight, leaving that much for the close
		// button row.
		this.listView.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight - ButtonHeight, Gravity.CENTER));
		this.listView.setAdapter(this.listAdapter);
		this.listView.setOnItemClickListener(this.albumOnItemClickListener);
		// A transparent cache colour hint keeps the translucent background showing while the list
		// scrolls.
		this.listView.setCacheColorHint(0);
		this.listView.setSelector(selector);

		this.button = new Button(context);
		this.button.setBackgroundResource(R.drawable.xml_close_button);
		this.button.setHeight(ButtonHeight);
		// Width keeps the 80:48 ratio, e.g. a 96 px high button is 160 px wide.
		this.button.setWidth((int) (80 * (ButtonHeight / 48f)));
		this.button.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// Ignored during a slide, so hide() cannot start a second animation.
				if (!isAnime && phase == PhaseTick) {
					hide();
				}
			}
		});

		buttonArea.addView(this.button);
		this.layout.addView(this.listView);
		this.layout.addView(buttonArea);

		// A CG covers the whole surface over the list; a tap steps to the next unlocked CG.
		this.imageView = new ImageView(context);
		this.imageView.setLayoutParams(new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth,
				tScreenStatus.surfaceHeight, Gravity.CENTER));
		this.imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		this.imageView.setBackgroundColor(TCgMode.CgModeImageBackgroundColor);
		this.imageView.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (phase == PhaseView) {
					phase = PhaseNext;
				}
			}
		});

		// Hidden until the slide-in's onAnimationStart, so the layout never shows at rest before
		// it moves.
		this.layout.setVisibility(LinearLayout.INVISIBLE);
		this.isAnime = false;
		// album -1 means list mode and phase -1 means idle, so isBusy() is false before show().
		this.album = -1;
		this.phase = -1;
	}

	/**
	 * Only attaches the layout; the animation begins on the next tick, once the layout has been
	 * measured.
	 */
	public void show() {
		this.frameLayout.addView(this.layout);
		this.phase = PhaseShow;
	}

	private void show2() {
		// Moves from one full layout height above to rest, e.g. a 480 px layout goes from -480 to
		// 0 in 250 ms.
		TranslateAnimation translate = new TranslateAnimation(0.0f, 0.0f, -this.layout.getHeight(), 0.0f);
		translate.setDuration(250);
		// Fill-after keeps the end position once the animation stops.
		translate.setFillAfter(true);
		translate.setFillEnabled(true);

		translate.setAnimationListener(new AnimationListener() {
			@Override
			public void onAnimationStart(Animation animation) {
				loadFilename = null;
				layout.setVisibility(LinearLayout.VISIBLE);
			}

			@Override
			public void onAnimationRepeat(Animation animation) {
			}

			@Override
			public void onAnimationEnd(Animation animation) {
				isAnime = false;
				phase = PhaseTick;
			}
		});
		// setAnimation only attaches the animation; it advances as the layout is drawn.
		this.layout.setAnimation(translate);
		this.isAnime = true;
		this.phase = PhaseShowWait;
		// Album flags may have changed since the last visit.
		this.listAdapter.notifyDataSetChanged();
		((Avg) this.context).tCanvasDelta.invalidate();
	}

	private void hide() {
		// Clears the selection and redraws the rows before the list slides away.
		this.listView.setSelection(-1);
		this.listView.invalidateViews();
		// The reverse of show2: from rest to one layout height above.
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
				// Invisible once off screen, so getVisible() turns false before the layout is
				// removed.
				layout.setVisibility(LinearLayout.INVISIBLE);
				isAnime = false;
				phase = PhaseFinish;
			}
		});
		this.layout.setAnimation(translate);
		this.isAnime = true;
		this.phase = PhaseHide;
		// Rows re-read isEnabled, which is false for every row while isAnime is set.
		this.listAdapter.notifyDataSetChanged();
		((Avg) this.context).tCanvasDelta.invalidate();
	}

	/**
	 * True from the start of the slide-in until the end of the slide-out.
	 */
	public boolean getVisible() {
		return this.layout.getVisibility() == LinearLayout.VISIBLE;
	}

	/**
	 * True from show() until the tick that handles PhaseFinish.
	 */
	public boolean isBusy() {
		return this.phase != -1;
	}

	/**
	 * Returns false only on the tick that removes the layout; PhaseShowWait, PhaseTick, PhaseHide,
	 * PhaseView and idle do nothing here.
	 */
	public boolean tick(TKey key) {
		boolean result = true;
		// Back leaves a shown CG for the list, and the idle list for the title; during a slide
		// it is ignored.
		if (key.getKeyCode() == KeyEvent.KEYCODE_BACK && this.album >= 0) {
			closeImage();
		} else if (key.getKeyCode() == KeyEvent.KEYCODE_BACK && this.phase == PhaseTick) {
			hide();
		} else {
			switch (this.phase) {
				case PhaseShow:
					show2();
					break;
				case PhaseStart:
					// An album file name X becomes the pack path "img/X.img".
					this.loadFilename = "img/" + ((Avg) this.context).albumdata.getAlbumFileName(this.album, this.item) + ".img";
					// A CG listed in its pack but not yet imported is fetched first, as a load
					// from TSaveLoad does.
					if (((Avg) this.context).tstorage.isFileExistsPack(this.loadFilename) == TStorage.FileNotImported) {
						((Avg) this.context).tHttp.executeCgi(this.loadFilename, "this", "pack", true);
						// The break keeps showImage for the tick that follows the transfer.
						this.phase = PhaseLoadWait;
						break;
					}
					showImage();
					break;
				case PhaseLoadWait:
					// Read and then cleared, so a later reader of THttp does not see this
					// transfer's status.
					int status = ((Avg) this.context).tHttp.getErrorStatus();
					((Avg) this.context).tHttp.clearErrorStatus();
					// StatusCanceled gives up and goes back to the list.
					if (status == THttp.StatusCanceled) {
						closeImage();
						break;
					}
					// Any status other than StatusCanceled goes on to showImage.
					showImage();
					break;
				case PhaseNext:
					// Starting at item + 1 skips the current CG, e.g. with items 0 and 2 unlocked,
					// item 0 leads to 2, and from 2 nextItem(album, 3) returns -1 and the list
					// comes back.
					this.item = nextItem(this.album, this.item + 1);
					if (this.item < 0) {
						closeImage();
					} else {
						// PhaseStart loads the new item on the next tick.
						this.phase = PhaseStart;
					}
					break;
				case PhaseFinish:
					// Detaching here, one tick after the slide-out ended, lets isBusy() turn false
					// and tick return false.
					this.frameLayout.removeView(this.layout);
					this.phase = -1;
					result = false;
					break;
			}
		}
		return result;
	}

	private void showImage() {
		Bitmap bitmap = ((Avg) this.context).tstorage.loadImage(this.loadFilename);
		this.imageView.setImageBitmap(bitmap);
		// The view stays attached while an album is browsed, so the second and later CGs reuse it;
		// adding it again while it has a parent would throw.
		if (this.imageView.getParent() == null) {
			this.frameLayout.addView(this.imageView);
		}
		this.phase = PhaseView;
	}

	private void closeImage() {
		// Dropping the bitmap releases the shown CG while the list is up.
		this.frameLayout.removeView(this.imageView);
		this.imageView.setImageBitmap(null);
		// album -1 puts Back and list taps back to list behaviour.
		this.album = -1;
		this.phase = PhaseTick;
	}

	/**
	 * Album flags are kept by global index, so the album-local index is mapped through AlbumData
	 * first.
	 */
	private boolean isUnlocked(int album, int index) {
		AlbumData albumdata = ((Avg) this.context).albumdata;
		return ((Avg) this.context).globaldata.flags.getAlbumFlag(albumdata.getAlbumGlobalIndex(album, index));
	}

	/** First unlocked CG of the album at or after index, or -1. */
	private int nextItem(int album, int index) {
		int count = ((Avg) this.context).albumdata.getAlbumImageCount(album);
		for (int i = index; i < count; i++) {
			if (isUnlocked(album, i)) {
				return i;
			}
		}
		return -1;
	}

	/**
	 * One row per album, drawing its caption, lock state and thumbnail from the album flags on
	 * every bind.
	 */
	private class ListAdapter extends BaseAdapter {
		private Context context;

		public ListAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getCount() {
			// One row per album in AlbumData.
			return ((Avg) this.context).albumdata.getAlbumItemCount();
		}

		/**
		 * The caption of an album: how many of its CGs are unlocked, or "？" while none is.
		 */
		@Override
		public Object getItem(int position) {
			int total = ((Avg) this.context).albumdata.getAlbumImageCount(position);
			int count = 0;
			for (int i = 0; i < total; i++) {
				if (isUnlocked(position, i)) {
					count++;
				}
			}
			// E.g. 3 of 10 CGs unlocked at position 0 give "アルバム 1  3 / 10".
			return count > 0 ? "アルバム " + (position + 1) + "  " + count + " / " + total : "？";
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public boolean isEnabled(int position) {
			// A row is clickable only outside a slide and only when some CG of the album is
			// unlocked.
			return !isAnime && nextItem(position, 0) >= 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ViewHolder holder;
			// A new row is built only when no recycled view is given; a recycled one keeps its
			// holder in its tag.
			if (convertView == null) {
				holder = new ViewHolder();
				holder.tvCaption = new TextView(this.context);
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

			// An album counts as unlocked once any of its CGs is.
			holder.tvCaption.setText((String) getItem(position));
			Bitmap bitmap;
			// The same test as isEnabled, so a bright caption always means a clickable row.
			if (nextItem(position, 0) >= 0) {
				holder.tvCaption.setTextColor(TCgMode.CgModeEnabledColor);
				bitmap = ((Avg) this.context).tstorage.loadImage("img/"
						+ ((Avg) this.context).albumdata.getThumFileName(position) + ".img");
			} else {
				holder.tvCaption.setTextColor(TCgMode.CgModeDisabledColor);
				bitmap = ((Avg) this.context).tstorage.loadImage(MaskPartsFileName);
			}
			holder.imCaption.setImageBitmap(bitmap);
			// The params exist because the row's LinearLayout set them in addView.
			ViewGroup.LayoutParams params = holder.imCaption.getLayoutParams();
			float magnification = ((Avg) this.context).tScreenStatus.magnification;
			// Scaled like the game canvas, e.g. a 120x90 thumbnail at magnification 1.5 is shown
			// at 180x135.
			params.width = (int) (bitmap.getWidth() * magnification);
			params.height = (int) (bitmap.getHeight() * magnification);
			holder.imCaption.setLayoutParams(params);
			return convertView;
		}
	}

	/**
	 * Kept as the row's tag so a recycled row skips the view lookups.
	 */
	private class ViewHolder {
		TextView tvCaption;

		ImageView imCaption;
	}

	private final AdapterView.OnItemClickListener albumOnItemClickListener = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Taps are ignored during slides and while a CG is open, so album and item change only
			// from the idle list.
			if (!isAnime && phase == PhaseTick) {
				// Viewing starts at the album's first unlocked CG, so locked ones are never shown.
				int index = nextItem(position, 0);
				if (index >= 0) {
					album = position;
					item = index;
					phase = PhaseStart;
				}
			}
		}
	};
}
