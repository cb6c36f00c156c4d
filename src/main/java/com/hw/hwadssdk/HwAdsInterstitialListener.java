package com.hw.hwadssdk;

public interface HwAdsInterstitialListener {
    void onInterstitialLoaded();

    void onInterstitialFailed();

    void onInterstitialShown();

    void onInterstitialClicked();

    /**
     * isFborAdmob is true when the closed ad came from a Google or Facebook network.
     */
    void onInterstitialDismissed(boolean isFborAdmob);

    void onAdRevenuePaid(double revenue);
}
