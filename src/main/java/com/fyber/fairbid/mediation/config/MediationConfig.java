package com.fyber.fairbid.mediation.config;

import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import app.waterfall.MediateResponseParser;

/**
 * Holds the config the mediate endpoint gave; loaded completes with the first one.
 */
public class MediationConfig {
    public final SettableFuture<MediateResponseParser> loaded = SettableFuture.create();

    @Nullable
    public MediateResponseParser getMediateResponseParser() {
        try {
            // Null until loaded completes, and also null when it completed with an exception.
            return this.loaded.isDone() ? this.loaded.get() : null;
        } catch (Exception e) {
            return null;
        }
    }
}
