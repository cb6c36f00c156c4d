/*
 * Checks the rewarded, interstitial and banner ad flows, the remove-ads switch, and the consent
 * options, using log lines and listener callbacks as evidence. Setup registers a banner listener
 * before AdsHelper.Init, so banner events sent during start-up are recorded. It then idles the
 * main looper so that queued callbacks run. Tests that show an ad idle again afterwards, because
 * display and reward results are posted to the main looper.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;

import com.hw.hwadssdk.HwAdsBannerListener;
import com.hw.hwadssdk.HwAdsInterface;
import com.hw.hwadssdk.HwAdsInterstitialListener;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

/** AdsHelper's rewarded ads and the facade's interstitial, banner, remove-ads and consent. */
@RunWith(RobolectricTestRunner.class)
public class AdsJobsTest {
    private Activity activity;
    /**
     * Holds banner callbacks in order of arrival. It is filled during setup, so each test sees the
     * start-up events.
     */
    private final List<String> bannerHeard = new ArrayList<>();

    @Before
    public void start() throws Exception {
        activity = Bridge.freshStart();
        // This listener is set before Init because the banner loads during Init, and events sent
        // before registration would not be recorded here.
        HwAdsInterface.setHwAdsBannerListener(new HwAdsBannerListener() {
            public void onBannerLoaded() {
                bannerHeard.add("loaded");
            }

            public void onBannerFailed() {
                bannerHeard.add("failed");
            }

            public void onBannerClicked() {
                bannerHeard.add("clicked");
            }

            public void onAdRevenuePaid(double revenue) {
                bannerHeard.add("revenue " + revenue);
            }
        });
        AdsHelper.Instance().Init(activity);
        CommonHelper.Instance().Init(activity);
        // Runs the work that Init posted to the main looper, so ads are loaded before each test
        // body starts.
        Bridge.idle();
    }

    @Test
    public void rewardedAdLoadsAndAWatchedVideoIsRewarded() {
        // A second Init must not start Adjust again: the count of initSdk lines stays 1, not 2.
        AdsHelper.Instance().Init(activity);
        assertEquals(1, Bridge.logs("Adjust").stream().filter(line -> line.startsWith("initSdk")).count());
        assertTrue(Bridge.unity().contains("BridgeCtrl.RewardADCached: Ad cached"));
        assertTrue(AdsHelper.Instance().IsReadyReward());

        AdsHelper.Instance().ShowReward("menu");
        Bridge.idle();

        assertTrue(Bridge.unity().contains("BridgeCtrl.RewardADSuccess: 激励成功"));
        assertFalse(Bridge.unity().contains("BridgeCtrl.RewardADFail: 激励失败"));
        // Adjust gets a reward revenue line that names AppLovin as the platform.
        assertNotNull(Bridge.last("Adjust", "HwV1LTVRevenue=adPlatform=AppLovin&adtype=Reward"));
    }

    @Test
    public void aRewardedAdThatCannotBeDisplayedFails() {
        // Once the activity is finished the ad cannot be displayed, so only the failure message
        // may appear.
        activity.finish();
        AdsHelper.Instance().ShowReward("menu");
        Bridge.idle();

        assertTrue(Bridge.unity().contains("BridgeCtrl.RewardADFail: 激励失败"));
        assertFalse(Bridge.unity().contains("BridgeCtrl.RewardADSuccess: 激励成功"));
    }

    @Test
    public void interstitialIsShownAndItsListenerHearsItClose() {
        List<String> heard = new ArrayList<>();
        HwAdsInterface.setHwAdsInterstitialListener(new HwAdsInterstitialListener() {
            public void onInterstitialLoaded() {
                heard.add("loaded");
            }

            public void onInterstitialFailed() {
                heard.add("failed");
            }

            public void onInterstitialShown() {
                heard.add("shown");
            }

            public void onInterstitialClicked() {
                heard.add("clicked");
            }

            public void onInterstitialDismissed(boolean isFborAdmob) {
                heard.add("dismissed " + isFborAdmob);
            }

            public void onAdRevenuePaid(double revenue) {
                heard.add("revenue " + revenue);
            }
        });
        // The listener is set after setup, so only events from showInter onward are recorded. The
        // interstitial is already loaded by then.
        assertTrue(HwAdsInterface.isInterLoad());

        HwAdsInterface.showInter();
        Bridge.idle();

        // The expected order is revenue, then shown, then dismissed with false. subList(0, 3)
        // ignores any later events.
        assertEquals(List.of("revenue 0.0", "shown", "dismissed false"), heard.subList(0, 3));
    }

    @Test
    public void bannerLoadsHiddenAndShowsAtTheBottomOnRequest() {
        assertTrue(HwAdsInterface.isBannerLoad());
        // Exactly two banner events occur during setup, loaded and then revenue 0.0, with no
        // failure.
        assertEquals(List.of("loaded", "revenue 0.0"), bannerHeard);
        View banner = HwAdsInterface.getBannerAdView();
        assertEquals(View.GONE, banner.getVisibility());
        // The view's layout height equals the pixel height that the facade reports.
        assertEquals(HwAdsInterface.getBannerHeightPx(), banner.getLayoutParams().height);
        assertNotNull(Bridge.last("Adjust", "trackAdRevenue source=applovin_max_sdk revenue=0.0 USD network=AppLovin unit=YOUR_BANNER_AD_UNIT_ID"));

        HwAdsInterface.showBanner();
        Bridge.idle();
        assertEquals(View.VISIBLE, banner.getVisibility());

        HwAdsInterface.hideBanner();
        Bridge.idle();
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void removingAdsLeavesNothingReadyOrShown() {
        HwAdsInterface.showBanner();
        // Ads are removed while a banner is showing, so after idling the banner must be hidden as
        // well.
        CommonHelper.Instance().SetRemoveAdsStatus(true);
        Bridge.idle();
        // This is the baseline count. Nothing asked for after this point may reach Unity, so the
        // count must stay the same.
        int messages = Bridge.unity().size();

        assertFalse(AdsHelper.Instance().IsReadyReward());
        assertFalse(HwAdsInterface.isInterLoad());
        assertEquals(View.GONE, HwAdsInterface.getBannerAdView().getVisibility());
        AdsHelper.Instance().ShowReward("menu");
        HwAdsInterface.showInter();
        Bridge.idle();
        assertEquals(messages, Bridge.unity().size());
    }

    @Test
    public void privacyOptionsAreOfferedOnlyUnderEeaDebugSettings() {
        // Without debug settings, no options button is offered.
        assertFalse(CommonHelper.Instance().IsPrivacySettingsButtonEnabled());

        // A test device id is set before requestCMP. After that, the test expects the options
        // button to be enabled.
        HwAdsInterface.UMPDebugSetting("TEST-DEVICE-HASHED-ID");
        HwAdsInterface.requestCMP();
        assertTrue(CommonHelper.Instance().IsPrivacySettingsButtonEnabled());

        CommonHelper.Instance().ResetPrivacySettings();
        // The result of the reset is logged under the HwAdsMain tag.
        assertNotNull(Bridge.last("HwAdsMain", "privacy options form done: ok"));
    }

    @Test
    public void theFullInitFormStartsTheSdkWithItsFacebookInterstitialSetting() throws Exception {
        Activity restarted = Bridge.freshStart();
        // The full form of initSDK takes the app id, the token and five more arguments. The test
        // checks only that the Facebook interstitial turns on, the rewarded ad loads, and Adjust
        // starts with the given token.
        HwAdsInterface.initSDK(restarted, "YOUR_APP_ID", "YOUR_APP_TOKEN", "yes", 0, "no", "yes");
        Bridge.idle();

        assertTrue(HwAdsInterface.isFacebookInter());
        assertTrue(HwAdsInterface.isRewardLoad());
        assertNotNull(Bridge.last("Adjust", "initSdk appToken=YOUR_APP_TOKEN"));
    }
}
