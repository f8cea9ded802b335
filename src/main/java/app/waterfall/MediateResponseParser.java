/*
 * Holds the parsed mediation config and the futures of the waterfalls per request. The constructor
 * stores its collaborators and then parses the JSON into placements, adapter configurations,
 * exchange data, fetch options and timing values. Placements are parsed before the adapter
 * configurations because the placement ids per network are gathered from the placements'
 * waterfalls. WaterfallResultCallback stores futures in pendingResults and reads exchangeData,
 * adapterPool and executor from here. evictUnreadyFills later drops filled results whose adapter
 * is no longer ready and requests a new load.
 */
package app.waterfall;

import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.fyber.fairbid.common.concurrency.SettableFuture;
import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.internal.ContextReference;
import com.fyber.fairbid.internal.Logger;
import com.fyber.fairbid.mediation.MediationManager;
import com.fyber.fairbid.mediation.NetworkResult;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.adapter.AdapterConfiguration;
import com.fyber.fairbid.mediation.adapter.AdapterPool;
import com.fyber.fairbid.mediation.display.NetworkModel;
import com.fyber.fairbid.mediation.pmn.PMNNetworkAdapter;
import com.fyber.fairbid.mediation.request.MediationRequest;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledExecutorService;

import org.json.JSONArray;
import org.json.JSONObject;

import app.util.SdkUtils;
import app.mediation.lifecycle.AdEventDispatcher;
import app.network.NetworkPlacementIds;
import app.waterfall.services.MediationServices;

public class MediateResponseParser {
   /**
    * Keyed by (ad type, int). Its iterator is weakly consistent, so evictUnreadyFills can remove
    * entries while walking it, and puts made during the walk do not throw.
    */
   public final Map<Pair<Constants.AdType, Integer>, SettableFuture<WaterfallResult>> pendingResults = new ConcurrentHashMap<>();
   public Map<String, Object> exchangeData;
   public List<FetchLoadOption> fetchOptions;
   public final AdapterPool adapterPool;
   public List<AdapterConfiguration> adapterConfigurations;
   public final MediationServices services;
   public String reportActiveUserUrl;
   public Map<Integer, Placement> placements;
   public long sessionBackgroundTimeout;
    public final ScheduledExecutorService executor;
    public final ContextReference contextReference;
   public int displayTtl;

    public final SdkUtils.AuctionOptions auctionOptions;

   public MediateResponseParser(@NonNull JSONObject config, 
         AdapterPool adapterPool,  MediationServices services,
         ScheduledExecutorService executor,    ContextReference contextReference,
         SdkUtils.AuctionOptions auctionOptions) {
      this.adapterPool = adapterPool;
      this.services = services;
      this.executor = executor;
      this.contextReference = contextReference;
        this.auctionOptions = auctionOptions;
        // Runs last because parseConfig reaches isPmnEnabled through getProgrammaticIds, and that
        // method reads adapterPool, which must already be assigned.
        this.parseConfig(config);
   }

   public final void parseConfig(@NonNull JSONObject config) {
      // A missing "placements" array gives an empty map, which leaves the programmatic id map
      // empty too.
      this.placements = Placement.parseMap(config.optJSONArray("placements"));
      JSONArray networksArray = config.optJSONArray("networks");
      final Map<String, NetworkPlacementIds> programmaticPlacementIdsMap = this.getProgrammaticIds(this.placements);
      this.adapterConfigurations = AdapterConfiguration.fromJsonArray(networksArray, programmaticPlacementIdsMap);
      // Defaults when the keys are absent: display_ttl 5000, session_background_timeout 1800, and
      // a null report URL.
      this.displayTtl = config.optInt("display_ttl", 5000);
      this.exchangeData = SdkUtils.toMap(config.optJSONObject("exchange_data"));
      this.fetchOptions = FetchLoadOption.parseList(config.optJSONArray("fetch_options"));
      this.reportActiveUserUrl = config.optString("report_active_user_url", null);
      this.sessionBackgroundTimeout = config.optLong("session_background_timeout", 1800L);
   }
   
   // Collects, per network, the placement ids of every waterfall entry grouped by ad type
   @NonNull
   private Map<String, NetworkPlacementIds> getProgrammaticIds(final Map<Integer, Placement> allPlacements) {
       final HashMap<String, NetworkPlacementIds> hashMap = new HashMap<String, NetworkPlacementIds>();
       for (final Placement placement : allPlacements.values()) {
           for (final AdUnit adUnit : placement.adUnits) {
               for (final NetworkModel network : adUnit.waterfall) {
                   final String placementId = network.getPlacementId();
                   // Entries with an empty placement id contribute nothing, so a network whose
                   // entries are all empty gets no map entry.
                   if (!placementId.isEmpty()) {
                       // Keyed by network name, so a network's entries from different placements
                       // and ad units merge into one NetworkPlacementIds; e.g. id "p1" in a banner
                       // placement for a bidder with a PMN adapter lands in both bannerIds and
                       // programmaticIds.
                       NetworkPlacementIds value = hashMap.get(network.name);
                       if (value == null) {
                           value = new NetworkPlacementIds();
                           hashMap.put(network.name, value);
                       }
                       // Other ad types add only to the programmatic list when enabled.
                       switch (placement.adType) {
                           case BANNER:
                               value.bannerIds.add(placementId);
                               break;
                           case REWARDED:
                               value.rewardedIds.add(placementId);
                               break;
                           case INTERSTITIAL:
                               value.interstitialIds.add(placementId);
                               break;
                       }
                       if (this.isPmnEnabled(network)) {
                           value.programmaticIds.add(placementId);
                       }
                   }
               }
           }
       }
       return hashMap;
   }

   public String toString() {
      return "MediateResponseParser{adapterConfigurations=" + this.adapterConfigurations + 
      ", placements=" + this.placements + 
      ", displayTtl=" + this.displayTtl + 
      ", exchangeData=" + this.exchangeData + 
      ", fetchLoadOptions=" + this.fetchOptions + 
      ", reportActiveUserUrl='" + this.reportActiveUserUrl + 
      '\'' + ", sessionBackgroundTimeout=" + this.sessionBackgroundTimeout + 
      '}';
   }

   @NonNull
   public Placement getPlacement(int placementId) {
      // An unknown id logs and returns Placement.EMPTY (id -1, ad type UNKNOWN, fallback true)
      // instead of null, so callers must check the id.
      Placement placement = this.placements.get(placementId);
      if (placement != null) {
         return placement;
      } else {
         Logger.debug("Could not find placement with id \"" + placementId + "\"");
         return Placement.EMPTY;
      }
   }

   /**
    * Only completed futures are inspected, so in-flight waterfalls are left alone. get() on a done
    * future does not block, but a failed future rethrows its cause as ExecutionException, and that
    * propagates out of the method and ends the sweep.
    */
   public void evictUnreadyFills(@NonNull Constants.AdType adType, @NonNull AdEventDispatcher eventDispatcher) throws InterruptedException, ExecutionException {
      Iterator<Map.Entry<Pair<Constants.AdType, Integer>, SettableFuture<WaterfallResult>>> pendingResultsIter = this.pendingResults.entrySet().iterator();

      while(pendingResultsIter.hasNext()) {
         Map.Entry<Pair<Constants.AdType, Integer>, SettableFuture<WaterfallResult>> item = pendingResultsIter.next();
         Future<WaterfallResult> store = item.getValue();
         if (store.isDone()) {
            WaterfallResult waterfallResult = store.get();
            if (waterfallResult.getStatus() == WaterfallResult.FillStatus.FILL) {
               NetworkResult fillResult = waterfallResult.fillResult;
               NetworkModel network = fillResult.getNetwork();
               NetworkAdapter adapter = this.adapterPool.getAdapter(network.name);
               Constants.AdType waterfallConfigAdType = waterfallResult.placement.adType;
               // Evicts only when the fill's ad type matches the requested one and its adapter
               // exists but reports it is not ready for the fill's display options; a missing
               // adapter keeps the entry.
               if (adType == waterfallConfigAdType && adapter != null && !adapter.isReady(fillResult.getDisplayOptions())) {
                  int placementId = waterfallResult.placement.id;
                  this.pendingResults.remove(Pair.create(waterfallConfigAdType, placementId));
                  // After removal, listeners are told the placement's ad is invalid and an auto
                  // request is submitted to load the same placement again.
                  eventDispatcher.eventStream.sendEvent(new AdEventDispatcher.AdInvalidatedEvent(adType, placementId));
                  MediationRequest mediationRequest = new MediationRequest(adType, placementId);
                  mediationRequest.isAutoRequest = true;
                  MediationManager.getInstance().submitRequest(mediationRequest);
               }
            }
         }
      }

   }

   /**
    * Builds a multi-line log block: a placement header, the waterfall's own string form, the
    * backup models under a programmatic-networks heading (or "None"), and the first ad unit's
    * exchange URL.
    */
   @NonNull
   public final String buildDebugReport(@NonNull Placement placement, @NonNull Waterfall waterfall) {
      StringBuilder sb = (new StringBuilder()).append("\n====================================================================").append("\nRequested placement - ").append(placement.getName()).append(" (id: ").append(placement.id).append(')').append(" with ad type - ").append(placement.getAdType()).append("\n--------------------------------------------------------------------").append(waterfall);
      List<NetworkModel> list = waterfall.backupModels;
      StringBuilder sb2 = new StringBuilder();
      sb2.append("\n\t")
            .append("\nProgrammatic Networks")
            .append(":");

      if (!list.isEmpty()) {
         Iterator<NetworkModel> listIter = list.iterator();

         while(listIter.hasNext()) {
            NetworkModel item = listIter.next();
            sb2.append("\n\t");
            sb2.append(item);
         }
      } else {
         sb2.append("\n\t+-- None");
      }


      sb.append(sb2.toString())
            .append("\n");
      StringBuilder sb3 = new StringBuilder();
      sb3.append("\nFyber Marketplace URL: ");
      // Only the first ad unit's URL is shown, the same ad unit that Placement.getPrimaryAdUnit
      // hands to the auction.
      if (!placement.adUnits.isEmpty()) {
         sb3.append(placement.adUnits.get(0).exchangeUrl);
      } else {
         sb3.append("No URL found");
      }
      sb.append(sb3.toString())
            .append("\n====================================================================");
      return sb.toString();
   }

   @Nullable
   public SettableFuture<WaterfallResult> getPendingResult(int placementId, Constants.AdType adType) {
      // The arguments come as (placementId, adType), but the key is built as (adType, placementId)
      // to match the Pair order the map uses.
      return this.pendingResults.get(Pair.create(adType, placementId));
   }

   public final boolean isPmnEnabled(@NonNull NetworkModel model) {
      // A null adapter fails instanceof, so a network without an adapter is never counted as PMN;
      // both a PMNNetworkAdapter and a bidder model are required.
      return this.adapterPool.getAdapter(model.name, false) instanceof PMNNetworkAdapter && model.isBidder();
   }

   @NonNull
   public List<AdapterConfiguration> getAdapterConfigurations() {
      return this.adapterConfigurations;
   }

}
