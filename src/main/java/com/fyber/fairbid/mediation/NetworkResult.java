/*
 * Holds one network's outcome: fetch state and result, price, demand source, win flag and creative
 * details are fixed at build time, while tracking URLs and impression ID can be replaced later
 * through setters. Builder takes the required fetch state and result and chains the optional
 * values; build copies them into a new result, so changing the builder afterwards leaves built
 * results alone. Network, adapter and display options are not stored but read through the fetch
 * state.
 */
package com.fyber.fairbid.mediation;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;

import app.mediation.AdTrackingUrls;
import app.mediation.fetch.FetchState;

/**
 * One network's outcome in a waterfall or an auction.
 */
public class NetworkResult {
    public final FetchState fetchState;
    public final FetchResult fetchResult;
    /**
     * Zero unless setPricingValue was called on the builder.
     */
    public final double pricingValue;
    public final String demandSource;
    /**
     * False unless the builder's setAsWinner was called.
     */
    public final boolean winner;
    public final String advertiserDomain;
    public final String creativeId;
    public final String campaignId;
    /**
     * Not final, so setTrackingUrls can replace it after building; the builder starts it as
     * AdTrackingUrls.EMPTY rather than null.
     */
    private AdTrackingUrls trackingUrls;
    private String impressionId;

    public NetworkResult(Builder builder) {
        this.fetchState = builder.fetchState;
        this.fetchResult = builder.fetchResult;
        this.pricingValue = builder.pricingValue;
        this.demandSource = builder.demandSource;
        this.winner = builder.winner;
        this.trackingUrls = builder.trackingUrls;
        this.impressionId = builder.impressionId;
        this.advertiserDomain = builder.advertiserDomain;
        this.creativeId = builder.creativeId;
        this.campaignId = builder.campaignId;
    }

    public FetchResult getFetchResult() {
        return this.fetchResult;
    }

    public boolean isWinner() {
        return this.winner;
    }

    /**
     * Derived on each call from the fetch state's display options rather than stored.
     */
    public NetworkModel getNetwork() {
        return this.fetchState.options.networkModel;
    }

    public NetworkAdapter getNetworkAdapter() {
        return this.fetchState.adapter;
    }

    public DisplayOptions getDisplayOptions() {
        return this.fetchState.options;
    }

    public AdTrackingUrls getTrackingUrls() {
        return this.trackingUrls;
    }

    public void setTrackingUrls(AdTrackingUrls trackingUrls) {
        this.trackingUrls = trackingUrls;
    }

    public String getImpressionId() {
        return this.impressionId;
    }

    public void setImpressionId(String impressionId) {
        this.impressionId = impressionId;
    }

    @NonNull
    @Override
    public String toString() {
        // Calls getNetwork, so printing needs a fetch state whose options hold a network model.
        return "NetworkResult{network=" + getNetwork().name + ", fetchResult=" + this.fetchResult + ", pricingValue=" + this.pricingValue + ", demandSource=" + this.demandSource + ", winner=" + this.winner + ", impressionId=" + this.impressionId + '}';
    }

    public static class Builder {
        final FetchState fetchState;
        final FetchResult fetchResult;
        double pricingValue;
        String demandSource;
        boolean winner;
        /**
         * Defaults to EMPTY, so a result built without tracking URLs does not hold null.
         */
        AdTrackingUrls trackingUrls = AdTrackingUrls.EMPTY;
        String impressionId;
        String advertiserDomain;
        String creativeId;
        String campaignId;

        /**
         * The fetch state is required, as getNetwork, getNetworkAdapter and getDisplayOptions all
         * read from it.
         */
        public Builder(@NonNull FetchState fetchState, FetchResult fetchResult) {
            this.fetchState = fetchState;
            this.fetchResult = fetchResult;
        }

        public Builder setPricingValue(double pricingValue) {
            this.pricingValue = pricingValue;
            return this;
        }

        public Builder setDemandSource(String demandSource) {
            this.demandSource = demandSource;
            return this;
        }

        public Builder setAsWinner() {
            this.winner = true;
            return this;
        }

        public Builder setTrackingUrls(AdTrackingUrls trackingUrls) {
            this.trackingUrls = trackingUrls;
            return this;
        }

        public Builder setImpressionId(String impressionId) {
            this.impressionId = impressionId;
            return this;
        }

        public Builder setAdvertiserDomain(String advertiserDomain) {
            this.advertiserDomain = advertiserDomain;
            return this;
        }

        public Builder setCreativeId(String creativeId) {
            this.creativeId = creativeId;
            return this;
        }

        public Builder setCampaignId(String campaignId) {
            this.campaignId = campaignId;
            return this;
        }

        /**
         * Copies every builder field into a new result, so one builder can build several.
         */
        public NetworkResult build() {
            return new NetworkResult(this);
        }
    }
}
