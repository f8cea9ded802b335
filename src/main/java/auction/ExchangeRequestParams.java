/*
 * Turns auction inputs into JSON bid arrays for an exchange request. getMediationBids gives one
 * bid for each successful waterfall fetch, with the network name, the placement id as instance_id,
 * and the result's price. getPmnBids pairs each programmatic network info with the first backup
 * model of the same name and bids that model's price. params starts as an empty object.
 */
package auction;

import androidx.annotation.NonNull;

import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PMNNetworkInfo;
import com.fyber.marketplace.fairbid.bridge.MarketplaceAuctionParameters;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.List;

import app.waterfall.WaterfallResult;

/**
 * The body of an exchange request, built from the device's auction parameters.
 */
public class ExchangeRequestParams {
    public final MarketplaceAuctionParameters deviceInfo;
    public final MarketplaceAuctionParameters auctionParameters;
    public final JSONObject params = new JSONObject();

    public ExchangeRequestParams(@NonNull MarketplaceAuctionParameters parameters) {
        // deviceInfo and auctionParameters refer to the same parameters object.
        this.deviceInfo = parameters;
        this.auctionParameters = parameters;
    }

    /**
     * The waterfall's fills, each bidding its pricing value.
     */
    @NonNull
    public JSONArray getMediationBids(@NonNull WaterfallResult waterfallResult) throws JSONException {
        JSONArray bids = new JSONArray();
        for (NetworkResult result : waterfallResult.networkResults) {
            // Failed fetches give no bid, so an empty or all-failed waterfall yields an empty
            // array.
            if (result.getFetchResult().isSuccess()) {
                NetworkModel network = result.getNetwork();
                bids.put(new JSONObject().put("network", network.name).put("instance_id", network.getPlacementId()).put("price", result.pricingValue));
            }
        }
        return bids;
    }

    /**
     * A bid for each programmatic network that gave its info, at its model's pricing value.
     */
    @NonNull
    public JSONArray getPmnBids(@NonNull List<NetworkModel> backupModels, @NonNull List<PMNNetworkInfo> pmnNetworkInfos) throws JSONException {
        JSONArray bids = new JSONArray();
        for (PMNNetworkInfo info : pmnNetworkInfos) {
            for (NetworkModel model : backupModels) {
                // Example: infos for A and B with models A at 1.5 and C give one bid, for A at
                // 1.5. B has no model and is dropped, and break stops a second model named A from
                // adding another bid.
                if (model.name.equals(info.network)) {
                    bids.put(new JSONObject().put("pmn_id", info.network).put("placement_id", info.placementId).put("token", info.token).put("price", model.pricingValue));
                    break;
                }
            }
        }
        return bids;
    }
}
