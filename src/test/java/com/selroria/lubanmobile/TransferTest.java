/*
 * Tests a download and a chunked upload against a StubServer shared by the class, with files kept
 * in a TemporaryFolder. Each transfer reports through a listener that puts one outcome string into
 * the outcome queue. On success that string is the downloaded path or the uploaded file UUID;
 * otherwise it is a "failed" or "cancelled" text. The test polls the queue with a timeout and
 * compares the bytes with those stored on or sent to the server. The FileMetaProvider and the
 * UploadAddressProvider are written in the tests, so the tests supply the download metadata and
 * ask the server for upload addresses themselves.
 */
package com.selroria.lubanmobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.download.DownloadManager;
import com.selroria.lubanmobile.download.FileDownloader;
import com.selroria.lubanmobile.entity.FileInfo;
import com.selroria.lubanmobile.entity.FileKeyInfo;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.entity.FileUploadAddress;
import com.selroria.lubanmobile.entity.FileUploadInfo;
import com.selroria.lubanmobile.entity.FileUploadResult;
import com.selroria.lubanmobile.network.OkHttpClientMgr;
import com.selroria.lubanmobile.upload.HttpUploadJob;
import com.selroria.lubanmobile.upload.UploadManager;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.Store;
import server.StubServer;

/** A file download through DownloadManager and a chunked upload through UploadManager, against the backend stand-in. */
@RunWith(RobolectricTestRunner.class)
public class TransferTest {
    static StubServer server;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Holds one outcome; JUnit creates a new instance for each test, so each test starts with an
     * empty queue.
     */
    final BlockingQueue<String> outcome = new ArrayBlockingQueue<>(1);

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Seeding Random with the size makes the bytes the same on every run for a given size.
     */
    static byte[] randomBytes(int size) {
        byte[] bytes = new byte[size];
        new Random(size).nextBytes(bytes);
        return bytes;
    }

    @Test
    public void downloadsTheFile() throws Exception {
        final byte[] bytes = randomBytes(300000);
        // The content is stored on the server under UUID "d-1".
        server.store().addFile("d-1", "model.rvt", bytes);
        // Each run gets a fresh download folder from the TemporaryFolder rule.
        DownloadManager manager = DownloadManager.initInstance(AppContext.getContext(), folder.newFolder().getPath());
        manager.addObserver(new FileDownloader.DownloadListener() {
            // offer rather than add, so a second callback is dropped instead of throwing when the
            // queue is already full.
            public void onSuccess(String jobName, FileInfo fileInfo) { outcome.offer(fileInfo.finalFileName); }
            public void onFailed(String jobName, String errorMsg) { outcome.offer("failed " + errorMsg); }
            public void onProgress(String jobName, int progress) { }
            public void onCancel(String jobName) { outcome.offer("cancelled"); }
            public void onApplyDownloadSuccess(String jobName, FileMetaInfo fileMetaInfo) { }
        });
        FileInfo info = new FileInfo();
        info.fileKeyInfo = new FileKeyInfo();
        info.fileKeyInfo.fileUUID = "d-1";
        // The provider answers with metadata built from the known bytes: the file's real size and
        // MD5, and one download URL on the pdscommon service.
        manager.downloadByInfo(info, null, new FileDownloader.FileMetaProvider() {
            public FileMetaInfo applyDownload(FileKeyInfo key) {
                FileMetaInfo meta = new FileMetaInfo();
                meta.fileUUID = key.fileUUID;
                meta.fileName = "model.rvt";
                meta.fileSize = bytes.length;
                meta.fileMD5 = Store.md5(bytes);
                meta.downloadUrls = Collections.singletonList(server.urlOf("pdscommon") + "/file/" + key.fileUUID);
                return meta;
            }
        });
        // On failure the polled text is the "failed …" message, and it is also used as the
        // assertion message.
        String path = outcome.poll(30, TimeUnit.SECONDS);
        assertArrayEquals(path, bytes, Files.readAllBytes(new File(path).toPath()));
    }

    @Test
    public void uploadsTheFileInChunks() throws Exception {
        // 10 * 1024 * 1024 + 5000 = 10,490,760 bytes.
        byte[] bytes = randomBytes(10 * 1024 * 1024 + 5000);
        File file = folder.newFile("site.jpg");
        Files.write(file.toPath(), bytes);
        // A session for user "demo" is created directly in the store, and its id is sent as the
        // cookie on the address request.
        final String session = server.store().newSession("demo").id;
        OkHttpClientMgr.Instance().resetAllCookies(); // a sign-in by an earlier test leaves its session cookie in the shared client
        UploadManager.getInstance().init(AppContext.getContext());
        UploadManager.getInstance().upload(UploadManager.createUploadInfo(file.getPath()), null, new HttpUploadJob.UploadAddressProvider() {
            // Sends the MD5, size and name of each descriptor as a JSON array to /rs/file/upload.
            // Each element of the reply becomes a FileUploadAddress with its uuid, offset and a
            // single upload URL.
            public Map<String, FileUploadAddress> applyUploadAddress(List<UploadFileDescriptor> files) throws Exception {
                JsonArray arg = new JsonArray();
                for (UploadFileDescriptor f : files) {
                    JsonObject o = new JsonObject();
                    o.addProperty("fileMd5", f.fileMd5);
                    o.addProperty("fileSize", f.fileSize);
                    o.addProperty("fileName", f.fileName);
                    arg.add(o);
                }
                Request request = new Request.Builder().url(server.urlOf("pdscommon") + "/rs/file/upload")
                        .header("Cookie", Store.SESSION_COOKIE + "=" + session)
                        .post(RequestBody.create(MediaType.parse("application/json"), arg.toString())).build();
                Map<String, FileUploadAddress> addresses = new HashMap<>();
                // try-with-resources closes the Response, which also closes its body.
                try (Response response = OkHttpClientMgr.Instance().getOkHttpClient().newCall(request).execute()) {
                    for (com.google.gson.JsonElement e : new JsonParser().parse(response.body().string()).getAsJsonArray()) {
                        JsonObject o = e.getAsJsonObject();
                        FileUploadAddress address = new FileUploadAddress();
                        address.fileMd5 = o.get("fileMd5").getAsString();
                        address.fileUUID = o.get("uuid").getAsString();
                        address.offset = o.get("offset").getAsLong();
                        address.uploadUrls = Collections.singletonList(o.get("url").getAsString());
                        // Addresses are keyed by MD5, so two files with the same content would
                        // share one entry.
                        addresses.put(address.fileMd5, address);
                    }
                }
                return addresses;
            }
        }, new HttpUploadJob.UploadListener() {
            public void onProgress(String jobId, int progress) { }
            public void onSuccess(String jobId, String fileUUID) { outcome.add(fileUUID); }
            public void onBatchSuccess(String jobId, Map<String, FileUploadResult> results) { }
            public void onFailed(String jobId, String error) { outcome.add("failed " + error); }
            public void onCancel(String jobId) { outcome.add("cancelled"); }
        }, "test");
        String uuid = outcome.poll(60, TimeUnit.SECONDS);
        // The bytes the server stored under the returned UUID must equal the bytes sent, and the
        // original file name must be kept.
        assertArrayEquals(uuid, bytes, server.store().bytes(uuid));
        assertEquals("site.jpg", server.store().file(uuid).get("fileName").getAsString());
    }
}
