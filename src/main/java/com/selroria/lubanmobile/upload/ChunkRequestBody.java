/*
 * OkHttp request body that streams a whole file and reports the running total of bytes written to
 * its listener after each read. The declared length is the file's length. The protected
 * no-argument constructor leaves every field null for subclasses to set.
 */
package com.selroria.lubanmobile.upload;

import java.io.File;
import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.internal.Util;

import okio.BufferedSink;
import okio.Okio;
import okio.Source;

public class ChunkRequestBody extends RequestBody {

    public interface ProgressListener {
        void onProgress(long currentBytes);
    }

    protected File file;
    protected String mediaType;
    protected ProgressListener listener;


    public ChunkRequestBody(File f, String mediaTypeString, ProgressListener listenner) {
        file = f;
        mediaType = mediaTypeString;
        listener = listenner;
    }

    protected ChunkRequestBody() {

    }

    @Override
    public long contentLength() {
        return file.length();
    }

    @Override
    public MediaType contentType() {
        return MediaType.parse(mediaType);
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        Source source = null;
        try {
            source = Okio.source(file);

            long total = 0;
            long read;

            // Reads at most 2048 bytes into the sink's buffer and flushes after each read, so the
            // reported total follows the bytes actually passed to the sink.
            while ((read = source.read(sink.buffer(), 2048)) != -1) {
                total += read;
                sink.flush();
                this.listener.onProgress(total);
            }
        } finally {
            // Runs on both normal exit and exception, closing the file source without throwing.
            Util.closeQuietly(source);
        }
    }
}
