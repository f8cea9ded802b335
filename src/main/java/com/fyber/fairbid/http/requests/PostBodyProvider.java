/*
 * The contract HttpClient uses to send a POST: the Content-Type header value and the raw body
 * bytes.
 */
package com.fyber.fairbid.http.requests;

public interface PostBodyProvider {
    String getContentType();

    byte[] getBody();
}
