/*
 * Callbacks for banner load, failure, click and paid revenue.
 */
package com.hw.hwadssdk;

public interface HwAdsBannerListener {
    void onBannerLoaded();

    void onBannerFailed();

    void onBannerClicked();

    void onAdRevenuePaid(double revenue);
}
