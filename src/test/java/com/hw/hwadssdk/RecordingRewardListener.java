/*
 * Records each rewarded callback as a short word in the caller's list, in the order heard, so a
 * test can compare the whole sequence. onAdRevenuePaid records only "revenue", not the amount.
 */
package com.hw.hwadssdk;

import java.util.List;

/** Writes down what the rewarded listener hears. */
class RecordingRewardListener implements HwAdsRewardVideoListener {
    /**
     * The test's own list, written to directly.
     */
    private final List<String> heard;

    RecordingRewardListener(List<String> heard) {
        this.heard = heard;
    }

    public void onRewardedVideoLoadSuccess() {
        heard.add("loaded");
    }

    public void onRewardedVideoLoadFailure() {
        heard.add("loadFailure");
    }

    public void onRewardedVideoStarted() {
        heard.add("started");
    }

    public void onRewardedVideoPlaybackError() {
        heard.add("playbackError");
    }

    public void onRewardedVideoClicked() {
        heard.add("clicked");
    }

    public void onRewardedVideoClosed() {
        heard.add("closed");
    }

    public void onRewardedVideoCompleted() {
        heard.add("completed");
    }

    public void onAdRevenuePaid(double revenue) {
        heard.add("revenue");
    }
}
