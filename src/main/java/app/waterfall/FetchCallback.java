/*
 * Listens on a network adapter's fetch future and turns its outcome into the entry's result, then
 * reports analytics. A returned FetchResult is applied as is. A null result becomes
 * FetchResult.TIMEOUT when the throwable's cause is a TimeoutException, and otherwise UNKNOWN,
 * carrying the throwable's message when there is one. Latency is measured from
 * NetworkEntry.requestTime, which Waterfall.fetch sets just before starting the fetch.
 */
package app.waterfall;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchResult;

import app.mediation.analytics.AnalyticsEvent;
import app.mediation.analytics.AnalyticsModule;

import java.util.concurrent.TimeoutException;

public class FetchCallback implements SettableFuture.Listener {
    public final NetworkEntry networkEntry;
    public final Waterfall waterfall;

    public FetchCallback(Waterfall waterfall, NetworkEntry networkEntry) {
        this.waterfall = waterfall;
        this.networkEntry = networkEntry;
    }

    @Override
    public void onComplete(Object result, Throwable throwable) {
        FetchResult fetchResult = (FetchResult) result;
        // Latency is computed before any branch so every path reports the same elapsed time.
        // Analytics are sent whether or not applyResult accepted the result.
        long latency = System.currentTimeMillis() - this.networkEntry.requestTime;
        if (fetchResult != null) {
            this.networkEntry.applyResult(fetchResult);
            // A fill sends event 2230 with the latency and returns, so trackNetworkLatency is
            // reached only for failures.
            if (fetchResult.isSuccess()) {
                AnalyticsModule analyticsModule = this.waterfall.analyticsModule;
                AnalyticsEvent event = analyticsModule.applyInstanceParams(analyticsModule.eventFactory.createEvent(2230), this.networkEntry);
                event.adRequestParams = analyticsModule.createAdRequestParams(this.waterfall.mediationRequest);
                event.customParams.put("latency", latency);
                analyticsModule.eventSender.send(event);
                return;
            }
            this.waterfall.analyticsModule.trackNetworkLatency(this.waterfall.mediationRequest, this.networkEntry, latency);
        } else if (throwable == null || !(throwable.getCause() instanceof TimeoutException)) {
            if (throwable != null) {
                this.networkEntry.applyResult(new FetchResult(RequestFailure.UNKNOWN, throwable.getMessage()));
                this.waterfall.analyticsModule.trackNetworkLatency(this.waterfall.mediationRequest, this.networkEntry, latency);
                return;
            }
            this.networkEntry.applyResult(new FetchResult(RequestFailure.UNKNOWN, "Unknown error occurred"));
            this.waterfall.analyticsModule.trackNetworkLatency(this.waterfall.mediationRequest, this.networkEntry, latency);
        } else {
            // Timeouts are applied here without latency tracking; Waterfall.finish sends the
            // latency for entries that are still at TIMEOUT.
            this.networkEntry.applyResult(FetchResult.TIMEOUT);
        }
    }
}
