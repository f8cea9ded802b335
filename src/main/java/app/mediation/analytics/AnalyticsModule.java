/*
 * Builds analytics events for mediation requests, waterfalls, fills and network errors and sends
 * them, using a process-wide instance. Each track method gets a fresh event from the factory and
 * fills ad request and instance params through the apply helpers. It then adds custom values such
 * as latency or error text and hands the event to the sender. setInstance must run before
 * getInstance, which throws until then.
 */
package app.mediation.analytics;

import app.mediation.analytics.params.AdRequestParams;
import app.mediation.analytics.params.InstanceParams;
import app.mediation.analytics.sender.EventSender;
import app.util.SdkUtils;
import app.waterfall.NetworkEntry;
import app.waterfall.WaterfallResult;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;

public class AnalyticsModule {

    public final AnalyticsEvent.EventFactory eventFactory;

    public final SdkUtils.AuctionOptions sdkInfo;

    public final EventSender eventSender;

    public final ContextHolder contextHolder;

    /**
     * Global instance, set and read by the synchronized accessors; it may be reset to null.
     */
    @Nullable
    public static AnalyticsModule instance;

    /**
     * The global module holder.
     *
     * @return the analytics module.
     */
    public static synchronized AnalyticsModule getInstance() {
        // Throws instead of returning null, so callers such as WaterfallCallback fail as soon as
        // they run before setInstance.
        if (instance == null) {
            throw new NullPointerException("Analytics module was not initialized");
        }
        return instance;
    }

    /**
     * Set the global intance.
     *
     * @param instance an initialized module instance.
     */
    public static synchronized void setInstance(@Nullable AnalyticsModule instance) {
        AnalyticsModule.instance = instance;
    }

    public AnalyticsModule(AnalyticsEvent.EventFactory eventFactory, SdkUtils.AuctionOptions sdkInfo, EventSender eventSender, ContextHolder contextHolder) {
        this.eventFactory = eventFactory;
        this.sdkInfo = sdkInfo;
        this.eventSender = eventSender;
        this.contextHolder = contextHolder;
    }

    @NonNull
    public final AdRequestParams createAdRequestParams(@NonNull MediationRequest request) {
        // Arguments are request id, mediation session id, placement type derived from the ad type,
        // and placement id; trackFill's fallback uses the same order.
        return new AdRequestParams(
                request.requestId,
                request.mediationSessionId,
                AdRequestParams.PlacementType.fromAdType(request.adType),
                request.placementId);
    }

    @NonNull
    public final AnalyticsEvent applyInstanceParams(@NonNull AnalyticsEvent event, @NonNull NetworkEntry networkEntry) {
        event.instance = toInstanceParams(networkEntry.model);
        return event;
    }

    public void trackWaterfall(@NonNull WaterfallResult waterfallResult) {
        final AnalyticsEvent event = eventFactory.createEvent(2251);
        event.adRequestParams = createAdRequestParams(waterfallResult.request);
        // Without an instance, the instance section carries only the ad unit id.
        event.instance = new InstanceParams(waterfallResult.getAdUnitId());
        eventSender.send(event);
    }

    public void trackRequest(@NonNull MediationRequest request) {
        final AnalyticsEvent event = eventFactory.createEvent(2430);
        event.adRequestParams = createAdRequestParams(request);
        event.customParams.put("refresh_interval", request.refreshInterval);
        eventSender.send(event);
    }

    @NonNull
    public final AnalyticsEvent applyWaterfallParams(@NonNull AnalyticsEvent event, @NonNull WaterfallResult waterfallResult) {
        // Filled waterfalls report the winning network; unfilled ones only the ad unit id.
        event.adRequestParams = createAdRequestParams(waterfallResult.request);

        if (waterfallResult.hasFill())
            event.instance = toInstanceParams(waterfallResult.fillResult.getNetwork());
        else
            event.instance = new InstanceParams(waterfallResult.getAdUnitId());

        return event;
    }

    @NonNull
    public final AnalyticsEvent applyNetworkParams(@NonNull AnalyticsEvent event, @Nullable NetworkModel network, @NonNull WaterfallResult waterfallResult) {
        event.adRequestParams = createAdRequestParams(waterfallResult.request);

        // A null network falls back to params holding only the ad unit id, which trackError uses.
        if (network != null)
            event.instance = toInstanceParams(network);
        else
            event.instance = new InstanceParams(waterfallResult.getAdUnitId());

        return event;
    }

    @NonNull
    public final AnalyticsEvent applyAgeAndLatency(@NonNull AnalyticsEvent event, @NonNull WaterfallResult waterfallResult, long latency, long age) {
        // Waterfall params are applied first, then age and latency are added as custom params; for
        // a filled result the instance is the winning network.
        event = applyWaterfallParams(event, waterfallResult);

        event.customParams.put("age", age);
        event.customParams.put("latency", latency);

        return event;
    }

    @NonNull
    public final InstanceParams toInstanceParams(@NonNull NetworkModel network) {
        // Bidding networks get a _bidder suffix; for example, a network named net is reported as
        // net_bidder when it is a bidder and as net otherwise.
        return new InstanceParams(
                    network.instanceId,
                    String.format("%s%s", network.name, network.isBidder() ? "_bidder" : ""),
                    network.getPlacementId());
    }

    public void trackFill(@NonNull Constants.AdType adType, int index, @Nullable WaterfallResult waterfallResult) {
        final AnalyticsEvent event = eventFactory.createEvent(2300);

        // Without a result, the request and session ids are null and the waterfall index takes the
        // placement id slot.
        if (waterfallResult != null)
            event.adRequestParams = createAdRequestParams(waterfallResult.request);
        else
            event.adRequestParams = new AdRequestParams(
                    null,
                    null,
                    AdRequestParams.PlacementType.fromAdType(adType),
                    index);

        eventSender.send(event);
    }

    public void trackError(@NonNull WaterfallResult waterfallResult, @NonNull String error) {
        // No network is passed, so the instance section holds only the ad unit id.
        final AnalyticsEvent event = applyNetworkParams(eventFactory.createEvent(2261), null, waterfallResult);
        event.customParams.put("error_message", error);
        eventSender.send(event);
    }

    public void trackNetworkError(@NonNull NetworkModel network, @NonNull WaterfallResult waterfallResult, long latency, @NonNull String error) {
        final AnalyticsEvent event = applyNetworkParams(eventFactory.createEvent(2264), network, waterfallResult);
        event.customParams.put("latency", latency);
        event.customParams.put("error_message", error);
        eventSender.send(event);
    }

    public void trackNetworkLatency(@NonNull MediationRequest request, @NonNull NetworkEntry networkEntry, long latency) {
        // Instance params come from the network entry's model and request params from the request,
        // not from a waterfall result.
        final AnalyticsEvent event = applyInstanceParams(eventFactory.createEvent(2231), networkEntry);
        event.adRequestParams = createAdRequestParams(request);
        event.customParams.put("latency", latency);
        eventSender.send(event);
    }
}
