/*
 * Supplies the value HttpClient sets as the User-Agent header when a provider is given.
 */
package com.fyber.fairbid.http.requests;

public interface UserAgentProvider {
    String getUserAgent();
}
