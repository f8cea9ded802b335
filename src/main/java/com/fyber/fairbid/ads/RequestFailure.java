/*
 * Reasons a fetch or display can fail, carried by FetchFailure and DisplayResult errors.
 */
package com.fyber.fairbid.ads;

public enum RequestFailure {
    UNKNOWN,
    SKIPPED,
    TIMEOUT,
    CONFIGURATION_ERROR,
    UNAVAILABLE,
    NO_FILL,
    ADAPTER_NOT_ON_BOARD,
    CAPPED
}
