// Stand-in for the marketplace SDK: only the members this project calls, for builds and tests without the real SDK.
package com.fyber.marketplace.fairbid.bridge;

/**
 * Receives the events of one ad display.
 */
public interface MarketplaceAdDisplayListener {

    void onShow();

    void onClick();

    void onShowError(String message);

    void onClose();

    /** Called only for rewarded ads, once the reward is earned. */
    void onReward();
}
