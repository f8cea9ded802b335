package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.common.concurrency.SettableFuture;

import app.base.stream.EventStream;

/**
 * What a shown ad reports: display results, clicks, close, reward and whether it was displayed.
 */
public class AdDisplay {
    public final DisplayEventStream displayEventStream = new DisplayEventStream();
    public final EventStream<Boolean> clickEventStream = new EventStream<>();
    /**
     * Each future completes once; later sets return false and change nothing.
     */
    public final SettableFuture<Boolean> closeListener = SettableFuture.create();
    public final SettableFuture<Boolean> rewardListener = SettableFuture.create();
    public final SettableFuture<Boolean> adDisplayedListener = SettableFuture.create();

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        /**
         * Every build returns a new instance with its own streams and futures.
         */
        public AdDisplay build() {
            return new AdDisplay();
        }
    }

    /**
     * Its failures future completes with the first display result.
     */
    public static class DisplayEventStream extends EventStream<DisplayResult> {
        public final SettableFuture<DisplayResult> failures = SettableFuture.create();

        @Override
        public void sendEvent(DisplayResult event) {
            // Set before the stream sends, so the first result of any kind is kept, success
            // included.
            this.failures.set(event);
            super.sendEvent(event);
        }
    }
}
