/*
 * Keeps every recorded impression in one list and answers both frequency-limit counts and
 * reporting queries from it, with each public method synchronized on the instance.
 * recordImpression stamps an impression with the current time, and countImpressions filters the
 * list by the id at a level and a start time. Reporting takes two steps.
 * takeImpressionsDueToBeReported marks the impressions it returns as sending, so a second call
 * skips them. markReported then clears that mark and either sets them reported or leaves them due
 * for the next take.
 */
package app.waterfall.services;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.display.NetworkModel;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The impressions shown: counted for frequency limits, and kept until reported to the mediate
 * endpoint.
 */
public class MediationServices {
    /**
     * idAt reads these level codes; any other level, such as 2, selects the network model id.
     */
    public static final int LEVEL_PLACEMENT = 0;
    public static final int LEVEL_AD_UNIT = 1;

    private final List<Impression> impressions = new ArrayList<>();

    public static class Impression {
        public final int placementId;
        public final int adUnitId;
        public final int networkModelId;
        public final String network;
        public final String instanceId;
        public final Constants.AdType adType;
        public final long timestamp;
        /**
         * Both flags are changed by takeImpressionsDueToBeReported and markReported while they
         * hold the instance's lock.
         */
        boolean reported;
        boolean sending;

        Impression(int placementId, NetworkModel model, Constants.AdType adType, long timestamp) {
            this.placementId = placementId;
            this.adUnitId = model.adUnitId;
            this.networkModelId = model.id;
            this.network = model.name;
            this.instanceId = model.instanceId;
            this.adType = adType;
            this.timestamp = timestamp;
        }

        /**
         * Example: an impression with placementId 7, adUnitId 3 and networkModelId 12 gives 7 for
         * level 0, 3 for level 1 and 12 for any other level.
         */
        int idAt(int level) {
            return level == LEVEL_PLACEMENT ? this.placementId : level == LEVEL_AD_UNIT ? this.adUnitId : this.networkModelId;
        }

        public JSONObject toJson() throws JSONException {
            return new JSONObject().put("placement_id", this.placementId).put("ad_unit_id", this.adUnitId).put("instance_id", this.instanceId).put("network", this.network).put("ad_type", this.adType.name().toLowerCase()).put("timestamp", this.timestamp);
        }
    }

    public synchronized void recordImpression(int placementId, @NonNull NetworkModel model, @NonNull Constants.AdType adType) {
        this.impressions.add(new Impression(placementId, model, adType, System.currentTimeMillis()));
    }

    /**
     * Impressions at a level (placement, ad unit or network model) with the given id since a time.
     */
    public synchronized int countImpressions(int level, int id, long sinceMillis) {
        int count = 0;
        for (Impression impression : this.impressions) {
            // The start time is inclusive, and a sinceMillis of 0 counts every held impression
            // with that id at that level.
            if (impression.idAt(level) == id && impression.timestamp >= sinceMillis) {
                count++;
            }
        }
        return count;
    }

    public synchronized long getImpressionsDueToBeReported(int placementId, String instanceId, Constants.AdType adType) {
        long count = 0;
        for (Impression impression : this.impressions) {
            // Only the reported flag is checked, so impressions still carried by a request in
            // flight count as due here.
            if (!impression.reported && impression.placementId == placementId && impression.instanceId.equals(instanceId) && impression.adType == adType) {
                count++;
            }
        }
        return count;
    }

    /**
     * The impressions neither reported nor carried by a request in flight; the caller carries them
     * until it hands them to markReported.
     */
    @NonNull
    public synchronized List<Impression> takeImpressionsDueToBeReported() {
        List<Impression> due = new ArrayList<>();
        for (Impression impression : this.impressions) {
            // Skipping impressions already marked sending keeps one impression from riding in two
            // overlapping requests.
            if (!impression.reported && !impression.sending) {
                impression.sending = true;
                due.add(impression);
            }
        }
        return due;
    }

    /**
     * Ends the carrying of these impressions: reported, or due again for a later request.
     */
    public synchronized void markReported(@NonNull List<Impression> carried, boolean reported) {
        for (Impression impression : carried) {
            impression.sending = false;
            // Passing false after a failed send makes these impressions due again; passing true
            // keeps them out of every later take and due count.
            impression.reported = reported;
        }
    }
}
