/*
 * Carries the inputs of one ad fetch, built through a Builder. builder takes the network name and
 * ad type, which stay fixed. Placement, instance id, programmatic ad, exchange parameters,
 * exchange bid, auction flag and banner value are set on the builder's public fields and copied
 * once by the constructor. Fields left unset stay null, and isAuctionRequest stays false.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.sdk.ads.PMNAd;

import app.exchange.ExchangeBid;
import app.fetch.ExchangeFetchParams;
import app.waterfall.Placement;

public class FetchOptions {
    public final String networkName;
    public final Constants.AdType adType;
    public final Placement placement;
    public final String networkInstanceId;
    public final PMNAd pmnAd;
    public final ExchangeFetchParams exchangeFetchParams;
    public final boolean isAuctionRequest;
    public final ExchangeBid exchangeBid;
    public final Object bannerValue;

    public FetchOptions(Builder builder) {
        this.networkName = builder.networkName;
        this.adType = builder.adType;
        this.placement = builder.placement;
        this.networkInstanceId = builder.networkInstanceId;
        this.pmnAd = builder.pmnAd;
        this.exchangeFetchParams = builder.exchangeFetchParams;
        this.isAuctionRequest = builder.isAuctionRequest;
        this.exchangeBid = builder.exchangeBid;
        this.bannerValue = builder.bannerValue;
    }

    public static Builder builder(String networkName, Constants.AdType adType) {
        return new Builder(networkName, adType);
    }

    public Constants.AdType getAdType() {
        return this.adType;
    }

    public String getNetworkInstanceId() {
        return this.networkInstanceId;
    }

    public PMNAd getPMNAd() {
        return this.pmnAd;
    }

    @Override
    public String toString() {
        // toString shows only the network, ad type, instance id and auction flag, leaving out the
        // placement, programmatic ad, exchange parameters and bid, and banner value.
        return "FetchOptions{network=" + this.networkName + ", adType=" + this.adType + ", instanceId=" + this.networkInstanceId + ", auction=" + this.isAuctionRequest + '}';
    }

    public static class Builder {
        public final String networkName;
        public final Constants.AdType adType;
        public Placement placement;
        public String networkInstanceId;
        public PMNAd pmnAd;
        public ExchangeFetchParams exchangeFetchParams;
        public boolean isAuctionRequest;
        public ExchangeBid exchangeBid;
        public Object bannerValue;

        public Builder(String networkName, Constants.AdType adType) {
            this.networkName = networkName;
            this.adType = adType;
        }
    }
}
