package com.dev.downloader.thread;

import com.dev.downloader.model.GlobalOptions;

import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * The downloader's worker pool; the mode sets how many download threads it may run.
 */
public class Worker {
    public static final ThreadPoolExecutor pool = new ThreadPoolExecutor(threads(GlobalOptions.mode),
            threads(GlobalOptions.mode), 30, TimeUnit.SECONDS, new LinkedBlockingQueue<Runnable>());

    // Low runs 2 threads, Default 3, High 4 and Extreme 5.
    private static int threads(GlobalOptions.Mode mode) {
        return mode.ordinal() + 1;
    }

    public static synchronized void changeMode(GlobalOptions.Mode mode) {
        int threads = threads(mode);
        // The core size may never exceed the maximum, so the order depends on the direction.
        if (threads > pool.getMaximumPoolSize()) {
            pool.setMaximumPoolSize(threads);
            pool.setCorePoolSize(threads);
        } else {
            pool.setCorePoolSize(threads);
            pool.setMaximumPoolSize(threads);
        }
    }
}
