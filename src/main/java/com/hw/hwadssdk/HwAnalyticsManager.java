/*
 * Records ad and in-app purchase revenue and forwards it to Adjust and Firebase Analytics, keeping
 * running totals and lists of already-fired thresholds in a private SharedPreferences file named
 * "HwSDK". AppLovin MAX revenue goes through postAdjustEventMax, which adds to totalRevenue,
 * checks the ad-only and combined lifetime thresholds, and reports scaled revenue to Adjust.
 * postFirebaseAdEvent separately logs impression events and feeds per-threshold tROAS caches.
 * Purchases go through trackPurchase, which scales the order value by configurable ratios, reports
 * it, and adds it to totalIapRevenue. Event tokens, ratios, threshold maps and A/B test parameters
 * are read from preferences written elsewhere, so a missing key usually means the event is skipped
 * or a default is used.
 */
package com.hw.hwadssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.os.Bundle;
import android.provider.Settings;
import android.util.Log;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustAdRevenue;
import com.adjust.sdk.AdjustEvent;
import com.applovin.mediation.MaxAd;
import com.applovin.sdk.AppLovinSdk;
import com.google.android.gms.ads.AdValue;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Iterator;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 统计功能管理器
 * 功能：
 * 1. 处理广告收入统计
 * 2. 处理内购统计
 * 3. 处理LTV统计
 * 4. 集成Firebase统计
 * 5. 集成Adjust归因
 * 6. AB测试支持
 */
public class HwAnalyticsManager {
    public Context mContext;
    /**
     * Stays null when the constructor gets a null Context or opening the file throws; every prefs
     * helper then returns its default or writes nothing.
     */
    public SharedPreferences pref;
    public FirebaseAnalytics firebaseAnalytics;
    /**
     * setFirebaseStatus matches "yes" ignoring case when it creates the instance, but the Firebase
     * post methods compare it with case-sensitive equals.
     */
    public String isFirebase = "no";
    public String gbId;
    
    /**
     * A null context is accepted; the object still works, but every preference read yields its
     * default and version lookups yield 0 and "".
     */
    public HwAnalyticsManager(Context context, String gpsAdId) {
        this.mContext = context;
        this.gbId = gpsAdId;
        
        // 初始化SharedPreferences
        if (context != null) {
            // A failure here is only logged, leaving pref null rather than failing construction.
            try {
                pref = context.getSharedPreferences("HwSDK", Context.MODE_PRIVATE);
            } catch (Exception e) {
                Log.e("HwAdsMain", "初始化SharedPreferences失败: " + e.getMessage());
            }
        }
    }
    
    /**
     * 设置Firebase状态
     */
    public void setFirebaseStatus(String status) {
        // The status is stored even if the Firebase instance cannot be created. The instance is
        // created at most once; later "yes" calls keep the existing one.
        this.isFirebase = status;
        
        // 初始化Firebase
        if ("yes".equalsIgnoreCase(status) && mContext != null && firebaseAnalytics == null) {
            try {
                firebaseAnalytics = FirebaseAnalytics.getInstance(mContext);
            } catch (Exception e) {
                Log.e("HwAdsMain", "初始化Firebase失败: " + e.getMessage());
            }
        }
    }
    
    /**
     * 从SharedPreferences获取String值
     */
    public final String getStringFromPrefs(String key, String defaultValue) {
        // Falls back to the default both when pref is null and when the read throws, for example a
        // ClassCastException because the key holds a non-string value.
        try {
            return pref != null ? pref.getString(key, defaultValue) : defaultValue;
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取配置失败: " + key + ", " + e.getMessage());
            return defaultValue;
        }
    }
    
    /**
     * 从SharedPreferences获取Float值
     */
    public final float getFloatFromPrefs(String key, float defaultValue) {
        // Same fallback rules as getStringFromPrefs, applied to float values.
        try {
            return pref != null ? pref.getFloat(key, defaultValue) : defaultValue;
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取配置失败: " + key + ", " + e.getMessage());
            return defaultValue;
        }
    }
    
    /**
     * 保存String到SharedPreferences
     */
    public final void putStringToPrefs(String key, String value) {
        try {
            if (pref != null) {
                // apply() commits in the background, so a read right after sees the new value in
                // memory, but the disk write may not be finished yet.
                pref.edit().putString(key, value).apply();
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "保存配置失败: " + key + ", " + e.getMessage());
        }
    }
    
    /**
     * 保存Float到SharedPreferences
     */
    public final void putFloatToPrefs(String key, float value) {
        try {
            if (pref != null) {
                // The running totals and tROAS caches are all stored through this float writer, so
                // they keep only float precision.
                pref.edit().putFloat(key, value).apply();
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "保存配置失败: " + key + ", " + e.getMessage());
        }
    }
    
    // ========== 广告收入统计 ==========
    
    /**
     * 广告收入统计
     * @param afID 创建ID，为空时随机生成
     * @param adPlatform 广告平台
     * @param adType 广告类型
     * @param adSource 广告来源
     * @param adRevenue 广告收入
     * @param adUnitId 广告单元ID
     */
    public void trackAdRevenue(String afID, String adPlatform, String adType, String adSource, double adRevenue, String adUnitId) {
        try {
            // Builds an &-joined key=value payload and hands it to hwAdjustLTVRevenueEvent, which
            // appends version and A/B fields before sending.
            long currentTime = System.currentTimeMillis();
            // A null or blank afID gets a 6-character id drawn from lowercase letters and digits.
            String createID = (afID == null || afID.trim().isEmpty()) ? getRandomString(6) : afID;

            // Revenue is written with exactly six decimals, for example 0.25 becomes "0.250000".
            String logEvent = "adPlatform=" + adPlatform + 
                "&adtype=" + adType + 
                "&adSource=" + adSource + 
                "&adRevenue=" + getMaxLengthValue(adRevenue) + 
                "&currentTime=" + currentTime + 
                "&createID=" + createID + 
                "&adUnitId=" + adUnitId;
            
            hwAdjustLTVRevenueEvent(logEvent);
        } catch (Exception e) {
            Log.e("HwAdsMain", "广告收入统计失败: " + e.getMessage());
        }
    }
    
    /**
     * 发送LTV广告收入事件到Adjust
     */
    public final void hwAdjustLTVRevenueEvent(String logEvent) {
        try {
            // 设置用户标识符
            String adid = getStringFromPrefs("adid", "");
            // The stored adid is applied as the AppLovin user identifier only when it is longer
            // than 5 characters. This runs before the token check, so it happens even when no
            // event is sent.
            if (adid != null && adid.length() > 5) {
                Log.i("HwAdsMain", "HwAdjustLTVRevenueEvent: " + adid);
                AppLovinSdk.getInstance(mContext).getSettings().setUserIdentifier(adid);
            }

            String hwImportantToken = getStringFromPrefs("hwImportantToken", "");
            // Without the hwImportantToken event token, nothing is sent to Adjust.
            if (hwImportantToken.isEmpty()) {
                Log.w("HwAdsMain", "hwImportantToken为空");
                return;
            }
            
            // 获取AB测试值
            String abState = getStringFromPrefs("abTestState", "yes");
            String abParams = getStringFromPrefs("abTestParams", "");
            // A/B values are collected only when abTestState is "yes" in any case, which is the
            // default, and abTestParams is non-empty. A non-empty externalABTestValue then
            // replaces the result either way.
            String abTestValue = ("yes".equalsIgnoreCase(abState) && !abParams.isEmpty()) ? getABTestValue() : "";
            
            // 使用外部传入的AB测试值覆盖
            String externalABTestValue = getStringFromPrefs("externalABTestValue", "");
            if (externalABTestValue != null && !externalABTestValue.isEmpty()) {
                abTestValue = externalABTestValue;
            }

            // 获取热修复版本号
            String hotfixVersion = getStringFromPrefs("hotfix_version", "");
            
            AdjustEvent event = new AdjustEvent(hwImportantToken);
            String logEvent2 = null;
            
            if (hotfixVersion != null && !hotfixVersion.isEmpty()) {
                logEvent2 = logEvent + "&sdkVersion=" + HwAdsInterface.SDKVersion 
                    + "&appVersionCode=" + getVersionCode() 
                    + "&appVersionName=" + getVersionName() + "." + hotfixVersion 
                    + "&abTest=" + abTestValue;
            } else {
                logEvent2 = logEvent + "&sdkVersion=" + HwAdsInterface.SDKVersion 
                    + "&appVersionCode=" + getVersionCode() 
                    + "&appVersionName=" + getVersionName() 
                    + "&abTest=" + abTestValue;
            }
            // The whole payload travels as one callback parameter rather than as separate fields.
            event.addCallbackParameter("HwV1LTVRevenue", logEvent2);
            Adjust.trackEvent(event);
        } catch (Exception e) {
            Log.e("HwAdsMain", "Adjust LTV收入事件失败: " + e.getMessage());
        }
    }

    /**
     * 发送广告记录事件到Adjust
     */
    public void postAdjustAdRecordEvent(String logEvent) {
        // Unlike the other senders, this method has no try/catch, so exceptions from the lookups
        // or from Adjust reach the caller.
        Log.i("HwAdsMain", "postAdjustAdRecordEvent: " + logEvent);
        
        // 获取AB测试值
        String abState = getStringFromPrefs("abTestState", "yes");
        String abParams = getStringFromPrefs("abTestParams", "");
        String abTestValue = ("yes".equalsIgnoreCase(abState) && !abParams.isEmpty()) ? getABTestValue() : "";
        
        // 使用外部传入的AB测试值覆盖
        String externalABTestValue = getStringFromPrefs("externalABTestValue", "");
        if (externalABTestValue != null && !externalABTestValue.isEmpty()) {
            abTestValue = externalABTestValue;
        }
        
        // 获取设备ID
        String androidId = getAndroidId(mContext);

        // Same A/B and version fields as the LTV revenue event, plus the device's Android ID.
        String logEvent2 = logEvent + 
            "&sdkVersion=" + HwAdsInterface.SDKVersion + 
            "&appVersionCode=" + getVersionCode() + 
            "&appVersionName=" + getVersionName() + 
            "&abTest=" + abTestValue + 
            "&androidId=" + androidId;
        
        // The token is used as read, with no empty check before constructing the event.
        String hwAdRecordToken = getStringFromPrefs("hwAdRecordToken", "");
        AdjustEvent event = new AdjustEvent(hwAdRecordToken);
        event.addCallbackParameter("HwAdRecord", logEvent2);
        Adjust.trackEvent(event);
    }

    /**
     * 获取Android ID
     */
    public static String getAndroidId(Context context) {
        String androidId = "";
        try {
            // Any exception, such as a null context, is printed and the method returns "".
            androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return androidId;
    }
    
    // ========== 内购统计 ==========
    
    /**
     * 内购统计
     * @param orderValue 订单金额（返点前）
     * @param purchaseCurrency 货币类型
     * @param productType 商品类型（1=订阅）
     */
    public void trackPurchase(String orderValue, String purchaseCurrency, int productType) {
        try {
            // Adjust purchase reporting is on unless isAdjustPurchase is set to something other
            // than "1".
            String isAdj = getStringFromPrefs("isAdjustPurchase", "1");
            if (!"1".equals(isAdj)) {
                Log.i("HwAdsMain", "Adjust内购统计已关闭");
                return;
            }

            String hwPurchaseToken = getStringFromPrefs("hwPurchaseToken", "");
            if (hwPurchaseToken.isEmpty()) {
                Log.w("HwAdsMain", "hwPurchaseToken为空");
                return;
            }

            // 计算返点后金额和收入
            double temp = 0;
            // An unparseable order value is only logged and leaves temp at 0, so the event is
            // still sent with zero revenue.
            try {
                temp = Double.parseDouble(orderValue);
            } catch (NumberFormatException e) {
                Log.e("HwAdsMain", "金额格式错误: " + orderValue);
            }

            // The ratio strings are parsed without a local catch; a non-numeric stored value
            // throws into the outer catch and drops the whole event.
            double purchaseRatio = Double.parseDouble(getStringFromPrefs("purchaseRatio", "0.65"));
            if (productType == 1) {
                purchaseRatio = Double.parseDouble(getStringFromPrefs("purchaseSubscribeRatio", "0.85"));
            }
            // For example, orderValue "10" gives 10 × 0.65 = 6.5 for productType 0, and 10 × 0.85
            // = 8.5 for a subscription (productType 1), with the default ratios.
            double realRevenue = temp * purchaseRatio;

            // 应用调节比例并发送LTV收入
            double adjustPurchaseLTV = realRevenue * Double.parseDouble(getStringFromPrefs("purchaseLTVBack", "1"));

            // 发送Adjust内购事件
            AdjustEvent adjustEvent = new AdjustEvent(hwPurchaseToken);
            // The callback parameter carries the raw order string, while the event revenue carries
            // the ratio- and purchaseLTVBack-scaled amount.
            adjustEvent.addCallbackParameter("HWPurchase", orderValue);
            adjustEvent.setRevenue(adjustPurchaseLTV, purchaseCurrency);

            // 添加Facebook参数
            addFacebookParameters(adjustEvent);
            // The lifetime total below is updated only after a successful send; an exception from
            // Adjust skips both the total and the threshold check.
            Adjust.trackEvent(adjustEvent);
            
            // 累加内购总收入
            addIapRevenue(adjustPurchaseLTV);

            // 检查综合LTV
            checkCombinedLifetimeRevenue();
        } catch (Exception e) {
            Log.e("HwAdsMain", "内购统计失败: " + e.getMessage());
        }
    }

    /**
     * LTV内购统计
     */
    public void trackLTVPurchase(String orderValue, String logEvent, int productType) {
        try {
            // This path has no isAdjustPurchase gate; only the hwImportantToken token decides
            // whether it sends.
            String hwImportantToken = getStringFromPrefs("hwImportantToken", "");
            if (hwImportantToken.isEmpty()) {
                Log.w("HwAdsMain", "hwImportantToken为空");
                return;
            }

            // 计算返点后金额
            double temp = 0;
            try {
                temp = Double.parseDouble(orderValue);
            } catch (NumberFormatException e) {
                Log.e("HwAdsMain", "金额格式错误: " + orderValue);
            }
            
            double purchaseRatio = Double.parseDouble(getStringFromPrefs("purchaseRatio", "0.65"));
            if (productType == 1) {
                purchaseRatio = Double.parseDouble(getStringFromPrefs("purchaseSubscribeRatio", "0.85"));
            }
            // The same ratio rules as trackPurchase, but without the purchaseLTVBack factor.
            double realRevenue = temp * purchaseRatio;

            // Appended as Java's double text, for example "&money=6.5" for an order of "10" with
            // the default ratio.
            logEvent += "&money=" + realRevenue;
            
            // 获取AB测试值
            String abState = getStringFromPrefs("abTestState", "yes");
            String abParams = getStringFromPrefs("abTestParams", "");
            String abTestValue = ("yes".equalsIgnoreCase(abState) && !abParams.isEmpty()) ? getABTestValue() : "";
            
            // 使用外部传入的AB测试值覆盖
            String externalABTestValue = getStringFromPrefs("externalABTestValue", "");
            if (externalABTestValue != null && !externalABTestValue.isEmpty()) {
                abTestValue = externalABTestValue;
            }

            // The caller's logEvent is extended with money and abTest before being sent as the
            // HwLTVPurchaseVerfy parameter.
            logEvent += "&abTest=" + abTestValue;

            // 发送Adjust LTV内购事件
            AdjustEvent adjustEvent = new AdjustEvent(hwImportantToken);
            adjustEvent.addCallbackParameter("HwLTVPurchaseVerfy", logEvent);
            Adjust.trackEvent(adjustEvent);
        } catch (Exception e) {
            Log.e("HwAdsMain", "LTV内购统计失败: " + e.getMessage());
        }
    }
    
    /**
     * LTV内购无验证统计
     */
    public void trackPurchaseLTVNoVerify(String logEvent) {
        // Sends the caller's payload with only the abTest field added; no amount is parsed or
        // scaled here.
        try {
            String hwImportantToken = getStringFromPrefs("hwImportantToken", "");
            if (hwImportantToken.isEmpty()) {
                Log.w("HwAdsMain", "hwImportantToken为空");
                return;
            }
            
            // 获取AB测试值
            String abState = getStringFromPrefs("abTestState", "yes");
            String abParams = getStringFromPrefs("abTestParams", "");
            String abTestValue = ("yes".equalsIgnoreCase(abState) && !abParams.isEmpty()) ? getABTestValue() : "";
            
            // 使用外部传入的AB测试值覆盖
            String externalABTestValue = getStringFromPrefs("externalABTestValue", "");
            if (externalABTestValue != null && !externalABTestValue.isEmpty()) {
                abTestValue = externalABTestValue;
            }
            
            logEvent += "&abTest=" + abTestValue;
            Log.i("HwAdsMain", "HwAdjustPurchaseLTVNoVerify: " + logEvent);
            
            AdjustEvent adjustEvent = new AdjustEvent(hwImportantToken);
            adjustEvent.addCallbackParameter("HwNoVerfy", logEvent);
            Adjust.trackEvent(adjustEvent);
        } catch (Exception e) {
            Log.e("HwAdsMain", "内购LTV无验证统计失败: " + e.getMessage());
        }
    }
    
    /**
     * 累加内购总收入
     */
    public final void addIapRevenue(double revenue) {
        try {
            // Read, add and write are separate steps, and the sum is narrowed to float before
            // storing.
            float total = (float) (getFloatFromPrefs("totalIapRevenue", 0.0f) + revenue);
            putFloatToPrefs("totalIapRevenue", total);
        } catch (Exception e) {
            Log.e("HwAdsMain", "累加内购总收入失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取内购总收入
     */
    public final double getTotalIapRevenue() {
        try {
            // The stored float is widened to double, so 0.1f reads back as roughly 0.10000000149.
            return getFloatFromPrefs("totalIapRevenue", 0.0f);
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取内购总收入失败: " + e.getMessage());
            return 0.0;
        }
    }
    
    /**
     * 检查综合LTV
     */
    public final void checkCombinedLifetimeRevenue() {
        try {
            // combined_ltv is a JSON object that maps threshold amounts to Adjust event tokens;
            // without it, nothing is checked.
            String combinedConfig = getStringFromPrefs("combined_ltv", "");
            if (combinedConfig.isEmpty()) {
                return;
            }

            // Ad and purchase totals are summed; below 0.01 no threshold is considered.
            double totalRevenue = getTotalRevenue() + getTotalIapRevenue();
            if (totalRevenue < 0.01) {
                return;
            }
            
            // combined_LifetimeRevenue lists the thresholds that have already fired, so each one
            // fires at most once per install. For example, with {"1":"tokA","5":"tokB"} and totals
            // of 3.2 plus 2.0, both events fire on the first check and none fire afterwards.
            String valuesStr = getStringFromPrefs("combined_LifetimeRevenue", "[]");
            JSONArray valuesArray = new JSONArray(valuesStr);
            JSONObject config = new JSONObject(combinedConfig);
            boolean hasNewValues = false;
            
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String thresholdKey = keys.next();
                String eventName = config.getString(thresholdKey);
                
                // 解析阈值
                String cleanKey = thresholdKey.replace("“", "").replace("”", "").trim();
                double threshold = Double.parseDouble(cleanKey);
                
                // The comparison is by exact double equality; parsing the same key string always
                // yields the same double, so stored entries match.
                if (totalRevenue >= threshold && !containsElement(valuesArray, threshold)) {
                    valuesArray.put(threshold);
                    hasNewValues = true;
                    Log.i("HwAdsMain", "达成综合LTV阈值 (" + threshold + ") -> 发送Adjust事件");
                    finalSendAdjustEvent(eventName);
                }
            }

            // The list is written back only when a threshold fired during this call.
            if (hasNewValues) {
                putStringToPrefs("combined_LifetimeRevenue", valuesArray.toString());
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "累加综合LTV失败: " + e.getMessage());
        }
    }
    
    /**
     * 服务报错统计
     */
    public void trackServiceError(String errorInfo, String errorCode, String errorType) {
        try {
            String serviceErrorToken = getStringFromPrefs("hwServiceErrorToken", "");
            if (serviceErrorToken.isEmpty()) {
                Log.w("HwAdsMain", "hwServiceErrorToken为空");
                return;
            }

            AdjustEvent adjustEvent = new AdjustEvent(serviceErrorToken);
            // Builds "<SDKVersion>_<info>_<code>", with "error" and "errorCode" standing in for
            // empty parts. For example, empty info and code "500" give "<SDKVersion>_error_500". A
            // null info or code throws, is caught, and nothing is sent.
            String errorMessage = HwAdsInterface.SDKVersion + "_" + (errorInfo.isEmpty() ? "error" : errorInfo);
            errorMessage = errorMessage + "_" + (errorCode.isEmpty() ? "errorCode" : errorCode);
            adjustEvent.addCallbackParameter("serviceErrorMessage", errorMessage);
            adjustEvent.addCallbackParameter("serviceErrorType", errorType);
            Adjust.trackEvent(adjustEvent);
        } catch (Exception e) {
            Log.e("HwAdsMain", "服务错误统计失败: " + e.getMessage());
        }
    }
    
    // ========== Firebase统计 ==========
    
    /**
     * Firebase广告收入事件 (AppLovin)
     */
    public void postFirebaseAdEvent(MaxAd ad) {
        // Requires both the exact "yes" status and an existing Firebase instance.
        if (!"yes".equals(isFirebase) || firebaseAnalytics == null) {
            return;
        }
        
        try {
            double adRevenue = ad.getRevenue();
            Bundle params = new Bundle();
            // Network and format are stored under both snake_case and camelCase keys, and the same
            // bundle is logged under two event names.
            params.putString("ad_platform", "appLovin");
            params.putString("ad_source", ad.getNetworkName());
            params.putDouble("value", adRevenue);
            params.putString("currency", "USD");
            params.putString("ad_format", ad.getFormat().toString());
            params.putString("ad_unit_name", ad.getAdUnitId());
            params.putString("adNetwork", ad.getNetworkName());
            params.putString("adFormat", ad.getFormat().toString());
            
            // Both events carry identical parameters; only the event name differs.
            firebaseAnalytics.logEvent("Ad_Impression_Revenue1", params);
            firebaseAnalytics.logEvent("ad_impression", params);

            // 处理动态tROAS阈值事件
            processDynamicTroasEvents(adRevenue);
            
            // 处理0.01默认tROAS事件
            processTroasEvent(adRevenue, 0.01f, "TaichiTroasCache", "Total_Ads_Revenue_001");
        } catch (Exception e) {
            Log.e("HwAdsMain", "Firebase广告事件失败: " + e.getMessage());
        }
    }
    
    /**
     * Firebase广告收入事件 (AdMob)
     */
    public void postFirebaseEvent(AdValue adValue, String loadedAdapterResponseInfo) {
        // This overload has no try/catch and does not feed the tROAS accumulators.
        if ("yes".equals(isFirebase) && firebaseAnalytics != null) {
            // Converts micros to currency units, for example 2500 micros become 0.0025.
            double revenue = adValue.getValueMicros() / 1_000_000d;
            Bundle params = new Bundle();
            params.putDouble("value", revenue);
            params.putString("currency", "USD");
            // The precision type int is converted to its decimal string.
            params.putString("precisionType", adValue.getPrecisionType() + "");
            params.putString("adNetwork", loadedAdapterResponseInfo);

            firebaseAnalytics.logEvent("Ad_Impression_Revenue1", params);
            firebaseAnalytics.logEvent("ad_impression", params);
        }
    }
    
    /**
     * Firebase内购事件
     */
    public void postFirebasePurchase(String content_name, String content_type, String orderValue, 
                                    String purchaseCurrency, String items) {
        if (!"yes".equals(isFirebase) || firebaseAnalytics == null) {
            return;
        }
        
        try {
            double value;
            try {
                // An order value that is not a number drops the event instead of sending zero.
                value = Double.parseDouble(orderValue);
            } catch (NumberFormatException e) {
                Log.e("HwAdsMain", "不是Double类型");
                return;
            }

            Bundle params = new Bundle();
            params.putString("item_id", content_name);
            params.putString("item_name", content_type);
            params.putDouble("price", value);
            params.putString("currency", purchaseCurrency);
            params.putString("item_category", items);

            firebaseAnalytics.logEvent("purchase", params);
        } catch (Exception e) {
            Log.e("HwAdsMain", "Firebase内购事件失败: " + e.getMessage());
        }
    }
    
    /**
     * 处理动态tROAS阈值事件
     * 从配置中读取阈值,累加收入,达到阈值后触发Firebase事件
     */
    public final void processDynamicTroasEvents(double adRevenue) {
        // troas_threshold maps a percentage key to a revenue threshold, for example {"50":"0.05"}.
        String thresholdsConfig = getStringFromPrefs("troas_threshold", "");
        if (thresholdsConfig.isEmpty()) {
            return;
        }
        
        try {
            JSONObject thresholds = new JSONObject(thresholdsConfig);
            Iterator<String> keys = thresholds.keys();
            
            while (keys.hasNext()) {
                String key = keys.next();
                
                // 去除中文双引号并trim
                String cleanKey = key.replace("“", "").replace("”", "").trim();
                
                // 检查是否是数字
                if (!cleanKey.matches("\\d+")) {
                    continue;
                }
                
                int percentage = Integer.parseInt(cleanKey);
                if (percentage <= 0 || percentage > 100) {
                    continue;
                }
                
                String thresholdStr = thresholds.getString(key).trim();
                // org.json returns non-string values as text through getString, so numeric JSON
                // values are accepted. A value that does not parse as a float throws, which ends
                // the loop for all remaining keys.
                float threshold = Float.parseFloat(thresholdStr);
                if (threshold <= 0) {
                    continue;
                }
                
                // Each percentage has its own accumulator and event name, for example 50 gives
                // TaichiTroasCache_50 and Total_Ads_Revenue_50p.
                String cacheKey = "TaichiTroasCache_" + percentage;
                String eventName = "Total_Ads_Revenue_" + percentage + "p";
                
                processTroasEvent(adRevenue, threshold, cacheKey, eventName);
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "处理动态tROAS阈值失败: " + e.getMessage());
        }
    }
    
    /**
     * 通用tROAS事件处理
     */
    public final void processTroasEvent(double adRevenue, float troas, String cacheKey, String eventName) {
        // Zero or negative thresholds are ignored, so no cache is touched.
        if (troas <= 0f) {
            return;
        }
        
        try {
            // Revenue accumulates in prefs until it reaches the threshold.
            float currentCache = (float) (getFloatFromPrefs(cacheKey, 0f) + adRevenue);
            
            // For example, with a threshold of 0.01, impressions of 0.004 and 0.004 leave 0.008
            // stored. The next 0.003 makes about 0.011, which is logged, and the cache resets to 0
            // with no carry-over.
            if (currentCache >= troas) {
                Bundle params = new Bundle();
                params.putDouble("value", currentCache);
                params.putString("currency", "USD");
                
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent(eventName, params);
                }
                // The cache is reset even when firebaseAnalytics is null, so that accumulated
                // amount is never reported.
                putFloatToPrefs(cacheKey, 0f);
            } else {
                putFloatToPrefs(cacheKey, currentCache);
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "处理tROAS事件失败 [" + eventName + "]: " + e.getMessage());
        }
    }
    
    /**
     * Firebase自定义事件
     */
    public void postFirebaseEvent(String log_tag) {
        // Logs an event with an empty bundle under the given name; addAdLifetimeRevenue uses it
        // for the ad_ltv_ events.
        if ("yes".equals(isFirebase) && firebaseAnalytics != null) {
            try {
                Bundle params = new Bundle();
                firebaseAnalytics.logEvent(log_tag, params);
            } catch (Exception e) {
                Log.e("HwAdsMain", "Firebase广告事件失败: " + e.getMessage());
            }
        }
    }
    
    // ========== Adjust AppLovin平台统计 ==========

    /**
     * AppLovin广告收入 -> Adjust广告收入
     */
    public void postAdjustEventMax(MaxAd maxAd) {
        try {
            // Totals and thresholds use the unscaled revenue; only the amount sent to Adjust is
            // multiplied by adLTVBack.
            double maxRevenue = maxAd.getRevenue();
            
            // 累加总收入
            addRevenue(maxRevenue);

            // 累加广告LTV
            addAdLifetimeRevenue(getTotalRevenue());
            
            // 累加综合LTV
            checkCombinedLifetimeRevenue();

            // 应用调节比例
            String ratioStr = getStringFromPrefs("adLTVBack", "1");
            // A non-numeric adLTVBack throws into the catch after the totals were already updated,
            // so this impression is counted but not reported to Adjust.
            maxRevenue = maxRevenue * Double.parseDouble(ratioStr);

            AdjustAdRevenue adRevenue = new AdjustAdRevenue("applovin_max_sdk");
            adRevenue.setRevenue(maxRevenue, "USD");
            adRevenue.setAdRevenueNetwork(maxAd.getNetworkName());
            adRevenue.setAdRevenueUnit(maxAd.getAdUnitId());
            // A missing or empty placement is reported as "Banner".
            if (maxAd.getPlacement() != null && !maxAd.getPlacement().isEmpty()) {
                adRevenue.setAdRevenuePlacement(maxAd.getPlacement());
            } else {
                adRevenue.setAdRevenuePlacement("Banner");
            }
            Adjust.trackAdRevenue(adRevenue);
        } catch (Exception e) {
            Log.e("HwAdsMain", "处理Max广告收入失败: " + e.getMessage());
        }
    }
    
    /**
     * 累加广告LTV并检查阈值
     */
    public final void addAdLifetimeRevenue(double revenue) {
        try {
            // ads_ltv maps threshold strings to Adjust event tokens. The revenue argument is the
            // cumulative ad total, and totals below 0.01 are ignored.
            String adsLtvConfig = getStringFromPrefs("ads_ltv", "");
            if (revenue < 0.01 || adsLtvConfig.isEmpty()) {
                return;
            }

            String storedValues = getStringFromPrefs("ad_LifetimeRevenue", "[]");
            if (storedValues == null) {
                storedValues = "[]";
            }
            JSONArray valuesArray = new JSONArray(storedValues);
            JSONObject config = new JSONObject(adsLtvConfig);
            
            Iterator<String> keys = config.keys();
            while (keys.hasNext()) {
                String thresholdStr = keys.next();
                String eventName = config.getString(thresholdStr);
                // Unlike the combined check, no quote stripping is done here, so keys must be
                // plain numbers.
                double threshold = Double.parseDouble(thresholdStr);
                
                // Each threshold fires once; ad_LifetimeRevenue remembers which thresholds have
                // fired.
                if (revenue >= threshold && !containsElement(valuesArray, threshold)) {
                    valuesArray.put(threshold);
                    finalSendAdjustEvent(eventName);
                    // Dots become underscores in the event name, for example key "0.5" gives
                    // "ad_ltv_0_5".
                    postFirebaseEvent("ad_ltv_" + thresholdStr.replace(".", "_"));
                }
            }
            
            // Written back on every call that reaches this point, even when nothing new fired.
            putStringToPrefs("ad_LifetimeRevenue", valuesArray.toString());
        } catch (Exception e) {
            Log.e("HwAdsMain", "累加广告LTV失败: " + e.getMessage());
        }
    }
    
    /**
     * 发送Adjust事件
     */
    public final void finalSendAdjustEvent(String eventName) {
        try {
            Log.i("HwAdsMain", "finalSendAdjustEvent=" + eventName);
            // The argument is used as the Adjust event token, which is how the threshold maps name
            // their events.
            AdjustEvent event = new AdjustEvent(eventName);
            Adjust.trackEvent(event);
        } catch (Exception e) {
            Log.e("HwAdsMain", "发送Adjust事件失败: " + e.getMessage());
        }
    }
    
    /**
     * 检查JSON数组是否包含元素
     */
    public final boolean containsElement(JSONArray array, double value) {
        for (int i = 0; i < array.length(); i++) {
            try {
                // Entries that cannot be read as a double are skipped instead of ending the
                // search.
                if (array.getDouble(i) == value) {
                    return true;
                }
            } catch (JSONException e) {
                // 继续检查下一个
            }
        }
        return false;
    }
    
    /**
     * 累加总收入
     */
    public final void addRevenue(double revenue) {
        try {
            // Holds unscaled AppLovin ad revenue only; purchase revenue goes to totalIapRevenue.
            float total = (float) (getFloatFromPrefs("totalRevenue", 0.0f) + revenue);
            putFloatToPrefs("totalRevenue", total);
        } catch (Exception e) {
            Log.e("HwAdsMain", "累加总收入失败: " + e.getMessage());
        }
    }
    
    /**
     * 获取总收入
     */
    public final double getTotalRevenue() {
        try {
            return getFloatFromPrefs("totalRevenue", 0.0f);
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取总收入失败: " + e.getMessage());
            return 0.0;
        }
    }
    
    // ========== 辅助方法 ==========
    
    /**
     * 获取AB测试值
     */
    public final String getABTestValue() {
        try {
            StringBuilder valueBuilder = new StringBuilder();
            // abTestParams is a JSON array of objects with test_id and variant_code. For example,
            // [{"test_id":"t1","variant_code":"A"},{"test_id":"t2","variant_code":"B"}] yields
            // "t1-A,t2-B".
            String jsonTestParams = getStringFromPrefs("abTestParams", "");
            if (!jsonTestParams.isEmpty()) {
                JSONArray paramsArray = new JSONArray(jsonTestParams);
                for (int i = 0; i < paramsArray.length(); i++) {
                    JSONObject abConfig = (JSONObject) paramsArray.get(i);
                    String abtestId = abConfig.getString("test_id");
                    String variantCode = abConfig.getString("variant_code");
                    valueBuilder.append(abtestId).append("-").append(variantCode).append(",");
                }
                if (valueBuilder.length() > 0) {
                    // Removes the trailing comma; an empty array yields "".
                    valueBuilder.deleteCharAt(valueBuilder.length() - 1);
                }
            }
            return valueBuilder.toString();
        } catch (Exception e) {
            // Any malformed element makes the whole value "" rather than a partial list.
            Log.e("HwAdsMain", "获取AB测试值失败: " + e.getMessage());
            return "";
        }
    }
    
    /**
     * 添加Facebook参数到Adjust事件
     */
    public final void addFacebookParameters(AdjustEvent adjustEvent) {
        try {
            String fbEmail = getStringFromPrefs("fbEmail", "");
            // Values of one character or less are treated as absent and not attached.
            if (fbEmail.length() > 1) {
                adjustEvent.addPartnerParameter("em", fbEmail);
            }
            
            String fbId = getStringFromPrefs("fb_login_id", "");
            if (fbId.length() > 1) {
                adjustEvent.addPartnerParameter("fb_login_id", fbId);
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "添加Facebook参数失败: " + e.getMessage());
        }
    }
    
    /**
     * 生成随机字符串
     */
    public final String getRandomString(int length) {
        try {
            // Draws from 36 characters with a new Random each call; a length of 0 returns "".
            String base = "abcdefghijklmnopqrstuvwxyz0123456789";
            Random ran = new Random();
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i < length; i++) {
                sb.append(base.charAt(ran.nextInt(base.length())));
            }
            return sb.toString();
        } catch (Exception e) {
            return "random";
        }
    }
    
    /**
     * 获取最大长度的收入值(6位小数)
     */
    public final String getMaxLengthValue(double value) {
        try {
            // new BigDecimal(double) keeps the exact binary value before rounding half-up to six
            // places. toPlainString avoids exponent notation, so 1.0E-7 becomes "0.000000".
            java.math.BigDecimal bd = new java.math.BigDecimal(value);
            bd = bd.setScale(6, java.math.BigDecimal.ROUND_HALF_UP);
            return bd.toPlainString();
        } catch (Exception e) {
            // NaN and infinities cannot become a BigDecimal, so they fall back to text such as
            // "NaN".
            return String.valueOf(value);
        }
    }
    
    /**
     * 获取版本号
     */
    public final int getVersionCode() {
        try {
            if (mContext != null) {
                PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                // Returns 0 when there is no context or the package lookup fails.
                return pi.versionCode;
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取版本号失败: " + e.getMessage());
        }
        return 0;
    }
    
    /**
     * 获取版本名称
     */
    public final String getVersionName() {
        try {
            if (mContext != null) {
                PackageInfo pi = mContext.getPackageManager().getPackageInfo(mContext.getPackageName(), 0);
                // Returns "" when there is no context or the lookup fails.
                return pi.versionName;
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取版本名称失败: " + e.getMessage());
        }
        return "";
    }
}
