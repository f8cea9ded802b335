/*
 * Helpers around SettableFuture and device state. withTimeout forwards a source's outcome through
 * link into a new future and schedules a TimeoutException against that same future on the
 * executor. The caller gets whichever completion lands first, and the timer is never cancelled.
 * Listener throwables are unwrapped with getCause in link and in AsyncRequest, so the failure
 * handed on is the inner one. getConnectionType classifies the active network.
 */
package app.base.async;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public final class DisplayListeners {

    /**
     * The source's outcome, or a failure caused by a TimeoutException when the time runs out
     * first; the source itself is left alone.
     */
    public static <V> SettableFuture<V> withTimeout(@NonNull SettableFuture<V> source, @NonNull ScheduledExecutorService executor, long time, @NonNull final TimeUnit unit) {
        final SettableFuture<V> result = SettableFuture.create();
        link(source, result, executor);
        final long timeout = time;
        executor.schedule(new Runnable() {
            @Override
            public void run() {
                // With time 5 and unit SECONDS, the message reads "Timed out after 5 seconds".
                result.setException(new TimeoutException("Timed out after " + timeout + " " + unit.name().toLowerCase(Locale.US)));
            }
        }, time, unit);
        return result;
    }

    /**
     * Completes to with from's outcome.
     */
    public static <V> void link(@NonNull SettableFuture<V> from, @NonNull final SettableFuture<V> to, @NonNull Executor executor) {
        from.addListener(new SettableFuture.Listener() {
            @Override
            @SuppressWarnings("unchecked")
            public void onComplete(Object result, Throwable t) {
                if (t != null) {
                    // Passes on the cause rather than t itself, because listeners here receive a
                    // wrapping throwable.
                    to.setException(t.getCause());
                } else {
                    to.set((V) result);
                }
            }
        }, executor);
    }

    @NonNull
    public static String getConnectionType(@NonNull Context context) {
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
            // A missing service, no active network and a network that is not connected all give
            // "none".
            if (networkInfo == null || !networkInfo.isConnected()) {
                return "none";
            }
            // Only TYPE_WIFI counts as "wifi"; every other connected type, ethernet included, is
            // reported as "cellular".
            return networkInfo.getType() == ConnectivityManager.TYPE_WIFI ? "wifi" : "cellular";
        } catch (SecurityException e) {
            // Thrown when the app lacks the network-state permission; it is reported as "unknown"
            // instead of failing.
            return "unknown";
        }
    }

    /**
     * Calls onMediationComplete with the task's result, or its exception, once it completes.
     */
    public abstract static class AsyncRequest {
        public final ListenableTask task;

        public AsyncRequest(@NonNull ListenableTask task) {
            this.task = task;
            task.addListener(new SettableFuture.Listener() {
                @Override
                public void onComplete(Object result, Throwable t) {
                    Throwable cause = t == null ? null : t.getCause();
                    // Success gives a null exception. An Exception cause passes on as it is, and
                    // any other Throwable, such as an Error, is wrapped in a new Exception.
                    onMediationComplete(result, t == null ? null : cause instanceof Exception ? (Exception) cause : new Exception(cause));
                }
            });
        }

        public abstract void onMediationComplete(Object result, Exception exception);
    }
}
