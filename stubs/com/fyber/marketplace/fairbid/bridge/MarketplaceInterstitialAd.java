// Stand-in for the marketplace SDK: only the members this project calls, for builds and tests without the real SDK.
package com.fyber.marketplace.fairbid.bridge;

import android.app.Activity;

/**
 * A full-screen ad. The stand-in reports the whole display synchronously.
 */
public class MarketplaceInterstitialAd extends MarketplaceBridgeAd {

    MarketplaceInterstitialAd(String markup) {
        super(markup);
    }

    public void show(Activity activity, MarketplaceAdDisplayListener listener) {
        if (activity == null) {
            listener.onShowError("No activity to show the ad in");
            return;
        }
        if (!markShown()) {
            listener.onShowError("The ad has already been shown");
            return;
        }
        listener.onShow();
        if (MarketplaceBridge.click) {
            listener.onClick();
        }
        reward(listener);
        listener.onClose();
    }

    void reward(MarketplaceAdDisplayListener listener) {
    }
}
