/*
 * Carries a mediation request and its waterfall result together as the input of a marketplace
 * fetch; both fields are set once.
 */
package app.fetch;

import com.fyber.fairbid.mediation.request.MediationRequest;

import app.waterfall.WaterfallResult;

/**
 * The request and waterfall result behind a marketplace fetch.
 */
public class ExchangeFetchParams {
    public final MediationRequest request;
    public final WaterfallResult waterfallResult;

    public ExchangeFetchParams(MediationRequest request, WaterfallResult waterfallResult) {
        this.request = request;
        this.waterfallResult = waterfallResult;
    }
}
