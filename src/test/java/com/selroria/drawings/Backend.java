package com.selroria.drawings;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.lbcommon.business.login.LoginJob;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.download.LbDownloadAdapter;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.Md5Utils;
import com.selroria.myluban.session.SessionHelper;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.path.StorageHelper;

import de.greenrobot.event.EventBus;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import server.StubServer;

/** Shared by the drawings, survey and mine tests: the backend stand-in (one per run), sign-in as the login screen does it, and waiting for the events of the app's jobs. */
public class Backend {
    private static StubServer server;
    private final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    public void onEvent(Object event) {
        events.add(event);
    }

    public static synchronized StubServer server() throws IOException {
        if (server == null) server = StubServer.start(0);
        return server;
    }

    /** Signs in as demo with LoginJob, sets up what LoginActivity sets up after it, and picks the department dept-101-01. */
    public static StubServer signIn() throws IOException {
        return signIn("demo", "demo123");
    }

    /** The same as another user of the data file. */
    public static StubServer signIn(String user, String password) throws IOException {
        StubServer s = server();
        SessionManager.getInstance().setCasServerAddress(s.getBaseUrl());
        LoginEvent.LoginRes res = await(LoginEvent.LoginRes.class,
                () -> com.selroria.lubanmobile.app.AppContext.getJobManager().addJobInBackground(
                        new LoginJob(SessionHelper.createLoginArg(s.getBaseUrl(), user, Md5Utils.md5(password)))));
        assertTrue(res.errMsg, res.isSucc);
        StorageHelper.initProjectDir("demo");
        ProjDocDownloadMgr.Instance().initDownloadDir(StorageHelper.getProjectDocsPath());
        ImageLoaderHelper.getInstance().init(StorageHelper.getImageCachePath(), new LbDownloadAdapter());
        CompInfo.CompItem dept = new CompInfo.CompItem();
        dept.id = "dept-101-01";
        dept.name = "星筑示范一号楼项目部";
        BranchCache.getInstance().setConfig(dept);
        return s;
    }

    /** Runs action (which starts a job) and returns the first event of the type posted to the default bus, after the main looper has delivered it. */
    public static <T> T await(Class<T> type, Runnable action) {
        Backend catcher = new Backend();
        EventBus.getDefault().register(catcher);
        try {
            action.run();
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                idle();
                Object event = catcher.events.poll(20, TimeUnit.MILLISECONDS);
                if (type.isInstance(event)) {
                    idle();
                    return type.cast(event);
                }
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            EventBus.getDefault().unregister(catcher);
        }
        fail(type.getSimpleName() + " not posted");
        return null;
    }

    /** Waits up to 30 s, running the main looper, until done holds. */
    public static void waitUntil(String what, BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail(what);
            idle();
            Thread.sleep(20);
        }
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Lets results of jobs still running reach the main loop before the test ends: a delivery of
     * the event bus left pending when the main loop is reset would hold back all later ones.
     */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            idle();
            Thread.sleep(20);
        }
    }
}
