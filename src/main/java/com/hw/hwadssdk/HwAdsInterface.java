/*
 * Gives the game one static entry point to an ads and analytics layer, and every public method
 * forwards its arguments to the singleton returned by HwAdsMain.getInstance(). Both initSDK
 * overloads call that singleton's preInit first and then log a hash of the app's signing
 * certificates, so initSDK is the call expected to come before the banner, interstitial, reward,
 * consent and tracking calls. Listeners passed in here are handed to the singleton, so any state
 * the calls share lives there and not in this class.
 */
package com.hw.hwadssdk;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.util.Base64;
import android.util.Log;
import android.view.View;

import java.security.MessageDigest;
import java.util.Map;

public class HwAdsInterface {

    public HwAdsBannerListener mHwAdsBannerListener;
    public HwAdsInterstitialListener mHwAdsInterstitialListener;
    public HwAdsRewardVideoListener mHwAdsRewardVideoListener;

    public static final String AJHWGuideFinish = "1";
    public static final String AJHWLevel = "2";
    public static final String AJHWVideohigh = "3";
    public static final String AJHWVideolow = "4";
    public static final String AJHWPurchase = "5";

    public static final String SDKVersion = "9.8.69";

    /**
     * Same as the overload below, but passes 0 for config_I2 to preInit.
     */
    public static void initSDK(Context context, String appId, String adjustAppToken, String isFirebase, String isCMP, String isFacebookInterUrl) {
        Log.i("HwAdsInterface ", "initSDK: " + appId);
        HwAdsMain.getInstance().preInit(context, appId, adjustAppToken, isFirebase,0,isCMP,isFacebookInterUrl);
        printFacebookHashCode(context);
    }

    /**
     * Passes config_I2 through unchanged; the hash logging runs only after preInit has returned,
     * and a failure there is logged rather than thrown.
     */
    public static void initSDK(Context context, String appId, String adjustAppToken, String isFirebase, int config_I2, String isCMP, String isFacebookInterUrl) {
        Log.i("HwAdsInterface ", "initSDK: " + appId);
        HwAdsMain.getInstance().preInit(context, appId, adjustAppToken, isFirebase,config_I2,isCMP,isFacebookInterUrl);
        printFacebookHashCode(context);
    }


    /**
     * The banner is shown only when the singleton reports it loaded; otherwise the call does
     * nothing and gives no signal, so callers wanting feedback should check isBannerLoad or a
     * banner listener.
     */
    public static void showBanner() {

        if (HwAdsMain.getInstance().isHwBannerAdLoaded())
            HwAdsMain.getInstance().showBanner();

    }

    /**
     * Unlike showBanner, this forwards with no loaded check.
     */
    public static void hideBanner() {
        HwAdsMain.getInstance().hideBanner();
    }

    public static boolean isBannerLoad() {
        return HwAdsMain.getInstance().isHwBannerAdLoaded();
    }

    public static int getBannerHeightPx() {
        return HwAdsMain.getInstance().getBannerHeightPx();
    }

    public static View getBannerAdView() {
        return HwAdsMain.getInstance().getBannerAdView();
    }


    /**
     * Forwards with no loaded check here, so any guard for an unloaded ad is left to the singleton
     * or to a prior isInterLoad call.
     */
    public static void showInter() {
        HwAdsMain.getInstance().showHwInterAd();
    }

    public static boolean isInterLoad() {
        return HwAdsMain.getInstance().isHwInterAdLoaded();
    }

    /**
     * The placement ID is passed as given; trackRewardButtonClick takes the same kind of ID for
     * the click before the ad is shown.
     */
    public static void showReward(String placementID) {
        HwAdsMain.getInstance().showHwRewardAd(placementID);
    }

    public static boolean isRewardLoad() {
        return HwAdsMain.getInstance().isHwRewardAdLoaded();
    }

    public static void setRemoveAdsStatus(boolean RemoveAds) {
        HwAdsMain.getInstance().setRemoveAdsStatus(RemoveAds);
    }

    /**
     * Listeners are stored through the singleton; this class's own listener fields are not set by
     * any of these setters.
     */
    public static void setHwAdsBannerListener(HwAdsBannerListener hwAdsBannerListener) {
        HwAdsMain.getInstance().setHwAdsBannerListener(hwAdsBannerListener);
    }

    /**
     * Forwards to a singleton method with a different name, setHwAdsInterListener.
     */
    public static void setHwAdsInterstitialListener(HwAdsInterstitialListener hwAdsInterstitialListener) {

        HwAdsMain.getInstance().setHwAdsInterListener(hwAdsInterstitialListener);
    }

    public static void setHwAdsRewardedVideoListener(HwAdsRewardVideoListener hwAdsRewardedVideoListener) {
        HwAdsMain.getInstance().setHwAdsRewardListener(hwAdsRewardedVideoListener);
    }




    public static void hwAdjustAddTa_distinct_id(String distinctId, String anonymousId) {
        HwAdsMain.getInstance().hwAdjustAddTa_distinct_id(distinctId,anonymousId);
    }

    public static void trackRewardButtonClick(String placementID) {
        HwAdsMain.getInstance().trackRewardButtonClick(placementID);
    }

    public static String HwABTestValue() {
        return HwAdsMain.getInstance().HwABTestValue();
    }

    public static String HwFirebaseABTestValue() {
        return HwAdsMain.getInstance().HwFirebaseABTestValue();
    }

    public static void HwAnalyticsUserABTestState(String tag) {
        HwAdsMain.getInstance().HwAnalyticsUserABTestState(tag);
    }

    public static String HwAttributionValue() {
        return HwAdsMain.getInstance().HwAttributionValue();
    }

    public static void setHotfix_version(String Hotfix_version) {
        HwAdsMain.getInstance().setHotfix_version(Hotfix_version);
    }

    public static void setABTestValue(String AbValue) {
        HwAdsMain.getInstance().setABTestValue(AbValue);
    }

    /**
     * Arguments are forwarded in the same order, with amount as the only int.
     */
    public static void HwAnalyticsPurchaseSecondVerify(String tx, String cost, String orderId, String productName, String currency, int amount, String receipt, String HwPurchaseData) {
        HwAdsMain.getInstance().HwAnalyticsPurchaseSecondVerify(tx, cost, orderId, productName, currency, amount,receipt,HwPurchaseData);
    }

    public static void HwAnalyticsUserFBValue(String fbEmail, String fbLoginId) {
        HwAdsMain.getInstance().HwAnalyticsUserFBValue(fbEmail, fbLoginId);
    }

    public static void HwAdjustTrackWithFBValue(String adjustEventToken, String revenue, String currency) {
        HwAdsMain.getInstance().HwAdjustTrackWithFBValue(adjustEventToken, revenue, currency);
    }

    public static void HwSplashSceenAdAnalytic() {
        HwAdsMain.getInstance().HwSplashSceenAdAnalytic();
    }

    public static void HwAnalyticsUserNew(String eventName, String adjustToken, String revenue, String currency) {
        HwAdsMain.getInstance().HwAnalyticsUserNew(eventName, adjustToken, revenue, currency);
    }

    public static void UMPDebugSetting(String device_id) {
        HwAdsMain.getInstance().UMPDebugSetting(device_id);
    }

    public static void requestCMP() {
        HwAdsMain.getInstance().requestCMP();
    }

    public static boolean isPrivacySettingsButtonEnabled() {
        return HwAdsMain.getInstance().isPrivacySettingsButtonEnabled();
    }

    public static void presentCMPForm() {
        HwAdsMain.getInstance().presentCMPForm();
    }

    /**
     * Forwards to the singleton's HwPostEvent, so the event name and one sub-key and value pair go
     * there unchanged.
     */
    public static void HwFacebookAnalytic(String Name, String subName, String subValue) {
        HwAdsMain.getInstance().HwPostEvent(Name, subName, subValue);
    }

    public static void trackAppLovinEvent(String eventName, Map<String, Object> eventData) {
        HwAdsMain.getInstance().trackAppLovinEvent(eventName, eventData);
    }

    public static void processAppLovinDeepLink(Intent intent) {
        HwAdsMain.getInstance().processAppLovinDeepLink(intent);
    }

    public static boolean isFacebookInter() {
        return HwAdsMain.getInstance().isFacebookInter();
    }

    /**
     * Logs one line per signing certificate, holding the Base64 text of that certificate's SHA
     * digest; the result only reaches the log and nothing is returned.
     */
    private static void printFacebookHashCode(Context context) {
        try {
            // The GET_SIGNATURES flag is what fills info.signatures; without it the loop below
            // would have no certificates to hash.
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
            for (Signature signature : info.signatures) {
                // A fresh digest per certificate keeps each logged hash independent of the others.
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                // Base64.DEFAULT wraps lines and ends the text with a newline, so the logged value
                // carries a trailing line break.
                Log.i("facebook HashCode: ", Base64.encodeToString(md.digest(), Base64.DEFAULT));
            }
        } catch (Exception e) {
            Log.e("HwAdsInterface", "printFacebookHashCode: ", e);
            e.printStackTrace();
        }
    }
}
