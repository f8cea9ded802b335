/*
 * Runs a sequential waterfall auction over a placement's network models, with one NetworkEntry per
 * model fetched one at a time in list order. Every accepted entry result reaches the listener
 * built in createEntries, which finishes on a fill or fetches the next entry after a failure.
 * fetch rejects an entry at once when it has no adapter or a capping rule matches; otherwise it
 * starts the adapter fetch with FetchCallback and TimeoutCallback attached. finish is reached on a
 * fill, when no entries remain, or from AuctionTimeoutTask, and it fills resultFuture with one
 * NetworkResult per entry only the first time.
 */
package app.waterfall;

import androidx.annotation.NonNull;

import app.mediation.analytics.AnalyticsEvent;
import app.mediation.analytics.AnalyticsModule;
import app.mediation.fetch.FetchState;
import app.waterfall.services.MediationServices;
import app.base.async.DisplayListeners;
import app.util.SdkUtils.AuctionOptions;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.ExecutorPool;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.common.lifecycle.FetchOptions;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class Waterfall {
    public final AnalyticsModule analyticsModule;
    public final ScheduledExecutorService executor;
    public final Placement placement;
    public final MediationServices cappingState;
    public final AdapterPool adapterPool;
    public final MediationRequest mediationRequest;
    public final AuctionOptions auctionOptions;
    /**
     * Completed by finish; its done state is what tells AuctionTimeoutTask and finish that the
     * auction is over.
     */
    public final SettableFuture<List<NetworkResult>> resultFuture;
    public final int auctionTimeout;
    public final List<NetworkModel> networkModels;
    public final List<NetworkModel> backupModels;
    /**
     * Set by AuctionTimeoutTask through setTimedOut; once true, the listener stops fetching
     * further entries.
     */
    public boolean timedOut = false;
    /**
     * A shared cursor over entries that the listener advances after each failure, which keeps
     * fetches in list order.
     */
    public Iterator<NetworkEntry> entryIterator;
    /**
     * An ArrayList in networkModels order; finish reports entries in this same order.
     */
    public Collection<NetworkEntry> entries = new ArrayList<>();

    public Waterfall(@NonNull Builder builder) {
        this.placement = Builder.getConfig(builder);
        this.networkModels = Builder.getNetworkModels(builder);
        this.backupModels = Builder.getBackupModels(builder);
        this.adapterPool = Builder.getAdapterPool(builder);
        this.auctionTimeout = Builder.getAuctionTimeout(builder);
        this.executor = Builder.getExecutor(builder);
        this.mediationRequest = Builder.getMediationRequest(builder);
        this.cappingState = Builder.getCappingState(builder);
        this.auctionOptions = Builder.getStats(builder);
        // A builder without a tracker falls back to the AnalyticsModule singleton.
        this.analyticsModule = Builder.getTracker(builder) != null ? Builder.getTracker(builder) : AnalyticsModule.getInstance();
        this.resultFuture = SettableFuture.create();
        // This must run last because the entries and their listeners read the fields assigned
        // above.
        createEntries();
    }

    /**
     * Each entry uses the adapter the pool returns for the model name. A null adapter is kept and
     * later rejected by fetch as not on board.
     */
    public final void createEntries() {
        for (NetworkModel networkModel : this.networkModels) {
            NetworkEntry networkEntry = new NetworkEntry(this.adapterPool.getAdapter(networkModel.name), networkModel);
            // The listener runs only when applyResult accepts a new result. It runs on whichever
            // thread applied that result: the executor for adapter answers, or the thread calling
            // fetch for the immediate not-on-board and capped results.
            networkEntry.callback = new NetworkEntry.EntryListener() {
                @Override
                public void onResult(FetchResult previousResult, FetchResult newResult) {
                    if (newResult.isSuccess()) {
                        Logger.debug("Waterfall - Got a fill from " + networkEntry.model.name);
                        for (NetworkEntry entry : entries) {
                            // Unrequested entries are marked SKIPPED directly so finish reports
                            // them as skipped. This bypasses applyResult, so no listener fires for
                            // them.
                            if (entry.fetchResult == NetworkEntry.NOT_REQUESTED) {
                                entry.fetchResult = new FetchResult(RequestFailure.SKIPPED, "Waterfall audit stopped");
                            }
                        }
                        finish();
                    } else {
                        FetchResult fetchResult = networkEntry.fetchResult;
                        Logger.debug("Waterfall - Fetch was not successful for " + networkEntry.model.name + " - Reason: " + fetchResult.getFetchFailure());
                        // When TIMEOUT was applied, this entry already went through this branch
                        // and moved the waterfall on. A late failure replacing TIMEOUT therefore
                        // must not start a second fetch.
                        if (previousResult != FetchResult.TIMEOUT) {
                            // Continue only while entries remain, the auction has not timed out and nobody has filled yet
                            boolean fetchNext = entryIterator.hasNext() && !timedOut;
                            // Every entry is scanned because another entry may already hold a
                            // fill, and in that case no further fetch is started.
                            if (fetchNext) {
                                for (NetworkEntry entry : entries) {
                                    if (entry.fetchResult.isSuccess()) {
                                        fetchNext = false;
                                        break;
                                    }
                                }
                            }
                            if (fetchNext) {
                                // This call is synchronous when the next entry is rejected at
                                // once: its applyResult calls this listener again. A run of
                                // adapterless or capped entries therefore recurses on one thread,
                                // one level per entry.
                                fetch(entryIterator.next());
                            } else {
                                Logger.debug("Waterfall - No more networks to fetch in the waterfall");
                                // finish does nothing here if AuctionTimeoutTask has already
                                // completed the result future.
                                finish();
                            }
                        }
                    }
                }
            };
            networkEntry.auctionOptions = this.auctionOptions;
            this.entries.add(networkEntry);
        }
        // The iterator is created only after all entries are added, because adding to the
        // ArrayList afterwards would make its next call throw ConcurrentModificationException.
        this.entryIterator = this.entries.iterator();
    }

    /**
     * A rejected entry gets its result applied synchronously, which runs the listener and may move
     * straight on to the next entry. Otherwise the result arrives later through the two listeners
     * attached to the adapter's future.
     */
    public final void fetch(@NonNull NetworkEntry networkEntry) {
        NetworkModel networkModel = networkEntry.model;
        String networkName = networkModel.name;
        Logger.debug("Waterfall - checking entry: " + networkName);
        if (networkEntry.adapter == null) {
            Logger.debug("Waterfall - " + networkEntry.model.name + " - Rejected, waterfall entry not on board");
            networkEntry.applyResult(FetchResult.ADAPTER_NOT_ON_BOARD);
        } else {
            boolean capped = false;
            // A single matching capping rule is enough to skip the network.
            for (CappingRule cappingRule : networkModel.cappingRules) {
                if (cappingRule.matches(networkModel.id, this.cappingState)) {
                    capped = true;
                    break;
                }
            }
            if (capped) {
                Logger.debug("Waterfall - " + networkEntry.model.name + " - Ad fetch not allowed for network: \"" + networkName + "\"");
                networkEntry.applyResult(FetchResult.CAPPED);
            } else {
                FetchOptions.Builder optionsBuilder = FetchOptions.builder(networkName, this.placement.adType);
                optionsBuilder.networkInstanceId = networkModel.getPlacementId();
                optionsBuilder.placement = this.placement;
                // Banner data is copied only for banners and only when a mediation request exists;
                // for other ad types bannerValue stays as the builder has it.
                if (this.placement.adType == Constants.AdType.BANNER && this.mediationRequest != null) {
                    optionsBuilder.bannerValue = this.mediationRequest.bannerValue;
                }
                FetchOptions fetchOptions = new FetchOptions(optionsBuilder);
                Logger.debug("Waterfall - checking availability for " + networkName + " - Fetch Options: " + fetchOptions);
                // Event 2202 is sent only for networks that are actually requested, just before
                // their fetch starts.
                AnalyticsEvent event = this.analyticsModule.applyInstanceParams(this.analyticsModule.eventFactory.createEvent(2202), networkEntry);
                event.adRequestParams = this.analyticsModule.createAdRequestParams(this.mediationRequest);
                this.analyticsModule.eventSender.send(event);
                // requestTime is the start point for the latency reported on fill and on timeout.
                networkEntry.requestTime = System.currentTimeMillis();
                // The fetch result and its timeout are watched separately: FetchCallback handles
                // the answer, TimeoutCallback marks TIMEOUT once the per-network limit,
                // model.fetchTimeoutMillis, passes.
                SettableFuture<FetchResult> fetch = networkEntry.adapter.fetch(fetchOptions);
                fetch.addListener(new FetchCallback(this, networkEntry), this.executor);
                // Both listeners run on the waterfall's executor, so FetchCallback and
                // TimeoutCallback may deliver results for one entry in either order. applyResult's
                // rules decide which result stays.
                DisplayListeners.withTimeout(fetch, this.executor, networkEntry.model.fetchTimeoutMillis, TimeUnit.MILLISECONDS).addListener(new TimeoutCallback(this, networkEntry), this.executor);
            }
        }
    }

    /**
     * A static setter used by AuctionTimeoutTask; it returns the value it stored.
     */
    public static boolean setTimedOut(Waterfall waterfall, boolean timedOut) {
        waterfall.timedOut = timedOut;
        return timedOut;
    }

    /**
     * The isDone check means only the first call builds and sets results. Later calls from the
     * listener or from AuctionTimeoutTask do nothing.
     */
    public final void finish() {
        if (!this.resultFuture.isDone()) {
            ArrayList<NetworkResult> results = new ArrayList<>(this.entries.size());
            for (NetworkEntry networkEntry : this.entries) {
                // FetchState takes a future, so the entry's current result is wrapped in one that
                // is already set.
                SettableFuture<FetchResult> future = SettableFuture.create();
                FetchResult fetchResult = networkEntry.fetchResult;
                future.set(fetchResult);
                DisplayOptions.Builder displayOptionsBuilder = new DisplayOptions.Builder(this.placement.adType);
                displayOptionsBuilder.placementName = this.placement.name;
                displayOptionsBuilder.networkModel = networkEntry.model;
                FetchState fetchState = new FetchState(future, networkEntry.adapter, new DisplayOptions(displayOptionsBuilder));
                NetworkResult.Builder resultBuilder = new NetworkResult.Builder(fetchState, fetchResult).setPricingValue(networkEntry.model.pricingValue);
                // Entries without an adapter get no demand source.
                if (networkEntry.adapter != null) {
                    resultBuilder.setDemandSource(networkEntry.adapter.getMarketingName());
                }
                // The winner flag depends only on the entry's own result, so every successful
                // entry in the list gets it.
                if (networkEntry.fetchResult.isSuccess()) {
                    resultBuilder.setAsWinner();
                }
                results.add(resultBuilder.build());
                // Entries still at TIMEOUT report latency up to now. For example, requestTime 1000
                // ms and a finish at 4500 ms give 3500.
                if (networkEntry.fetchResult == FetchResult.TIMEOUT) {
                    long latency = System.currentTimeMillis() - networkEntry.requestTime;
                    AnalyticsEvent event = this.analyticsModule.applyInstanceParams(this.analyticsModule.eventFactory.createEvent(2232), networkEntry);
                    event.adRequestParams = this.analyticsModule.createAdRequestParams(this.mediationRequest);
                    event.customParams.put("latency", latency);
                    this.analyticsModule.eventSender.send(event);
                }
            }
            this.resultFuture.set(results);
        }
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append("\n");
        sb.append("Waterfall Mediation Networks:");
        // An empty list prints None after the header; otherwise each entry's multi-line
        // NetworkEntry.toString follows a tab.
        if (this.entries.isEmpty()) {
            sb.append("\t+-- ");
            sb.append("None");
        } else {
            for (NetworkEntry networkEntry : this.entries) {
                sb.append("\t");
                sb.append(networkEntry);
            }
        }
        return sb.toString();
    }

    /**
     * Collects the waterfall's inputs; placement, adapter pool and capping state are required. The
     * rest default to empty model lists, the ExecutorPool instance, a new AuctionOptions, a
     * timeout of 0 and no tracker.
     */
    public static class Builder {
        public AdapterPool adapterPool;
        public List<NetworkModel> backupModels = Collections.emptyList();
        public ScheduledExecutorService executor = ExecutorPool.getInstance();
        public MediationServices cappingState;
        public int auctionTimeout;
        public Placement config;
        public List<NetworkModel> networkModels = Collections.emptyList();
        public MediationRequest mediationRequest;
        public AuctionOptions auctionOptions = new AuctionOptions();
        public AnalyticsModule tracker;

        public Builder(@NonNull Placement placement, @NonNull AdapterPool adapterPool, @NonNull MediationServices cappingState) {
            this.config = placement;
            this.adapterPool = adapterPool;
            this.cappingState = cappingState;
        }

        /**
         * These static accessors read the builder's public fields for the Waterfall constructor;
         * the list getters return the raw List type.
         */
        public static AdapterPool getAdapterPool(Builder builder) {
            return builder.adapterPool;
        }

        public static List getBackupModels(Builder builder) {
            return builder.backupModels;
        }

        public static MediationServices getCappingState(Builder builder) {
            return builder.cappingState;
        }

        public static Placement getConfig(Builder builder) {
            return builder.config;
        }

        public static int getAuctionTimeout(Builder builder) {
            return builder.auctionTimeout;
        }

        public static List getNetworkModels(Builder builder) {
            return builder.networkModels;
        }

        public static ScheduledExecutorService getExecutor(Builder builder) {
            return builder.executor;
        }

        public static MediationRequest getMediationRequest(Builder builder) {
            return builder.mediationRequest;
        }

        public static AuctionOptions getStats(Builder builder) {
            return builder.auctionOptions;
        }

        public static AnalyticsModule getTracker(Builder builder) {
            return builder.tracker;
        }
    }
}
