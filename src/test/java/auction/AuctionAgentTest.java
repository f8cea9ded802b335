/*
 * Tests AuctionAgent's exchange auction against the test backend. setUp starts the SDK with three
 * interstitial placements, each with one priced Unity entry, and a banner with an empty waterfall,
 * then points the exchange endpoint property at the backend's /exchange path. The first four tests
 * control the backend's answer through ownBid and markup and check which fill wins and what the
 * request body holds. process builds an agent by hand and feeds it made-up answers, which checks
 * processResponse's failures without any network. tearDown clears the property so it can't leak
 * into later tests.
 */
package auction;

import static com.fyber.fairbid.internal.Constants.AdType.BANNER;
import static com.fyber.fairbid.internal.Constants.AdType.INTERSTITIAL;
import static java.util.concurrent.TimeUnit.SECONDS;
import static org.junit.Assert.*;

import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.request.MediationRequest;
import com.fyber.fairbid.user.Gender;
import com.fyber.fairbid.user.UserInfo;
import com.unity3d.ads.UnityAds;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import app.waterfall.FetchLoadOption;
import app.waterfall.Placement;
import app.waterfall.WaterfallResult;
import mediation.adapter.MarketplaceAdapter;
import testing.Sdk;

@RunWith(RobolectricTestRunner.class)
public class AuctionAgentTest {
    static final String EP = "fairbid.exchange.endpoint";
    MediationManager m;

    // placement i: interstitial whose Unity entry "ui" is priced at price
    static String p(int i, int price, String extra) {
        return "{id:" + i + ",name:'p" + i + "',type:'interstitial'" + extra + ",ad_units:[{id:" + i
                + ",exchange_url:'x',waterfall:[{network:'UnityAds',id:" + i + ",placement_id:'u" + i + "',pricing_value:" + price + "}]}]}";
    }

    @Before
    public void setUp() throws Exception {
        // Placement 2 turns mediation fallback off and placement 3 prices its entry at 0.
        m = Sdk.start("{networks:[{name:'UnityAds',game_id:'g'}],placements:[" + p(1, 2, "") + ","
                + p(2, 2, ",mediation_fallback:false") + "," + p(3, 0, "")
                + ",{id:4,name:'b',type:'banner',ad_units:[{id:4,exchange_url:'x',waterfall:[]}]}]}");
        System.setProperty(EP, Sdk.backend.url("/exchange"));
        // Every Unity entry is ready, so each request has a mediation fill before the exchange
        // answers.
        for (int i = 1; i <= 3; i++) UnityAds.setPlacementState("u" + i, UnityAds.PlacementState.READY);
    }

    @After
    public void tearDown() {
        System.clearProperty(EP);
        Sdk.stop();
    }

    /**
     * Every request made through this helper is interstitial, matching placements 1 to 3.
     */
    WaterfallResult request(int placement) throws Exception {
        return m.submitRequest(new MediationRequest(INTERSTITIAL, placement)).get(10, SECONDS);
    }

    JSONObject client() throws Exception {
        // The client parameters of the first exchange request sent in the test.
        return Sdk.backend.exchangeRequests.get(0).getJSONObject("client_params");
    }

    @Test
    public void tmnAnswerConfirmsTheMediationFillAndTheBodyCarriesUserAndPrivacy() throws Exception {
        Calendar born = Calendar.getInstance();
        born.add(Calendar.YEAR, -30);
        // The two extra days keep the birthday clear of today, so the age worked out is 30
        // whatever the current date.
        born.add(Calendar.DAY_OF_YEAR, -2);
        UserInfo.setBirthDate(born.getTime());
        UserInfo.setGender(Gender.FEMALE);
        UserInfo.setUserId("user-7");
        UserInfo.setGdprConsent(true, Sdk.activity);
        UserInfo.setGdprConsentString("CS", Sdk.activity);
        UserInfo.setIabUsPrivacyString("1YNN", Sdk.activity);
        WaterfallResult r = request(1);
        assertTrue(r.hasFill());
        assertEquals("UnityAds", r.fillResult.getNetwork().name);
        // The kept Unity fill takes its impression and click tracking URLs from the backend's
        // answer.
        assertEquals(Sdk.backend.url("/track/impression"), r.fillResult.getTrackingUrls().impressionUrl);
        assertEquals(Sdk.backend.url("/track/click"), r.fillResult.getTrackingUrls().clickUrl);
        assertNotNull(r.fillResult.getImpressionId());
        JSONObject body = Sdk.backend.exchangeRequests.get(0);
        // The request body lists the mediation fill as a bid, with Unity placement u1 and its
        // price 2.
        JSONObject bid = body.getJSONObject("mediation_auction_data").getJSONArray("mediation_bids").getJSONObject(0);
        assertEquals("u1", bid.getString("instance_id"));
        assertEquals(2, bid.getDouble("price"), 0);
        assertEquals(1, body.getJSONObject("unit_params").getInt("placement_id"));
        JSONObject c = client(), privacy = c.getJSONObject("privacy");
        assertEquals(30, c.getInt("age"));
        assertEquals(Gender.FEMALE.code, c.get("gender"));
        assertEquals("user-7", c.getString("publisher_supplied_user_id"));
        assertTrue(privacy.getBoolean("gdpr_privacy_consent"));
        assertEquals("CS", privacy.getString("gdpr_consent_string"));
        assertEquals("1YNN", privacy.getString("us_privacy"));
    }

    @Test
    public void fmpAnswerIsLoadedThroughTheMarketplaceAdapter() throws Exception {
        // The backend's own bid of 5 beats the mediation price of 2, so the fill comes from the
        // marketplace adapter at price 5.
        Sdk.backend.ownBid = 5;
        WaterfallResult r = request(1);
        assertTrue(r.hasFill());
        assertEquals("FyberMarketplace", r.fillResult.getNetwork().name);
        assertTrue(r.fillResult.getNetworkAdapter() instanceof MarketplaceAdapter);
        assertEquals(5, r.fillResult.pricingValue, 0);
        assertTrue(r.fillResult.getNetworkAdapter().isReady(r.fillResult.getDisplayOptions()));
    }

    @Test
    public void noBidKeepsTheMediationFillWithFallbackOn() throws Exception {
        WaterfallResult r = request(3);
        // Exactly one exchange request is sent; with no bid and fallback on, the Unity fill is
        // kept.
        assertEquals(1, Sdk.backend.exchangeRequests.size());
        assertTrue(r.hasFill());
        assertEquals("UnityAds", r.fillResult.getNetwork().name);
    }

    @Test
    public void failedExchangeFetchDropsTheMediationFillWithFallbackOff() throws Exception {
        Sdk.backend.ownBid = 5;
        // The own bid wins but its markup can't be loaded; with fallback off on placement 2, no
        // fill is left.
        Sdk.backend.markup = "not markup";
        WaterfallResult r = request(2);
        assertEquals(1, Sdk.backend.exchangeRequests.size());
        assertNull(r.fillResult);
        // a banner's failed load ends the request at once, not at the fetch timeout
        assertNull(m.submitRequest(new MediationRequest(BANNER, 4)).get(5, SECONDS).fillResult);
    }

    // What processResponse settles for a hand-made answer: "ok", the failure's message, or "json"
    String process(String adType, String body) throws Exception {
        Placement pl = m.mediationConfig.getMediateResponseParser().getPlacement(1);
        // Built directly on placement 1's primary ad unit with the default fetch option, so no
        // waterfall runs and no local fill exists.
        AuctionAgent a = new AuctionAgent(false, FetchLoadOption.DEFAULT, null, pl, pl.getPrimaryAdUnit(), null,
                m.adapterPool, null, m.executorService, m.contextReference, null);
        Map<String, String> headers = new HashMap<>();
        // Omitting the header leaves the ad type missing; "99" tests an unknown ad type.
        if (adType != null) headers.put("X-IA-Ad-Type", adType);
        // A JSONException thrown by processResponse itself maps to "json", while failures set on
        // auctionResult come back wrapped in an ExecutionException, whose cause gives the message.
        try {
            a.processResponse(new ExchangeResponse(new JSONObject(body), headers),
                    new WaterfallResult(pl, new MediationRequest(INTERSTITIAL, 1)));
            a.auctionResult.get(5, SECONDS);
            return "ok";
        } catch (JSONException e) {
            return "json";
        } catch (ExecutionException e) {
            return e.getCause().getMessage();
        }
    }

    @Test
    public void answersMissingKeysOrWithAnUnknownAdTypeFail() throws Exception {
        String adTypeError = "There was an error retrieving the ad type from the response";
        assertEquals(adTypeError, process(null, "{}"));
        assertEquals(adTypeError, process("99", "{}"));
        // With header 14 both tracking URLs are checked first, and only then the local TMN fill,
        // which this agent never has.
        assertEquals("Missing tracking impression url", process("14", "{tracking:{click:'c'}}"));
        assertEquals("Missing tracking click url", process("14", "{tracking:{impression:'i'}}"));
        assertEquals("Auction replied with a TMN fill but there is no local TMN fill",
                process("14", "{tracking:{impression:'i',click:'c'}}"));
        // With header 6 the auction key is required, and an empty ad object makes processResponse
        // throw a JSONException.
        assertEquals("Missing 'auction' key from the response", process("6", "{ad:{markup:'<a/>'}}"));
        assertEquals("json", process("6", "{auction:{},ad:{}}"));
    }
}
