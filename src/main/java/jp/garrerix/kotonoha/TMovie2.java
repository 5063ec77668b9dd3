package jp.garrerix.kotonoha;

import android.content.Context;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.FrameLayout;

import java.io.IOException;

/**
 * Video layer drawn over the game view; mode tracks ModeNone, ModePlay, ModePause or ModeRestart,
 * and only ModePlay counts as playing.
 */
public class TMovie2 extends SurfaceView implements SurfaceHolder.Callback {

	/** None */
	private static final int ModeNone = 0;
	/** Play */
	private static final int ModePlay = 4;
	/** Pause */
	private static final int ModePause = 6;
	/** Restart */
	private static final int ModeRestart = 8;

	/** Movie data extension */
	private static final String MovieExt = ".dat";

	/** Context */
	private Context context;

	/** MediaPlayer */
	private MediaPlayer mediaPlayer;

	/** Filename */
	private String filename;
	/** Repeat Flag */
	private boolean loop;
	/** Saved string */
	private String saveTemp;
	/** Restart status */
	private RestartStatus restartStatus;
	/** Act Mode */
	private int mode;

	private SurfaceHolder holder;

	/**
	 * Flag indicates whether we have called to start playback
	 */
	private boolean isVideoReadyToBePlayed = false;

	/**
	 * Flag indicates whether a video size is known
	 */
	private boolean isVideoSizeKnown = false;

	/**
	 * The width of the video
	 */
	private int videoWidth;

	/**
	 * The height of the video
	 */
	private int videoHeight;

	/** MediaPlayer status */
	class RestartStatus {
		private String filename;
		private int currentPosition;
		private boolean isLooping;
		private boolean isPlaying;
	}

	/**
	 * Constructor
	 * @param context
	 * @param view
	 */
	public TMovie2(Context context, FrameLayout view) {
		super(context);
		this.context = context;
		
	    // The holder is kept because every MediaPlayer created in load() draws into it and
	    // releaseMediaPlayer() resets its type.
	    holder = getHolder();
		holder.addCallback(this);
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);

		mode = ModeNone;
		TScreenStatus status = ((Avg)context).tScreenStatus;
		// Sized to the surface area from the screen status and centred, so the video lines up with
		// the scaled game canvas.
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(status.surfaceWidth, status.surfaceHeight, Gravity.CENTER);
		this.setLayoutParams(params);
		view.addView(this);
	}
	
    /**
     * Called immediately after the surface is first created.
     *
     * @param holder The SurfaceHolder whose surface is being created.
     */
	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	/**
	 * This is called immediately after any structural changes (format or size)
	 * have been made to the surface.
	 *
	 * @param holder The SurfaceHolder whose surface has changed.
	 * @param format The new PixelFormat of the surface.
	 * @param w The new width of the surface.
	 * @param h The new height of the surface.
	 */
	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	/**
	 * This is called immediately before a surface is being destroyed.
	 *
	 * @param holder The SurfaceHolder whose surface is being destroyed.
	 */
	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	/**
	 * Video Load & Playback
	 * @param filename
	 * @param loop
	 */
	public void load(String filename, boolean loop) {
		this.setVisibility(View.VISIBLE);
		// Any earlier player is stopped and released first, so at most one MediaPlayer owns the
		// surface at a time.
		if ( mediaPlayer != null ) {
			mediaPlayer.stop();
			mediaPlayer.release();
			mediaPlayer = null;
		}
			
		try {
			// Clears the size and ready flags so callbacks for this file never start playback
			// using the previous video's state.
			doCleanUp();
			this.filename = filename;
			this.loop = loop;
			// The stored name has no extension; for a name "op" the path is storagePath +
			// "op.dat".
			String path = ((Avg)context).tstorage.storagePath + filename+ MovieExt;
			float volume = ((Avg)context).globaldata.environment.getBGMVolume();
			holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setDataSource(path);
			mediaPlayer.setDisplay(holder);
			// prepare() runs synchronously and the prepared listener is set only afterwards, so
			// playback starts from onVideoSizeChanged once both flags are true.
			mediaPlayer.prepare();
			// The BGM volume is on a 0 to 100 scale while MediaPlayer wants 0.0 to 1.0; 80 becomes
			// 0.8.
			mediaPlayer.setVolume(volume/100, volume/100);
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setLooping(loop);
			
			mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				@Override
				public void onCompletion(MediaPlayer mp) {
					// A looping player never finishes on its own, so only a one-shot play is
					// released here and the mode drops to ModeNone.
					if ( !mp.isLooping() ) {
						releaseMediaPlayer(mp);
						mode = ModeNone;
					}
				}
			});
			
			mediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
				@Override
				public void onPrepared(MediaPlayer mp) {
					isVideoReadyToBePlayed = true;
					if (isVideoReadyToBePlayed && isVideoSizeKnown) {
						startVideoPlayback();
					}
				}
			});
			
			mediaPlayer.setOnVideoSizeChangedListener(new MediaPlayer.OnVideoSizeChangedListener() {
				@Override
				public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			
					// A zero width or height means the size is not known yet, so playback waits
					// for a later callback.
					if (width == 0 || height == 0) {
						return;
					}
			
					isVideoSizeKnown = true;
					videoWidth = width;
					videoHeight = height;
					if (isVideoReadyToBePlayed && isVideoSizeKnown) {
						startVideoPlayback();
					}
				}
			});
		
		} catch (IOException e) {
			// On a failed load the mode returns to ModeNone, which lets wait() end the wait on the
			// next call.
			mode = ModeNone;
			e.printStackTrace();
		}
	}

	/**
	 * Video Stop 
	 */
	public void stop() {
		mode = ModeNone;
		releaseMediaPlayer(mediaPlayer);
	}

	/**
	 * Video Pause
	 */
	public void pause() {
		// Pause keeps the file, position, loop and playing state in restartStatus, then frees the
		// player; getSaveString() reads these while ModePause is set.
		if ( mediaPlayer != null ) {
			restartStatus = new RestartStatus();
			restartStatus.filename = filename;
			restartStatus.currentPosition = mediaPlayer.getCurrentPosition();
			restartStatus.isLooping = mediaPlayer.isLooping();
			restartStatus.isPlaying = mediaPlayer.isPlaying();
			mode = ModePause;
			releaseMediaPlayer(mediaPlayer);
		}
	}

	/**
	 * Video Restart
	 */
	public void restart() {
		// Only marks the restart; tick() does the reload, so a restart without an earlier pause
		// does nothing.
		if ( mode == ModePause && restartStatus != null ) {
			mode = ModeRestart;
		}
	}

	/**
	 * Video Destroy
	 */
	public void destroy() {
		filename = null;
		loop = false;
		mode = ModeNone;
		if ( mediaPlayer != null ) {
			releaseMediaPlayer(mediaPlayer);
		}
		hide();
	}
	
	public void hide () {
        this.setVisibility(View.INVISIBLE);
	}
	
	public boolean isPlaying() {
		if (mode == ModePlay) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * The argument is ignored and the mediaPlayer field is always the one released; several
	 * callers pass null or the field itself.
	 */
	private void releaseMediaPlayer(MediaPlayer ignored) {
		doCleanUp();
		if (mediaPlayer != null) {
			// Looping is switched off before stopping so the completion listener cannot treat this
			// player as still looping.
			mediaPlayer.setLooping(false);
			if (mediaPlayer.isPlaying()) {
				mediaPlayer.stop();
			}
			mediaPlayer.release();
			mediaPlayer = null;
		}
        // Puts the surface back to its normal type once no player is pushing frames into it.
        holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
	}

	private void doCleanUp() {
		videoWidth = 0;
		videoHeight = 0;
		isVideoReadyToBePlayed = false;
		isVideoSizeKnown = false;
	}

	private void startVideoPlayback() {
		// Fixes the surface buffer to the video's own size; the layout params still decide the
		// size on screen.
		holder.setFixedSize(videoWidth, videoHeight);
		if (!mediaPlayer.isPlaying()) {
			mediaPlayer.start();
			mode = ModePlay;
		}
	}

	/**
	 * Interval process 
	 */
	public void tick() {
		if ( mode == ModeRestart && restartStatus != null ) {
			// The file reloads from the start and the saved position is not applied; mode stays
			// ModeRestart until playback starts, and restartStatus is used up.
			load(restartStatus.filename, restartStatus.isLooping);
			restartStatus = null;
		}
	}

	/**
	 * Load temp data
	 */
	public void loadRestart() {
		if ( mediaPlayer != null ) {
			releaseMediaPlayer(mediaPlayer);
		}
		if ( saveTemp != null ) {
			// Save format is "mode,visible,name,pos,loop,isPlaying"; temp[2] is the name and
			// temp[4] the loop flag, and the position is not used here.
			String[] temp = saveTemp.split(",");
			int savedMode = Integer.parseInt(temp[0]);
			int visible = Integer.parseInt(temp[1]);
			setVisibility(visible == 1 ? View.VISIBLE : View.INVISIBLE);
			if ( savedMode == ModePlay ) {
				load(temp[2], temp[4].equals("true") ? true : false);
			}
		}
	}

	/**
	 * Set save string
	 * @param string
	 */
	public void setSaveString(String string) {
		saveTemp = string;
	}

	/**
	 * Save string
	 * @return
	 */
	public String getSaveString() {
		// A file name containing a comma would shift the fields when loadRestart() splits this
		// string.
		String name = filename;
		int pos = 0;
		boolean loop = false;
		boolean isPlaying = false;
		if ( mode == ModePlay ) {
			if ( mediaPlayer != null ) {
				pos = mediaPlayer.getCurrentPosition();
				isPlaying = mediaPlayer.isPlaying();
				loop = mediaPlayer.isLooping();
			}
		} else if ( mode == ModePause ) {
			if ( restartStatus != null ) {
				name = restartStatus.filename;
				pos = restartStatus.currentPosition;
				loop = restartStatus.isLooping;
				isPlaying = restartStatus.isPlaying;
			}
		}
		// Example: "4,1,op,1520,false,true" for a visible, non-looping play at 1520 ms.
		return mode + "," + (getVisibility() == View.VISIBLE ? 1 : 0) + "," + name + "," + pos + "," + loop + "," + isPlaying;
	}

	/**
	 * Get playing file
	 * @return
	 */
	public String getPlayingFilename() {
		// Returns an empty string unless playing, never null.
		return (mode == ModePlay ? filename : "");
	}

	/**
	 * Get Thumbnail image
	 * @return
	 */
	public Bitmap getThumbnail() {
		if ( getVisibility() == View.VISIBLE && mode != ModeNone ) {
			// The thumbnail is a separate image stored as "img/<name>.img", not a frame taken from
			// the video.
			return ((Avg)context).tstorage.loadImage("img/" + filename + ".img", false);
		}
		return null;
	}

	/**
	 * Waiting
	 * @param key
	 */
	public void wait(TKey key) {
		// The wait ends on the centre key, on skip, or when playback has already ended with
		// ModeNone.
		if ( key.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || ((Avg)context).isSkip() || mode == ModeNone ) {
			stop();
			((Avg)context).setInitScriptTick();
			((Avg)context).tKey.clear();
			((Avg)context).tKey.clearKeyCode();
		}
	}

}
