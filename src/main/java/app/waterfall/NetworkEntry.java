/*
 * Holds one network's slot in a waterfall: its adapter, which may be null, its model and its
 * current FetchResult. Results arrive through applyResult, which decides whether a new result may
 * replace the current one. When it does, applyResult notifies the EntryListener that Waterfall
 * installs to drive the sequence of fetches.
 */
package app.waterfall;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.lifecycle.FetchResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;

import app.util.SdkUtils.AuctionOptions;

import java.util.Locale;

public class NetworkEntry {
    /**
     * This sentinel is compared by identity, so an equal-looking result created elsewhere does not
     * count as not requested.
     */
    public static final FetchResult NOT_REQUESTED = new FetchResult(RequestFailure.UNKNOWN, "Not yet requested");
    public final NetworkAdapter adapter;
    public EntryListener callback;
    /**
     * Set by AuctionTimeoutTask; once true, applyResult rejects every result.
     */
    public boolean expired = false;
    public AuctionOptions auctionOptions;
    public final NetworkModel model;
    public long requestTime = 0;
    public FetchResult fetchResult = NOT_REQUESTED;

    public interface EntryListener {
        // Called after a newly accepted fetch result replaced the previous one
        void onResult(FetchResult previousResult, FetchResult newResult);
    }

    public NetworkEntry(@Nullable NetworkAdapter networkAdapter, NetworkModel networkModel) {
        this.adapter = networkAdapter;
        this.model = networkModel;
    }

    /**
     * A result is accepted in two cases: it is the first one after NOT_REQUESTED, or the entry is
     * at TIMEOUT and the new result is a success or a failure other than SKIPPED. Any other
     * current result is final. For example, an entry at TIMEOUT that then gets a fill switches to
     * it, and the listener sees previousResult TIMEOUT with a successful newResult. Rejected
     * results are dropped without a callback.
     */
    public void applyResult(@NonNull FetchResult fetchResult) {
        boolean accepted;
        if (!this.expired) {
            FetchResult currentResult = this.fetchResult;
            accepted = currentResult == NOT_REQUESTED || (currentResult == FetchResult.TIMEOUT && fetchResult.isSuccess()) || (this.fetchResult == FetchResult.TIMEOUT && fetchResult.getFetchFailure().requestFailure != RequestFailure.SKIPPED);
        } else {
            accepted = false;
        }
        if (accepted) {
            FetchResult previousResult = this.fetchResult;
            this.fetchResult = fetchResult;
            if (this.callback != null) {
                this.callback.onResult(previousResult, fetchResult);
            }
        }
    }

    @Override
    public String toString() {
        return String.format(Locale.ENGLISH, "\n\t+-- Network name: %s\n\t|\t+-- fetch result: %s\n\t|\t+-- instance id: %s\n\t|\t+-- pricing value: %f",
                this.model.name,
                this.fetchResult.isSuccess() ? "Fill" : this.fetchResult.getFetchFailure().toString(),
                this.model.getPlacementId(),
                this.model.pricingValue);
    }
}
