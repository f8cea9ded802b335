/*
 * Represents one placement from the config: name, id, ad type, placement-level capping rules, ad
 * units, the mediation fallback flag and a banner refresh interval. parseMap reads the
 * "placements" array into a map keyed by id, handing ad units to AdUnit.parseList and capping
 * rules to CappingRuleParser. MediateResponseParser looks placements up by id and returns EMPTY
 * when an id is missing.
 */
package app.waterfall;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class Placement {
    /**
     * Returned for unknown ids: id -1, UNKNOWN type, no rules or ad units, fallback enabled and
     * refresh -1.
     */
    public static final Placement EMPTY = new Placement("", -1, Constants.AdType.UNKNOWN, Collections.emptyList(), Collections.emptyList(), true, -1);
    public final Constants.AdType adType;
    public final List<AdUnit> adUnits;
    public final List<CappingRule> cappingRules;
    public final int bannerRefreshInterval;
    public final int id;
    public final boolean mediationFallback;
    public final String name;

    public Placement(@NonNull String name, int id, Constants.AdType adType, @NonNull List<CappingRule> cappingRules, @NonNull List<AdUnit> adUnits, boolean mediationFallback, int bannerRefreshInterval) {
        // The name is trimmed, so "  Main " is stored as "Main"; a null name throws
        // NullPointerException here.
        this.name = name.trim();
        this.id = id;
        this.adType = adType;
        this.cappingRules = cappingRules;
        this.adUnits = adUnits;
        this.mediationFallback = mediationFallback;
        this.bannerRefreshInterval = bannerRefreshInterval;
    }

    public Constants.AdType getAdType() {
        return this.adType;
    }

    public AdUnit getPrimaryAdUnit() {
        // An empty ad-unit list yields AdUnit.EMPTY, whose empty exchange URL makes
        // WaterfallResultCallback skip the auction.
        return this.adUnits.isEmpty() ? AdUnit.EMPTY : this.adUnits.get(0);
    }

    public String getName() {
        return this.name;
    }

    public String toString() {
        return "Placement{name='" + this.name + '\'' + ", id=" + this.id + ", adType=" + this.adType + ", cappingRules=" + this.cappingRules + ", adUnits=" + this.adUnits + ", mediationFallback=" + this.mediationFallback + ", bannerRefreshInterval=" + this.bannerRefreshInterval + '}';
    }

    @NonNull
    public static Map<Integer, Placement> parseMap(@Nullable JSONArray placementsArray) {
        if(placementsArray == null) {
            return Collections.emptyMap();
        }
        HashMap<Integer, Placement> result = new HashMap<>();
        int jsonArrLength = placementsArray.length();
        for ( int i = 0; i < jsonArrLength; i++) {
            JSONObject placementObject = placementsArray.optJSONObject(i);
            // Elements that are not JSON objects are skipped.
            if (placementObject != null) {
                String name = placementObject.optString("name");
                int id = placementObject.optInt("id");
                Constants.AdType adType = Constants.AdType.fromPlacementType(placementObject.optString("type"));
                List<CappingRule> cappingRules = CappingRuleParser.parseList(placementObject.optJSONArray("frequency_limits"), 0);
                List<AdUnit> adUnits = AdUnit.parseList(placementObject.optJSONArray("ad_units"));
                // Fallback defaults to true when the key is absent, the same as in EMPTY.
                boolean mediationFallback = placementObject.optBoolean("mediation_fallback", true);
                JSONObject refresh = placementObject.optJSONObject("refresh");
                // -1 means no refresh and is used when "refresh" or its "interval" key is missing;
                // otherwise the interval is raised to at least 15, so 10 becomes 15 and 30 stays
                // 30, and a non-numeric interval reads as 0 and also becomes 15.
                int refreshInterval = refresh == null || !refresh.has("interval") ? -1 : Math.max(refresh.optInt("interval"), 15);
                // A repeated id overwrites the earlier entry, so the last placement with that id
                // wins; a missing id reads as 0.
                result.put(id, new Placement(name, id, adType, cappingRules, adUnits, mediationFallback, refreshInterval));
            }
        }
        return result;
    }
}
