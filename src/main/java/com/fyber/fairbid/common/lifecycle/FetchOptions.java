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

    public FetchOptions(a_2 builder) {
        this.networkName = builder.a;
        this.adType = builder.c;
        this.placement = builder.b;
        this.networkInstanceId = builder.e;
        this.pmnAd = builder.f;
        this.exchangeFetchParams = builder.g;
        this.isAuctionRequest = builder.h_3;
        this.exchangeBid = builder.i;
        this.bannerValue = builder.j;
    }

    public static a_2 builder(String networkName, Constants.AdType adType) {
        return new a_2(networkName, adType);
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
        return "FetchOptions{network=" + this.networkName + ", adType=" + this.adType + ", instanceId=" + this.networkInstanceId + ", auction=" + this.isAuctionRequest + '}';
    }

    public static class a_2 {
        public final String a;
        public final Constants.AdType c;
        public Placement b;
        public String e;
        public PMNAd f;
        public ExchangeFetchParams g;
        public boolean h_3;
        public ExchangeBid i;
        public Object j;

        public a_2(String networkName, Constants.AdType adType) {
            this.a = networkName;
            this.c = adType;
        }
    }
}
