package com.fyber.fairbid.mediation.pmn;

/**
 * What a programmatic network bids with.
 */
public class PMNNetworkInfo {
    // network (pmn id)
    public final String a;
    // bid token
    public final String b;
    // placement id
    public final String c;

    public PMNNetworkInfo(String network, String token, String placementId) {
        this.a = network;
        this.b = token;
        this.c = placementId;
    }
}
