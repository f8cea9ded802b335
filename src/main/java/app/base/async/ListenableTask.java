/*
 * Pairs a future with the executor its listeners run on.
 */
package app.base.async;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import java.util.concurrent.Executor;

/**
 * A running task whose outcome is its future's.
 */
public class ListenableTask {
    public final SettableFuture<?> future;
    public final Executor executor;

    public ListenableTask(@NonNull SettableFuture<?> future, @NonNull Executor executor) {
        this.future = future;
        this.executor = executor;
    }

    /**
     * Listeners run on the task's executor, not on the thread that completes the future.
     */
    public void addListener(@NonNull SettableFuture.Listener listener) {
        this.future.addListener(listener, this.executor);
    }
}
