/*
 * Drives the SDK end to end under Robolectric. It starts the local backend, gives it a
 * two-placement config and points the SDK's endpoints at it. It then requests and shows each
 * placement in turn, printing fills along with lifecycle, display, click, reward and close
 * outcomes. Every listener uses the inline PRINT executor, so output appears on whichever thread
 * sends the event. After both placements it pauses briefly and prints what the backend recorded.
 */
package example;

import android.app.Activity;

import com.fyber.FairBid;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.marketplace.fairbid.bridge.MarketplaceBridge;
import com.unity3d.ads.UnityAds;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;

import app.base.stream.EventStream;
import app.mediation.analytics.sender.EventSender;
import app.mediation.lifecycle.AdEventDispatcher;
import app.waterfall.WaterfallResult;
import backend.BackendServer;

/**
 * What an app does with the SDK, run with Robolectric as the host: start it against the backend
 * stand-in, request an interstitial and a rewarded placement, show them, and print what comes back.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {
    /**
     * Runs each task at once on the calling thread, so a stream's listener prints as soon as the
     * event is offered, in the order the stream hands events over.
     */
    private static final Executor PRINT = new Executor() {
        @Override
        public void execute(Runnable runnable) {
            runnable.run();
        }
    };

    @Test
    public void run() throws Exception {
        BackendServer backend = new BackendServer(new JSONObject());
        backend.start();
        // Uses single quotes, which org.json accepts; both ad units share %1$s, which is filled
        // below with the backend's exchange path.
        String placements = "[{'name': 'Interstitial', 'id': 1001, 'type': 'interstitial', 'ad_units': [{'id': 11, 'exchange_url': '%1$s',"
                + " 'waterfall': [{'network': 'UnityAds', 'id': 1, 'placement_id': 'video', 'pricing_value': 1.0}]}]},"
                + " {'name': 'Rewarded', 'id': 1002, 'type': 'rewarded', 'ad_units': [{'id': 12, 'exchange_url': '%1$s',"
                + " 'waterfall': [{'network': 'UnityAds', 'id': 2, 'placement_id': 'rewardedVideo', 'pricing_value': 2.0}]}]}]";
        backend.setConfig(new JSONObject("{'placements': " + String.format(placements, backend.url("/exchange"))
                + ", 'networks': [{'name': 'UnityAds', 'game_id': '1234567'}, {'name': 'FyberMarketplace'}]}"));
        // The exchange bids 1.5: above the interstitial's waterfall, below the rewarded one's.
        backend.ownBid = 1.5;
        // Set before FairBid.start so that requests go to the backend; EventSender reads its
        // property on every post and drops the event with a debug log when it is unset.
        System.setProperty(MediateEndpointRequester.ENDPOINT_PROPERTY, backend.url("/mediate"));
        System.setProperty(EventSender.ENDPOINT_PROPERTY, backend.url("/events"));
        UnityAds.setPlacementState("video", UnityAds.PlacementState.READY);
        UnityAds.setPlacementState("rewardedVideo", UnityAds.PlacementState.READY);
        // The user clicks the marketplace's ads (the interstitial's winner), not Unity's.
        MarketplaceBridge.setClick(true);

        // setup() takes the activity through create, start and resume, so the SDK gets a live
        // host.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        MediationManager manager = FairBid.start("example-app", activity);
        // EventStream replays earlier events to a late listener, so nothing sent between start and
        // this line is missed.
        manager.adLifecycleEventStream.eventStream.addListener(new EventStream.EventListener<AdEventDispatcher.AdEvent>() {
            @Override
            public void onEvent(AdEventDispatcher.AdEvent event) {
                System.out.println("  lifecycle: " + event);
            }
        }, PRINT);

        requestAndShow(manager, Constants.AdType.INTERSTITIAL, 1001);
        requestAndShow(manager, Constants.AdType.REWARDED, 1002);

        // Event POSTs run on executors, so this pause gives them time to reach the backend before
        // its lists are read.
        Thread.sleep(1000);
        System.out.println("Impressions reported to the backend: " + backend.reportedImpressions);
        System.out.println("Events the backend received:");
        for (JSONObject event : backend.events) {
            // optJSONObject gives null for an event without that section, which prints as "null";
            // an event without base_params throws and ends the run.
            System.out.println("  " + event.getJSONObject("base_params").getInt("event_id") + " " + event.optJSONObject("ad_request_params") + " " + event.optJSONObject("instance_params"));
        }
        backend.stop();
    }

    /**
     * Blocks up to 15 seconds for the waterfall, and a timeout or failed request throws out of
     * run. It then shows the placement and waits up to 5 seconds each for its reward and its
     * close.
     */
    private static void requestAndShow(MediationManager manager, Constants.AdType adType, int placementId) throws Exception {
        System.out.println("== " + adType + " placement " + placementId);
        MediationRequest request = new MediationRequest(adType, placementId);
        WaterfallResult result = manager.submitRequest(request).get(15, TimeUnit.SECONDS);
        System.out.println("  winner: " + (result.hasFill() ? result.fillResult : "none"));
        // Added after the request finished; EventStream's replay still delivers any display or
        // click event that was already sent.
        request.displayEventStream.addListener(new EventStream.EventListener<DisplayResult>() {
            @Override
            public void onEvent(DisplayResult displayResult) {
                System.out.println("  display: " + displayResult);
            }
        }, PRINT);
        request.clickEventStream.addListener(new EventStream.EventListener<Boolean>() {
            @Override
            public void onEvent(Boolean click) {
                System.out.println("  click");
            }
        }, PRINT);
        manager.show(adType, placementId, null);
        // Reward and close are awaited one after the other once show has been called, so a
        // placement that completes neither takes about ten seconds here.
        print("reward", request.rewardListener);
        print("close", request.closeListener);
    }

    /**
     * Prints the listener's value, or "none" when it is not completed within 5 seconds; a failed
     * future throws ExecutionException, which is not caught here.
     */
    private static void print(String name, SettableFuture<Boolean> listener) throws Exception {
        try {
            System.out.println("  " + name + ": " + listener.get(5, TimeUnit.SECONDS));
        } catch (java.util.concurrent.TimeoutException e) {
            System.out.println("  " + name + ": none");
        }
    }
}
