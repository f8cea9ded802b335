/*
 * Robolectric tests that start the SDK with six placements, fetch fills and then call
 * MediationManager.show, checking display results, clicks, recorded and reported impressions,
 * lifecycle events and the requests that follow a show. setUp starts the SDK, marks every Unity
 * placement ready and starts collecting lifecycle events into life before any test runs. Each test
 * fetches through request, which waits for the waterfall to finish, and then attaches listeners to
 * that request's streams. pending and failure poll with Sdk.await until a result shows up, because
 * display results and new requests arrive on other threads.
 */
package app.mediation;

import static com.fyber.fairbid.internal.Constants.AdType.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.fyber.FairBid;
import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.unity3d.ads.UnityAds;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.stream.Collectors;

import app.base.stream.EventStream;
import app.mediation.lifecycle.AdEventDispatcher.AdEvent;
import app.mediation.lifecycle.AdEventDispatcher.AdInvalidatedEvent;
import app.mediation.lifecycle.AdEventDispatcher.LifecycleEvent;
import app.waterfall.MediateResponseParser;
import app.waterfall.WaterfallResult;
import mediation.adapter.UnityAdsAdapter;
import testing.Sdk;

@RunWith(RobolectricTestRunner.class)
public class ShowTest {
    /**
     * Set fresh for each test by setUp; the tests read its services, config, trackers and adapter
     * pool.
     */
    MediationManager m;
    /**
     * Lifecycle events seen since setUp, in arrival order; tests wait on its size because events
     * come in asynchronously.
     */
    List<AdEvent> life;

    /**
     * Builds one placement in the relaxed JSON that org.json accepts, with unquoted keys and
     * single quotes; with unity null the waterfall is empty, so p(4, "interstitial", null) gives
     * "{id:4,name:'p4',type:'interstitial',ad_units:[{id:4,waterfall:[]}]}" and that placement can
     * never fill.
     */
    static String p(int id, String type, String unity) {
        return "{id:" + id + ",name:'p" + id + "',type:'" + type + "',ad_units:[{id:" + id + ",waterfall:["
                + (unity == null ? "" : "{network:'UnityAds',id:" + id + ",placement_id:'" + unity + "'}") + "]}]}";
    }

    @Before
    public void setUp() throws Exception {
        // 2 and 3 share one Unity placement; 4 and 5 have no network
        m = Sdk.start("{networks:[{name:'UnityAds',game_id:'g'}],placements:[" + p(1, "rewarded", "u1") + ","
                + p(2, "interstitial", "u2") + "," + p(3, "interstitial", "u2") + "," + p(4, "interstitial", null)
                + "," + p(5, "banner", null) + "," + p(6, "interstitial", "u3") + "]}");
        // Every Unity placement starts ready so each fetch fills; tests that need a failure change
        // a state after their fetch.
        UnityAds.setPlacementState("u1", UnityAds.PlacementState.READY);
        UnityAds.setPlacementState("u2", UnityAds.PlacementState.READY);
        UnityAds.setPlacementState("u3", UnityAds.PlacementState.READY);
        // Registered after start, so life only holds events from each test's own shows.
        life = listen(m.adLifecycleEventStream.eventStream);
    }

    @After
    public void tearDown() {
        Sdk.stop();
    }

    /**
     * Runnable::run delivers each event on the thread that emits it, and the copy-on-write list
     * lets the test thread read while those threads append.
     */
    static <T> List<T> listen(EventStream<T> stream) {
        List<T> seen = new CopyOnWriteArrayList<>();
        stream.addListener(seen::add, Runnable::run);
        return seen;
    }

    /**
     * Waits up to 10 seconds for the waterfall and returns the request itself, since display,
     * click and close results arrive on the request's own streams and listeners.
     */
    MediationRequest request(AdType type, int id) throws Exception {
        MediationRequest r = new MediationRequest(type, id);
        m.submitRequest(r).get(10, SECONDS);
        return r;
    }

    /**
     * The parser may not hold the new result yet when this is called, so it polls until one exists
     * and then waits up to 10 seconds for it to complete.
     */
    WaterfallResult pending(AdType type, int id) throws Exception {
        MediateResponseParser c = m.mediationConfig.getMediateResponseParser();
        Sdk.await(() -> c.getPendingResult(id, type) != null);
        return c.getPendingResult(id, type).get(10, SECONDS);
    }

    /**
     * Returns the failure of the first display result; the tests call it only where the first
     * result is an error.
     */
    static RequestFailure failure(List<DisplayResult> seen) throws Exception {
        Sdk.await(() -> !seen.isEmpty());
        return seen.get(0).error.requestFailure;
    }

    @Test
    public void shownFillReportsOnTheRequestRecordsTheImpressionAndRequestsAgainOnClose() throws Exception {
        // Reported impressions are filtered on timestamp >= t0, so impressions from earlier runs
        // against the same backend can't satisfy the check.
        long t0 = System.currentTimeMillis();
        UnityAds.setClick(true);
        MediationRequest r = request(REWARDED, 1);
        List<DisplayResult> shown = listen(r.displayEventStream);
        List<Boolean> clicks = listen(r.clickEventStream);
        // show returns without blocking; the displayed, reward and close listeners below each wait
        // up to 10 seconds.
        assertNotNull(m.show(REWARDED, 1, null));
        assertTrue(r.adDisplayedListener.get(10, SECONDS));
        assertTrue(r.rewardListener.get(10, SECONDS));
        assertTrue(r.closeListener.get(10, SECONDS));
        assertSame(DisplayResult.SUCCESS, shown.get(0));
        Sdk.await(() -> clicks.equals(List.of(true)));
        // The show is recorded in the services as one impression for placement 1.
        assertEquals(1, m.services.countImpressions(0, 1, 0));
        // Exactly one lifecycle event is expected, and it carries both the request that was shown
        // and the ad display.
        Sdk.await(() -> life.size() == 1);
        LifecycleEvent e = (LifecycleEvent) life.get(0);
        assertSame(r, e.request);
        assertNotNull(e.adDisplay);
        Sdk.await(() -> Sdk.backend.reportedImpressions.stream()
                .anyMatch(i -> i.optInt("placement_id") == 1 && i.optLong("timestamp") >= t0));
        // The tracked ordinal for rewarded ads is awaited at 2 once this show is counted.
        Sdk.await(() -> m.adTypeOrdinalTracker.get(REWARDED) == 2);
        // Closing the ad starts a new request for the same placement, a different object from the
        // shown one and flagged as an automatic request.
        MediationRequest again = pending(REWARDED, 1).request;
        assertNotSame(r, again);
        assertTrue(again.isAutoRequest);
    }

    @Test
    public void eachShownImpressionReachesTheMediateEndpointOnceThoughARequestFails() throws Exception {
        request(REWARDED, 1);
        request(INTERSTITIAL, 2);
        request(INTERSTITIAL, 6);
        // each show starts a mediate request before any is answered; the first answered fails
        Sdk.backend.mediateFailures = 1;
        // The three shows run back to back, so all three mediate requests are in flight when the
        // one failure is answered.
        m.show(REWARDED, 1, null);
        m.show(INTERSTITIAL, 2, null);
        m.show(INTERSTITIAL, 6, null);
        List<JSONObject> reported = Sdk.backend.reportedImpressions;
        // the start's request, the three shows' and the retry
        Sdk.await(() -> Sdk.backend.mediateRequests.size() == 5
                && reported.stream().map(i -> i.optInt("placement_id")).collect(Collectors.toSet()).equals(Set.of(1, 2, 6)));
        // The set check alone would pass with duplicates; a size of exactly 3 proves the retry
        // sent no placement twice.
        assertEquals(3, reported.size());
    }

    @Test
    public void noFillReportsNoFillButNotARefreshedBannersLifecycleEvent() throws Exception {
        MediationRequest banner = request(BANNER, 5);
        // Flagging the banner as a refresh means its no-fill display still reports NO_FILL to the
        // request but adds no lifecycle event.
        banner.isRefresh = true;
        m.show(BANNER, 5, null);
        assertEquals(RequestFailure.NO_FILL, failure(listen(banner.displayEventStream)));
        MediationRequest r = request(INTERSTITIAL, 4);
        m.show(INTERSTITIAL, 4, null);
        assertEquals(RequestFailure.NO_FILL, failure(listen(r.displayEventStream)));
        // The single event comes from interstitial placement 4, so the refreshed banner added
        // none.
        Sdk.await(() -> life.size() == 1);
        LifecycleEvent e = (LifecycleEvent) life.get(0);
        assertEquals(4, e.placementId);
        assertEquals(RequestFailure.NO_FILL, e.displayResult.error.requestFailure);
    }

    @Test
    public void displayErrorRecordsNoImpressionAndRequestsACopyAgain() throws Exception {
        MediationRequest r = request(INTERSTITIAL, 2);
        // The placement becomes unavailable only after the fill is kept, so the fetch succeeds and
        // the later display fails with UNAVAILABLE.
        UnityAds.setPlacementState("u2", UnityAds.PlacementState.NOT_AVAILABLE);
        m.show(INTERSTITIAL, 2, null);
        assertFalse(r.adDisplayedListener.get(10, SECONDS));
        assertEquals(RequestFailure.UNAVAILABLE, failure(listen(r.displayEventStream)));
        // A failed display records no impression.
        assertEquals(0, m.services.countImpressions(0, 2, 0));
        MediationRequest again = pending(INTERSTITIAL, 2).request;
        assertTrue(again.isAutoRequest);
        // The new automatic request keeps the failed request's mediation session id.
        assertEquals(r.mediationSessionId, again.mediationSessionId);
    }

    @Test
    public void adWithoutDisplayResultTimesOut() throws Exception {
        MediationRequest r = request(INTERSTITIAL, 2);
        // A short show timeout keeps the test fast when no display result ever comes.
        r.showTimeout = 300;
        // the Unity listener no longer knows the ad, so the shown ad reports nothing
        ((UnityAdsAdapter) m.adapterPool.getAdapter("UnityAds")).cachedAds.clear();
        m.show(INTERSTITIAL, 2, null);
        assertEquals(RequestFailure.TIMEOUT, failure(listen(r.displayEventStream)));
        assertFalse(r.adDisplayedListener.get(10, SECONDS));
    }

    @Test
    public void withAutoRequestingOffNothingIsRequestedAgain() throws Exception {
        // With this flags value the test expects no new request after either a closed show or a
        // failed display.
        FairBid.config.flags = 1;
        MediationRequest shown = request(REWARDED, 1), failed = request(INTERSTITIAL, 2);
        UnityAds.setPlacementState("u2", UnityAds.PlacementState.NOT_AVAILABLE);
        m.show(REWARDED, 1, null);
        m.show(INTERSTITIAL, 2, null);
        assertTrue(shown.closeListener.get(10, SECONDS));
        assertFalse(failed.adDisplayedListener.get(10, SECONDS));
        // An absent request can't be awaited, so the test sleeps long enough for any new request
        // to appear before checking that both pending results are null.
        Thread.sleep(1000);
        MediateResponseParser c = m.mediationConfig.getMediateResponseParser();
        assertNull(c.getPendingResult(1, REWARDED));
        assertNull(c.getPendingResult(2, INTERSTITIAL));
    }

    @Test
    public void showingOneFillEvictsAnotherThatIsNoLongerReady() throws Exception {
        request(INTERSTITIAL, 2);
        request(INTERSTITIAL, 3);
        m.show(INTERSTITIAL, 2, null);
        Sdk.await(() -> life.stream().anyMatch(e -> e instanceof AdInvalidatedEvent));
        // Any invalidation seen must name placement 3; the shown placement 2 must not be
        // invalidated.
        for (AdEvent e : life) {
            if (e instanceof AdInvalidatedEvent) assertEquals(3, e.placementId);
        }
        // The evicted placement is requested again automatically.
        assertTrue(pending(INTERSTITIAL, 3).request.isAutoRequest);
    }
}
