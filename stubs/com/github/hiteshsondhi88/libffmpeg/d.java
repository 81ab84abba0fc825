// Stand-in for FFmpegAndroid's execute response handler (com.github.hiteshsondhi88.libffmpeg, named
// "d" where the callers use it): what FFmpeg.execute reports. No setting.
package com.github.hiteshsondhi88.libffmpeg;

public interface d {
    void onStart();

    /** One line of ffmpeg's output, as it is printed. */
    void onProgress(String line);

    /** The whole output of a command that exited with 0. */
    void onSuccess(String output);

    /** The whole output of a command that exited otherwise or could not start. */
    void onFailure(String output);

    void onFinish();
}
