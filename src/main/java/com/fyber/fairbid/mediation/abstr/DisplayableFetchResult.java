package com.fyber.fairbid.mediation.abstr;

import com.fyber.fairbid.common.lifecycle.FetchFailure;

/**
 * What a network fetch gives: the cached ad, or why there is none.
 */
public class DisplayableFetchResult {
    /**
     * Each constructor sets exactly one of these two fields.
     */
    public final CachedAd cachedAd;
    public final FetchFailure fetchFailure;

    public DisplayableFetchResult(CachedAd cachedAd) {
        this.cachedAd = cachedAd;
        this.fetchFailure = null;
    }

    public DisplayableFetchResult(FetchFailure fetchFailure) {
        this.cachedAd = null;
        this.fetchFailure = fetchFailure;
    }

    public boolean isSuccess() {
        // Success depends only on cachedAd, so passing null to the first constructor reads as a
        // failure with a null fetchFailure.
        return this.cachedAd != null;
    }
}
