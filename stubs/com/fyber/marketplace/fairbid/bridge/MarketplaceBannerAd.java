// Stand-in for the marketplace SDK: only the members this project calls, for builds and tests without the real SDK.
package com.fyber.marketplace.fairbid.bridge;

import android.view.ViewGroup;
import android.widget.TextView;

/**
 * A banner ad. The stand-in renders it as plain text: the markup with its tags removed.
 */
public class MarketplaceBannerAd extends MarketplaceBridgeAd {

    MarketplaceBannerAd(String markup) {
        super(markup);
    }

    public void show(ViewGroup container, MarketplaceAdDisplayListener listener) {
        if (container == null) {
            listener.onShowError("No container to show the banner in");
            return;
        }
        markShown();
        TextView view = new TextView(container.getContext());
        view.setText(plainText(getMarkup()));
        container.addView(view);
        listener.onShow();
        if (MarketplaceBridge.click) {
            listener.onClick();
        }
    }

    static String plainText(String markup) {
        if (markup == null) {
            return "Ad";
        }
        String text = markup.replaceAll("<[^>]*>", " ").replaceAll("\\s+", " ").trim();
        return text.isEmpty() ? "Ad" : text;
    }
}
