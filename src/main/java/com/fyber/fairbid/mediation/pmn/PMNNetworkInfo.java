/*
 * Holds a programmatic network's name, bid token and placement id, all final and set by the
 * constructor.
 */
package com.fyber.fairbid.mediation.pmn;

/**
 * What a programmatic network bids with.
 */
public class PMNNetworkInfo {
    public final String network;
    public final String token;
    public final String placementId;

    public PMNNetworkInfo(String network, String token, String placementId) {
        this.network = network;
        this.token = token;
        this.placementId = placementId;
    }
}
