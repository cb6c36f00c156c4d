// Stand-in for AppLovin MAX's MaxAd: what a callback tells about one ad.
package com.applovin.mediation;

public interface MaxAd {
    double getRevenue();

    String getNetworkName();

    String getAdUnitId();

    String getPlacement();

    String getCreativeId();

    MaxAdFormat getFormat();
}
