/*
 * Receives the outcome of a mediation waterfall for one ad type and index, and turns it into
 * display, lifecycle and analytics events. On an exception it publishes a request-error lifecycle
 * event and tracks a fill without a result. On a fill it asks the winning adapter to show the ad
 * and links the adapter's display, click, close, reward and displayed signals with the request. It
 * then publishes the lifecycle event and attaches a FillResultHandler, a show timeout handler and,
 * when auto-requesting is on, a close handler. Without a fill it sends a no-fill display error,
 * unless the request suppresses such events.
 */
package app.mediation;

import app.base.async.DisplayListeners;
import app.base.async.ListenableTask;
import app.base.stream.EventStreamListener;
import app.mediation.analytics.AnalyticsEvent;
import app.mediation.analytics.AnalyticsModule;
import app.mediation.lifecycle.AdEventDispatcher;
import app.util.SdkUtils;
import app.waterfall.MediateResponseParser;
import app.waterfall.WaterfallResult;

import android.util.Pair;

import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

@SuppressWarnings("WeakerAccess")
public class WaterfallCallback extends DisplayListeners.AsyncRequest {

    /**
     * Shared manager whose event stream, executor service and ads config are used here and by the
     * handlers given this callback.
     */
    public final MediationManager manager;
    public final MediationConfig config;

    public final Constants.AdType adType;
    /**
     * Paired with adType as the key of the parser's pending result, and sent in lifecycle and fill
     * events.
     */
    public final int index;
    public final long requestTime;
    public final RewardedOptions rewardedOptions;

    public WaterfallCallback(final MediationManager manager,
                             final ListenableTask task,
                             final MediationConfig config,
                             final Constants.AdType adType,
                             final int index,
                             final long requestTime,
                             @Nullable final RewardedOptions rewardedOptions) {
        super(task);
        this.manager = manager;
        this.config = config;
        this.adType = adType;
        this.index = index;
        this.requestTime = requestTime;
        // May be null; the request then keeps its own rewarded options.
        this.rewardedOptions = rewardedOptions;
    }

    @Override
    public void onMediationComplete(Object arguments, Exception exception) {
        // cast to WaterfallResult
        WaterfallResult waterfallResult = (WaterfallResult) arguments;

        final MediateResponseParser parser = config.getMediateResponseParser();

        if (exception != null) {
            Logger.error("MediationManager - Mediation Failed", exception);
            final AdEventDispatcher.LifecycleEvent adLifecycleEvent = new AdEventDispatcher.LifecycleEvent(
                    adType,
                    index,
                    new DisplayResult(new DisplayResult.Error(
                            DisplayResult.ErrorType.REQUEST_ERROR,
                            exception.getMessage(),
                            RequestFailure.UNKNOWN))
            );
            manager.adLifecycleEventStream.eventStream.sendEvent(adLifecycleEvent);

            // The fill is tracked with a null result, so trackFill builds request params from only
            // the ad type and index.
            AnalyticsModule.getInstance().trackFill(adType, index, null);

            return;
        }

        // The end time written to the result is the time the waterfall's result arrives here.
        waterfallResult.endTime = System.currentTimeMillis();
        final Pair<Constants.AdType, Integer> lock = Pair.create(adType, index);
        // android.util.Pair compares by its elements, so a new pair built from the same ad type
        // and index matches the stored key.
        parser.pendingResults.remove(lock);

        Logger.info("MediationManager - got waterfall result");

        final MediationRequest request = waterfallResult.request;

        // Options given to this callback replace the request's own before show reads the request.
        if (rewardedOptions != null) {
            request.rewardedOptions = rewardedOptions;
        }

        // Banner fills are not tracked here.
        if (adType != Constants.AdType.BANNER) {
            AnalyticsModule.getInstance().trackFill(adType, index, waterfallResult);
        }

        // only if there is a fill initiate a real download attempt
        if (waterfallResult.hasFill()) {
            Logger.info("MediationManager - waterfall has a fill");

            final NetworkResult winningResult = waterfallResult.fillResult;
            Logger.info(String.format("Winner - Network: %s", winningResult.getNetworkAdapter().getMarketingName()));

            // Call network adapter .show to display the ad and assign the event stream dispatch
            Logger.info("MediationManager - calling network show on adapter: " + winningResult.getNetworkAdapter());

            // track waterfall winner before show
            if (request.adType != Constants.AdType.BANNER) {
                // The winner event is sent before show, only when the request's ad type is not a
                // banner; because the result has a fill, it carries the winning network's instance
                // params.
                final AnalyticsModule analytics = AnalyticsModule.getInstance();
                final AnalyticsEvent winnerEvent =
                        analytics.applyWaterfallParams(analytics.eventFactory.createEvent(2301), waterfallResult);
                analytics.eventSender.send(winnerEvent);
            }

            // The returned AdDisplay is then wired to the request. Display and click events are
            // forwarded into the request's streams, and the close and reward listeners are linked
            // from the adapter to the request. The displayed listener is linked with its arguments
            // in the reverse order. All these forwards run on the request's executor service.
            // After that the lifecycle event is published, a FillResultHandler is chained on the
            // adapter's displayed listener, and a DisplayTimeoutHandler waits on display failures
            // with a timeout of request.showTimeout milliseconds.
            final AdDisplay networkShowResult = winningResult.getNetworkAdapter().show(
                    request,
                    waterfallResult,
                    winningResult.getDisplayOptions()
            );

            // Glue the winner result to the displayed ad callbacks

            // --- DisplayResult stream
            networkShowResult.displayEventStream.addListener(
                    new EventStreamListener(request.displayEventStream),
                    request.executorService
            );

            // --- ClickResult stream
            networkShowResult.clickEventStream.addListener(
                    new EventStreamListener(request.clickEventStream),
                    request.executorService
            );

            // --- Link close listener
            DisplayListeners.link(networkShowResult.closeListener, request.closeListener, request.executorService);

            // --- Link reward listener
            DisplayListeners.link(networkShowResult.rewardListener, request.rewardListener, request.executorService);

            // --- Link displayed listener
            DisplayListeners.link(request.adDisplayedListener, networkShowResult.adDisplayedListener, request.executorService);

            // Get the event bus reporting
            final AdEventDispatcher.LifecycleEvent adLifecycleEvent = new AdEventDispatcher.LifecycleEvent(
                    waterfallResult,
                    networkShowResult,
                    request);

            // Publish the Ad lifecycle event
            manager.adLifecycleEventStream.eventStream.sendEvent(adLifecycleEvent);

            // Chain a fill result handler to follow up on the displayed Ad flow
            networkShowResult.adDisplayedListener.addListener(
                    new FillResultHandler(
                            this,
                            winningResult,
                            request,
                            parser
                    ),
                    manager.executorService);

            // Set a Show timeout
            DisplayListeners.withTimeout(
                    networkShowResult.displayEventStream.failures,
                    manager.executorService,
                    request.showTimeout,
                    TimeUnit.MILLISECONDS).addListener(
                    new DisplayTimeoutHandler(
                            this,
                            networkShowResult),
                    manager.executorService);

            // Report the fills invalidated by this show
            try {
                // Eviction runs after the show call and the wiring; a failure is only logged, so
                // the close handler below is still registered.
                parser.evictUnreadyFills(this.adType, manager.adLifecycleEventStream);
            } catch (ExecutionException | InterruptedException e) {
                Logger.error("Could not report invalidated fills", e);
            }

            // The close handler is added only when auto-requesting is enabled for this ad type; it
            // gets this callback and the request.
            if (SdkUtils.isAutoRequestingEnabled(manager.adsConfig, this.adType)) {
                // follow up once the ad is closed
                networkShowResult.closeListener.listeners.add(
                        new CloseListenerHandler(
                                this,
                                request
                        ),
                        manager.executorService);
            }
        } else {
            //waterfallResult has no fill
            if (!request.suppressNoFillEvents) {
                // The no-fill error goes to the request's display stream whenever no-fill events
                // are not suppressed.
                final DisplayResult displayResult = new DisplayResult(new DisplayResult.Error(
                        DisplayResult.ErrorType.REQUEST_ERROR,
                        "No fill for this request",
                        RequestFailure.NO_FILL
                ));
                request.displayEventStream.sendEvent(displayResult);

                // The lifecycle event is skipped only for banner refreshes; for example, a
                // refreshed banner sends just the display error, while a first banner load or a
                // refresh of any other ad type sends both.
                if (!request.isRefresh || this.adType != Constants.AdType.BANNER) {
                    // No display event, return error
                    final AdEventDispatcher.LifecycleEvent adLifecycleEvent = new AdEventDispatcher.LifecycleEvent(
                            this.adType,
                            this.index,
                            displayResult
                    );

                    // Publish the Ad lifecycle event
                    manager.adLifecycleEventStream.eventStream.sendEvent(adLifecycleEvent);
                }
            }
        }
    }
}
