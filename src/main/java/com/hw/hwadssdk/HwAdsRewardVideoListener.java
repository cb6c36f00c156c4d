/*
 * Callbacks over a rewarded ad's life. On close, onRewardedVideoCompleted comes just before
 * onRewardedVideoClosed when the reward was earned.
 */
package com.hw.hwadssdk;

public interface HwAdsRewardVideoListener {
    void onRewardedVideoLoadSuccess();

    void onRewardedVideoLoadFailure();

    void onRewardedVideoStarted();

    void onRewardedVideoPlaybackError();

    void onRewardedVideoClicked();

    void onRewardedVideoClosed();

    void onRewardedVideoCompleted();

    void onAdRevenuePaid(double revenue);
}
