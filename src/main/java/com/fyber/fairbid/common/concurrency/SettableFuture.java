/*
 * Implements a write-once Future whose state lives in an inner Sync object, which also serves as
 * the lock and wait monitor. The first set or setException stores the outcome, wakes waiting get
 * calls, then hands the outcome to each pending listener on that listener's executor. Later
 * completions return false and change nothing, and cancellation is refused. A listener added after
 * completion is dispatched right away, so each listener is notified once whichever side wins the
 * race.
 */
package com.fyber.fairbid.common.concurrency;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * A future completed once, by set or setException; listeners run on their executor when it
 * completes, or at once when it already has.
 */
public class SettableFuture<V> implements Future<V> {
    private final Sync sync = new Sync();
    public final Listeners listeners = new Listeners();

    public interface Listener {
        // (value, null) on success; (null, t) on failure, where t.getCause() is the exception set
        void onComplete(Object result, Throwable t);
    }

    public static <V> SettableFuture<V> create() {
        return new SettableFuture<>();
    }

    public boolean set(V value) {
        return complete(value, null);
    }

    public boolean setException(@NonNull Throwable exception) {
        return complete(null, exception);
    }

    /**
     * Returns false when the future is already done, so a caller can tell whether its value won.
     */
    private boolean complete(V value, Throwable exception) {
        synchronized (this.sync) {
            if (this.sync.done) {
                return false;
            }
            this.sync.value = value;
            this.sync.exception = exception;
            this.sync.done = true;
            this.sync.notifyAll();
        }
        // Listeners run after the lock is released, so no listener executor is called while sync
        // is held.
        this.listeners.run();
        return true;
    }

    public void addListener(@NonNull Listener listener, @NonNull Executor executor) {
        this.listeners.add(listener, executor);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        // cancel always refuses, and isCancelled is always false.
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return this.sync.isDone();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        synchronized (this.sync) {
            // The loop checks done again after each wait, which guards against spurious wakeups.
            while (!this.sync.done) {
                this.sync.wait();
            }
            return result();
        }
    }

    @Override
    public V get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        // Example: a 2-second timeout sets a deadline 2e9 ns ahead; after a wakeup at 0.5 s, only
        // the remaining 1.5 s is waited.
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (this.sync) {
            while (!this.sync.done) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new TimeoutException("Timed out after " + timeout + " " + unit);
                }
                TimeUnit.NANOSECONDS.timedWait(this.sync, left);
            }
            return result();
        }
    }

    private V result() throws ExecutionException {
        if (this.sync.exception != null) {
            // The stored exception becomes the cause of the ExecutionException, as the Future
            // contract expects.
            throw new ExecutionException(this.sync.exception);
        }
        return this.sync.value;
    }

    public final class Sync {
        boolean done;
        V value;
        Throwable exception;

        public boolean isDone() {
            synchronized (this) {
                return this.done;
            }
        }
    }

    public final class Listeners {
        private final List<Object[]> pending = new ArrayList<>();

        public void add(@NonNull Listener listener, @NonNull Executor executor) {
            synchronized (sync) {
                // complete uses the same lock, so a listener either lands in pending before run
                // copies it or sees done and is notified directly.
                if (!sync.done) {
                    this.pending.add(new Object[]{listener, executor});
                    return;
                }
            }
            notify(listener, executor);
        }

        void run() {
            List<Object[]> toRun;
            synchronized (sync) {
                toRun = new ArrayList<>(this.pending);
                this.pending.clear();
            }
            for (Object[] entry : toRun) {
                notify((Listener) entry[0], (Executor) entry[1]);
            }
        }

        private void notify(final Listener listener, Executor executor) {
            final Object value = sync.value;
            // Each notification builds its own ExecutionException around the stored exception,
            // which is why a Listener's t.getCause() is the exception that was set.
            final Throwable failure = sync.exception == null ? null : new ExecutionException(sync.exception);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.onComplete(value, failure);
                }
            });
        }
    }
}
