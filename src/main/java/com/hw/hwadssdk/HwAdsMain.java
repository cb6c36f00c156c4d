/*
 * Starts the SDK and answers the app's ad, analytics and consent calls through one shared
 * instance. preInit must come first. It keeps the context, creates the analytics manager and
 * copies the bundled settings into preferences. It then starts Adjust, the optional consent
 * request and AppLovin, and builds the rewarded pool, the interstitial pool and the banner from
 * those stored settings. The pools report to the listener fields here and read their settings
 * through the getters. Most other calls use the analytics manager, context or activity that
 * preInit set.
 */
package com.hw.hwadssdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustConfig;
import com.adjust.sdk.AdjustEvent;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdViewAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxAdView;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.ump.ConsentDebugSettings;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Core of the SDK behind HwAdsInterface: starts Adjust, AppLovin and the two ad pools from the
 * settings file, owns the banner, the listeners and consent, and sends the analytics calls on to
 * HwAnalyticsManager, Adjust, Firebase or AppLovin.
 */
public class HwAdsMain {
    private static final String TAG = "HwAdsMain";
    /**
     * Asset that loadSettings reads. Its top level must be a JSON object, whose keys become the
     * preference keys that getSetting reads.
     */
    private static final String SETTINGS_FILE = "hwsdk_settings.json";
    /**
     * Lazily created by getInstance. The constructor stays open, so other instances can exist
     * beside it.
     */
    private static HwAdsMain instance;

    /**
     * Only set when preInit gets an Activity. Without it the banner is never attached and
     * showBanner and hideBanner do nothing.
     */
    public Activity mActivity;
    public HwAnalyticsManager analyticsManager;
    public HwAdsInterstitialListener mInterListener;
    public HwAdsRewardVideoListener mRewardListener;
    public HwAdsBannerListener mBannerListener;
    /** Set when a rewarded ad is displayed; the first of reward or close sends the close callback. */
    public boolean needSendReawardCallBack = false;
    /**
     * Read and cleared by postRewardCloseCallBack, which sends onRewardedVideoCompleted only while
     * it is true.
     */
    public boolean isRewardWatchSuccess = false;
    /**
     * Refreshed each time isHwRewardAdLoaded runs and cleared when a rewarded ad closes.
     */
    public boolean isRewardLoaded = false;

    private Context mContext;
    /**
     * Holds the last preInit argument. isFacebookInter is true only for the exact text "yes".
     */
    private String isFacebookInterUrl = "";
    private HwAdvancedRewardAdManager rewardAdManager;
    private HwAdvancedInterstitialAdManager interstitialAdManager;
    private MaxAdView bannerAdView;
    private boolean isBannerLoaded = false;
    private ConsentDebugSettings consentDebugSettings;
    private ConsentInformation consentInformation;
    /**
     * Wall-clock milliseconds of the last setLastShowAdTime call; 0 until then.
     */
    private long lastShowAdTime = 0;

    /**
     * synchronized so that two threads calling at once can't each create an instance.
     */
    public static synchronized HwAdsMain getInstance() {
        if (instance == null) {
            instance = new HwAdsMain();
        }
        return instance;
    }

    /**
     * isFirebase "yes" turns Firebase on and isCMP "yes" requests consent. appId is only logged
     * and config_I2 is not read.
     */
    public void preInit(Context context, String appId, String adjustAppToken, String isFirebase, int config_I2, String isCMP, String isFacebookInterUrl) {
        Log.i(TAG, "preInit: " + appId);
        // Kept before loadSettings, which opens the asset through mContext. getBannerHeightPx, the
        // UMP calls and AppLovin events use it later too.
        mContext = context;
        if (context instanceof Activity) {
            mActivity = (Activity) context;
        }
        // The analytics manager must exist before loadSettings and every getSetting call, since
        // settings are stored and read through its preferences.
        analyticsManager = new HwAnalyticsManager(context, "");
        analyticsManager.setFirebaseStatus(isFirebase);
        // Runs before the pools and banner are built, so their ad unit ids and tiers come from
        // this launch's file. If the read fails, they use what earlier launches stored, or the
        // defaults.
        loadSettings();

        Adjust.initSdk(new AdjustConfig(context, adjustAppToken, AdjustConfig.ENVIRONMENT_PRODUCTION));
        // Both Adjust lookups answer through callbacks, so adid and attribution reach preferences
        // some time after preInit returns. Until then HwAttributionValue gives what an earlier
        // launch stored, or "".
        Adjust.getAdid(adid -> {
            if (adid != null) {
                analyticsManager.putStringToPrefs("adid", adid);
            }
        });
        Adjust.getAttribution(attribution -> analyticsManager.putStringToPrefs("attribution", attribution.network));

        // The match is exact and case-sensitive; any other value, null included, skips consent
        // here.
        if ("yes".equals(isCMP)) {
            requestCMP();
        }
        this.isFacebookInterUrl = isFacebookInterUrl;

        AppLovinSdk.initializeSdk(context);
        // Each pool gets its fallback unit and tiers from settings, and parsePriceTiers hands it
        // an empty list for an empty or broken setting. initializeAdRequest runs only after the
        // tiers (and, for rewards, the catfish unit) are set.
        rewardAdManager = new HwAdvancedRewardAdManager(this, context, getSetting("rewardFallbackAdUnitId", ""));
        rewardAdManager.setPriceTiers(parsePriceTiers(getSetting("rewardPriceTiers", "")));
        rewardAdManager.admobCatfishAdUnitId = getSetting("admobCatfishAdUnitId", "");
        rewardAdManager.initializeAdRequest();
        interstitialAdManager = new HwAdvancedInterstitialAdManager(this, context, getSetting("interFallbackAdUnitId", ""));
        interstitialAdManager.setPriceTiers(parsePriceTiers(getSetting("interPriceTiers", "")));
        interstitialAdManager.initializeAdRequest();
        // Built last, after AppLovin starts. Its ad unit id also comes from the loaded settings.
        createBanner(context);
    }

    /**
     * Copies each entry of the settings file into the "HwSDK" preferences, arrays and objects as
     * their JSON text. A missing or broken file is reported and the stored values stay.
     */
    private void loadSettings() {
        // try-with-resources closes the stream whether the read succeeds or fails. A missing asset
        // throws from open and lands in the catch.
        try (InputStream in = mContext.getAssets().open(SETTINGS_FILE)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Copies in 4096-byte chunks until read returns -1, so the whole file is in memory
            // before parsing.
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            // The file must be one JSON object. A top-level array or bad syntax throws here,
            // before anything is stored.
            JSONObject settings = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            for (Iterator<String> keys = settings.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Each value is stored as its toString text, so the number 0.5 becomes "0.5" and
                // an array or object becomes its JSON text. That text is what parsePriceTiers and
                // getAdRetryFrequency parse later. Keys absent from the file are not touched here.
                analyticsManager.putStringToPrefs(key, settings.get(key).toString());
            }
        } catch (Exception e) {
            // Any failure, from open through parsing or a store mid-loop, is logged and sent as a
            // service error of type "settings". The loop stops at the failure, so earlier entries
            // were already passed on.
            Log.e(TAG, "loadSettings failed: " + e);
            analyticsManager.trackServiceError(String.valueOf(e), "", "settings");
        }
    }

    /**
     * Every setting is read from preferences, so values written by loadSettings, by tests or by
     * earlier launches look the same. defaultValue is handed to the read for an absent key.
     */
    private String getSetting(String key, String defaultValue) {
        return analyticsManager.getStringFromPrefs(key, defaultValue);
    }

    /**
     * Reads tiers in the format of parseSupplementLevels: an array of {ad_unit_id, min_price, tier}.
     */
    private List<PriceTier> parsePriceTiers(String json) {
        List<PriceTier> tiers = new ArrayList<>();
        // Each entry needs ad_unit_id, min_price and tier. The first bad entry throws, as does
        // text that isn't an array (such as the empty default), and the tiers added before it are
        // returned. For example, a good entry followed by {"ad_unit_id":"X"} yields one tier.
        try {
            JSONArray array = new JSONArray(json);
            for (int i = 0; i < array.length(); i++) {
                JSONObject tier = array.getJSONObject(i);
                tiers.add(new PriceTier(tier.getString("ad_unit_id"), tier.getDouble("min_price"), tier.getInt("tier")));
            }
        } catch (Exception e) {
            Log.e(TAG, "parsePriceTiers failed: " + e);
        }
        return tiers;
    }

    // ========== Settings read by the pools ==========

    public String getSupplementLevels() {
        return getSetting("supplementLevels", "");
    }

    public String getLowValueThreshold() {
        return getSetting("lowValueThreshold", "0.001");
    }

    public String getInterLowValueThreshold() {
        return getSetting("interLowValueThreshold", "0.001");
    }

    public String getReserveSecondHighest() {
        return getSetting("reserveSecondHighest", "0.01");
    }

    public String getFallbackDiscardRatio() {
        return getSetting("fallbackDiscardRatio", "");
    }

    /**
     * The setting maps ad unit id to retry count. A missing id, a non-numeric value or the "{}"
     * default gives 6 through optInt, and JSON that doesn't parse gives 6 through the catch. No
     * bounds are applied here.
     */
    public int getAdRetryFrequency(String adUnitId) {
        try {
            return new JSONObject(getSetting("adRetryFrequency", "{}")).optInt(adUnitId, 6);
        } catch (Exception e) {
            Log.e(TAG, "getAdRetryFrequency failed: " + e);
            return 6;
        }
    }

    public String getFirebaseABValue() {
        return getSetting("firebaseABValue", "a");
    }

    /**
     * Same value as getFirebaseABValue, which is "a" when unset.
     */
    public String HwFirebaseABTestValue() {
        return getFirebaseABValue();
    }

    // ========== Rewarded ads ==========

    public void setHwAdsRewardListener(HwAdsRewardVideoListener listener) {
        mRewardListener = listener;
    }

    public boolean isHwRewardAdLoaded() {
        // As a side effect, the public isRewardLoaded flag is refreshed to this answer. It is
        // false when preInit hasn't built the pool.
        isRewardLoaded = rewardAdManager != null && rewardAdManager.isAnyRewardAdLoaded();
        return isRewardLoaded;
    }

    public void showHwRewardAd(String placementID) {
        // A missing pool and a pool that shows nothing both report onRewardedVideoPlaybackError,
        // so the app hears back either way.
        if (rewardAdManager == null || !rewardAdManager.showBestRewardAd(placementID)) {
            Log.w(TAG, "showHwRewardAd: no rewarded ad could be shown");
            if (mRewardListener != null) {
                mRewardListener.onRewardedVideoPlaybackError();
            }
        }
    }

    /**
     * Sends the one close callback of a displayed rewarded ad: completed first when the reward was
     * earned, then closed.
     */
    public void postRewardCloseCallBack(MaxAd ad) {
        // The ad argument is not read, so null is accepted.
        isRewardLoaded = false;
        if (mRewardListener != null) {
            // Completed comes before closed, and only when the reward was earned. With no listener
            // nothing is sent, but the flags still reset.
            if (isRewardWatchSuccess) {
                mRewardListener.onRewardedVideoCompleted();
            }
            mRewardListener.onRewardedVideoClosed();
        }
        // Cleared after sending, so the next rewarded ad doesn't inherit an earned reward.
        isRewardWatchSuccess = false;
    }

    public void setLastShowAdTime() {
        lastShowAdTime = System.currentTimeMillis();
    }

    // ========== Interstitial ads ==========

    public void setHwAdsInterListener(HwAdsInterstitialListener listener) {
        mInterListener = listener;
    }

    public void showHwInterAd() {
        if (interstitialAdManager != null) {
            // The placement is fixed to "Inter". Without a pool the call does nothing and no
            // listener hears of it.
            interstitialAdManager.showBestInterstitialAd("Inter");
        }
    }

    public boolean isHwInterAdLoaded() {
        return interstitialAdManager != null && interstitialAdManager.isAnyInterstitialAdLoaded();
    }

    public void setRemoveAdsStatus(boolean hasRemoveAds) {
        if (rewardAdManager != null) {
            rewardAdManager.setRemoveAdsStatus(hasRemoveAds);
        }
        if (interstitialAdManager != null) {
            interstitialAdManager.setRemoveAdsStatus(hasRemoveAds);
        }
        // Turning ads off hides the banner, but turning them back on doesn't show it again;
        // showBanner must be called for that.
        if (hasRemoveAds) {
            hideBanner();
        }
    }

    // ========== Banner ==========

    /** The banner sits at the bottom of the activity's content, hidden until showBanner. */
    private void createBanner(Context context) {
        bannerAdView = new MaxAdView(getSetting("bannerAdUnitId", ""), context);
        bannerAdView.setListener(new MaxAdViewAdListener() {
            public void onAdLoaded(MaxAd ad) {
                // Stays true once a banner has loaded; a later load failure doesn't clear it.
                isBannerLoaded = true;
                if (mBannerListener != null) mBannerListener.onBannerLoaded();
            }

            // No retry is started here; the listener only hears onBannerFailed.
            public void onAdLoadFailed(String adUnitId, MaxError error) {
                Log.e(TAG, "banner load failed: " + error.getMessage());
                if (mBannerListener != null) mBannerListener.onBannerFailed();
            }

            public void onAdClicked(MaxAd ad) {
                if (mBannerListener != null) mBannerListener.onBannerClicked();
            }

            public void onAdDisplayed(MaxAd ad) {
            }

            public void onAdHidden(MaxAd ad) {
            }

            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
            }
        });
        // The app listener hears every paid revenue. The analytics calls below run only when the
        // ad names its network, so a null or empty network name stops after the listener.
        bannerAdView.setRevenueListener(ad -> {
            if (mBannerListener != null) mBannerListener.onAdRevenuePaid(ad.getRevenue());
            if (ad.getNetworkName() == null || ad.getNetworkName().isEmpty()) {
                return;
            }
            analyticsManager.trackAdRevenue(ad.getCreativeId(), "AppLovin", "Banner", ad.getNetworkName(), ad.getRevenue(), ad.getAdUnitId());
            analyticsManager.postAdjustEventMax(ad);
            analyticsManager.postFirebaseAdEvent(ad);
        });
        // Hidden until showBanner, while loadAd below still loads it in the background.
        bannerAdView.setVisibility(View.GONE);
        // Attached only with an Activity, at the bottom of its content frame, full width and
        // getBannerHeightPx tall. Without an Activity the view is created and loaded but never
        // placed.
        if (mActivity != null) {
            ViewGroup content = mActivity.findViewById(android.R.id.content);
            content.addView(bannerAdView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, getBannerHeightPx(), Gravity.BOTTOM));
        }
        bannerAdView.loadAd();
    }

    public void setHwAdsBannerListener(HwAdsBannerListener listener) {
        mBannerListener = listener;
    }

    public boolean isHwBannerAdLoaded() {
        return isBannerLoaded;
    }

    public void showBanner() {
        setBannerVisibility(View.VISIBLE);
    }

    public void hideBanner() {
        setBannerVisibility(View.GONE);
    }

    private void setBannerVisibility(int visibility) {
        if (bannerAdView != null && mActivity != null) {
            // Posted to the UI thread because visibility may only change there and callers may be
            // on any thread. The change lands later, not before this returns.
            mActivity.runOnUiThread(() -> bannerAdView.setVisibility(visibility));
        }
    }

    /** 50 dp, the height of a standard banner. */
    public int getBannerHeightPx() {
        // For example, density 2.75 gives 137.5, which rounds to 138 pixels.
        return Math.round(50 * mContext.getResources().getDisplayMetrics().density);
    }

    public View getBannerAdView() {
        return bannerAdView;
    }

    // ========== Analytics ==========

    public void HwAnalyticsUserABTestState(String tag) {
        analyticsManager.putStringToPrefs("abTestState", tag);
    }

    public void setABTestValue(String value) {
        analyticsManager.putStringToPrefs("externalABTestValue", value);
    }

    public void setHotfix_version(String value) {
        analyticsManager.putStringToPrefs("hotfix_version", value);
    }

    public void HwAnalyticsUserFBValue(String fbEmail, String fbLoginId) {
        analyticsManager.putStringToPrefs("fbEmail", fbEmail);
        analyticsManager.putStringToPrefs("fb_login_id", fbLoginId);
    }

    public String HwABTestValue() {
        return analyticsManager.getABTestValue();
    }

    public String HwAttributionValue() {
        return getSetting("attribution", "");
    }

    /**
     * Takes EventAdjust's arguments: a purchase of amount productName for cost in currency, with
     * its order id, receipt and, when verified, the purchase data.
     */
    public void HwAnalyticsPurchaseSecondVerify(String tx, String cost, String orderId, String productName, String currency, int amount, String receipt, String purchaseData) {
        // Example: tx=T1&orderId=O1&productName=coins&price=0.99&currency=USD&quantity=1.
        String logEvent = "tx=" + tx + "&orderId=" + orderId + "&productName=" + productName
                + "&price=" + cost + "&currency=" + currency + "&quantity=" + amount;
        analyticsManager.trackPurchase(cost, currency, 0);
        // A non-empty purchaseData takes the verified lifetime-value path, and null or empty takes
        // the unverified one. Both get the same logEvent text.
        if (purchaseData != null && !purchaseData.isEmpty()) {
            analyticsManager.trackLTVPurchase(cost, logEvent, 0);
        } else {
            analyticsManager.trackPurchaseLTVNoVerify(logEvent);
        }
        analyticsManager.postFirebasePurchase(productName, tx, cost, currency, orderId);
    }

    public void HwAdjustTrackWithFBValue(String adjustEventToken, String revenue, String currency) {
        AdjustEvent event = new AdjustEvent(adjustEventToken);
        setRevenueIfNumber(event, revenue, currency);
        analyticsManager.addFacebookParameters(event);
        Adjust.trackEvent(event);
    }

    public void HwAnalyticsUserNew(String eventName, String adjustToken, String revenue, String currency) {
        AdjustEvent event = new AdjustEvent(adjustToken);
        event.addCallbackParameter("eventName", eventName);
        setRevenueIfNumber(event, revenue, currency);
        Adjust.trackEvent(event);
    }

    /**
     * Revenue is optional. parseDouble throws NullPointerException for null and
     * NumberFormatException for text such as "" or "free"; either way the event goes out without
     * revenue.
     */
    private void setRevenueIfNumber(AdjustEvent event, String revenue, String currency) {
        try {
            event.setRevenue(Double.parseDouble(revenue), currency);
        } catch (NumberFormatException | NullPointerException e) {
            Log.i(TAG, "no revenue: " + revenue);
        }
    }

    public void HwSplashSceenAdAnalytic() {
        analyticsManager.postAdjustAdRecordEvent("adType=splashAd");
    }

    public void trackRewardButtonClick(String placementID) {
        analyticsManager.postAdjustAdRecordEvent("adType=rewardButtonClick&placement=" + placementID);
    }

    public void HwPostEvent(String name, String subName, String subValue) {
        // Sends nothing while the manager has no Firebase instance. Each event carries one
        // parameter name and value.
        if (analyticsManager.firebaseAnalytics != null) {
            Bundle params = new Bundle();
            params.putString(subName, subValue);
            analyticsManager.firebaseAnalytics.logEvent(name, params);
        }
    }

    public void hwAdjustAddTa_distinct_id(String distinctId, String anonymousId) {
        Adjust.addGlobalCallbackParameter("ta_distinct_id", distinctId);
        Adjust.addGlobalCallbackParameter("ta_anonymous_id", anonymousId);
    }

    public void trackAppLovinEvent(String eventName, Map<String, Object> eventData) {
        // A null eventData is replaced by an empty map.
        AppLovinSdk.getInstance(mContext).getEventService()
                .trackEvent(eventName, eventData == null ? new HashMap<String, Object>() : eventData);
    }

    public void processAppLovinDeepLink(Intent intent) {
        // An intent with no data sends the text "null" as uri, from String.valueOf.
        trackAppLovinEvent("deep_link", Collections.singletonMap("uri", String.valueOf(intent.getData())));
    }

    public boolean isFacebookInter() {
        return "yes".equals(isFacebookInterUrl);
    }

    // ========== Consent (UMP) ==========

    /** Keeps EEA debug settings for this test device for the next requestCMP. */
    public void UMPDebugSetting(String deviceId) {
        consentDebugSettings = new ConsentDebugSettings.Builder(mContext)
                .setDebugGeography(ConsentDebugSettings.DebugGeography.DEBUG_GEOGRAPHY_EEA)
                .addTestDeviceHashedId(deviceId)
                .build();
    }

    public void requestCMP() {
        ConsentRequestParameters.Builder builder = new ConsentRequestParameters.Builder();
        // Uses debug settings only if UMPDebugSetting ran earlier. preInit's own call comes before
        // the app can set them, so debug geography needs a second requestCMP.
        if (consentDebugSettings != null) {
            builder.setConsentDebugSettings(consentDebugSettings);
        }
        consentInformation = UserMessagingPlatform.getConsentInformation(mContext);
        // The form is loaded and shown only after the consent info update succeeds. Errors from
        // either step are only logged.
        consentInformation.requestConsentInfoUpdate(mActivity, builder.build(),
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(mActivity,
                        formError -> Log.i(TAG, "consent form done: " + (formError == null ? "ok" : formError.getMessage()))),
                requestError -> Log.e(TAG, "consent update failed: " + requestError.getMessage()));
    }

    public boolean isPrivacySettingsButtonEnabled() {
        // False until requestCMP has run, since consentInformation stays null before then.
        return consentInformation != null && consentInformation.getPrivacyOptionsRequirementStatus()
                == ConsentInformation.PrivacyOptionsRequirementStatus.REQUIRED;
    }

    public void presentCMPForm() {
        // Errors are only logged; no callback reaches the app.
        UserMessagingPlatform.showPrivacyOptionsForm(mActivity,
                formError -> Log.i(TAG, "privacy options form done: " + (formError == null ? "ok" : formError.getMessage())));
    }
}
