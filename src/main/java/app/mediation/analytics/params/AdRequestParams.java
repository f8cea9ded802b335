/*
 * Identifies one ad request in analytics events by its request and session ids, its placement id
 * and its placement type.
 */
package app.mediation.analytics.params;

import com.fyber.fairbid.internal.Constants;

public class AdRequestParams {
    public final String adRequestId;
    public final String mediationSessionId;
    public final PlacementType placementType;
    public final int placementId;
    /**
     * Starts false and is the only field that can change after construction.
     */
    public boolean reportNullIds;

    public AdRequestParams(String adRequestId, String mediationSessionId, PlacementType placementType, int placementId) {
        this.adRequestId = adRequestId;
        this.mediationSessionId = mediationSessionId;
        this.placementType = placementType;
        this.placementId = placementId;
    }

    public enum PlacementType {
        UNKNOWN("unknown"),
        REWARDED("rewarded"),
        INTERSTITIAL("interstitial"),
        BANNER("banner");

        public final String value;

        PlacementType(String value) {
            this.value = value;
        }

        public static PlacementType fromAdType(Constants.AdType adType) {
            // Maps by position, so the constants here must keep the same order as
            // Constants.AdType. An AdType with ordinal 2 maps to INTERSTITIAL, and one with an
            // ordinal above 3 throws ArrayIndexOutOfBoundsException.
            return values()[adType.ordinal()];
        }
    }
}
