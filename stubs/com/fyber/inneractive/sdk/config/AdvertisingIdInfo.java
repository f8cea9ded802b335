// Stand-in for the marketplace SDK: only the members this project calls, for builds and tests without the real SDK.
package com.fyber.inneractive.sdk.config;

import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;

/**
 * Advertising id of the device. The stand-in reads only the Amazon id, which lives in the secure
 * settings; elsewhere it has no advertising-id provider.
 */
public final class AdvertisingIdInfo {

    private AdvertisingIdInfo() {
    }

    /** True on an Amazon device, whose advertising id is an Amazon id. */
    public static boolean isAmazonAdvertisingId() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    public static String getId(Context context) {
        if (!isAmazonAdvertisingId()) {
            return null;
        }
        ContentResolver resolver = context.getContentResolver();
        return Settings.Secure.getString(resolver, "advertising_id");
    }

    public static Boolean isLimitAdTrackingEnabled(Context context) {
        if (!isAmazonAdvertisingId()) {
            return Boolean.FALSE;
        }
        ContentResolver resolver = context.getContentResolver();
        return Settings.Secure.getInt(resolver, "limit_ad_tracking", 0) != 0;
    }
}
