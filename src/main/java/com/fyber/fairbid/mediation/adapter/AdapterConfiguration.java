/*
 * Turns the config's array of network entries into one configuration per entry, pairing the
 * entry's own JSON with the placement ids that the given map holds for that entry's name. getValue
 * then reads single settings from that JSON as strings.
 */
package com.fyber.fairbid.mediation.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import app.network.NetworkPlacementIds;

/**
 * One entry of the config's networks: its values, and the placement ids the waterfalls give it.
 */
public class AdapterConfiguration {
    public final String name;
    public final JSONObject values;
    public final NetworkPlacementIds placementIds;

    public AdapterConfiguration(@NonNull String name, @NonNull JSONObject values, @NonNull NetworkPlacementIds placementIds) {
        this.name = name;
        this.values = values;
        this.placementIds = placementIds;
    }

    @NonNull
    public static List<AdapterConfiguration> fromJsonArray(@Nullable JSONArray networks, @NonNull Map<String, NetworkPlacementIds> idsByNetwork) {
        List<AdapterConfiguration> result = new ArrayList<>();
        if (networks != null) {
            for (int i = 0; i < networks.length(); i++) {
                JSONObject network = networks.optJSONObject(i);
                String name = network == null ? "" : network.optString("name");
                if (!name.isEmpty()) {
                    NetworkPlacementIds ids = idsByNetwork.get(name);
                    // A name absent from the map gets an empty NetworkPlacementIds, so
                    // placementIds is never null.
                    result.add(new AdapterConfiguration(name, network, ids != null ? ids : new NetworkPlacementIds()));
                }
            }
        }
        return result;
    }

    @Nullable
    public String getValue(String key) {
        // The has check tells an absent key, which gives null, from a present one; optString turns
        // non-string values into text, so 5 gives "5".
        return this.values.has(key) ? this.values.optString(key) : null;
    }

    @NonNull
    public NetworkPlacementIds getPlacementIds() {
        return this.placementIds;
    }

    @NonNull
    @Override
    public String toString() {
        return "AdapterConfiguration{name=" + this.name + ", placementIds=" + this.placementIds + '}';
    }
}
