package app.waterfall;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.waterfall.services.MediationServices;

/**
 * Parses frequency limits, {"count": N, "interval": seconds}, at a level: 0 placement, 1 ad unit,
 * 2 network. Without an interval a limit counts every impression.
 */
public final class CappingRuleParser {

    /**
     * A null array gives an empty, immutable list. Entries that are not objects, or whose count is
     * missing, zero or negative, are skipped, so every rule has a count of at least 1.
     */
    @NonNull
    public static List<CappingRule> parseList(@Nullable JSONArray json, int level) {
        if (json == null) {
            return Collections.emptyList();
        }
        List<CappingRule> rules = new ArrayList<>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject limit = json.optJSONObject(i);
            if (limit != null && limit.optInt("count", 0) > 0) {
                // A missing interval reads as 0, which makes the limit count every impression ever
                // recorded.
                rules.add(new FrequencyLimit(level, limit.optInt("count"), limit.optLong("interval", 0)));
            }
        }
        return rules;
    }

    /**
     * Capped once the impressions held for its level and id inside the interval reach the count.
     */
    public static class FrequencyLimit implements CappingRule {
        /**
         * Chooses which id of an impression is compared. 0 is placement, 1 is ad unit, and any
         * other value is network model.
         */
        public final int level;
        public final int count;
        public final long intervalSeconds;

        public FrequencyLimit(int level, int count, long intervalSeconds) {
            this.level = level;
            this.count = count;
            this.intervalSeconds = intervalSeconds;
        }

        @Override
        public boolean matches(int id, MediationServices services) {
            // The interval is in seconds and timestamps are in milliseconds. For example, an
            // interval of 60 looks back 60000 ms. With no interval, since is 0 and every recorded
            // impression counts.
            long since = this.intervalSeconds > 0 ? System.currentTimeMillis() - this.intervalSeconds * 1000 : 0;
            // The comparison is "at least". With a count of 3, the third impression in the window
            // already caps.
            return services.countImpressions(this.level, id, since) >= this.count;
        }

        @NonNull
        @Override
        public String toString() {
            return "FrequencyLimit{level=" + this.level + ", count=" + this.count + ", interval=" + this.intervalSeconds + "s}";
        }
    }
}
