/*
 * Runs the SDK end to end under Robolectric against the local backend that Sdk.start launches.
 * setUp boots it with one UnityAds rewarded placement (id 1, name R, waterfall instance rv), and
 * tearDown stops the backend. The first test checks the start-up effects and the fields of an
 * event sent after a rewarded request. The second test routes analytics through a single-threaded
 * sender so the plugin framework can be changed between two events in a known order.
 */
package com.fyber;

import static java.util.concurrent.TimeUnit.*;
import static org.junit.Assert.*;
import static testing.Sdk.*;

import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.internal.Framework;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.user.UserInfo;
import com.unity3d.ads.UnityAds;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.*;

import app.mediation.analytics.AnalyticsModule;
import app.mediation.analytics.sender.EventSender;

@RunWith(RobolectricTestRunner.class)
public class FairBidTest {
    @Before
    public void setUp() throws Exception {
        // Keys are unquoted, which org.json accepts. The backend returns this object as the
        // mediate response, so placement 1 and instance rv below come from here.
        start("{networks:[{name:UnityAds,game_id:g}],placements:[{id:1,name:R,type:rewarded,"
                + "ad_units:[{id:10,waterfall:[{network:UnityAds,id:100,placement_id:rv}]}]}]}");
    }

    @After
    public void tearDown() {
        stop();
    }

    /**
     * Takes the factory and sender from whatever AnalyticsModule is current, so after setInstance
     * the event goes through the replacement sender.
     */
    private static void send(int id) {
        AnalyticsModule m = AnalyticsModule.getInstance();
        m.eventSender.send(m.eventFactory.createEvent(id));
    }

    @Test
    public void startAppliesConfigStartsAdaptersAndDeliversEnrichedEvents() throws Exception {
        // Sdk.start waited for the config to load, so the mediate request is already recorded by
        // the time this runs.
        assertEquals("app-1", backend.mediateRequests.get(0).getString("app_id"));
        assertEquals("R", manager.mediationConfig.getMediateResponseParser().getPlacement(1).getName());
        assertTrue(manager.adapterPool.getAdapter("UnityAds").adapterStarted.get(5, SECONDS));
        UserInfo.setGdprConsent(false, activity);
        assertEquals("false", activity.getSharedPreferences("unityads-metadata", 0).getString("gdpr.consent", null));

        UserInfo.setUserId("u1");
        // READY lets the UnityAds fetch for rv succeed. Events are sent asynchronously, so the
        // test polls for event 2202 instead of reading the list at once.
        UnityAds.setPlacementState("rv", UnityAds.PlacementState.READY);
        manager.submitRequest(new MediationRequest(AdType.REWARDED, 1));
        await(() -> !backend.eventsWithId(2202).isEmpty());
        JSONObject e = backend.eventsWithId(2202).get(0);
        assertEquals("app-1", e.getString("app_id"));
        assertEquals("u1", e.getString("user_id"));
        assertEquals("android", e.getString("os_name"));
        assertEquals(1, e.getJSONObject("ad_request_params").getInt("placement_id"));
        // Sdk.start resets Framework.framework to null and this test sets none, which is the case
        // where plugin_params is expected to be missing.
        assertFalse(e.has("AAID"));
        assertFalse(e.has("advertising_tracking_enabled"));
        assertFalse(e.has("plugin_params"));
    }

    @Test
    public void unknownPluginFrameworkDropsEventAndKnownOneAddsPluginParams() throws Exception {
        // One thread runs the sender's tasks in submission order, and the framework switch below
        // depends on that order.
        ScheduledExecutorService one = Executors.newSingleThreadScheduledExecutor();
        AnalyticsModule m = AnalyticsModule.getInstance();
        // Keeps the current factory, SDK info and context holder, and swaps in only the sender.
        AnalyticsModule.setInstance(new AnalyticsModule(m.eventFactory, m.sdkInfo, new EventSender(one), m.contextHolder));
        Framework.framework = "bogus";
        send(9001);
        // runs after the first event's collection, on the sender's only thread
        one.execute(() -> Framework.framework = "unity");
        send(9002);
        await(() -> !backend.eventsWithId(9002).isEmpty());
        one.shutdown();
        // Waiting only for 9002 is enough: on the one thread 9001 was handled first, so its
        // absence is final.
        assertTrue(backend.eventsWithId(9001).isEmpty());
        JSONObject p = backend.eventsWithId(9002).get(0).getJSONObject("plugin_params");
        assertEquals("unity", p.getString("plugin_framework"));
        // No plugin SDK version is set anywhere in this test, and the event reports "unknown" for
        // it.
        assertEquals("unknown", p.getString("plugin_sdk_version"));
    }
}
