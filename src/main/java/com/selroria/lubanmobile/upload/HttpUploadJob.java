/*
 * Reduces the upload of one file to exactly one success, failure or cancel event for its
 * listeners. doUpload asks the provider for an address when fileInfo has none, then tries the urls
 * in order through uploadToUrl, whose integer result decides whether to stop, move to the next
 * url, or drop the address and start a new round. cancel may come from another thread: it sets a
 * volatile flag and cancels the request in flight, and each notify step checks the flag, so a
 * canceled job ends with a cancel event.
 */
package com.selroria.lubanmobile.upload;

import com.google.gson.Gson;
import com.selroria.lubanmobile.common.AppStrings;
import com.selroria.lubanmobile.entity.FileUploadAddress;
import com.selroria.lubanmobile.entity.FileUploadInfo;
import com.selroria.lubanmobile.entity.FileUploadResult;
import com.selroria.lubanmobile.entity.FileUploadStatus;
import com.selroria.lubanmobile.entity.LbExceptionInfo;
import com.selroria.lubanmobile.handler.UploadErrorHandler;
import com.selroria.lubanmobile.network.OkHttpClientMgr;
import com.selroria.lubanmobile.util.FileUtil;
import com.selroria.lubanmobile.util.Logger;

import org.json.JSONObject;

import java.io.File;
import java.net.HttpURLConnection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import okhttp3.Call;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Uploads one file in a single multipart request to the address the provider hands out. Each of
 * up to three rounds tries every upload url; a server error is given to the error handler, which
 * may end the upload or have the address applied for again.
 */
public class HttpUploadJob implements ChunkRequestBody.ProgressListener {
    private static final String TAG = "HttpUpload";
    /**
     * A round also ends, without dropping the address, when every url returns 2 or 3, and the next
     * round reuses that address.
     */
    private static final int MAX_ROUNDS = 3;

    public interface UploadListener {
        void onProgress(String jobId, int progress);

        void onSuccess(String jobId, String fileUUID);

        void onBatchSuccess(String jobId, Map<String, FileUploadResult> results);

        void onFailed(String jobId, String error);

        void onCancel(String jobId);
    }

    public interface UploadAddressProvider {
        /**
         * @return the upload address of each file, keyed by its md5
         */
        Map<String, FileUploadAddress> applyUploadAddress(List<UploadFileDescriptor> files) throws Exception;

        /**
         * The provider gets a one-element list of these, and its reply is looked up by fileMd5.
         */
        class UploadFileDescriptor {
            public String fileMd5;
            public long fileSize;
            public String fileName;
        }
    }

    protected final String jobId;
    protected FileUploadInfo fileInfo;
    /**
     * A copy-on-write list, so listeners can be added from another thread while an event is being
     * sent.
     */
    protected final List<UploadListener> listeners = new CopyOnWriteArrayList<UploadListener>();
    protected UploadErrorHandler exceptionHandler;
    protected UploadAddressProvider addressProvider;
    /**
     * Starts at -1 so that 0 percent is reported; it is not reset between urls or rounds, so a
     * retried upload reports progress only once it passes the furthest point reached before.
     */
    protected int lastProgress = -1;
    protected int state = FileUploadStatus.STATUS_WAITING;
    /**
     * Volatile because cancel may run on a thread other than the one in doUpload; call is
     * published the same way so cancel can reach the request in flight.
     */
    private volatile boolean canceled;
    private volatile Call call;
    /**
     * Set only when a url returns 1, and read by notifySuccess.
     */
    private String fileUUID;

    public HttpUploadJob(String jobId) {
        this.jobId = jobId;
    }

    public HttpUploadJob(String jobId, FileUploadInfo initInfo) {
        this(jobId);
        fileInfo = initInfo;
    }

    public String getJobId() {
        return jobId;
    }

    public void addListener(UploadListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public void setExceptionHandler(UploadErrorHandler exceptionHandler) {
        this.exceptionHandler = exceptionHandler;
    }

    public void setAddressProvider(UploadAddressProvider addressProvider) {
        this.addressProvider = addressProvider;
    }

    public static boolean validateUploadInfo(FileUploadInfo info) {
        // Every check must pass; for example a file of size 0, or an empty md5, is rejected.
        return info != null && info.filePath != null && FileUtil.fileExists(info.filePath)
                && info.fileSize > 0 && info.fileMd5 != null && !info.fileMd5.isEmpty();
    }

    /**
     * fileInfo is read without a null check, so it must be set, by the two-argument constructor or
     * a subclass, before this runs.
     */
    public boolean doUpload() throws Throwable {
        state = FileUploadStatus.STATUS_UPLOADING;
        for (int round = 0; round < MAX_ROUNDS; round++) {
            if (isCanceled()) {
                notifyCancel();
                return false;
            }
            // An address already in fileInfo, including one left over from an earlier call, is
            // used as it is; only a null address is applied for.
            if (fileInfo.uploadAddress == null && !applyUploadAddress()) {
                notifyFailed("apply upload address failed!");
                return false;
            }
            // Results 2 and 3 fall through to the next url; with two urls that both return 3 in
            // every round, six requests are made before the failure below.
            for (String url : fileInfo.uploadAddress.uploadUrls) {
                int result = uploadToUrl(url);
                if (result == 1) {
                    notifySuccess();
                    return true;
                } else if (result == 4) {
                    notifyCancel();
                    return false;
                } else if (result == 5) {
                    notifyFailed("");
                    return false;
                } else if (result == 6) {
                    // the address is no longer valid: apply for a new one in the next round
                    fileInfo.uploadAddress = null;
                    break;
                }
            }
        }
        // Reached when all rounds end without a decision, including a 6 in the last round; the
        // empty error becomes the default message.
        notifyFailed("");
        return false;
    }

    public void cancel() {
        setCanceled(true);
        Call current = call;
        if (current != null) {
            // Cancelling the call makes execute throw, and uploadToUrl then returns 4 because the
            // flag is already set.
            current.cancel();
        }
    }

    protected boolean isCanceled() {
        return canceled;
    }

    protected void setCanceled(boolean canceled) {
        this.canceled = canceled;
    }

    /**
     * @return 1: uploaded, the uuid is kept; 3: failed, try the next url; 4: canceled;
     * 5: the error handler gave up; 6: the upload address must be applied for again.
     * Subclasses may also return 2 (part of the file is on the server).
     */
    protected int uploadToUrl(String url) {
        if (isCanceled()) {
            return 4;
        }
        Response resp = null;
        try {
            // The call is stored before execute so that cancel can reach it.
            call = OkHttpClientMgr.Instance().getOkHttpClient().newCall(buildRequest(url));
            resp = call.execute();
            if (resp.isSuccessful()) {
                StringBuilder uuid = new StringBuilder();
                // readResponseBody consumes the body; the finally block still closes the response.
                int code = readResponseBody(resp, uuid);
                if (code == 1) {
                    fileUUID = uuid.toString();
                }
                return code;
            }
            Logger.error(TAG, "response of server is:" + resp);
            // Only a 500 answer with a handler set is passed on; other HTTP errors, a body that
            // fails to parse, a null parse result, or handler answers other than 1 and 3 all give
            // 3, and the next url is tried.
            if (resp.code() == HttpURLConnection.HTTP_INTERNAL_ERROR && exceptionHandler != null) {
                LbExceptionInfo exceptionInfo = new Gson().fromJson(resp.body().string(), LbExceptionInfo.class);
                if (exceptionInfo != null) {
                    int handled = exceptionHandler.handle(exceptionInfo, fileInfo, fileInfo.uploadAddress);
                    if (handled == 1) {
                        return 5;
                    } else if (handled == 3) {
                        return 6;
                    }
                }
            }
        } catch (Exception e) {
            if (!isCanceled()) {
                Logger.error(TAG, "upload to " + url + " failed!", e);
            }
        } finally {
            if (resp != null) {
                resp.close();
            }
        }
        // A cancel during the request turns any failure into 4.
        return isCanceled() ? 4 : 3;
    }

    /**
     * The server answers a finished upload with {"uuid": "..."}.
     *
     * @return 1 with the uuid appended to result, otherwise 3
     */
    protected int readResponseBody(Response resp, StringBuilder result) {
        try {
            // optString gives an empty string when uuid is missing, so {"uuid":"a1"} returns 1
            // with a1 appended, while {} returns 3.
            String uuid = new JSONObject(resp.body().string()).optString("uuid");
            if (!uuid.isEmpty()) {
                result.append(uuid);
                return 1;
            }
            Logger.warn(TAG, "readResponse fileUUID return empty!");
        } catch (Exception e) {
            Logger.error(TAG, "readResponse exception occurs!", e);
        }
        return 3;
    }

    protected Request buildRequest(String url) {
        File file = new File(fileInfo.filePath);
        // The file goes in a form part named file under its own name, and this job is passed to
        // ChunkRequestBody as the progress listener.
        MultipartBody body = new MultipartBody.Builder().setType(MultipartBody.FORM)
                .addFormDataPart("file", file.getName(), new ChunkRequestBody(file, "application/octet-stream", this))
                .build();
        return new Request.Builder().url(url).post(body).build();
    }

    @Override
    public void onProgress(long currentBytes) {
        if (fileInfo == null || fileInfo.fileSize <= 0) {
            return;
        }
        // Multiplying as a long before dividing keeps large files from overflowing; for a
        // 10000-byte file, 2048 bytes sent gives 20 and 4096 gives 40.
        int progress = (int) (currentBytes * 100 / fileInfo.fileSize);
        if (progress > lastProgress) {
            lastProgress = progress;
            for (UploadListener listener : listeners) {
                listener.onProgress(jobId, progress);
            }
        }
    }

    protected void notifySuccess() {
        // A cancel wins over success, so listeners hear onCancel instead.
        if (isCanceled()) {
            notifyCancel();
            return;
        }
        Logger.info(TAG, "publish upload success event,job:" + jobId);
        state = FileUploadStatus.STATUS_SUCCESS;
        for (UploadListener listener : listeners) {
            listener.onSuccess(jobId, fileUUID);
        }
    }

    public void notifyFailed(String error) {
        if (isCanceled()) {
            notifyCancel();
            return;
        }
        Logger.info(TAG, "publish upload failed event,job:" + jobId + ",error:" + error);
        state = FileUploadStatus.STATUS_FAILED;
        String reason = (error == null || error.isEmpty()) ? AppStrings.defaultErrorMsg : error;
        for (UploadListener listener : listeners) {
            listener.onFailed(jobId, reason);
        }
    }

    protected void notifyCancel() {
        Logger.info(TAG, "publish upload cancel event,job:" + jobId);
        state = FileUploadStatus.STATUS_CANCEL;
        for (UploadListener listener : listeners) {
            listener.onCancel(jobId);
        }
    }

    private boolean applyUploadAddress() {
        if (addressProvider == null) {
            return false;
        }
        UploadAddressProvider.UploadFileDescriptor descriptor = new UploadAddressProvider.UploadFileDescriptor();
        descriptor.fileMd5 = fileInfo.fileMd5;
        descriptor.fileSize = fileInfo.fileSize;
        descriptor.fileName = FileUtil.getFileName(fileInfo.filePath);
        try {
            Map<String, FileUploadAddress> addresses = addressProvider.applyUploadAddress(Collections.singletonList(descriptor));
            // The answer is keyed by md5, so an address stored under any other key counts as none.
            FileUploadAddress address = addresses != null ? addresses.get(fileInfo.fileMd5) : null;
            if (address == null || address.uploadUrls == null || address.uploadUrls.isEmpty()) {
                return false;
            }
            fileInfo.uploadAddress = address;
            return true;
        } catch (Throwable e) {
            Logger.error(TAG, "applyUploadAddress exception !", e);
            return false;
        }
    }
}
