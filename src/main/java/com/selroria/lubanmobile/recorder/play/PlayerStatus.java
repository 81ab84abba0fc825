/*
 * The two states AudioPlayer reports: idle, or playing a file.
 */
package com.selroria.lubanmobile.recorder.play;

public class PlayerStatus {
    public enum State {
        IDLE,
        PLAYING
    }
}
