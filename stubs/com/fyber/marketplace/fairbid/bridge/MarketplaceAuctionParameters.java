// Stand-in for the marketplace SDK: only the members this project calls, for builds and tests without the real SDK.
package com.fyber.marketplace.fairbid.bridge;

import java.util.List;

import org.json.JSONObject;

/**
 * Device and app facts sent with a marketplace auction request.
 */
public interface MarketplaceAuctionParameters {

    List<Integer> getSupportedApis();

    List<String> getSupportedMimes();

    List<Integer> getSupportedProtocols();

    String getAdvertisingId();

    boolean hasAmazonAdvertisingId();

    String getAmazonAdvertisingId();

    Boolean isLimitTrackingEnabled();

    String getAppVersion();

    int getHeight();

    int getWidth();

    String getLanguage();

    String getDeviceModel();

    List<String> getInputLanguages();

    String getMobileCountryCode();

    String getNetwork();

    String getCarrier();

    String getMobileNetworkCode();

    int getSupportedTypesBitwise();

    String getBundleId();

    JSONObject getMarketplaceEntry();

    String getLatitudeLongitude();

    String getHorizontalAccuracy();

    String getTimeAccuracy();

    String getVerticalAccuracy();
}
