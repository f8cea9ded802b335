// Stand-in for the Unity Ads SDK: only the members this project calls, for builds and tests without the real SDK.
package com.unity3d.ads.metadata;

import android.content.Context;

/**
 * Metadata describing the mediation layer, stored under "mediation.*" keys.
 */
public class MediationMetaData extends MetaData {

    public MediationMetaData(Context context) {
        super(context);
    }

    public void setName(String name) {
        set("mediation.name", name);
    }

    public void setVersion(String version) {
        set("mediation.version", version);
    }
}
