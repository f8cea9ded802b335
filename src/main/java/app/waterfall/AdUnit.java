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
     * Placeholder returned when a placement has no ad units; its empty exchange URL makes callers
     * skip the auction.
     */
    public static final AdUnit EMPTY = new AdUnit("", -1, Collections.emptyList(), Collections.emptyList(), "", 0);
    public final String name;

    public final int id;

    public final List<CappingRule> frequencyLimits;

    public final List<NetworkModel> waterfall;

    public final String exchangeUrl;

    public final int fillCooldownTime;

    public AdUnit(@NonNull String str, int i, @NonNull List<CappingRule> list, @NonNull List<NetworkModel> list2, @NonNull String str2, int i2) {
        this.name = str;
        this.frequencyLimits = list;
        this.waterfall = list2;
        this.exchangeUrl = str2;
        this.fillCooldownTime = i2;
        this.id = i;
    }

    @NonNull
    public static List<AdUnit> parseList(@Nullable JSONArray jSONArray) {
        if (jSONArray == null) {
            return Collections.emptyList();
        }
        ArrayList arrayList = new ArrayList();
        int length = jSONArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject optJSONObject = jSONArray.optJSONObject(i);
            if (optJSONObject != null) {
                String optString = optJSONObject.optString("name");
                int optInt = optJSONObject.optInt("id");
                List<CappingRule> parseList = CappingRuleParser.parseList(optJSONObject.optJSONArray("frequency_limits"), 1);
                JSONArray optJSONArray = optJSONObject.optJSONArray("waterfall");
                // With no "waterfall" key the list stays immutable and empty; a new list is built
                // only when entries will be added.
                List<NetworkModel> emptyList = optJSONArray == null ? Collections.emptyList() : new ArrayList<>();
                if (optJSONArray != null) {
                    int length2 = optJSONArray.length();
                    for (int i2 = 0; i2 < length2; i2++) {
                        JSONObject optJSONObject2 = optJSONArray.optJSONObject(i2);
                        if (optJSONObject2 != null) {
                            // Each network model carries the parent ad unit id, a 0.0 pricing
                            // fallback, and capping rules parsed with the value 2 (placement uses
                            // 0, ad unit 1).
                            emptyList.add(new NetworkModel(optJSONObject2.optString("network"), optJSONObject2.optInt("id"), optJSONObject2.optBoolean("programmatic") ? NetworkModel.Type.PROGRAMMATIC_MEDIATION : NetworkModel.Type.TRADITIONAL_MEDIATION, optInt, optJSONObject2.optString("placement_id"), CappingRuleParser.parseList(optJSONObject2.optJSONArray("frequency_limits"), 2), SdkUtils.toMap(optJSONObject2.optJSONObject("instance_data")), optJSONObject2.optDouble("pricing_value", 0.0d)));
                        }
                    }
                }
                // Missing "fill_cooldown_time" defaults to 0.
                arrayList.add(new AdUnit(optString, optInt, parseList, emptyList, optJSONObject.optString("exchange_url"), optJSONObject.optInt("fill_cooldown_time", 0)));
            }
        }
        return arrayList;
    }
}
