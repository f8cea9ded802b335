/*
 * Keeps the backend, manager and activity in static fields that tests read after start. start
 * resets UnityAds, the config flags, the plugin framework and the user info, points both endpoint
 * properties at the backend, then starts FairBid and blocks until the mediation config has loaded.
 */
package testing;

import android.app.Activity;

import com.fyber.FairBid;
import com.fyber.fairbid.internal.Framework;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.user.UserInfo;
import com.unity3d.ads.UnityAds;

import org.json.JSONObject;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import app.mediation.analytics.sender.EventSender;
import backend.BackendServer;

/**
 * Starts the backend stand-in and the SDK against it, as an app does, with the SDK's static state
 * reset first.
 */
public final class Sdk {
    public static BackendServer backend;
    public static MediationManager manager;
    public static Activity activity;

    public static MediationManager start(String config) throws Exception {
        UnityAds.reset();
        FairBid.config.flags = 0;
        Framework.framework = null;
        UserInfo.setUserId(null);
        UserInfo.setBirthDate(null);
        UserInfo.setGender(null);
        backend = new BackendServer(new JSONObject(config));
        backend.start();
        // Both properties are set before FairBid.start, so they are already in place for its
        // requests.
        System.setProperty(MediateEndpointRequester.ENDPOINT_PROPERTY, backend.url("/mediate"));
        System.setProperty(EventSender.ENDPOINT_PROPERTY, backend.url("/events"));
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = FairBid.start("app-1", activity);
        // Lets tests read the parsed config right away. If it takes longer than 10 seconds, the
        // timeout exception fails setUp.
        manager.mediationConfig.loaded.get(10, TimeUnit.SECONDS);
        return manager;
    }

    public static void stop() {
        // The null check makes a second stop call, or a stop after a start that failed before the
        // backend existed, do nothing. The manager and activity fields stay set.
        if (backend != null) {
            backend.stop();
            backend = null;
        }
    }

    /**
     * Waits up to 10 seconds for the condition.
     */
    public static void await(Callable<Boolean> condition) throws Exception {
        // The condition is polled every 20 ms. The deadline is checked only after a false result,
        // so a true result is accepted even slightly past 10 seconds. Exceptions from the
        // condition propagate.
        long deadline = System.currentTimeMillis() + 10000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("condition not met in time");
            }
            Thread.sleep(20);
        }
    }
}
