/*
 * Holds session values fixed once per process and the ad types that placement type strings map to.
 */
package com.fyber.fairbid.internal;

import java.util.Locale;
import java.util.UUID;

public final class Constants {
    /**
     * Static initializers set both when the class loads, so each process gets one random ID and
     * one start time.
     */
    private static final String SDK_SESSION_ID = UUID.randomUUID().toString();
    private static final long SDK_SESSION_START_TIMESTAMP = System.currentTimeMillis();

    public enum AdType {
        UNKNOWN,
        REWARDED,
        INTERSTITIAL,
        BANNER;

        /**
         * Matches enum names ignoring case under Locale.US: "rewarded" gives REWARDED; null or an
         * unmatched string such as "video" gives UNKNOWN.
         */
        public static AdType fromPlacementType(String placementType) {
            if (placementType != null) {
                for (AdType adType : values()) {
                    if (adType.name().equals(placementType.toUpperCase(Locale.US))) {
                        return adType;
                    }
                }
            }
            return UNKNOWN;
        }
    }

    public static String getSdkSessionId() {
        return SDK_SESSION_ID;
    }

    public static long getSdkSessionStartTimestamp() {
        return SDK_SESSION_START_TIMESTAMP;
    }
}
