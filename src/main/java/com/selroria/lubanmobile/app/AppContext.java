/*
 * Starts the app's parts when the application is created, and serves process-wide objects from
 * static fields: the application, its context, a main-thread handler, the activity stack and two
 * job managers. onCreate stores the instance before start runs, so getInstance and getContext
 * return null until then. The handler and the job managers are built on first request under the
 * class lock, while the activity stack exists from class load. exitApp finishes the stacked
 * activities and ends the process.
 */
package com.selroria.lubanmobile.app;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import com.path.android.jobqueue.CancelResult;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.TagConstraint;
import com.path.android.jobqueue.config.Configuration;
import com.selroria.lbcommon.manager.SessionManager;
import com.selroria.libmodulebridge.router.ModuleNavigator;
import com.selroria.libmodulebridge.router.ServiceLocator;
import com.selroria.lubanmobile.download.DownloadManager;
import com.selroria.lubanmobile.job.ConnectivityWatcher;
import com.selroria.lubanmobile.job.JobQueueFactory;
import com.selroria.lubanmobile.upload.UploadManager;
import com.selroria.lubanmobile.util.Logger;
import com.selroria.mylubancommon.commondata.ProductType;
import com.selroria.mylubancommon.path.StorageHelper;
import com.selroria.mylubancommon.tinker.TinkerManager;
import com.selroria.mylubancommon.util.AppPackageUtils;
import com.selroria.mylubancommon.util.ShareUtils;
import com.tencent.tinker.loader.app.DefaultApplicationLike;

/**
 * The application. It starts the app's parts, and hands out the application context, the
 * main-thread handler, the activity stack and the two shared job managers (network jobs, and
 * background work such as compression).
 */
public class AppContext extends Application {
    private static AppContext instance;
    private static Handler mainHandler;
    private static JobManager jobManager;
    private static JobManager backgroundJobManager;
    private static final AppActivityManager activityStack = new AppActivityManager();

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        start();
    }

    /**
     * The app's start: the product (by this package) and its version, the patching host, the
     * storage, downloads and uploads, the product's screens, sharing, the module services and
     * the route table.
     */
    private void start() {
        // The product type comes from the package name alone: a name ending in ".entp" gives
        // ENTERPRISE, and any other name gives CLOUD.
        AppPackageUtils.setProductType(getPackageName().endsWith(".entp") ? ProductType.ENTERPRISE : ProductType.CLOUD);
        try {
            // Passes the versionName of this package to setPackageName; if the package info is
            // missing, the error is only logged and start goes on with the remaining steps.
            AppPackageUtils.setPackageName(getPackageManager().getPackageInfo(getPackageName(), 0).versionName);
        } catch (PackageManager.NameNotFoundException e) {
            Logger.error("AppContext", "no package info", e);
        }
        TinkerManager.setApplicationLike(new DefaultApplicationLike(this));
        StorageHelper.initStorage();
        DownloadManager.initInstance(this, StorageHelper.getUserDataPath());
        UploadManager.getInstance().init(this);
        SessionManager.getInstance().setLoginStatus(28);
        ShareUtils.initPlatformConfig();
        ServiceLocator.init(this);
        ModuleNavigator.init(this);
    }

    public static AppContext getInstance() {
        return instance;
    }

    public static Context getContext() {
        return instance != null ? instance.getApplicationContext() : null;
    }

    /**
     * Built lazily under the class lock, so concurrent first callers share one handler bound to
     * the main looper.
     */
    public static synchronized Handler getMainHandler() {
        if (mainHandler == null) {
            mainHandler = new Handler(Looper.getMainLooper());
        }
        return mainHandler;
    }

    public static AppActivityManager getActivityStack() {
        return activityStack;
    }

    public static synchronized JobManager getJobManager() {
        if (jobManager == null) {
            // Network jobs get up to five consumer threads; the background manager gets two.
            jobManager = createJobManager("default", 5);
        }
        return jobManager;
    }

    public static synchronized JobManager getBackgroundJobManager() {
        if (backgroundJobManager == null) {
            backgroundJobManager = createJobManager("background", 2);
        }
        return backgroundJobManager;
    }

    /**
     * Cancels, without blocking, every job of jobManager that carries the tag.
     */
    public static void cancelJobsInBackground(JobManager jobManager, String tag, CancelResult.AsyncCancelCallback callback) {
        // With a single tag, TagConstraint.ANY matches each job that carries it; the callback
        // hears the result once cancelling finishes.
        jobManager.cancelJobsInBackground(callback, TagConstraint.ANY, tag);
    }

    public static boolean isActivityValid(Activity activity) {
        if (activity == null || activity.isFinishing()) {
            return false;
        }
        // isDestroyed exists only from API 17 (JELLY_BEAN_MR1), so on older systems only
        // isFinishing is checked.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR1 || !activity.isDestroyed();
    }

    /**
     * Finishes every activity on the stack, then ends the process.
     */
    public void exitApp() {
        // finishAll loops over a copy of the stack, so activities that unregister while they are
        // being finished do not disturb the loop.
        activityStack.finishAll();
        Process.killProcess(Process.myPid());
    }

    private static JobManager createJobManager(String id, int maxConsumers) {
        // getContext is null before onCreate, so the first job manager request must come after the
        // application is created.
        Context context = getContext();
        // Each manager keeps at least one consumer thread and grows to maxConsumers; the id keeps
        // the two managers apart, ConnectivityWatcher tells the queue whether the network is up,
        // and JobQueueFactory builds the queues.
        Configuration configuration = new Configuration.Builder(context)
                .minConsumerCount(1)
                .maxConsumerCount(maxConsumers)
                .loadFactor(1)
                .consumerKeepAlive(120)
                .id(id)
                .networkUtil(new ConnectivityWatcher(context))
                .queueFactory(new JobQueueFactory())
                .build();
        return new JobManager(context, configuration);
    }
}
