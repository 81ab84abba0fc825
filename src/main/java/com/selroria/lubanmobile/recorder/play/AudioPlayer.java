/*
 * Plays audio files one at a time through a MediaPlayer and reports start, stop, completion and
 * errors to a listener; state is PLAYING only from a successful start until the next release.
 */
package com.selroria.lubanmobile.recorder.play;

import android.media.MediaPlayer;

import com.selroria.lubanmobile.util.Logger;

import java.io.IOException;

/**
 * Plays one audio file at a time.
 */
public class AudioPlayer {
    public interface PlayListener {
        void onStopped();

        void onStarted(int duration);

        void onCompleted();

        void onError(int errorCode, String errorMsg);
    }

    private MediaPlayer mediaPlayer;
    private PlayerStatus.State state = PlayerStatus.State.IDLE;
    /**
     * Called without a null check, so it must be set before play.
     */
    private PlayListener playListener;

    public void setPlayListener(PlayListener listener) {
        playListener = listener;
    }

    public PlayerStatus.State getState() {
        return state;
    }

    /**
     * Plays the file at path, stopping what is playing; duration (seconds) is passed on to
     * onStarted.
     */
    public void play(String path, int duration) {
        // Stopping first releases the old player and fires onStopped, so only one player lives at
        // a time.
        stop();
        MediaPlayer player = new MediaPlayer();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (IOException e) {
            Logger.error("AudioPlayer", "prepare " + path + " failed!", e);
            player.release();
            // prepare is synchronous; on failure the new player is released and state stays IDLE
            // from the stop above.
            playListener.onError(2001, "无法播放该录音");
            return;
        }
        player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                // State is IDLE before onCompleted runs, so the listener can call play again
                // without getting an onStopped.
                release();
                playListener.onCompleted();
            }
        });
        player.start();
        mediaPlayer = player;
        state = PlayerStatus.State.PLAYING;
        playListener.onStarted(duration);
    }

    public void stop() {
        if (state == PlayerStatus.State.PLAYING) {
            release();
            playListener.onStopped();
        }
    }

    public void release() {
        if (mediaPlayer != null) {
            mediaPlayer.release();
            mediaPlayer = null;
        }
        state = PlayerStatus.State.IDLE;
    }
}
