/*
 * Tests UnityAdsAdapter directly under Robolectric. Each adapter is built through an AdapterPool
 * configured from one network JSON entry plus the placement ids for UnityAds, and the static
 * UnityAds state is reset before each test. That state acts as the network: setPlacementState
 * decides how fetches end and setFinishState decides how a shown ad ends. Helpers build fetch and
 * display options for an ad type and instance id, and collect display results. The tests cover
 * which setups leave the adapter out of the pool, fetch outcomes for each placement state, and the
 * reward, close and failure outcomes of show.
 */
package mediation.adapter;

import static com.fyber.fairbid.internal.Constants.AdType.*;
import static com.unity3d.ads.UnityAds.PlacementState.*;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import android.app.Activity;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.*;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.adapter.*;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.unity3d.ads.UnityAds;

import org.json.JSONArray;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.*;

import app.network.NetworkPlacementIds;

@RunWith(RobolectricTestRunner.class)
public class UnityAdsAdapterTest {
    /**
     * Has a game id; the same entry without game_id yields no adapter in the first test.
     */
    static final String GAME = "{name:UnityAds,game_id:g}";
    ActivityController<Activity> controller;
    ContextReference ref;
    UnityAdsAdapter unity;

    @Before
    public void setUp() throws Exception {
        UnityAds.reset();
        controller = Robolectric.buildActivity(Activity.class).setup();
        // Holds the activity that setup() resumed; the first test pauses the controller to make
        // start fail.
        ref = new ContextReference(controller.get());
        unity = pool(GAME, true);
    }

    /**
     * Builds a fresh pool each call. The result is null when the pool did not keep the adapter.
     * The rv flag decides whether "rv" is listed as a rewarded id.
     */
    UnityAdsAdapter pool(String network, boolean rv) throws Exception {
        NetworkPlacementIds ids = new NetworkPlacementIds();
        if (rv) {
            ids.rewardedIds.add("rv");
        }
        AdapterPool pool = new AdapterPool(ref);
        pool.configure(AdapterConfiguration.fromJsonArray(new JSONArray("[" + network + "]"),
                Collections.singletonMap("UnityAds", ids)));
        return (UnityAdsAdapter) pool.getAdapter("UnityAds", false);
    }

    /**
     * An empty id is passed here to reach the configuration-error case.
     */
    static FetchOptions fetch(AdType type, String id) {
        FetchOptions.Builder b = FetchOptions.builder("UnityAds", type);
        b.networkInstanceId = id;
        return new FetchOptions(b);
    }

    static RequestFailure failure(FetchResult r) {
        // Gives null on success and otherwise the RequestFailure, so each assertion compares a
        // single value.
        return r.isSuccess() ? null : r.getFetchFailure().requestFailure;
    }

    FetchResult fetchNow(AdType type, String id) throws Exception {
        // Waits up to 5 seconds. It is used only where the placement state is already set, or
        // where no state leads to an immediate failure.
        return unity.fetch(fetch(type, id)).get(5, SECONDS);
    }

    AdDisplay show(AdType type, String id) {
        DisplayOptions.Builder d = new DisplayOptions.Builder(type);
        d.networkModel = new NetworkModel("UnityAds", 1, NetworkModel.Type.TRADITIONAL_MEDIATION, 10, id,
                new ArrayList<>(), new HashMap<>(), 0);
        return unity.show(new MediationRequest(type, 1), null, new DisplayOptions(d));
    }

    static List<DisplayResult> results(AdDisplay ad) {
        List<DisplayResult> out = new ArrayList<>();
        // Runnable::run calls the listener on the emitting thread with no hand-off. The third test
        // reads the list straight after this call and expects two results.
        ad.displayEventStream.addListener(out::add, Runnable::run);
        return out;
    }

    @Test
    public void initFailuresLeaveItOutOfThePoolAndNoActivityFailsStart() throws Exception {
        // Without game_id the pool keeps no adapter.
        assertNull(pool("{name:UnityAds}", true));
        // With no rewarded id listed, the pool also keeps no adapter.
        assertNull(pool(GAME, false));
        // When UnityAds reports itself unsupported, init fails too. Support is restored before the
        // next case.
        UnityAds.setSupported(false);
        assertNull(pool(GAME, true));
        UnityAds.setSupported(true);
        // With the activity paused, the adapter is still pooled, but its start completes with
        // false.
        controller.pause();
        assertFalse(pool(GAME, true).adapterStarted.get(5, SECONDS));
    }

    @Test
    public void fetchFollowsThePlacementState() throws Exception {
        // no state yet: waits; WAITING keeps waiting, READY fills
        SettableFuture<DisplayableFetchResult> waiting = unity.performNetworkFetch(fetch(REWARDED, "rv"));
        UnityAds.setPlacementState("rv", WAITING);
        // Setting "is" must not complete the "rv" fetch, because states are per placement.
        UnityAds.setPlacementState("is", NO_FILL);
        assertFalse(waiting.isDone());
        UnityAds.setPlacementState("rv", READY);
        assertTrue(waiting.get(5, SECONDS).isSuccess());
        // The state is already set, so this fetch completes at once and maps to a NO_FILL failure.
        assertEquals(RequestFailure.NO_FILL, failure(fetchNow(INTERSTITIAL, "is")));
        // "other" has no state set, yet it fails at once as UNAVAILABLE, unlike the rewarded "rv"
        // fetch above, which waited.
        assertEquals(RequestFailure.UNAVAILABLE, failure(fetchNow(INTERSTITIAL, "other")));
        // An empty instance id fails as a configuration error.
        assertEquals(RequestFailure.CONFIGURATION_ERROR, failure(fetchNow(REWARDED, "")));
    }

    @Test
    public void skipRewardsFalseErrorFinishFailsDisplayAndUnreadyShowIsNotReady() throws Exception {
        UnityAds.setPlacementState("rv", READY);
        assertTrue(fetchNow(REWARDED, "rv").isSuccess());
        // With a SKIPPED finish, the reward future completes false while close still completes
        // true.
        UnityAds.setFinishState(UnityAds.FinishState.SKIPPED);
        AdDisplay ad = show(REWARDED, "rv");
        assertFalse(ad.rewardListener.get(5, SECONDS));
        assertTrue(ad.closeListener.get(5, SECONDS));

        // A new successful fetch comes before each show in this test.
        assertTrue(fetchNow(REWARDED, "rv").isSuccess());
        UnityAds.setFinishState(UnityAds.FinishState.ERROR);
        ad = show(REWARDED, "rv");
        List<DisplayResult> r = results(ad);
        // With an ERROR finish, the stream holds two results and the second is a failure. Close
        // never completes in this case.
        assertEquals(2, r.size());
        assertFalse(r.get(1).isSuccess());
        assertFalse(ad.closeListener.isDone());

        assertTrue(fetchNow(REWARDED, "rv").isSuccess());
        // The placement leaves READY after the fetch. Show then reports the shared NOT_READY
        // instance as its failure, and assertSame checks that it is the same object.
        UnityAds.setPlacementState("rv", NOT_AVAILABLE);
        assertSame(DisplayResult.NOT_READY, show(REWARDED, "rv").displayEventStream.failures.get(5, SECONDS));
    }
}
