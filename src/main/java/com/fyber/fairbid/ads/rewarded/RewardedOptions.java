package com.fyber.fairbid.ads.rewarded;

import java.util.Map;

/**
 * Options an app gives when showing a rewarded ad.
 */
public class RewardedOptions {
    public final Map<String, String> customParameters;

    public RewardedOptions(Map<String, String> customParameters) {
        this.customParameters = customParameters;
    }
}
