/*
 * Drives ad requests for placements. submitRequest waits for the mediation config to load, then
 * startWaterfall picks a fetch option, splits the primary ad unit's networks into waterfall
 * entries and bidder backups, builds a Waterfall, schedules its auction timeout and starts
 * fetching; a WaterfallResultCallback receives the waterfall's result along with the caller's
 * future. show later looks up the placement's pending result, links it to a new WaterfallCallback
 * and, on a fill, tracks the display so a successful one records an impression. Every listener
 * here runs on the shared scheduled executor.
 */
package com.fyber.fairbid.mediation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.config.MediationConfig;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.base.async.DisplayListeners;
import app.base.async.ListenableTask;
import app.base.stream.EventStream;
import app.mediation.WaterfallCallback;
import app.mediation.lifecycle.AdEventDispatcher;
import app.waterfall.AdUnit;
import app.waterfall.AuctionTimeoutTask;
import app.waterfall.FetchLoadOption;
import app.waterfall.MediateResponseParser;
import app.waterfall.Placement;
import app.waterfall.Waterfall;
import app.waterfall.WaterfallResult;
import app.waterfall.WaterfallResultCallback;
import app.waterfall.services.MediationServices;

/**
 * Requests ads for placements through their waterfall and auction, and shows the results.
 */
public class MediationManager {
    /**
     * This class never assigns it, so getInstance returns null until a value is stored.
     */
    public static MediationManager instance;

    public final MediationConfig mediationConfig;
    public final MediateEndpointRequester mediateEndpointRequester;
    public final AdapterPool adapterPool;
    public final MediationServices services;
    public final ContextReference contextReference;
    public final FairBid.Config adsConfig;
    public final ScheduledExecutorService executorService;
    public final AdEventDispatcher adLifecycleEventStream = new AdEventDispatcher();
    /**
     * Counts ads per type; startWaterfall reads the current ordinal to pick a fetch option but
     * does not increment it.
     */
    public final AdTypeOrdinalTracker adTypeOrdinalTracker = new AdTypeOrdinalTracker();

    public MediationManager(MediationConfig mediationConfig, MediateEndpointRequester mediateEndpointRequester, AdapterPool adapterPool, MediationServices services, ContextReference contextReference, FairBid.Config adsConfig, ScheduledExecutorService executorService) {
        this.mediationConfig = mediationConfig;
        this.mediateEndpointRequester = mediateEndpointRequester;
        this.adapterPool = adapterPool;
        this.services = services;
        this.contextReference = contextReference;
        this.adsConfig = adsConfig;
        this.executorService = executorService;
    }

    public static MediationManager getInstance() {
        return instance;
    }

    /**
     * Runs the placement's waterfall once the config is there; the returned future completes with
     * the result that is then kept for the placement's show.
     */
    public SettableFuture<WaterfallResult> submitRequest(@NonNull final MediationRequest request) {
        final SettableFuture<WaterfallResult> future = SettableFuture.create();
        // The waterfall starts on the executor only once the config's loaded future completes; its
        // value is cast to the parser, and the throwable argument is not consulted.
        this.mediationConfig.loaded.addListener(new SettableFuture.Listener() {
            @Override
            public void onComplete(Object parser, Throwable t) {
                startWaterfall((MediateResponseParser) parser, request, future);
            }
        }, this.executorService);
        return future;
    }

    void startWaterfall(MediateResponseParser parser, MediationRequest request, SettableFuture<WaterfallResult> future) {
        Placement placement = parser.getPlacement(request.placementId);
        // DEFAULT stays unless an option matches; options are tried in list order, the first match
        // wins, and a null list in a matcher matches anything. Example: for BANNER at ordinal 3, a
        // matcher with adTypes [BANNER] and null ordinals matches, while one with ordinals [1, 2]
        // does not.
        FetchLoadOption fetchOption = FetchLoadOption.DEFAULT;
        // Stays 1 until the tracker's count for this ad type is incremented.
        int ordinal = this.adTypeOrdinalTracker.get(request.adType);
        for (FetchLoadOption option : parser.fetchOptions) {
            FetchLoadOption.Matcher matcher = option.matcher;
            if ((matcher.adTypes == null || matcher.adTypes.contains(request.adType)) && (matcher.ordinals == null || matcher.ordinals.contains(ordinal))) {
                fetchOption = option;
                break;
            }
        }
        List<NetworkModel> entries = new ArrayList<>();
        List<NetworkModel> backups = new ArrayList<>();
        AdUnit adUnit = placement.getPrimaryAdUnit();
        // Non-bidders become the ordered waterfall entries; bidders are kept as backups only when
        // parser.isPmnEnabled accepts them, and are dropped otherwise.
        for (NetworkModel model : adUnit.waterfall) {
            if (!model.isBidder()) {
                entries.add(model);
            } else if (parser.isPmnEnabled(model)) {
                backups.add(model);
            }
        }
        Waterfall.Builder builder = new Waterfall.Builder(placement, this.adapterPool, this.services);
        builder.networkModels = entries;
        builder.backupModels = backups;
        builder.auctionTimeout = fetchOption.ttaSeconds;
        builder.executor = this.executorService;
        builder.mediationRequest = request;
        Waterfall waterfall = new Waterfall(builder);
        // Scheduled before any fetch, to fire ttaSeconds later; the same value is the builder's
        // auctionTimeout, e.g. 5 gives a 5-second auction.
        this.executorService.schedule(new AuctionTimeoutTask(waterfall, fetchOption.ttaSeconds), fetchOption.ttaSeconds, TimeUnit.SECONDS);
        // Attached before any fetch starts, so it is in place before the waterfall can produce a
        // result.
        waterfall.resultFuture.addListener(new WaterfallResultCallback(parser, fetchOption, waterfall, placement, this.contextReference.pauseSignal, future, request.adType, request.placementId, request), this.executorService);
        // With no entries the waterfall finishes at once instead of fetching, as for a primary ad
        // unit that holds only bidders.
        if (waterfall.entryIterator.hasNext()) {
            waterfall.fetch(waterfall.entryIterator.next());
        } else {
            waterfall.finish();
        }
    }

    /**
     * Shows the placement's pending result once it completes; null when it was never requested.
     */
    @Nullable
    public WaterfallCallback show(@NonNull Constants.AdType adType, int placementId, @Nullable RewardedOptions rewardedOptions) {
        // Without a loaded parser nothing is pending, so show returns null as it does for an
        // unrequested placement.
        MediateResponseParser parser = this.mediationConfig.getMediateResponseParser();
        SettableFuture<WaterfallResult> pending = parser == null ? null : parser.getPendingResult(placementId, adType);
        if (pending == null) {
            Logger.info("MediationManager - nothing was requested for placement " + placementId);
            return null;
        }
        // This listener only tracks display; the WaterfallCallback gets the result through the
        // linked future.
        pending.addListener(new SettableFuture.Listener() {
            @Override
            public void onComplete(Object result, Throwable t) {
                WaterfallResult waterfallResult = (WaterfallResult) result;
                // A null result or one without a fill tracks nothing.
                if (waterfallResult != null && waterfallResult.hasFill()) {
                    trackDisplay(waterfallResult);
                }
            }
        }, this.executorService);
        // The callback listens from its constructor on, so the result reaches it only once it is
        // built.
        SettableFuture<WaterfallResult> result = SettableFuture.create();
        WaterfallCallback callback = new WaterfallCallback(this, new ListenableTask(result, this.executorService), this.mediationConfig, adType, placementId, System.currentTimeMillis(), rewardedOptions);
        DisplayListeners.link(pending, result, this.executorService);
        return callback;
    }

    /**
     * The first display result of the request: a success records the impression; either completes
     * adDisplayedListener.
     */
    void trackDisplay(final WaterfallResult waterfallResult) {
        final MediationRequest request = waterfallResult.request;
        // Any event after adDisplayedListener is done is ignored, so a second successful display
        // cannot record a second impression.
        request.displayEventStream.addListener(new EventStream.EventListener<DisplayResult>() {
            @Override
            public void onEvent(DisplayResult displayResult) {
                if (request.adDisplayedListener.isDone()) {
                    return;
                }
                if (displayResult.isSuccess()) {
                    // The impression goes to the network of the filled result, keyed by placement
                    // ID and ad type.
                    services.recordImpression(request.placementId, waterfallResult.fillResult.getNetwork(), request.adType);
                }
                // True only for a successful display; any failed display sets false.
                request.adDisplayedListener.set(displayResult.isSuccess());
            }
        }, this.executorService);
    }

    /**
     * The ordinal of the next ad of each ad type, from 1.
     */
    public static class AdTypeOrdinalTracker {
        /**
         * EnumMap keyed by ad type; a type with no entry counts as 1.
         */
        private final Map<Constants.AdType, Integer> ordinals = new EnumMap<>(Constants.AdType.class);

        public synchronized int get(Constants.AdType adType) {
            Integer ordinal = this.ordinals.get(adType);
            return ordinal == null ? 1 : ordinal;
        }

        /**
         * Reads the current value through get, so the first increment of a type stores 2; both
         * methods hold the tracker's lock, making the read and the write one step.
         */
        public synchronized void increment(Constants.AdType adType) {
            this.ordinals.put(adType, get(adType) + 1);
        }
    }
}
