package com.selroria.libbbs;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.support.v4.app.Fragment;
import android.widget.FrameLayout;

import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.lbcommon.business.login.LoginJob;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.download.LbDownloadAdapter;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.Md5Utils;
import com.selroria.myluban.session.SessionHelper;
import com.selroria.mylubancommon.cache.BranchCache;
import com.selroria.mylubancommon.helper.CompInfo;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import de.greenrobot.event.EventBus;

import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

/** Backend stand-in, sign-in as the login screen does it (demo, project dept-101-01), a host screen for fragments, and waiting. */
public final class SignedIn {
    public static StubServer server;

    public static class Host extends MyLubanBaseActivity {
        @Override
        protected void setContentView() {
            FrameLayout root = new FrameLayout(this);
            root.setId(android.R.id.custom);
            setContentView(root);
        }
    }

    final BlockingQueue<LoginEvent.LoginRes> results = new ArrayBlockingQueue<>(1);

    public void onEvent(LoginEvent.LoginRes res) {
        results.add(res);
    }

    public static void start() throws Exception {
        server = StubServer.start(0);
        SessionManager.getInstance().setCasServerAddress(server.getBaseUrl());
        SignedIn waiter = new SignedIn();
        EventBus.getDefault().register(waiter);
        AppContext.getJobManager().addJobInBackground(new LoginJob(SessionHelper.createLoginArg(server.getBaseUrl(), "demo", Md5Utils.md5("demo123"))));
        LoginEvent.LoginRes res = waiter.results.poll(30, TimeUnit.SECONDS);
        EventBus.getDefault().unregister(waiter);
        assertTrue(res != null && res.isSucc);
        StorageHelper.initProjectDir("demo");
        ImageLoaderHelper.getInstance().init(StorageHelper.getImageCachePath(), new LbDownloadAdapter());
        CompInfo.CompItem dept = new CompInfo.CompItem();
        dept.id = "dept-101-01";
        dept.name = "星筑示范一号楼项目部";
        BranchCache.getInstance().setConfig(dept);
    }

    /**
     * Lets results of jobs still running reach the main loop first: a delivery of the event bus
     * left pending when the test's main loop is reset would hold back all later ones.
     */
    public static void stop() throws InterruptedException {
        for (int i = 0; i < 25; i++) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
        server.stop();
    }

    /** Shows the fragment in a host screen of the app. */
    public static Host host(Fragment fragment) {
        Host host = Robolectric.buildActivity(Host.class).setup().get();
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.custom, fragment).commitNow();
        return host;
    }

    /** Runs the main loop (jobs report there) until the condition holds. */
    public static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
            Thread.sleep(20);
        }
    }
}
