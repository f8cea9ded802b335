package app.mediation.fetch;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.DisplayOptions;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;

/**
 * A network's fetch, the adapter that made it and how its ad is to be displayed.
 */
public class FetchState {
    public final SettableFuture fetch;
    public final NetworkAdapter adapter;
    public final DisplayOptions options;
    /**
     * Only these two fields change after construction; fetch, adapter and options stay fixed.
     */
    public boolean skipped;
    public String errorMessage;

    public FetchState(SettableFuture fetch, NetworkAdapter adapter, DisplayOptions options) {
        this.fetch = fetch;
        this.adapter = adapter;
        this.options = options;
    }
}
