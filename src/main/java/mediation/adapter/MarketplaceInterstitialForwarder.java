/*
 * Bridges a single marketplace interstitial load back to the mediation layer by completing the
 * future passed in at construction. On failure it logs the error and sets a fetch result whose
 * request failure is always UNKNOWN, keeping only the error message. On success it casts the
 * bridge ad to an interstitial and wraps it in the adapter's InterstitialCachedAd, so the result
 * can later be shown through that adapter.
 */
package mediation.adapter;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridgeAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceInterstitialListener;

public class MarketplaceInterstitialForwarder implements MarketplaceInterstitialListener {

    public final MarketplaceAdapter owner;
    public final SettableFuture<DisplayableFetchResult> future;

    public MarketplaceInterstitialForwarder(MarketplaceAdapter owner, SettableFuture<DisplayableFetchResult> future) {
        this.owner = owner;
        this.future = future;
    }

    @Override
    public void onAdLoadFailed(@NonNull MarketplaceAdLoadError adLoadError) {
        Logger.error("Failed to load Interstitial Ad from Fyber Marketplace. Error: " + adLoadError.toString());

        FetchFailure fetchFailure = new FetchFailure(RequestFailure.UNKNOWN, adLoadError.getErrorMessage());
        future.set(new DisplayableFetchResult(fetchFailure));
    }

    @Override
    public void onAdLoaded(@NonNull MarketplaceBridgeAd bridgeAd) {
        // The cast assumes interstitial listeners only get interstitial ads; any other bridge ad
        // type would throw ClassCastException.
        MarketplaceInterstitialAd interstitialAd = (MarketplaceInterstitialAd) bridgeAd;

        // InterstitialCachedAd is an inner class of the adapter, so it is created through owner
        // and is tied to that instance.
        MarketplaceAdapter.InterstitialCachedAd forwarder = owner.new InterstitialCachedAd(interstitialAd);

        DisplayableFetchResult displayableFetchResult = new DisplayableFetchResult(forwarder);
        future.set(displayableFetchResult);
    }
}
