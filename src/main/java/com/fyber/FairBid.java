/*
 * Wires the SDK's services together and starts the first mediate request. start stores the app id
 * in the shared config and creates the analytics module and the mediation objects. They share one
 * executor, one MediationServices and one set of auction options. The manager is published as
 * MediationManager.instance before it is returned, and the mediate request runs through a
 * RetryExecutor with a backoff on that same executor.
 */
package com.fyber;

import android.app.Activity;

import androidx.annotation.NonNull;

import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.config.MediateEndpointRequester;
import com.fyber.fairbid.mediation.config.MediationConfig;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import app.mediation.analytics.AnalyticsEvent;
import app.mediation.analytics.AnalyticsModule;
import app.mediation.analytics.ContextHolder;
import app.mediation.analytics.sender.EventSender;
import app.mediation.endpoint.EndpointRequestTask;
import app.util.RetryExecutor;
import app.util.SdkUtils;
import app.waterfall.services.MediationServices;

/**
 * The SDK's start.
 */
public final class FairBid {
    /**
     * start writes appId into this single config and passes the same object to the manager.
     */
    public static final Config config = new Config();

    public static class Config {
        public String appId;
        // bit 1 set: auto-requesting off
        public int flags;
    }

    /**
     * Starts the SDK for the app id, with the app's activity in the foreground; the first mediate
     * request brings the config that the adapters start with.
     */
    public static synchronized MediationManager start(@NonNull String appId, @NonNull Activity activity) {
        // Because start is synchronized, two starts cannot interleave; a later start still
        // replaces the analytics module and MediationManager.instance.
        config.appId = appId;
        ContextReference contextReference = new ContextReference(activity);
        ScheduledExecutorService executor = ExecutorPool.getInstance();
        SdkUtils.AuctionOptions auctionOptions = new SdkUtils.AuctionOptions();
        AnalyticsModule.setInstance(new AnalyticsModule(new AnalyticsEvent.EventFactory(activity, auctionOptions), auctionOptions, new EventSender(executor), new ContextHolder(activity)));
        // The requester and the manager get the same services object, so impressions recorded
        // through one are seen by the other.
        MediationServices services = new MediationServices();
        AdapterPool adapterPool = new AdapterPool(contextReference);
        MediationConfig mediationConfig = new MediationConfig();
        MediateEndpointRequester requester = new MediateEndpointRequester(executor, services, mediationConfig, adapterPool, contextReference, auctionOptions);
        MediationManager.instance = new MediationManager(mediationConfig, requester, adapterPool, services, contextReference, config, executor);
        new RetryExecutor(new EndpointRequestTask(requester), new RetryExecutor.Backoff(2.0, 4L, TimeUnit.SECONDS), executor).start();
        return MediationManager.instance;
    }
}
