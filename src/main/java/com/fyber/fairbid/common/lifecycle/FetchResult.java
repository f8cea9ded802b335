/*
 * Wraps the outcome of one fetch as an optional FetchFailure: the no-argument constructor makes a
 * fill, the other two make a failure, and toString prints "FetchResult{fill}" or the failure's own
 * text.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.ads.RequestFailure;

/**
 * A fill, or the failure that stands for its absence; the shared instances are compared by
 * identity.
 */
public class FetchResult {
    public static final FetchResult TIMEOUT = new FetchResult(RequestFailure.TIMEOUT, "Fetch timed out");
    public static final FetchResult ADAPTER_NOT_ON_BOARD = new FetchResult(RequestFailure.ADAPTER_NOT_ON_BOARD, "Adapter not on board");
    public static final FetchResult CAPPED = new FetchResult(RequestFailure.CAPPED, "Network capped");

    private final FetchFailure fetchFailure;

    /**
     * Leaves fetchFailure null, which is the one thing isSuccess checks.
     */
    public FetchResult() {
        this.fetchFailure = null;
    }

    /**
     * Convenience form that builds the FetchFailure from the request failure and message.
     */
    public FetchResult(RequestFailure requestFailure, String message) {
        this(new FetchFailure(requestFailure, message));
    }

    public FetchResult(FetchFailure fetchFailure) {
        this.fetchFailure = fetchFailure;
    }

    public boolean isSuccess() {
        return this.fetchFailure == null;
    }

    public FetchFailure getFetchFailure() {
        return this.fetchFailure;
    }

    @Override
    public String toString() {
        return isSuccess() ? "FetchResult{fill}" : "FetchResult{" + this.fetchFailure + "}";
    }
}
