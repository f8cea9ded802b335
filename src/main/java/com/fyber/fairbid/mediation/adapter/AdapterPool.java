/*
 * Keeps a map from canonical network name to adapter. The constructor fills it by building each
 * Network's adapter class through reflection and keeping those that report isOnBoard. configure
 * later inits and starts each kept adapter with its matching configuration and drops any that
 * throws ConfigurationError. Lookups go through getAdapter, which can log misses.
 */
package com.fyber.fairbid.mediation.adapter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.Network;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

import org.json.JSONObject;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import app.network.NetworkPlacementIds;

/**
 * The adapters of the SDK's networks by canonical name; one whose configuration fails is left out.
 */
public class AdapterPool {
    /**
     * ConcurrentHashMap lets configure remove entries while it iterates, and lets other threads
     * read the values, as UserInfo.setGdprConsent does, at the same time.
     */
    public final Map<String, NetworkAdapter> adapters = new ConcurrentHashMap<>();
    public final ContextReference contextReference;

    public AdapterPool(@NonNull ContextReference contextReference) {
        this.contextReference = contextReference;
        for (Network network : Network.values()) {
            try {
                // The adapter needs a public no-argument constructor. A class that is absent,
                // fails to construct or is not a NetworkAdapter throws, and the catch below skips
                // that network.
                NetworkAdapter adapter = (NetworkAdapter) Class.forName(network.adapterClassName).getDeclaredConstructor().newInstance();
                if (adapter.isOnBoard()) {
                    this.adapters.put(network.getCanonicalName(), adapter);
                }
            } catch (Exception e) {
                Logger.debug("AdapterPool - no adapter for " + network.getCanonicalName() + ": " + e);
            }
        }
    }

    @Nullable
    public NetworkAdapter getAdapter(String canonicalName) {
        return getAdapter(canonicalName, true);
    }

    @Nullable
    public NetworkAdapter getAdapter(String canonicalName, boolean logMissing) {
        // A null name returns null without touching the map, because ConcurrentHashMap.get(null)
        // would throw.
        NetworkAdapter adapter = canonicalName == null ? null : this.adapters.get(canonicalName);
        if (adapter == null && logMissing) {
            Logger.debug("AdapterPool - adapter not found for network: " + canonicalName);
        }
        return adapter;
    }

    /**
     * Inits every adapter with its network's configuration, or an empty one, and starts those that
     * init.
     */
    public void configure(@NonNull List<AdapterConfiguration> configurations) {
        for (Map.Entry<String, NetworkAdapter> entry : this.adapters.entrySet()) {
            AdapterConfiguration configuration = null;
            // There is no break, so the last match wins: with two configurations named "x", the
            // later one is used.
            for (AdapterConfiguration candidate : configurations) {
                if (candidate.name.equals(entry.getKey())) {
                    configuration = candidate;
                }
            }
            if (configuration == null) {
                // A network with no configuration is still inited, with empty values and empty
                // placement ids.
                configuration = new AdapterConfiguration(entry.getKey(), new JSONObject(), new NetworkPlacementIds());
            }
            try {
                // start runs only if init returned normally. A ConfigurationError from either one
                // drops the adapter, and any other exception leaves configure.
                entry.getValue().init(configuration, this.contextReference);
                entry.getValue().start();
            } catch (NetworkAdapter.ConfigurationError e) {
                Logger.info("AdapterPool - " + entry.getKey() + " left out: " + e.getMessage());
                // Removing the current key is allowed mid-loop because the map's iterator is
                // weakly consistent.
                this.adapters.remove(entry.getKey());
            }
        }
    }
}
