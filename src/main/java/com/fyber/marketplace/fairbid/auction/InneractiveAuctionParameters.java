/*
 * Adapts device and app data from an AuctionRequestData object to the MarketplaceAuctionParameters
 * interface used when building marketplace auctions. Nearly every getter forwards directly to the
 * wrapped object, and nothing is copied or cached here. The advertising-id getters also consult a
 * static flag in AdvertisingIdInfo to route the single stored id to one of two outputs. The
 * location getter joins two coordinates into one string, and the marketplace entry is a fresh
 * empty JSON object.
 */
package com.fyber.marketplace.fairbid.auction;

import com.fyber.inneractive.sdk.auction.AuctionRequestData;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAuctionParameters;

import java.util.List;

import org.json.JSONObject;

public final class InneractiveAuctionParameters implements MarketplaceAuctionParameters {

    /**
     * Source of nearly every value returned below; assigned once in the constructor.
     */
    final AuctionRequestData deviceInfo;

    /**
     * No null check is made, so a null argument only shows up later as a NullPointerException from
     * the forwarding getters.
     */
    public InneractiveAuctionParameters(AuctionRequestData deviceInfo) {
        this.deviceInfo = deviceInfo;
    }

    @Override
    public final List<Integer> getSupportedApis() {
        return deviceInfo.getSupportedApis();
    }

    @Override
    public final List<String> getSupportedMimes() {
        return deviceInfo.getSupportedMimes();
    }

    @Override
    public final List<Integer> getSupportedProtocols() {
        return deviceInfo.getSupportedProtocols();
    }

    // The same id is reported either as the regular or as the Amazon advertising id, never both.
    @Override
    public final String getAdvertisingId() {
        // The flag is read again on each call rather than stored, so this getter,
        // hasAmazonAdvertisingId and getAmazonAdvertisingId agree only while the flag does not
        // change between calls.
        return !com.fyber.inneractive.sdk.config.AdvertisingIdInfo.isAmazonAdvertisingId() ? deviceInfo.getAdvertisingId() : null;
    }

    @Override
    public final boolean hasAmazonAdvertisingId() {
        return com.fyber.inneractive.sdk.config.AdvertisingIdInfo.isAmazonAdvertisingId();
    }

    @Override
    public final String getAmazonAdvertisingId() {
        return com.fyber.inneractive.sdk.config.AdvertisingIdInfo.isAmazonAdvertisingId() ? deviceInfo.getAdvertisingId() : null;
    }

    @Override
    public final Boolean isLimitTrackingEnabled() {
        return deviceInfo.isLimitTrackingEnabled();
    }

    @Override
    public final String getAppVersion() {
        return deviceInfo.getAppVersion();
    }

    @Override
    public final int getHeight() {
        return deviceInfo.getHeight();
    }

    @Override
    public final int getWidth() {
        return deviceInfo.getWidth();
    }

    @Override
    public final String getLanguage() {
        return deviceInfo.getLanguage();
    }

    @Override
    public final String getDeviceModel() {
        return deviceInfo.getDeviceModel();
    }

    @Override
    public final List<String> getInputLanguages() {
        return deviceInfo.getInputLanguages();
    }

    @Override
    public final String getMobileCountryCode() {
        return deviceInfo.getMobileCountryCode();
    }

    @Override
    public final String getNetwork() {
        return deviceInfo.getNetwork();
    }

    @Override
    public final String getCarrier() {
        return deviceInfo.getCarrier();
    }

    @Override
    public final String getMobileNetworkCode() {
        return deviceInfo.getMobileNetworkCode();
    }

    @Override
    public final int getSupportedTypesBitwise() {
        return deviceInfo.getSupportedTypesBitwise();
    }

    @Override
    public final String getBundleId() {
        return deviceInfo.getBundleId();
    }

    @Override
    public final JSONObject getMarketplaceEntry() {
        // A new object is built on every call, so keys a caller adds never carry over to later
        // calls.
        return new JSONObject();
    }

    @Override
    public final String getLatitudeLongitude() {
        // String concatenation joined by a comma with no space, e.g. latitude 40.7 and longitude
        // -74.0 give "40.7,-74.0"; a null object from either getter would appear as the text null.
        return deviceInfo.getLatitude() + "," + deviceInfo.getLongitude();
    }

    @Override
    public final String getHorizontalAccuracy() {
        return deviceInfo.getHorizontalAccuracy();
    }

    @Override
    public final String getTimeAccuracy() {
        return deviceInfo.getTimeAccuracy();
    }

    @Override
    public final String getVerticalAccuracy() {
        return deviceInfo.getVerticalAccuracy();
    }
}
