/*
 * Plays a movie file from storage on a SurfaceView placed over a frame layout, requesting a
 * download first when the file is absent. play() adds the file extension and either starts an HTTP
 * request, setting isHttp, or attaches a new TMovieView. The caller then polls tick(): after the
 * request finishes it retries play(), a view whose surface is created is told to play, and a view
 * at StatusPlayEnd is removed. Inside TMovieView, playback starts only once both onPrepared and a
 * nonzero onVideoSizeChanged have fired; completion or a load error releases the player and sets
 * StatusPlayEnd.
 */
package jp.garrerix.kotonoha;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnVideoSizeChangedListener;
import android.view.Gravity;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

import java.io.IOException;

public class TMovie {

	/**
	 * Appended to every name passed to play().
	 */
	private static final String MovieExt = ".dat";

	private Context context;

	private FrameLayout layout;

	private TMovieView view;

	private TScreenStatus tScreenStatus;

	/**
	 * True from a download request in play() until tick() sees the HTTP client idle, or until
	 * stop() runs with a view present.
	 */
	private boolean isHttp;

	private String filename;

	public class TMovieView extends SurfaceView implements SurfaceHolder.Callback, OnBufferingUpdateListener,
			OnCompletionListener, OnPreparedListener, OnVideoSizeChangedListener {

		/**
		 * Status values rise in order; TMovie.isPlaying treats any value below StatusPlayEnd as
		 * still playing.
		 */
		public static final int StatusNone = 0;

		public static final int StatusCreated = 1;

		public static final int StatusPlayStart = 2;

		public static final int StatusPlayEnd = 3;

		private MediaPlayer mediaPlayer; // メディアプレーヤークラスの参照変数

		private int videoWidth; // 再生する動画の幅

		private int videoHeight; // 再生する動画の高さ

		private boolean isVideoSizeKnown = false; // 再生するビデオの大きさが読み込み済みかどうか

		private boolean isVideoReadyToBePlayed = false; // 再生するビデオが準備済かどうか

		private Context context;

		private int status;

		private SurfaceHolder holder;

		public TMovieView(Context context) {
			super(context);
			this.context = context;
			this.status = StatusNone;
			this.holder = getHolder();
			this.holder.addCallback(this);
			// Push-buffer type is set for video output and reset to normal when the player is
			// released.
			this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
		}

		public void destroy() {
			releaseMediaPlayer(); // メディアプレーヤリソースを解放
		}

		@Override
		public void surfaceCreated(SurfaceHolder holder) {
			LogUtil.log("TSurfaceView#surfaceCreated");
			// StatusCreated makes the next TMovie.tick() call play().
			this.status = StatusCreated;
		}

		@Override
		public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {

			LogUtil.log("TSurfaceView#surfaceChanged");
		}

		@Override
		public void surfaceDestroyed(SurfaceHolder holder) {
			LogUtil.log("TSurfaceView#surfaceDestroyed");
		}

		public int getStatus() {
			return this.status;
		}

		public boolean isPlaying() {
			return this.mediaPlayer != null ? this.mediaPlayer.isPlaying() : false;
		}

		public void play(String filename) {
			LogUtil.log("TSurfaceView#playVideo");
			// Status is set before loading, so tick() does not call play() again on later ticks.
			this.status = StatusPlayStart;
			doCleanUp();
			try {
				// filename already carries the extension added by TMovie.play().
				String path = ((Avg) this.context).tstorage.storagePath + filename;
				this.holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
				mediaPlayer = new MediaPlayer();
				mediaPlayer.setDataSource(path);
				mediaPlayer.setDisplay(this.holder);
				mediaPlayer.prepare();
				mediaPlayer.setOnBufferingUpdateListener(this);
				mediaPlayer.setOnCompletionListener(this);
				mediaPlayer.setOnPreparedListener(this);
				mediaPlayer.setOnVideoSizeChangedListener(this);
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				// The stored volume is divided by 100, e.g. 50 gives 0.5 on both channels.
				float volume = ((Avg)this.context).globaldata.environment.getBGMVolume();
					mediaPlayer.setVolume(volume / 100f, volume / 100f);
			} catch (IOException e) {
				e.printStackTrace();
				releaseMediaPlayer();
			}
		}

		public void stop() {
			releaseMediaPlayer();// メディアプレーヤリソースを解放
		}

		@Override
		public void onVideoSizeChanged(MediaPlayer mp, int width, int height) {
			LogUtil.log("TSurfaceView#onVideoSizeChanged");
			// A zero size is ignored and the size stays unknown, so playback waits for a later
			// call.
			if (width == 0 || height == 0) {
				LogUtil.log("invalid video width(" + width + ") or height(" + height + ")");
				return;
			}
			this.isVideoSizeKnown = true;
			this.videoWidth = width;
			this.videoHeight = height;
			LogUtil.log("width:" + width + " height:" + height);
			// Both this and onPrepared check both flags, so whichever arrives second starts
			// playback.
			if (this.isVideoReadyToBePlayed && this.isVideoSizeKnown) {
				startVideoPlayback();
			}
		}

		@Override
		public void onPrepared(MediaPlayer mp) {
			LogUtil.log("TSurfaceView#onPrepared");
			this.isVideoReadyToBePlayed = true;
			if (this.isVideoReadyToBePlayed && this.isVideoSizeKnown) {
				startVideoPlayback();
			}
		}

		@Override
		public void onCompletion(MediaPlayer mp) {
			LogUtil.log("TSurfaceView#onCompletion");
			// Release sets StatusPlayEnd, and the next TMovie.tick() then detaches the view.
			releaseMediaPlayer();// メディアプレーヤリソースを解放
		}

		@Override
		public void onBufferingUpdate(MediaPlayer mp, int percent) {// タイムライン更新
			LogUtil.log("TSurfaceView#onBufferingUpdate");
		}

		/**
		 * Resets the size and ready flags, stops and releases the player when one exists, and
		 * always sets StatusPlayEnd, even when the player was already null.
		 */
		private void releaseMediaPlayer() {
			LogUtil.log("TSurfaceView#releaseMediaPlayer");
			doCleanUp();
			if (this.mediaPlayer != null) {
				LogUtil.log("TSurfaceView#releaseMediaPlayer isplay");
				if (mediaPlayer.isPlaying()) {
					LogUtil.log("TSurfaceView#releaseMediaPlayer stop");
					mediaPlayer.stop();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			this.holder.setType(SurfaceHolder.SURFACE_TYPE_NORMAL);
			this.status = StatusPlayEnd;
		}

		private void doCleanUp() {
			LogUtil.log("TSurfaceView#doCleanUp");
			this.videoWidth = 0; // 再生する動画の幅をゼロセット
			this.videoHeight = 0; // 再生する動画の高さをゼロセット
			this.isVideoReadyToBePlayed = false; // 準備完了状態を偽にセット
			this.isVideoSizeKnown = false; // 動画サイズ読み込み済み状態を偽にセット
		}

		private void startVideoPlayback() {
			LogUtil.log("TSurfaceView#startVideoPlayback");
			// The surface buffer is sized to the video's own dimensions before frames are drawn.
			holder.setFixedSize(videoWidth, videoHeight); // サーフェイスホルダーに動画フレーム（画像）の幅と高さをセット
			mediaPlayer.start(); // 動画の再生を開始
		}

	}

	public TMovie(Context context, FrameLayout layout, TScreenStatus tScreenStatus) {
		this.context = context;
		this.layout = layout;
		this.tScreenStatus = tScreenStatus;
		this.isHttp = false;
	}

	public void destroy() {
		stop();
	}

	/**
	 * A missing file only starts a download; no view exists until tick() retries. A present file
	 * replaces any current view, and playback waits until its surface is created.
	 */
	public void play(String filename) {
		this.filename = filename + MovieExt;
		if (!((Avg) this.context).tstorage.checkFile(this.filename)) {
			LogUtil.log("TMovie#play file not found:"+filename);
			((Avg) this.context).tHttp.execute(this.filename, "direct");
			this.isHttp = true;
		} else {
			// Stopping first leaves at most one movie view attached to the layout.
			stop();
			this.view = new TMovieView(this.context);
			this.view.setLayoutParams(new FrameLayout.LayoutParams(this.tScreenStatus.surfaceWidth,
					this.tScreenStatus.surfaceHeight, Gravity.CENTER));
			this.layout.addView(this.view);
		}
	}

	/**
	 * Does nothing without a view; isHttp is reset only when a view existed.
	 */
	public void stop() {
		if (this.view != null) {
			this.view.stop();
			this.layout.removeView(this.view);
			this.view.destroy();
			this.view = null;
			this.isHttp = false;
		}
	}

	/**
	 * Returns true while a view is waiting for its surface or has started playing, and on the tick
	 * that retries play() after a download; returns false with no view, and on the tick that
	 * removes a finished view.
	 */
	public boolean tick() {
		boolean result = false;
		if (!((Avg) this.context).tHttp.isBusy() && this.isHttp) {
			LogUtil.log("TMovie#tick:http retry");
			this.isHttp = false;
			if (!((Avg) this.context).tstorage.checkFile(this.filename)) {
			} else {
				// The extension is stripped because play() adds it back, e.g. "op.dat" becomes
				// "op".
				play(this.filename.substring(0, this.filename.lastIndexOf('.')));
				result = true;
			}
		} else {
			if (this.view != null) {
				switch (this.view.getStatus()) {
					case TMovieView.StatusNone:
					case TMovieView.StatusPlayStart:
						result = true;
						break;
					case TMovieView.StatusCreated:
						this.view.play(this.filename);
						result = true;
						break;
					case TMovieView.StatusPlayEnd:
						stop();
						break;
				}
			}
		}
		return result;
	}

	public boolean isPlaying() {
		// True while the view's status is below StatusPlayEnd; at StatusPlayEnd it defers to the
		// player, and with no view it is false.
		return this.view != null ? this.view.getStatus() < TMovieView.StatusPlayEnd ? true : this.view.isPlaying() : false;
	}
}
