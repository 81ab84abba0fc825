// Stand-in for android-priority-jobqueue (com.path.android.jobqueue), written for this project's callers.
package com.path.android.jobqueue.config;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.path.android.jobqueue.JobManager;
import com.path.android.jobqueue.QueueFactory;
import com.path.android.jobqueue.log.CustomLogger;
import com.path.android.jobqueue.network.NetworkUtil;

/** Settings of a JobManager. */
public class Configuration {
    private String id = "default_job_manager";
    private int minConsumerCount = 0;
    private int maxConsumerCount = 5;
    private int loadFactor = 3;
    private int consumerKeepAlive = 15;
    private CustomLogger customLogger;
    private QueueFactory queueFactory = new JobManager.DefaultQueueFactory();
    // Without a configured one, the device's active network decides.
    private NetworkUtil networkUtil = new NetworkUtil() {
        @Override
        public boolean isConnected(Context context) {
            NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
            return info != null && info.isConnected();
        }
    };

    public String getId() { return id; }
    public int getMinConsumerCount() { return minConsumerCount; }
    public int getMaxConsumerCount() { return maxConsumerCount; }
    /** Jobs (waiting and running) per consumer before another consumer starts. */
    public int getLoadFactor() { return loadFactor; }
    /** Seconds an idle consumer above the minimum lives on. */
    public int getConsumerKeepAlive() { return consumerKeepAlive; }
    public CustomLogger getCustomLogger() { return customLogger; }
    public QueueFactory getQueueFactory() { return queueFactory; }
    public NetworkUtil getNetworkUtil() { return networkUtil; }

    public static final class Builder {
        private final Configuration configuration = new Configuration();

        /**
         * The context is ignored here; the library's Builder keeps it to make its default network
         * checker.
         */
        public Builder(Context context) {
        }

        public Builder id(String id) {
            configuration.id = id;
            return this;
        }

        public Builder minConsumerCount(int count) {
            configuration.minConsumerCount = count;
            return this;
        }

        public Builder maxConsumerCount(int count) {
            configuration.maxConsumerCount = count;
            return this;
        }

        public Builder loadFactor(int loadFactor) {
            configuration.loadFactor = loadFactor;
            return this;
        }

        public Builder consumerKeepAlive(int seconds) {
            configuration.consumerKeepAlive = seconds;
            return this;
        }

        public Builder customLogger(CustomLogger logger) {
            configuration.customLogger = logger;
            return this;
        }

        public Builder queueFactory(QueueFactory factory) {
            configuration.queueFactory = factory;
            return this;
        }

        public Builder networkUtil(NetworkUtil networkUtil) {
            configuration.networkUtil = networkUtil;
            return this;
        }

        /**
         * Unlike the library's build(), this returns the settings as set: a queue factory or
         * network checker set to null stays null, and the default checker sends no network-change
         * events.
         */
        public Configuration build() {
            return configuration;
        }
    }
}
