// Stand-in for the marketplace SDK: only the members this project calls, for builds and tests without the real SDK.
package com.fyber.marketplace.fairbid.bridge;

/**
 * Entry point: loads ads from auction markup. Loads complete synchronously on the calling thread.
 */
public final class MarketplaceBridge {

    private static final String VERSION = "8.2.0-standin";

    static volatile boolean click;

    private MarketplaceBridge() {
    }

    public static String getVersion() {
        return VERSION;
    }

    /** Stand-in control, not SDK API: whether the user clicks each shown ad, right after its show. */
    public static void setClick(boolean click) {
        MarketplaceBridge.click = click;
    }

    public static void loadInterstitialAd(String markup, MarketplaceInterstitialListener listener) {
        String error = checkMarkup(markup);
        if (error != null) {
            listener.onAdLoadFailed(new MarketplaceAdLoadError(error));
        } else {
            listener.onAdLoaded(new MarketplaceInterstitialAd(markup));
        }
    }

    public static void loadRewardedAd(String markup, MarketplaceRewardedListener listener) {
        String error = checkMarkup(markup);
        if (error != null) {
            listener.onAdLoadFailed(new MarketplaceAdLoadError(error));
        } else {
            listener.onAdLoaded(new MarketplaceRewardedAd(markup));
        }
    }

    public static void loadBannerAd(String markup, MarketplaceBannerListener listener) {
        String error = checkMarkup(markup);
        if (error != null) {
            listener.onAdLoadFailed(new MarketplaceAdLoadError(error));
        } else {
            listener.onAdLoaded(new MarketplaceBannerAd(markup));
        }
    }

    /** Returns why the markup cannot be rendered, or null if it starts with '<'. */
    private static String checkMarkup(String markup) {
        if (markup == null) {
            return "No ad markup";
        }
        String trimmed = markup.trim();
        if (trimmed.isEmpty()) {
            return "Empty ad markup";
        }
        if (trimmed.charAt(0) != '<') {
            return "Ad markup is not an HTML or VAST document";
        }
        return null;
    }
}
