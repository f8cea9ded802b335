/*
 * Tests Waterfall runs, using Unity placement states to decide how each entry's fetch answers.
 * Placement 1's waterfall holds a, an entry for an unknown network, b, c and d in that order; the
 * tests check each entry's outcome, the fill, the kept pending result, the backend events, late
 * answers, freezing by the auction timeout and the choice of fetch option. setUp gives a and b
 * short fetch timeouts, so that waiting entries time out quickly. Events are filtered by request
 * id, because a previous test's late events can reach the same backend.
 */
package app.waterfall;

import static com.fyber.fairbid.ads.RequestFailure.*;
import static com.fyber.fairbid.internal.Constants.AdType.*;
import static org.junit.Assert.*;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.mediation.*;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.unity3d.ads.UnityAds;
import com.unity3d.ads.UnityAds.PlacementState;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import testing.Sdk;

@RunWith(RobolectricTestRunner.class)
public class WaterfallTest {
    static final String U = "{'network':'UnityAds','placement_id':'";
    /**
     * Placement 2 is rewarded with one entry e, and placement 3's ad unit has no waterfall; only
     * the third fetch option sets a TTA, 1, and it applies to rewarded ads at ordinal 1.
     */
    static final String CONFIG = ("{'networks':[{'name':'UnityAds','game_id':'g'}],'placements':["
            + "{'id':1,'type':'interstitial','ad_units':[{'waterfall':[" + U + "a'},{'network':'NoSuchNetwork'},"
            + U + "b'}," + U + "c'}," + U + "d'}]}]},{'id':2,'type':'rewarded','ad_units':[{'waterfall':["
            + U + "e'}]}]},{'id':3,'type':'interstitial','ad_units':[{}]}],'fetch_options':[{'filter':{'ad_units':['interstitial']}},"
            + "{'filter':{'ordinals':[2]}},{'tta':1,'filter':{'ad_units':['rewarded'],'ordinals':[1]}}]}").replace('\'', '"');
    MediationManager manager;
    Placement placement;

    @Before
    public void setUp() throws Exception {
        manager = Sdk.start(CONFIG);
        placement = manager.mediationConfig.getMediateResponseParser().getPlacement(1);
        List<NetworkModel> w = placement.adUnits.get(0).waterfall;
        // Indexes 0 and 2 are a and b; index 1 is the unknown network, which never fetches.
        w.get(0).fetchTimeoutMillis = w.get(2).fetchTimeoutMillis = 300;
    }

    @After
    public void tearDown() {
        Sdk.stop();
    }

    // Unity states of placements a, b, c, ...: W waiting, N no fill, R ready, - unchanged
    static void states(String s) {
        // Character i sets the state of the i-th letter of "abcde", and any character other than
        // W, N or '-' means ready; for example "-R" leaves a as it is and makes b ready.
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c != '-') {
                UnityAds.setPlacementState("abcde".substring(i, i + 1), c == 'W' ? PlacementState.WAITING : c == 'N' ? PlacementState.NO_FILL : PlacementState.READY);
            }
        }
    }

    /**
     * Maps each entry or result to null on success and to its request failure otherwise, in
     * waterfall order, so the lists can be compared with one assertEquals.
     */
    static List<RequestFailure> failures(Collection<?> results) {
        List<RequestFailure> out = new ArrayList<>();
        for (Object o : results) {
            FetchResult r = o instanceof NetworkEntry ? ((NetworkEntry) o).fetchResult : ((NetworkResult) o).getFetchResult();
            out.add(r.isSuccess() ? null : r.getFetchFailure().requestFailure);
        }
        return out;
    }

    // events of this request only (a previous test's late events may reach this backend)
    static List<JSONObject> events(MediationRequest r, int id) {
        // Keeps only the events whose ad_request_id matches this request's id.
        return Sdk.backend.eventsWithId(id).stream().filter(e -> r.requestId.equals(
                e.optJSONObject("ad_request_params").optString("ad_request_id"))).collect(Collectors.toList());
    }

    /**
     * Waits for an exact count, so extra matching events keep the wait failing.
     */
    static void awaitEvents(MediationRequest r, int id, int count) throws Exception {
        Sdk.await(() -> events(r, id).size() == count);
    }

    WaterfallResult request(MediationRequest r) throws Exception {
        return manager.submitRequest(r).get(10, TimeUnit.SECONDS);
    }

    @Test
    public void requestRunsWaterfallUntilFirstFillAndKeepsResult() throws Exception {
        // a waits and times out after 300 ms, the unknown network is not on board, b has no fill,
        // c fills, and d is skipped because the waterfall stops at the first fill.
        states("WNRR");
        MediationRequest r = new MediationRequest(INTERSTITIAL, 1);
        WaterfallResult result = request(r);
        assertEquals(Arrays.asList(TIMEOUT, ADAPTER_NOT_ON_BOARD, NO_FILL, null, SKIPPED), failures(result.networkResults));
        assertEquals("c", result.fillResult.getNetwork().getPlacementId());
        // The finished result is kept as the placement's pending result.
        assertSame(result, manager.mediationConfig.getMediateResponseParser().getPendingResult(1, INTERSTITIAL).get());
        awaitEvents(r, 2202, 3);
        awaitEvents(r, 2231, 1);
        awaitEvents(r, 2232, 1);
        awaitEvents(r, 2230, 1);
        // requested again: event 2210 gives the replaced result's age since it was built
        request(new MediationRequest(INTERSTITIAL, 1));
        awaitEvents(r, 2210, 1);
        long age = events(r, 2210).get(0).getLong("age");
        // The replaced result was built moments earlier, so its age lies between zero and ten
        // seconds.
        assertTrue(age >= 0 && age < 10000);
    }

    @Test
    public void lateAnswersAfterFetchTimeout() throws Exception {
        // a, b and c all wait while d is ready; a and b time out, so c's fetch is running.
        states("WWWR");
        MediationRequest r = new MediationRequest(INTERSTITIAL, 1);
        SettableFuture<WaterfallResult> future = manager.submitRequest(r);
        awaitEvents(r, 2202, 3);
        // a late failure of "a" must not start "d" next to the running "c"
        states("N");
        awaitEvents(r, 2231, 1);
        // a late fill of "b" still wins
        states("-R");
        WaterfallResult result = future.get(10, TimeUnit.SECONDS);
        // The late answers replace a's timeout with NO_FILL and give b the fill; c and d end as
        // skipped.
        assertEquals(Arrays.asList(NO_FILL, ADAPTER_NOT_ON_BOARD, null, SKIPPED, SKIPPED), failures(result.networkResults));
        assertEquals("b", result.fillResult.getNetwork().getPlacementId());
    }

    @Test
    public void auctionTimeoutFreezesEntries() throws Exception {
        states("WNWR");
        // Builds a Waterfall by hand to drive the auction timeout directly, instead of relying on
        // a fetch option's TTA.
        Waterfall.Builder builder = new Waterfall.Builder(placement, manager.adapterPool, manager.services);
        builder.networkModels = placement.adUnits.get(0).waterfall;
        MediationRequest r = builder.mediationRequest = new MediationRequest(INTERSTITIAL, 1);
        Waterfall waterfall = new Waterfall(builder);
        List<NetworkEntry> entries = new ArrayList<>(waterfall.entries);
        // Starts the first entry; the later entries start as earlier ones time out or fail.
        waterfall.fetch(waterfall.entryIterator.next());
        // Entry 3 is c; once its fetch has started, a has timed out and b has failed.
        Sdk.await(() -> entries.get(3).requestTime > 0);
        // Running the timeout task settles the result with c still waiting, so c and d end as
        // skipped.
        new AuctionTimeoutTask(waterfall, 1).run();
        List<RequestFailure> frozen = Arrays.asList(TIMEOUT, ADAPTER_NOT_ON_BOARD, NO_FILL, SKIPPED, SKIPPED);
        assertEquals(frozen, failures(waterfall.resultFuture.get(1, TimeUnit.SECONDS)));
        awaitEvents(r, 2232, 1);
        // Making a, b and c ready afterwards sends late events, but the entries keep the frozen
        // outcomes checked below.
        states("RRR");
        awaitEvents(r, 2230, 2);
        assertEquals(frozen, failures(entries));
    }

    @Test
    public void fetchOptionChosenByAdTypeAndOrdinalSetsAuctionTimeout() throws Exception {
        // e waits with no fetch timeout of its own; the rewarded ordinal-1 option's TTA of 1 ends
        // the auction, so e ends as skipped.
        states("----W");
        assertEquals(Arrays.asList(SKIPPED), failures(request(new MediationRequest(REWARDED, 2)).networkResults));
        // an ad unit without entries finishes at once
        WaterfallResult empty = request(new MediationRequest(INTERSTITIAL, 3));
        // Placement 3 has no entries, so its result is empty and has no fill.
        assertTrue(empty.networkResults.isEmpty() && !empty.hasFill());
    }
}
