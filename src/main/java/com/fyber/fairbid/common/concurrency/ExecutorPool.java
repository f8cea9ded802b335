/*
 * Lazily creates one scheduled pool with eight core threads on the first request and hands the
 * same instance to every later caller.
 */
package com.fyber.fairbid.common.concurrency;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The SDK's shared scheduled executor.
 */
public final class ExecutorPool {
    private static ScheduledExecutorService instance;

    /**
     * Synchronized so that two first calls cannot each create a pool.
     */
    public static synchronized ScheduledExecutorService getInstance() {
        if (instance == null) {
            final AtomicInteger count = new AtomicInteger();
            instance = new ScheduledThreadPoolExecutor(8, new ThreadFactory() {
                @Override
                public Thread newThread(Runnable runnable) {
                    Thread thread = new Thread(runnable, "fairbid-" + count.incrementAndGet());
                    // The threads are named fairbid-1, fairbid-2 and so on, and as daemons they do
                    // not keep the JVM alive.
                    thread.setDaemon(true);
                    return thread;
                }
            });
        }
        return instance;
    }
}
