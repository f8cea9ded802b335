/*
 * Gives network adapters a shared lifecycle. init stores the configuration and context and calls
 * onInit; start runs onStart only on the first call and completes adapterStarted unless the
 * subclass starts asynchronously; fetch wraps the subclass's performNetworkFetch. Fills are cached
 * per network instance ID and removed on show or expiry, while failures are kept per instance for
 * getLastFetchFailure. isReady, show and getLastFetchFailure look up by the display options'
 * placement ID, which must equal the instance ID used at fetch for a cached ad to be found.
 */
package com.fyber.fairbid.mediation.abstr;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.request.MediationRequest;

import android.text.TextUtils;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of every network adapter: init with the network's configuration, start, fetch ads that are
 * kept per network instance, and show them once.
 */
public abstract class NetworkAdapter {
    /**
     * start completes it with true for synchronous adapters; an adapter whose isAdapterStartAsync
     * is true must complete it itself.
     */
    public final SettableFuture<Boolean> adapterStarted = SettableFuture.create();
    /**
     * Concurrent maps, since fetch completion writes them from the ExecutorPool while other
     * methods read them.
     */
    private final Map<String, CachedAd> cachedAds = new ConcurrentHashMap<>();
    private final Map<String, FetchFailure> lastFetchFailures = new ConcurrentHashMap<>();
    private AdapterConfiguration configuration;
    private ContextReference contextReference;
    /**
     * Checked and set under the adapter's lock in start, so onStart runs at most once even under
     * concurrent calls.
     */
    private boolean startCalled;

    public static class ConfigurationError extends Exception {
        public ConfigurationError(String message) {
            super(message);
        }
    }

    public abstract boolean areCredentialsAvailable();

    public abstract List<String> getActivities();

    public abstract EnumSet<Constants.AdType> getAllAdTypeCapabilities();

    public abstract EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities();

    @NonNull
    public abstract List<String> getCredentialsInfo();

    public abstract int getIconResource();

    public abstract int getInstanceNameResource();

    public abstract String getMarketingVersion();

    public abstract Network getNetwork();

    public abstract List<String> getPermissions();

    public abstract boolean isOnBoard();

    /**
     * Called from init after configuration and context are stored, so getConfiguration and
     * isConfigEmpty already see them; a ConfigurationError propagates to init's caller.
     */
    public abstract void onInit() throws ConfigurationError;

    public abstract void onStart();

    public abstract boolean onBackPressed();

    public abstract SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions);

    public abstract void setGdprConsent(int consentStatus);

    public abstract boolean isAdapterStartAsync();

    public void init(@NonNull AdapterConfiguration configuration, @NonNull ContextReference contextReference) throws ConfigurationError {
        this.configuration = configuration;
        this.contextReference = contextReference;
        onInit();
    }

    public SettableFuture<Boolean> start() {
        synchronized (this) {
            // A repeated call returns the same future without rerunning onStart, whether or not
            // the first start has completed.
            if (this.startCalled) {
                return this.adapterStarted;
            }
            this.startCalled = true;
        }
        // Runs outside the lock, so a slow onStart does not block later callers, who get the
        // future at once.
        onStart();
        // A synchronous adapter counts as started as soon as onStart returns.
        if (!isAdapterStartAsync()) {
            this.adapterStarted.set(true);
        }
        return this.adapterStarted;
    }

    public SettableFuture<FetchResult> fetch(@NonNull FetchOptions fetchOptions) {
        final String instanceId = fetchOptions.getNetworkInstanceId();
        final SettableFuture<FetchResult> result = SettableFuture.create();
        performNetworkFetch(fetchOptions).addListener(new SettableFuture.Listener() {
            @Override
            public void onComplete(Object value, Throwable t) {
                DisplayableFetchResult fetched = (DisplayableFetchResult) value;
                if (fetched != null && fetched.isSuccess()) {
                    final CachedAd cachedAd = fetched.cachedAd;
                    // A new fill replaces any ad cached earlier for the same instance.
                    cachedAds.put(instanceId, cachedAd);
                    cachedAd.setExpiryListener(new CachedAd.ExpiryListener() {
                        @Override
                        public void onExpired(CachedAd expired) {
                            // The two-argument remove drops the entry only while it still maps to
                            // this ad, so an older ad expiring cannot evict a newer fetch for the
                            // same instance.
                            cachedAds.remove(instanceId, expired);
                        }
                    });
                    result.set(new FetchResult());
                } else {
                    // A null value falls back to an UNKNOWN failure with the message of the
                    // throwable's cause; an unsuccessful non-null value keeps its own
                    // fetchFailure.
                    FetchFailure failure = fetched != null ? fetched.fetchFailure : new FetchFailure(RequestFailure.UNKNOWN, t.getCause().getMessage());
                    // The success branch does not remove this entry, so getLastFetchFailure can
                    // still report an earlier failure after a fill.
                    lastFetchFailures.put(instanceId, failure);
                    result.set(new FetchResult(failure));
                }
            }
        }, ExecutorPool.getInstance());
        return result;
    }

    /**
     * True only while an ad is cached under the placement ID; show and expiry both remove it.
     */
    public boolean isReady(@NonNull DisplayOptions displayOptions) {
        return this.cachedAds.containsKey(displayOptions.networkModel.getPlacementId());
    }

    /**
     * The cached ad of the instance is shown once; without one, the display reports NOT_READY.
     */
    public AdDisplay show(MediationRequest request, MediationResult mediationResult, @NonNull DisplayOptions displayOptions) {
        // Removing before showing makes each cached ad showable once; a second show for the same
        // instance gets NOT_READY until the next fill.
        CachedAd cachedAd = this.cachedAds.remove(displayOptions.networkModel.getPlacementId());
        if (cachedAd == null) {
            AdDisplay adDisplay = AdDisplay.newBuilder().build();
            adDisplay.displayEventStream.sendEvent(DisplayResult.NOT_READY);
            return adDisplay;
        }
        return cachedAd.show(request, mediationResult, displayOptions);
    }

    @Nullable
    public FetchFailure getLastFetchFailure(@NonNull DisplayOptions displayOptions) {
        return this.lastFetchFailures.get(displayOptions.networkModel.getPlacementId());
    }

    public String getCanonicalName() {
        return getNetwork().getCanonicalName();
    }

    public String getMarketingName() {
        return getNetwork().marketingName;
    }

    public AdapterConfiguration getConfiguration() {
        return this.configuration;
    }

    /**
     * True before init, or when the configuration's value for the key is null or empty.
     */
    public boolean isConfigEmpty(String key) {
        return this.configuration == null || TextUtils.isEmpty(this.configuration.getValue(key));
    }

    public ContextReference getContextReference() {
        return this.contextReference;
    }

    @NonNull
    @Override
    public String toString() {
        return getCanonicalName() + " adapter";
    }
}
