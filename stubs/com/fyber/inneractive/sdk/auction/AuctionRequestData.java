// Stand-in for the marketplace SDK: only the members this project calls, for builds and tests without the real SDK.
package com.fyber.inneractive.sdk.auction;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.LocaleList;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;

import com.fyber.inneractive.sdk.config.AdvertisingIdInfo;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

/**
 * Device and app facts for an auction request, read from the device when constructed.
 */
public class AuctionRequestData {

    /** Ad APIs the stand-in renderer supports. */
    private static final List<Integer> SUPPORTED_APIS = Collections.unmodifiableList(Arrays.asList(3, 5, 7));
    private static final List<String> SUPPORTED_MIMES = Collections.unmodifiableList(Arrays.asList("text/html", "video/mp4"));
    private static final List<Integer> SUPPORTED_PROTOCOLS = Collections.unmodifiableList(Arrays.asList(2, 3, 5, 6));

    private static final int TYPE_INTERSTITIAL = 1;
    private static final int TYPE_REWARDED = 2;
    private static final int TYPE_BANNER = 4;

    private final String advertisingId;
    private final Boolean limitTrackingEnabled;
    private final String appVersion;
    private final int height;
    private final int width;
    private final String language;
    private final String deviceModel;
    private final List<String> inputLanguages;
    private final String mobileCountryCode;
    private final String mobileNetworkCode;
    private final String network;
    private final String carrier;
    private final String bundleId;

    public AuctionRequestData(Context context) {
        advertisingId = AdvertisingIdInfo.getId(context);
        limitTrackingEnabled = AdvertisingIdInfo.isLimitAdTrackingEnabled(context);
        bundleId = context.getPackageName();
        appVersion = readAppVersion(context, bundleId);

        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        height = metrics.heightPixels;
        width = metrics.widthPixels;

        language = Locale.getDefault().getLanguage();
        deviceModel = Build.MODEL;
        inputLanguages = readInputLanguages(context);

        TelephonyManager telephony = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        String operator = telephony != null ? telephony.getNetworkOperator() : null;
        if (operator != null && operator.length() >= 4) {
            mobileCountryCode = operator.substring(0, 3);
            mobileNetworkCode = operator.substring(3);
        } else {
            mobileCountryCode = null;
            mobileNetworkCode = null;
        }
        String operatorName = telephony != null ? telephony.getNetworkOperatorName() : null;
        carrier = operatorName == null || operatorName.isEmpty() ? null : operatorName;

        network = readNetwork(context);
    }

    private static String readAppVersion(Context context, String packageName) {
        PackageManager packageManager = context.getPackageManager();
        if (packageManager == null || packageName == null) {
            return null;
        }
        try {
            PackageInfo info = packageManager.getPackageInfo(packageName, 0);
            return info != null ? info.versionName : null;
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static List<String> readInputLanguages(Context context) {
        LocaleList locales = context.getResources().getConfiguration().getLocales();
        List<String> tags = new ArrayList<>(locales.size());
        for (int i = 0; i < locales.size(); i++) {
            tags.add(locales.get(i).toLanguageTag());
        }
        return tags;
    }

    @SuppressWarnings("deprecation")
    private static String readNetwork(Context context) {
        ConnectivityManager connectivity = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectivity == null) {
            return null;
        }
        NetworkInfo info;
        try {
            info = connectivity.getActiveNetworkInfo();
        } catch (SecurityException e) {
            return null;
        }
        if (info == null || !info.isConnected()) {
            return null;
        }
        switch (info.getType()) {
            case ConnectivityManager.TYPE_WIFI:
            case ConnectivityManager.TYPE_ETHERNET:
                return "wifi";
            case ConnectivityManager.TYPE_MOBILE:
                return "cellular";
            default:
                return null;
        }
    }

    public List<Integer> getSupportedApis() {
        return SUPPORTED_APIS;
    }

    public List<String> getSupportedMimes() {
        return SUPPORTED_MIMES;
    }

    public List<Integer> getSupportedProtocols() {
        return SUPPORTED_PROTOCOLS;
    }

    public String getAdvertisingId() {
        return advertisingId;
    }

    public Boolean isLimitTrackingEnabled() {
        return limitTrackingEnabled;
    }

    public String getAppVersion() {
        return appVersion;
    }

    public int getHeight() {
        return height;
    }

    public int getWidth() {
        return width;
    }

    public String getLanguage() {
        return language;
    }

    public String getDeviceModel() {
        return deviceModel;
    }

    public List<String> getInputLanguages() {
        return inputLanguages;
    }

    public String getMobileCountryCode() {
        return mobileCountryCode;
    }

    public String getMobileNetworkCode() {
        return mobileNetworkCode;
    }

    public String getNetwork() {
        return network;
    }

    public String getCarrier() {
        return carrier;
    }

    /** Ad formats the stand-in can render: 1 interstitial, 2 rewarded, 4 banner. */
    public int getSupportedTypesBitwise() {
        return TYPE_INTERSTITIAL | TYPE_REWARDED | TYPE_BANNER;
    }

    public String getBundleId() {
        return bundleId;
    }

    /** Always null: the stand-in reads no location. */
    public Double getLatitude() {
        return null;
    }

    /** Always null: the stand-in reads no location. */
    public Double getLongitude() {
        return null;
    }

    /** Always null: the stand-in reads no location. */
    public String getHorizontalAccuracy() {
        return null;
    }

    /** Always null: the stand-in reads no location. */
    public String getTimeAccuracy() {
        return null;
    }

    /** Always null: the stand-in reads no location. */
    public String getVerticalAccuracy() {
        return null;
    }
}
