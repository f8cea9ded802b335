package com.fyber.fairbid.common.lifecycle;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.display.NetworkModel;

public class DisplayOptions {
    public final Constants.AdType a;
    public final String b;
    public final NetworkModel c;

    public DisplayOptions(a_2 builder) {
        this.a = builder.a;
        this.b = builder.b;
        this.c = builder.c;
    }

    public Constants.AdType getAdType() {
        return this.a;
    }

    public static class a_2 {
        public final Constants.AdType a;
        public String b;
        public NetworkModel c;

        public a_2(Constants.AdType adType) {
            this.a = adType;
        }
    }
}
