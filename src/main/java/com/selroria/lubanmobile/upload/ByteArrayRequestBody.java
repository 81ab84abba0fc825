/*
 * Gives OkHttp a request body of known length backed by a byte array, written piece by piece so
 * that a progress listener can follow it.
 */
package com.selroria.lubanmobile.upload;

import java.io.IOException;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import okio.BufferedSink;

/**
 * Sends a byte array as the request body and reports the bytes written so far after each piece.
 */
public class ByteArrayRequestBody extends RequestBody {
    private static final int PIECE_SIZE = 2048;
    private final byte[] data;
    private final MediaType mediaType;
    private final ChunkRequestBody.ProgressListener listener;

    public ByteArrayRequestBody(byte[] data, String mediaType, ChunkRequestBody.ProgressListener listener) {
        this.data = data;
        // The media type string is trimmed before parsing and must not be null.
        this.mediaType = MediaType.parse(mediaType.trim());
        this.listener = listener;
    }

    @Override
    public MediaType contentType() {
        return mediaType;
    }

    @Override
    public long contentLength() {
        return data.length;
    }

    @Override
    public void writeTo(BufferedSink sink) throws IOException {
        int written = 0;
        while (written < data.length) {
            // For 5000 bytes the pieces are 2048, 2048 and 904, and the listener hears 2048, 4096
            // and 5000; an empty array writes nothing and reports nothing.
            int count = Math.min(PIECE_SIZE, data.length - written);
            sink.write(data, written, count);
            // Flushing each piece pushes it on to the connection before its progress is reported.
            sink.flush();
            written += count;
            listener.onProgress(written);
        }
    }
}
