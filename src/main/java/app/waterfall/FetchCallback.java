package app.waterfall;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.mediation.request.MediationRequest;

import app.mediation.analytics.AnalyticsEvent;
import app.mediation.analytics.AnalyticsModule;

import java.util.concurrent.TimeoutException;

/**
 * Turns the adapter's future outcome into a FetchResult on the entry and reports latency.
 */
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
        // Latency is measured from requestTime, which fetch() sets just before calling the
        // adapter.
        long currentTimeMillis = System.currentTimeMillis() - this.networkEntry.requestTime;
        if (fetchResult != null) {
            this.networkEntry.applyResult(fetchResult);
            if (fetchResult.isSuccess()) {
                Waterfall waterfall = this.waterfall;
                AnalyticsModule analyticsModule = waterfall.analyticsModule;
                MediationRequest mediationRequest = waterfall.mediationRequest;
                NetworkEntry networkEntry = this.networkEntry;
                AnalyticsEvent applyInstanceParams = analyticsModule.applyInstanceParams(analyticsModule.eventFactory.createEvent(2230), networkEntry);
                applyInstanceParams.adRequestParams = analyticsModule.createAdRequestParams(mediationRequest);
                applyInstanceParams.customParams.put("latency", currentTimeMillis);
                analyticsModule.eventSender.send(applyInstanceParams);
                return;
            }
            Waterfall waterfall = this.waterfall;
            waterfall.analyticsModule.trackNetworkLatency(waterfall.mediationRequest, this.networkEntry, currentTimeMillis);
        } else if (throwable == null || !(throwable.getCause() instanceof TimeoutException)) {
            if (throwable != null) {
                this.networkEntry.applyResult(new FetchResult(RequestFailure.UNKNOWN, throwable.getMessage()));
                Waterfall waterfall = this.waterfall;
                waterfall.analyticsModule.trackNetworkLatency(waterfall.mediationRequest, this.networkEntry, currentTimeMillis);
                return;
            }
            this.networkEntry.applyResult(new FetchResult(RequestFailure.UNKNOWN, "Unknown error occurred"));
            Waterfall waterfall = this.waterfall;
            waterfall.analyticsModule.trackNetworkLatency(waterfall.mediationRequest, this.networkEntry, currentTimeMillis);
        } else {
            // No latency is tracked here; finish() reports it for entries that are still TIMEOUT.
            this.networkEntry.applyResult(FetchResult.TIMEOUT);
        }
    }
}
