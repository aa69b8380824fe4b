/*
 * Wraps a single lazily created scheduled executor so one-off tasks and repeating timers share the
 * same threads.
 */
package com.evsalor.baseutil;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

/**
 * One scheduled pool for the background work and the timers of the whole process.
 */
public class ThreadPoolUtils {
    private static ThreadPoolUtils instance;
    /**
     * Four core threads serve both execute and every timer, so a task that blocks holds one of the
     * four.
     */
    private final ScheduledExecutorService pool = Executors.newScheduledThreadPool(4);

    /**
     * Synchronized so that concurrent first calls still create only one instance.
     */
    public static synchronized ThreadPoolUtils getInstance() {
        if (instance == null) {
            instance = new ThreadPoolUtils();
        }
        return instance;
    }

    public void execute(Runnable runnable) {
        pool.execute(runnable);
    }

    /**
     * Each run starts the given delay after the previous run ends; the returned future is the only
     * handle for cancelling it.
     */
    public ScheduledFuture<?> scheduleWithFixedDelay(Runnable runnable, long initialDelay, long delay, TimeUnit unit) {
        return pool.scheduleWithFixedDelay(runnable, initialDelay, delay, unit);
    }
}
