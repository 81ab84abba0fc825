package com.selroria.lbcommon;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.path.android.jobqueue.Job;
import com.selroria.lbcommon.business.login.LoginEvent;
import com.selroria.lbcommon.business.login.LoginJob;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.lbcommon.network.download.LbDownloadAdapter;
import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.image.ImageLoaderHelper;
import com.selroria.lubanmobile.util.Md5Utils;
import com.selroria.mylubancommon.util.AppPackageUtils;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import server.StubServer;

/**
 * The backend stand-in of lbcommon's tests, started once for the run (lbcommon keeps its server
 * addresses in statics), the app's sign-in against it, and a job run by the app's JobManager.
 */
public class Backend {
    private static StubServer server;

    static synchronized StubServer server() throws IOException {
        if (server == null) server = StubServer.start(0);
        return server;
    }

    /** The login arguments as the login screen builds them (SessionHelper): the password's MD5. */
    static LoginEvent.LoginArg arg(String password) {
        LoginEvent.LoginArg arg = new LoginEvent.LoginArg();
        arg.username = "demo";
        arg.password = Md5Utils.md5(password);
        arg.version = AppPackageUtils.getPackageName();
        arg.platform = "android";
        arg.productId = 28;
        return arg;
    }

    /** Registers serverAddress as the CAS address, as the login screen does, and runs LoginJob. */
    static LoginEvent.LoginRes login(String serverAddress, LoginEvent.LoginArg arg) throws Exception {
        SessionManager.getInstance().setCasServerAddress(serverAddress);
        return run(new LoginJob(arg), LoginEvent.LoginRes.class);
    }

    /** Signs in as demo, then sets up the image loader as LoginActivity does after a sign-in. */
    static void signIn() throws Exception {
        assertTrue(login(server().getBaseUrl(), arg("demo123")).isSucc);
        File images = new File(AppContext.getContext().getCacheDir(), "images");
        ImageLoaderHelper.getInstance().init(images.getPath(), new LbDownloadAdapter());
    }

    /** Runs job on the app's JobManager and returns the first event of the type that it posts. */
    static <T> T run(Job job, Class<T> type) throws InterruptedException {
        Catcher catcher = new Catcher(type);
        EventBus.getDefault().register(catcher);
        try {
            AppContext.getJobManager().addJobInBackground(job);
            Object event = catcher.events.poll(60, TimeUnit.SECONDS);
            assertNotNull(type.getSimpleName() + " posted", event);
            return type.cast(event);
        } finally {
            EventBus.getDefault().unregister(catcher);
        }
    }

    public static class Catcher {
        final Class<?> type;
        final BlockingQueue<Object> events = new LinkedBlockingQueue<>();

        Catcher(Class<?> type) {
            this.type = type;
        }

        public void onEvent(Object event) {
            if (type.isInstance(event)) events.add(event);
        }
    }
}
