/*
 * Holds a programmatic ad's markup, id, price and raw JSON. The placement id is the only mutable
 * field and stays null until setPlacementId is called.
 */
package com.fyber.fairbid.sdk.ads;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A programmatic ad won at the exchange, to be loaded by the programmatic adapter.
 */
public class PMNAd {
    public final String markup;
    public final String pmnId;
    public final double price;
    public final JSONObject pmn;
    private String placementId;

    public PMNAd(String markup, String pmnId, double price, JSONObject pmn) {
        this.markup = markup;
        this.pmnId = pmnId;
        this.price = price;
        this.pmn = pmn;
    }

    public static PMNAd fromPmnDataResponse(String markup, JSONObject pmn, double price) throws JSONException {
        // getString throws JSONException when "pmn_id" is missing or null, so no ad is built
        // without an id. The whole pmn object is kept as given.
        return new PMNAd(markup, pmn.getString("pmn_id"), price, pmn);
    }

    public String getPmnId() {
        return this.pmnId;
    }

    public String getPlacementId() {
        return this.placementId;
    }

    public void setPlacementId(String placementId) {
        this.placementId = placementId;
    }

    @Override
    public String toString() {
        return "PMNAd{pmnId=" + this.pmnId + ", price=" + this.price + ", placementId=" + this.placementId + '}';
    }
}
