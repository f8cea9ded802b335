// Stand-in for the marketplace SDK: only the members this project calls, for builds and tests without the real SDK.
package com.fyber.marketplace.fairbid.bridge;

/**
 * Load listener for interstitial ads; onAdLoaded receives a MarketplaceInterstitialAd.
 */
public interface MarketplaceInterstitialListener extends MarketplaceAdLoadListener {
}
