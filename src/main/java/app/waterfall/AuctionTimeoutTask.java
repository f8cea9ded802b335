/*
 * When run while the waterfall's result future is still open, ends the auction early. It flags the
 * waterfall as timed out and marks every entry expired, so NetworkEntry.applyResult rejects any
 * later answer. Entries never requested get a SKIPPED result, and Waterfall.finish then publishes
 * whatever results exist.
 */
package app.waterfall;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Logger;

public class AuctionTimeoutTask implements Runnable {
    public final int timeoutSeconds;
    public final Waterfall waterfall;

    public AuctionTimeoutTask(Waterfall waterfall, int timeoutSeconds) {
        this.waterfall = waterfall;
        this.timeoutSeconds = timeoutSeconds;
    }

    @Override
    public void run() {
        if (!this.waterfall.resultFuture.isDone()) {
            Waterfall.setTimedOut(this.waterfall, true);
            Logger.debug("Waterfall - Time to auction of " + this.timeoutSeconds + " seconds has expired.");
            for (NetworkEntry networkEntry : this.waterfall.entries) {
                networkEntry.expired = true;
                // The result is written directly because expired was just set, so applyResult
                // would reject it.
                if (networkEntry.fetchResult == NetworkEntry.NOT_REQUESTED) {
                    networkEntry.fetchResult = new FetchResult(RequestFailure.SKIPPED, "Timeout has been reached");
                }
            }
            this.waterfall.finish();
        }
    }
}
