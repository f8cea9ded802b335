/*
 * Each constant carries three fixed strings: a canonical name, a marketing name and the fully
 * qualified class name of its adapter.
 */
package com.fyber.fairbid.mediation;

/**
 * The networks the SDK ships adapters for.
 */
public enum Network {
    UNITYADS("UnityAds", "Unity Ads", "mediation.adapter.UnityAdsAdapter"),
    FYBERMARKETPLACE("FyberMarketplace", "Fyber Marketplace", "mediation.adapter.MarketplaceAdapter");

    public final String canonicalName;
    public final String marketingName;
    public final String adapterClassName;

    Network(String canonicalName, String marketingName, String adapterClassName) {
        this.canonicalName = canonicalName;
        this.marketingName = marketingName;
        this.adapterClassName = adapterClassName;
    }

    /**
     * NetworkAdapter's getCanonicalName and toString read this first constructor string.
     */
    public String getCanonicalName() {
        return this.canonicalName;
    }
}
