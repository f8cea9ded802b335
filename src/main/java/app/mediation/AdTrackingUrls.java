/*
 * Holds the three tracking urls read from an exchange answer; any that are absent stay null.
 */
package app.mediation;

import androidx.annotation.NonNull;

import org.json.JSONObject;

/**
 * The tracking urls an exchange answer gives, under its "tracking" object.
 */
public class AdTrackingUrls {
    /**
     * Shared by every answer without a tracking object; all three of its urls are null.
     */
    public static final AdTrackingUrls EMPTY = new AdTrackingUrls(null, null, null);

    public final String impressionUrl;
    public final String clickUrl;
    public final String completionUrl;

    public AdTrackingUrls(String impressionUrl, String clickUrl, String completionUrl) {
        this.impressionUrl = impressionUrl;
        this.clickUrl = clickUrl;
        this.completionUrl = completionUrl;
    }

    @NonNull
    public static AdTrackingUrls fromJson(@NonNull JSONObject json) {
        // optJSONObject returns null both when "tracking" is absent and when it is not an object,
        // and both cases give EMPTY.
        JSONObject tracking = json.optJSONObject("tracking");
        if (tracking == null) {
            return EMPTY;
        }
        // The null fallback makes each missing key null rather than an empty string.
        return new AdTrackingUrls(tracking.optString("impression", null), tracking.optString("click", null), tracking.optString("completion", null));
    }

    @NonNull
    @Override
    public String toString() {
        return "AdTrackingUrls{impression=" + this.impressionUrl + ", click=" + this.clickUrl + ", completion=" + this.completionUrl + '}';
    }
}
