/*
 * Checks what the game reports to Adjust, Firebase Analytics and AppLovin by reading the lines
 * each one logs under its own tag. Setup starts AdsHelper, EventHelper and CommonHelper against a
 * fresh activity and then idles the looper. As a result, the GameStart event and the loaded ads
 * are in place before each test. Most checks call Bridge.last with a fragment, which pins the
 * parts of a line that matter and ignores the rest.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.net.Uri;

import com.hw.hwadssdk.HwAdsInterface;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** What the game reports through EventHelper, CommonHelper, AdsHelper and the facade. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsJobsTest {
    @Before
    public void start() throws Exception {
        android.app.Activity activity = Bridge.freshStart();
        AdsHelper.Instance().Init(activity);
        EventHelper.Instance().Init(activity);
        CommonHelper.Instance().Init(activity);
        Bridge.idle();
    }

    @Test
    public void aPurchaseIsSentToAdjustWithTheRatiosAndToFirebase() {
        EventHelper.Instance().EventAdjust("10", "order1", "gem_pack", "USD", 1, "receipt");

        // The revenue is not the raw cost: a cost of 10 is logged as 6.5, a factor of 0.65 here.
        // The callback keeps the cost as it was passed.
        assertNotNull(Bridge.last("Adjust", "token=YOUR_PURCHASE_TOKEN revenue=6.5 USD callback={HWPurchase=10}"));
        assertNotNull(Bridge.last("Adjust", "{HwNoVerfy=tx=HwPurchase&orderId=order1&productName=gem_pack&price=10&currency=USD&quantity=1&abTest=t1-a}"));
        // Firebase receives the cost as a double, 10.0, and the order id goes into item_category.
        assertNotNull(Bridge.last("FirebaseAnalytics", "logEvent purchase {currency=USD, item_category=order1, item_id=gem_pack, item_name=HwPurchase, price=10.0}"));
    }

    @Test
    public void aPurchaseWhoseCostIsNotANumberHasNoRevenueAndNoFirebasePurchase() {
        // A cost that is not a number gives revenue 0.0 and no Firebase purchase event at all.
        // Adjust still receives the raw text.
        EventHelper.Instance().EventAdjust("ten", "order1", "gem_pack", "USD", 1, "receipt");

        assertNotNull(Bridge.last("Adjust", "token=YOUR_PURCHASE_TOKEN revenue=0.0 USD callback={HWPurchase=ten}"));
        assertNull(Bridge.last("FirebaseAnalytics", "logEvent purchase"));
    }

    @Test
    public void theAbTestValueFollowsItsStateAndTheExternalOverride() {
        CommonHelper helper = CommonHelper.Instance();
        // Before any state is set, the value is already t1-a.
        assertEquals("t1-a", helper.GetHwABTestValue());

        helper.SetUserABTestGetState(true);
        helper.TrackRewardButtonClick("shop");
        // With the state on, the A/B value is included in the button-click record.
        assertNotNull(Bridge.last("Adjust", "adType=rewardButtonClick&placement=shop&sdkVersion=9.8.69&appVersionCode=1&appVersionName=1.0.0&abTest=t1-a&"));

        helper.SetUserABTestGetState(false);
        helper.TrackRewardButtonClick("shop");
        // With the state off, the abTest field is left empty.
        assertNotNull(Bridge.last("Adjust", "&abTest=&androidId="));

        // A value set through the facade shows up even though the state is still off.
        HwAdsInterface.setABTestValue("x");
        helper.TrackRewardButtonClick("shop");
        assertNotNull(Bridge.last("Adjust", "&abTest=x&androidId="));
    }

    @Test
    public void theHotfixVersionIsAppendedToTheNextAdRevenueEvent() {
        // The hotfix version is joined to the version name with a dot, so 1.0.0 and 7 give
        // 1.0.0.7.
        CommonHelper.Instance().SetHotfix_version("7");
        AdsHelper.Instance().ShowReward("menu");
        Bridge.idle();

        assertNotNull(Bridge.last("Adjust", "&appVersionName=1.0.0.7&abTest=t1-a}"));
    }

    @Test
    public void adidAttributionAndFirebaseAbValueAnswerWhatTheSdkHolds() {
        CommonHelper helper = CommonHelper.Instance();
        // Two calls must yield the same 32-character hex adid.
        helper.GetAdjustAdid();
        helper.GetAdjustAdid();

        List<String> adids = Bridge.unity();
        String first = adids.get(adids.size() - 2);
        assertTrue(first.matches("BridgeCtrl.OnGetAdjustAdid: [0-9a-f]{32}"));
        assertEquals(first, adids.get(adids.size() - 1));
        assertEquals("Organic", helper.GetHwAttributionValue());
        assertEquals("a", helper.GetFireBaseABTestValue());
    }

    @Test
    public void eachReportedEventCarriesItsValues() {
        EventHelper events = EventHelper.Instance();
        assertNotNull(Bridge.last("FirebaseAnalytics", "logEvent GameStart {GameStart=1}"));

        events.Event("level_up", "{\"level\":3,\"mode\":\"hard\"}");
        // Numbers in the JSON parameters arrive as doubles, so 3 becomes 3.0, while strings pass
        // through unchanged.
        assertNotNull(Bridge.last("FirebaseAnalytics", "logEvent level_up {level=3.0, mode=hard}"));

        events.EventShare("menu", "share", "1.5", "USD");
        // The second argument becomes the Adjust token and the first becomes the callback
        // eventName. The revenue of 1.5 USD passes through.
        assertNotNull(Bridge.last("Adjust", "token=share revenue=1.5 USD callback={eventName=menu}"));
        assertNotNull(Bridge.last("FirebaseAnalytics", "logEvent share {share=menu}"));

        events.TrackAppLovinEvent("level_done", "{\"n\":1}");
        assertNotNull(Bridge.last("AppLovinSdk", "trackEvent: level_done {n=1.0}"));

        // These ids are attached to the next Adjust event as global parameters, and the Facebook
        // user values as partner parameters.
        AdsHelper.Instance().SetHwAdjustID("d1", "a1");
        HwAdsInterface.HwAnalyticsUserFBValue("me@example.com", "fb123");
        HwAdsInterface.HwAdjustTrackWithFBValue("tok1", "2", "EUR");
        assertNotNull(Bridge.last("Adjust", "token=tok1 revenue=2.0 EUR callback={} partner={em=me@example.com, fb_login_id=fb123} global={ta_distinct_id=d1, ta_anonymous_id=a1}"));

        HwAdsInterface.HwFacebookAnalytic("fb_event", "k", "v");
        assertNotNull(Bridge.last("FirebaseAnalytics", "logEvent fb_event {k=v}"));

        HwAdsInterface.HwSplashSceenAdAnalytic();
        assertNotNull(Bridge.last("Adjust", "{HwAdRecord=adType=splashAd&sdkVersion="));

        // The URI of the view intent is forwarded to AppLovin as a deep_link event.
        HwAdsInterface.processAppLovinDeepLink(new Intent(Intent.ACTION_VIEW, Uri.parse("game://level/3")));
        assertNotNull(Bridge.last("AppLovinSdk", "trackEvent: deep_link {uri=game://level/3}"));
        // After the plain init path, the Facebook interstitial stays off.
        assertFalse(HwAdsInterface.isFacebookInter());
    }
}
