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
    public final Sync a = new Sync();
    public final Listeners listeners = new Listeners();

    public interface b {
        // (value, null) on success; (null, t) on failure, where t.getCause() is the exception set
        void a(Object result, Throwable t);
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

    private boolean complete(V value, Throwable exception) {
        synchronized (this.a) {
            if (this.a.done) {
                return false;
            }
            this.a.value = value;
            this.a.exception = exception;
            this.a.done = true;
            this.a.notifyAll();
        }
        this.listeners.run();
        return true;
    }

    public void addListener(@NonNull b listener, @NonNull Executor executor) {
        this.listeners.add(listener, executor);
    }

    @Override
    public boolean cancel(boolean mayInterruptIfRunning) {
        return false;
    }

    @Override
    public boolean isCancelled() {
        return false;
    }

    @Override
    public boolean isDone() {
        return this.a.c();
    }

    @Override
    public V get() throws InterruptedException, ExecutionException {
        synchronized (this.a) {
            while (!this.a.done) {
                this.a.wait();
            }
            return result();
        }
    }

    @Override
    public V get(long timeout, @NonNull TimeUnit unit) throws InterruptedException, ExecutionException, TimeoutException {
        long deadline = System.nanoTime() + unit.toNanos(timeout);
        synchronized (this.a) {
            while (!this.a.done) {
                long left = deadline - System.nanoTime();
                if (left <= 0) {
                    throw new TimeoutException("Timed out after " + timeout + " " + unit);
                }
                TimeUnit.NANOSECONDS.timedWait(this.a, left);
            }
            return result();
        }
    }

    private V result() throws ExecutionException {
        if (this.a.exception != null) {
            throw new ExecutionException(this.a.exception);
        }
        return this.a.value;
    }

    public final class Sync {
        boolean done;
        V value;
        Throwable exception;

        public boolean c() {
            synchronized (this) {
                return this.done;
            }
        }
    }

    public final class Listeners {
        private final List<Object[]> pending = new ArrayList<>();

        public void add(@NonNull b listener, @NonNull Executor executor) {
            synchronized (a) {
                if (!a.done) {
                    this.pending.add(new Object[]{listener, executor});
                    return;
                }
            }
            notify(listener, executor);
        }

        void run() {
            List<Object[]> toRun;
            synchronized (a) {
                toRun = new ArrayList<>(this.pending);
                this.pending.clear();
            }
            for (Object[] entry : toRun) {
                notify((b) entry[0], (Executor) entry[1]);
            }
        }

        private void notify(final b listener, Executor executor) {
            final Object value = a.value;
            final Throwable failure = a.exception == null ? null : new ExecutionException(a.exception);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    listener.a(value, failure);
                }
            });
        }
    }
}
