/*
 * Connects the Unity Ads SDK to the FairBid mediation framework for rewarded and interstitial
 * placements. onInit checks device support, the game id and the placement configuration and
 * records which ad types are configured; onStart then initializes the SDK from the foreground
 * activity with a listener. That listener writes each placement state change into a shared map.
 * performNetworkFetch reads the map to either answer a fetch at once or park its future until the
 * placement leaves WAITING. Fetched ads are kept per placement id, where the listener finds them
 * to forward click, start, finish and reward events.
 */
package mediation.adapter;

import android.Manifest;
import android.app.Activity;
import android.os.Build;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.StringRes;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.sdk.R;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.mediation.IUnityAdsExtendedListener;
import com.unity3d.ads.metadata.MediationMetaData;
import com.unity3d.ads.metadata.MetaData;

import java.util.Arrays;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.network.NetworkPlacementIds;
import app.util.SdkUtils;

public class UnityAdsAdapter extends NetworkAdapter {

    /**
     * Filled by onInit and returned from getConfiguredAdTypeCapabilities; it stays empty until
     * onInit has run.
     */
    public final EnumSet<Constants.AdType> supportedAdTypes = EnumSet.noneOf(Constants.AdType.class);

    /**
     * Keyed by placement id, so a second fetch for the same placement replaces the earlier ad.
     * Entries are removed when an ad finishes or when its placement turns out unavailable or
     * unfilled.
     */
    public Map<String, UnityAdsPlacementAd> cachedAds = new HashMap<>();
    /**
     * Written from SDK callbacks and read during fetches, hence the synchronized wrapper; an empty
     * map means no state has been reported yet.
     */
    public Map<String, UnityAds.PlacementState> placementStates = Collections.synchronizedMap(new HashMap<>());
    /**
     * Futures of fetches made while a placement was WAITING; the listener completes and removes
     * them. A second waiting fetch for the same placement overwrites the earlier future in this
     * map.
     */
    public Map<String, SettableFuture<DisplayableFetchResult>> pendingFetches = new HashMap<>();

    @Override
    public boolean areCredentialsAvailable() {
        // Only the game id is checked here; placement ids are checked in onInit.
        return !isConfigEmpty("game_id");
    }

    @Override
    public List<String> getActivities() {
        return Collections.singletonList("com.unity3d.services.ads.adunit.AdUnitActivity");
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        return supportedAdTypes;
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        return Collections.singletonList("Game ID: " + getConfiguration().getValue("game_id"));
    }

    @Override
    public int getIconResource() {
        return R.drawable.fb_ic_network_unityads;
    }

    @Override
    @StringRes
    public int getInstanceNameResource() {
        return R.string.fb_ts_network_instance_placement_id;
    }

    @Override
    public String getMarketingVersion() {
        return UnityAds.getVersion();
    }

    @Override
    public Network getNetwork() {
        return Network.UNITYADS;
    }

    @Override
    public List<String> getPermissions() {
        return Arrays.asList(Manifest.permission.ACCESS_NETWORK_STATE, Manifest.permission.INTERNET);
    }

    @Override
    public boolean isOnBoard() {
        return SdkUtils.isClassPresent("com.unity3d.ads.UnityAds");
    }

    @Override
    public void onInit() throws ConfigurationError {
        if (!UnityAds.isSupported()) {
            throw new ConfigurationError("UnityAds is not supported on this device");
        }

        if (TextUtils.isEmpty(getConfiguration().getValue("game_id"))) {
            throw new ConfigurationError("UnityAds Game ID not found");
        }

        NetworkPlacementIds placementIds = getConfiguration().getPlacementIds();
        if (!placementIds.supportsAdTypes(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL)) {
            throw new ConfigurationError("No placements for UnityAds");
        }

        // Each type is added on its own, so a configuration with placements for only one kind
        // reports only that kind.
        if (placementIds.supportsAdTypes(Constants.AdType.INTERSTITIAL)) {
            supportedAdTypes.add(Constants.AdType.INTERSTITIAL);
        }
        if (placementIds.supportsAdTypes(Constants.AdType.REWARDED)) {
            supportedAdTypes.add(Constants.AdType.REWARDED);
        }
    }

    @Override
    public void onStart() {

        // With no foreground activity the start is reported as failed and the SDK is not
        // initialized.
        Activity mCurrentActivity = getContextReference().getForegroundActivity();
        if (mCurrentActivity != null) {
            // The mediation metadata is committed before initialize is called, so it is in place
            // when the SDK starts.
            final MediationMetaData mediationMetaData = new MediationMetaData(mCurrentActivity);
            mediationMetaData.setName("Heyzap");
            mediationMetaData.setVersion("3.1.1");
            mediationMetaData.commit();

            UnityAds.initialize(mCurrentActivity, getConfiguration().getValue("game_id"),
                    new UnityAdsListener(), SdkUtils.isTestModeEnabled(mCurrentActivity));
            UnityAds.setDebugMode(Logger.isEnabled());
            // The start is marked done right after initialize returns, not when the SDK later
            // reports any placement state.
            adapterStarted.set(true);
        } else {
            adapterStarted.set(false);
        }
    }

    @Override
    public boolean onBackPressed() {
        return false;
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        Constants.AdType adType = fetchOptions.getAdType();
        String placementId = fetchOptions.getNetworkInstanceId();

        // A missing placement id fails at once with a configuration error and leaves the maps
        // untouched.
        if (TextUtils.isEmpty(placementId)) {
            SettableFuture<DisplayableFetchResult> result = SettableFuture.create();
            result.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No placement found.")));
            return result;
        }

        // No state reported yet: the placement is treated as still loading.
        UnityAds.PlacementState placementState = UnityAds.PlacementState.WAITING;
        // Once any state has been reported, a placement missing from the map counts as
        // NOT_AVAILABLE. Example: the map holds only "A"; a fetch for "B" then fails as
        // unavailable, whereas before any callback the same fetch would wait.
        if (!placementStates.isEmpty()) {
            // Both branches give the same result: the stored state, or NOT_AVAILABLE when none is
            // stored for this id.
            if (Build.VERSION.SDK_INT >= 28) {
                placementState = placementStates.getOrDefault(placementId, UnityAds.PlacementState.NOT_AVAILABLE);
            } else {
                UnityAds.PlacementState storedState = placementStates.get(placementId);
                placementState = storedState != null ? storedState : UnityAds.PlacementState.NOT_AVAILABLE;
            }
        }

        SettableFuture<DisplayableFetchResult> result = SettableFuture.create();
        DisplayableFetchResult displayableFetchResult = null;
        // WAITING leaves the future for the listener to complete; each of the other listed states
        // resolves it before returning.
        switch (placementState) {
            case NOT_AVAILABLE:
            case DISABLED:
                displayableFetchResult = new DisplayableFetchResult(new FetchFailure(RequestFailure.UNAVAILABLE, "Placement not available"));
                break;
            case NO_FILL:
                displayableFetchResult = new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No fill"));
                break;
            case WAITING:
                // The ad is cached before the state arrives so the READY callback can find it by
                // placement id; it counts as rewarded only when the requested type is REWARDED.
                UnityAdsPlacementAd ad = new UnityAdsPlacementAd(placementId, adType == Constants.AdType.REWARDED);
                cachedAds.put(placementId, ad);
                pendingFetches.put(placementId, result);
                break;
            case READY:
                // READY answers with the ad at once, but it is still cached so the listener's
                // display events reach it.
                ad = new UnityAdsPlacementAd(placementId, adType == Constants.AdType.REWARDED);
                cachedAds.put(placementId, ad);
                displayableFetchResult = new DisplayableFetchResult(ad);
                break;
        }

        if (displayableFetchResult != null) {
            result.set(displayableFetchResult);
        }
        return result;
    }

    @Override
    public void setGdprConsent(int consentStatus) {
        MetaData metaData = new MetaData(getContextReference().getApp());
        // Only 1 and 0 set gdpr.consent; any other status commits the metadata without setting
        // that key.
        switch (consentStatus) {
            case 1: {
                metaData.set("gdpr.consent", true);
            }
            break;
            case 0: {
                metaData.set("gdpr.consent", false);
            }
            break;
        }
        metaData.commit();
    }

    @Override
    public boolean isAdapterStartAsync() {
        return true;
    }

    public class UnityAdsListener implements IUnityAdsExtendedListener {

        @Override
        public void onUnityAdsPlacementStateChanged(final String placementId,
                                                    final UnityAds.PlacementState oldPlacementState,
                                                    final UnityAds.PlacementState newPlacementState) {
            Logger.debug("UnityAds adapter = placement " + placementId + " changed state " +
                    oldPlacementState.name() + " -> " + newPlacementState.name());

            // The state is stored before any pending future is completed, so a fetch made
            // afterwards reads the new state.
            placementStates.put(placementId, newPlacementState);

            // WAITING keeps a pending fetch parked; any other state removes the future, so it is
            // completed at most once.
            if (newPlacementState != UnityAds.PlacementState.WAITING) {
                SettableFuture<DisplayableFetchResult> future = pendingFetches.remove(placementId);
                if (future != null) {
                    switch (newPlacementState) {
                        case READY: {
                            // If the cached ad is gone, for instance because a finish callback
                            // removed it, the fetch resolves as an unknown failure.
                            UnityAdsPlacementAd ad = cachedAds.get(placementId);
                            if (ad != null) {
                                future.set(new DisplayableFetchResult(ad));
                            } else {
                                future.set(new DisplayableFetchResult(
                                        new FetchFailure(RequestFailure.UNKNOWN, "Some unknown error occurred")));
                            }
                            break;
                        }
                        case NOT_AVAILABLE:
                        case DISABLED: {
                            // The fetch fails here, so its cached ad is dropped along with it.
                            cachedAds.remove(placementId);
                            future.set(new DisplayableFetchResult(
                                    new FetchFailure(RequestFailure.UNAVAILABLE, "Placement not available")));
                            break;
                        }
                        case NO_FILL:
                            cachedAds.remove(placementId);
                            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.NO_FILL, "No fill")));
                            break;
                    }
                }
            }
        }

        @Override
        public void onUnityAdsReady(String placementId) {
            // Do nothing.
        }

        @Override
        public void onUnityAdsClick(String placementId) {
            // Clicks are forwarded only for placements with a cached ad; callbacks for any other
            // placement are ignored.
            if (cachedAds.containsKey(placementId)) {
                cachedAds.get(placementId).display.clickEventStream.sendEvent(true);
            }
        }

        @Override
        public void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState) {
            // Removing the ad ends its time in the cache, so a later click or start for this
            // placement is ignored until a new fetch caches another ad.
            final UnityAdsPlacementAd ad = cachedAds.remove(placementId);
            if (ad != null) {
                switch (finishState) {
                    // Rewards are reported only for rewarded ads: a completed view grants the
                    // reward and a skipped one denies it.
                    case COMPLETED:
                        if (ad.rewarded) {
                            ad.display.rewardListener.set(true);
                        }
                        break;
                    case SKIPPED:
                        if (ad.rewarded) {
                            ad.display.rewardListener.set(false);
                        }
                        break;
                    // An error is reported as a failed display, and the method returns before the
                    // close listener is set.
                    case ERROR:
                        ad.display.displayEventStream.sendEvent(new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, "Ad display failed.", null)));
                        return;
                    default:
                        break;
                }

                ad.display.closeListener.set(true);
            }
        }

        @Override
        public void onUnityAdsStart(String placementId) {
            // A start confirms a successful display on the cached ad's stream.
            if (cachedAds.containsKey(placementId)) {
                cachedAds.get(placementId).display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
            }
        }

        @Override
        public void onUnityAdsError(UnityAds.UnityAdsError unityAdsError, String message) {
            Logger.error("UnityAds error detected. Error name: " + unityAdsError.name() + ". Message: " + message);
        }
    }

    /**
     * Cached ad handed to the framework. show plays its placement through the SDK and returns the
     * display whose streams the listener later feeds.
     */
    public class UnityAdsPlacementAd implements CachedAd {

        public final AdDisplay display;

        public final String placementId;
        public final boolean rewarded;

        public UnityAdsPlacementAd(String placementId, boolean rewarded) {
            this.placementId = placementId;
            this.rewarded = rewarded;
            // Each ad gets its own AdDisplay, which the listener uses for its click, start, reward
            // and close events.
            this.display = AdDisplay.newBuilder().build();
        }

        @Override
        public AdDisplay show(final MediationRequest request, MediationResult mediationResult, DisplayOptions displayOptions) {
            Activity activity = getContextReference().getForegroundActivity();
            // Shows only when the SDK reports the placement ready and an activity is in the
            // foreground; otherwise NOT_READY is sent on the display that is returned.
            if (!UnityAds.isReady(placementId) || activity == null) {
                display.displayEventStream.sendEvent(DisplayResult.NOT_READY);
                Logger.error("UnityAds placement '" + placementId + "' is not ready to be shown");
            } else {
                UnityAds.show(activity, placementId);
            }

            return display;
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
            // Do nothing.
        }
    }
}
