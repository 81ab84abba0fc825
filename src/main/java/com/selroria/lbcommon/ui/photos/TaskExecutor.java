/*
 * Runs Runnables on one shared thread pool that is built lazily and sized from the number of CPU
 * entries under /sys/devices/system/cpu. execute is synchronized, so the null-or-shut-down check
 * and the pool creation in getExecutor happen under the class lock. A pool that has been shut down
 * is replaced on the next call.
 */
package com.selroria.lbcommon.ui.photos;

import java.io.File;
import java.io.FileFilter;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

public class TaskExecutor {
	
	private static ThreadPoolExecutor executor;

	private static ThreadPoolExecutor getExecutor()
	{
		if (executor == null || executor.isShutdown()) {
			int num = countCpuCores();
			// With 4 cores the pool has 4 core threads, at most 7 threads, and 128 queue slots.
			// Once these are full, AbortPolicy throws RejectedExecutionException from execute.
			executor = new ThreadPoolExecutor(num, 2 * num - 1,
		            1, TimeUnit.SECONDS,
		            new LinkedBlockingQueue<Runnable>(128),
		            Executors.defaultThreadFactory(),
		            new ThreadPoolExecutor.AbortPolicy());
		}
		return executor;
	}
	
	public synchronized static void execute(Runnable runnable) {
		if (runnable != null) {
			getExecutor().execute(runnable);
		}
	}
	
	private static int countCpuCores() {
	    int cores;
	    try {
	        class CpuFileFilter implements FileFilter {
	            @Override
	            public boolean accept(File pathname) {
	                // Only names of the form cpu followed by one digit match.
	                return Pattern.matches("cpu[0-9]", pathname.getName());
	            }
	        }
	        cores = new File("/sys/devices/system/cpu/").listFiles(new CpuFileFilter()).length;
	    } catch(Exception e) {
	        // If listFiles returns null, the exception lands here, and one core gives a pool of
	        // exactly one thread.
	        cores = 1;
	        e.printStackTrace();
	    }
	    return cores;
	}
}
