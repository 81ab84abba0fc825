// Stand-in for FFmpegAndroid's FFmpegCommandAlreadyRunningException, declared by FFmpeg.execute. No setting.
package com.github.hiteshsondhi88.libffmpeg.exceptions;

public class FFmpegCommandAlreadyRunningException extends Exception {
}
