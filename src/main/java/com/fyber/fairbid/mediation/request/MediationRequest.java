/*
 * Describes one ad request for a placement and carries its state: a fresh random request id, a
 * session id kept by copies, settings, and the streams and futures that report display, click,
 * close, reward and the ad being displayed. The copy constructor keeps the session id and settings
 * but gets a new request id, new streams and futures and a fresh pending-impressions flag. That
 * way, outcomes of one request never complete another request's futures.
 */
package com.fyber.fairbid.mediation.request;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.rewarded.RewardedOptions;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.internal.Constants;

import java.util.UUID;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.atomic.AtomicBoolean;

import app.base.stream.EventStream;

/**
 * A request for an ad of a placement; its streams and listeners report what the shown ad does.
 */
public class MediationRequest {
    public static final long DEFAULT_SHOW_TIMEOUT_MILLIS = 10000;

    public final Constants.AdType adType;
    public final int placementId;
    /**
     * The field initializer runs in both constructors, so every copy gets a new request id.
     */
    public final String requestId = UUID.randomUUID().toString();
    public final String mediationSessionId;
    public boolean isAutoRequest;
    public boolean isRefresh;
    /**
     * -1 is the default when no interval is given; copies take the source's value.
     */
    public int refreshInterval = -1;
    public boolean suppressNoFillEvents;
    public long showTimeout = DEFAULT_SHOW_TIMEOUT_MILLIS;
    // banner value, handed to the banner fetch
    public Object bannerValue;
    public RewardedOptions rewardedOptions;
    /**
     * The flag is atomic so it can be changed across threads. It is not copied, so a copy starts
     * at false.
     */
    public final AtomicBoolean hasPendingImpressions = new AtomicBoolean(false);
    public ScheduledExecutorService executorService = ExecutorPool.getInstance();
    public final AdDisplay.DisplayEventStream displayEventStream = new AdDisplay.DisplayEventStream();
    public final EventStream<Boolean> clickEventStream = new EventStream<>();
    public final SettableFuture<Boolean> closeListener = SettableFuture.create();
    public final SettableFuture<Boolean> rewardListener = SettableFuture.create();
    public final SettableFuture<Boolean> adDisplayedListener = SettableFuture.create();

    public MediationRequest(@NonNull Constants.AdType adType, int placementId) {
        this.adType = adType;
        this.placementId = placementId;
        // A new session starts only here; the copy constructor reuses the source's session id.
        this.mediationSessionId = UUID.randomUUID().toString();
    }

    /**
     * A copy for the next request of the same placement, with streams and listeners of its own.
     */
    public MediationRequest(@NonNull MediationRequest request) {
        this.adType = request.adType;
        this.placementId = request.placementId;
        this.mediationSessionId = request.mediationSessionId;
        this.isAutoRequest = request.isAutoRequest;
        this.isRefresh = request.isRefresh;
        this.refreshInterval = request.refreshInterval;
        this.suppressNoFillEvents = request.suppressNoFillEvents;
        this.showTimeout = request.showTimeout;
        // bannerValue and rewardedOptions are copied as references, so the copy shares the same
        // objects with the source.
        this.bannerValue = request.bannerValue;
        this.rewardedOptions = request.rewardedOptions;
        this.executorService = request.executorService;
    }

    @NonNull
    @Override
    public String toString() {
        return "MediationRequest{adType=" + this.adType + ", placementId=" + this.placementId + ", requestId=" + this.requestId + ", autoRequest=" + this.isAutoRequest + '}';
    }
}
