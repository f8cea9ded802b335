/*
 * Sends the mediate request and applies the config it returns. request reads the endpoint, takes
 * the due impressions and builds a JSON body, then sends the POST on the executor. The response
 * handler completes the returned future: true on a 2xx status with parseable JSON, an exception
 * otherwise. A listener on that future tells the store whether the impressions were reported.
 * apply creates the parser the first time and updates it after that; it is synchronized so that
 * two responses through this requester cannot both create one.
 */
package com.fyber.fairbid.mediation.config;

import android.text.TextUtils;

import androidx.annotation.NonNull;

import com.fyber.FairBid;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.http.connection.HttpClient;
import com.fyber.fairbid.http.requests.JsonPostBodyProvider;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.adapter.AdapterPool;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ScheduledExecutorService;

import app.util.SdkUtils;
import app.waterfall.MediateResponseParser;
import app.waterfall.services.MediationServices;

/**
 * The mediate request: POSTs the app id and the impressions due to be reported to the mediate
 * endpoint (the "fairbid.mediate.endpoint" setting), applies the config it answers with and marks
 * those impressions reported; while it is in flight, no other request carries them.
 */
public class MediateEndpointRequester {
    /**
     * Read with System.getProperty on every call, so a changed value takes effect on the next
     * request.
     */
    public static final String ENDPOINT_PROPERTY = "fairbid.mediate.endpoint";

    public final ScheduledExecutorService executorService;
    public final MediationServices impressionsStore;
    public final MediationConfig mediationConfig;
    public final AdapterPool adapterPool;
    public final ContextReference contextReference;
    public final SdkUtils.AuctionOptions auctionOptions;

    public MediateEndpointRequester(ScheduledExecutorService executorService, MediationServices impressionsStore, MediationConfig mediationConfig, AdapterPool adapterPool, ContextReference contextReference, SdkUtils.AuctionOptions auctionOptions) {
        this.executorService = executorService;
        this.impressionsStore = impressionsStore;
        this.mediationConfig = mediationConfig;
        this.adapterPool = adapterPool;
        this.contextReference = contextReference;
        this.auctionOptions = auctionOptions;
    }

    public SettableFuture<Boolean> request() {
        final SettableFuture<Boolean> result = SettableFuture.create();
        String url = System.getProperty(ENDPOINT_PROPERTY);
        // An unset or empty endpoint fails before any impressions are taken, so none are held
        // back.
        if (TextUtils.isEmpty(url)) {
            result.setException(new IllegalStateException("No mediate endpoint set"));
            return result;
        }
        final List<MediationServices.Impression> due = this.impressionsStore.takeImpressionsDueToBeReported();
        // This request alone carries them until it ends: reported on success, due again on failure
        result.addListener(new SettableFuture.Listener() {
            @Override
            public void onComplete(Object success, Throwable t) {
                // t is null only after result.set(true). Every setException path passes false. The
                // call runs on executorService.
                impressionsStore.markReported(due, t == null);
            }
        }, this.executorService);
        JSONObject body = new JSONObject();
        try {
            JSONArray impressions = new JSONArray();
            for (MediationServices.Impression impression : due) {
                impressions.put(impression.toJson());
            }
            // The body has the form {"app_id":..., "sdk_version":..., "impressions":[...]}, with
            // one JSON object per taken impression; an empty list sends [].
            body.put("app_id", FairBid.config.appId).put("sdk_version", "3.1.1").put("impressions", impressions);
        } catch (JSONException e) {
            result.setException(e);
            return result;
        }
        HttpClient.createHttpConnectionBuilder(url)
                .withResponseHandler(new HttpClient.ResponseHandler() {
                    @Override
                    public void onResponse(int statusCode, @NonNull Map<String, String> headers, @NonNull String responseBody) {
                        // Any status outside 200–299 fails, so 204 passes this check and 304 does
                        // not. A 204 with an empty body still fails below, because new
                        // JSONObject("") throws.
                        if (statusCode < 200 || statusCode >= 300) {
                            result.setException(new IOException("Mediate request failed with status " + statusCode));
                            return;
                        }
                        try {
                            apply(new JSONObject(responseBody));
                            // The future reports success only after apply has returned, so
                            // listeners see true only once the config is in place.
                            result.set(true);
                        } catch (JSONException e) {
                            result.setException(e);
                        }
                    }

                    @Override
                    public void onError(@NonNull Exception exception) {
                        result.setException(exception);
                    }
                })
                .withPostBodyProvider(new JsonPostBodyProvider(body))
                .build()
                .trigger(this.executorService);
        return result;
    }

    /**
     * The first config is parsed into a new MediateResponseParser, whose adapter configurations init
     * and start the adapters; later ones are parsed into it.
     */
    synchronized void apply(@NonNull JSONObject config) {
        // getMediateResponseParser gives null until loaded completes, which makes this the
        // first-config check.
        MediateResponseParser current = this.mediationConfig.getMediateResponseParser();
        if (current != null) {
            current.parseConfig(config);
            return;
        }
        MediateResponseParser parser = new MediateResponseParser(config, this.adapterPool, this.impressionsStore, this.executorService, this.contextReference, this.auctionOptions);
        // Adapters are configured before loaded is completed, so anyone waiting on loaded finds
        // them already inited and started.
        this.adapterPool.configure(parser.getAdapterConfigurations());
        Logger.debug("MediateEndpointRequester - config applied: " + parser);
        this.mediationConfig.loaded.set(parser);
    }
}
