package com.selroria.lubanmobile.recorder.record;

/**
 * Where a recording is written and in which format.
 */
public class RecordConfig {
    public enum AudioFormat {
        MP3
    }

    public final String filePath;
    public final AudioFormat format;

    public RecordConfig(String filePath, AudioFormat format) {
        this.filePath = filePath;
        this.format = format;
    }
}
