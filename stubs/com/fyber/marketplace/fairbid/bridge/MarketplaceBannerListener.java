// Stand-in for the marketplace SDK: only the members this project calls, for builds and tests without the real SDK.
package com.fyber.marketplace.fairbid.bridge;

/**
 * Load listener for banner ads; onAdLoaded receives a MarketplaceBannerAd.
 */
public interface MarketplaceBannerListener extends MarketplaceAdLoadListener {
}
