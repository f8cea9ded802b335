/*
 * Receives the outcome of one marketplace banner load and uses it to complete the fetch future
 * given at construction. A failure is logged and becomes a fetch result holding an UNKNOWN request
 * failure with the load error's message. A success is cast to a banner ad and wrapped in the
 * owning adapter's BannerCachedAd inner class. Whichever callback runs completes the future that
 * the fetch caller waits on.
 */
package mediation.adapter;

import androidx.annotation.NonNull;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAdLoadError;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBannerListener;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridgeAd;

public class MarketplaceBannerForwarder implements MarketplaceBannerListener {

    public final MarketplaceAdapter owner;
    public final SettableFuture<DisplayableFetchResult> future;

    public MarketplaceBannerForwarder(MarketplaceAdapter owner, SettableFuture<DisplayableFetchResult> future) {
        this.owner = owner;
        this.future = future;
    }

    @Override
    public void onAdLoadFailed(@NonNull MarketplaceAdLoadError adLoadError) {
        Logger.error("Failed to load Banner Ad from Fyber Marketplace. Error: " + adLoadError.toString());

        FetchFailure fetchFailure = new FetchFailure(RequestFailure.UNKNOWN, adLoadError.getErrorMessage());
        future.set(new DisplayableFetchResult(fetchFailure));
    }

    @Override
    public void onAdLoaded(@NonNull MarketplaceBridgeAd bridgeAd) {
        // The cast relies on this listener receiving only banner ads; any other bridge ad type
        // would throw ClassCastException here.
        MarketplaceBannerAd bannerAd = (MarketplaceBannerAd) bridgeAd;

        // The owner.new syntax is needed because BannerCachedAd is a non-static inner class, so
        // the wrapper is bound to this forwarder's adapter instance.
        MarketplaceAdapter.BannerCachedAd forwarder = owner.new BannerCachedAd(bannerAd);

        DisplayableFetchResult displayableFetchResult = new DisplayableFetchResult(forwarder);
        future.set(displayableFetchResult);
    }
}
