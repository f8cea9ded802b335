/*
 * Static helpers that read device, app and configuration state. Advertising id data is read by
 * reflection, so the provider library is not needed at compile time, and any failure there turns
 * into null or false.
 */
package app.util;

import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.FairBid;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Constants;

import org.json.JSONObject;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

public final class SdkUtils {
    /**
     * Looked up by name at run time; if the class is absent, availability is false and id reads
     * give null.
     */
    private static final String ADVERTISING_ID_CLIENT = "com.google.android.gms.ads.identifier.AdvertisingIdClient";

    /**
     * Options of a request's auction.
     */
    public static class AuctionOptions {
    }

    @NonNull
    public static Map<String, Object> toMap(@Nullable JSONObject json) {
        Map<String, Object> map = new HashMap<>();
        if (json != null) {
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.opt(key));
            }
        }
        return map;
    }

    @NonNull
    public static JSONObject getJsonObject(@NonNull JSONObject json, String key) {
        JSONObject value = json.optJSONObject(key);
        return value != null ? value : new JSONObject();
    }

    public static boolean isAutoRequestingEnabled(@NonNull FairBid.Config config, Constants.AdType adType) {
        // Depends only on bit 0 of flags, and a set bit disables it for every ad type. So flags of
        // 1 or 3 give false, while 0 or 2 give true.
        return (config.flags & 1) == 0;
    }

    public static boolean isClassPresent(String className) {
        try {
            // Also initializes the class when it is found.
            Class.forName(className);
            return true;
        } catch (ClassNotFoundException e) {
            return false;
        }
    }

    public static boolean isTestModeEnabled(Context context) {
        // Reads a system property rather than the context. Only "true", in any letter case,
        // enables test mode, and an unset property gives false.
        return Boolean.parseBoolean(System.getProperty("fairbid.testMode"));
    }

    public static boolean isAmazonDevice() {
        // Compares the manufacturer without regard to case.
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    @Nullable
    public static String getAmazonDeviceId(@NonNull Context context) {
        // Gives null when the setting is absent.
        return Settings.Secure.getString(context.getContentResolver(), "advertising_id");
    }

    public static String getAppName(@NonNull Context context) {
        return String.valueOf(context.getApplicationInfo().loadLabel(context.getPackageManager()));
    }

    public static String getBundleId(@NonNull Context context) {
        return context.getPackageName();
    }

    public static String getCountryCode(@NonNull Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String country = telephonyManager == null ? null : telephonyManager.getNetworkCountryIso();
        // Falls back to the locale's country when the network reports none, and to "" when there
        // is no locale.
        if (TextUtils.isEmpty(country)) {
            Locale locale = getLocale(context);
            country = locale == null ? "" : locale.getCountry();
        }
        // Locale.US keeps the upper-casing the same whatever the device's language.
        return country.toUpperCase(Locale.US);
    }

    public static boolean isTablet(@NonNull Context context) {
        // Masks out the screen-size bucket, so large and xlarge screens count as tablets.
        int size = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        return size >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    @Nullable
    public static Locale getLocale(@NonNull Context context) {
        return context.getResources().getConfiguration().getLocales().get(0);
    }

    /**
     * Completes with whether the device has an advertising id provider.
     */
    public static SettableFuture<Boolean> checkAdvertisingIdAvailable(@NonNull Context context) {
        SettableFuture<Boolean> available = SettableFuture.create();
        // Completed at once; it only checks that the class exists, not that an id can actually be
        // read.
        available.set(isClassPresent(ADVERTISING_ID_CLIENT));
        return available;
    }

    @Nullable
    public static String getAdvertisingId(@NonNull Context context) {
        return (String) advertisingIdInfo(context, "getId");
    }

    public static boolean isLimitAdTrackingEnabled(@NonNull Context context) {
        return Boolean.TRUE.equals(advertisingIdInfo(context, "isLimitAdTrackingEnabled"));
    }

    @Nullable
    private static Object advertisingIdInfo(Context context, String getter) {
        try {
            // getAdvertisingIdInfo is static, hence the null receiver; the named getter is then
            // called on the returned info object.
            Object info = Class.forName(ADVERTISING_ID_CLIENT).getMethod("getAdvertisingIdInfo", Context.class).invoke(null, context);
            return info.getClass().getMethod(getter).invoke(info);
        } catch (Exception e) {
            // Every failure, including exceptions thrown inside the provider, ends up as null, so
            // getAdvertisingId gives null and isLimitAdTrackingEnabled gives false.
            return null;
        }
    }
}
