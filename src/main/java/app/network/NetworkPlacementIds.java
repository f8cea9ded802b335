/*
 * Lists a network's placement ids, with one mutable list per ad type plus a programmatic list.
 * supportsAdTypes checks only the per-type lists through idsOf; the programmatic list appears only
 * in toString.
 */
package app.network;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;

import java.util.ArrayList;
import java.util.List;

/**
 * A network's placement ids per ad type, and those it bids on programmatically.
 */
public class NetworkPlacementIds {
    public final List<String> rewardedIds = new ArrayList<>();
    public final List<String> interstitialIds = new ArrayList<>();
    public final List<String> bannerIds = new ArrayList<>();
    public final List<String> programmaticIds = new ArrayList<>();

    /**
     * True when any of the given ad types has ids.
     */
    public boolean supportsAdTypes(Constants.AdType... adTypes) {
        // Stops at the first type that has ids; calling it with no types returns false.
        for (Constants.AdType adType : adTypes) {
            if (!idsOf(adType).isEmpty()) {
                return true;
            }
        }
        return false;
    }

    @NonNull
    private List<String> idsOf(Constants.AdType adType) {
        switch (adType) {
            case REWARDED:
                return this.rewardedIds;
            case INTERSTITIAL:
                return this.interstitialIds;
            case BANNER:
                return this.bannerIds;
            // Any other ad type gets a fresh empty list, so it never counts as supported, and
            // anything added to that list is lost.
            default:
                return new ArrayList<>();
        }
    }

    @NonNull
    @Override
    public String toString() {
        return "{rewarded=" + this.rewardedIds + ", interstitial=" + this.interstitialIds + ", banner=" + this.bannerIds + ", programmatic=" + this.programmaticIds + '}';
    }
}
