/*
 * Tests the patch update flow against a StubServer. download builds a CheckPatchUpdateArg for user
 * demo on android at version 5.10.0, runs PatchDownloadJob through Backend.run, and fails on an
 * unsuccessful result. The test downloads once, overwrites the saved file to show a second run
 * reuses it, then hands the file over and checks the stored patch version.
 */
package com.selroria.mylubancommon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.tinker.PatchDownloadJob;
import com.selroria.mylubancommon.tinker.PatchEntity;
import com.selroria.mylubancommon.tinker.TinkerManager;
import com.selroria.mylubancommon.util.AppPrefs;

import java.io.File;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import server.StubServer;

/** The patch check and download (PatchDownloadJob, as the home screen starts it) and its hand-over to the patching stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PatchTest {
    static StubServer server;

    @BeforeClass
    public static void startServer() throws Exception {
        server = StubServer.start(0);
    }

    @AfterClass
    public static void stopServer() {
        server.stop();
    }

    /**
     * Every call sends the same argument, so a second call asks for the same newest patch. The
     * assertion message is the job's errMsg, so a failure shows the server's reason.
     */
    static PatchEntity.DownloadPatchResult download() {
        PatchEntity.CheckPatchUpdateArg arg = new PatchEntity.CheckPatchUpdateArg();
        arg.username = "demo";
        arg.platform = "android";
        arg.productId = 28;
        arg.version = "5.10.0";
        arg.subProductVersion = 0;
        PatchEntity.DownloadPatchResult result = Backend.run(new PatchDownloadJob(arg), PatchEntity.DownloadPatchResult.class);
        assertTrue(result.errMsg, result.isSucc);
        return result;
    }

    @Test
    public void newestPatchIsDownloadedOnceAndHandedToTinker() throws Exception {
        Backend.signIn(server);
        PatchEntity.DownloadPatchResult result = download();
        assertEquals("5.10.0.1", result.installPatchVer);
        // The file sits in the project storage path and is named after the patch version, here
        // patch-5.10.0.1.apk.
        assertEquals(StorageHelper.getProjectPath() + File.separator + "patch-5.10.0.1.apk", result.filePath);
        File patch = new File(result.filePath);
        // The saved bytes must equal the server's stored patch bytes.
        assertArrayEquals(server.store().bytes("e2a7c1d4-patch-5-10-0-1"), Files.readAllBytes(patch.toPath()));

        // A patch file already there is installed again, not downloaded again.
        Files.write(patch.toPath(), new byte[] {1, 2, 3});
        // The file was just overwritten with three known bytes. If the job fetched again, the
        // server's bytes would replace them; instead the same path comes back with the bytes
        // untouched.
        assertEquals(result.filePath, download().filePath);
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(patch.toPath()));

        // As the home screen does; the stand-in installs nothing, so the stored patch version and the file stay.
        TinkerManager.setPatchVersion(result.installPatchVer);
        // The downloaded version is set before the hand-over. Idle lets any queued work run before
        // AppPrefs is read.
        com.tencent.tinker.lib.e.b.a(AppContext.getContext(), result.filePath);
        Backend.idle();
        assertEquals("5.10.0.0", AppPrefs.getPatchVersion());
        assertTrue(patch.exists());
    }
}
