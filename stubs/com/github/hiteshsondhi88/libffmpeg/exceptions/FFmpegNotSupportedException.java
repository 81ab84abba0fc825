// Stand-in for FFmpegAndroid's FFmpegNotSupportedException: FFmpeg.loadBinary throws it when this
// machine has no ffmpeg binary. No setting.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegNotSupportedException extends Exception {
    public FFmpegNotSupportedException(String message) {
        super(message);
    }
}
