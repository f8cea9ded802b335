/*
 * Carries the outcome of one mediation request for a placement: the per-network results, the
 * filling result, timing and an optional error. The fields are public and set by callers, and
 * getStatus and hasFill derive the outcome from errorMessage and fillResult.
 */
package app.waterfall;

import androidx.annotation.NonNull;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.MediationResult;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.ArrayList;
import java.util.List;

public class WaterfallResult extends MediationResult {
    public final MediationRequest request;
    public NetworkResult fillResult;
    public long startTime;
    public long endTime;
    public final Placement placement;
    public List<NetworkResult> networkResults = new ArrayList<>();
    public String errorMessage;
    public NetworkResult lastResult;

    public enum FillStatus {
        FILL,
        NO_FILL,
        ERROR
    }

    public WaterfallResult(@NonNull Placement placement, @NonNull MediationRequest mediationRequest) {
        this.placement = placement;
        this.request = mediationRequest;
    }

    public Constants.AdType getAdType() {
        return this.placement.adType;
    }

    public int getAdUnitId() {
        return this.placement.getPrimaryAdUnit().id;
    }

    /**
     * An error message takes precedence over a fill, so with both set the status is ERROR.
     */
    public FillStatus getStatus() {
        if (this.errorMessage != null) {
            return FillStatus.ERROR;
        }
        if (this.fillResult != null) {
            return FillStatus.FILL;
        }
        return FillStatus.NO_FILL;
    }

    public int getRequestIndex() {
        return this.placement.id;
    }

    /**
     * This check is stricter than getStatus. A fillResult whose fetch result failed gives FILL
     * from getStatus but false here.
     */
    public boolean hasFill() {
        NetworkResult networkResult = this.fillResult;
        return networkResult != null && networkResult.getFetchResult().isSuccess();
    }
}
