/*
 * Listens for the result of an ad display and follows up on it. When the result is true, it starts
 * a retried endpoint request and counts the ad type. It then sets whether impressions are still
 * due to be reported on the submitted request and, for banner refreshes, sends an analytics event
 * with the refresh interval. Otherwise, when auto-requesting is enabled for the ad type, it evicts
 * fills that are not ready and submits a new request built from the submitted one.
 * WaterfallCallback creates it and adds it to the displayed listener of the ad it shows.
 */
package app.mediation;

import app.mediation.analytics.AnalyticsEvent;
import app.mediation.analytics.AnalyticsModule;
import app.mediation.endpoint.EndpointRequestTask;
import app.util.RetryExecutor;
import app.util.SdkUtils;
import app.waterfall.MediateResponseParser;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@SuppressWarnings({"WeakerAccess", "RedundantSuppression"})
public class FillResultHandler implements SettableFuture.Listener {

    // Callback that created this handler; supplies the manager, ad type and waterfall index that
    // onComplete reads.
    public final WaterfallCallback waterfall;

    // Winning network result; its network's instance id keys the impression lookup, and the
    // network itself fills the analytics instance params.
    public final NetworkResult networkResult;

    public final MediateResponseParser parser;

    // Request that was shown; its pending-impressions flag is updated here, and it is the source
    // of the follow-up auto request.
    public final MediationRequest submittedRequest;

    public FillResultHandler(final WaterfallCallback waterfallCallback,
                             final NetworkResult networkResult,
                             final MediationRequest submittedRequest,
                             final MediateResponseParser parser) {
        this.waterfall = waterfallCallback;
        this.networkResult = networkResult;
        this.submittedRequest = submittedRequest;
        this.parser = parser;
    }

    @Override
    public void onComplete(final Object result, final Throwable throwable) {
        // The result is cast to Boolean, so a non-Boolean value throws ClassCastException, while
        // null passes the cast and takes the not-shown branch.
        final Boolean adShown = (Boolean) result;
        if (adShown == Boolean.TRUE) {
            // Run the endpoint request task, retrying with exponential backoff
            final MediateEndpointRequester mediateEndpointRequester = waterfall.manager.mediateEndpointRequester;
            // The retry is scheduled with backoff arguments 2.0 and 4 seconds on the endpoint
            // requester's own executor service.
            new RetryExecutor(
                    new EndpointRequestTask(mediateEndpointRequester),
                    new RetryExecutor.Backoff(2.0, 4L, TimeUnit.SECONDS),
                    mediateEndpointRequester.executorService).start();

            waterfall.manager.adTypeOrdinalTracker
                    .increment(waterfall.adType);

            final long events =
                    waterfall.manager.mediateEndpointRequester.impressionsStore.getImpressionsDueToBeReported(
                            waterfall.index,
                            networkResult.getNetwork().instanceId,
                            waterfall.adType);

            // Only a positive count sets the flag; a count of zero clears it.
            submittedRequest.hasPendingImpressions.set(events > 0);

            // Only banner refreshes are reported here; a first banner load or any other ad type
            // sends no event.
            if (submittedRequest.isRefresh && Constants.AdType.BANNER == waterfall.adType) {
                final AnalyticsModule analytics = AnalyticsModule.getInstance();
                final AnalyticsEvent event = analytics.eventFactory.createEvent(2420);
                event.adRequestParams = analytics.createAdRequestParams(submittedRequest);
                event.instance = analytics.toInstanceParams(networkResult.getNetwork());
                event.customParams.put("refresh_interval", submittedRequest.refreshInterval);
                analytics.eventSender.send(event);
            }
        } else {
            // Ad was not shown: report invalidated fills and request again
            if (SdkUtils.isAutoRequestingEnabled(waterfall.manager.adsConfig, waterfall.adType)) {
                try {
                    // A reporting failure is only logged, so the new request below is still
                    // submitted.
                    parser.evictUnreadyFills(waterfall.adType, waterfall.manager.adLifecycleEventStream);
                } catch (ExecutionException | InterruptedException e) {
                    Logger.error("Could not report invalidated fills", e);
                }
                // The new request is built from the submitted one rather than reusing it, and it
                // is flagged as an auto request before submission.
                final MediationRequest request = new MediationRequest(submittedRequest);
                request.isAutoRequest = true;
                waterfall.manager.submitRequest(request);
            }
        }
    }
}
