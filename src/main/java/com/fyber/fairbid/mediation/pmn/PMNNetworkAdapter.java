package com.fyber.fairbid.mediation.pmn;

import androidx.annotation.Nullable;

import com.fyber.fairbid.internal.Constants;
import com.fyber.fairbid.mediation.abstr.NetworkAdapter;
import com.fyber.fairbid.mediation.display.NetworkModel;

/**
 * Base of programmatic adapters, which are handed in from outside the SDK.
 */
public abstract class PMNNetworkAdapter extends NetworkAdapter {
    @Nullable
    public abstract PMNNetworkInfo getPMNNetworkInfo(NetworkModel networkModel, Constants.AdType adType);
}
