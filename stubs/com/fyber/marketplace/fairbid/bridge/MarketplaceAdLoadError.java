// Stand-in for the marketplace SDK: only the members this project calls, for builds and tests without the real SDK.
package com.fyber.marketplace.fairbid.bridge;

/**
 * Why an ad load failed.
 */
public class MarketplaceAdLoadError {

    private final String errorMessage;

    public MarketplaceAdLoadError(String message) {
        this.errorMessage = message;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    @Override
    public String toString() {
        return "MarketplaceAdLoadError{message=" + errorMessage + "}";
    }
}
