package com.selroria.lubanmobile.recorder.record;

import android.media.MediaRecorder;
import android.os.Handler;
import android.os.Looper;

import com.selroria.lubanmobile.recorder.entity.RecordEntity;
import com.selroria.lubanmobile.util.Logger;

/**
 * Records the microphone into the file of a RecordConfig. The listener hears each second on the
 * main thread, and the recording completes when it reaches its maximum length.
 */
public class AudioRecorder {
    public interface RecordListener {
        void onStarted();

        void onRecording(int recordDuration);

        void onPaused();

        void onCompleted(RecordEntity entity);

        /**
         * @param errorCode 1001: the recorder could not be prepared; 1002: it could not start
         */
        void onError(int errorCode, String errorMsg);
    }

    private static final String TAG = "AudioRecorder";
    private final Handler handler = new Handler(Looper.getMainLooper());
    private RecordListener recordListener;
    private MediaRecorder mediaRecorder;
    private RecordConfig config;
    private int maxSeconds;
    private int seconds;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            seconds++;
            recordListener.onRecording(seconds);
            if (seconds >= maxSeconds) {
                complete();
            } else {
                handler.postDelayed(this, 1000);
            }
        }
    };

    public void setRecordListener(RecordListener listener) {
        recordListener = listener;
    }

    /**
     * Starts a new recording of at most maxSeconds, ending any recording still running.
     */
    public void startRecord(RecordConfig config, int maxSeconds) {
        release();
        this.config = config;
        this.maxSeconds = maxSeconds;
        seconds = 0;

        MediaRecorder recorder = new MediaRecorder();
        try {
            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
            recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
            recorder.setOutputFile(config.filePath);
            recorder.prepare();
        } catch (Exception e) {
            Logger.error(TAG, "prepare recorder failed!", e);
            recorder.release();
            recordListener.onError(1001, "录音初始化失败");
            return;
        }
        try {
            recorder.start();
        } catch (RuntimeException e) {
            Logger.error(TAG, "start recorder failed!", e);
            recorder.release();
            recordListener.onError(1002, "录音启动失败");
            return;
        }
        mediaRecorder = recorder;
        recordListener.onStarted();
        handler.postDelayed(tick, 1000);
    }

    /**
     * Stops and drops the current recording without completing it.
     */
    public void release() {
        handler.removeCallbacks(tick);
        if (mediaRecorder != null) {
            try {
                mediaRecorder.stop();
            } catch (RuntimeException e) {
                // stopped before any data was written
            }
            mediaRecorder.release();
            mediaRecorder = null;
        }
    }

    private void complete() {
        MediaRecorder recorder = mediaRecorder;
        mediaRecorder = null;
        try {
            recorder.stop();
        } catch (RuntimeException e) {
            Logger.error(TAG, "stop recorder failed!", e);
            recorder.release();
            recordListener.onError(1002, "录音失败");
            return;
        }
        recorder.release();
        recordListener.onCompleted(new RecordEntity(config.filePath, config.format, seconds));
    }
}
