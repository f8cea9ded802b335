// Stand-in for the marketplace SDK: only the members this project calls, for builds and tests without the real SDK.
package com.fyber.marketplace.fairbid.bridge;

/**
 * A full-screen ad that grants a reward between its show and its close.
 */
public class MarketplaceRewardedAd extends MarketplaceInterstitialAd {

    MarketplaceRewardedAd(String markup) {
        super(markup);
    }

    @Override
    void reward(MarketplaceAdDisplayListener listener) {
        listener.onReward();
    }
}
