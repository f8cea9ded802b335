/*
 * Turns the result of one marketplace rewarded load into the value of the fetch future supplied at
 * construction. A load error is logged and mapped to a fetch failure of kind UNKNOWN that carries
 * the error's message. A loaded ad is cast to a rewarded ad and wrapped in the owning adapter's
 * RewardedCachedAd, which becomes the displayable result.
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
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedAd;
import com.fyber.marketplace.fairbid.bridge.MarketplaceRewardedListener;

public class MarketplaceRewardedForwarder implements MarketplaceRewardedListener {

    public final MarketplaceAdapter owner;
    public final SettableFuture<DisplayableFetchResult> future;

    public MarketplaceRewardedForwarder(MarketplaceAdapter owner, SettableFuture<DisplayableFetchResult> future) {
        this.owner = owner;
        this.future = future;
    }

    @Override
    public void onAdLoadFailed(@NonNull MarketplaceAdLoadError adLoadError) {
        Logger.error("Failed to load Rewarded Ad from Fyber Marketplace. Error: " + adLoadError.toString());

        // Every load error maps to UNKNOWN whatever its kind; only the message text carries the
        // specific cause.
        FetchFailure fetchFailure = new FetchFailure(RequestFailure.UNKNOWN, adLoadError.getErrorMessage());
        future.set(new DisplayableFetchResult(fetchFailure));
    }

    @Override
    public void onAdLoaded(@NonNull MarketplaceBridgeAd bridgeAd) {
        MarketplaceRewardedAd rewardedAd = (MarketplaceRewardedAd) bridgeAd;

        // Built with owner.new because RewardedCachedAd is an inner class bound to the adapter
        // instance.
        MarketplaceAdapter.RewardedCachedAd forwarder = owner.new RewardedCachedAd(rewardedAd);

        DisplayableFetchResult displayableFetchResult = new DisplayableFetchResult(forwarder);
        future.set(displayableFetchResult);
    }
}
