/*
 * Builds one process-wide JobManager when the singleton is created and hands it out through
 * getInstance. The configuration routes job-queue logging through the app Logger under one tag,
 * runs one or two consumers, watches connectivity and uses the app's queue factory.
 */
package com.selroria.bimview4phone.common;

import com.selroria.lubanmobile.app.AppContext;
import com.selroria.lubanmobile.job.ConnectivityWatcher;
import com.selroria.lubanmobile.job.JobQueueFactory;
import com.selroria.lubanmobile.util.Logger;
import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.config.Configuration;
import com.path.android.jobqueue.log.CustomLogger;

public class JobManagerHolder {
    private static final JobManagerHolder instance = new JobManagerHolder();

    public static JobManagerHolder getInstance() {
        return instance;
    }

    /**
     * This initializer runs inside the constructor, which runs when the class initializes, so
     * AppContext must already hold a context the first time getInstance is called.
     */
    private JobManager jobManager = createJobManager();

    // the JobManager built when the holder was created
    public JobManager getJobManager() {
        return jobManager;
    }

    private JobManager createJobManager() {
        // With one to two consumers and a load factor of 1, a second consumer can join once jobs
        // outnumber the first one. Idle consumers are kept for 120 seconds.
        Configuration configuration = new Configuration.Builder(AppContext.getContext())
                .customLogger(new CustomLogger() {
                    private final String tag = "JOBS";

                    @Override
                    public boolean isDebugEnabled() {
                        return Logger.isDebugEnabled();
                    }

                    @Override
                    public void d(String text, Object... args) {
                        Logger.log(tag, String.format(text, args));
                    }

                    @Override
                    public void e(Throwable t, String text, Object... args) {
                        // Only the throwable is logged here; the text and args are not used.
                        Logger.error(tag, t);
                    }

                    @Override
                    public void e(String text, Object... args) {
                        // Errors without a throwable go through the same plain log call as debug
                        // output.
                        Logger.log(tag, String.format(text, args));
                    }
                })
                .minConsumerCount(1)
                .maxConsumerCount(2)
                .loadFactor(1)
                .consumerKeepAlive(120)
                .id("common")
                .networkUtil(new ConnectivityWatcher(AppContext.getContext()))
                .queueFactory(new JobQueueFactory())
                .build();
        return new JobManager(AppContext.getContext(), configuration);
    }
}
