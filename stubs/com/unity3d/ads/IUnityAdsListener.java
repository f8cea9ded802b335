// Stand-in for the Unity Ads SDK: only the members this project calls, for builds and tests without the real SDK.
package com.unity3d.ads;

/**
 * Receives the stand-in's ad lifecycle callbacks.
 */
public interface IUnityAdsListener {

    void onUnityAdsReady(String placementId);

    void onUnityAdsStart(String placementId);

    void onUnityAdsFinish(String placementId, UnityAds.FinishState finishState);

    void onUnityAdsError(UnityAds.UnityAdsError error, String message);
}
