package com.selroria.mylubancommon;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;

import com.path.android.jobqueue.Job;
import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.lbcommon.business.login.LoginJob;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.download.LbDownloadAdapter;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.Md5Utils;
import com.selroria.myluban.session.SessionHelper;
import com.selroria.mylubancommon.network.projdoc.download.ProjDocDownloadMgr;
import com.selroria.mylubancommon.path.StorageHelper;

import de.greenrobot.event.EventBus;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.StubServer;

/** Shared by this package's tests: sign-in at the backend stand-in as the login screen does it, and jobs run on the app's JobManager. */
public class Backend {
    final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

    public void onEvent(Object event) {
        events.add(event);
    }

    /** Signs in as demo (LoginJob with the login screen's arguments), then sets up what the login screen sets up after it. */
    public static LoginEvent.LoginRes signIn(StubServer server) {
        return signIn(server, "demo", "demo123");
    }

    /** The same as another user of the data file. */
    public static LoginEvent.LoginRes signIn(StubServer server, String user, String password) {
        // A device has an ANDROID_ID (the machine code the app sends); Robolectric's has none.
        Settings.Secure.putString(AppContext.getContext().getContentResolver(), Settings.Secure.ANDROID_ID, "0123456789abcdef");
        SessionManager.getInstance().setCasServerAddress(server.getBaseUrl());
        LoginEvent.LoginRes res = run(new LoginJob(SessionHelper.createLoginArg(server.getBaseUrl(), user, Md5Utils.md5(password))), LoginEvent.LoginRes.class);
        assertTrue(res.errMsg, res.isSucc);
        idle();
        setUpUser();
        return res;
    }

    /** The user's folders, document downloads and image loader, set up by the login screen after a sign-in. */
    public static void setUpUser() {
        StorageHelper.initProjectDir("demo");
        ProjDocDownloadMgr.Instance().initDownloadDir(StorageHelper.getProjectDocsPath());
        ImageLoaderHelper.getInstance().init(StorageHelper.getImageCachePath(), new LbDownloadAdapter());
    }

    /** Runs the job on the app's JobManager and returns the first event of the type that reaches the default EventBus. */
    public static <T> T run(Job job, Class<T> type) {
        Backend subscriber = new Backend();
        EventBus.getDefault().register(subscriber);
        try {
            AppContext.getJobManager().addJobInBackground(job);
            while (true) {
                Object event = await(subscriber.events);
                if (type.isInstance(event)) return type.cast(event);
            }
        } finally {
            EventBus.getDefault().unregister(subscriber);
        }
    }

    /** Waits up to 30 s for an item, running the main looper meanwhile. */
    public static <T> T await(BlockingQueue<T> queue) {
        long end = System.currentTimeMillis() + 30000;
        try {
            while (System.currentTimeMillis() < end) {
                idle();
                T item = queue.poll(50, TimeUnit.MILLISECONDS);
                if (item != null) return item;
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        fail("timed out");
        return null;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps the row of a laid out RecyclerView. */
    public static void tap(RecyclerView list, int position) {
        idle();
        list.findViewHolderForAdapterPosition(position).itemView.performClick();
        idle();
    }
}
