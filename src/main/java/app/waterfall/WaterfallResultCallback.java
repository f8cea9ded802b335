/*
 * Runs when a placement's waterfall evaluation finishes and turns its network results into the
 * WaterfallResult delivered through the caller's future. It records every network result and keeps
 * a winner as the mediation fill. It then completes an inner future directly, or, when the primary
 * ad unit has an exchange URL, starts an AuctionAgent whose AuctionResultCallback completes that
 * future. The caller's future is stored in the parser's pendingResults under (ad type, request
 * count) before the inner future is linked to it. A null result list instead completes the
 * caller's future with an empty WaterfallResult.
 */
package app.waterfall;

import android.text.TextUtils;
import android.util.Pair;

import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.List;
import java.util.concurrent.Future;

import app.mediation.analytics.AnalyticsEvent;
import app.mediation.analytics.AnalyticsModule;
import app.base.async.DisplayListeners;
import auction.AuctionAgent;
import app.util.SdkUtils;

public class WaterfallResultCallback implements SettableFuture.Listener {
    public final MediateResponseParser mediationConfig;
    public final FetchLoadOption fetchOption;
    public final Waterfall waterfall;
    public final Placement placement;
    public final PauseSignal pauseSignal;
    public final SettableFuture future;
    public final Constants.AdType adType;
    /**
     * Second half of the pendingResults key; a later callback with the same ad type and count
     * replaces this entry.
     */
    public final int requestCount;
    public final MediationRequest request;

    public WaterfallResultCallback(MediateResponseParser mediationConfig, FetchLoadOption fetchOption, Waterfall waterfall, Placement placement, PauseSignal pauseSignal, SettableFuture fetchFuture, Constants.AdType adType, int requestCount, MediationRequest request) {
        this.mediationConfig = mediationConfig;
        this.fetchOption = fetchOption;
        this.waterfall = waterfall;
        this.placement = placement;
        this.pauseSignal = pauseSignal;
        this.future = fetchFuture;
        this.adType = adType;
        this.requestCount = requestCount;
        this.request = request;
    }

    @Override
    public void onComplete(Object obj, Throwable th) {
        List<NetworkResult> list = (List<NetworkResult>) obj;
        if (list != null) {
            // Inner future that either the direct path or AuctionResultCallback completes; the
            // caller's future is linked to it only at the end of this branch.
            SettableFuture<WaterfallResult> future = SettableFuture.create();
            WaterfallResult mediationResult = new WaterfallResult(this.placement, this.waterfall.mediationRequest);
            // Start time for this result's "age" if a later request replaces it;
            // AuctionResultCallback overwrites it with the auction's start time.
            mediationResult.startTime = System.currentTimeMillis();
            // The first winning network becomes the mediation fill
            for (NetworkResult networkResult : list) {
                mediationResult.networkResults.add(networkResult);
                if (networkResult.isWinner() && mediationResult.lastResult == null) {
                    mediationResult.lastResult = networkResult;
                    mediationResult.fillResult = networkResult;
                }
            }
            AdUnit adUnit = this.placement.getPrimaryAdUnit();
            // A null or empty exchange URL skips the auction; this includes AdUnit.EMPTY for a
            // placement without ad units.
            if (TextUtils.isEmpty(adUnit.exchangeUrl)) {
                Logger.debug("MediateResponseParser - Cannot run auction - returning mediation result right away");
                future.set(mediationResult);
            } else {
                AuctionAgent auctionAgent = new AuctionAgent(false, this.fetchOption, this.waterfall, this.placement, adUnit, this.mediationConfig.exchangeData, this.mediationConfig.adapterPool, this.pauseSignal, this.mediationConfig.executor, this.mediationConfig.contextReference, new SdkUtils.AuctionOptions());
                Logger.debug("MediateResponseParser - AuctionAgent created (" + auctionAgent + ") for placement - " + this.placement.name + "(id: " + this.placement.id + ")");
                // AuctionResultCallback's onComplete runs on the parser's executor and sets the
                // inner future once.
                auctionAgent.start(mediationResult).addListener(new AuctionResultCallback(this.mediationConfig, auctionAgent, mediationResult, future, this.placement), this.mediationConfig.executor);
            }
            Logger.debug(this.mediationConfig.buildDebugReport(this.placement, this.waterfall));
            // put returns the entry being replaced. A replaced entry is reported only if it is
            // already done and holds a fill, with age = now minus its startTime; e.g. startTime
            // 10,000 and now 25,000 give age 15,000. Errors while reading it are logged and the
            // flow goes on.
            Future<WaterfallResult> previousWaterfall = this.mediationConfig.pendingResults.put(Pair.create(this.adType, this.requestCount), this.future);
            if (previousWaterfall != null && previousWaterfall.isDone()) {
                try {
                    WaterfallResult waterfallResult = previousWaterfall.get();
                    if (waterfallResult.hasFill()) {
                        AnalyticsModule analytics = AnalyticsModule.getInstance();
                        long age = System.currentTimeMillis() - waterfallResult.startTime;
                        AnalyticsEvent event = analytics.applyWaterfallParams(analytics.eventFactory.createEvent(2210), waterfallResult);
                        event.customParams.put("age", age);
                        analytics.eventSender.send(event);
                    }
                } catch (Exception e) {
                    Logger.error("Unexpected problem happened", e);
                }
            }
            // Links the inner future to the caller's future on the executor, so the caller sees
            // either path's result; only once the future is kept, so that a caller that shows on
            // its result finds it.
            DisplayListeners.link(future, this.future, this.mediationConfig.executor);
        } else {
            Logger.error("MediateResponseParser - Error while evaluating the networks within the waterfall", th);
            // On failure the empty result uses this callback's request rather than the waterfall's
            // mediationRequest; no auction runs and nothing is added to pendingResults.
            WaterfallResult emptyWaterfallResult = new WaterfallResult(this.placement, this.request);
            this.future.set(emptyWaterfallResult);
        }
    }
}
