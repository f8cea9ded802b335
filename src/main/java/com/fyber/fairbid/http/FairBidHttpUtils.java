/*
 * Reports whether the platform's network security policy lets the app send cleartext HTTP traffic.
 */
package com.fyber.fairbid.http;

import android.security.NetworkSecurityPolicy;

public final class FairBidHttpUtils {
    public static boolean isCleartextPermitted() {
        return NetworkSecurityPolicy.getInstance().isCleartextTrafficPermitted();
    }
}
