/*
 * Holds one app-wide EventStream of ad events, and listeners added late get every earlier event.
 * Each event carries its ad type and placement id. LifecycleEvent covers either a shown ad or a
 * bare display result, and AdInvalidatedEvent carries nothing more.
 */
package app.mediation.lifecycle;

import com.fyber.fairbid.common.lifecycle.AdDisplay;
import com.fyber.fairbid.common.lifecycle.DisplayResult;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.request.MediationRequest;

import app.base.stream.EventStream;
import app.waterfall.WaterfallResult;

/**
 * The app-wide stream of ad lifecycle events.
 */
public class AdEventDispatcher {
    public final EventStream<AdEvent> eventStream = new EventStream<>();

    public abstract static class AdEvent {
        public final Constants.AdType adType;
        public final int placementId;

        /**
         * Package-private, so new event kinds can only be declared in this package.
         */
        AdEvent(Constants.AdType adType, int placementId) {
            this.adType = adType;
            this.placementId = placementId;
        }
    }

    /**
     * A shown ad, or the display result of a request that shows none.
     */
    public static class LifecycleEvent extends AdEvent {
        public final DisplayResult displayResult;
        public final WaterfallResult waterfallResult;
        public final AdDisplay adDisplay;
        public final MediationRequest request;

        /**
         * For a request that shows nothing: only the display result is set, and the other three
         * fields are null.
         */
        public LifecycleEvent(Constants.AdType adType, int placementId, DisplayResult displayResult) {
            super(adType, placementId);
            this.displayResult = displayResult;
            this.waterfallResult = null;
            this.adDisplay = null;
            this.request = null;
        }

        /**
         * For a shown ad: the type and placement come from the request, which must not be null,
         * and displayResult stays null.
         */
        public LifecycleEvent(WaterfallResult waterfallResult, AdDisplay adDisplay, MediationRequest request) {
            super(request.adType, request.placementId);
            this.displayResult = null;
            this.waterfallResult = waterfallResult;
            this.adDisplay = adDisplay;
            this.request = request;
        }

        @Override
        public String toString() {
            // A non-null adDisplay prints "shown" and otherwise the display result is printed, for
            // example "LifecycleEvent{INTERSTITIAL, placement 1001, shown}".
            return "LifecycleEvent{" + this.adType + ", placement " + this.placementId + ", " + (this.adDisplay != null ? "shown" : this.displayResult) + '}';
        }
    }

    public static class AdInvalidatedEvent extends AdEvent {
        public AdInvalidatedEvent(Constants.AdType adType, int placementId) {
            super(adType, placementId);
        }

        @Override
        public String toString() {
            return "AdInvalidatedEvent{" + this.adType + ", placement " + this.placementId + '}';
        }
    }
}
