/*
 * Plays BGM, four sound-effect tracks and a voice track, with one MediaPlayer per track and one
 * MediaStatus record per track, indexed by the Track constants. The play, fadein and stop methods
 * either change a track's record or start playback at once. Queued files, fades, loop repeats and
 * SE1 muting are carried out by tick, which must be called regularly and steps each track's status
 * once per call. File paths come from the Avg context's storage, and stopsub removes that storage
 * data when a track stops. Volumes are 0–100 and come from the Avg environment settings.
 */
package jp.garrerix.kotonoha;

import android.content.Context;
import android.media.MediaPlayer;
import android.widget.Toast;

import java.io.FileInputStream;
import java.io.IOException;

public class TMediaPlayer {
    /**
     * Per-track status values stepped by tick. FADEIN and FADEOUT move the volume by fixed steps
     * per call, FADEOUT_TIMESET fades over a time in milliseconds, and the three MUTE states lower
     * and restore a track while the voice track plays.
     */
    private static final int STATUS_STOP=0;
    private static final int STATUS_FADEIN=1;
    private static final int STATUS_PLAYING=2;
    private static final int STATUS_FADEOUT=3;
    private static final int STATUS_FADEOUT_TIMESET=4;
    private static final int STATUS_MUTEON_FADE=5;
    private static final int STATUS_MUTE=6;
    private static final int STATUS_MUTEOFF=7;
    /**
     * One record per track, indexed by TrackBGM..TrackVoice; TrackMax sets its length.
     */
    private MediaStatus[] mediaStatus;
    private Context context;
    /**
     * Track numbers index mediaStatus and must stay in 0..TrackMax-1. The SE tracks must be
     * consecutive, because stopSE and isPlayingSE loop from TrackSE0 to TrackSE3.
     */
    public static final int TrackBGM=0;
    public static final int TrackSE0=1;
    public static final int TrackSE1=2;
    public static final int TrackSE2=3;
    public static final int TrackSE3=4;
    public static final int TrackVoice=5;
    private static final int TrackMax=6;
    /**
     * Every track starts stopped with no player, and its MediaPlayer is created on first playback.
     * Volume is read from the environment setting for the track, so context must be an Avg.
     */
    public TMediaPlayer(Context acontext) {
        super();
        context=acontext;
        mediaStatus=new MediaStatus[TrackMax];
        for(int i=0;i<TrackMax;i++) {
            mediaStatus[i] = new MediaStatus();
            mediaStatus[i].mediaPlayer = null;
            mediaStatus[i].currentFile = null;
            mediaStatus[i].nextFile = null;
            mediaStatus[i].path = null;
            mediaStatus[i].currentLoopCount = 1;
            mediaStatus[i].nextLoopCount = 1;
            mediaStatus[i].volume = getVolume(i);
            mediaStatus[i].status = STATUS_STOP;
            mediaStatus[i].soundBuffer = null;
            mediaStatus[i].repeatRequest = false;
            mediaStatus[i].fadetime = 0;
            mediaStatus[i].fadestarttime = 0;
        }
    }
    /**
     * If filename is the track's current file, it restarts at once and isfade is ignored. For a
     * different file with isfade, it only queues the file and sets FADEOUT, so tick fades the old
     * sound out and then plays the new one. loopCount 0 loops forever and n plays n times;
     * filename must not be null.
     */
    public void play(int track, String filename, boolean isfade, int loopCount) {
        if(filename.equals(mediaStatus[track].currentFile)) {
            stop(track, false);
            playsub(track,filename,false, loopCount);
        } else {
            if(isfade) {
                mediaStatus[track].nextFile = filename;
                mediaStatus[track].status = STATUS_FADEOUT;
                mediaStatus[track].nextLoopCount = loopCount;
            } else {
                stop(track, false);
                playsub(track,filename,false, loopCount);
            }
        }
    }
    /**
     * Same as play but without the same-file check, so a fade is used even when this file is
     * already playing.
     */
    public void play2(int track, String filename, boolean isfade, int loopCount) {
        if(isfade) {
            mediaStatus[track].nextFile = filename;
            mediaStatus[track].status = STATUS_FADEOUT;
            mediaStatus[track].nextLoopCount = loopCount;
        } else {
            stop(track, false);
            playsub(track,filename,false, loopCount);
        }
    }
    public void playVoice(String name) {
        // The pack name is "v" plus the first two characters of name, e.g. name "0123" gives pack
        // "v01" and path "v01/0123.snd"; a name shorter than two characters throws here.
        String pack = "v"+name.substring(0,2);
        String path = pack+"/"+name+".snd";
        ((Avg)context).tstorage.openVoicePack(pack);
        //fade out SE1 while the voice plays
        if(isPlaying(TrackSE1)) {
            // tick lowers SE1 by 10 per call. STATUS_MUTE then waits for the voice to end, and
            // STATUS_MUTEOFF restores SE1's setting volume.
            mediaStatus[TrackSE1].status = STATUS_MUTEON_FADE;
        }
        play(TrackVoice, path, false, 1);
    }
    /**
     * Does nothing when filename is already the current file. Otherwise it stops the track at once
     * and starts the new file at volume 0, which tick then raises.
     */
    public void fadein(int track, String filename, int loopCount) {
        if(!filename.equals(mediaStatus[track].currentFile)) {
            stop(track,false);
            playsub(track,filename,true, loopCount);
        }
    }
    /**
     * Resolves the playable path, sets the start volume and status, readies the track's player,
     * then starts it through playsub2. A null path leaves the track with no current file but with
     * the chosen status.
     */
    private void playsub(int track, String filename, boolean isfade, int loopCount) {
        if(track==TrackBGM) {
            // BGM keeps only the name after the last slash, e.g. "bgm/title.ogg" becomes
            // storagePath + "title.ogg".
            int index = filename.lastIndexOf('/');
            if(index>=0)filename=filename.substring(index+1);
            mediaStatus[track].path = ((Avg) context).tstorage.storagePath + filename;
        } else {
            int idx=filename.lastIndexOf('.');
            // Only SE0 files ending in ".resogg" go through copyFilePack2; idx > 0 requires at
            // least one character before the dot.
            if (idx > 0 && track == TrackSE0 && ".resogg".equals(filename.substring(idx))) {
                mediaStatus[track].path = ((Avg) context).tstorage.copyFilePack2(filename);
            } else {
                mediaStatus[track].path = ((Avg) context).tstorage.copyFilePack(filename);
            }
        }
        if (isfade) {
            mediaStatus[track].volume = 0;
            mediaStatus[track].status = STATUS_FADEIN;
        } else {
            mediaStatus[track].volume = getVolume(track);
            mediaStatus[track].status = STATUS_PLAYING;
        }
        // An existing player is reused; it is stopped and reset only if it is still playing.
        if (mediaStatus[track].mediaPlayer != null) {
            if (mediaStatus[track].mediaPlayer.isPlaying()) {
                mediaStatus[track].mediaPlayer.stop();
                mediaStatus[track].mediaPlayer.reset();
            }
        } else {
            mediaStatus[track].mediaPlayer = new MediaPlayer();
        }
        // currentFile stays null unless playsub2 succeeds, so a failed start does not leave a
        // stale name behind; the queued file is taken, so nextFile no longer names it.
        mediaStatus[track].currentFile = null;
        mediaStatus[track].nextFile = null;
        if (mediaStatus[track].path != null) {
            playsub2(track, filename, loopCount);
        }
    }
    /**
     * Feeds the file to the player, applies the volume, starts it and records the file and loop
     * count. currentFile and repeatRequest change only if every step before them succeeds.
     */
    private void playsub2(int track, String filename, int loopCount) {
        try {
            // The stream is closed once setDataSource has taken its descriptor, before prepare
            // runs.
            try (FileInputStream stream = new FileInputStream(mediaStatus[track].path)) {
                mediaStatus[track].mediaPlayer.setDataSource(stream.getFD());
            }
            mediaStatus[track].mediaPlayer.prepare();
            // Volume 0–100 maps to MediaPlayer's 0.0–1.0 gain, e.g. 80 becomes 0.8 on both
            // channels.
            mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume/100.0f, mediaStatus[track].volume/100.0f);
            mediaStatus[track].mediaPlayer.start();
            // With loopCount 0, MediaPlayer loops by itself; any other count is handled by
            // CompletionListener and tick.
            mediaStatus[track].mediaPlayer.setLooping(loopCount==0);
            mediaStatus[track].mediaPlayer.setOnCompletionListener(new CompletionListener(track));
            mediaStatus[track].currentFile = filename;
            mediaStatus[track].currentLoopCount=loopCount;
            mediaStatus[track].repeatRequest=false;
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(context, ""+e, Toast.LENGTH_SHORT).show();
        }
    }
    public void stopBGM(boolean isfade) {
        stop(TrackBGM, isfade);
    }
    public void stopSE(boolean isfade) {
        for(int track=TrackSE0;track<=TrackSE3;track++) {
            stop(track, isfade);
        }
    }
    public void stopVoice(boolean isfade) {
        stop(TrackVoice, isfade);
    }
    /**
     * A faded stop clears nextFile, so tick's FADEOUT ends in silence instead of starting a queued
     * file.
     */
    public void stop(int track, boolean isfade) {
        if(isfade) {
            mediaStatus[track].nextFile = null;
            mediaStatus[track].status = STATUS_FADEOUT;
        } else {
            stopsub(track);
        }
    }
    /**
     * fadetime is in milliseconds, counted from now; zero or a negative value stops at once.
     */
    public void stop(int track, int fadetime) {
        if(fadetime>0) {
            mediaStatus[track].fadestarttime = System.currentTimeMillis();
            mediaStatus[track].fadetime = fadetime;
            mediaStatus[track].nextFile = null;
            mediaStatus[track].status = STATUS_FADEOUT_TIMESET;
        } else {
            stopsub(track);
        }
    }
    public void stopall(boolean isfade) {
        for(int track=0;track<TrackMax;track++) {
            stop(track, isfade);
        }
    }
    /**
     * Stops and resets the player but keeps it for reuse, and removes the storage data for the
     * file that was playing. Status is not changed here.
     */
    public void stopsub(int track) {
        if(mediaStatus[track].mediaPlayer!=null) {
            mediaStatus[track].mediaPlayer.stop();
            mediaStatus[track].mediaPlayer.reset();
            if(mediaStatus[track].currentFile!=null) {
                ((Avg)context).tstorage.rmDataFolder(mediaStatus[track].currentFile);
                mediaStatus[track].currentFile=null;
            }
        }
    }
    /**
     * Stores the new level in the environment setting for the track's group, where SE1 shares the
     * voice setting. It is applied to the live player only if one exists.
     */
    public void setVolume(int track, int volume) {
        if(track==TrackBGM) {
            ((Avg)context).globaldata.environment.setBGMVolume(volume);
        }else if(track==TrackVoice) {
            ((Avg)context).globaldata.environment.setVoiceVolume(volume);
        }else if(track==TrackSE1) {//TrackSE1 shares the voice volume
            ((Avg)context).globaldata.environment.setVoiceVolume(volume);
        }else {
            ((Avg)context).globaldata.environment.setSEVolume(volume);
        }
        if(mediaStatus[track].mediaPlayer!=null) {
            mediaStatus[track].volume = volume;
            mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume/100.0f, mediaStatus[track].volume/100.0f);
        }
    }
    /**
     * Reads the environment setting with the same grouping as setVolume: BGM for BGM, voice for
     * both Voice and SE1, and SE for the rest.
     */
    private int getVolume(int track) {
        return track == TMediaPlayer.TrackBGM ? ((Avg) context).globaldata.environment.getBGMVolume() :
                  track == TMediaPlayer.TrackVoice ? ((Avg)context).globaldata.environment.getVoiceVolume() :
                  track == TMediaPlayer.TrackSE1 ? ((Avg)context).globaldata.environment.getVoiceVolume() :
                       ((Avg)context).globaldata.environment.getSEVolume();
    }
    /**
     * Steps every track's state once. Fade speeds are per call, so their timing depends on how
     * often this is called.
     */
    public void tick() {
        for(int i=0;i<TrackMax;i++) {
            tick(i);
        }
    }
    private void tick(int track) {
        float fadeVolume;
        float elapsed;

        switch(mediaStatus[track].status) {
            // Only lowers the volume while playing; e.g. from 70 it reaches 0 after seven calls
            // and switches to STATUS_MUTE.
            case STATUS_MUTEON_FADE:
                if(mediaStatus[track].mediaPlayer!=null&&mediaStatus[track].mediaPlayer.isPlaying()) {
                    mediaStatus[track].volume -= 10;
                    if (mediaStatus[track].volume <= 0) {
                        mediaStatus[track].volume = 0;
                        mediaStatus[track].status = STATUS_MUTE;
                    }
                    mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume/100.0f, mediaStatus[track].volume/100.0f);
                }
                break;
            case STATUS_MUTE:
                // A loop repeat while muted restarts the file at volume 0, so it stays silent.
                if(mediaStatus[track].repeatRequest) {
                    mediaStatus[track].volume = 0;
                    mediaStatus[track].mediaPlayer.reset();
                    playsub2(track,mediaStatus[track].currentFile,mediaStatus[track].currentLoopCount);
                } else {
                    // Once the voice track has stopped, SE1 is handed to STATUS_MUTEOFF.
                    if (!isPlayingVoice()) {
                        mediaStatus[TrackSE1].status = STATUS_MUTEOFF;
                    }
                }
                break;
            // Restores the setting volume only once the player is playing; until then the state
            // waits.
            case STATUS_MUTEOFF:
                if(mediaStatus[track].mediaPlayer!=null&&mediaStatus[track].mediaPlayer.isPlaying()) {
                    mediaStatus[track].status = STATUS_PLAYING;
                    mediaStatus[track].volume = getVolume(track);
                    mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume/100.0f, mediaStatus[track].volume/100.0f);
                }
                break;
            case STATUS_PLAYING:
                // repeatRequest is set by CompletionListener. The player is reset and the same
                // file restarts with the remaining loop count.
                if(mediaStatus[track].repeatRequest) {
                    mediaStatus[track].mediaPlayer.reset();
                    playsub2(track,mediaStatus[track].currentFile,mediaStatus[track].currentLoopCount);
                }
                break;
            case STATUS_FADEIN:
                // Rises by 2 per call up to the setting volume, e.g. 0 to 60 takes 30 calls.
                mediaStatus[track].volume += 2;
                if(mediaStatus[track].volume>=getVolume(track)) {
                    mediaStatus[track].volume = getVolume(track);
                    mediaStatus[track].status = STATUS_PLAYING;
                }
                mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume/100.0f, mediaStatus[track].volume/100.0f);
                break;
            case STATUS_FADEOUT:
                // Falls by 5 per call, so 100 reaches 0 in 20 calls. The track is then stopped,
                // and any queued file starts at the full setting volume.
                if(mediaStatus[track].mediaPlayer!=null&&mediaStatus[track].mediaPlayer.isPlaying()) {
                    mediaStatus[track].volume -= 5;
                    if(mediaStatus[track].volume<=0) {
                        mediaStatus[track].volume=0;
                        mediaStatus[track].status=STATUS_STOP;
                        stopsub(track);
                        if(mediaStatus[track].nextFile!=null) {
                            playsub(track,mediaStatus[track].nextFile,false, mediaStatus[track].nextLoopCount);
                        }
                    } else {
                        mediaStatus[track].mediaPlayer.setVolume(mediaStatus[track].volume/100.0f, mediaStatus[track].volume/100.0f);
                    }
                } else {
                    // With nothing playing there is nothing to fade, so a queued file starts
                    // immediately.
                    if(mediaStatus[track].nextFile!=null) {
                        playsub(track,mediaStatus[track].nextFile,false, mediaStatus[track].nextLoopCount);
                    }
                }
                break;
            case STATUS_FADEOUT_TIMESET:
                if(mediaStatus[track].mediaPlayer!=null&&mediaStatus[track].mediaPlayer.isPlaying()) {
                    if(mediaStatus[track].volume <= 0) {
                        mediaStatus[track].volume=0;
                        mediaStatus[track].status=STATUS_STOP;
                        stopsub(track);
                        if(mediaStatus[track].nextFile!=null) {
                            playsub(track,mediaStatus[track].nextFile,false, mediaStatus[track].nextLoopCount);
                        }
                    } else {
                        // volume keeps its starting value during this fade, so the gain is
                        // recomputed from it on each call rather than stepped down.
                        elapsed = (System.currentTimeMillis()-mediaStatus[track].fadestarttime);
                        if(elapsed<mediaStatus[track].fadetime) {
                            fadeVolume = mediaStatus[track].volume;
                            // Linear fade: volume 80, fadetime 2000 and 500 ms elapsed give 80 -
                            // 80 * 0.25 = 60, a gain of 0.6.
                            fadeVolume = fadeVolume - mediaStatus[track].volume * (elapsed/mediaStatus[track].fadetime);
                            mediaStatus[track].mediaPlayer.setVolume(fadeVolume/100.0f, fadeVolume/100.0f);
                        } else {
                            // Setting volume to 0 makes the next call take the stop branch above.
                            mediaStatus[track].volume = 0;
                        }
                    }
                } else {
                    if(mediaStatus[track].nextFile!=null) {
                        playsub(track,mediaStatus[track].nextFile,false, mediaStatus[track].nextLoopCount);
                    }
                }
                break;
        }
    }
    /**
     * A queued file is reported before the current one, so during a fade this names the file that
     * will play next.
     */
    public String getFilenamePlayingBGM() {
        return mediaStatus[TrackBGM].nextFile!=null?mediaStatus[TrackBGM].nextFile:mediaStatus[TrackBGM].currentFile;
    }
    public int getCountPlayingBGM() {
        return mediaStatus[TrackBGM].nextFile!=null?mediaStatus[TrackBGM].nextLoopCount:mediaStatus[TrackBGM].currentLoopCount;
    }
    public boolean isPlayingBGM() {
        return isPlaying(TrackBGM);
    }
    /**
     * True if any of the four SE tracks is playing.
     */
    public boolean isPlayingSE() {
        boolean ret = false;
        for(int track=TrackSE0;track<=TrackSE3;track++) {
            ret = isPlaying(track);
            if(ret) break;
        }
        return ret;
    }
    public boolean isPlayingVoice() {
        return isPlaying(TrackVoice);
    }
    /**
     * False when the track has never had a player.
     */
    public boolean isPlaying(int track) {
        return mediaStatus[track].mediaPlayer!=null?mediaStatus[track].mediaPlayer.isPlaying():false;
    }

    /**
     * Per-track state shared by the play methods, tick and CompletionListener. volume is 0–100,
     * status holds a STATUS_ value, and fadetime and fadestarttime are in milliseconds.
     */
    class MediaStatus {
        String path;
        MediaPlayer  mediaPlayer;
        String currentFile;
        int currentLoopCount;
        String nextFile;
        int nextLoopCount;
        int volume;
        int status;
        int fadetime;
        long fadestarttime;
        byte[] soundBuffer;
        boolean repeatRequest;
    }

    /**
     * Counts down finite loops for one track; repeats are only flagged here and carried out by
     * tick.
     */
    class CompletionListener implements MediaPlayer.OnCompletionListener {
        private int track;
        CompletionListener(int atrack) {
            super();
            track = atrack;
        }
        @Override
        public void onCompletion(MediaPlayer mp) {
            LogUtil.log("onCompletion");
            // loopCount 0 always repeats. Otherwise the count is decremented first, e.g. 3 gives
            // repeats at 2 and 1, and the third completion stops and resets the player.
            if(mediaStatus[track].currentLoopCount ==0 || (--mediaStatus[track].currentLoopCount >0)) {
                mediaStatus[track].repeatRequest = true;
            } else {
                mediaStatus[track].mediaPlayer.stop();
                mediaStatus[track].mediaPlayer.reset();
            }
        }
    }
}
