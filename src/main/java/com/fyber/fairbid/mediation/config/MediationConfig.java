package com.fyber.fairbid.mediation.config;

import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import app.waterfall.MediationConfig2;

/**
 * Holds the config the mediate endpoint gave; loaded completes with the first one.
 */
public class MediationConfig {
    public final SettableFuture<MediationConfig2> loaded = SettableFuture.create();

    @Nullable
    public MediationConfig2 getMediateResponseParser() {
        try {
            return this.loaded.isDone() ? this.loaded.get() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
