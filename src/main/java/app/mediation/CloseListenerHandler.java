/*
 * Listens on a request's close outcome. When the outcome has a result and the manager's config
 * allows auto-requesting, it submits a fresh request for the same placement.
 */
package app.mediation;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.mediation.request.MediationRequest;

import app.util.SdkUtils;

/**
 * On close, with auto-requesting on, requests the placement again with a copy marked as an auto
 * request.
 */
public class CloseListenerHandler implements SettableFuture.Listener {
    public final WaterfallCallback callback;
    public final MediationRequest request;

    public CloseListenerHandler(WaterfallCallback callback, MediationRequest request) {
        this.callback = callback;
        this.request = request;
    }

    @Override
    public void onComplete(Object result, Throwable t) {
        // A null result starts nothing, whatever the config says.
        if (result != null && SdkUtils.isAutoRequestingEnabled(this.callback.manager.adsConfig, this.callback.adType)) {
            // A copy is used so that the original request keeps its own state and its
            // isAutoRequest flag stays unchanged.
            MediationRequest copy = new MediationRequest(this.request);
            copy.isAutoRequest = true;
            this.callback.manager.submitRequest(copy);
        }
    }
}
