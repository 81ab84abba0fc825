/*
 * Runs lbcommon's file jobs and views against the StubServer: preview addresses, download by uuid,
 * upload, the PDF preview with its overlays, and a user's head icon. Each test signs in, gets a
 * job's posted event through Backend.run or listens to the download manager, and compares the
 * result with what server.store() holds for the same uuid. The PDF test first runs InitPDFInfoJob
 * to fetch the file with its modifications, then hands them to PreviewPdfCore. It then polls the
 * view tree while idling the main looper until the overlays appear.
 */
package com.selroria.lbcommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selroria.lbcommon.business.previewdoc.GetDocPreviewUrlEvent;
import com.selroria.lbcommon.business.previewdoc.GetDocPreviewUrlJob;
import com.selroria.lbcommon.business.previewpdf.InitPDFInfoEvent;
import com.selroria.lbcommon.business.previewpdf.InitPDFInfoJob;
import com.selroria.lbcommon.business.previewpdf.PreviewPdfCore;
import com.selroria.lbcommon.network.download.LbDownloadMgrProxy;
import com.selroria.lbcommon.network.upload.UploadFileJob;
import com.selroria.lbcommon.ui.usericon.GetHeadIconJob;
import com.selroria.lbcommon.ui.usericon.PortraitDownloadResult;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.download.FileDownloader;
import com.selroria.lubanmobile.entity.FileInfo;
import com.selroria.lubanmobile.entity.FileKeyInfo;
import com.selroria.lubanmobile.entity.FileMetaInfo;
import com.selroria.lubanmobile.util.Md5Utils;
import com.selroria.mobileui.activity.LbBaseActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Predicate;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;

import server.StubServer;

/** Document preview address, download, upload, the PDF preview with its annotations and signatures, head icons. */
@RunWith(RobolectricTestRunner.class)
public class FilesTest {
    /**
     * A uuid whose bytes the store holds; the preview, download and PDF tests all use it.
     */
    static final String DOC = "5b1f0c7e-doc-construction-notes";
    StubServer server;
    File dir;

    @Before
    public void signIn() throws Exception {
        Backend.signIn();
        server = Backend.server();
        dir = AppContext.getContext().getCacheDir();
    }

    /**
     * Only uuid and fileName are set, and the file name stays the same whatever the uuid.
     */
    static GetDocPreviewUrlEvent.GetDocPreviewUrlResult previewUrl(String uuid) throws Exception {
        GetDocPreviewUrlEvent.GetDocPreviewUrlArg arg = new GetDocPreviewUrlEvent.GetDocPreviewUrlArg();
        arg.info = new GetDocPreviewUrlEvent.TrendsViewInfo();
        arg.info.uuid = uuid;
        arg.info.fileName = "施工说明.pdf";
        return Backend.run(new GetDocPreviewUrlJob(arg), GetDocPreviewUrlEvent.GetDocPreviewUrlResult.class);
    }

    @Test
    public void previewUrlOfADocument() throws Exception {
        // The address is the pdscommon service URL plus /preview/ and the uuid. An unknown uuid
        // gives no address and the message 文件不存在.
        assertEquals(server.urlOf("pdscommon") + "/preview/" + DOC, previewUrl(DOC).docPreviewUrl);
        GetDocPreviewUrlEvent.GetDocPreviewUrlResult missing = previewUrl("no-such-doc");
        assertNull(missing.docPreviewUrl);
        assertEquals("文件不存在", missing.errMsg);
    }

    @Test
    public void downloadsByUuid() throws Exception {
        // Capacity two with offer, so extra callbacks are dropped rather than blocking the
        // download thread. Success puts the final file name and a failure or cancel puts a marker;
        // poll waits up to 60 s for the first.
        final BlockingQueue<String> outcome = new ArrayBlockingQueue<>(2);
        LbDownloadMgrProxy.getFileDownloadJobMgr().addObserver(new FileDownloader.DownloadListener() {
            public void onSuccess(String job, FileInfo info) { outcome.offer(info.finalFileName); }
            public void onFailed(String job, String error) { outcome.offer("failed " + error); }
            public void onProgress(String job, int progress) { }
            public void onCancel(String job) { outcome.offer("cancelled"); }
            public void onApplyDownloadSuccess(String job, FileMetaInfo meta) { }
        });
        FileKeyInfo key = new FileKeyInfo();
        key.fileUUID = DOC;
        String path = new File(dir, "docs/notes.pdf").getPath();
        // The destination path is what onSuccess must report as finalFileName, and the file there
        // must hold exactly the stored bytes.
        assertNotNull(LbDownloadMgrProxy.startDownloadJob(key, path));
        assertEquals(path, outcome.poll(60, TimeUnit.SECONDS));
        assertArrayEquals(server.store().bytes(DOC), Files.readAllBytes(new File(path).toPath()));
    }

    /**
     * The constructor registers one path, and doExecute starts the upload with a null argument and
     * returns its map. The test reads the FileMetaInfo for the path from that map.
     */
    static class UploadJob extends UploadFileJob<LinkedHashMap> {
        UploadJob(String path) {
            super(null);
            initUploadFiles(Collections.singleton(path));
        }

        @Override
        protected LinkedHashMap doExecute(Object param) {
            return (LinkedHashMap) startUpload(null);
        }
    }

    @Test
    public void uploadsAFile() throws Exception {
        File file = new File(dir, "site.bin");
        // 70000 zero bytes. The server's record for the returned uuid must hold the same MD5 as
        // the local file.
        Files.write(file.toPath(), new byte[70000]);
        FileMetaInfo meta = (FileMetaInfo) Backend.run(new UploadJob(file.getPath()), LinkedHashMap.class).get(file.getPath());
        assertEquals(Md5Utils.getFileMd5(file.getPath()), server.store().file(meta.fileUUID).get("fileMD5").getAsString());
    }

    @Test
    public void pdfShowsItsAnnotationAndSignature() throws Exception {
        InitPDFInfoEvent.Arg arg = new InitPDFInfoEvent.Arg();
        arg.pdfUuid = DOC;
        arg.pdfName = "notes.pdf";
        arg.userProDocDir = dir.getPath();
        arg.coid = "co-1001";
        // With shouldGetModify set, the job also fetches the modifications of co-1001. Two are
        // expected, and pathCache must have an entry for 7a2e4d90-sign-demo.
        arg.shouldGetModify = true;
        InitPDFInfoEvent event = Backend.run(new InitPDFInfoJob(arg), InitPDFInfoEvent.class);
        assertTrue(event.errMsg, event.isSucc);
        assertEquals(2, event.result.coDocModifyResult.size());
        assertTrue(event.result.pathCache.containsKey("7a2e4d90-sign-demo"));

        LbBaseActivity activity = Robolectric.buildActivity(LbBaseActivity.class).setup().get();
        RelativeLayout root = new RelativeLayout(activity);
        activity.setContentView(root);
        // The PDF path is userProDocDir, then the uuid, then the name, which is where the test
        // expects the job to have saved the file.
        new PreviewPdfCore(activity, root, event.result.coDocModifyResult, dir + "/" + DOC + "/notes.pdf").loadPdf();
        View text = null;
        ImageView signature = null;
        // Up to 200 rounds of 50 ms, about 10 s. Each round idles the main looper so posted
        // rendering runs, then searches the tree again, stopping once the signature image has a
        // drawable.
        for (int i = 0; i < 200 && (signature == null || signature.getDrawable() == null); i++) {
            Thread.sleep(50);
            Shadows.shadowOf(Looper.getMainLooper()).idle();
            text = find(root, TextView.class, v -> v.getText().toString().equals("请复核此处尺寸"));
            // Overlays are tagged with their index; the signature is the first image overlay.
            signature = find(root, ImageView.class, v -> Integer.valueOf(0).equals(v.getTag()));
        }
        assertNotNull(text);
        assertNotNull(signature.getDrawable());
    }

    /** The first view of the type in the tree that matches. */
    static <T extends View> T find(View view, Class<T> type, Predicate<T> matches) {
        // Depth-first in child order: the view itself is tested first, then each child's subtree
        // in turn; it returns null when nothing matches.
        if (type.isInstance(view) && matches.test(type.cast(view))) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, matches);
                if (found != null) return found;
            }
        }
        return null;
    }

    @Test
    public void headIconOfAUser() throws Exception {
        // The result must list exactly one download URL: pdscommon's /file/ path followed by the
        // portrait's uuid.
        PortraitDownloadResult res = Backend.run(new GetHeadIconJob(new PortraitDownloadResult.UsernameParam("demo")), PortraitDownloadResult.class);
        assertTrue(res.isSucc);
        assertEquals(Collections.singletonList(server.urlOf("pdscommon") + "/file/9d3c2a1e-portrait-demo"), res.data.downloadUrls);
    }
}
