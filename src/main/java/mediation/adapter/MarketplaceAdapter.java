/*
 * Adapts the marketplace SDK to the NetworkAdapter contract. It is on board only when the
 * marketplace bridge class is on the classpath, it supports rewarded, interstitial and banner, and
 * it needs no credentials or activities. A fetch reads the markup from the exchange bid's "ad"
 * object and asks the bridge to load an ad of the fetch's type, handing over a forwarder built
 * with this adapter and the fetch future. A cached ad, when shown, creates a DisplayForwarder and
 * returns its AdDisplay, and the marketplace's display callbacks then drive that AdDisplay's
 * events and futures.
 */
package mediation.adapter;

import android.Manifest;
import android.content.Context;
import android.view.ViewGroup;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.CachedAd;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.inneractive.sdk.auction.AuctionRequestData;
import com.fyber.marketplace.fairbid.auction.InneractiveAuctionParameters;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdDisplayListener;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge;
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedAd;

import java.util.Collections;
import java.util.EnumSet;
import java.util.List;

import app.exchange.ExchangeBid;
import app.util.SdkUtils;

/**
 * Adapter of the marketplace: its fetch loads the exchange's markup through the marketplace SDK.
 */
public class MarketplaceAdapter extends NetworkAdapter {

    /**
     * Set by onInit; null before it.
     */
    public MarketplaceConfig marketplaceConfig;

    /**
     * Gives the auction parameters read from the device.
     */
    public static class MarketplaceConfig {
        public final Context context;

        public MarketplaceConfig(@NonNull Context context) {
            this.context = context;
        }

        public InneractiveAuctionParameters getAuctionParameters() {
            // Builds new parameters on every call from the stored context.
            return new InneractiveAuctionParameters(new AuctionRequestData(this.context));
        }
    }

    @Override
    public boolean areCredentialsAvailable() {
        // Always true, since no credentials are checked.
        return true;
    }

    @Override
    public List<String> getActivities() {
        return Collections.emptyList();
    }

    @Override
    public EnumSet<Constants.AdType> getAllAdTypeCapabilities() {
        return EnumSet.of(Constants.AdType.REWARDED, Constants.AdType.INTERSTITIAL, Constants.AdType.BANNER);
    }

    @Override
    public EnumSet<Constants.AdType> getConfiguredAdTypeCapabilities() {
        // The configuration does not narrow the set, so every supported type counts as configured.
        return getAllAdTypeCapabilities();
    }

    @NonNull
    @Override
    public List<String> getCredentialsInfo() {
        return Collections.emptyList();
    }

    @Override
    public int getIconResource() {
        // 0 is never a valid Android resource id, so no icon or name resource is given.
        return 0;
    }

    @Override
    public int getInstanceNameResource() {
        return 0;
    }

    @Override
    public String getMarketingVersion() {
        return MarketplaceBridge.getVersion();
    }

    @Override
    public Network getNetwork() {
        return Network.FYBERMARKETPLACE;
    }

    @Override
    public List<String> getPermissions() {
        return Collections.singletonList(Manifest.permission.INTERNET);
    }

    @Override
    public boolean isOnBoard() {
        // The check is by class name, so AdapterPool keeps this adapter only when the marketplace
        // SDK is bundled.
        return SdkUtils.isClassPresent("com.fyber.marketplace.fairbid.bridge.MarketplaceBridge");
    }

    @Override
    public void onInit() {
        // getContextReference is read at init time, so marketplaceConfig cannot exist before init.
        this.marketplaceConfig = new MarketplaceConfig(getContextReference().getApp());
    }

    @Override
    public void onStart() {
    }

    @Override
    public boolean onBackPressed() {
        // false leaves the back press unconsumed.
        return false;
    }

    @Override
    public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions fetchOptions) {
        SettableFuture<DisplayableFetchResult> future = SettableFuture.create();
        ExchangeBid exchangeBid = fetchOptions.exchangeBid;
        // Without an exchange bid the fetch fails at once with CONFIGURATION_ERROR, as a completed
        // failure result rather than an exception, and the bridge is not called.
        if (exchangeBid == null) {
            future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.CONFIGURATION_ERROR, "No exchange bid to load")));
            return future;
        }
        // optString(key, null) gives null when the "ad" object has no "markup" key. That null is
        // still passed to the bridge.
        String markup = SdkUtils.getJsonObject(exchangeBid.body, "ad").optString("markup", null);
        // For the three supported types the future is handed to the forwarder and not completed
        // here; only the default branch completes it directly.
        switch (fetchOptions.getAdType()) {
            case INTERSTITIAL:
                MarketplaceBridge.loadInterstitialAd(markup, new MarketplaceInterstitialForwarder(this, future));
                break;
            case REWARDED:
                MarketplaceBridge.loadRewardedAd(markup, new MarketplaceRewardedForwarder(this, future));
                break;
            case BANNER:
                MarketplaceBridge.loadBannerAd(markup, new MarketplaceBannerForwarder(this, future));
                break;
            default:
                // Any other ad type gets an UNAVAILABLE failure.
                future.set(new DisplayableFetchResult(new FetchFailure(RequestFailure.UNAVAILABLE, "Unsupported ad type")));
        }
        return future;
    }

    @Override
    public void setGdprConsent(int consentStatus) {
        // The exchange request carries the consent.
    }

    @Override
    public boolean isAdapterStartAsync() {
        // false marks the start as synchronous; onStart itself does nothing.
        return false;
    }

    /**
     * Turns the marketplace ad's display callbacks into the AdDisplay's events.
     */
    static class DisplayForwarder implements MarketplaceAdDisplayListener {
        /**
         * Each forwarder owns one AdDisplay, so every show gets its own display events and
         * futures.
         */
        final AdDisplay display = AdDisplay.newBuilder().build();

        @Override
        public void onShow() {
            this.display.displayEventStream.sendEvent(DisplayResult.SUCCESS);
        }

        @Override
        public void onClick() {
            this.display.clickEventStream.sendEvent(true);
        }

        @Override
        public void onShowError(String message) {
            // A show error becomes an INTERNAL_ERROR display result that carries the marketplace's
            // message and no cause.
            this.display.displayEventStream.sendEvent(new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, message, null)));
        }

        @Override
        public void onClose() {
            // Reward is resolved before close, so a listener on close finds the reward already
            // decided. An ad closed without onReward resolves it as false.
            this.display.rewardListener.set(false);
            this.display.closeListener.set(true);
        }

        @Override
        public void onReward() {
            this.display.rewardListener.set(true);
        }
    }

    /**
     * A loaded marketplace ad; showing it gives the display its callbacks reach.
     */
    abstract class MarketplaceCachedAd implements CachedAd {
        abstract void show(MediationRequest request, DisplayForwarder forwarder);

        @Override
        public AdDisplay show(MediationRequest request, MediationResult mediationResult, DisplayOptions displayOptions) {
            DisplayForwarder forwarder = new DisplayForwarder();
            // The forwarder is handed to the ad before its display is returned, so callbacks may
            // come at any time after the call.
            show(request, forwarder);
            return forwarder.display;
        }

        @Override
        public void setExpiryListener(ExpiryListener expiryListener) {
        }
    }

    /**
     * The inner class (not static) reaches the outer adapter's getContextReference.
     */
    public class InterstitialCachedAd extends MarketplaceCachedAd {
        public final MarketplaceInterstitialAd ad;

        public InterstitialCachedAd(MarketplaceInterstitialAd ad) {
            this.ad = ad;
        }

        @Override
        void show(MediationRequest request, DisplayForwarder forwarder) {
            // The ad is shown on whatever activity is in the foreground when show is called.
            this.ad.show(getContextReference().getForegroundActivity(), forwarder);
        }
    }

    public class RewardedCachedAd extends MarketplaceCachedAd {
        public final MarketplaceRewardedAd ad;

        public RewardedCachedAd(MarketplaceRewardedAd ad) {
            this.ad = ad;
        }

        @Override
        void show(MediationRequest request, DisplayForwarder forwarder) {
            this.ad.show(getContextReference().getForegroundActivity(), forwarder);
        }
    }

    public class BannerCachedAd extends MarketplaceCachedAd {
        public final MarketplaceBannerAd ad;

        public BannerCachedAd(MarketplaceBannerAd ad) {
            this.ad = ad;
        }

        @Override
        void show(MediationRequest request, DisplayForwarder forwarder) {
            // bannerValue is used as the container only when it is a ViewGroup; anything else
            // passes null.
            this.ad.show(request.bannerValue instanceof ViewGroup ? (ViewGroup) request.bannerValue : null, forwarder);
        }
    }
}
