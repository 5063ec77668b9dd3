/*
 * Plays one sound file at a time through an inner MP object, to which every public method
 * delegates. A play request stores the file in next and puts MP into StatusToStop; tick then fades
 * the current sound by fadePitch per call. After that, tick starts a Task that gets the file's
 * path from storage on a background thread, and the task's callbacks move status on to
 * StatusFileCopyEnd. The next tick copies next into current and prepares and starts the
 * MediaPlayer. Loop repeats come back through StatusPlaying and reuse the stored path; tick must
 * be called regularly for any of this to happen.
 */
package jp.garrerix.kotonoha;

import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;

import java.io.FileInputStream;
import java.io.IOException;

public class TMediaPlayer2 {

	private Context context;
	private MP mp;

	public static final int TrackBGM=0;
	public static final int TrackSE0=1;
	public static final int TrackSE1=2;
	public static final int TrackSE2=3;
	public static final int TrackSE3=4;
	public static final int TrackVoice=5;
	private static final int TrackMax=6;

	/**
	 * Stops without a fade.
	 */
	public void stopall() {
		stop(false);
	}

	public void stop(boolean isFade) {
		mp.stop(isFade);
	}

	public TMediaPlayer2(Context context) {
		this.context = context;
		mp = new MP(context);
	}

	/**
	 * Cancels any copy task, releases the MediaPlayer, removes the current file's data and clears
	 * both records.
	 */
	public void destroy() {
		mp.destroy();
	}

	public void play(String filename, boolean isFade, int loopCount) {
		mp.play(filename, isFade, loopCount);
	}

	public void play2(String filename, boolean isFade, int loopCount) {
		mp.play2(filename,isFade,loopCount);
	}

	public void setVolumeSystem(int volume) {
		mp.setVolumeSystem(volume);
	}

	public String getPlayingName() {
		return mp.getPlayingName();
	}

	public int getPlayingCount() {
		return mp.getPlayingCount();
	}

	public boolean isPlaying() {
		return mp.isPlaying();
	}

	public boolean tick() {
		return mp.tick();
	}

	class MP {
		/**
		 * Status flow: Stop; ToStop while fading out; TaskWait until the task begins; FileCopy
		 * during the copy; FileCopyEnd when the path is ready; then Playing.
		 */
		private static final int StatusStop = 0;
		private static final int StatusToStop = 1;
		private static final int StatusTaskWait = 2;
		private static final int StatusFileCopy = 3;
		private static final int StatusFileCopyEnd = 4;
		private static final int StatusPlaying = 5;
		private static final int VolumeMax = 100;
		private static final int FadePitch = 5;
		private Context context;
		private MediaPlayer mediaPlayer;
		private Status current;
		private Status next;
		private int volumeSystem;
		private int status;
		private Task task;
		private boolean repeatRequest;
		private String repeatPath;

		private MP(Context context) {
			this.context = context;
			mediaPlayer = null;
			current = new Status();
			current.initialize();
			next = new Status();
			next.initialize();
			volumeSystem = VolumeMax;
			status = StatusStop;
			repeatRequest = false;
		}

		private void destroy() {
			if(task!=null) {
				task.cancel(true);
			}
			task = null;
			if(mediaPlayer!=null) {
				if(mediaPlayer.isPlaying()) {
					mediaPlayer.stop();
					mediaPlayer.reset();
				}
				mediaPlayer.release();
				mediaPlayer = null;
			}
			status = StatusStop;
			if(current.filename!=null) {
				((Avg) context).tstorage.rmDataFolder(current.filename);
			}
			current.initialize();
			next.initialize();
		}

		/**
		 * A different file replaces the current one with a full-step fade, so it stops on the next
		 * tick; the same file is left playing.
		 */
		private void play(String filename, boolean isFade, int loopCount) {
			if (!filename.equals(current.filename)) {
				next.filename = filename;
				next.loopCount = loopCount;
				next.volume = VolumeMax;
				stopsub(false);
			}
		}

		private void play2(String filename, boolean isFade, int loopCount) {
				next.filename = filename;
				next.loopCount = loopCount;
				next.volume = VolumeMax;
				stopsub(false);
		}

		/**
		 * Does nothing while stopped. Otherwise it clears both records, so the fade ends with
		 * nothing queued.
		 */
		private void stop(boolean isFade) {
			if(status!=StatusStop) {
				next.initialize();
				current.initialize();
				stopsub(isFade);
			}
		}

		/**
		 * Cancels any running copy. fadePitch -5 fades 100 to 0 over 20 ticks, while -100 stops in
		 * one.
		 */
		private void stopsub(boolean isFade) {
			status = StatusToStop;
			repeatRequest = false;
			if(task!=null)task.cancel(true);
			task = null;
			if (isFade) {
				current.fadePitch = -FadePitch;
			} else {
				current.fadePitch = -VolumeMax;
			}
		}

		private void setVolume(int volume) {
			current.volume = volume;
			if(mediaPlayer!=null) {
				// Integer math runs before the float division. E.g. volume 100 with system 50
				// gives 100*50/100 = 50, a gain of 0.5; volume 95 with system 33 gives 31, a gain
				// of 0.31.
				float v = current.volume * volumeSystem / VolumeMax / 100.0f;
				mediaPlayer.setVolume(v,v);
			}
		}

		private void setVolumeSystem(int volume) {
			volumeSystem = volume;
			setVolume(current.volume);
		}

		private String getPlayingName() {
			return next.filename!=null?next.filename:current.filename;
		}

		private int getPlayingCount() {
			return next.filename!=null?next.loopCount:current.loopCount;
		}

		private boolean isPlaying() {
			return status!=StatusStop;
		}

		/**
		 * Returns true while a copy task is being started or awaited, and false otherwise.
		 */
		private boolean tick() {
			switch(status) {
				case StatusStop:
					break;
				case StatusTaskWait:
					return true;
				case StatusToStop:
					// Only a playing player is faded. Reaching 0 stops and resets it, so the check
					// below sees it idle.
					if(mediaPlayer!=null&&mediaPlayer.isPlaying()) {
						current.volume += current.fadePitch;
						if(current.volume<=0) {
							mediaPlayer.stop();
							mediaPlayer.reset();
						} else {
							setVolume(current.volume);
						}
					}
					if(mediaPlayer==null||!mediaPlayer.isPlaying()) {
						// Removes the old file's data before the new copy starts; status TaskWait
						// holds until onPreExecute runs.
						if(next.filename!=null) {
							if (current.filename != null) {
								((Avg) context).tstorage.rmDataFolder(current.filename);
							}
							if(task!=null) {
								task.cancel(true);
								task = null;
							}
							task = new Task(context);
							task.execute(next.filename);
							status = StatusTaskWait;
							return true;
						} else {
							if (current.filename != null) {
								LogUtil.log("TMediaPlayer.MP#tick remove "+ current.filename+ " in datafolder");
								((Avg) context).tstorage.rmDataFolder(current.filename);
							}
							current.initialize();
							status = StatusStop;
						}
					}
					break;
				case StatusFileCopyEnd:
					LogUtil.log("TMediaPlayer.MP#tick--StatusFileCopyEnd");
					if(task!=null) {
						next.path = task.getPath();
						task = null;
					} else {
						next.path = null;
					}
					// A repeat replaces the copy result with the saved path, so the same file
					// plays again without a new copy.
					if(repeatRequest) {
						next.path = repeatPath;
						repeatRequest = false;
					}
					if (next.path != null) {
						try {
							// current becomes a copy of next, so next can be cleared after the
							// start while current keeps the file, path and loop count.
							current = next.clone();
							if(mediaPlayer!=null) {
								if(mediaPlayer.isPlaying()) {
									mediaPlayer.stop();
									mediaPlayer.reset();
								}
							} else {
								mediaPlayer = new MediaPlayer();
							}
							try (FileInputStream stream = new FileInputStream(current.path)) {
								mediaPlayer.setDataSource(stream.getFD());
							}
							mediaPlayer.prepare();
							setVolume(current.volume);
							// Saved for loop repeats handled in StatusFileCopyEnd.
							repeatPath = next.path;
							mediaPlayer.start();
							// Looping is always off; loops are counted in onCompletion, where 0
							// repeats forever and n plays n times.
							mediaPlayer.setLooping(false);
							mediaPlayer.setOnCompletionListener(new android.media.MediaPlayer.OnCompletionListener() {
								@Override public void onCompletion(MediaPlayer mp) {
									LogUtil.log("TMediaPlayer.MP#onCompletion:"+current.loopCount);
									if(current.loopCount==0 || (--current.loopCount>0)) {
										repeatRequest = true;
									} else {
										// A finished last loop resets the player, removes the
										// copied file, clears the track and sets Stop.
										mediaPlayer.reset();
										((Avg) context).tstorage.rmDataFolder(current.filename);
										current.initialize();
										status = StatusStop;
									}
								}
							});
							next.initialize();
							status = StatusPlaying;
						} catch (IllegalArgumentException e) {
							e.printStackTrace();
						} catch (IllegalStateException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						}
					} else {
						status = StatusStop;
					}
					break;
				case StatusPlaying:
					// Set by onCompletion. The player is reset, and the current file goes back
					// through FileCopyEnd with its remaining loop count.
					if(repeatRequest) {
						mediaPlayer.reset();
						next = current.clone();
						status = StatusFileCopyEnd;
					}
					break;
			}
			return false;
		}

		/**
		 * One track's settings. initialize resets them to no file, one play, full volume and no
		 * fade, and clone copies every field.
		 */
		private class Status implements Cloneable {
			int volume;
			int fadePitch;
			String filename;
			String path;
			int loopCount;
			private void initialize() {
				filename = null;
				loopCount = 1;
				volume = VolumeMax;
				fadePitch = 0;
			}
			@Override public Status clone() {
				try {
					return (Status) super.clone();
				} catch (CloneNotSupportedException e) {
					throw new InternalError(e.toString());
				}
			}
		}

		/**
		 * Gets the playable path off the main thread and moves status on through its callbacks.
		 * path stays null if the task is cancelled before doInBackground reads params.
		 */
		class Task extends AsyncTask<String, Void, String> {
			private Context context;
			private String path;
			private String filename;
			private Task(Context context) {
				this.context = context;
			}
			@Override protected void onPreExecute() {
				LogUtil.log("TMediaPlayer.MP.Task#onPreExecute");
				status = StatusFileCopy;
			}
			@Override protected String doInBackground(String... params) {
				LogUtil.log("TMediaPlayer.MP.Task#doInBackground");
				if(!isCancelled()) {
					filename = params[0];
					path = ((Avg) context).tstorage.copyFilePack(filename);
				} else {
					LogUtil.log("TMediaPlayer.MP.Task#doInBackground Cancelled");
				}
				return path;
			}
			@Override protected void onPostExecute(String result) {
				LogUtil.log("TMediaPlayer.MP.Task#onPostExecute");
				status = StatusFileCopyEnd;
			}
			/**
			 * Removes the data for the file this task was copying.
			 */
			@Override protected void onCancelled() {
				LogUtil.log("TMediaPlayer.MP.Task#onCancelled");
				((Avg) context).tstorage.rmDataFolder(filename);
			}
			private String getPath() {
				return path;
			}
		}
	}
}
