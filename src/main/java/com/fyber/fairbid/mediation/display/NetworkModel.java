/*
 * Holds one waterfall entry: network name, numeric id, type, ad unit, capping rules, instance data
 * and price. The instance id is the id as text, and a null placement id is stored as "".
 * fetchTimeoutMillis is the one mutable field and starts at 10000 ms.
 */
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

    public final String name;
    public final int id;
    public final Type type;
    public final int adUnitId;
    public final List<CappingRule> cappingRules;
    public final Map<String, Object> instanceData;
    /**
     * This value is in milliseconds; callers may overwrite it for each entry.
     */
    public int fetchTimeoutMillis = DEFAULT_FETCH_TIMEOUT_MILLIS;
    public final double pricingValue;
    public final String instanceId;
    private final String placementId;

    public enum Type {
        TRADITIONAL_MEDIATION,
        PROGRAMMATIC_MEDIATION,
        FYBER_MARKET_PLACE
    }

    public NetworkModel(@NonNull String network, int id, Type type, int adUnitId, String placementId, @NonNull List<CappingRule> cappingRules, @NonNull Map<String, Object> instanceData, double pricingValue) {
        this.name = network;
        this.id = id;
        this.type = type;
        this.adUnitId = adUnitId;
        // getPlacementId is @NonNull, so null is turned into "" here.
        this.placementId = placementId == null ? "" : placementId;
        this.cappingRules = cappingRules;
        this.instanceData = instanceData;
        this.pricingValue = pricingValue;
        // An id of 42 gives the instance id "42".
        this.instanceId = String.valueOf(id);
    }

    @NonNull
    public String getPlacementId() {
        return this.placementId;
    }

    public boolean isBidder() {
        // True only for PROGRAMMATIC_MEDIATION; FYBER_MARKET_PLACE entries are not bidders here.
        return this.type == Type.PROGRAMMATIC_MEDIATION;
    }

    @Override
    public String toString() {
        return "+-- Network name: " + this.name + ", id: " + this.id + ", placement id: " + this.placementId + ", pricing value: " + this.pricingValue;
    }
}
