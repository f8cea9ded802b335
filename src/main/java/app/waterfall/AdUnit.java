/*
 * Holds one ad unit from the mediation config: its name, id, capping rules, ordered waterfall of
 * network models, exchange URL and fill cooldown, all fixed at construction. parseList turns a
 * JSON array of ad-unit objects into these, building each waterfall entry as a NetworkModel and
 * handing capping rules to CappingRuleParser. Placement.parseMap calls it once for each
 * placement's "ad_units" array.
 */
package app.waterfall;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.mediation.display.NetworkModel;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.SdkUtils;

public final class AdUnit {
    /**
     * Placeholder that Placement.getPrimaryAdUnit returns when a placement has no ad units; id -1
     * and empty strings and lists let callers read its fields without null checks.
     */
    public static final AdUnit EMPTY = new AdUnit("", -1, Collections.emptyList(), Collections.emptyList(), "", 0);
    public final String name;

    public final int id;

    public final List<CappingRule> frequencyLimits;

    public final List<NetworkModel> waterfall;

    public final String exchangeUrl;

    public final int fillCooldownTime;

    public AdUnit(@NonNull String name, int id, @NonNull List<CappingRule> frequencyLimits, @NonNull List<NetworkModel> waterfall, @NonNull String exchangeUrl, int fillCooldownTime) {
        this.name = name;
        this.frequencyLimits = frequencyLimits;
        this.waterfall = waterfall;
        this.exchangeUrl = exchangeUrl;
        this.fillCooldownTime = fillCooldownTime;
        this.id = id;
    }

    @NonNull
    public static List<AdUnit> parseList(@Nullable JSONArray adUnitsArray) {
        // A missing or non-array "ad_units" value yields an immutable empty list rather than null.
        if (adUnitsArray == null) {
            return Collections.emptyList();
        }
        List<AdUnit> adUnits = new ArrayList<>();
        int length = adUnitsArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject adUnitObject = adUnitsArray.optJSONObject(i);
            // Elements that are not JSON objects are skipped silently, so the result can be
            // shorter than the input array.
            if (adUnitObject != null) {
                String name = adUnitObject.optString("name");
                int id = adUnitObject.optInt("id");
                List<CappingRule> frequencyLimits = CappingRuleParser.parseList(adUnitObject.optJSONArray("frequency_limits"), 1);
                JSONArray waterfallArray = adUnitObject.optJSONArray("waterfall");
                // Without a "waterfall" array the ad unit gets an immutable empty list; otherwise
                // a fresh list is filled in the order the config gives.
                List<NetworkModel> waterfall = waterfallArray == null ? Collections.emptyList() : new ArrayList<>();
                if (waterfallArray != null) {
                    int waterfallLength = waterfallArray.length();
                    for (int j = 0; j < waterfallLength; j++) {
                        JSONObject networkObject = waterfallArray.optJSONObject(j);
                        if (networkObject != null) {
                            // Each network gets the enclosing ad unit's id, its own capping rules
                            // (parsed with 2 where the ad unit passes 1) and pricing 0.0 when
                            // "pricing_value" is absent; "programmatic": true picks
                            // PROGRAMMATIC_MEDIATION, and anything else picks
                            // TRADITIONAL_MEDIATION.
                            waterfall.add(new NetworkModel(networkObject.optString("network"), networkObject.optInt("id"), networkObject.optBoolean("programmatic") ? NetworkModel.Type.PROGRAMMATIC_MEDIATION : NetworkModel.Type.TRADITIONAL_MEDIATION, id, networkObject.optString("placement_id"), CappingRuleParser.parseList(networkObject.optJSONArray("frequency_limits"), 2), SdkUtils.toMap(networkObject.optJSONObject("instance_data")), networkObject.optDouble("pricing_value", 0.0d)));
                        }
                    }
                }
                // An absent "exchange_url" gives an empty string, which WaterfallResultCallback
                // treats as "no auction"; an absent "fill_cooldown_time" gives 0.
                adUnits.add(new AdUnit(name, id, frequencyLimits, waterfall, adUnitObject.optString("exchange_url"), adUnitObject.optInt("fill_cooldown_time", 0)));
            }
        }
        return adUnits;
    }
}
