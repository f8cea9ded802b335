// Stand-in for the Unity Ads SDK: only the members this project calls, for builds and tests without the real SDK.
package com.unity3d.ads.mediation;

import com.unity3d.ads.IUnityAdsListener;
import com.unity3d.ads.UnityAds;

/**
 * Listener that also receives clicks and placement state changes.
 */
public interface IUnityAdsExtendedListener extends IUnityAdsListener {

    void onUnityAdsClick(String placementId);

    void onUnityAdsPlacementStateChanged(String placementId, UnityAds.PlacementState oldState,
                                         UnityAds.PlacementState newState);
}
