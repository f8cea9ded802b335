// Stand-in for the marketplace SDK: only the members this project calls, for builds and tests without the real SDK.
package com.fyber.marketplace.fairbid.bridge;

import androidx.annotation.NonNull;

/**
 * Receives the result of one ad load: exactly one of the two methods is called.
 */
public interface MarketplaceAdLoadListener {

    void onAdLoaded(@NonNull MarketplaceBridgeAd ad);

    void onAdLoadFailed(@NonNull MarketplaceAdLoadError error);
}
