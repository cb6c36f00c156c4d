// Part of the AppLovin MAX stand-in (no ad network is reached here): the ad that a load or show
// serves, from the AppLovin network itself with no revenue.
package com.applovin.mediation.ads;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;

class ServedAd implements MaxAd {
    private final String adUnitId;
    private final MaxAdFormat format;
    private final String placement;

    ServedAd(String adUnitId, MaxAdFormat format, String placement) {
        this.adUnitId = adUnitId;
        this.format = format;
        this.placement = placement;
    }

    public double getRevenue() {
        return 0;
    }

    public String getNetworkName() {
        return "AppLovin";
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public String getPlacement() {
        return placement;
    }

    public String getCreativeId() {
        return null;
    }

    public MaxAdFormat getFormat() {
        return format;
    }
}
