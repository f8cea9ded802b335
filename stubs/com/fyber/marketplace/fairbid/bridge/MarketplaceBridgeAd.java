// Stand-in for the marketplace SDK: only the members this project calls, for builds and tests without the real SDK.
package com.fyber.marketplace.fairbid.bridge;

/**
 * A loaded ad: its markup and whether it can still be shown.
 */
public abstract class MarketplaceBridgeAd {

    private final String markup;
    private boolean shown;

    protected MarketplaceBridgeAd(String markup) {
        this.markup = markup;
    }

    public String getMarkup() {
        return markup;
    }

    /**
     * Marks the ad as shown.
     *
     * @return false if it had already been shown
     */
    protected boolean markShown() {
        if (shown) {
            return false;
        }
        shown = true;
        return true;
    }
}
