package com.selroria.lubanmobile.recorder.entity;

import com.selroria.lubanmobile.recorder.record.RecordConfig;

/**
 * A voice recording: its file (null while it exists only on the server), format and length in
 * seconds.
 */
public class RecordEntity {
    public String filePath;
    public RecordConfig.AudioFormat format;
    public int duration;

    public RecordEntity(String filePath, RecordConfig.AudioFormat format, int duration) {
        this.filePath = filePath;
        this.format = format;
        this.duration = duration;
    }
}
