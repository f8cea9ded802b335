// Stand-in for the Unity Ads SDK: only the members this project calls, for builds and tests without the real SDK.
package com.unity3d.ads;

import android.app.Activity;

import com.unity3d.ads.mediation.IUnityAdsExtendedListener;

import java.util.HashMap;
import java.util.Map;

/**
 * Static entry point of the stand-in. Placement states, device support and the finish state
 * of shown ads are not fetched from anywhere: an app's example or a test sets them with
 * setPlacementState, setSupported and setFinishState, and reset() restores the defaults.
 * Listener callbacks are made synchronously on the calling thread, outside the internal lock.
 */
public final class UnityAds {

    public enum PlacementState {
        READY,
        NOT_AVAILABLE,
        DISABLED,
        WAITING,
        NO_FILL
    }

    public enum FinishState {
        ERROR,
        SKIPPED,
        COMPLETED
    }

    /**
     * Only three error kinds exist in this stub; Unity Ads also reports others, such as
     * INVALID_ARGUMENT and INTERNAL_ERROR.
     */
    public enum UnityAdsError {
        NOT_INITIALIZED,
        INITIALIZE_FAILED,
        SHOW_ERROR
    }

    private static final String VERSION = "3.4.2-standin";

    private static final Object LOCK = new Object();

    private static final Map<String, PlacementState> placementStates = new HashMap<String, PlacementState>();
    private static IUnityAdsListener listener;
    private static boolean initialized;
    private static boolean supported = true;
    private static FinishState finishState = FinishState.COMPLETED;
    private static boolean click;

    private UnityAds() {
    }

    public static String getVersion() {
        return VERSION;
    }

    public static boolean isSupported() {
        synchronized (LOCK) {
            return supported;
        }
    }

    /**
     * Stores the listener, then reports every placement state already set as a
     * change from NOT_AVAILABLE. A null activity, an empty game id or an unsupported device
     * reports INITIALIZE_FAILED and leaves the stand-in uninitialized; the listener is still kept
     * so later calls can report errors to it.
     */
    public static void initialize(Activity activity, String gameId, IUnityAdsListener listener, boolean testMode) {
        // testMode is never read in this stub; in Unity Ads it makes the SDK serve test ads
        // instead of live ones.
        String failure = null;
        Map<String, PlacementState> snapshot = null;
        synchronized (LOCK) {
            UnityAds.listener = listener;
            if (activity == null) {
                failure = "Activity is null";
            } else if (gameId == null || gameId.isEmpty()) {
                failure = "Game ID is empty";
            } else if (!supported) {
                failure = "Unity Ads is not supported on this device";
            }
            if (failure == null) {
                initialized = true;
                snapshot = new HashMap<String, PlacementState>(placementStates);
            }
        }

        if (listener == null) {
            return;
        }
        if (failure != null) {
            listener.onUnityAdsError(UnityAdsError.INITIALIZE_FAILED, failure);
            return;
        }
        for (Map.Entry<String, PlacementState> entry : snapshot.entrySet()) {
            notifyStateChange(listener, entry.getKey(), PlacementState.NOT_AVAILABLE, entry.getValue());
        }
    }

    /**
     * Empty in this stub, unlike Unity Ads, where it turns on the SDK's debug logging.
     */
    public static void setDebugMode(boolean debugMode) {
    }

    /** True iff the stand-in is initialized and the placement's current state is READY. */
    public static boolean isReady(String placementId) {
        synchronized (LOCK) {
            return initialized && placementId != null
                    && placementStates.get(placementId) == PlacementState.READY;
        }
    }

    /**
     * Reports NOT_INITIALIZED when not initialized, SHOW_ERROR when the placement is not READY,
     * and otherwise onUnityAdsStart, onUnityAdsClick when clicks are set on, and onUnityAdsFinish
     * with the configured finish state.
     */
    public static void show(Activity activity, String placementId) {
        // The activity is never read here and nothing is displayed; Unity Ads shows the ad in its
        // own activity started from the one passed.
        IUnityAdsListener target;
        UnityAdsError error = null;
        String message = null;
        FinishState result;
        boolean clicked;
        synchronized (LOCK) {
            target = listener;
            result = finishState;
            clicked = click;
            if (!initialized) {
                error = UnityAdsError.NOT_INITIALIZED;
                message = "Unity Ads is not initialized";
            } else if (placementId == null || placementStates.get(placementId) != PlacementState.READY) {
                error = UnityAdsError.SHOW_ERROR;
                message = "Placement " + placementId + " is not ready";
            }
        }

        if (target == null) {
            return;
        }
        if (error != null) {
            target.onUnityAdsError(error, message);
            return;
        }
        target.onUnityAdsStart(placementId);
        if (clicked && target instanceof IUnityAdsExtendedListener) {
            ((IUnityAdsExtendedListener) target).onUnityAdsClick(placementId);
        }
        target.onUnityAdsFinish(placementId, result);
    }

    // ----- Stand-in controls (not SDK API) -----

    /**
     * Records the placement's state. When initialized, the listener gets
     * onUnityAdsPlacementStateChanged(old, new), with old = NOT_AVAILABLE when no state was set
     * before, and onUnityAdsReady when the new state is READY.
     */
    public static void setPlacementState(String placementId, PlacementState state) {
        if (placementId == null || state == null) {
            throw new IllegalArgumentException("placementId and state must not be null");
        }
        IUnityAdsListener target = null;
        PlacementState oldState;
        synchronized (LOCK) {
            oldState = placementStates.put(placementId, state);
            if (oldState == null) {
                oldState = PlacementState.NOT_AVAILABLE;
            }
            if (initialized) {
                target = listener;
            }
        }
        if (target != null) {
            notifyStateChange(target, placementId, oldState, state);
        }
    }

    public static void setSupported(boolean supported) {
        synchronized (LOCK) {
            UnityAds.supported = supported;
        }
    }

    public static void setFinishState(FinishState finishState) {
        if (finishState == null) {
            throw new IllegalArgumentException("finishState must not be null");
        }
        synchronized (LOCK) {
            UnityAds.finishState = finishState;
        }
    }

    /** Whether the user clicks each shown ad, between its start and its finish. */
    public static void setClick(boolean click) {
        synchronized (LOCK) {
            UnityAds.click = click;
        }
    }

    /** Back to defaults: uninitialized, no listener, no placements, supported, COMPLETED, no click. */
    public static void reset() {
        synchronized (LOCK) {
            placementStates.clear();
            listener = null;
            initialized = false;
            supported = true;
            finishState = FinishState.COMPLETED;
            click = false;
        }
    }

    private static void notifyStateChange(IUnityAdsListener target, String placementId,
                                          PlacementState oldState, PlacementState newState) {
        if (target instanceof IUnityAdsExtendedListener) {
            ((IUnityAdsExtendedListener) target).onUnityAdsPlacementStateChanged(placementId, oldState, newState);
        }
        if (newState == PlacementState.READY) {
            target.onUnityAdsReady(placementId);
        }
    }
}
