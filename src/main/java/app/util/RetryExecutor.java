/*
 * Retries a callable with growing delays on a scheduled executor. start runs the first attempt at
 * once. Each failed attempt schedules the next one after the current delay and only then
 * multiplies the delay by the factor, so the first retry waits the initial delay. A success ends
 * the loop, and its result is dropped.
 */
package app.util;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Logger;

import java.util.concurrent.Callable;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs the task on the executor until it succeeds, waiting longer after each failure.
 */
public class RetryExecutor {
    public final Callable<?> task;
    public final Backoff backoff;
    public final ScheduledExecutorService executor;
    /**
     * Held in milliseconds. With factor 1.5 and an initial delay of 1 second, it runs 1000, 1500,
     * 2250, 3375, with fractions truncated. An initial delay of 0 stays 0, so retries follow at
     * once.
     */
    private long delay;

    public RetryExecutor(@NonNull Callable<?> task, @NonNull Backoff backoff, @NonNull ScheduledExecutorService executor) {
        this.task = task;
        this.backoff = backoff;
        this.executor = executor;
        this.delay = backoff.unit.toMillis(backoff.initial);
    }

    public void start() {
        this.executor.execute(new Runnable() {
            @Override
            public void run() {
                attempt();
            }
        });
    }

    private void attempt() {
        try {
            this.task.call();
        } catch (Exception e) {
            Logger.debug("RetryExecutor - attempt failed (" + e + "), retrying in " + this.delay + " ms");
            this.executor.schedule(new Runnable() {
                @Override
                public void run() {
                    attempt();
                }
            }, this.delay, TimeUnit.MILLISECONDS);
            this.delay = (long) (this.delay * this.backoff.factor);
        }
    }

    public static class Backoff {
        public final double factor;
        public final long initial;
        public final TimeUnit unit;

        public Backoff(double factor, long initial, @NonNull TimeUnit unit) {
            this.factor = factor;
            this.initial = initial;
            this.unit = unit;
        }
    }
}
