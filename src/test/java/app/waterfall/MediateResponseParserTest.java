/*
 * Tests MediateResponseParser: reading a full config into placements, ad units, waterfall models,
 * fetch options and network configurations; defaults for absent keys; programmatic ids for PMN
 * adapters; and the time window of a network capping rule. Configs are written with single quotes
 * and turned into JSON by json(). The first test goes through Sdk.start so that parsed frequency
 * limits also act on a real request. The other tests build the parser directly through parse and
 * an AdapterPool of their own.
 */
package app.waterfall;

import static com.fyber.fairbid.internal.Constants.AdType.*;
import static org.junit.Assert.*;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.*;
import com.fyber.fairbid.internal.Constants.AdType;
import com.fyber.fairbid.mediation.*;
import com.fyber.fairbid.mediation.abstr.DisplayableFetchResult;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.*;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.unity3d.ads.UnityAds;

import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.*;
import java.util.concurrent.TimeUnit;

import app.network.NetworkPlacementIds;
import app.waterfall.services.MediationServices;
import testing.Sdk;

@RunWith(RobolectricTestRunner.class)
public class MediateResponseParserTest {
    /**
     * Opens a Unity waterfall entry up to its placement id, so each use appends the quoted id, any
     * further keys and the closing brace.
     */
    static final String U = "{'network':'UnityAds','placement_id':";
    /**
     * Rewarded placement 1 has one ad unit with Unity entries r1 (one show per 60-second
     * interval), r2 (two shows) and the programmatic r3; banner placement 2 has refresh interval
     * 10, an exchange url and entry b1; the network Other is listed without any placement.
     */
    static final String CONFIG = json("{'placements':[{'name':' Rew ','id':1,'type':'rewarded','mediation_fallback':false,"
            + "'frequency_limits':[{'count':2}],'ad_units':[{'id':11,'fill_cooldown_time':30,'frequency_limits':[{'count':1}],'waterfall':["
            + U + "'r1','id':101,'frequency_limits':[{'count':1,'interval':60}],'instance_data':{'k':'v'},'pricing_value':1.5},"
            + U + "'r2','id':102,'frequency_limits':[{'count':2}]}," + U + "'r3','programmatic':true}]}]},"
            + "{'name':'Ban','id':2,'type':'banner','refresh':{'interval':10},'ad_units':[{'exchange_url':'http://x','waterfall':[" + U + "'b1'}]}]}],"
            + "'networks':[{'name':'UnityAds','game_id':'g'},{'name':'Other'}],'fetch_options':[{'tta':7,'fetch_count':3,"
            + "'showable_fetch_count':2,'filter':{'tags':['t'],'ad_units':['rewarded'],'ordinals':[1,2]}}],"
            + "'exchange_data':{'e':1},'display_ttl':60,'report_active_user_url':'http://u','session_background_timeout':90}");

    /**
     * Replaces every single quote, so no value written this way can hold an apostrophe.
     */
    static String json(String s) {
        return s.replace('\'', '"');
    }

    /**
     * Builds the parser without starting the SDK, passing null for its last three arguments.
     */
    static MediateResponseParser parse(String config, AdapterPool pool) throws Exception {
        return new MediateResponseParser(new JSONObject(json(config)), pool, new MediationServices(), null, null, null);
    }

    @After
    public void tearDown() {
        Sdk.stop();
    }

    @Test
    public void configIsReadAndNetworkLimitsApplied() throws Exception {
        MediationManager manager = Sdk.start(CONFIG);
        MediateResponseParser c = manager.mediationConfig.getMediateResponseParser();
        Placement p = c.getPlacement(1), b = c.getPlacement(2);
        // The name " Rew " comes back trimmed, and a non-banner placement reports a refresh
        // interval of -1.
        assertEquals(Arrays.asList("Rew", REWARDED, false, -1, 1), Arrays.asList(p.name, p.adType, p.mediationFallback, p.bannerRefreshInterval, p.cappingRules.size()));
        // The banner's configured refresh interval of 10 reads back as 15.
        assertEquals(Arrays.asList(BANNER, 15), Arrays.asList(b.adType, b.bannerRefreshInterval));
        AdUnit u = p.adUnits.get(0);
        // The placement-level limit and the ad unit's limit are kept apart: one rule sits on the
        // placement and one on the ad unit.
        assertEquals(Arrays.asList(11, 30, 1, "http://x"), Arrays.asList(u.id, u.fillCooldownTime, u.frequencyLimits.size(), b.adUnits.get(0).exchangeUrl));
        NetworkModel m = u.waterfall.get(0);
        // r1 is a traditional entry, not a bidder, carrying its own limit, its instance data and
        // its price.
        assertEquals(Arrays.asList("UnityAds", 101, false, "r1", 1, "v", 1.5), Arrays.asList(m.name, m.id, m.isBidder(), m.getPlacementId(), m.cappingRules.size(), m.instanceData.get("k"), m.pricingValue));
        // An unknown id returns the shared Placement.EMPTY instance, not null.
        assertSame(Placement.EMPTY, c.getPlacement(9));
        FetchLoadOption o = c.fetchOptions.get(0);
        // The filter's "rewarded" is read as the REWARDED ad type, while tags and ordinals are
        // kept as given.
        assertEquals(Arrays.asList(7, 3, 2, List.of("t"), List.of(REWARDED), List.of(1, 2)),
                Arrays.asList(o.ttaSeconds, o.fetchCount, o.showableFetchCount, o.matcher.tags, o.matcher.adTypes, o.matcher.ordinals));
        // The session background timeout is read as a long, which is why the expected value is
        // 90L.
        assertEquals(Arrays.asList(1, 60, "http://u", 90L), Arrays.asList(c.exchangeData.get("e"), c.displayTtl, c.reportActiveUserUrl, c.sessionBackgroundTimeout));
        assertEquals("g", c.adapterConfigurations.get(0).getValue("game_id"));
        NetworkPlacementIds ids = c.adapterConfigurations.get(0).getPlacementIds();
        // Unity's placement ids are grouped by the ad type of their placement, so r3 is listed as
        // rewarded and not as programmatic, because Unity is not a PMN adapter.
        assertEquals(Arrays.asList(List.of("r1", "r2", "r3"), List.of(), List.of("b1"), List.of()),
                Arrays.asList(ids.rewardedIds, ids.interstitialIds, ids.bannerIds, ids.programmaticIds));
        // A network is configured even when no placement uses it.
        assertEquals("Other", c.adapterConfigurations.get(1).name);
        // The Unity adapter reports REWARDED as its only configured capability here, even though
        // banner entry b1 is configured.
        assertEquals(EnumSet.of(REWARDED), manager.adapterPool.getAdapter("UnityAds").getConfiguredAdTypeCapabilities());
        // network limits: r1 (1 of 1 shown) is capped, r2 (1 of 2) is fetched; programmatic r3 is no entry
        manager.services.recordImpression(1, u.waterfall.get(0), REWARDED);
        manager.services.recordImpression(1, u.waterfall.get(1), REWARDED);
        UnityAds.setPlacementState("r1", UnityAds.PlacementState.READY);
        UnityAds.setPlacementState("r2", UnityAds.PlacementState.READY);
        List<NetworkResult> r = manager.submitRequest(new MediationRequest(REWARDED, 1)).get(10, TimeUnit.SECONDS).networkResults;
        assertSame(FetchResult.CAPPED, r.get(0).getFetchResult());
        // Only two results come back; r2 wins while r1 is capped.
        assertTrue(r.size() == 2 && r.get(1).isWinner());
    }

    @Test
    public void absentKeysGiveDefaultsAndBadFetchOptionIsSkipped() throws Exception {
        // Placement 5 has one model with no keys and placement 6 has no ad units; of the three
        // fetch options, the first has a non-numeric ordinal, the second an unknown ad unit type
        // and the third is empty.
        MediateResponseParser c = parse("{'placements':[{'id':5,'ad_units':[{'waterfall':[{}]}]},{'id':6}],"
                + "'fetch_options':[{'filter':{'ordinals':['x']}},{'filter':{'ad_units':['video']}},{}]}", new AdapterPool(null));
        // Defaults: display TTL 5000, session background timeout 1800, no active-user URL and
        // empty exchange data and network list.
        assertEquals(Arrays.asList(5000, 1800L, null, 0, 0), Arrays.asList(c.displayTtl, c.sessionBackgroundTimeout, c.reportActiveUserUrl, c.exchangeData.size(), c.adapterConfigurations.size()));
        FetchLoadOption o = c.fetchOptions.get(0);
        // Only one of the three options remains, and it carries the defaults: TTA 60, fetch count
        // 2, showable count 1 and no filter lists.
        assertEquals(Arrays.asList(1, 60, 2, 1, null, null, null), Arrays.asList(c.fetchOptions.size(), o.ttaSeconds, o.fetchCount, o.showableFetchCount, o.matcher.tags, o.matcher.adTypes, o.matcher.ordinals));
        Placement p = c.getPlacement(5);
        // A placement without name or type gets an empty name and UNKNOWN type, with fallback on.
        assertEquals(Arrays.asList("", UNKNOWN, true, -1, 0), Arrays.asList(p.name, p.adType, p.mediationFallback, p.bannerRefreshInterval, p.cappingRules.size()));
        AdUnit u = p.getPrimaryAdUnit();
        NetworkModel m = u.waterfall.get(0);
        // An empty model reads as price 0.0, not a bidder, an empty placement id and no capping
        // rules.
        assertEquals(Arrays.asList("", 0, 0, 0.0, false, "", 0), Arrays.asList(u.exchangeUrl, u.fillCooldownTime, u.frequencyLimits.size(), m.pricingValue, m.isBidder(), m.getPlacementId(), m.cappingRules.size()));
        // Without ad units, the primary ad unit is the shared AdUnit.EMPTY instance.
        assertSame(AdUnit.EMPTY, c.getPlacement(6).getPrimaryAdUnit());
    }

    @Test
    public void programmaticIdsOnlyForProgrammaticModelsOfPmnAdapters() throws Exception {
        AdapterPool pool = new AdapterPool(null);
        // Registering the stub under "Pmn" makes that network's adapter a PMNNetworkAdapter for
        // the parser.
        pool.adapters.put("Pmn", new Pmn());
        MediateResponseParser c = parse("{'networks':[{'name':'Pmn'},{'name':'UnityAds'}],'placements':[{'id':1,'type':'interstitial','ad_units':[{'waterfall':["
                + "{'network':'Pmn','programmatic':true,'placement_id':'x'},{'network':'Pmn','placement_id':'y'}," + U + "'z','programmatic':true}]}]}]}", pool);
        NetworkPlacementIds pmn = c.adapterConfigurations.get(0).getPlacementIds();
        // Both Pmn ids are listed as interstitial, but only the programmatic x is also listed as
        // programmatic; Unity's programmatic z is not, because Unity is not a PMN adapter.
        assertEquals(List.of(List.of("x", "y"), List.of("x"), List.of()), List.of(pmn.interstitialIds, pmn.programmaticIds, c.adapterConfigurations.get(1).getPlacementIds().programmaticIds));
        List<NetworkModel> w = c.getPlacement(1).adUnits.get(0).waterfall;
        // isPmnEnabled is true only for a programmatic model whose adapter is a PMN adapter.
        assertEquals(List.of(true, false, false), List.of(c.isPmnEnabled(w.get(0)), c.isPmnEnabled(w.get(1)), c.isPmnEnabled(w.get(2))));
    }

    @Test
    public void networkLimitStopsCountingOnceItsIntervalHasPassed() throws Exception {
        MediationServices s = new MediationServices();
        // Records one impression for model 101 on placement 1.
        s.recordImpression(1, new NetworkModel("N", 101, NetworkModel.Type.TRADITIONAL_MEDIATION, 11, "", List.of(), Map.of(), 0), REWARDED);
        // A network limit of one impression per interval of 1; the sleep of 1100 ms below shows
        // that this interval is counted in seconds.
        CappingRule network = CappingRuleParser.parseList(new JSONArray(json("[{'count':1,'interval':1}]")), 2).get(0);
        // While the impression is still inside the interval, the limit of 1 is reached and the
        // rule matches.
        assertTrue(network.matches(101, s));
        Thread.sleep(1100);
        // Once the impression is older than the interval it no longer counts, so the rule stops
        // matching.
        assertFalse(network.matches(101, s));
    }

    /**
     * Stub PMNNetworkAdapter: every member returns a constant or does nothing, with credentials
     * available and the adapter on board.
     */
    static class Pmn extends PMNNetworkAdapter {
        public PMNNetworkInfo getPMNNetworkInfo(NetworkModel m, AdType t) { return null; }
        public boolean areCredentialsAvailable() { return true; }
        public List<String> getActivities() { return null; }
        public EnumSet<AdType> getAllAdTypeCapabilities() { return null; }
        public EnumSet<AdType> getConfiguredAdTypeCapabilities() { return null; }
        public List<String> getCredentialsInfo() { return null; }
        public int getIconResource() { return 0; }
        public int getInstanceNameResource() { return 0; }
        public String getMarketingVersion() { return null; }
        public Network getNetwork() { return null; }
        public List<String> getPermissions() { return null; }
        public boolean isOnBoard() { return true; }
        public void onInit() { }
        public void onStart() { }
        public boolean onBackPressed() { return false; }
        public SettableFuture<DisplayableFetchResult> performNetworkFetch(FetchOptions o) { return null; }
        public void setGdprConsent(int c) { }
        public boolean isAdapterStartAsync() { return false; }
    }
}
