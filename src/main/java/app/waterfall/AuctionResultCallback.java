/*
 * Completes a waterfall's future once the auction started by WaterfallResultCallback finishes. A
 * successful auction fill replaces the mediation fill. On an error or a failed fetch, the
 * placement's mediationFallback flag decides whether the earlier mediation fill is kept or
 * cleared. On every path the shared WaterfallResult is set on the future once per call, and the
 * caller's linked future then receives it.
 */
package app.waterfall;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.NetworkResult;

import app.mediation.analytics.AnalyticsEvent;
import app.mediation.analytics.AnalyticsModule;
import auction.AuctionAgent;

public class AuctionResultCallback implements SettableFuture.Listener {
    public final AuctionAgent agent;
    public final WaterfallResult result;
    public final SettableFuture future;
    public final Placement placement;

    public AuctionResultCallback(MediateResponseParser parser, AuctionAgent auctionAgent, WaterfallResult waterfallResult, SettableFuture future, Placement placement) {
        this.agent = auctionAgent;
        this.result = waterfallResult;
        this.future = future;
        this.placement = placement;
    }

    @Override
    public void onComplete(Object obj, Throwable th) {
        NetworkResult networkResult = (NetworkResult)obj;
        WaterfallResult waterfallResult = this.result;
        // Overwrites the start time that WaterfallResultCallback set for mediation with the
        // auction's, so a later "age" for this result is measured from the auction start.
        waterfallResult.startTime = this.agent.startTimeMillis;
        if (networkResult != null) {
            // Only a successful fetch wins; a non-null result whose fetch failed falls through to
            // the same fallback handling as an exception or null result.
            if (networkResult.getFetchResult().isSuccess()) {
                Logger.debug("MediateResponseParser - Auction succeeded - " + networkResult);
                waterfallResult.fillResult = networkResult;
                this.future.set(waterfallResult);
                return;
            }
            Logger.info("MediateResponseParser - Auction did not succeed - Error when loading ad from exchange or PMN.");
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append("MediateResponseParser - Auction failed - ");
            sb.append(th != null ? th.getLocalizedMessage() : "Unknown error");
            Logger.debug(sb.toString());
        }
        Logger.info("MediateResponseParser - Auction - " + (this.placement.mediationFallback ? "Falling back to mediation winner." : "No winner (fallback disabled)."));
        boolean hasFill = waterfallResult.hasFill();
        if (this.placement.mediationFallback) {
            if (hasFill) {
                Logger.info("MediateResponseParser - Auction - Falling back to mediation winner");
                AnalyticsModule analytics = AnalyticsModule.getInstance();
                // Event 2250 is built from the result while it still holds the mediation fill, and
                // it is sent only when fallback is on and that fill exists.
                AnalyticsEvent event = analytics.applyWaterfallParams(analytics.eventFactory.createEvent(2250), waterfallResult);
                analytics.eventSender.send(event);
            } else {
                Logger.info("MediateResponseParser - Auction - 'mediation_fallback' flag is true but there is no TMN fill to fall back to");
            }
        } else {
            StringBuilder sb2 = new StringBuilder();
            sb2.append("MediateResponseParser - Auction - 'mediation_fallback' flag is false: ");
            sb2.append(hasFill ? "discarding TMN fill" : "no TMN fill to be discarded");
            Logger.info(sb2.toString());
            // With fallback disabled the mediation fill is dropped, so the future's result carries
            // no fillResult even if a network won the waterfall.
            waterfallResult.fillResult = null;
        }
        this.future.set(waterfallResult);
    }
}
