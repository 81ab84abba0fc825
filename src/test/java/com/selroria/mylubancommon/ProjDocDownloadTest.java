/*
 * Tests ProjDocDownloadMgr against a StubServer. Before each test the user signs in and an
 * observer is added to the manager singleton; it puts "done <taskId>" or "failed" on a blocking
 * queue, which Backend.await reads to wait for the background download. One test downloads a
 * document, waits for its database record, then frees the manager and rebuilds it from the
 * database. Another inserts a raw record and restores it. The third requests a file the server
 * does not have.
 */
package com.selroria.mylubancommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.selroria.mylubancommon.database.DaoManager;
import com.selroria.mylubancommon.database.ProjDocDownload;
import com.selroria.mylubancommon.database.ProjDocDownloadDao;
import com.selroria.mylubancommon.network.projdoc.download.DownloadRecord;
import com.selroria.mylubancommon.network.projdoc.download.IProjDocDownloadObserver;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.path.StorageHelper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Project documents downloaded through ProjDocDownloadMgr: the file, its record with the document's details, and the records restored by a new manager. */
@RunWith(RobolectricTestRunner.class)
public class ProjDocDownloadTest {
    /**
     * The file UUID of a document held in the server's store. It keys both the expected bytes and
     * the local file path.
     */
    static final String UUID = "5b1f0c7e-doc-construction-notes";
    static StubServer server;
    /**
     * JUnit makes a new instance per test, so each test gets a fresh queue. It is filled from
     * download threads, and the test thread blocks on it until a result arrives.
     */
    final BlockingQueue<String> outcome = new LinkedBlockingQueue<>();

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    @Before
    public void signIn() {
        Backend.signIn(server);
        // Only failure and success are reported to the queue. Start, progress, cancel, stop and
        // count events are ignored.
        ProjDocDownloadMgr.Instance().addObserver(new IProjDocDownloadObserver() {
            public void OnStart(String taskId) { }
            public void onProgress(String taskId, int progress) { }
            public void onFailed(String taskId, String failMsg) { outcome.add("failed"); }
            public void OnCancle(String taskId) { }
            public void OnStop(String taskId) { }
            public void onSuccess(String taskId) { outcome.add("done " + taskId); }
            public void onDownloadCountChanged(int currentDownloadCount) { }
        });
    }

    /**
     * Builds the attributes of a pdf named 施工说明 in project 5001 and department dept-101-01. Only
     * the document id and file UUID vary, so an unknown UUID gives a failing download.
     */
    static DownloadRecord.ProjDocAttr doc(String docId, String uuid) {
        DownloadRecord.ProjDocAttr attr = new DownloadRecord.ProjDocAttr();
        attr.DocID = docId;
        attr.FileUUID = uuid;
        attr.FileName = "施工说明";
        attr.FileExt = "pdf";
        attr.DocType = 1;
        attr.fileType = 2;
        attr.ProjID = 5001L;
        attr.deptId = "dept-101-01";
        return attr;
    }

    @Test
    public void documentIsDownloadedRecordedAndRestored() throws Exception {
        String taskId = ProjDocDownloadMgr.Instance().startDownload(doc("500101", UUID));
        assertEquals("done " + taskId, Backend.await(outcome));
        // The manager builds the local path from the UUID and the full file name, so the test
        // reads the file where the manager wrote it.
        File file = new File(ProjDocDownloadMgr.Instance().formatProjDocPath(UUID, "施工说明.pdf"));
        assertArrayEquals(server.store().bytes(UUID), Files.readAllBytes(file.toPath()));
        // The record is written once the document's details arrive (GetDocDetailJob).
        long end = System.currentTimeMillis() + 20000;
        // Polls for up to 20 seconds for the record with FileStatus 1, idling between polls so
        // callbacks can run. On timeout it stops quietly, and the restore checks below then fail.
        while (DaoManager.getInstance().getProjDocDownloadDao().queryBuilder()
                .where(ProjDocDownloadDao.Properties.docId.eq("500101"), ProjDocDownloadDao.Properties.FileStatus.eq(1)).unique() == null
                && System.currentTimeMillis() < end) {
            Backend.idle();
            Thread.sleep(50);
        }

        // free drops the singleton, so Instance builds a new manager. The finished list is read
        // only after it is given the download directory and enterprise 101, whose records it
        // loads.
        ProjDocDownloadMgr.free();
        ProjDocDownloadMgr restored = ProjDocDownloadMgr.Instance();
        restored.initDownloadDir(StorageHelper.getProjectDocsPath());
        restored.initDownloadRecordEnterprise(101);
        List<DownloadRecord.ProjDocDownloadItem> finished = restored.getFileDownloadList(ProjDocDownloadMgr.STATE_DOWNLOAD_FINISH);
        assertEquals(1, finished.size());
        DownloadRecord.ProjDocDownloadItem item = finished.get(0);
        assertEquals(UUID, item.FileUUID);
        assertEquals(Long.valueOf(5001), item.ProjID);
        // weaveTime and the tag are not set by doc(). Their presence shows the record was
        // completed from the document details.
        assertEquals("2023-11-14 10:00:00", item.weaveTime);
        assertEquals("dept-101-01", item.deptId);
        assertEquals("施工方案", item.docTagList.get(0).tagName);
        assertEquals(DownloadRecord.PROJ_DOC_STATUS.FILE_EXIST, restored.getFileDownloadStatusByFileUUID(UUID));

        // Deleting by task id resets the count to zero and removes the database row, so no later
        // manager restores it.
        restored.deleteDownload(item.taskId);
        assertEquals(0, restored.getDownloadCount());
        assertEquals(0, DaoManager.getInstance().getProjDocDownloadDao().queryBuilder()
                .where(ProjDocDownloadDao.Properties.docId.eq("500101")).count());
    }

    @Test
    public void recordSavedWithoutDocTypeIsRestored() {
        // A document of type -1 and relation -1 is stored with docType and relateInfo unset.
        DaoManager.getInstance().getProjDocDownloadDao().insertOrReplace(new ProjDocDownload("doc-no-type", "施工说明", "pdf", null, 5001,
                "no-type-file", 4, null, null, 0L, null, null, null, null, 2, 101, null, null, "dept-101-01"));
        // This record is written straight to the DAO for enterprise 101, bypassing the manager. A
        // fresh manager must still restore it and report it as stopped.
        ProjDocDownloadMgr.free();
        ProjDocDownloadMgr restored = ProjDocDownloadMgr.Instance();
        restored.initDownloadDir(StorageHelper.getProjectDocsPath());
        restored.initDownloadRecordEnterprise(101);
        assertEquals(DownloadRecord.PROJ_DOC_STATUS.FILE_DOWNLOAD_STOP, restored.getFileDownloadInfoByDocId("doc-no-type").fileStatus);
    }

    @Test
    public void missingFileFailsWithAHint() {
        // startDownload still returns a task id for a file the server lacks. The failure arrives
        // later through the observer, along with a toast carrying the server's message.
        assertNotNull(ProjDocDownloadMgr.Instance().startDownload(doc("doc-gone", "no-such-file")));
        assertEquals("failed", Backend.await(outcome));
        assertEquals("服务器找不到该文件", ShadowToast.getTextOfLatestToast());
    }
}
