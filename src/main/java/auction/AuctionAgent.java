/*
 * Runs one server-side auction for a placement. It builds a JSON request from user, privacy,
 * device, location, SDK and waterfall data, posts it to the exchange, and blocks until a reply
 * arrives or the time budget runs out. start drives the whole flow. processResponse parses and
 * validates the reply, then either reuses the local waterfall fill or hands off to
 * processProgrammaticResponse or to a marketplace fetch. Those fetches run through
 * startNetworkRequest and the inner NetworkRequest, whose FetchListener ends in setAuctionResult.
 * Outcomes and failures are reported by completing the shared auctionResult future, and the time
 * budget is measured from startTimeMillis using config.ttaSeconds.
 */
package auction;

import app.base.async.DisplayListeners;
import app.exchange.ExchangeBid;
import app.fetch.ExchangeFetchParams;
import app.mediation.AdTrackingUrls;
import app.mediation.analytics.AnalyticsEvent;
import app.mediation.analytics.AnalyticsModule;
import app.mediation.analytics.params.InstanceParams;
import app.mediation.fetch.FetchState;
import app.util.SdkUtils;
import app.waterfall.AdUnit;
import app.waterfall.FetchLoadOption;
import app.waterfall.Placement;
import app.waterfall.Waterfall;
import app.waterfall.WaterfallResult;
import mediation.adapter.MarketplaceAdapter;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.PausableRunnable;
import com.fyber.fairbid.common.concurrency.PauseSignal;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchFailure;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.http.FairBidHttpUtils;
import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.http.requests.DefaultUserAgentProvider;
import com.fyber.fairbid.http.requests.JsonPostBodyProvider;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PMNNetworkAdapter;
import com.fyber.fairbid.mediation.pmn.PMNNetworkInfo;
import com.fyber.fairbid.sdk.ads.PMNAd;
import com.fyber.fairbid.user.Gender;
import com.fyber.fairbid.user.UserInfo;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAuctionParameters;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each instance serves a single auction: the constructor creates one auctionResult future, and
 * start stamps startTimeMillis before it computes any budget.
 */
public class AuctionAgent {
    
    /**
     * Supplies the backup models that start scans for PMN bids and that
     * processProgrammaticResponse matches against the winning network. It also supplies the
     * mediation request passed to the marketplace fetch.
     */
    public final Waterfall waterfall;
    
    /**
     * Supplies the ad type, name and id used in the request body, fetch options and display
     * options. The ad type also decides whether adapters must be started before fetching (banners
     * only).
     */
    public final Placement placement;
    /**
     * Its id is sent in unit_params and used in the marketplace NetworkModel. Its exchangeUrl is
     * the request endpoint unless the fairbid.exchange.endpoint system property is set.
     */
    public final AdUnit adUnit;
    /**
     * Sent as mediation_auction_data.exchange_data, converted with the JSONObject map constructor.
     */
    public final Map<String, Object> exchangeData;
    
    
    /**
     * Adapters are looked up here by canonical name or by PMN id. start casts the marketplace
     * entry to MarketplaceAdapter, so the pool must hold one.
     */
    public final AdapterPool adapterPool;
    /**
     * Handed to every NetworkRequest together with the executor below.
     */
    public final PauseSignal pauseSignal;
    /**
     * Runs the future listeners, the timeout wrappers, the HTTP trigger and each NetworkRequest.
     */
    public final ScheduledExecutorService executor;
    /**
     * Used in the shown code only to open the privacy SharedPreferences when client_params are
     * built.
     */
    public ContextReference contextReference;
    public final AuctionLogger logger;
    
    /**
     * The single outcome of the auction, completed by whichever path finishes it: a validation
     * error, a parse error, the HTTP wait, an adapter start failure or a fetch listener. start
     * checks the boolean returned by setException before sending analytics, so tracking happens
     * only when that call reported success.
     */
    public SettableFuture<NetworkResult> auctionResult;
    
    public final SdkUtils.AuctionOptions auctionOptions;
    
    /**
     * Set in start before any budget is computed. Until then it is 0, and getTimeoutMillis would
     * measure from the epoch.
     */
    public long startTimeMillis;
    /**
     * Stamped by the listener that start adds to auctionResult, whether the auction succeeds or
     * fails.
     */
    public long completedTimeMillis;
    
    /**
     * When true, start adds demand_test_ad=true to request_params, in addition to the
     * system-property switch.
     */
    public final boolean demandTestAd;
    
    /**
     * Its ttaSeconds is the total auction budget from which getTimeoutMillis derives every
     * remaining wait.
     */
    public FetchLoadOption config;
    
    /**
     * Only stores its arguments. placement must be non-null because the logger is built here from
     * its name and ad type.
     */
    public AuctionAgent(final boolean demandTestAd,
                        @NonNull final FetchLoadOption config,
                        final Waterfall waterfall,
                        @NonNull final Placement placement,
                        final AdUnit adUnit,
                        final Map<String, Object> exchangeData,
                        final AdapterPool adapterPool,
                        final PauseSignal pauseSignal,
                        final ScheduledExecutorService executor,
                        final ContextReference contextReference,
                        final SdkUtils.AuctionOptions auctionOptions) {
        this.auctionResult = SettableFuture.create();
        this.demandTestAd = demandTestAd;
        this.config = config;
        this.waterfall = waterfall;
        this.placement = placement;
        this.adUnit = adUnit;
        this.exchangeData = exchangeData;
        this.adapterPool = adapterPool;
        this.pauseSignal = pauseSignal;
        this.executor = executor;
        this.contextReference = contextReference;
        this.auctionOptions = auctionOptions;
        this.logger = new AuctionLogger(placement.getName(), placement.getAdType(), this);
    }
    
    /**
     * Turns a raw exchange reply into an auction outcome. It parses the body and headers,
     * validates them, then branches on the reply type. TMN completes with the local waterfall
     * fill. PMN goes to processProgrammaticResponse. FMP starts a marketplace fetch. For PMN and
     * FMP the future is completed later by the fetch listener, not in this method. A JSONException
     * thrown here is caught in start and becomes the future's exception.
     */
    public final void processResponse(@NonNull final ExchangeResponse exchangeResponse,
                                      @NonNull WaterfallResult waterfallResult) throws JSONException {
        final JSONObject responseBody = exchangeResponse.body;
        final Map<String, String> headers = exchangeResponse.headers;
        
        // The reply type comes from the X-IA-Ad-Type header, not the body, so a body with a
        // missing or bad header is treated as UNKNOWN.
        final AuctionResponse auctionResponse = getAuctionResponse(responseBody,
                headers);
        
        // Missing 'markup' or 'pmn' throws from validate, while other problems return an invalid
        // result that fails the future with its message and stops processing.
        final AuctionResponse.ValidationResult validationResult = validate(auctionResponse);
        if (!validationResult.isValid()) {
            auctionResult.setException(new Exception(validationResult.getMessage()));
            return;
        }
        
        final AdTrackingUrls trackingUrls = auctionResponse.trackingUrls;
        
        // Identity comparison with the shared EMPTY instance. FMP replies always build a new
        // AdTrackingUrls in getAuctionResponse, so they are always logged here even when every URL
        // is empty.
        if (AdTrackingUrls.EMPTY != trackingUrls) {
            Logger.automation(String.format(
                    "[%s] Tracking URLs: impression=%s click=%s completion=%s",
                    waterfallResult.placement.adType.name(),
                    trackingUrls.impressionUrl,
                    trackingUrls.clickUrl,
                    trackingUrls.completionUrl
            ));
        }
        
        final AuctionResponse.ResponseType responseType = auctionResponse.type;
        
        // A TMN reply completes the auction with the fill the local waterfall already produced,
        // decorated with the exchange's tracking URLs and impression id. No network fetch is
        // started.
        if (responseType == AuctionResponse.ResponseType.TMN) {
            // Without a local fill there is nothing to return, so the future fails instead.
            if (!waterfallResult.hasFill()) {
                auctionResult.setException(
                        new Exception("Auction replied with a TMN fill but there is no local TMN fill"));
                return;
            }
            
            if (waterfallResult.fillResult != null) {
                waterfallResult.fillResult.setTrackingUrls(auctionResponse.trackingUrls);
                waterfallResult.fillResult.setImpressionId(auctionResponse.impressionId);
            }
            
            Logger.automation(
                    "Auction finished with a TMN fill for " + waterfallResult.placement.adType);
            auctionResult.set(waterfallResult.fillResult);
            return;
        }
        
        // For PMN and FMP replies, mediation_fallback URLs replace the tracking URLs on the local
        // fill result. This happens before the new fetch starts, whether or not that fetch ends up
        // winning.
        if (auctionResponse.mediationFallback != null) {
            if (waterfallResult.fillResult != null) {
                waterfallResult.fillResult.setTrackingUrls(auctionResponse.mediationFallback);
                waterfallResult.fillResult.setImpressionId(auctionResponse.impressionId);
            }
        }
        
        if (responseType == AuctionResponse.ResponseType.PMN) {
            try {
                // The PMN ad is built from the ad markup, the 'pmn' object and the auction price.
                // This needs the non-null markup that validate already checked.
                final PMNAd pmnAd = PMNAd.fromPmnDataResponse(auctionResponse.markup, auctionResponse.pmn, auctionResponse.pricingValue);
                processProgrammaticResponse(pmnAd, waterfallResult, auctionResponse);
            } catch (JSONException e) {
                AnalyticsModule.getInstance().trackError(waterfallResult,
                        "There was a problem parsing the json for a programmatic response");
                // Rethrown after tracking so start's parse-error handler fails auctionResult.
                throw e;
            }
        } else if (responseType == AuctionResponse.ResponseType.FMP) {
            // The bid keeps the raw body and headers, with the auction price as its price.
            final ExchangeBid exchangeBid = new ExchangeBid(
                    exchangeResponse.body,
                    exchangeResponse.headers,
                    auctionResponse.pricingValue);
            
            // A NetworkModel for the marketplace network is synthesised here, with id -1, empty
            // lists and maps, and the bid's price. The exchange reply has no waterfall entry of
            // its own.
            final NetworkModel networkModel = new NetworkModel(Network.FYBERMARKETPLACE.getCanonicalName(),
                    -1,
                    NetworkModel.Type.FYBER_MARKET_PLACE,
                    adUnit.id,
                    placement.name,
                    Collections.emptyList(),
                    Collections.emptyMap(),
                    exchangeBid.price);
            
            // Lookup by the synthetic model's name, which is the marketplace canonical name. A
            // null adapter fails the auction below.
            NetworkAdapter networkAdapter = adapterPool.getAdapter(networkModel.name);
            
            if (networkAdapter != null) {
                final FetchOptions.Builder fetchOptionsBuilder = FetchOptions.builder(
                        networkModel.name,
                        placement.adType
                );
                fetchOptionsBuilder.networkInstanceId = networkModel.getPlacementId();
                fetchOptionsBuilder.isAuctionRequest = true;
                fetchOptionsBuilder.exchangeBid = exchangeBid;
                fetchOptionsBuilder.placement = placement;
                
                // Only the marketplace adapter receives exchange fetch params, which carry the
                // waterfall's mediation request and this waterfall result.
                if (networkAdapter.getCanonicalName().equals(Network.FYBERMARKETPLACE.getCanonicalName())) {
                    final ExchangeFetchParams exchangeFetchParams = new ExchangeFetchParams(
                            waterfall.mediationRequest,
                            waterfallResult
                    );
                    fetchOptionsBuilder.exchangeFetchParams = exchangeFetchParams;
                }
                
                FetchOptions fetchOptions =
                        new FetchOptions(fetchOptionsBuilder);
                
                
                final DisplayOptions.Builder displayOptionsBuilder = new DisplayOptions.Builder(placement.adType);
                displayOptionsBuilder.placementName = placement.name;
                displayOptionsBuilder.networkModel = networkModel;
                final DisplayOptions displayOptions = new DisplayOptions(displayOptionsBuilder);
                
                Logger.debug(logger.log("processExchangeResponse [" + displayOptions.getAdType() + "]"));
                
                // The demand source reported for FMP is the X-IA-AdNetwork header, stored on the
                // response as demandSource.
                startNetworkRequest(networkAdapter,
                        networkModel,
                        fetchOptions,
                        displayOptions,
                        waterfallResult,
                        auctionResponse,
                        auctionResponse.demandSource);
            } else {
                auctionResult.setException(new Exception(
                        "Exchange adapter is missing"));
            }
        }
    }
    
    // Invalid results are reported through the future, a missing markup or pmn object is a parse error
    private static AuctionResponse.ValidationResult validate(final AuctionResponse auctionResponse) throws JSONException {
        switch (auctionResponse.type) {
            case FMP:
            case PMN:
                // Worked case: an FMP reply whose 'ad' has no 'markup' string gets null from
                // getAdObject's fallback. It throws here and surfaces as a parse error in start.
                if (auctionResponse.markup == null) {
                    throw new JSONException("Missing 'markup' key from the response");
                }
                // The 'auction' object itself is required, even though the price already has a 0.0
                // default.
                if (auctionResponse.auction == null) {
                    return new AuctionResponse.InvalidResult("Missing 'auction' key from the response");
                }
                if (!auctionResponse.hasAd) {
                    return new AuctionResponse.InvalidResult("Missing 'ad' key from the response");
                }
                // A PMN reply also needs the 'pmn' object for PMNAd.fromPmnDataResponse.
                if (auctionResponse.type == AuctionResponse.ResponseType.PMN && auctionResponse.pmn == null) {
                    throw new JSONException("Missing 'pmn' key from the response");
                }
                break;
            // TMN replies carry no ad of their own, so only the impression and click tracking URLs
            // must be present.
            case TMN:
                if (TextUtils.isEmpty(auctionResponse.trackingUrls.impressionUrl)) {
                    return new AuctionResponse.InvalidResult("Missing tracking impression url");
                }
                if (TextUtils.isEmpty(auctionResponse.trackingUrls.clickUrl)) {
                    return new AuctionResponse.InvalidResult("Missing tracking click url");
                }
                break;
            // Covers a missing, non-numeric or unmapped X-IA-Ad-Type header.
            case UNKNOWN:
                return new AuctionResponse.InvalidResult("There was an error retrieving the ad type from the response");
            default:
                break;
        }
        return new AuctionResponse.ValidResult();
    }
    
    /**
     * Builds an AuctionResponse from the reply headers and body. The type, session id and demand
     * metadata come from X-IA-* headers. The price, tracking URLs, markup, 'pmn' object and
     * mediation fallback come from the JSON body. Which constructor is used depends on the type:
     * TMN needs only the URLs and price, while FMP and PMN carry ad data.
     */
    private AuctionResponse getAuctionResponse(JSONObject responseBody, Map<String, String> headers) throws JSONException {
        AuctionResponse auctionResponse;
        
        // An empty or absent header, or one that fails Integer.parseInt, leaves adTypeCode null
        // and so the type UNKNOWN.
        final String adTypeHeader = headers.get("X-IA-Ad-Type");
        Integer adTypeCode;
        if (!TextUtils.isEmpty(adTypeHeader)) {
            try {
                adTypeCode = Integer.parseInt(adTypeHeader);
            } catch (NumberFormatException e) {
                adTypeCode = null;
            }
        } else {
            adTypeCode = null;
        }
        
        final AuctionResponse.ResponseType responseType;
        if (adTypeCode == null) {
            responseType = AuctionResponse.ResponseType.UNKNOWN;
        } else {
            final int code = adTypeCode;
            // Example mapping: header "6" gives FMP, "11" gives PMN, "14" gives TMN, and "5" gives
            // UNKNOWN.
            if (code == 4 || code == 6 || code == 8) {
                responseType = AuctionResponse.ResponseType.FMP;
            } else if (code == 11) {
                responseType = AuctionResponse.ResponseType.PMN;
            } else if (code == 14) {
                responseType = AuctionResponse.ResponseType.TMN;
            } else {
                responseType = AuctionResponse.ResponseType.UNKNOWN;
            }
        }
        final AdTrackingUrls adTrackingUrls;
        
        // For FMP only the completion URL comes from the body. The impression and click URLs are
        // taken from the EMPTY defaults.
        if (responseType == AuctionResponse.ResponseType.FMP) {
            final AdTrackingUrls defaultTrackingUrls = AdTrackingUrls.EMPTY;
            final AdTrackingUrls responseTrackingUrls = AdTrackingUrls.fromJson(responseBody);
            adTrackingUrls = new AdTrackingUrls(defaultTrackingUrls.impressionUrl, defaultTrackingUrls.clickUrl, responseTrackingUrls.completionUrl);
        } else {
            adTrackingUrls = AdTrackingUrls.fromJson(responseBody);
        }
        
        final String sessionId = headers.get("X-IA-Session");
        
        // pricing_value defaults to 0.0 when absent from the 'auction' object. An auction object
        // with {"pricing_value": 1.25} yields 1.25.
        final JSONObject auctionData = SdkUtils.getJsonObject(responseBody, "auction");
        final double pricingValue = auctionData.optDouble("pricing_value", 0.0);
        
        if (responseType == AuctionResponse.ResponseType.TMN) {
            auctionResponse = new AuctionResponse(
                    sessionId,
                    adTrackingUrls,
                    pricingValue,
                    responseType);
        } else {
            // hasAd records only whether the key exists. The markup read below can still be null
            // if 'ad' is not an object or has no markup.
            final boolean hasAd = responseBody.has("ad");
            final JSONObject auctionObject = responseBody.optJSONObject("auction");
            final JSONObject mediationFallbackObject = responseBody.optJSONObject("mediation_fallback");
            // The fallback object is optional, and null here means processResponse keeps the local
            // fill's URLs untouched.
            final AdTrackingUrls mediationFallback = mediationFallbackObject != null ? AdTrackingUrls.fromJson(mediationFallbackObject) : null;
            
            final JSONObject adObject = getAdObject(responseBody);
            // The null default makes a missing markup visible to validate, which throws for FMP
            // and PMN.
            final String markup = adObject.optString("markup",
                    null);
            if (responseType == AuctionResponse.ResponseType.FMP) {
                
                // FMP metadata (advertiser domain, creative, campaign and winning network) comes
                // only from response headers. Absent headers give null fields.
                final String adomain = headers.get("X-IA-Adomain");
                final String creativeId = headers.get("X-IA-Creative-ID");
                final String campaignId = headers.get("X-IA-Campaign-ID");
                final String winningDemandSource = headers.get("X-IA-AdNetwork");
                
                auctionResponse = new AuctionResponse(
                        sessionId,
                        adTrackingUrls,
                        adomain,
                        creativeId,
                        campaignId,
                        winningDemandSource,
                        pricingValue,
                        hasAd,
                        auctionObject,
                        responseType,
                        mediationFallback,
                        markup);
            } else if (responseType == AuctionResponse.ResponseType.PMN) {
                auctionResponse = new AuctionResponse(
                        sessionId,
                        adTrackingUrls,
                        getPMNObject(responseBody),
                        pricingValue,
                        hasAd,
                        auctionObject,
                        responseType,
                        mediationFallback,
                        markup);
            } else {
                // Any other type gets the no-argument response, which validate then rejects.
                auctionResponse =
                        new AuctionResponse();
            }
        }
        return auctionResponse;
    }
    
    /**
     * Never returns null. A missing 'ad' key, or an 'ad' value that is not a JSON object, yields
     * an empty object, so optString("markup", null) then returns null.
     */
    @NonNull
    private JSONObject getAdObject(final JSONObject responseBody) {
        JSONObject adObject;
        if (responseBody.has("ad")) {
            try {
                adObject = responseBody.getJSONObject("ad");
            } catch (JSONException e) {
                adObject = new JSONObject();
            }
        } else {
            adObject = new JSONObject();
        }
        return adObject;
    }
    
    /**
     * Same fallback as getAdObject for the 'pmn' key: an absent or non-object value becomes an
     * empty object.
     */
    @NonNull
    private JSONObject getPMNObject(final JSONObject responseBody) {
        JSONObject pmnObject;
        if (responseBody.has("pmn")) {
            try {
                pmnObject = responseBody.getJSONObject("pmn");
            } catch (JSONException e) {
                pmnObject = new JSONObject();
            }
        } else {
            pmnObject = new JSONObject();
        }
        return pmnObject;
    }
    
    /**
     * Runs the auction synchronously up to the exchange reply. It stamps the start time, builds
     * the request, triggers the HTTP call on the executor and blocks this thread on the reply
     * future for the remaining budget. The reply is then handed to processResponse. The returned
     * auctionResult may already be complete (timeout, HTTP error, invalid reply, TMN) or still
     * pending while a PMN or marketplace fetch runs.
     */
    public SettableFuture<NetworkResult> start(
            
            @NonNull final WaterfallResult waterfallResult) {

        // Registered first so completedTimeMillis is stamped however the future ends.
        auctionResult.addListener(new SettableFuture.Listener() {
            @Override
            public void onComplete(final Object result, final Throwable t) {
                completedTimeMillis = System.currentTimeMillis();
            }
        }, executor);

        Logger.debug(logger.log("go"));

        // Must precede the getTimeoutMillis calls below, which measure from this value.
        startTimeMillis = System.currentTimeMillis();

        long millisToAuctionFinish = getTimeoutMillis();
        logger.log("setting timeout for %d millis", millisToAuctionFinish);
        // The wrapped future bounds the auction by the remaining budget. TimeoutListener is
        // attached to that wrapper, not to auctionResult itself.
        final SettableFuture<NetworkResult> timeoutResult = DisplayListeners.withTimeout(
                auctionResult,
                executor,
                millisToAuctionFinish,
                TimeUnit.MILLISECONDS);

        timeoutResult.addListener(new TimeoutListener(this, waterfallResult), executor);

        final List<PMNNetworkInfo> pmnNetworkInfos = new ArrayList<>();
        // Collects PMN bid info from backup models. Models without an adapter are skipped
        // silently, and adapters that are not PMNNetworkAdapter are skipped with a debug log.
        for (NetworkModel networkModel : waterfall.backupModels) {
            NetworkAdapter networkAdapter = adapterPool.getAdapter(networkModel.name);
            if (networkAdapter == null) {
                continue;
            }

            if (networkAdapter instanceof PMNNetworkAdapter) {
                PMNNetworkInfo pmnNetworkInfo =
                        ((PMNNetworkAdapter) networkAdapter).getPMNNetworkInfo(
                                networkModel,
                                placement.adType
                        );

                // Adapters that return no info for this ad type contribute no PMN bid.
                if (pmnNetworkInfo != null) {
                    pmnNetworkInfos.add(pmnNetworkInfo);
                }
            } else {
                Logger.debug(logger.log("NetworkModel[ " +
                        networkModel.name + "] is defined as PMN, but does not support it!"));
            }
        }

        // The cast and dereference assume the pool always contains the marketplace adapter as a
        // MarketplaceAdapter. If it does not, this line throws before any request is sent.
        final MarketplaceAdapter marketplaceAdapter =
                (MarketplaceAdapter) adapterPool.getAdapter(
                        Network.FYBERMARKETPLACE
                                .getCanonicalName());

        final MarketplaceAuctionParameters marketplaceConfig =
                marketplaceAdapter.marketplaceConfig.getAuctionParameters();

        ExchangeRequestParams exchangeRequestParams = new ExchangeRequestParams(marketplaceConfig);

        // Each params section is built in its own try block, so a JSON error in one section is
        // logged and the request is still sent without it.
        JSONObject clientParams = new JSONObject();
        try {
            Integer ageFromBirthdate = UserInfo.getAgeFromBirthdate();
            // Age is sent only when known and non-negative.
            if (ageFromBirthdate != null && ageFromBirthdate >= 0) {
                clientParams.put("age", ageFromBirthdate);
            }
            Gender gender = UserInfo.getGender();
            // Gender is sent only when it is MALE or FEMALE; other values are omitted.
            if (gender == Gender.MALE || gender == Gender.FEMALE) {
                clientParams.put("gender", gender.code);
            }
            // A non-empty fairbid.exchange.testEnvironmentConfiguration.portal system property is
            // forwarded as distributor_id.
            String distributorId = System.getProperty("fairbid.exchange.testEnvironmentConfiguration.portal");
            if (!TextUtils.isEmpty(distributorId)) {
                clientParams.put("distributor_id", distributorId);
            }
            clientParams.put("bundle_id", exchangeRequestParams.deviceInfo.getBundleId());
            clientParams.put("android_advertising_id", exchangeRequestParams.deviceInfo.getAdvertisingId());
            JSONObject privacy = new JSONObject();
            SharedPreferences sharedPreferences =
                    contextReference.getApp().getSharedPreferences(UserInfo.PRIVACY_PREFS, Context.MODE_PRIVATE);
            // Consent is true only when the stored int is exactly 1. The -1 default (never set)
            // and any other value send false.
            privacy.put("gdpr_privacy_consent", sharedPreferences.getInt("gdpr_consent", -1) == 1);
            String gdprConsentString = sharedPreferences.getString("gdpr_consent_string", null);
            if (gdprConsentString != null) {
                privacy.put("gdpr_consent_string", gdprConsentString);
            }
            String usPrivacyString = sharedPreferences.getString("iab_us_privacy_string", null);
            if (usPrivacyString != null) {
                privacy.put("us_privacy", usPrivacyString);
            }
            // do_not_track mirrors the device's limit-ad-tracking flag.
            privacy.put("do_not_track", exchangeRequestParams.deviceInfo.isLimitTrackingEnabled().booleanValue());
            clientParams.put("privacy", privacy);
            String rawUserId = UserInfo.getRawUserId();
            if (!TextUtils.isEmpty(rawUserId)) {
                clientParams.put("publisher_supplied_user_id", rawUserId);
            }
            exchangeRequestParams.params.put("client_params", clientParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting client params to json", e);
        }

        // Each supported list is copied into a JSON array, and a null list omits its key.
        JSONObject sdkParams = new JSONObject();
        try {
            List<Integer> supportedApis = exchangeRequestParams.auctionParameters.getSupportedApis();
            if (supportedApis != null) {
                JSONArray array = new JSONArray();
                for (Integer api : supportedApis) {
                    array.put(api);
                }
                sdkParams.put("api", array);
            }
            List<Integer> supportedProtocols = exchangeRequestParams.auctionParameters.getSupportedProtocols();
            if (supportedProtocols != null) {
                JSONArray array = new JSONArray();
                for (Integer protocol : supportedProtocols) {
                    array.put(protocol);
                }
                sdkParams.put("protocols", array);
            }
            List<String> supportedMimes = exchangeRequestParams.auctionParameters.getSupportedMimes();
            if (supportedMimes != null) {
                JSONArray array = new JSONArray();
                for (String mime : supportedMimes) {
                    array.put(mime);
                }
                sdkParams.put("mimes", array);
            }
            exchangeRequestParams.params.put("sdk_params", sdkParams);
        } catch (JSONException | NumberFormatException e) {
            Logger.error("ExchangeRequestParams - Error when converting sdk params to json", e);
        }

        JSONObject deviceParams = new JSONObject();
        try {
            deviceParams.put("height", exchangeRequestParams.deviceInfo.getHeight());
            deviceParams.put("width", exchangeRequestParams.deviceInfo.getWidth());
            deviceParams.put("language", exchangeRequestParams.deviceInfo.getLanguage());
            deviceParams.put("device_model", exchangeRequestParams.deviceInfo.getDeviceModel());
            List<String> inputLanguages = exchangeRequestParams.deviceInfo.getInputLanguages();
            if (inputLanguages != null) {
                JSONArray array = new JSONArray();
                for (String language : inputLanguages) {
                    array.put(language);
                }
                deviceParams.put("input_languages", array);
            }
            exchangeRequestParams.params.put("device_params", deviceParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting device params to json", e);
        }

        // Location and carrier values are put as returned. JSONObject.put with a null value
        // removes the key rather than failing.
        JSONObject locationParams = new JSONObject();
        try {
            locationParams.put("mobile_country_code", exchangeRequestParams.deviceInfo.getMobileCountryCode());
            locationParams.put("mobile_network_code", exchangeRequestParams.deviceInfo.getMobileNetworkCode());
            locationParams.put("network", exchangeRequestParams.deviceInfo.getNetwork());
            locationParams.put("latitude_longitude", exchangeRequestParams.deviceInfo.getLatitudeLongitude());
            locationParams.put("vertical_accuracy", exchangeRequestParams.deviceInfo.getVerticalAccuracy());
            locationParams.put("horizontal_accuracy", exchangeRequestParams.deviceInfo.getHorizontalAccuracy());
            locationParams.put("time_accuracy", exchangeRequestParams.deviceInfo.getTimeAccuracy());
            locationParams.put("carrier", exchangeRequestParams.deviceInfo.getCarrier());
            exchangeRequestParams.params.put("location_params", locationParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting location params to json", e);
        }

        JSONObject requestParamsObject = new JSONObject();
        try {
            // Test demand can be requested with the pmnTestMode system property set to
            // PMN_ENABLED. The demandTestAd flag below is a second way.
            if (TextUtils.equals(System.getProperty("fairbid.exchange.testEnvironmentConfiguration.pmnTestMode"),
                    "PMN_ENABLED")) {
                requestParamsObject.put("demand_test_ad", true);
            }
            requestParamsObject.put("version", "2.2.0-fairbid-3.1.1");
            // secure is 1 when cleartext traffic is not permitted, otherwise 0.
            requestParamsObject.put("secure", !FairBidHttpUtils.isCleartextPermitted() ? 1 : 0);
            requestParamsObject.put("supported_types_bitwise",
                    exchangeRequestParams.auctionParameters.getSupportedTypesBitwise());
            exchangeRequestParams.params.put("request_params", requestParamsObject);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting client params to json", e);
        }

        JSONObject unitParams = new JSONObject();
        try {
            unitParams.put("app_version", exchangeRequestParams.deviceInfo.getAppVersion());
            unitParams.put("placement_id", placement.id);
            unitParams.put("unit_id", adUnit.id);
            exchangeRequestParams.params.put("unit_params", unitParams);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting unit params to json", e);
        }

        JSONObject mediationAuctionData = new JSONObject();
        try {
            // The waterfall's own bids and the collected PMN bids go to the exchange so it can
            // compare them against its demand.
            mediationAuctionData.put("mediation_bids", exchangeRequestParams.getMediationBids(waterfallResult));
            mediationAuctionData.put("pmn_bids",
                    exchangeRequestParams.getPmnBids(waterfall.backupModels, pmnNetworkInfos));
            mediationAuctionData.put("exchange_data", new JSONObject(exchangeData));
            exchangeRequestParams.params.put("mediation_auction_data", mediationAuctionData);
        } catch (JSONException e) {
            Logger.error("ExchangeRequestParams - Error when converting mediation auction data to json", e);
        }

        // Reads request_params back out of params, marks it for test demand and stores it again. A
        // JSON error here is logged and the request goes out unmarked.
        if (demandTestAd) {
            try {
                JSONObject requestParams = (JSONObject) exchangeRequestParams.params.get("request_params");

                if (requestParams == null) {
                    requestParams = new JSONObject();
                }

                requestParams.put("demand_test_ad",
                        true);

                exchangeRequestParams.params.put("request_params",
                        requestParams);

            } catch (JSONException e) {
                Logger.error("ExchangeRequestParams - Error when converting request params to json",
                        e);
            }
        }

        JsonPostBodyProvider postBodyProvider = new JsonPostBodyProvider(
                exchangeRequestParams.params);

        // A non-empty fairbid.exchange.endpoint system property overrides the ad unit's exchange
        // URL.
        String requestUrl = System.getProperty(
                "fairbid.exchange.endpoint");
        if (TextUtils.isEmpty(requestUrl)) {
            requestUrl = adUnit.exchangeUrl;
        }

        final SettableFuture<ExchangeResponse> exchangeResponseFuture = SettableFuture.create();
        // The handler completes exchangeResponseFuture and keeps statusCode and error, which the
        // failure branch reads below.
        final ExchangeResponseHandler exchangeResponseHandler =
                new ExchangeResponseHandler(exchangeResponseFuture);

        Logger.debug("Requesting " +
                placement.adType.toString().toLowerCase(Locale.ENGLISH) +
                " from Fyber Marketplace - " +
                requestUrl);

        final AnalyticsModule analyticsModule = AnalyticsModule.getInstance();
        // The request analytics event is sent before the HTTP call, so it is recorded even if the
        // request never completes.
        final AnalyticsEvent requestEvent = analyticsModule.eventFactory.createEvent(2240);
        requestEvent.adRequestParams = analyticsModule.createAdRequestParams(waterfallResult.request);
        requestEvent.instance = new InstanceParams(waterfallResult.getAdUnitId());
        analyticsModule.eventSender.send(requestEvent);

        DefaultUserAgentProvider userAgentProvider =
                new DefaultUserAgentProvider(marketplaceAdapter.marketplaceConfig);

        // The HTTP call runs on the executor. This thread only waits on exchangeResponseFuture.
        HttpClient.createHttpConnectionBuilder(requestUrl)
                .withResponseHandler(exchangeResponseHandler)
                .withPostBodyProvider(postBodyProvider)
                .withUserAgentProvider(userAgentProvider)
                .build()
                .trigger(executor);

        ExchangeResponse exchangeResponse = null;

        try {
            // getTimeoutMillis is called again, so the wait covers only the budget left after
            // building the request. Example: with a 3 s budget and 200 ms spent above, the wait is
            // about 2800 ms.
            exchangeResponse = exchangeResponseFuture.get(getTimeoutMillis(),
                    TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            Logger.debug(logger.log("Auction request timed out"));
            // Waterfall tracking is sent only when this setException call returns true.
            if (auctionResult.setException(e)) {
                AnalyticsModule.getInstance().trackWaterfall(waterfallResult);
            }
        } catch (InterruptedException | ExecutionException e) {

            logger.log(
                    "Auction - exception performing the request %s",
                    e.getLocalizedMessage());

            // A 204 status from the exchange is logged as a no fill before the future is failed.
            boolean noFill = (exchangeResponseHandler.statusCode == 204);
            if(noFill){
                Logger.automation(
                        "Auction finished with no fill for " + waterfallResult.placement.adType);
            }

            if (auctionResult.setException(e)) {

                // A socket timeout is detected two causes deep. Such failures only track the
                // waterfall and send no failure event.
                final boolean timeoutException = e.getCause() != null &&
                        e.getCause().getCause() instanceof SocketTimeoutException;

                if (timeoutException) {
                    AnalyticsModule.getInstance().trackWaterfall(
                            waterfallResult);
                } else {
                    // A failure event with the status code is sent only when the HTTP exchange
                    // itself did not succeed (status outside 200–299 or a handler error). A 2xx
                    // reply that still failed sends none.
                    final boolean successHttpRequest = exchangeResponseHandler.statusCode >= 200 &&
                            exchangeResponseHandler.statusCode < 300 &&
                            exchangeResponseHandler.error == null;

                    if (!successHttpRequest) {
                        final AnalyticsModule failureAnalytics = AnalyticsModule.getInstance();
                        final AnalyticsEvent failureEvent = failureAnalytics.eventFactory.createEvent(2252);
                        failureEvent.adRequestParams =
                                failureAnalytics.createAdRequestParams(waterfallResult.request);
                        failureEvent.customParams.put("status_code", exchangeResponseHandler.statusCode);
                        failureEvent.instance = new InstanceParams(waterfallResult.getAdUnitId());
                        failureAnalytics.eventSender.send(failureEvent);
                    }
                }
            }
        }

        // Null when the wait timed out or failed, in which case the future was already failed
        // above.
        if (exchangeResponse != null) {
            try {
                logger.log(
                        "Request success - returned response - %s",
                        exchangeResponse.body.toString());

                processResponse(exchangeResponse, waterfallResult);
            } catch (JSONException e) {
                logger.log(
                        "Error parsing the response - %s",
                        e.getLocalizedMessage());

                // Validation, PMN parsing and other JSON errors from processResponse end the
                // auction here.
                auctionResult.setException(e);
            }
        }

        return auctionResult;
    }

    /**
     * Handles a PMN reply. It finds the PMN adapter by the ad's PMN id and matches it to the
     * waterfall's backup model with the same canonical name. It attaches the network's placement
     * id when available, sends eligibility analytics and starts the fetch through
     * startNetworkRequest. A missing adapter or model fails auctionResult at once.
     */
    public final void processProgrammaticResponse(@NonNull final PMNAd pmnAd,
                                                  WaterfallResult waterfallResult,
                                                  AuctionResponse auctionResponse) {
        Logger.debug(logger.log("processProgrammaticResponse called for : [" + pmnAd + "]"));

        final String pmnId = pmnAd.getPmnId();
        NetworkAdapter adapter = adapterPool.getAdapter(pmnId);

        // An adapter that is absent from the pool, or not a PMNNetworkAdapter, fails the auction.
        // instanceof covers the null case.
        if (!(adapter instanceof PMNNetworkAdapter)) {
            AnalyticsModule.getInstance().trackError(waterfallResult,
                    "The programmatic adapter could not be found");

            String errorMessage =
                    "processExchangeAdResponseProgrammatic cannot find PMN adapter for " + pmnId;
            Logger.debug(logger.log(errorMessage));
            auctionResult.setException(new Exception(errorMessage));
            return;
        }

        NetworkModel networkModel = null;
        final String canonicalName = adapter.getCanonicalName();
        // Takes the first backup model whose name equals the adapter's canonical name. Later
        // duplicates are ignored.
        for (NetworkModel networkModelConfig : waterfall.backupModels) {
            if (canonicalName.equals(networkModelConfig.name)) {
                networkModel = networkModelConfig;
                break;
            }
        }

        if (networkModel != null) {
            PMNNetworkAdapter programmaticAdapter = (PMNNetworkAdapter) adapter;

            PMNNetworkInfo pmnNetworkInfo =
                    programmaticAdapter.getPMNNetworkInfo(networkModel, placement.adType);
            final AnalyticsModule analyticsModule = AnalyticsModule.getInstance();
            // With network info, the ad gets its placement id and an eligible event is sent.
            // Without it, a non-eligible event is sent, but the fetch below still runs.
            if (pmnNetworkInfo != null) {
                pmnAd.setPlacementId(pmnNetworkInfo.placementId);

                final AnalyticsEvent eligibleEvent = analyticsModule.applyNetworkParams(
                        analyticsModule.eventFactory.createEvent(2260), networkModel, waterfallResult);
                analyticsModule.eventSender.send(eligibleEvent);
            } else {
                final AnalyticsEvent nonEligibleEvent = analyticsModule.applyNetworkParams(
                        analyticsModule.eventFactory.createEvent(2261), networkModel, waterfallResult);
                nonEligibleEvent.customParams.put("error_message",
                        "The programmatic network does not have a placement ID to request");
                analyticsModule.eventSender.send(nonEligibleEvent);
            }

            final FetchOptions.Builder fetchOptionsBuilder = FetchOptions.builder(
                    networkModel.name,
                    placement.adType
            );
            fetchOptionsBuilder.networkInstanceId = networkModel.getPlacementId();
            fetchOptionsBuilder.isAuctionRequest = true;
            // The PMN ad travels in the fetch options. NetworkRequest later uses its presence to
            // decide on PMN analytics.
            fetchOptionsBuilder.pmnAd = pmnAd;
            fetchOptionsBuilder.placement = placement;
            final FetchOptions fetchOptions = new FetchOptions(fetchOptionsBuilder);

            final DisplayOptions.Builder displayOptionsBuilder = new DisplayOptions.Builder(placement.adType);
            displayOptionsBuilder.placementName = placement.name;
            displayOptionsBuilder.networkModel = networkModel;
            final DisplayOptions displayOptions = new DisplayOptions(displayOptionsBuilder);

            Logger.debug(logger.log(
                    "processExchangeAdResponseProgrammatic success for network: " +
                            pmnId +
                            " [" +
                            displayOptions.getAdType() + "]"));

            // The demand source for PMN is the adapter's marketing name followed by " bidder".
            startNetworkRequest(programmaticAdapter,
                    networkModel,
                    fetchOptions,
                    displayOptions,
                    waterfallResult,
                    auctionResponse,
                    programmaticAdapter.getMarketingName() + " bidder");
        } else {
            AnalyticsModule.getInstance().trackError(waterfallResult,
                    "The waterfall doesn't contain this network as a programmatic one");

            Logger.debug(logger.log(
                    "There was an issue retrieving the proper network configuration from the waterfall"));
            auctionResult.setException(
                    new Exception(
                            "There was an issue retrieving the proper network configuration from the waterfall"));
        }
    }

    /**
     * Waits up to startTimeoutSeconds for an adapter's start future. Interruption, an exception or
     * a timeout all fail the auction with a TimeoutException carrying the message, and return
     * false so the caller skips the fetch. Returns true only when the start future completed
     * normally within the limit.
     */
    public static boolean awaitAdapterStart(final AuctionAgent auctionAgent,
                                            final NetworkAdapter networkAdapter,
                                            final SettableFuture startResult) {

        // Fixed at 7 seconds, independent of the auction's ttaSeconds budget.
        int startTimeoutSeconds = 7;

        boolean success = false;
        try {
            startResult.get(startTimeoutSeconds,
                    TimeUnit.SECONDS);
            success = true;
        } catch (InterruptedException | ExecutionException | TimeoutException e) {
            success = false;
            String message = String.format(
                    Locale.ENGLISH,
                    "Timeout of %d seconds occurred while starting adapter %s for banners - %s",
                    startTimeoutSeconds,
                    networkAdapter.getCanonicalName(),
                    e.getLocalizedMessage());

            Logger.debug(auctionAgent.logger.log(message));
            auctionAgent.auctionResult.setException(new TimeoutException(message));
        }
        return success;
    }

    /**
     * Shared entry for PMN and marketplace fetches. It bundles everything the fetch listener will
     * need to build the final NetworkResult into a NetworkRequest, then calls run. The
     * PausableRunnable base class, built with pauseSignal and executor, controls how runTask is
     * invoked.
     */
    public final void startNetworkRequest(@NonNull final NetworkAdapter networkAdapter,
                                          NetworkModel networkModel,
                                          @NonNull final FetchOptions fetchOptions,
                                          DisplayOptions displayOptions,
                                          WaterfallResult waterfallResult,
                                          AuctionResponse auctionResponse,
                                          @Nullable String demandSource) {
        Logger.debug(logger.log(
                "startNetworkRequest called for adapter: " +
                        networkAdapter.getCanonicalName() +
                        "[" + fetchOptions.getAdType() + "]"));

        final NetworkRequest networkRequest = new NetworkRequest(
                this,
                pauseSignal,
                executor,
                networkAdapter,
                fetchOptions,
                networkModel,
                waterfallResult,
                displayOptions,
                auctionResponse,
                demandSource);

        networkRequest.run();
    }

    /**
     * Remaining auction budget in milliseconds: the deadline startTimeMillis + ttaSeconds * 1000
     * minus the current time. Example: start at 10000 ms, ttaSeconds 3, now 11200 gives 1800. The
     * value becomes negative once the deadline has passed.
     */
    public final long getTimeoutMillis() {
        return (startTimeMillis + config.ttaSeconds * 1000) -
                System.currentTimeMillis();
    }

    /**
     * One fetch attempt against a single adapter. It optionally starts the adapter (banners),
     * fetches with the model's timeout, sends PMN analytics and registers a FetchListener. That
     * listener reports back through setAuctionResult on the enclosing agent.
     */
    private class NetworkRequest extends PausableRunnable {

        private final AuctionAgent auctionAgent;
        private final NetworkAdapter adapter;
        private final FetchOptions fetchOptions;
        private final NetworkModel model;
        private final WaterfallResult waterfallResult;
        private final DisplayOptions displayOptions;
        private final AuctionResponse auctionResponse;
        private final String demandSource;


        NetworkRequest(final AuctionAgent auctionAgent,
                       final PauseSignal pauseSignal,
                       final Executor executor,
                       final NetworkAdapter adapter,
                       final FetchOptions fetchOptions,
                       final NetworkModel model,
                       final WaterfallResult waterfallResult,
                       final DisplayOptions displayOptions,
                       final AuctionResponse auctionResponse,
                       final String demandSource) {
            super(pauseSignal,
                    executor);
            this.auctionAgent = auctionAgent;
            this.adapter = adapter;
            this.fetchOptions = fetchOptions;
            this.model = model;
            this.waterfallResult = waterfallResult;
            this.displayOptions = displayOptions;
            this.auctionResponse = auctionResponse;
            this.demandSource = demandSource;
        }

        @Override
        public void runTask() {
            Logger.debug(auctionAgent.logger.log(
                    "startNetworkRequest calling adapter start: " +
                            adapter.getCanonicalName() +
                            "[" + fetchOptions.getAdType() + "]" +
                            " fo = " + fetchOptions));
            
            // Banner adapters must be started before fetching. If the start fails or times out,
            // awaitAdapterStart has already failed the auction, so the task simply returns.
            if (auctionAgent.placement.adType == Constants.AdType.BANNER) {
                SettableFuture<Boolean> startResult = adapter.start();
                
                if (!awaitAdapterStart(auctionAgent, adapter, startResult)) {
                    return;
                }
            }


            // The raw fetch future is kept alongside its timeout wrapper. FetchState holds the raw
            // one so setAuctionResult can tell whether the network actually finished.
            final SettableFuture<FetchResult> fetchResult = adapter.fetch(fetchOptions);

            // The fetch is bounded by the model's own timeout (model.fetchTimeoutMillis),
            // independent of the auction budget.
            final SettableFuture<FetchResult> fetchTimeoutFuture = DisplayListeners.withTimeout(
                    fetchResult,
                    auctionAgent.executor,
                    model.fetchTimeoutMillis,
                    TimeUnit.MILLISECONDS);

            // Taken after the fetch call. The latency reported by the listener therefore excludes
            // the time spent issuing the fetch.
            long networkStartMillis = System.currentTimeMillis();
            // Fetch options that carry a PMN ad mark a programmatic fetch. Only those send
            // fetch-started, ready, timeout and error analytics.
            final boolean pmnFetchOptions = fetchOptions.getPMNAd() != null;
            if (pmnFetchOptions) {
                final AnalyticsModule analyticsModule = AnalyticsModule.getInstance();
                final AnalyticsEvent fetchStartedEvent = analyticsModule.applyNetworkParams(
                        analyticsModule.eventFactory.createEvent(2262), model, waterfallResult);
                analyticsModule.eventSender.send(fetchStartedEvent);
            }

            // The listener is attached to the timeout wrapper, so it runs either when the fetch
            // completes or when model.fetchTimeoutMillis elapses.
            fetchTimeoutFuture.addListener(new FetchListener(this, fetchResult, pmnFetchOptions, networkStartMillis), auctionAgent.executor);
        }

        /**
         * Receives the outcome of the timeout-wrapped fetch and translates it into analytics, logs
         * and a FetchState for setAuctionResult. It keeps the raw fetch future and the start time
         * from runTask.
         */
        private class FetchListener implements SettableFuture.Listener {
            private final NetworkRequest networkRequest;
            private final SettableFuture fetchResult;
            private final boolean pmnFetchOptions;
            private final long networkStartMillis;

            public FetchListener(final NetworkRequest networkRequest, final SettableFuture fetchResult, final boolean pmnFetchOptions, final long networkStartMillis) {
                this.networkRequest = networkRequest;
                this.fetchResult = fetchResult;
                this.pmnFetchOptions = pmnFetchOptions;
                this.networkStartMillis = networkStartMillis;
            }

            @Override
            public void onComplete(final Object r, final Throwable t) {
                // r is the FetchResult when the wrapped future succeeded, and null when it failed
                // with t.
                FetchResult result = (FetchResult) r;

                // Built on the raw fetch future rather than the wrapper, so a fetch that was cut
                // off by the timeout shows as not done.
                FetchState fetchState = new FetchState(fetchResult,
                        networkRequest.adapter,
                        networkRequest.displayOptions);

                // Latency is measured from networkStartMillis. Example: a fetch started at 5000 ms
                // that completes at 5350 ms reports latency 350.
                if (pmnFetchOptions) {
                    long duration = System.currentTimeMillis() - networkStartMillis;
                    if (result != null) {
                        if (result.isSuccess()) {
                            final AnalyticsModule analyticsModule = AnalyticsModule.getInstance();
                            final AnalyticsEvent readyEvent = analyticsModule.applyNetworkParams(
                                    analyticsModule.eventFactory.createEvent(2263),
                                    networkRequest.model,
                                    networkRequest.waterfallResult);
                            readyEvent.customParams.put("latency", duration);
                            analyticsModule.eventSender.send(readyEvent);
                        } else {
                            AnalyticsModule.getInstance().trackNetworkError(networkRequest.model,
                                    networkRequest.waterfallResult,
                                    duration,
                                    "The fetch was unsuccessful");
                        }
                    } else if (t != null) {
                        // A failure whose cause is a TimeoutException is reported as a timeout
                        // event. Any other failure is reported as a network error with t's
                        // message.
                        if (t.getCause() instanceof TimeoutException) {
                            final AnalyticsModule analyticsModule = AnalyticsModule.getInstance();
                            final AnalyticsEvent timeoutEvent = analyticsModule.applyNetworkParams(
                                    analyticsModule.eventFactory.createEvent(2265),
                                    networkRequest.model,
                                    networkRequest.waterfallResult);
                            timeoutEvent.customParams.put("latency", duration);
                            analyticsModule.eventSender.send(timeoutEvent);
                        } else {
                            AnalyticsModule.getInstance().trackNetworkError(networkRequest.model,
                                    networkRequest.waterfallResult,
                                    duration,
                                    "The following error arose when fetching the network: " +
                                            t.getMessage());
                        }
                    }
                }

                if (result != null) {
                    if (result.isSuccess()) {
                        Logger.debug(
                                        AuctionAgent.class.getSimpleName() +
                                        " - " +
                                        "Fetch succeeded for network: " + networkRequest.model.name);
                    } else {
                        Logger.debug(
                                        AuctionAgent.class.getSimpleName() +
                                        " - " +
                                        "Fetch failed for network: " + networkRequest.model.name);
                    }
                } else if (t != null) {
                    Logger.debug(
                            AuctionAgent.class.getSimpleName() + " - " + String.format(
                                    "There was an error while fetching \"%s\" with fo=%s. Error - %s",
                                    networkRequest.model.name,
                                    networkRequest.fetchOptions,
                                    t.getMessage()));

                    // A failed wrapped future marks the state as skipped, carrying the cause's
                    // message. setAuctionResult turns that into a SKIPPED failure.
                    String errorMessage = t.getCause().getMessage();
                    fetchState.skipped = true;
                    fetchState.errorMessage = errorMessage;
                }
                // Called for success, unsuccessful and failed fetches alike, so every fetch that
                // reaches this listener completes auctionResult.
                auctionAgent.setAuctionResult(fetchState,
                        networkRequest.auctionResponse,
                        networkRequest.waterfallResult,
                        networkRequest.demandSource);
            }
        }
    }

    /**
     * Converts a FetchState into a FetchResult and completes auctionResult with a NetworkResult.
     * That result also carries the auction's tracking URLs, price, demand source, impression id,
     * advertiser domain, creative id and campaign id. Failed fetches complete the future normally,
     * with a failing FetchResult, rather than exceptionally.
     */
    private void setAuctionResult(FetchState fetchState,
                                  AuctionResponse auctionResponse,
                                  WaterfallResult waterfallResult,
                                  @Nullable String demandSource) {
        FetchResult fetchResult = null;
        // Precedence: a skipped state wins over everything else. Next, a raw fetch that has not
        // finished uses the adapter's last fetch failure, or a TIMEOUT failure when the adapter
        // has none. Otherwise the finished fetch's own result is used.
        if (fetchState.skipped) {
            fetchResult = new FetchResult(RequestFailure.SKIPPED, fetchState.errorMessage);
        } else if (!fetchState.fetch.isDone()) {
            FetchFailure lastFetchFailure = fetchState.adapter.getLastFetchFailure(fetchState.options);
            FetchFailure failure = lastFetchFailure == null
                    ? new FetchFailure(RequestFailure.TIMEOUT, "Display timed out") : lastFetchFailure;
            fetchResult = new FetchResult(failure);
        } else {
            // Reading a finished fetch that failed, or whose value is not a FetchResult, yields an
            // UNKNOWN failure with the exception's message.
            try {
                fetchResult = (FetchResult) fetchState.fetch.get();
            } catch (Exception e) {
                fetchResult = new FetchResult(RequestFailure.UNKNOWN, e.getMessage());
            }
        }

        // The automation log names the marketplace when the display model is the marketplace
        // network, and PMN for any other network.
        if(fetchResult != null && fetchResult.isSuccess()){
            String networkName = "PMN";
            if (Network.FYBERMARKETPLACE.getCanonicalName().equals(fetchState.options.networkModel.name)) {
                networkName = "Fyber Marketplace";
            }

            Logger.automation(
                    "Auction finished with a " + networkName + " fill for " + fetchState.options.getAdType()
            );
        }

        auctionResult.set(
                new NetworkResult.Builder(
                        fetchState,
                        fetchResult
                ).setTrackingUrls(auctionResponse.trackingUrls)
                        .setPricingValue(auctionResponse.pricingValue)
                        .setDemandSource(demandSource)
                        .setImpressionId(auctionResponse.impressionId)
                        .setAdvertiserDomain(auctionResponse.advertiserDomain)
                        .setCreativeId(auctionResponse.creativeId)
                        .setCampaignId(auctionResponse.campaignId)
                        .build()
        );
        logger.log(
                "setAuctionResult finished: %s  - ct: [%s] %s",
                fetchState.adapter.getCanonicalName(),
                fetchState.options.getAdType(),
                fetchState.skipped ?
                        "failed: " + fetchState.errorMessage :
                        "success"
        );
    }
}
