/*
 * Describes a display outcome: success means there is no error. Otherwise the error gives its
 * kind, a message and the RequestFailure reason. SUCCESS and NOT_READY are shared instances, and
 * NOT_READY is an internal error mapped to UNAVAILABLE.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.ads.RequestFailure;

public class DisplayResult {
    public static final DisplayResult SUCCESS = new DisplayResult(null);
    public static final DisplayResult NOT_READY = new DisplayResult(new Error(ErrorType.INTERNAL_ERROR, "Ad not ready to be shown", RequestFailure.UNAVAILABLE));

    public final Error error;

    public DisplayResult(Error error) {
        this.error = error;
    }

    public boolean isSuccess() {
        return this.error == null;
    }

    @Override
    public String toString() {
        // Example: NOT_READY prints as DisplayResult{INTERNAL_ERROR: Ad not ready to be shown
        // (UNAVAILABLE)}.
        return isSuccess() ? "DisplayResult{success}" : "DisplayResult{" + this.error + "}";
    }

    public enum ErrorType {
        REQUEST_ERROR,
        INTERNAL_ERROR
    }

    public static class Error {
        public final ErrorType type;
        public final String message;
        public final RequestFailure requestFailure;

        public Error(ErrorType type, String message, RequestFailure requestFailure) {
            this.type = type;
            this.message = message;
            this.requestFailure = requestFailure;
        }

        @Override
        public String toString() {
            return this.type + ": " + this.message + " (" + this.requestFailure + ")";
        }
    }
}
