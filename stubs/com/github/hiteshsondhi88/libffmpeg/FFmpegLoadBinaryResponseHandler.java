// Stand-in for FFmpegAndroid's FFmpegLoadBinaryResponseHandler (com.github.hiteshsondhi88.libffmpeg):
// told by FFmpeg.loadBinary that the ffmpeg binary is there. Setting: see FFmpeg (stub.ffmpeg.path).
package com.github.hiteshsondhi88.libffmpeg;

public interface FFmpegLoadBinaryResponseHandler {
    void onSuccess();
}
