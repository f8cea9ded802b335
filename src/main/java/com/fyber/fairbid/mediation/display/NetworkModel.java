package com.fyber.fairbid.mediation.display;

import androidx.annotation.NonNull;

import java.util.List;
import java.util.Map;

import app.waterfall.CappingRule;

/**
 * One network of an ad unit's waterfall.
 */
public class NetworkModel {
    public static final int DEFAULT_FETCH_TIMEOUT_MILLIS = 10000;

    // network name
    public final String a;
    // network model id
    public final int b;
    public final a_2 c;
    // ad unit id
    public final int d;
    public final List<CappingRule> e;
    public final Map<String, Object> f;
    // fetch timeout in milliseconds
    public int h = DEFAULT_FETCH_TIMEOUT_MILLIS;
    // pricing value
    public final double i;
    public final String instanceId;
    private final String placementId;

    public enum a_2 {
        TRADITIONAL_MEDIATION,
        PROGRAMMATIC_MEDIATION,
        FYBER_MARKET_PLACE
    }

    public NetworkModel(@NonNull String network, int id, a_2 type, int adUnitId, String placementId, @NonNull List<CappingRule> cappingRules, @NonNull Map<String, Object> instanceData, double pricingValue) {
        this.a = network;
        this.b = id;
        this.c = type;
        this.d = adUnitId;
        this.placementId = placementId == null ? "" : placementId;
        this.e = cappingRules;
        this.f = instanceData;
        this.i = pricingValue;
        this.instanceId = String.valueOf(id);
    }

    @NonNull
    public String getPlacementId() {
        return this.placementId;
    }

    public boolean isBidder() {
        return this.c == a_2.PROGRAMMATIC_MEDIATION;
    }

    @Override
    public String toString() {
        return "+-- Network name: " + this.a + ", id: " + this.b + ", placement id: " + this.placementId + ", pricing value: " + this.i;
    }
}
