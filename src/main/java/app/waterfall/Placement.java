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
     * Fallback placement: id -1, unknown type, no ad units, fallback enabled and refresh -1.
     */
    public static final Placement EMPTY = new Placement("", -1, Constants.AdType.UNKNOWN, Collections.emptyList(), Collections.emptyList(), true, -1);
    public final Constants.AdType adType;
    public final List<AdUnit> adUnits;
    public final List<CappingRule> cappingRules;
    public final int bannerRefreshInterval;
    public final int id;
    public final boolean mediationFallback;
    public final String name;

    public Placement(@NonNull String str, int i, Constants.AdType adType, @NonNull List<CappingRule> list, @NonNull List<AdUnit> list2, boolean z, int i2) {
        // The name is trimmed, so the surrounding whitespace in config is not kept.
        this.name = str.trim();
        this.id = i;
        this.adType = adType;
        this.cappingRules = list;
        this.adUnits = list2;
        this.mediationFallback = z;
        this.bannerRefreshInterval = i2;
    }

    public Constants.AdType getAdType() {
        return this.adType;
    }

    public AdUnit getPrimaryAdUnit() {
        // The first ad unit is primary; with none, EMPTY is returned so the auction is skipped.
        AdUnit adUnit = this.adUnits.isEmpty() ? AdUnit.EMPTY : this.adUnits.get(0);
        return adUnit;
    }

    public String getName() {
        return this.name;
    }

    public String toString() {
        return "Placement{name='" + this.name + '\'' + ", id=" + this.id + ", adType=" + this.adType + ", cappingRules=" + this.cappingRules + ", adUnits=" + this.adUnits + ", mediationFallback=" + this.mediationFallback + ", bannerRefreshInterval=" + this.bannerRefreshInterval + '}';
    }

    @NonNull
    public static Map<Integer, Placement> parseMap(@Nullable JSONArray jSONArray) {
        if(jSONArray == null) {
            return Collections.emptyMap();
        }
        HashMap<Integer, Placement> result = new HashMap<>();
        int jsonArrLength = jSONArray.length();
        for ( int i = 0; i < jsonArrLength; i++) {
            JSONObject jSONObject = jSONArray.optJSONObject(i);
            if (jSONObject != null) {
                String optString = jSONObject.optString("name");
                int optInt = jSONObject.optInt("id");
                Constants.AdType fromPlacementType = Constants.AdType.fromPlacementType(jSONObject.optString("type"));
                List<CappingRule> parseList = CappingRuleParser.parseList(jSONObject.optJSONArray("frequency_limits"), 0);
                List<AdUnit> parseList2 = AdUnit.parseList(jSONObject.optJSONArray("ad_units"));
                // Fallback is on unless the config sets it false.
                boolean optBoolean = jSONObject.optBoolean("mediation_fallback", true);
                JSONObject optJSONObject = jSONObject.optJSONObject("refresh");
                // -1 means no refresh; a given interval is raised to at least 15, so 10 becomes 15
                // and 30 stays 30.
                int max = optJSONObject == null || !optJSONObject.has("interval") ? -1 : Math.max(optJSONObject.optInt("interval"), 15);
                result.put(optInt, new Placement(optString, optInt, fromPlacementType, parseList, parseList2, optBoolean, max));
            }
        }
        return result;
    }
}
