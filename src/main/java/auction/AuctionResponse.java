/*
 * Holds one exchange answer as final fields. Every public constructor forwards to the private one,
 * which fills the fields the response kind does not carry with null, false or 0.0.
 * ValidationResult pairs a validity flag with a message, with one implementation for a valid
 * result and one for an invalid result.
 */
package auction;

import org.json.JSONObject;

import app.mediation.AdTrackingUrls;

/**
 * The exchange's answer as read from its body and headers.
 */
public class AuctionResponse {
    public final ResponseType type;
    // the X-IA-Session header
    public final String impressionId;
    public final AdTrackingUrls trackingUrls;
    public final String advertiserDomain;
    public final String creativeId;
    public final String campaignId;
    public final String demandSource;
    public final double pricingValue;
    /**
     * hasAd stays false for the no-argument and four-argument forms, whatever type they are given.
     */
    public final boolean hasAd;
    public final JSONObject auction;
    public final JSONObject pmn;
    public final AdTrackingUrls mediationFallback;
    public final String markup;

    public enum ResponseType {
        FMP,
        PMN,
        TMN,
        UNKNOWN
    }

    public AuctionResponse() {
        // With no arguments the response is UNKNOWN, and its tracking urls fall back to
        // AdTrackingUrls.EMPTY rather than null.
        this(ResponseType.UNKNOWN, null, AdTrackingUrls.EMPTY, null, null, null, null, 0.0, false, null, null, null, null);
    }

    /**
     * In each public constructor the sessionId argument becomes impressionId; this form keeps only
     * session, tracking, price and type.
     */
    public AuctionResponse(String sessionId, AdTrackingUrls trackingUrls, double pricingValue, ResponseType type) {
        this(type, sessionId, trackingUrls, null, null, null, null, pricingValue, false, null, null, null, null);
    }

    /**
     * This form carries the advertiser, creative, campaign and demand-source details and leaves
     * pmn null.
     */
    public AuctionResponse(String sessionId, AdTrackingUrls trackingUrls, String advertiserDomain, String creativeId, String campaignId, String demandSource, double pricingValue, boolean hasAd, JSONObject auction, ResponseType type, AdTrackingUrls mediationFallback, String markup) {
        this(type, sessionId, trackingUrls, advertiserDomain, creativeId, campaignId, demandSource, pricingValue, hasAd, auction, null, mediationFallback, markup);
    }

    /**
     * This form carries a pmn object in place of the advertiser, creative, campaign and
     * demand-source details, which stay null.
     */
    public AuctionResponse(String sessionId, AdTrackingUrls trackingUrls, JSONObject pmn, double pricingValue, boolean hasAd, JSONObject auction, ResponseType type, AdTrackingUrls mediationFallback, String markup) {
        this(type, sessionId, trackingUrls, null, null, null, null, pricingValue, hasAd, auction, pmn, mediationFallback, markup);
    }

    private AuctionResponse(ResponseType type, String impressionId, AdTrackingUrls trackingUrls, String advertiserDomain, String creativeId, String campaignId, String demandSource, double pricingValue, boolean hasAd, JSONObject auction, JSONObject pmn, AdTrackingUrls mediationFallback, String markup) {
        this.type = type;
        this.impressionId = impressionId;
        this.trackingUrls = trackingUrls;
        this.advertiserDomain = advertiserDomain;
        this.creativeId = creativeId;
        this.campaignId = campaignId;
        this.demandSource = demandSource;
        this.pricingValue = pricingValue;
        this.hasAd = hasAd;
        this.auction = auction;
        this.pmn = pmn;
        this.mediationFallback = mediationFallback;
        this.markup = markup;
    }

    public interface ValidationResult {
        boolean isValid();

        String getMessage();
    }

    public static class ValidResult implements ValidationResult {
        @Override
        public boolean isValid() {
            return true;
        }

        @Override
        public String getMessage() {
            // A valid result carries no message, so getMessage gives null.
            return null;
        }
    }

    public static class InvalidResult implements ValidationResult {
        public final String message;

        public InvalidResult(String message) {
            this.message = message;
        }

        @Override
        public boolean isValid() {
            return false;
        }

        @Override
        public String getMessage() {
            return this.message;
        }
    }
}
