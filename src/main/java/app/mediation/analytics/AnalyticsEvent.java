/*
 * Holds the parameters of one analytics event and flattens them into a nested map for sending.
 * Base params are required. Plugin, ad request and instance params are optional and become their
 * own sub-maps only when set, while custom params are merged at the top level. The nested
 * EventFactory builds events with fresh base params taken from the current time, session data and
 * connection type.
 */
package app.mediation.analytics;

import app.base.async.DisplayListeners;
import app.mediation.analytics.params.AdRequestParams;
import app.mediation.analytics.params.BaseParams;
import app.mediation.analytics.params.InstanceParams;
import app.mediation.analytics.params.PluginParams;
import app.util.SdkUtils;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;

import java.util.HashMap;
import java.util.Map;

/**
 * DTO for events.
 *
 */
public final class AnalyticsEvent {

    @Nullable
    public PluginParams pluginParams = null;

    @NonNull
    public final BaseParams baseParams;

    /**
     * Custom entries are put into the top-level map after base_params, so a custom key named
     * base_params would replace the base map. The plugin, request and instance sections are put
     * later and override custom keys with the same name.
     */
    @NonNull
    public final Map<String, Object> customParams = new HashMap<>();

    public AdRequestParams adRequestParams;

    public InstanceParams instance;

    public AnalyticsEvent(@NonNull BaseParams baseParams) {
        this.baseParams = baseParams;
    }

    @NonNull
    public Map<String, ?> toMap() {
        final HashMap<String, Object> map = new HashMap<>();

        final HashMap<String, Object> baseMap = new HashMap<>();
        baseMap.put("connection_type", baseParams.connectionType);
        baseMap.put("sdk_session_id", baseParams.sdkSessionId);
        baseMap.put("sdk_init_timestamp", baseParams.sdkInitTimestamp);
        baseMap.put("event_version", baseParams.eventVersion);
        baseMap.put("event_creation_timestamp", baseParams.eventCreationTimestamp);
        baseMap.put("event_id", baseParams.eventId);
        map.put("base_params", baseMap);
        map.putAll(customParams);
        if (pluginParams != null) {
            final HashMap<String, Object> pluginMap = new HashMap<>();
            pluginMap.put("plugin_sdk_version", pluginParams.pluginSdkVersion);
            pluginMap.put("plugin_framework", pluginParams.framework.value);
            pluginMap.put("plugin_framework_version", pluginParams.frameworkVersion);
            map.put("plugin_params", pluginMap);
        }
        if (adRequestParams != null) {
            final HashMap<String, Object> requestMap = new HashMap<>();
            requestMap.put("placement_id", adRequestParams.placementId);
            // A null id is left out unless reportNullIds is set; in that case the key is present
            // with a null value.
            if (adRequestParams.adRequestId != null || adRequestParams.reportNullIds) {
                requestMap.put("ad_request_id", adRequestParams.adRequestId);
            }
            if (adRequestParams.mediationSessionId != null || adRequestParams.reportNullIds) {
                requestMap.put("mediation_session_id", adRequestParams.mediationSessionId);
            }
            requestMap.put("placement_type", adRequestParams.placementType.value);
            map.put("ad_request_params", requestMap);
        }
        if (instance != null) {
            final HashMap<String, Object> instanceMap = new HashMap<>();
            final String instanceId = instance.instanceId;
            // Instance id and network name are omitted when null, but ad_unit_id is always
            // written, even as null.
            if (instanceId != null) {
                instanceMap.put("instance_id", instanceId);
            }
            final String networkName = instance.networkName;
            if (networkName != null) {
                instanceMap.put("network_name", networkName);
            }
            instanceMap.put("ad_unit_id", instance.adUnitId);
            map.put("instance_params", instanceMap);
        }

        return map;
    }

    /**
     * Copy constructor.
     *
     * @param event to be copied
     */
    public AnalyticsEvent(@NonNull AnalyticsEvent event) {
        // Base params are copied through their own copy constructor, and custom entries go into
        // this event's own map. Request, instance and plugin params are shared by reference with
        // the source event.
        baseParams = new BaseParams(event.baseParams);
        customParams.putAll(event.customParams);
        adRequestParams = event.adRequestParams;
        instance = event.instance;
        pluginParams = event.pluginParams;
    }

    public static final class EventFactory {
        @NonNull
        public final Context context;

        public final SdkUtils.AuctionOptions sdkInfo;

        public EventFactory(@NonNull Context context, SdkUtils.AuctionOptions sdkInfo) {
            // Stores the application context rather than the context that was passed in.
            this.context = context.getApplicationContext();
            this.sdkInfo = sdkInfo;
        }

        @NonNull
        public AnalyticsEvent createEvent(int id) {
            // Each created event is built from the given id, the current time, the SDK session
            // start and id, and the connection type read from the context at this moment.
            final BaseParams baseParams = new BaseParams(
                    id,
                    System.currentTimeMillis(),
                    1,
                    Constants.getSdkSessionStartTimestamp(),
                    Constants.getSdkSessionId(),
                    DisplayListeners.getConnectionType(context));
            return new AnalyticsEvent(baseParams);
        }
    }
}
