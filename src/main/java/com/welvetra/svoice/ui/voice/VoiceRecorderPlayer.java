/*
 * Wraps a MediaRecorder and a MediaPlayer behind a lazily built singleton, and starting a
 * recording or a playback first releases whichever of the two exists. A shared state field and
 * elapsedSeconds are driven by a one-second Handler tick, which counts up while recording and down
 * while playing and reports through RecordListener and PlaybackListener. Callers record with
 * startRecordTo and stopRecord, then read getRecordPath and getElapsedSeconds. playFile and
 * stopPlay handle playback.
 */
package com.welvetra.svoice.ui.voice;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;

/**
 * 录音与播放功能封装（单例）
 */
public class VoiceRecorderPlayer {
    /**
     * volatile, so that the double-checked locking in getInstance publishes a fully built object.
     */
    private static volatile VoiceRecorderPlayer instance = null;
    private PlaybackListener playbackListener;

    private String sourcePath;
    private WorkerThread worker;
    private RecordListener recordListener;

    /**
     * One field holds both recorder and player states; only RECORDER_RECORDING and PLAYER_PLAYING
     * make a tick do any work.
     */
    private static final int PLAYER_PLAYING = 320;
    private static final int PLAYER_STOP = 310;
    private static final int RECORDER_RECORDING = 220;
    private static final int RECORDER_STOP = 210;
    private static final int RECORDER_IDLE = 200;
    /**
     * The only message the handler acts on; removing it cancels the tick chain.
     */
    private static final int MESSAGE_TICK_TIME = 0x64;

    private int state = RECORDER_IDLE;

    private MediaRecorder recorder = null;
    private MediaPlayer player = null;
    private int elapsedSeconds = 0;
    /**
     * A value of zero or less means no upper limit, because the tick checks the limit only when it
     * is positive.
     */
    private int maxSeconds = -1;
    /**
     * stopRecord treats an elapsedSeconds at or below this as a failed recording; at 0, a stop
     * before the first tick fails.
     */
    private int minSeconds = 0;
    /**
     * Holds the target folder after startRecordTo, then the .amr file path once a recording has
     * started.
     */
    private String recordPath = "";

    private class WorkerThread extends Thread {

        public void execute() {

        }

    }

    /**
     * Runs when playback reaches its end: it cancels the countdown and releases the player before
     * telling the playback listener.
     */
    private MediaPlayer.OnCompletionListener completionListener = new MediaPlayer.OnCompletionListener() {
        public void onCompletion(MediaPlayer mp) {
            state = PLAYER_STOP;
            handler.removeMessages(MESSAGE_TICK_TIME);
            player.stop();
            player.release();
            if (playbackListener != null) {
                playbackListener.onPlayEnd();
            }
        }
    };
    @SuppressLint("HandlerLeak")
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            System.out.println("");

            if (msg.what != MESSAGE_TICK_TIME) return;
            // Recording counts up: after 3 ticks, elapsedSeconds is 3, onRecordProgress(3) is sent
            // and the next tick is queued.
            if (state == RECORDER_RECORDING) {
                elapsedSeconds += 1;
                // Past maxSeconds the listener hears a successful stop, and no further tick is
                // queued.
                if (maxSeconds > 0 && elapsedSeconds > maxSeconds) {
                    if (recordListener != null) {
                        recordListener.onRecordStop(true, elapsedSeconds, recordPath);
                    }
                } else {
                    if (recordListener != null) {
                        recordListener.onRecordProgress(elapsedSeconds);
                    }
                    handler.sendEmptyMessageDelayed(MESSAGE_TICK_TIME, 1000);
                }
            } else if (state == PLAYER_PLAYING) {
                // Playback counts down from the duration set in startPlay: a 3500 ms file starts
                // at 3 and then reports 2, 1 and 0, and the tick that reaches -1 queues nothing.
                elapsedSeconds -= 1;
                if (elapsedSeconds >= 0) {
                    if (playbackListener != null) {
                        playbackListener.onPlayProgress(elapsedSeconds);
                    }
                    handler.sendEmptyMessageDelayed(MESSAGE_TICK_TIME, 1000);
                }
            }
        }
    };

    private VoiceRecorderPlayer(Context appCtx) {
        appCtx.getApplicationContext();
    }

    /**
     * Releases any recorder and player, then prepares sourcePath synchronously on the calling
     * thread; the countdown begins only if the player actually starts.
     */
    private void startPlay() {
        try {
            releaseRecorder(recorder);
            recorder = null;
            stopAndReleasePlayer(player);
            player = null;
            player = new MediaPlayer();
            player.setOnCompletionListener(completionListener);
            if (prepareSource(player, sourcePath)) {
                this.state = PLAYER_PLAYING;
                // Whole seconds, rounded down by integer division.
                this.elapsedSeconds = (player.getDuration() / 1000);
                if (playbackListener != null) {
                    playbackListener.onPlayProgress(elapsedSeconds);
                }
                if (startPlayer(player)) {
                    handler.removeMessages(MESSAGE_TICK_TIME);
                    handler.sendEmptyMessageDelayed(MESSAGE_TICK_TIME, 1000);
                }
            } else {
                // A file that cannot be prepared releases the player and ends the playback.
                player.release();
                player = null;
                if (playbackListener != null) {
                    playbackListener.onPlayEnd();
                }
            }
        } catch (Exception ex) {
            Log.e("播放出错了", ex.getMessage());
        }
    }

    private void startRecord() {
        // elapsedSeconds is reset here and not in stopRecord, so it keeps the last count until the
        // next recording starts.
        elapsedSeconds = 0;
        File file;
        releaseRecorder(recorder);
        recorder = null;
        stopAndReleasePlayer(player);
        player = null;
        recorder = new MediaRecorder();
        // Returns null if prepare or start failed, so onRecordStart fires only for a running
        // recorder.
        file = prepareRecorder(recorder);
        if (file != null) {
            // Replaces the folder set by startRecordTo with the file path; on failure recordPath
            // stays the folder and state is unchanged.
            recordPath = file.getAbsolutePath();
            if (recordListener != null) {
                // onRecordStart is called before state becomes RECORDER_RECORDING and before the
                // first tick is queued.
                recordListener.onRecordStart();
            }
            state = RECORDER_RECORDING;
            handler.removeMessages(MESSAGE_TICK_TIME);
            handler.sendEmptyMessageDelayed(MESSAGE_TICK_TIME, 1000);
        }
    }

    public String getRecordPath() {
        return recordPath;
    }

    public boolean isPlaying() {
        return this.state == PLAYER_PLAYING;
    }

    public void stopPlay() {
        this.handler.removeMessages(MESSAGE_TICK_TIME);
        this.state = PLAYER_STOP;
        stopAndReleasePlayer(this.player);
        player = null;
    }

    public void stopRecord() {
        try {
            // Cancelling the tick first keeps elapsedSeconds from changing between the release and
            // the report.
            this.handler.removeMessages(MESSAGE_TICK_TIME);
            state = RECORDER_STOP;
            releaseRecorder(recorder);
            recorder = null;
            // Stopping 2.5 s after the start leaves 2 ticks, so the listener gets success, 2 and
            // the file path; stopping after 0.8 s gives failure, 0 and null.
            if (elapsedSeconds <= minSeconds) {
                if (recordListener != null) {
                    recordListener.onRecordStop(false, 0, null);
                }
            } else {
                if (recordListener != null) {
                    recordListener.onRecordStop(true, elapsedSeconds, recordPath);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * The context matters only on the first call; later calls return the existing instance,
     * whatever they pass.
     */
    public static VoiceRecorderPlayer getInstance(Context appCtx) {
        if (instance == null) {
            synchronized (VoiceRecorderPlayer.class) {
                if (instance == null) {
                    instance = new VoiceRecorderPlayer(appCtx);
                }
            }
        }
        return instance;
    }

    public static File ensureDirectory(String path) {
        File dir = new File(path);
        // The result of mkdirs is not checked; the File is returned whether or not the folder
        // exists.
        if (!dir.exists()) {
            dir.mkdirs();
        }

        return dir;
    }

    /**
     * recordPath is a folder; prepareRecorder chooses the file name inside it.
     */
    public void startRecordTo(String recordPath) {
        this.recordPath = recordPath;
        startRecord();
    }

    private boolean stopAndReleasePlayer(MediaPlayer player) {
        boolean stopped = false;

        if (player != null) {
            try {
                player.stop();
                player.release();
                stopped = true;
            } catch (Exception ex) {
                ;
            }
        }
        return stopped;
    }

    /**
     * Returns true only when both stop and release finished without an exception.
     */
    private boolean releaseRecorder(MediaRecorder recorder) {
        boolean released = false;
        try {
            if (recorder != null) {
                // MediaRecorder.stop throws if no valid data was recorded. The exception is
                // caught, and the catch still releases the recorder.
                recorder.stop();
                recorder.release();
                released = true;
            }
            if (worker != null) worker.execute();
        } catch (Exception e) {
            recorder.release();
            if (worker != null) worker.execute();
        }
        return released;
    }

    public long getElapsedSeconds() {
        return elapsedSeconds;
    }

    public void setRecordListener(RecordListener recordListener) {
        this.recordListener = recordListener;
    }

    /**
     * An empty path ends playback at once through the listener, without touching the player.
     */
    public void playFile(String path) {
        if (TextUtils.isEmpty(path)) {
            if (playbackListener != null) {
                playbackListener.onPlayEnd();
            }
        } else {
            sourcePath = path;
            startPlay();
        }
    }

    private boolean prepareSource(final MediaPlayer player, final String path) {
        boolean prepared = false;
        try {
            player.setDataSource(path);
            // prepare is synchronous and blocks until the source is ready or fails; any failure
            // returns false.
            player.prepare();
            prepared = true;
        } catch (Exception ex) {
            System.out.println("");
        }

        return prepared;
    }

    private boolean startPlayer(final MediaPlayer player) {
        boolean started = false;
        if (player != null) {
            try {
                player.start();
                started = true;
            } catch (Exception ex) {

            }
        }
        return started;
    }

    private File prepareRecorder(final MediaRecorder recorder) {
        if (recorder == null) return null;
        File file = null;
        try {
            String path = ensureDirectory(this.recordPath).getAbsolutePath();
            // Named by the current time in milliseconds, inside the folder held by recordPath.
            file = new File(path, System.currentTimeMillis() + ".amr");
            // MediaRecorder needs this order: audio source, then output format, then encoder and
            // output file, then prepare and start.
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);

            recorder.setOutputFile(file.getAbsolutePath());
            recorder.prepare();
            recorder.start();
        } catch (Exception e) {
            e.printStackTrace();
            file = null;
        }
        return file;

    }

    public interface PlaybackListener {
        /**
         * elapsed is the number of whole seconds of the file still to play.
         */
        void onPlayProgress(int elapsed);

        void onPlayEnd();
    }

    public interface RecordListener {
        void onRecordStart();

        void onRecordProgress(int elapsed);

        /**
         * succeed false always comes with 0 seconds and a null path; the call comes either from
         * stopRecord or from the tick once maxSeconds is passed.
         */
        void onRecordStop(boolean succeed, int totalSeconds, String targetPath);
    }

}
