/*
 * Describes fetch rules from the config's "fetch_options" array: each rule carries a tta in
 * seconds, a fetch count, a showable fetch count and a Matcher of optional tags, ad types and
 * ordinals. parseList builds the rules one at a time and takes any absent number from DEFAULT. It
 * drops any rule whose filter cannot be parsed. MediateResponseParser.parseConfig stores the list,
 * and WaterfallResultCallback passes its option on to AuctionAgent.
 */
package app.waterfall;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FetchLoadOption {
    /**
     * Fallback values: tta 60, fetch count 2, showable count 1 and a null matcher; parseList reads
     * its per-field defaults from here.
     */
    public static final FetchLoadOption DEFAULT = new FetchLoadOption(60, 2, 1, null);
    
    public final int fetchCount;
    public final Matcher matcher; 
    public final int showableFetchCount;
    public final int ttaSeconds;

    /**
     * Filter for one rule; each list is null when the config omits that key, which is distinct
     * from an empty list given as [].
     */
    public static class Matcher {
        
        public final List<Constants.AdType> adTypes;
        public final List<Integer> ordinals;
        public final List<String> tags;

        public Matcher(List<String> tags, List<Constants.AdType> adTypes, List<Integer> ordinals) {
            this.tags = tags;
            this.adTypes = adTypes;
            this.ordinals = ordinals;
        }

        public String toString() {
            return "Matcher{tags=" + this.tags + ", adTypes=" + this.adTypes + ", ordinals=" + this.ordinals + '}';
        }
    }

    public FetchLoadOption(int tta, int fetchCount, int showableCount, Matcher matcher) {
        this.ttaSeconds = tta;
        this.fetchCount = fetchCount;
        this.showableFetchCount = showableCount;
        this.matcher = matcher;
    }

    @NonNull
    public static List<FetchLoadOption> parseList(@Nullable JSONArray jsonArray) {
        if (jsonArray == null) {
            return Collections.emptyList();
        }
        List<FetchLoadOption> result = new ArrayList<>();
        int length = jsonArray.length();
        for (int i = 0; i < length; i++) {
            JSONObject jsonObject = jsonArray.optJSONObject(i);
            // Stays null unless parsing reaches the end, so a rule that throws part-way is never
            // added.
            FetchLoadOption option = null;
            if (jsonObject != null) {
                try {
                    // Example: {"tta": 30} gives tta 30, fetchCount 2, showableFetchCount 1 and a
                    // Matcher whose three lists are all null.
                    int tta = jsonObject.optInt("tta", DEFAULT.ttaSeconds);
                    int fetchCount = jsonObject.optInt("fetch_count", DEFAULT.fetchCount);
                    int showableFetchCount = jsonObject.optInt("showable_fetch_count", DEFAULT.showableFetchCount);
                    JSONObject filter = jsonObject.optJSONObject("filter");
                    List<String> tags = null;
                    List<Integer> ordinals = null;
                    List<Constants.AdType> adUnits = null;
                    // Without a "filter" object the rule still gets a Matcher, with all three
                    // lists null.
                    if (filter != null) {
                        JSONArray ordinalsArray = filter.optJSONArray("ordinals");
                        if (ordinalsArray != null) {
                            ordinals = new ArrayList<>();
                            int ordinalsLength = ordinalsArray.length();
                            for (int j = 0; j < ordinalsLength; j++) {
                                // getInt throws JSONException on an entry it cannot read as an
                                // int, and that drops the whole rule, not just that ordinal;
                                // getString below behaves the same way for tags and ad units.
                                ordinals.add(ordinalsArray.getInt(j));
                            }
                        }
                        
                        JSONArray tagsArray = filter.optJSONArray("tags");
                        if (tagsArray != null) {
                            tags = new ArrayList<>();
                            int tagsLength = tagsArray.length();
                            for (int j = 0; j < tagsLength; j++) {
                                tags.add(tagsArray.getString(j));
                            }
                        }
                        
                        JSONArray adunitsArray = filter.optJSONArray("ad_units");
                        if (adunitsArray != null) {
                            adUnits = new ArrayList<>();
                            int adunitsLength = adunitsArray.length();
                            for (int j = 0; j < adunitsLength; j++) {
                                // Names are upper-cased with a fixed locale so parsing does not
                                // depend on device language; an unknown name makes valueOf throw
                                // IllegalArgumentException, which skips this rule.
                                adUnits.add(Constants.AdType.valueOf(adunitsArray.getString(j).toUpperCase(Locale.US)));
                            }
                        }
                    }
                    // Every parsed rule carries a non-null Matcher, unlike DEFAULT.
                    option = new FetchLoadOption(tta, fetchCount, showableFetchCount, new Matcher(tags, adUnits, ordinals));
                } catch (JSONException | IllegalArgumentException e) {
                    // Logs the whole rule object and moves on to the next element, so one bad rule
                    // never makes the whole list fail.
                    Logger.warn("FetchLoadOption - could not parse rule, skipping: " + jsonObject);
                }
            }
            if (option != null) {
                result.add(option);
            }
        }
        return result;
    }

    public String toString() {
        return "FetchLoadOption{tta=" + this.ttaSeconds + ", fetchCount=" + this.fetchCount + ", showableCount=" + this.showableFetchCount + ", matcher=" + this.matcher + '}';
    }
}
