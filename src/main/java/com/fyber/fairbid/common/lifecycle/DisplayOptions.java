/*
 * Carries the settings of one ad display, copied from a Builder. The builder's ad type is fixed
 * when it is constructed, while placement name and network model are set on its fields. Changes
 * made to the builder after construction do not reach the built options.
 */
package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.display.NetworkModel;

public class DisplayOptions {
    public final Constants.AdType adType;
    public final String placementName;
    public final NetworkModel networkModel;

    public DisplayOptions(Builder builder) {
        this.adType = builder.adType;
        this.placementName = builder.placementName;
        this.networkModel = builder.networkModel;
    }

    public Constants.AdType getAdType() {
        return this.adType;
    }

    public static class Builder {
        public final Constants.AdType adType;
        public String placementName;
        public NetworkModel networkModel;

        public Builder(Constants.AdType adType) {
            this.adType = adType;
        }
    }
}
