/*
 * Listens on a timed display future. Only a failure whose cause is a TimeoutException, such as the
 * one withTimeout produces, becomes a display error on the ad's display stream.
 */
package app.mediation;

import com.fyber.fairbid.ads.RequestFailure;
import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Logger;

import java.util.concurrent.TimeoutException;

/**
 * When no display result came within the request's show timeout, reports a display error on that
 * display.
 */
public class DisplayTimeoutHandler implements SettableFuture.Listener {
    public final WaterfallCallback callback;
    public final AdDisplay adDisplay;

    public DisplayTimeoutHandler(WaterfallCallback callback, AdDisplay adDisplay) {
        this.callback = callback;
        this.adDisplay = adDisplay;
    }

    @Override
    public void onComplete(Object result, Throwable t) {
        // The listener receives a wrapping throwable, so the cause is what gets tested; a normal
        // result or any other failure is ignored.
        if (t != null && t.getCause() instanceof TimeoutException) {
            Logger.error("MediationManager - the ad did not report a display result in time");
            // Sent as an INTERNAL_ERROR carrying RequestFailure.TIMEOUT, so display listeners see
            // it as a failed show.
            this.adDisplay.displayEventStream.sendEvent(new DisplayResult(new DisplayResult.Error(DisplayResult.ErrorType.INTERNAL_ERROR, "Show timed out", RequestFailure.TIMEOUT)));
        }
    }
}
