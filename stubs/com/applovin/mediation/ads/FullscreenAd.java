// Part of the AppLovin MAX stand-in (no ad network is reached here): a full-screen ad that fills
// every load on the main looper and, when shown, plays to the end for the viewer, or fails the
// display when the activity is gone or finishing.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;

abstract class FullscreenAd {
    private final Handler main = new Handler(Looper.getMainLooper());
    final String adUnitId;
    private final MaxAdFormat format;
    MaxAdListener listener;
    private MaxAdRevenueListener revenueListener;
    private boolean ready;
    private boolean destroyed;

    FullscreenAd(String adUnitId, MaxAdFormat format) {
        this.adUnitId = adUnitId;
        this.format = format;
    }

    public void setRevenueListener(MaxAdRevenueListener revenueListener) {
        this.revenueListener = revenueListener;
    }

    public void loadAd() {
        main.post(() -> {
            if (destroyed) {
                return;
            }
            ready = true;
            listener.onAdLoaded(new ServedAd(adUnitId, format, null));
        });
    }

    public boolean isReady() {
        return ready;
    }

    public void showAd(String placement, Activity activity) {
        ready = false;
        MaxAd ad = new ServedAd(adUnitId, format, placement);
        main.post(() -> {
            if (activity == null || activity.isFinishing()) {
                listener.onAdDisplayFailed(ad, () -> "activity is not running");
                return;
            }
            if (revenueListener != null) {
                revenueListener.onAdRevenuePaid(ad);
            }
            listener.onAdDisplayed(ad);
            onWatched(ad);
            listener.onAdHidden(ad);
        });
    }

    /** Called between display and close, once the viewer has watched the ad to its end. */
    void onWatched(MaxAd ad) {
    }

    public void destroy() {
        destroyed = true;
        ready = false;
    }
}
