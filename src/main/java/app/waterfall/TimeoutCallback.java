/*
 * Listens on the time-limited wrapper of a fetch future and applies FetchResult.TIMEOUT to the
 * entry when the wrapper fails with a TimeoutException cause; every other outcome is left to
 * FetchCallback.
 */
package app.waterfall;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchResult;

import java.util.concurrent.TimeoutException;

public class TimeoutCallback implements SettableFuture.Listener {
    public final NetworkEntry networkEntry;

    public TimeoutCallback(Waterfall waterfall, NetworkEntry networkEntry) {
        this.networkEntry = networkEntry;
    }

    @Override
    public void onComplete(Object result, Throwable throwable) {
        if (throwable != null && (throwable.getCause() instanceof TimeoutException)) {
            this.networkEntry.applyResult(FetchResult.TIMEOUT);
        }
    }
}
