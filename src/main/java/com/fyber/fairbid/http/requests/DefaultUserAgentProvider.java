/*
 * Builds the User-Agent header from the Android release and the config's auction parameters, read
 * again on every call.
 */
package com.fyber.fairbid.http.requests;

import android.os.Build;

import androidx.annotation.NonNull;

import com.fyber.marketplace.fairbid.bridge.MarketplaceAuctionParameters;

import mediation.adapter.MarketplaceAdapter;

/**
 * The user agent of exchange requests: the OS, the device model and the app.
 */
public class DefaultUserAgentProvider implements UserAgentProvider {
    public final MarketplaceAdapter.MarketplaceConfig marketplaceConfig;

    public DefaultUserAgentProvider(@NonNull MarketplaceAdapter.MarketplaceConfig marketplaceConfig) {
        this.marketplaceConfig = marketplaceConfig;
    }

    @Override
    public String getUserAgent() {
        MarketplaceAuctionParameters parameters = this.marketplaceConfig.getAuctionParameters();
        // E.g. release 13, model X1, bundle com.example.app and version 2.1 give "Mozilla/5.0
        // (Linux; Android 13; X1) com.example.app/2.1".
        return "Mozilla/5.0 (Linux; Android " + Build.VERSION.RELEASE + "; " + parameters.getDeviceModel() + ") " + parameters.getBundleId() + "/" + parameters.getAppVersion();
    }
}
