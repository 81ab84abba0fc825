/*
 * Uploads one file in pieces of up to 10 MiB, one multipart POST per piece, starting at the offset
 * carried by the upload address. uploadToUrl repeats the base upload while it returns 2.
 * buildRequest reads the piece at the current offset and records its size. readResponseBody
 * advances offset only when the server confirms exactly that piece. Byte progress from the request
 * body is shifted by offset, so listeners see a position within the whole file.
 */
package com.selroria.lubanmobile.upload;

import com.selroria.lubanmobile.entity.FileUploadInfo;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;

import java.io.File;

import okhttp3.Headers;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

import org.json.JSONObject;

public class ChunkHttpUploader extends HttpUploadJob implements ChunkRequestBody.ProgressListener {
    private static final int CHUNK_SIZE = 10 * 1024 * 1024;
    /**
     * Start of the next piece, equal to the number of bytes the server has confirmed so far.
     */
    protected long offset = 0;
    protected int lastChunkSize = 0;

    public ChunkHttpUploader(String jobId) {
        super(jobId);
    }

    public ChunkHttpUploader(String jobId, FileUploadInfo initInfo) {
        super(jobId, initInfo);
    }

    @Override
    protected int uploadToUrl(String url) {
        int result;
        // Starting from the address offset lets an interrupted upload resume instead of starting
        // again at zero.
        offset = fileInfo.uploadAddress.offset;
        // 每个分片返回2时继续上传下一片，其它结果直接返回
        while (offset < fileInfo.fileSize) {
            result = super.uploadToUrl(url);
            if (result != 2) {
                return result;
            }
        }
        // Reaching the end of the file without receiving a UUID gives 4 if the job was canceled,
        // otherwise 3.
        if (isCanceled()) {
            result = 4;
        } else {
            result = 3;
        }
        return result;
    }

    /**
     * 服务器上传成功需要返回uuid，如果已上传文件超大可分片上传，每次返回一个offest值用于控制下次上传
     *
     * @param resp   服务器响应
     * @param result 服务器返回uuid
     * @return 3:失败 1:成功 2：已上传部分
     */
    @Override
    protected int readResponseBody(Response resp, StringBuilder result) {
        int code = 3;
        ResponseBody body = resp.body();
        if (body == null) {
            Logger.error("ChunkHttpUploader", "readResponse body is null!", new Throwable());
            return code;
        }

        try {
            String uuid;
            long offest;
            String content = body.string();
            JSONObject o = new JSONObject(content);
            if (o.has("uuid")) {
                uuid = o.getString("uuid");
                if (uuid == null || uuid.isEmpty()) {
                    Logger.warn("ChunkHttpUploader", "readResponse fileUUID return empty! ");
                } else {
                    code = 1;
                    result.append(uuid);
                }
            } else if (o.has("offset")) {
                offest = o.getLong("offset");
                // The server must report the end of the piece just sent. For example, at offset 0
                // with a 10,485,760-byte piece it must answer 10485760; any other value leaves the
                // code at 3.
                if (offest != offset + lastChunkSize) {
                    Logger.warn("ChunkHttpUploader", "readResponse offest-value exception ! ");
                } else {
                    offset = offest;
                    code = 2;
                }
            } else {
                Logger.warn("ChunkHttpUploader", "readResponse unexpect data , no offest、uuid field !");
            }
        } catch (Exception e) {
            Logger.error("ChunkHttpUploader", "readResponse exception occurs!", e);
        }
        return code;
    }

    @Override
    protected Request buildRequest(String url) {
        // Reads at most CHUNK_SIZE bytes from offset, so the last piece may be shorter.
        byte[] blob = FileUtil.readBytes(offset, new File(fileInfo.filePath), CHUNK_SIZE);
        if (blob == null) {
            throw new RuntimeException(String.format("upload file get blockData faild，filePath:%s , offest:%d", fileInfo.filePath, offset));
        }
        lastChunkSize = blob.length;
        // The part name carries the piece's starting offset in decimal.
        String headerValue = String.format("form-data;name=%s; filename=file", offset);
        ByteArrayRequestBody bodyPart = new ByteArrayRequestBody(blob, "application/octet-stream ", this);
        MultipartBody formBody = new MultipartBody.Builder().setType(MultipartBody.FORM).addPart(Headers.of("Content-Disposition", headerValue), bodyPart).build();
        return new Request.Builder().url(url).post(formBody).build();
    }

    @Override
    public void onProgress(long count) {
        super.onProgress(offset + count);
    }
}
