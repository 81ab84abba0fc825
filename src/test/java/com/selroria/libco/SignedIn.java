package com.selroria.libco;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.path.android.jobqueue.Job;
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
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.ui.activity.MyLubanBaseActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import server.StubServer;

/** For libco's and libtask's tests: the backend stand-in, sign-in as demo in project dept-101-01, screens, jobs and waiting. */
public final class SignedIn {
    public static StubServer server;
    /** The screens a test opened; closed at its end, as leaving them would, so they stop taking events. */
    private static final List<ActivityController<?>> screens = new ArrayList<>();
    final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    public void onEvent(Object event) {
        events.add(event);
    }

    /** A screen of the app that shows a fragment. */
    public static class Host extends MyLubanBaseActivity {
        @Override
        protected void setContentView() {
            FrameLayout root = new FrameLayout(this);
            root.setId(android.R.id.custom);
            setContentView(root);
        }
    }

    public static void start() throws Exception {
        server = StubServer.start(0);
        SessionManager.getInstance().setCasServerAddress(server.getBaseUrl());
        assertTrue(run(new LoginJob(SessionHelper.createLoginArg(server.getBaseUrl(), "demo", Md5Utils.md5("demo123"))), LoginEvent.LoginRes.class).isSucc);
        StorageHelper.initProjectDir("demo");
        ProjDocDownloadMgr.Instance().initDownloadDir(StorageHelper.getProjectDocsPath());
        ImageLoaderHelper.getInstance().init(StorageHelper.getImageCachePath(), new LbDownloadAdapter());
        CompInfo.CompItem dept = new CompInfo.CompItem();
        dept.id = "dept-101-01";
        dept.name = "星筑示范一号楼项目部";
        BranchCache.getInstance().setConfig(dept);
    }

    /** Runs the job on the app's JobManager; the first event of the type it posts. */
    public static <T> T run(Job job, Class<T> type) throws InterruptedException {
        SignedIn subscriber = new SignedIn();
        EventBus.getDefault().register(subscriber);
        try {
            AppContext.getJobManager().addJobInBackground(job);
            long end = System.currentTimeMillis() + 30000;
            while (System.currentTimeMillis() < end) {
                Object event = subscriber.events.poll(50, TimeUnit.MILLISECONDS);
                // the screens get the event on the main loop
                ShadowLooper.idleMainLooper();
                if (type.isInstance(event)) return type.cast(event);
            }
            fail(type.getSimpleName() + " not posted");
            return null;
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /**
     * Lets the screens' last jobs finish and their events reach the main loop before the backend
     * stops: EventBus stalls for good when a main-loop delivery is dropped at a test's end.
     */
    public static void stop() throws InterruptedException {
        for (int i = 0; i < 30; i++) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(50);
        }
        for (ActivityController<?> screen : screens) {
            try {
                screen.pause().stop().destroy();
            } catch (RuntimeException ignored) {
                // already finished and destroyed by the app
            }
        }
        screens.clear();
        server.stop();
    }

    public static <T extends Activity> T open(Class<T> cls, Intent intent) {
        ActivityController<T> screen = Robolectric.buildActivity(cls, intent).setup();
        screens.add(screen);
        return screen.get();
    }

    /** Opens the activity the app started last. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T openNext(Class<T> cls) {
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertTrue(cls.getSimpleName() + " started, not " + next, next != null && next.getComponent().getClassName().equals(cls.getName()));
        return open(cls, next);
    }

    public static Host host(Fragment fragment) {
        Host host = open(Host.class, new Intent());
        host.getSupportFragmentManager().beginTransaction().add(android.R.id.custom, fragment).commitNow();
        return host;
    }

    /** Types text into the open input dialog and confirms it. */
    public static void answer(String text) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        editText(shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
    }

    static EditText editText(View view) {
        if (view instanceof EditText) return (EditText) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            EditText found = editText(((ViewGroup) view).getChildAt(i));
            if (found != null) return found;
        }
        return null;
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
