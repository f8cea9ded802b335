/*
 * Adds app, device, user, advertising and plugin details to an analytics event, then sends it. run
 * writes only to a copy, so the passed event is left unchanged. It may block for up to five
 * seconds while it waits for the advertising id check.
 */
package app.mediation.analytics;

import app.mediation.analytics.params.PluginParams;
import app.util.SdkUtils;

import android.content.Context;
import android.os.Build;

import com.fyber.FairBid;
import com.fyber.fairbid.internal.Framework;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.user.UserInfo;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge;

import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

public class EventParamsCollector implements Runnable {
    public final AnalyticsModule analytics;

    public final AnalyticsEvent event;

    public EventParamsCollector(AnalyticsModule analytics, AnalyticsEvent event) {
        this.analytics = analytics;
        this.event = event;
    }

    @Override
    public void run() {
        final ContextHolder contextHolder = analytics.contextHolder;
        // The copy receives every parameter added below.
        final AnalyticsEvent parametrizedEvent = new AnalyticsEvent(event);
        if (SdkUtils.isAmazonDevice()) {
            parametrizedEvent.customParams.put("amazon_device_id", SdkUtils.getAmazonDeviceId(contextHolder.context));
        }
        // If bit 0 of the config flags is set, auto-requesting is reported as off; for example,
        // flags 1 reports false, while flags 0 or 2 report true.
        parametrizedEvent.customParams.put("auto_requesting_enabled", (FairBid.config.flags & 1) == 0);
        parametrizedEvent.customParams.put("app_id", FairBid.config.appId);
        parametrizedEvent.customParams.put("app_name", SdkUtils.getAppName(contextHolder.context));
        final Context context = contextHolder.context;
        int versionCode;
        try {
            versionCode = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
        } catch (Exception e) {
            Logger.trace(e);
            // A failed package lookup reports app_version as "0".
            versionCode = 0;
        }
        parametrizedEvent.customParams.put("app_version", String.valueOf(versionCode));
        parametrizedEvent.customParams.put("bundle_id", SdkUtils.getBundleId(contextHolder.context));
        parametrizedEvent.customParams.put("country_code", SdkUtils.getCountryCode(contextHolder.context));
        parametrizedEvent.customParams.put("device_model", Build.MODEL);
        parametrizedEvent.customParams.put("device_type", SdkUtils.isTablet(contextHolder.context) ? "tablet" : "phone");
        parametrizedEvent.customParams.put("gow_sdk_integrated", false);
        final Locale locale = SdkUtils.getLocale(contextHolder.context);
        if (locale != null) {
            parametrizedEvent.customParams.put("language_code", locale.getLanguage().toLowerCase(Locale.US));
        }
        parametrizedEvent.customParams.put("os_name", "android");
        parametrizedEvent.customParams.put("os_version", Build.VERSION.RELEASE);
        parametrizedEvent.customParams.put("renderer_version", MarketplaceBridge.getVersion());
        parametrizedEvent.customParams.put("sdk_version", "3.1.1");
        final String rawUserId = UserInfo.getRawUserId();
        if (rawUserId != null) {
            parametrizedEvent.customParams.put("user_id", rawUserId);
        }
        try {
            // Waits at most five seconds; on timeout, interruption or failure the AAID and
            // tracking flag are left out, and the event is still sent.
            if (SdkUtils.checkAdvertisingIdAvailable(contextHolder.context).get(5L, TimeUnit.SECONDS)) {
                parametrizedEvent.customParams.put("AAID", SdkUtils.getAdvertisingId(contextHolder.context));
                // Tracking is reported as enabled when limit-ad-tracking is off.
                parametrizedEvent.customParams.put("advertising_tracking_enabled",
                        !SdkUtils.isLimitAdTrackingEnabled(contextHolder.context));
            }
        } catch (ExecutionException | InterruptedException | TimeoutException e) {
            // advertising params are left out when the check does not complete
        }
        final String framework = Framework.framework;
        if (framework != null) {
            // An unknown framework name throws IllegalArgumentException, so the event is not sent.
            final PluginParams.PluginFramework pluginFramework = PluginParams.PluginFramework.byName.get(framework);
            if (pluginFramework == null) {
                throw new IllegalArgumentException(framework);
            }
            final String frameworkVersion = Framework.frameworkVersion;
            final String pluginVersion = Framework.pluginVersion;
            // A missing plugin version is reported as "unknown"; the framework version is passed
            // as it is, even when null.
            parametrizedEvent.pluginParams = new PluginParams(pluginFramework, frameworkVersion,
                    pluginVersion == null ? "unknown" : pluginVersion);
        }
        analytics.eventSender.send(parametrizedEvent);
    }
}
