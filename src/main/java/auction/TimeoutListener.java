/*
 * Watches a future and acts only when it failed with a TimeoutException as the cause. It then
 * fails the agent's auction result with that exception and tracks the waterfall in analytics;
 * other outcomes are ignored.
 */
package auction;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Logger;

import java.util.concurrent.TimeoutException;

import app.mediation.analytics.AnalyticsModule;
import app.waterfall.WaterfallResult;

/**
 * When the auction's time budget runs out before a result, the auction fails with a
 * TimeoutException.
 */
public class TimeoutListener implements SettableFuture.Listener {
    public final AuctionAgent agent;
    public final WaterfallResult waterfallResult;

    public TimeoutListener(AuctionAgent agent, WaterfallResult waterfallResult) {
        this.agent = agent;
        this.waterfallResult = waterfallResult;
    }

    @Override
    public void onComplete(Object result, Throwable t) {
        // Listeners receive the set exception as getCause, so the check reads the cause and not t
        // itself.
        if (t != null && t.getCause() instanceof TimeoutException) {
            Logger.debug(this.agent.logger.log("Auction timed out for " + this.waterfallResult.getAdType()));
            // setException returns true only for the first completion, so the waterfall is not
            // tracked when the auction result had already completed.
            if (this.agent.auctionResult.setException(t.getCause())) {
                AnalyticsModule.getInstance().trackWaterfall(this.waterfallResult);
            }
        }
    }
}
