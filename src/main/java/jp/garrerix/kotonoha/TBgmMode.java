/*
 * Builds a full-screen BGM selection overlay from listbgm.txt and runs it as a phase machine that
 * advances on repeated tick calls. show attaches the view and sets PhaseShow, and the next tick
 * starts a slide-in whose end moves to PhaseTick. Tapping a row records a sound path and sets
 * PhasePlay, which the next tick hands to the media player. The close button and the back key
 * start hide, but if an HTTP transfer is busy they first cancel it and show a spinner dialog that
 * tick later dismisses. After the slide-out ends, one more tick removes the view and returns
 * false.
 */
package jp.garrerix.kotonoha;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public class TBgmMode {
    /**
     * Values stored in phase; -1, set outside this list, means idle and makes isBusy return false.
     */
    private static final int PhaseShow = 0;
    private static final int PhaseShowWait = 1;
    private static final int PhaseTick = 2;
    private static final int PhasePlay = 3;
    private static final int PhaseHide  = 4;
    private static final int PhaseFinish = 5;

    private static final int FontSize = 20;
    private static final int BgmModeBackgroundColor = 0xC0000000;
    private static final int BgmModeSelectCursorColor = 0x80808080;

    private Context context;
    private FrameLayout frameLayout;
    private LinearLayout layout;
    private ListView listView;
    private Button button;
    private ListAdapter listAdapter;
    private ProgressDialog progressDialog;
    private TScreenStatus tScreenStatus;

    /**
     * True while a slide animation runs; row taps, the close button and back-key hiding are
     * ignored until the animation's end callback clears it.
     */
    private boolean isAnime;
    private int phase;
    private int fontSize;
    /**
     * Asset path of the last tapped track, built by the click listener and consumed by tick in
     * PhasePlay.
     */
    private String loadFilename;

    /**
     * File name and caption pair backing one list row.
     */
    private class Status {
        private String file;
        private String caption;

        public Status(String file, String caption) {
            set(file, caption);
        }
        public void set(String file, String caption) {
            this.file = file;
            this.caption = caption;
        }

        public String getFile() { return file;}
        public String getCaption() { return caption;}
    }

    private class ListAdapter extends BaseAdapter {
        private Context context;
        private List<Status> list;

        public ListAdapter(Context context) {
            this.context = context;
            list = new ArrayList<> ();
        }

        @Override
        public int getCount() {
            return list.size();
        }

        @Override
        public Object getItem(int position) {
            return list.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * Rows report disabled while a slide animation runs, so the list ignores taps
         * mid-animation.
         */
        public boolean isEnabled(int position) {
            return !isAnime;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view;
            ViewHolder holder;
            
            Status t = (Status)getItem(position);

            // New rows get a centered caption inside a wrapping LinearLayout; recycled rows reuse
            // the TextView kept in the tag, so only the text changes.
            if (convertView == null) {
                holder = new ViewHolder();
                // Vertical padding scales with screen magnification, e.g. magnification 1.5 gives
                // (int)9.0 = 9 pixels above and below.
                int v = (int)(6.0f * ((Avg)context).tScreenStatus.magnification / 1.0f);

                holder.tvCaption = new TextView(context);
                holder.tvCaption.setPadding(0, v, 0, v);
                // fontSize is read when a row is built, so a fontsize line parsed in the
                // constructor applies to every row whatever its position in the file.
                holder.tvCaption.setTextSize(fontSize);
                holder.tvCaption.setTypeface(((Avg)context).typeface);
                holder.tvCaption.setGravity(Gravity.CENTER_HORIZONTAL);

                LinearLayout layout = new LinearLayout(context);
                layout.setGravity(Gravity.CENTER_HORIZONTAL);
                layout.addView(holder.tvCaption);
                view = layout;

                view.setTag(holder);
            } else {
                view = convertView;
                holder = (ViewHolder)view.getTag();
            }

            holder.tvCaption.setText(t.getCaption());

            return view;
        }

        public void addItem(String file, String caption) {
            Status t = new Status(file, caption);
            list.add(t);
        }

    }

    private class ViewHolder {
        TextView tvCaption;
    }

    private final AdapterView.OnItemClickListener bgmOnItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Even when allowed, the track does not start here; only the next tick, seeing
            // PhasePlay, plays it.
            if (isAnime) return;
            ListView v = (ListView) parent;
            Status t = (Status)v.getItemAtPosition(position);
            // e.g. file "track01" gives "bgm/track01.snd".
            loadFilename = "bgm/" + t.getFile() + ".snd";
            phase = PhasePlay;
        }
    };

    private final AdapterView.OnItemLongClickListener bgmOnItemLongClickListener = new AdapterView.OnItemLongClickListener() {
        @Override
        public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
            // Returning true consumes the long press, so it is not also treated as a click and
            // never starts playback.
            return true;
        }
    };

    TBgmMode(Context context, FrameLayout frameLayout, TScreenStatus tScreenStatus) {
        this.context = context;
        this.frameLayout = frameLayout;
        this.tScreenStatus = tScreenStatus;
        // e.g. magnification 2 and density 2 give 30; a fontsize line in listbgm.txt later
        // overrides this value.
        fontSize = (int)(30.0f * tScreenStatus.magnification / tScreenStatus.density);

        int buttonHeight = 48;
        float density = TCanvas.getPixelDensity(context);
        // Density here is the canvas-height bucket, not the system density; at 2 or more the
        // height becomes 32 times it, e.g. 3.0 gives 96, otherwise 48 stays.
        if (density >= 2)
            buttonHeight = (int)(16 * 2 * TCanvas.getPixelDensity(context));

        layout = new LinearLayout(context);
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight, Gravity.CENTER);
        layout.setLayoutParams(lp);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setBackgroundColor(BgmModeBackgroundColor);

        LinearLayout bl = new LinearLayout(context);
        bl.setGravity(Gravity.CENTER);
        BitmapDrawable b = (BitmapDrawable)context.getResources().getDrawable(R.drawable.close_back);
        bl.setBackgroundDrawable(b);
        bl.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.FILL_PARENT));

        StateListDrawable selector = new StateListDrawable();
        GradientDrawable selectorback = new GradientDrawable();
        selectorback.setShape(GradientDrawable.RECTANGLE);
        selectorback.setColor(BgmModeSelectCursorColor);
        // Only the pressed state has a drawable, so the grey cursor appears just while a row is
        // held down.
        selector.addState(new int[] {android.R.attr.state_pressed}, selectorback);

        listAdapter = new ListAdapter(context);

        listView = new ListView(context);
        // List height leaves room for the close-button strip added below it in the vertical
        // layout.
        FrameLayout.LayoutParams listParams = new FrameLayout.LayoutParams(tScreenStatus.surfaceWidth, tScreenStatus.surfaceHeight-buttonHeight, Gravity.CENTER);
        listView.setLayoutParams(listParams);
        listView.setAdapter(listAdapter);
        listAdapter.notifyDataSetChanged();
        listView.setOnItemClickListener(bgmOnItemClickListener);
        listView.setOnItemLongClickListener(bgmOnItemLongClickListener);
        // A zero (transparent) cache color hint keeps the translucent background visible while
        // scrolling.
        listView.setCacheColorHint(0);
        listView.setSelector(selector);

        button = new Button(context);
        button.setBackgroundResource(R.drawable.xml_close_button);
        button.setHeight(buttonHeight);
        // Width keeps an 80:48 ratio to height, e.g. height 96 gives width 160 and the default 48
        // gives 80.
        button.setWidth((int)(80f * ((float)buttonHeight/48)));
        button.setOnClickListener(new View.OnClickListener(){
            @Override
            public void onClick(View v) {
                // Same rule as the back key in tick: a busy transfer is cancelled and waited out
                // behind the dialog; otherwise hide runs unless an animation is in progress.
                if (((Avg)context).tHttp.isBusy()) {
                    ((Avg)context).tHttp.cancel(false);
                    showWaitProgress();
                } else {
                    if (!isAnime) {
                        hide();
                    }
                }
            }
        });

        bl.addView(button);

        layout.addView(listView);
        layout.addView(bl);

        // each line is "tag:value"; "data" values are "file,caption"
        List<String> stringlist = ((Avg)context).tstorage.loadText("listbgm.txt");
        for (int i=0; i<stringlist.size(); i++) {
            String str = stringlist.get(i);
            // A line without ':' gives sep -1 and substring throws; only value is trimmed, so a
            // tag with surrounding spaces matches neither branch and the line is skipped.
            int sep = str.indexOf(':');
            String tag = str.substring(0, sep);
            String value = str.substring(sep+1).trim();
            if ("fontsize".equals(tag))
                fontSize = Integer.parseInt(value);
            else if ("data".equals(tag)) {
                // The split is at the first comma, so captions may contain commas but file names
                // can't.
                sep = value.indexOf(',');
                String file = value.substring(0, sep);
                String title = value.substring(sep+1);
                // A literal backslash followed by n in the caption becomes a real line break.
                title = title.replaceAll("\\\\n", "\n");
                listAdapter.addItem(file, title);
            }
        }

        // Stays invisible until show2's animation start makes it visible, so getVisibility is
        // false before then.
        layout.setVisibility(View.INVISIBLE);
        isAnime = false;
        phase = -1;
    }

    public void show() {
        // The slide-in is not started here; the next tick sees PhaseShow and calls show2. Any
        // leftover wait dialog is dismissed first.
        frameLayout.addView(layout);
        hideWaitProgress();
        phase = PhaseShow;
    }

    private void show2() {
        // Slides down from one layout height above to its resting place over 250 ms; fill-after
        // keeps the final position.
        TranslateAnimation anime = new TranslateAnimation(0, 0, -layout.getHeight(), 0);
        anime.setDuration(250);
        anime.setFillAfter(true);
        anime.setFillEnabled(true);
        anime.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) {
                // Clears the previous track path each time the list appears.
                loadFilename = null;
                layout.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                isAnime = false;
                phase = PhaseTick;
            }
        });
        layout.setAnimation(anime);
        isAnime = true;
        phase = PhaseShowWait;
        // Refreshes rows now that isAnime has changed, since isEnabled reads it.
        listAdapter.notifyDataSetChanged();
        ((Avg)context).tCanvasDelta.invalidate();
    }

    public void hide() {
        // Drops any selection before sliding out.
        listView.setSelection(ListView.INVALID_POSITION);
        listView.invalidateViews();

        // Mirror of show2: slides up by the layout's height, and the view stays attached until a
        // tick in PhaseFinish removes it.
        TranslateAnimation anime = new TranslateAnimation(0, 0, 0, -layout.getHeight());
        anime.setDuration(250);
        anime.setFillAfter(true);
        anime.setFillEnabled(true);
        anime.setAnimationListener(new Animation.AnimationListener(){
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                layout.setVisibility(View.INVISIBLE);
                isAnime = false;
                phase = PhaseFinish;
            }
        });
        layout.setAnimation(anime);
        isAnime = true;
        phase = PhaseHide;
        listAdapter.notifyDataSetChanged();
        ((Avg)context).tCanvasDelta.invalidate();
    }

    public boolean getVisibility() {
        // INVISIBLE both before the slide-in starts and after the slide-out ends.
        return (layout.getVisibility() == View.VISIBLE);
    }

    /**
     * Returns true when this mode consumed the tick; false while the wait dialog stays up, and
     * false once when the finished overlay is removed.
     */
    public boolean tick(TKey tKey) {
        boolean consumed = false;
        // While the cancel dialog is shown, keys and phases are ignored; once the transfer is no
        // longer busy each tick clears the HTTP error status, and when no animation runs the
        // dialog is dismissed and hide starts.
        if (progressDialog != null) {
            if (!((Avg)context).tHttp.isBusy()) {
                ((Avg)context).tHttp.clearErrorStatus();
                if (isAnime == false) {
                    hideWaitProgress();
                    hide();
                    return true;
                }
            }
            consumed = false;
        } else if (tKey.getKeyCode() == KeyEvent.KEYCODE_BACK) {
            if (((Avg)context).tHttp.isBusy()) {
                ((Avg)context).tHttp.cancel(false);
                showWaitProgress();
            } else {
                if (!isAnime)
                    hide();
            }
            consumed = true;
        } else {
            // Phases without a case (PhaseShowWait, PhaseTick and idle) do nothing but still count
            // as consumed.
            switch (phase) {
                case PhaseShow:
                    show2();
                    break;
                case PhasePlay:
                    ((Avg)context).tmediaplayer.play2(TMediaPlayer.TrackBGM, loadFilename, true, 0);
                    phase = PhaseTick;
                    break;
                case PhaseHide:
                    // Hide goes back to idle here, but onAnimationEnd later sets PhaseFinish, and
                    // the next tick removes the view, returns to idle and returns false.
                    phase = -1;
                    break;
                case PhaseFinish:
                    // Detaches the overlay; phase -1 makes isBusy false again.
                    frameLayout.removeView(layout);
                    phase = -1;
                    return false;
            }
            consumed = true;
        }

        return consumed;
    }

    public boolean isBusy() {
        // Any phase other than -1 counts as busy, including PhaseTick while the list simply sits
        // open.
        if (phase == -1)
            return false;
        else
            return true;
    }

    private void showWaitProgress() {
        // Not cancelable, so the user waits until tick sees the transfer stop and dismisses it.
        progressDialog = new ProgressDialog(context);
        progressDialog.setMessage("通信切断中");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    private void hideWaitProgress() {
        // Does nothing when no dialog is open; nulling the field is what tick checks to leave the
        // waiting branch.
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
