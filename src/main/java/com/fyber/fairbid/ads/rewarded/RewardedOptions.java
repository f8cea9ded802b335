package com.fyber.fairbid.ads.rewarded;

/**
 * Options an app gives when showing a rewarded ad; the show hands them to the request.
 */
public class RewardedOptions {
}
