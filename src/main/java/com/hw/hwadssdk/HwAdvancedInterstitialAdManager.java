package com.hw.hwadssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.ads.MaxInterstitialAd;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

public class HwAdvancedInterstitialAdManager {
    /**
     * The four maps below share the same ad unit ID keys. createInterstitialAd fills all four for
     * a new unit, and clearNonFallbackAdsAndRequestNew and clearAllInterstitialAds remove from all
     * four together. A unit counts as available only when its loaded flag is TRUE and the MAX
     * instance also reports isReady.
     */
    public final Map<String, MaxInterstitialAd> interstitialAdMap = new ConcurrentHashMap<>(); // 保存插屏广告
    /**
     * Values are per-impression revenue as MAX reports it, or the Meta floor substitute, and are
     * not multiplied by 1000. getBestInterstitialAdUnitId and the second-highest search rank units
     * by these numbers.
     */
    public final Map<String, Double> interstitialRevenueMap = new ConcurrentHashMap<>(); // 保存插屏广告收益
    public final Map<String, Boolean> interstitialLoadedMap = new ConcurrentHashMap<>(); // 保存插屏广告加载状态
    /**
     * Counts consecutive load failures per unit. It is reset to 0 on a successful load and removed
     * once the retry limit is reached, so a later failure starts counting from 1 again.
     */
    public final Map<String, Integer> retryAttemptMap = new ConcurrentHashMap<>(); // 保存插屏广告重试状态
    public boolean hasFallbackAdRequested = false; // 插屏兜底广告是否已经被请求
    public String fallbackAdUnitId; // 保存上层的兜底广告ID
    public HwAdsMain hwAdsMain;
    public boolean hasRemoveAds = false; //用户是否已购买去广告
    public String firebaseAbTestGroup = "a"; //Firebase AB测试分组：a组和b组


    /**
     * One preferences file holds the value history, the date of its last save, the daily
     * first-launch flag and the rotation count.
     */
    public SharedPreferences pref; //插屏广告SharedPreferences配置
    public boolean isFirstLaunchToday = true; //是否当天首次启动应用
    /**
     * Stored on the per-thousand scale: a displayed revenue of 0.002 becomes 2.0 here, which is
     * the scale tier min prices are compared against. Zero means no paying display has been seen
     * in this process, so the value-based code falls back to history.
     */
    public double latestAdRevenue = 0.0; //当前插屏展示的广告价格
    public List<PriceTier> activePriceTiers = new ArrayList<>(); // 插屏价格层级
    public List<PriceTier> supplementPriceTiers = new ArrayList<>(); // 插屏补充层级
    /**
     * Holds at most two values, oldest first, on the same per-thousand scale as latestAdRevenue.
     * It is cleared on a new calendar day.
     */
    public List<Double> userValueHistory = new ArrayList<>(); //插屏用户历史价值
    public List<String> lastRequestedAdUnitIds = new ArrayList<>(); // 最近一次插屏请求的广告ID列表
    /**
     * Shared by isAnyInterstitialAdLoaded and showBestInterstitialAd, so a recovery request from
     * either one is throttled to one per 10 seconds.
     */
    public long lastRecoveryCheckTime = 0; // 上次恢复检查时间，避免频繁触发
    /**
     * Tier number of the last displayed or closed non-fallback ad;
     * clearNonFallbackAdsAndRequestNew overwrites it with the new target tier.
     * checkAdsAvailabilityAndRequest uses it to see whether the unit for that tier is still ready.
     */
    public int lastShowTier; // 插屏上次展示的层级
    public String displayedAdSource = "normal"; // 当前插屏展示广告的来源：cached_second_highest（缓存次高价）、supplement（补充层级）、normal（正常层级）
    public final Map<String, Boolean> secondHighestCacheMap = new ConcurrentHashMap<>(); // 插屏次高价缓存标记，key为广告ID，value为true
    public int requestRotationCount = 0; // 插屏请求轮转次数
    /**
     * Zero means no value-based request has set a target yet. When positive, getCurrentTargetTier
     * and calculateTierLevel measure displayed tiers against it.
     */
    public int currentRequestTargetTier = 0; // 插屏当前请求时的目标层级

    /**
     * This is a plain HashSet rather than a concurrent set. checkAndResetUserValue empties it on a
     * new day, so the click event for the same creative can be reported again.
     */
    public final Set<String> clickedAdIds = new HashSet<>(); // 记录插屏当天已经点击过的广告ID（将"广告ID+creative_id"作为唯一标识）

    public boolean isLowValueUser = false; // 插屏是否为低价值用户（低价值用户只请求兜底广告）
    public boolean isFirstRequest = true; //是否是首次插屏请求
    /**
     * Guards checkAdsAvailabilityAndRequest against re-entry: it is set at the start of a pass and
     * cleared in a finally block. onAdHidden skips its emergency refill while it is set.
     */
    public volatile boolean isRequestingNewAds = false; //插屏请求广告锁


    /**
     * Restores persisted state in a fixed order and decides the starting mode; the context is used
     * only to open the preferences file.
     */
    public HwAdvancedInterstitialAdManager(HwAdsMain hwAdsMain, Context context, String adUnitId){
        this.hwAdsMain = hwAdsMain;
        this.fallbackAdUnitId = adUnitId;
        pref = context.getSharedPreferences("HwAdvancedInterAdManager", Context.MODE_PRIVATE);
        // The rotation count is read before checkAndResetUserValue, so a new day can zero both the
        // field and the stored value.
        this.requestRotationCount = pref.getInt("request_rotation_count_inter", 0);
        // History must be loaded before checkAndResetUserValue, which clears it on a new day. That
        // reset also writes the first-launch flag back to true, which is why the flag is read only
        // afterwards.
        loadUserValueFromPrefs();
        boolean isReset = checkAndResetUserValue();
        isFirstLaunchToday = pref.getBoolean("is_first_launch_today_inter", true);
        // On a new day, or with no history, the user starts as normal value. Otherwise the
        // two-entry average is divided by 1000 to return to the per-impression scale that
        // checkIfLowValueUser compares with its threshold; e.g. history 0.5 and 1.5 average 1.0,
        // which gives 0.001.
        if (isReset || userValueHistory.isEmpty()) {
            this.isLowValueUser = false;
            HwLogManager.i("HwAdsMain", "初始化插屏用户状态为正常用户 (新的一天: " + isReset + ", 无历史记录: " + userValueHistory.isEmpty() + ")");
        } else {
            double currentAvgValue = getCurrentUserValue() / 1000.0;
            this.isLowValueUser = checkIfLowValueUser(currentAvgValue);
            HwLogManager.i("HwAdsMain", "根据历史价值初始化插屏用户状态: " + (this.isLowValueUser ? "低价值" : "正常") + 
                ", 历史价值: " + currentAvgValue);
        }
        
        // The stored flag is cleared right after being read, so only the first construction on a
        // given day sees true. The in-memory field keeps its value for the rest of this process.
        if (isFirstLaunchToday) {
            pref.edit().putBoolean("is_first_launch_today_inter", false).apply();
            Log.i("HwAdsMain", "插屏管理器：当天首次启动应用");
        } else {
            Log.i("HwAdsMain", "插屏管理器：当天二次启动应用");
        }
        // The AB group is read once here; nothing in this class reads it again from hwAdsMain.
        this.firebaseAbTestGroup = hwAdsMain.getFirebaseABValue();
        Log.i("HwAdsMain", "插屏管理器启动应用Firebase AB测试值是" + firebaseAbTestGroup);
        // Supplement tiers from remote configuration are parsed here and not again unless
        // parseSupplementLevels is called later.
        parseSupplementLevels();
        // In first-request mode, initializeAdRequest loads only the fallback unit; any one of
        // these three conditions selects that path.
        this.isFirstRequest = userValueHistory.isEmpty() || isReset || isFirstLaunchToday;
        HwLogManager.i("HwAdsMain", "初始化插屏广告管理器 - 历史记录数: " + userValueHistory.size() + ", 是否新的一天: " + isReset + ", 是否为首次请求: " + isFirstRequest);
    }

    // 设置插屏价格层级
    public void setPriceTiers(List tiers) {
        // Replaces the regular tiers with the caller's list and sorts it ascending by tier number.
        // The list is raw, so elements are cast to PriceTier only when the comparator runs.
        activePriceTiers.clear();
        activePriceTiers.addAll(tiers);

        // 按层级排序
        Collections.sort(activePriceTiers, new Comparator<PriceTier>() {
            @Override
            public int compare(PriceTier o1, PriceTier o2) {
                return Integer.compare(o1.getTier(), o2.getTier());
            }
        });
        HwLogManager.i("HwAdsMain", "设置插屏价格层级: " + activePriceTiers.size() + " 个层级");
    }

    /**
     * Rebuilds supplementPriceTiers from the JSON array returned by
     * hwAdsMain.getSupplementLevels(). Each object needs ad_unit_id, min_price and tier, and tier
     * is shifted up by 200 so isSupplementTierNumber can tell these tiers apart; e.g. tier 3
     * becomes 203. A null or blank string leaves the list empty. On any parse error the exception
     * is logged, entries parsed before it remain, and the sort is skipped.
     */
    public final void parseSupplementLevels() {
        supplementPriceTiers.clear();
        String supplementLevelsJson = hwAdsMain.getSupplementLevels();

        if (supplementLevelsJson == null || supplementLevelsJson.trim().isEmpty()) {
            HwLogManager.i("HwAdsMain", "插屏补充层级配置为空");
            return;
        }

        try {
            JSONArray jsonArray = new JSONArray(supplementLevelsJson);
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String adUnitId = jsonObject.getString("ad_unit_id");
                double minPrice = jsonObject.getDouble("min_price");
                int originalTier = jsonObject.getInt("tier");
                int supplementTier = 200 + originalTier; // 将层级转换为200 + tier的格式
                PriceTier supplementTierObj = new PriceTier(adUnitId, minPrice, supplementTier);
                supplementPriceTiers.add(supplementTierObj);
            }
            Collections.sort(supplementPriceTiers, new Comparator<PriceTier>() {
                @Override
                public int compare(PriceTier o1, PriceTier o2) {
                    return Integer.compare(o1.getTier(), o2.getTier());
                }
            });
            HwLogManager.i("HwAdsMain", "解析插屏补充层级配置成功，共 " + supplementPriceTiers.size() + " 个层级");
            for (PriceTier tier : supplementPriceTiers) {
                HwLogManager.i("HwAdsMain", "插屏补充层级: " + tier.getTier() +
                        ", ID: " + tier.getAdUnitId() +
                        ", 价格: " + tier.getMinPrice());
            }

        } catch (Exception e) {
            Log.e("HwAdsMain", "解析插屏补充层级配置失败", e);
        }
    }

    // 获取当前用户平均价值
    public double getCurrentUserValue() {
        // Averages the history, which addUserValueRecord caps at two entries: [2.0, 4.0] gives
        // 3.0, and a single entry is returned as is. An empty history gives 0.0, which callers
        // read as no value.
        if (userValueHistory.isEmpty()) {
            return 0.0;
        }
        
        // 只有一条记录时直接返回
        if (userValueHistory.size() == 1) {
            return userValueHistory.get(0);
        }
        
        // 计算平均值
        double sum = 0.0;
        for (Double value : userValueHistory) {
            sum += value;
        }
        return sum / userValueHistory.size();
    }

    // 添加广告价值记录
    public final void addUserValueRecord(double adRevenue) {
        // Zero or negative values are dropped, so a display whose revenue stays 0 never enters the
        // history.
        if (adRevenue <= 0) {
            return;
        }

        // Keeps a sliding window of the two latest values: with [2.0, 4.0] stored, adding 6.0
        // leaves [4.0, 6.0].
        if (userValueHistory.size() >= 2) {
            userValueHistory.remove(0); // 移除最旧的记录
        }

        // 添加新记录
        userValueHistory.add(adRevenue);
        // Each save also stamps the reset date with the current time. checkAndResetUserValue
        // therefore compares against the day of the latest save, not the day of the last reset.
        saveUserValueToPrefs();

        HwLogManager.i("HwAdsMain", "插屏添加用户价值记录: " + adRevenue + ", 最近两次均值: " + getCurrentUserValue());
    }

    // 保存用户价值到本地
    public final void saveUserValueToPrefs() {
        // Serialises the history as a comma-separated list, e.g. [4.0, 6.0] becomes 4.0,6.0, with
        // the trailing comma removed. Null entries are skipped.
        StringBuilder sb = new StringBuilder();
        for (Double value : userValueHistory) {
            if (value != null) {
                sb.append(value).append(",");
            }
        }
        
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        
        pref.edit()
                .putString("interstitial_user_value", sb.toString())
                .putLong("last_interstitial_value_reset_date", System.currentTimeMillis())
                .apply();
    }

    /**
     * Reverses saveUserValueToPrefs: splits on commas and parses each part, logging and skipping
     * any part that is not a number. The history is cleared first, so repeated calls do not
     * duplicate entries.
     */
    public final void loadUserValueFromPrefs() {
        userValueHistory.clear();
        String history = pref.getString("interstitial_user_value", "");
        
        if (!history.isEmpty()) {
            String[] values = history.split(",");
            for (String value : values) {
                try {
                    userValueHistory.add(Double.parseDouble(value));
                } catch (NumberFormatException e) {
                    Log.e("HwAdsMain", "解析插屏用户价值失败", e);
                }
            }
        }
        
        HwLogManager.i("HwAdsMain", "从本地加载插屏用户价值历史: " + userValueHistory.size() + " 条记录");
    }

    /**
     * Returns true when the stored save date falls on a different calendar day from now. In that
     * case it clears the value history, re-arms the first-launch flag, zeroes the rotation count
     * and forgets clicked ads. With no stored date, the default 0 falls in 1970, so the first run
     * also counts as a new day.
     */
    public final boolean checkAndResetUserValue() {
        long lastResetDate = pref.getLong("last_interstitial_value_reset_date", 0);
        boolean isNewDay = isNewDay(lastResetDate, System.currentTimeMillis());
        if (isNewDay) {
            HwLogManager.i("HwAdsMain", "新的一天，重置插屏用户价值历史");
            userValueHistory.clear();
            // Saving the empty history also writes today's date, so a second construction on the
            // same day does not reset again.
            saveUserValueToPrefs();
            pref.edit().putBoolean("is_first_launch_today_inter", true).apply();
            this.requestRotationCount = 0;
            pref.edit().putInt("request_rotation_count_inter", 0).apply();
            HwLogManager.i("HwAdsMain", "重置插屏请求轮转计数为0");
            clearClickedAdIds();
        }
        return isNewDay;
    }

    /**
     * Compares both calendar year and day of year, in the default time zone. Comparing day of year
     * alone would treat the same date in different years as the same day.
     */
    public final boolean isNewDay(long lastDate, long currentDate) {
        Calendar last = Calendar.getInstance();
        last.setTimeInMillis(lastDate);
        
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(currentDate);
        
        return last.get(Calendar.YEAR) != current.get(Calendar.YEAR) ||
                last.get(Calendar.DAY_OF_YEAR) != current.get(Calendar.DAY_OF_YEAR);
    }

    /**
     * Looks up a tier by number, searching regular tiers first and supplement tiers only for
     * numbers of 200 and above. Tier 0 (the fallback) and unknown numbers return null, and callers
     * skip those.
     */
    public final PriceTier findPriceTierByTierNumber(int tierNumber) {
        for (PriceTier tier : activePriceTiers) {
            if (tier.getTier() == tierNumber) {
                return tier;
            }
        }
        if (isSupplementTierNumber(tierNumber)) {
            for (PriceTier supplementTier : supplementPriceTiers) {
                if (supplementTier.getTier() == tierNumber) {
                    HwLogManager.i("HwAdsMain", "在插屏补充层级中找到: tier=" + tierNumber + ", adUnitId=" + supplementTier.getAdUnitId());
                    return supplementTier;
                }
            }
        }
        
        return null;
    }

    /**
     * Maps a value on the per-thousand scale to a regular tier number. Example with tiers 1:10.0,
     * 2:5.0 and 3:2.0: a value of 6.0 is neither below 2.0 nor above 10.0 × 1.5 = 15.0, so the
     * scan returns tier 2, the first whose floor 6.0 reaches. A value of 20.0 gives tier 1 and 1.0
     * gives tier 3. A value of 0 or less, or an empty tier list, returns the highest tier, which
     * is 1 when the list is empty.
     */
    public final int findTierByUserValue(double userValue) {
        if (userValue <= 0 || activePriceTiers.isEmpty()) {
            int highestTier = getHighestTier();
            HwLogManager.i("HwAdsMain", "插屏无价值记录，返回最高层级: " + highestTier);
            return highestTier;
        }

        if (isValueBelowAllTiers(userValue)) {
            int lowestTier = getLowestTier();
            HwLogManager.i("HwAdsMain", "插屏价值低于所有层级(" + userValue + ")，返回最低层级: " + lowestTier);
            return lowestTier;
        }
        if (isValueAboveAllTiers(userValue)) {
            int highestTier = getHighestTier();
            HwLogManager.i("HwAdsMain", "插屏价值高于所有层级(" + userValue + ")，返回最高层级: " + highestTier);
            return highestTier;
        }
        // Sorts a copy by tier number and returns the first tier whose floor the value meets in
        // that order.
        List<PriceTier> sortedTiers = new ArrayList<>(activePriceTiers);
        Collections.sort(sortedTiers, new Comparator<PriceTier>() {
            @Override
            public int compare(PriceTier o1, PriceTier o2) {
                return Integer.compare(o1.getTier(), o2.getTier());
            }
        });
        for (int i = 0; i < sortedTiers.size(); i++) {
            PriceTier tier = sortedTiers.get(i);
            if (userValue >= tier.getMinPrice()) {
                HwLogManager.i("HwAdsMain", "插屏找到匹配层级: 用户价值=" + userValue + ", 层级=" + tier.getTier() + ", 最低价=" + tier.getMinPrice());
                return tier.getTier();
            }
        }
        // Reached only when the range checks pass but no floor is met in tier order, e.g. when
        // floors do not fall as tier numbers rise.
        int lowestTier = getLowestTier();
        HwLogManager.i("HwAdsMain", "插屏未找到匹配层级，返回最低层级: " + lowestTier);
        return lowestTier;
    }
    
    /**
     * Creates or reloads the MAX instance for one ad unit. IDs that are null or shorter than 5
     * characters are rejected, and a unit already flagged loaded is left alone. An existing
     * instance is reloaded in place, so its listeners keep the tier captured when it was first
     * created. Only a new instance gets listeners bound to this tier and fresh map entries.
     */
    public final void createInterstitialAd(String adUnitId, int tier) {
        if (adUnitId == null || adUnitId.isEmpty() || adUnitId.length() < 5) {
            Log.w("HwAdsMain", "无效的插屏广告ID: " + adUnitId);
            return;
        }
        if (interstitialAdMap.containsKey(adUnitId) && Boolean.TRUE.equals(interstitialLoadedMap.get(adUnitId))) {
            HwLogManager.i("HwAdsMain", "插屏广告已加载，跳过创建: " + adUnitId);
            return;
        }
        HwLogManager.i("HwAdsMain", "创建插屏广告: " + adUnitId + ", 层级: " + tier);
        if (interstitialAdMap.containsKey(adUnitId)) {
             MaxInterstitialAd existing = interstitialAdMap.get(adUnitId);
             if (existing != null) {
                 existing.loadAd();
                 return;
             }
        }
        MaxInterstitialAd interstitialAd = new MaxInterstitialAd(adUnitId);
        // Runs when MAX reports paid revenue. The app listener receives the raw MAX figure, while
        // the stored and tracked value may be replaced by the Meta substitute below.
        interstitialAd.setRevenueListener(new MaxAdRevenueListener() {
            @Override
            public void onAdRevenuePaid(MaxAd ad) {
                if (hwAdsMain.mInterListener != null) hwAdsMain.mInterListener.onAdRevenuePaid(ad.getRevenue());
                String adSource = ad.getNetworkName();
                double revenue = ad.getRevenue();
                HwLogManager.i("HwAdsMain", "插屏广告收入: " + adUnitId + ", 层级: " + tier + ", 收入: " + revenue);
                // When one of these networks reports 0, the unit's floor price divided by 1000 is
                // used instead, to match per-impression revenue; e.g. a floor of 3.0 gives 0.003.
                // The fallback unit's floor is 0, so its revenue stays 0.
                if (revenue == 0.0 && adSource != null && 
                    (adSource.toLowerCase().contains("facebook") || 
                     adSource.toLowerCase().contains("meta") ||
                     adSource.toLowerCase().contains("audience network"))) {
                    double minPriceUsd = getAdUnitMinPrice(adUnitId);
                    if (minPriceUsd > 0) {
                        revenue = minPriceUsd / 1000.0; // 转换为收入单位
                    }
                }
                interstitialRevenueMap.put(adUnitId, revenue);
                if (hwAdsMain.analyticsManager != null) {
                            // Returning here skips all three tracking calls but keeps the revenue
                            // already stored in interstitialRevenueMap.
                            if (TextUtils.isEmpty(adSource)) {
                                HwLogManager.i("HwAdsMain", "插屏onAdRevenuePaid: adSource is empty, skip tracking.");
                                return;
                            }
                            hwAdsMain.analyticsManager.trackAdRevenue(ad.getCreativeId(), "AppLovin", "Inter", ad.getNetworkName(), revenue, adUnitId);
                            // MMP事件上报
                            hwAdsMain.analyticsManager.postAdjustEventMax(ad);
                            // 上报Firebase广告事件
                            hwAdsMain.analyticsManager.postFirebaseAdEvent(ad);
                        }
            }
        });

        interstitialAd.setListener(new MaxAdListener() {
            @Override
            public void onAdLoaded(MaxAd ad) {
                HwLogManager.i("HwAdsMain", "插屏广告加载成功: " + adUnitId + ", 收入: " + ad.getRevenue() + ", 网络: " + ad.getNetworkName());
                // Applies the same Meta zero-revenue substitution as the revenue listener, so
                // ranking in getBestInterstitialAdUnitId sees the floor price rather than 0.
                double revenue = ad.getRevenue();
                if (revenue == 0.0) {
                    String adSource = ad.getNetworkName();
                    if (adSource != null &&
                        (adSource.toLowerCase().contains("facebook") ||
                         adSource.toLowerCase().contains("meta") ||
                         adSource.toLowerCase().contains("audience network"))) {
                        double minPriceUsd = getAdUnitMinPrice(adUnitId);
                        if (minPriceUsd > 0) {
                            revenue = minPriceUsd / 1000.0; // 转换为收入单位
                        }
                    }
                }

                // Marks the unit ready for selection and resets its failure count, so a later
                // failure starts the backoff from the first step.
                interstitialLoadedMap.put(adUnitId, true);
                interstitialRevenueMap.put(adUnitId, revenue);
                retryAttemptMap.put(adUnitId, 0);
                if (hwAdsMain.analyticsManager != null) {
                    String eventParam = "adType=interAdLoaded&adUnitId=" + adUnitId +
                            "&adNetworkName=" + ad.getNetworkName() +
                            "&adRevenue=" + revenue;
                    hwAdsMain.analyticsManager.postAdjustAdRecordEvent(eventParam);
                }
                if (hwAdsMain.mInterListener != null) hwAdsMain.mInterListener.onInterstitialLoaded();
            }

            @Override
            public void onAdLoadFailed(String id, MaxError error) {
                HwLogManager.i("HwAdsMain", "插屏广告加载失败: " + id + ", 错误: " + error.getMessage());
                // A failure flags the unit as not loaded. The retry count then grows by one per
                // failure, and each retry waits 2^n seconds, e.g. 2 s, 4 s and 8 s for the first
                // three.
                if (id != null) {
                    interstitialLoadedMap.put(id, false);
                }
                // The limit comes from server config per unit, clamped to 0..6. With a limit of 3,
                // the fourth consecutive failure stops retrying and clears the count.
                int maxRetries = getMaxRetryAttempts(id);
                Integer retryCount = retryAttemptMap.get(id);
                int currentRetry = (retryCount != null ? retryCount : 0) + 1;
                // A negative stored count is reset to 1, so the delay and limit checks below still
                // work.
                if (currentRetry < 0) {
                    currentRetry = 1;
                    HwLogManager.i("HwAdsMain", "插屏重试次数异常，重置为1: " + id);
                }
                retryAttemptMap.put(id, currentRetry);
                HwLogManager.i("HwAdsMain", "插屏广告加载失败重试: " + id + ", 当前重试次数: " + currentRetry + ", 最大重试次数: " + maxRetries + ", 错误信息: " + error.getMessage());
                if (currentRetry <= maxRetries) {
                    long retryDelay = calculateRetryDelay(currentRetry);
                    HwLogManager.i("HwAdsMain", "准备重试插屏广告: " + id + ", 第" + currentRetry + "次重试, 延迟" + retryDelay + "ms");
                    scheduleInterstitialAdRetry(id, retryDelay);
                } else {
                    HwLogManager.i("HwAdsMain", "插屏广告重试次数已达上限: " + id + ", 重试次数: " + currentRetry + ", 上限: " + maxRetries);
                    handleMaxRetryReached(id, error);
                }
            }

            @Override
            public void onAdDisplayed(MaxAd ad) {
                HwLogManager.i("HwAdsMain", "插屏广告开始播放: " + adUnitId + ", 层级: " + tier);
                // The source must be recorded before calculateTierLevel runs below, and before
                // this unit's second-highest flag is removed further down. Otherwise a reserved ad
                // would be reported as a normal tier.
                recordAdDisplaySource(adUnitId);
                double revenue = ad.getRevenue();
                if (revenue == 0.0) {
                    String adSource = ad.getNetworkName();
                    if (adSource != null &&
                        (adSource.toLowerCase().contains("facebook") ||
                         adSource.toLowerCase().contains("meta") ||
                         adSource.toLowerCase().contains("audience network"))) {
                        double minPriceUsd = getAdUnitMinPrice(adUnitId);
                        if (minPriceUsd > 0) {
                            revenue = minPriceUsd / 1000.0; // 转换为收入单位
                        }
                    }
                }
                // Only positive revenue updates latestAdRevenue and the history. Both use the
                // per-thousand scale, e.g. 0.004 becomes 4.0.
                if(revenue > 0) {
                    latestAdRevenue = revenue * 1000.0;
                    addUserValueRecord(latestAdRevenue);
                    HwLogManager.i("HwAdsMain", "插屏广告开始展示，保存最新广告价值: " + revenue + ", 转换后价值: " + latestAdRevenue);
                }

                // The low-value check uses the unscaled revenue and overwrites the flag on every
                // display, so one display at or above the threshold returns the user to normal
                // handling. A revenue of 0 is below any positive threshold and marks the user as
                // low value.
                isLowValueUser = checkIfLowValueUser(revenue);
                if (isLowValueUser) {
                    HwLogManager.i("HwAdsMain", "插屏展示价值过低(" + revenue + ")，标记为低价值用户");
                } else {
                    HwLogManager.i("HwAdsMain", "插屏展示价值正常(" + revenue + ")，后续可请求其他层级");
                }
                // True only for a fallback display by a low-value user. Together with
                // isFirstRequest, it decides whether the start event carries a tier_level code.
                boolean shouldSkipAdRequest = isLowValueUser && tier == 0;
                if (hwAdsMain.analyticsManager != null) {
                    String eventParam;
                    if (!isFirstRequest && !shouldSkipAdRequest) {
                        int tierLevel = calculateTierLevel(adUnitId, tier);
                        eventParam = "adType=interAdStart&adUnitId=" + adUnitId +
                                "&adRevenue=" + revenue +
                                "&adNetworkName=" + ad.getNetworkName() +
                                "&tier_level=" + String.valueOf(tierLevel);
                        hwAdsMain.analyticsManager.postAdjustAdRecordEvent(eventParam);
                    } else {
                        HwLogManager.i("HwAdsMain", "插屏首轮广告展示，不记录层级信息");
                        if (tier > 0) {
                            lastShowTier = tier;
                            HwLogManager.i("HwAdsMain", "记录插屏首轮基准层级: " + lastShowTier);
                        }
                        eventParam = "adType=interAdStart&adUnitId=" + adUnitId +
                                "&adRevenue=" + revenue +
                                "&adNetworkName=" + ad.getNetworkName();
                        hwAdsMain.analyticsManager.postAdjustAdRecordEvent(eventParam);
                    }
                }
                // Set again outside the analytics block, so the baseline tier is kept even when no
                // analytics manager exists; fallback displays at tier 0 never overwrite it.
                if (tier > 0) {
                    lastShowTier = tier;
                }
                // Passing the shown ID as shownAdUnitId lets any cleanup triggered here keep the
                // ad that is on screen.
                checkAdsAvailabilityAndRequest(tier, adUnitId, adUnitId);
                if (hwAdsMain.mInterListener != null) hwAdsMain.mInterListener.onInterstitialShown();
                // The reserved flag is consumed once the ad has been shown, so the next display of
                // this unit is not counted as a cached second-highest ad.
                if(secondHighestCacheMap.containsKey(adUnitId)) {
                    secondHighestCacheMap.remove(adUnitId);
                    HwLogManager.i("HwAdsMain", "移除已展示的插屏次高价缓存标记: " + adUnitId);
                }
                hwAdsMain.setLastShowAdTime();
            }

            @Override
            public void onAdHidden(MaxAd ad) {
                HwLogManager.i("HwAdsMain", "插屏广告关闭: " + adUnitId + ", 层级: " + tier);
                if (tier > 0) {
                    lastShowTier = tier;
                }
                if (hwAdsMain.mInterListener != null) {
                    // An ad whose network name contains Google or Facebook is reported to the app
                    // listener with the flag set to true on dismissal.
                    boolean isFborAdmob = false;
                    String sourceName = ad.getNetworkName();
                    if (sourceName.contains("Google") || sourceName.contains("Facebook")) {
                        isFborAdmob = true;
                        Log.i("HwAdsMain", "onAdHidden: isFborAdmob is true");
                    }
                    hwAdsMain.mInterListener.onInterstitialDismissed(isFborAdmob);
                }
                hwAdsMain.setLastShowAdTime();
                // The fallback is checked before the low-value return, so low-value users still
                // get a fallback reload after each close.
                ensureFallbackAdAvailable();
                if (isLowValueUser) {
                    return;
                }
                // Only non-fallback tiers are considered here. A shown tier inside the current
                // target range is loaded again through reloadDisplayedAd, while supplement tiers
                // are not.
                if (tier > 0 && shouldReloadDisplayedAd(adUnitId, tier)) {
                    reloadDisplayedAd(adUnitId, tier);
                }
                // If no pass is running and no unit is ready after the close, a refill starts with
                // a null shown ID, so no on-screen ad is protected from cleanup.
                if (!isRequestingNewAds) {
                    int readyCount = getReadyAdsCount();
                    if (readyCount < 1) {
                        HwLogManager.i("HwAdsMain", "插屏广告关闭时发现缓存严重不足，紧急补充");
                        checkAdsAvailabilityAndRequest(tier, adUnitId, null);
                    }
                }
            }



            @Override
            public void onAdClicked(MaxAd ad) {
                HwLogManager.i("HwAdsMain", "插屏广告点击: " + adUnitId + ", 层级: " + tier);
                // Clicks are deduplicated per ad unit and creative for the analytics event only;
                // the app listener hears every click.
                String adKey = ad.getAdUnitId() + "_" + ad.getCreativeId();
                if (!clickedAdIds.contains(adKey)) {
                    clickedAdIds.add(adKey);
                    if (hwAdsMain.analyticsManager != null) {
                        String eventParam = "adType=interAdClicked&adUnitId=" + adUnitId;
                        hwAdsMain.analyticsManager.postAdjustAdRecordEvent(eventParam);
                    }
                }
                if (hwAdsMain.mInterListener != null) hwAdsMain.mInterListener.onInterstitialClicked();
            }
            @Override
            public void onAdDisplayFailed(MaxAd ad, MaxError error) {
                Log.e("HwAdsMain", "插屏广告播放失败: " + adUnitId + ", 层级: " + tier + ", 错误: " + error.getMessage());
                if (hwAdsMain.mInterListener != null) hwAdsMain.mInterListener.onInterstitialFailed();
                // If the very first fallback display fails, the manager leaves first-request mode
                // and starts value-based requests. The failed unit is then reloaded in every case.
                if (adUnitId.equals(fallbackAdUnitId) && isFirstRequest) {
                    Log.w("HwAdsMain", "插屏首次兜底广告展示失败，尝试请求其他层级");
                    isFirstRequest = false;
                    requestAdsBasedOnUserValue();
                }
                interstitialAd.loadAd();
            }
        });
        // The maps are filled before loadAd, so a failure callback finds a retry count of 0 and
        // availability checks see the unit as not loaded.
        interstitialAdMap.put(adUnitId, interstitialAd);
        interstitialLoadedMap.put(adUnitId, false);
        interstitialRevenueMap.put(adUnitId, 0.0);
        retryAttemptMap.put(adUnitId, 0);

        interstitialAd.loadAd();
    }

    /**
     * Posts a delayed reload of one unit. The delay is clamped: a negative value becomes 1 s, and
     * anything above 300 s becomes 300 s. When the callback runs, it does nothing if ads were
     * removed, if the unit was destroyed in the meantime, or if it has loaded since.
     */
    public final void scheduleInterstitialAdRetry(String adUnitId, long delayMillis) {
        try {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                HwLogManager.i("HwAdsMain", "插屏重试调度: 广告ID为空");
                return;
            }
            if (delayMillis < 0) {
                delayMillis = 1000;
            } else if (delayMillis > 300000) {
                delayMillis = 300000;
            }
            // new Handler() binds to the calling thread's Looper. If that thread has none, the
            // constructor throws and the outer catch reloads the unit at once instead of waiting.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        if (hasRemoveAds) {
                            HwLogManager.i("HwAdsMain", "用户已购买去广告，取消插屏重试: " + adUnitId);
                            return;
                        }
                        MaxInterstitialAd retryAd = interstitialAdMap.get(adUnitId);
                        if (retryAd != null) {
                            Boolean isLoaded = interstitialLoadedMap.get(adUnitId);
                            if (!Boolean.TRUE.equals(isLoaded)) {
                                HwLogManager.i("HwAdsMain", "执行延迟重试插屏广告: " + adUnitId);
                                retryAd.loadAd();
                            } else {
                                HwLogManager.i("HwAdsMain", "插屏广告已加载成功，取消重试: " + adUnitId);
                            }
                        } else {
                            HwLogManager.i("HwAdsMain", "插屏广告实例不存在，取消重试: " + adUnitId);
                        }
                    } catch (Exception e) {
                        Log.e("HwAdsMain", "执行延迟重试插屏广告时发生异常: " + adUnitId, e);
                    }
                }
            }, delayMillis);
        } catch (Exception e) {
            Log.e("HwAdsMain", "调度延迟重试插屏广告时发生异常: " + adUnitId, e);
            try {
                MaxInterstitialAd retryAd = interstitialAdMap.get(adUnitId);
                if (retryAd != null) {
                    retryAd.loadAd();
                }
            } catch (Exception ex) {
                Log.e("HwAdsMain", "立即重试插屏广告也失败: " + adUnitId, ex);
            }
        }
    }

    /**
     * Ends retrying for a unit. For the fallback unit the app listener hears a failure, and the
     * retry count is removed so a future failure starts again at attempt 1.
     */
    public final void handleMaxRetryReached(String adUnitId, MaxError error) {
        try {
            if (adUnitId != null && adUnitId.equals(fallbackAdUnitId)) {
                Log.e("HwAdsMain", "插屏兜底广告重试失败，通知监听器: " + adUnitId);
                if (hwAdsMain != null && hwAdsMain.mInterListener != null) {
                    hwAdsMain.mInterListener.onInterstitialFailed();
                }
            }
            if (adUnitId != null) {
                retryAttemptMap.remove(adUnitId);
            }
            HwLogManager.i("HwAdsMain", "插屏广告加载最终失败处理完成: " + adUnitId);
        } catch (Exception e) {
            Log.e("HwAdsMain", "处理插屏最大重试次数时发生异常: " + adUnitId, e);
        }
    }

    /**
     * Returns the retry limit for a unit. It is 6 when the ID is blank, hwAdsMain is missing or
     * the lookup throws; otherwise it is the server value clamped to 0..6, e.g. 9 becomes 6 and -1
     * becomes 0.
     */
    public final int getMaxRetryAttempts(String adUnitId) {
        try {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                HwLogManager.i("HwAdsMain", "插屏广告ID为空，使用默认重试次数: 6");
                return 6;
            }
            if (hwAdsMain == null) {
                HwLogManager.i("HwAdsMain", "hwAdsMain为null，使用插屏默认重试次数: 6");
                return 6;
            }
            int frequency = hwAdsMain.getAdRetryFrequency(adUnitId);
            if (frequency < 0) {
                HwLogManager.i("HwAdsMain", "服务端插屏配置重试次数小于0，使用0: " + adUnitId);
                return 0;
            } else if (frequency > 6) {
                HwLogManager.i("HwAdsMain", "服务端插屏配置重试次数过大，限制为6: " + adUnitId);
                return 6;
            }
            HwLogManager.i("HwAdsMain", "使用服务端插屏配置重试次数: " + adUnitId + " -> " + frequency);
            return frequency;
        } catch (Exception e) {
            Log.i("HwAdsMain", "获取插屏重试次数时发生异常，使用默认值: " + adUnitId, e);
            return 6;
        }
    }

    /**
     * Exponential backoff in seconds, capped at 2^6: attempt 1 waits 2 s, attempt 3 waits 8 s, and
     * attempts 6 and above wait 64 s. Attempts below 1 are treated as 1.
     */
    public final long calculateRetryDelay(int retryAttempt) {
        if (retryAttempt <= 0) {
            retryAttempt = 1;
        } else if (retryAttempt > 10) {
            retryAttempt = 10;
        }
        try {
            int multiplier = Math.min(6, retryAttempt);
            long powValue = (long) Math.pow(2, multiplier);
            return TimeUnit.SECONDS.toMillis(powValue);
        } catch (Exception e) {
            Log.i("HwAdsMain", "计算插屏重试延迟时发生异常，使用默认延迟", e);
            return TimeUnit.SECONDS.toMillis(5);
        }
    }

    /**
     * Decides whether a just-closed ad is loaded again. The fallback is always reloaded,
     * supplement tiers (200+) are not, and regular tiers are reloaded only when inside the target
     * range from getCurrentTargetTier.
     */
    public final boolean shouldReloadDisplayedAd(String adUnitId, int tier) {
        if (tier == 0) {
            HwLogManager.i("HwAdsMain", "插屏兜底广告总是重新加载: " + adUnitId);
            return true;
        }
        if (isSupplementTierNumber(tier)) {
            HwLogManager.i("HwAdsMain", "插屏补充层级广告不重新加载: " + adUnitId + ", 层级: " + tier);
            return false;
        }
        int targetTier = getCurrentTargetTier();
        if (isAdInTargetTierRange(tier, targetTier)) {
            HwLogManager.i("HwAdsMain", "展示的插屏广告属于目标层级范围，重新加载: " + adUnitId + ", 展示层级: " + tier + ", 目标层级: " + targetTier);
            return true;
        }
        HwLogManager.i("HwAdsMain", "展示的插屏广告不在目标层级范围，不重新加载: " + adUnitId + ", 展示层级: " + tier + ", 目标层级: " + targetTier);
        return false;
    }

    /**
     * Derives a target tier from the same value sources as the request paths: latest revenue, then
     * history on a repeat launch, then 0. A positive currentRequestTargetTier from the last
     * request takes precedence over that result.
     */
    public final int getCurrentTargetTier() {
        double currentValue;
        if (latestAdRevenue > 0) {
            currentValue = latestAdRevenue;
            HwLogManager.i("HwAdsMain", "使用最新插屏广告价值计算目标层级: " + currentValue);
        } else if (!isFirstLaunchToday && !userValueHistory.isEmpty()) {
            currentValue = getCurrentUserValue();
            HwLogManager.i("HwAdsMain", "使用历史插屏广告价值计算目标层级: " + currentValue);
        } else {
            currentValue = 0.0;
            HwLogManager.i("HwAdsMain", "无有效插屏价值记录，使用默认值计算目标层级: " + currentValue);
        }
        int baseTargetTier = findTierByUserValue(currentValue);

        // 如果有当前请求的目标层级，优先使用该层级
        int actualTargetTier = currentRequestTargetTier > 0 ? currentRequestTargetTier : baseTargetTier;

        if (currentRequestTargetTier > 0) {
            HwLogManager.i("HwAdsMain", "使用当前插屏请求目标层级: " + currentRequestTargetTier);
        }
        return actualTargetTier;
    }

    /**
     * Mirrors the set requested in requestAdsBasedOnUserValue: the target N, N+1 when N is above
     * the lowest tier, and N-1 when N is below the highest. With tiers 1..3 and target 2, tiers 1,
     * 2 and 3 all count; with target 3, only 2 and 3 count.
     */
    public final boolean isAdInTargetTierRange(int adTier, int targetTier) {
        if (adTier == targetTier) {
            HwLogManager.i("HwAdsMain", "插屏广告属于目标层级: " + adTier);
            return true;
        }
        if (adTier == targetTier + 1 && targetTier < getLowestTier()) {
            HwLogManager.i("HwAdsMain", "插屏广告属于目标层级+1: " + adTier + " (目标: " + targetTier + ")");
            return true;
        }
        if (adTier == targetTier - 1 && targetTier > getHighestTier()) {
            HwLogManager.i("HwAdsMain", "插屏广告属于目标层级-1: " + adTier + " (目标: " + targetTier + ")");
            return true;
        }
        HwLogManager.i("HwAdsMain", "插屏广告不在目标层级范围内: 广告层级=" + adTier + ", 目标层级=" + targetTier);
        return false;
    }

    /**
     * Clears the loaded flag first, because createInterstitialAd skips units still flagged loaded.
     * The existing instance is then reloaded in place.
     */
    public final void reloadDisplayedAd(String adUnitId, int tier) {
        HwLogManager.i("HwAdsMain", "重新加载刚展示完的插屏广告: " + adUnitId + ", 层级: " + tier);
        interstitialLoadedMap.put(adUnitId, false);
        createInterstitialAd(adUnitId, tier);
    }

    /**
     * Runs after an ad is shown (with its ID as shownAdUnitId) or closed with nothing ready (with
     * null). Low-value users only get a fallback check. Otherwise, a shown regular or supplement
     * tier triggers a full clear-and-request. A fallback display in first-request mode switches to
     * value-based requests, while later fallback displays clear and request. Any remaining case
     * only tops up when fewer than two units are ready or the fallback is missing.
     */
    public final void checkAdsAvailabilityAndRequest(int tier, String adUnitId, String shownAdUnitId) {
        if (isRequestingNewAds) {
            HwLogManager.i("HwAdsMain", "已在请求新插屏广告中，跳过重复请求");
            return;
        }
        if (isLowValueUser) {
            HwLogManager.i("HwAdsMain", "低价值用户，只处理插屏兜底广告逻辑");
            ensureFallbackAdAvailable();
            return;
        }
        isRequestingNewAds = true;
        try {
            int readyCount = 0;
            boolean hasFallbackAds = false;
            boolean hasTargetTierAds = false;
            // Counts units that are both flagged loaded and ready, and notes whether the fallback
            // and the unit for lastShowTier are among them. These results only affect the top-up
            // branch and the log.
            for (Map.Entry<String, MaxInterstitialAd> entry : interstitialAdMap.entrySet()) {
                String id = entry.getKey();
                MaxInterstitialAd ad = entry.getValue();
                if (ad != null && ad.isReady() && Boolean.TRUE.equals(interstitialLoadedMap.get(id))) {
                    readyCount++;
                    if (id.equals(fallbackAdUnitId)) {
                        hasFallbackAds = true;
                    }
                    if (lastShowTier > 0) {
                        PriceTier targetTierObj = findPriceTierByTierNumber(lastShowTier);
                        if (targetTierObj != null && id.equals(targetTierObj.getAdUnitId())) {
                            hasTargetTierAds = true;
                        }
                    }
                }
            }
            HwLogManager.i("HwAdsMain", "插屏广告关闭后检查 - 准备好的广告数: " + readyCount + ", 兜底广告就绪: " + hasFallbackAds + ", 目标层级就绪: " + hasTargetTierAds);
            if (tier > 0) {
                clearNonFallbackAdsAndRequestNew(shownAdUnitId);
            } else if (adUnitId.equals(fallbackAdUnitId)) {
                if (isFirstRequest) {
                    HwLogManager.i("HwAdsMain", "首次插屏兜底广告展示完成，请求对应层级广告");
                    isFirstRequest = false;
                    requestAdsBasedOnUserValue();
                } else {
                    HwLogManager.i("HwAdsMain", "非首次插屏兜底广告关闭，清理并请求新广告");
                    clearNonFallbackAdsAndRequestNew(shownAdUnitId);
                }
            } else if (readyCount < 2 || !hasFallbackAds) {
                HwLogManager.i("HwAdsMain", "插屏广告不足，补充加载");
                if (!hasFallbackAds) {
                   hasFallbackAdRequested = false;
                    createInterstitialAd(fallbackAdUnitId, 0);
                    hasFallbackAdRequested = true;
                }
                // The tier set is requested again only when a baseline tier exists and its unit is
                // not ready.
                if(lastShowTier > 0 && !hasTargetTierAds) {
                    requestAdsBasedOnUserValue();
                }
            }
        } finally {
            // Releasing the lock in finally keeps an exception in a request path from blocking
            // every later pass.
            isRequestingNewAds = false;
        }
    }

    /**
     * Counts request rounds and persists the count, so it survives restarts within a day;
     * checkAndResetUserValue zeroes it on a new day. Each new count is reported as an analytics
     * event when analytics is available.
     */
    public final void incrementAndTrackRequestRotation() {
        requestRotationCount++;
        pref.edit().putInt("request_rotation_count_inter", requestRotationCount).apply();
        if (hwAdsMain.analyticsManager != null) {
            String eventParam = "adType=interRequestRotationCount&request_rotation=" + String.valueOf(requestRotationCount);
            hwAdsMain.analyticsManager.postAdjustAdRecordEvent(eventParam);
            HwLogManager.i("HwAdsMain", "记录插屏广告请求轮转: " + requestRotationCount);
        }
    }

    /**
     * Uses the same availability test as elsewhere: loaded flag TRUE and instance ready.
     */
    public final int getReadyAdsCount() {
        int count = 0;
        for (Map.Entry<String, MaxInterstitialAd> entry : this.interstitialAdMap.entrySet()) {
            MaxInterstitialAd ad = entry.getValue();
            String id = entry.getKey();
            if (ad != null && ad.isReady() && Boolean.TRUE.equals(this.interstitialLoadedMap.get(id))) {
                count++;
            }
        }
        return count;
    }

    /**
     * Requests the fallback unit when it has no instance, is not flagged loaded, or is flagged
     * loaded but not ready. For low-value users, who request nothing else, each such request
     * counts as a rotation.
     */
    public final void ensureFallbackAdAvailable() {
        boolean needRequest = false;
        String reason = "";
        if (!interstitialAdMap.containsKey(fallbackAdUnitId)) {
            needRequest = true;
            reason = "插屏兜底广告不存在";
        } else if (!Boolean.TRUE.equals(interstitialLoadedMap.get(fallbackAdUnitId))) {
            needRequest = true;
            reason = "插屏兜底广告未加载";
        } else {
            MaxInterstitialAd fallbackAd = interstitialAdMap.get(fallbackAdUnitId);
            if (fallbackAd == null || !fallbackAd.isReady()) {
                needRequest = true;
                reason = "插屏兜底广告状态异常";
            }
        }
        if (needRequest) {
            HwLogManager.i("HwAdsMain", reason + "，重新请求兜底广告: " + fallbackAdUnitId);
            hasFallbackAdRequested = false;
            createInterstitialAd(fallbackAdUnitId, 0);
            hasFallbackAdRequested = true;
            if(isLowValueUser)incrementAndTrackRequestRotation();
        } else {
            HwLogManager.i("HwAdsMain", "插屏兜底广告状态正常: " + fallbackAdUnitId);
        }
    }

    /**
     * Reports whether any unit is flagged loaded and ready, and returns false whenever ads were
     * removed. When none is ready, it posts a fallback check to the main thread, at most once per
     * 10 seconds across this method and showBestInterstitialAd, so polling from the app also
     * drives recovery.
     */
    public boolean isAnyInterstitialAdLoaded() {
        if (hasRemoveAds) return false;
        boolean hasReadyAd = false;
        for (Map.Entry<String, Boolean> entry : interstitialLoadedMap.entrySet()) {
            Boolean isLoaded = entry.getValue();
            if (Boolean.TRUE.equals(isLoaded)) {
                String id = entry.getKey();
                MaxInterstitialAd ad = interstitialAdMap.get(id);
                if (ad != null && ad.isReady()) {
                    hasReadyAd = true;
                    break;
                }
            }
        }
        if (!hasReadyAd) {
            long now = System.currentTimeMillis();
            if (now - this.lastRecoveryCheckTime > 10000) {
                this.lastRecoveryCheckTime = now;
                HwLogManager.i("HwAdsMain", "isAnyInterstitialAdLoaded被调用：当前无可用插屏广告，触发自动补量恢复机制...");
                new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ensureFallbackAdAvailable();
                    }
                });
            }
        }
        return hasReadyAd;
    }
    /**
     * Picks the ready unit with the highest recorded per-impression revenue; e.g. units at 0.002,
     * 0.005 and 0 yield the 0.005 one. A single ready unit is returned without comparing. Equal
     * revenues keep whichever unit the map iteration met first, and a ConcurrentHashMap does not
     * fix that order. Returns null when nothing is ready or ads were removed.
     */
    public String getBestInterstitialAdUnitId() {
        if (hasRemoveAds) return null;
        List<String> availableAds = new ArrayList<String>();
        for (Map.Entry<String, Boolean> entry : interstitialLoadedMap.entrySet()) {
            String id = entry.getKey();
            Boolean isLoaded = entry.getValue();
            if (Boolean.TRUE.equals(isLoaded) && interstitialAdMap.containsKey(id)) {
                MaxInterstitialAd ad = interstitialAdMap.get(id);
                if (ad != null && ad.isReady()) {
                    availableAds.add(id);
                }
            }
        }
        if (availableAds.isEmpty()) {
            Log.w("HwAdsMain", "没有可用的插屏广告");
            return null;
        }
        if (availableAds.size() == 1) {
            return availableAds.get(0);
        }
        HwLogManager.i("HwAdsMain", "检测到 " + availableAds.size() + " 个可用插屏广告，开始比价");
        String bestAdUnitId = null;
        // Starting below zero lets a unit with 0 or missing recorded revenue still be chosen.
        double highestRevenue = -1.0;
        for (String id : availableAds) {
            Double revenueObj = interstitialRevenueMap.get(id);
            double revenue = revenueObj != null ? revenueObj : 0.0;
            HwLogManager.i("HwAdsMain", "插屏比价检查广告: " + id + ", 收入: " + revenue);
            if (revenue > highestRevenue) {
                highestRevenue = revenue;
                bestAdUnitId = id;
            }
        }
        if (bestAdUnitId != null) {
            if (bestAdUnitId.equals(fallbackAdUnitId)) {
                HwLogManager.i("HwAdsMain", "插屏比价结果 - 选择兜底广告: " + bestAdUnitId + ", 收入: " + highestRevenue);
            } else {
                for (PriceTier tier : activePriceTiers) {
                    if (tier.getAdUnitId().equals(bestAdUnitId)) {
                        HwLogManager.i("HwAdsMain", "插屏比价结果 - 选择层级 " + tier.getTier() + " 广告: " + bestAdUnitId + ", 收入: " + highestRevenue);
                        break;
                    }
                }
            }
        } else {
            Log.w("HwAdsMain", "插屏比价完成但未找到合适的广告");
        }
        return bestAdUnitId;
    }

    /**
     * 根据广告单元ID获取对应的底价
     */
    public final double getAdUnitMinPrice(String adUnitId) {
        // The fallback's floor is 0, so the Meta substitution in the listeners leaves its revenue
        // at 0. Regular tiers are searched before supplement tiers, so an ID present in both
        // returns the regular floor. An unknown ID also gives 0, after a warning.
        if (adUnitId.equals(fallbackAdUnitId)) {
            return 0; // 兜底广告底价为0
        }
        for (PriceTier tier : activePriceTiers) {
            if (tier.getAdUnitId().equals(adUnitId)) {
                return tier.getMinPrice();
            }
        }
        for (PriceTier tier : supplementPriceTiers) {
            if (tier.getAdUnitId().equals(adUnitId)) {
                return tier.getMinPrice();
            }
        }
        Log.w("HwAdsMain", "未找到插屏广告单元对应的底价: " + adUnitId);
        return 0;
    }

    /**
     * Shows the best ready unit for the given placement. Its loaded flag is cleared before
     * showing, so it cannot be picked again while on screen and must reload before reuse. The show
     * call runs directly on the main thread or is posted to the activity's UI thread. With no
     * ready unit, a throttled fallback check is posted and false is returned.
     */
    public boolean showBestInterstitialAd(final String placement) {
        if (hasRemoveAds) return false;
        final String bestAdUnitId = getBestInterstitialAdUnitId();
        if (bestAdUnitId == null) {
            Log.w("HwAdsMain", "没有可用的插屏广告可展示");
            long now = System.currentTimeMillis();
            if (now - this.lastRecoveryCheckTime > 10000) {
                this.lastRecoveryCheckTime = now;
                HwLogManager.i("HwAdsMain", "showBestInterstitialAd被调用但无可用插屏，触发补量恢复机制...");
                new android.os.Handler(android.os.Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        ensureFallbackAdAvailable();
                    }
                });
            }
            return false;
        } else {
            final MaxInterstitialAd ad = interstitialAdMap.get(bestAdUnitId);
            if (ad != null && ad.isReady()) {
                HwLogManager.i("HwAdsMain", "展示插屏广告: " + bestAdUnitId + ", 标签: " + placement);
                interstitialLoadedMap.put(bestAdUnitId, false);
                if (Looper.myLooper() == Looper.getMainLooper()) {
                    ad.showAd(placement, hwAdsMain.mActivity);
                } else if (hwAdsMain != null && hwAdsMain.mActivity != null) {
                    hwAdsMain.mActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            ad.showAd(placement, hwAdsMain.mActivity);
                        }
                    });
                }
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * Setting true destroys every cached instance at once. Setting false only clears the flag, so
     * loading resumes the next time a request path such as initializeAdRequest is called.
     */
    public void setRemoveAdsStatus(boolean isRemoved) {
        hasRemoveAds = isRemoved;
        if (isRemoved) {
            HwLogManager.i("HwAdsMain", "用户已购买去广告，将不再加载插屏广告");
            clearAllInterstitialAds();
        }
    }

    /**
     * Copies the instances before clearing the maps and destroys them afterwards, one at a time,
     * so a failing destroy neither stops the rest nor leaves IDs in the maps.
     */
    public void clearAllInterstitialAds() {
        HwLogManager.i("HwAdsMain", "清理所有插屏广告实例");
        List<MaxInterstitialAd> adsToDestroy = new ArrayList<MaxInterstitialAd>();
        for (MaxInterstitialAd ad : interstitialAdMap.values()) {
            if (ad != null) {
                adsToDestroy.add(ad);
            }
        }
        interstitialAdMap.clear();
        interstitialRevenueMap.clear();
        interstitialLoadedMap.clear();
        retryAttemptMap.clear();

        for (MaxInterstitialAd ad : adsToDestroy) {
            try {
                ad.destroy();
            } catch (Exception e) {
                Log.e("HwAdsMain", "销毁插屏广告实例失败", e);
            }
        }
    }

    /**
     * Starting point for loading. In first-request mode only the fallback is loaded and counted as
     * a rotation, and its display later moves the manager on to value-based tiers in
     * checkAdsAvailabilityAndRequest. Otherwise tiers are requested from the stored value right
     * away.
     */
    public void initializeAdRequest() {
        if (hasRemoveAds) {
            HwLogManager.i("HwAdsMain", "用户已购买去广告，跳过插屏广告初始化");
            return;
        }

        if (isFirstRequest) {
            incrementAndTrackRequestRotation();
            HwLogManager.i("HwAdsMain", "首次请求，加载插屏兜底广告: " + fallbackAdUnitId);
            createInterstitialAd(fallbackAdUnitId, 0);
            hasFallbackAdRequested = true;
        } else {
            HwLogManager.i("HwAdsMain", "非首次请求，根据历史价值请求插屏广告");
            requestAdsBasedOnUserValue();
        }
    }

    /**
     * Requests the fallback plus the tier matched to the user's value and its neighbours. Example
     * with tiers 1..3 and a value of 6.0 mapping to tier 2: tiers 2, 3 (N+1) and 1 (N-1) are
     * requested. With no value at all, findTierByUserValue returns tier 1 and the value counts as
     * below all tiers, so only tier 1 is requested. Low-value users get only the fallback check.
     */
    public final void requestAdsBasedOnUserValue() {
        if (hasRemoveAds) return;
        if (isLowValueUser) {
            HwLogManager.i("HwAdsMain", "低价值用户，只请求插屏兜底广告");
            ensureFallbackAdAvailable();
            return;
        }
        ensureFallbackAdAvailable();
        double currentValue;
        // Value sources in order: the latest displayed revenue, then the two-entry history on a
        // repeat launch of the day, then 0.
        if (latestAdRevenue > 0) {
            currentValue = latestAdRevenue;
            HwLogManager.i("HwAdsMain", "使用最新插屏广告价值: " + currentValue);
        } else if (!isFirstLaunchToday && !userValueHistory.isEmpty()) {
            currentValue = getCurrentUserValue();
            HwLogManager.i("HwAdsMain", "当天二次启动，使用历史插屏广告价值: " + currentValue);
        } else {
            currentValue = 0.0;
            HwLogManager.i("HwAdsMain", "无有效插屏价值记录，使用默认值: " + currentValue);
        }
        int targetTier = findTierByUserValue(currentValue);
        // Stored so later displays and reload decisions are measured against this request's
        // target.
        currentRequestTargetTier = targetTier;
        HwLogManager.i("HwAdsMain", "根据用户价值请求插屏广告 - 当前价值: " + currentValue + ", 目标层级: " + targetTier + ", 上次展示层级: " + lastShowTier);
        incrementAndTrackRequestRotation();
        List<Integer> tiersToRequest = new ArrayList<>();
        tiersToRequest.add(targetTier);
        if (isValueBelowAllTiers(currentValue)) {
            HwLogManager.i("HwAdsMain", "低价值情况(" + currentValue + ")，只请求最低插屏层级: " + targetTier);
        } else {
            if (targetTier < getLowestTier()) {
                int nextTier = targetTier + 1;
                tiersToRequest.add(nextTier);
                HwLogManager.i("HwAdsMain", "添加插屏N+1层请求: " + nextTier);
            }
            if (targetTier > getHighestTier()) {
                int prevTier = targetTier - 1;
                tiersToRequest.add(prevTier);
                HwLogManager.i("HwAdsMain", "添加插屏N-1层请求: " + prevTier);
            }
        }
        // Units already flagged loaded are not reloaded, and tier numbers with no configured unit
        // are skipped without a log.
        for (int tier : tiersToRequest) {
            PriceTier priceTier = findPriceTierByTierNumber(tier);
            if (priceTier != null) {
                String adUnitId = priceTier.getAdUnitId();
                if (interstitialAdMap.containsKey(adUnitId) && Boolean.TRUE.equals(interstitialLoadedMap.get(adUnitId))) {
                    HwLogManager.i("HwAdsMain", "插屏层级 " + tier + " 广告已缓存: " + adUnitId);
                } else {
                    HwLogManager.i("HwAdsMain", "请求插屏层级 " + tier + " 广告: " + adUnitId);
                    createInterstitialAd(adUnitId, tier);
                }
            }
        }
    }

    public final void clearClickedAdIds() {
        clickedAdIds.clear();
        HwLogManager.i("HwAdsMain", "已清理插屏点击广告ID记录");
    }

    /**
     * Returns the smallest tier number, which the class treats as the highest-priced tier, or 1
     * when no tiers exist.
     */
    public final int getHighestTier() {
        int minTier = Integer.MAX_VALUE;
        for (PriceTier tier : activePriceTiers) {
            if (tier.getTier() < minTier) {
                minTier = tier.getTier();
            }
        }
        return minTier == Integer.MAX_VALUE ? 1 : minTier;
    }

    /**
     * Returns the largest tier number, the lowest-priced tier. Because the search starts from 1,
     * an empty list, or one holding only tier numbers below 1, gives 1.
     */
    public final int getLowestTier() {
        int maxTier = 1;
        for (PriceTier tier : activePriceTiers) {
            if (tier.getTier() > maxTier) {
                maxTier = tier.getTier();
            }
        }
        return maxTier;
    }

    /**
     * True when there are no tiers, the value is 0 or less, or the value is under the smallest
     * floor among all tiers; e.g. floors 10.0, 5.0 and 2.0 with a value of 1.5 give true.
     */
    public final boolean isValueBelowAllTiers(double userValue) {
        if (activePriceTiers.isEmpty() || userValue <= 0) {
            return true;
        }
        double minTierPrice = Double.MAX_VALUE;
        for (PriceTier tier : activePriceTiers) {
            if (tier.getMinPrice() < minTierPrice) {
                minTierPrice = tier.getMinPrice();
            }
        }
        return userValue < minTierPrice;
    }

    /**
     * True when the value exceeds 1.5 times the floor of the smallest-numbered tier; with tier 1
     * at 10.0, the value must be above 15.0. No tiers, or a value of 0 or less, give false.
     */
    public final boolean isValueAboveAllTiers(double userValue) {
        if (activePriceTiers.isEmpty() || userValue <= 0) {
            return false;
        }
        int maxTier = Integer.MAX_VALUE;
        double maxTierPrice = 0.0;
        for (PriceTier tier : activePriceTiers) {
            if (tier.getTier() < maxTier) {
                maxTier = tier.getTier();
                maxTierPrice = tier.getMinPrice();
            }
        }
        return userValue > (maxTierPrice * 1.5);
    }

    /**
     * The threshold string comes from hwAdsMain and is compared with unscaled per-impression
     * revenue. Text that does not parse as a number gives 0.001.
     */
    public final double getLowValueThreshold() {
        try {
            String valueStr = hwAdsMain.getInterLowValueThreshold();
            return Double.parseDouble(valueStr);
        } catch (NumberFormatException e) {
            Log.e("HwAdsMain", "解析插屏低价值阈值失败，使用默认值0.001", e);
            return 0.001;
        }
    }

    /**
     * Only revenue strictly below the threshold counts as low value, so revenue equal to it is
     * normal.
     */
    public final boolean checkIfLowValueUser(double adRevenue) {
        double threshold = getLowValueThreshold();
        boolean isLowValue = adRevenue < threshold;
        HwLogManager.i("HwAdsMain", "检查插屏用户价值: 广告收入=" + adRevenue + ", 阈值=" + threshold + ", 是否低价值=" + isLowValue);
        return isLowValue;
    }

    /**
     * Uses the same parsing rule as the low-value threshold, with 0.01 when the string is not a
     * number.
     */
    public final double getReserveSecondHighest() {
        try {
            String valueStr = hwAdsMain.getReserveSecondHighest();
            return Double.parseDouble(valueStr);
        } catch (NumberFormatException e) {
            Log.e("HwAdsMain", "解析插屏保留次高价阈值失败，使用默认值0.01", e);
            return 0.01;
        }
    }

    /**
     * Only AB group b, in any letter case, can reserve. There, a shown revenue at or above the
     * threshold reserves, e.g. 0.012 against 0.01; any other group gets false.
     */
    public final boolean shouldReserveSecondHighest(double currentAdPrice) {
        if (!"b".equalsIgnoreCase(firebaseAbTestGroup)) {
            HwLogManager.i("HwAdsMain", "Firebase AB测试A组，不保留插屏次高价素材");
            return false;
        }
        double threshold = getReserveSecondHighest();
        boolean shouldReserve = currentAdPrice >= threshold;
        HwLogManager.i("HwAdsMain", "Firebase AB测试B组 - 插屏展示价格: " + currentAdPrice +
                ", 阈值: " + threshold + ", 是否保留次高价: " + shouldReserve);
        return shouldReserve;
    }

    /**
     * Returns the ready unit with the highest revenue other than the shown one, which is the
     * second highest overall when the shown unit earned the most. Example: with shown A at 0.02,
     * and B at 0.015 and C at 0.01 ready, it returns B. Returns null when no other unit is ready
     * or on error.
     */
    public final String getSecondHighestRevenueAdUnitId(String currentAdUnitId) {
        List<Map.Entry<String, Double>> availableAds = new ArrayList<>(); // 除当前展示外所有可用的插屏广告，格式: [广告ID+价格]
        try {
            for (Map.Entry<String, MaxInterstitialAd> entry : this.interstitialAdMap.entrySet()) {
                String adUnitId = entry.getKey();
                MaxInterstitialAd ad = entry.getValue();
                if (adUnitId.equals(currentAdUnitId)) {
                    HwLogManager.i("HwAdsMain", "排除当前展示的插屏广告: " + adUnitId);
                    continue;
                }
                if (ad != null && ad.isReady()) {
                    Boolean isLoaded = interstitialLoadedMap.get(adUnitId);
                    if (Boolean.TRUE.equals(isLoaded)) {
                        Double revenueObj = interstitialRevenueMap.get(adUnitId);
                        double revenue = revenueObj != null ? revenueObj : 0.0;
                        availableAds.add(new AbstractMap.SimpleEntry<>(adUnitId, revenue));
                    }
                }
            }

            HwLogManager.i("HwAdsMain", "找到 " + availableAds.size() + " 个候选插屏广告进行最高价排序");
            if (availableAds.isEmpty()) {
                HwLogManager.i("HwAdsMain", "无候选插屏广告，无法确定最高价");
                return null;
            }
            // Sorts by revenue, highest first; Collections.sort is stable, so tied units keep
            // their encounter order.
            Collections.sort(availableAds, new Comparator<Map.Entry<String, Double>>() {
                @Override
                public int compare(Map.Entry<String, Double> o1, Map.Entry<String, Double> o2) {
                    return Double.compare(o2.getValue(), o1.getValue());
                }
            });

            return availableAds.get(0).getKey();
        } catch (Exception e) {
            Log.e("HwAdsMain", "getSecondHighestRevenueAdUnitId 插屏发生异常", e);
            return null;
        }
    }

    /**
     * Sets displayedAdSource with this precedence: a reserved second-highest unit, then a
     * supplement unit, then normal. calculateTierLevel reads the result.
     */
    public final void recordAdDisplaySource(String adUnitId) {
        if (secondHighestCacheMap.containsKey(adUnitId) && Boolean.TRUE.equals(secondHighestCacheMap.get(adUnitId))) {
            displayedAdSource = "cached_second_highest";
            HwLogManager.i("HwAdsMain", "记录插屏展示广告来源: 次高价缓存");
            return;
        }
        for (PriceTier supplementTier : supplementPriceTiers) {
            if (supplementTier.getAdUnitId().equals(adUnitId)) {
                displayedAdSource = "supplement";
                HwLogManager.i("HwAdsMain", "记录插屏展示广告来源: 补充层级");
                return;
            }
        }
        displayedAdSource = "normal";
        HwLogManager.i("HwAdsMain", "记录插屏展示广告来源: 正常层级");
    }

    /**
     * Encodes how the shown ad relates to the request for the tier_level event: -4 for a
     * supplement unit, -2 for the fallback, -3 for a reserved second-highest unit, and 0, 1 or -1
     * for the target tier N, N+1 or N-1. Checks run in that order, so a reserved supplement unit
     * reports -4. Without a target, or for other tiers, 0 is returned; e.g. target 2 and shown
     * tier 3 give 1.
     */
    public final int calculateTierLevel(String adUnitId, int actualTier) {
        for (PriceTier supplementTier : supplementPriceTiers) {
            if (supplementTier.getAdUnitId().equals(adUnitId)) {
                HwLogManager.i("HwAdsMain", "展示插屏补充层级广告，层级代码: -4");
                return -4;
            }
        }
        if (actualTier == 0 || adUnitId.equals(fallbackAdUnitId)) {
            HwLogManager.i("HwAdsMain", "展示插屏兜底广告，层级代码: -2");
            return -2;
        }
        if ("cached_second_highest".equals(displayedAdSource)) {
            HwLogManager.i("HwAdsMain", "展示插屏次高价缓存广告，层级代码: -3");
            return -3;
        }
        // 根据当前请求的目标层级判断层级代码
        int currentTargetTier = currentRequestTargetTier;
        if (currentTargetTier > 0) {
            if (actualTier == currentTargetTier) {
                HwLogManager.i("HwAdsMain", "展示插屏目标层级广告 (N)，层级代码: 0");
                return 0;
            } else if (actualTier == currentTargetTier + 1) {
                HwLogManager.i("HwAdsMain", "展示插屏目标层级+1广告 (N+1)，层级代码: 1");
                return 1;
            } else if (actualTier == currentTargetTier - 1) {
                HwLogManager.i("HwAdsMain", "展示插屏目标层级-1广告 (N-1)，层级代码: -1");
                return -1;
            }
        }
        HwLogManager.i("HwAdsMain", "展示插屏其他层级广告，层级代码: 0 (默认)");
        return 0;
    }

    /**
     * Runs after a non-fallback display: works out the new target tier, keeps a small set of
     * cached units, destroys the rest and requests the next set. The units kept are the fallback,
     * the unit on screen, a reserved second-highest unit in group b, and, in group a, the ready
     * N-1 unit when N is not the highest tier.
     */
    public final void clearNonFallbackAdsAndRequestNew(String shownAdUnitId) {
        HwLogManager.i("HwAdsMain", "销毁非兜底层插屏广告并请求新层级，保留N-1层广告，保留正在展示的广告: " + shownAdUnitId);
        boolean shouldReserve = false;
        String secondHighestAdUnitId = null;
        double currentAdRevenue = 0.0;
        // The shown unit's revenue is unscaled, so it is compared with the reserve threshold
        // directly and multiplied by 1000 only when matched against supplement floors.
        if (shownAdUnitId != null && interstitialRevenueMap.containsKey(shownAdUnitId)) {
            Double revenueObj = interstitialRevenueMap.get(shownAdUnitId);
            if (revenueObj != null) {
                currentAdRevenue = revenueObj;
            }
        }
        shouldReserve = shouldReserveSecondHighest(currentAdRevenue);

        // The reserved unit is flagged in secondHighestCacheMap, so if it is shown later,
        // recordAdDisplaySource reports it as a cached second-highest ad.
        if (shouldReserve) {
            secondHighestAdUnitId = getSecondHighestRevenueAdUnitId(shownAdUnitId);
            if (secondHighestAdUnitId != null) {
                HwLogManager.i("HwAdsMain", "B组且展示价格大于阈值，将保留插屏次高价素材: " + secondHighestAdUnitId);
                secondHighestCacheMap.put(secondHighestAdUnitId, true);
            }
        }
        double currentValue;
        if (latestAdRevenue > 0) {
            currentValue = latestAdRevenue;
            HwLogManager.i("HwAdsMain", "使用最新插屏广告价值: " + currentValue);
        } else if (!isFirstLaunchToday && !userValueHistory.isEmpty()) {
            currentValue = getCurrentUserValue();
            HwLogManager.i("HwAdsMain", "当天二次启动，使用历史插屏广告价值: " + currentValue);
        } else {
            currentValue = 0.0;
            HwLogManager.i("HwAdsMain", "无有效插屏价值记录，使用默认值: " + currentValue);
        }
        // Unlike getCurrentTargetTier, this recomputes the target from value alone and stores it,
        // replacing the previous request's target.
        int newTargetTier = findTierByUserValue(currentValue);
        currentRequestTargetTier = newTargetTier;
        HwLogManager.i("HwAdsMain", "根据最新价值(" + currentValue + ")重新映射的插屏目标层级: " + newTargetTier);
        List<String> validKeys = new ArrayList<>();
        boolean isLowValue = isValueBelowAllTiers(currentValue);
        if (!isLowValue) {
            PriceTier currentTierObj = findPriceTierByTierNumber(newTargetTier);
            if (currentTierObj != null) {
                validKeys.add(currentTierObj.getAdUnitId());
            }
            if (newTargetTier < getLowestTier()) {
                PriceTier nextTierObj = findPriceTierByTierNumber(newTargetTier + 1);
                if (nextTierObj != null) {
                    validKeys.add(nextTierObj.getAdUnitId());
                }
            }
            if (newTargetTier > getHighestTier()) {
                PriceTier prevTierObj = findPriceTierByTierNumber(newTargetTier - 1);
                if (prevTierObj != null) {
                    validKeys.add(prevTierObj.getAdUnitId());
                }
            }
        } else {
            PriceTier onlyLowestTier = findPriceTierByTierNumber(newTargetTier);
            if (onlyLowestTier != null) {
                validKeys.add(onlyLowestTier.getAdUnitId());
            }
        }
        List<Integer> finalTiersToRequest = new ArrayList<>();
        boolean useSupplementLevels = false;

        // B组：使用插屏补充层级探索策略
        if ("b".equalsIgnoreCase(firebaseAbTestGroup) && currentAdRevenue > 0 && !supplementPriceTiers.isEmpty()) {
            HwLogManager.i("HwAdsMain", "B组策略：从插屏补充层级中选择当前价格(" + currentAdRevenue + ")对应层级+向上探索");
            PriceTier currentPriceTier = selectSupplementTierByPrice(currentAdRevenue * 1000.0);
            if (currentPriceTier != null) {
                finalTiersToRequest.add(currentPriceTier.getTier());
                HwLogManager.i("HwAdsMain", "B组添加当前价格对应的插屏补充层级: " + currentPriceTier.getTier() +
                        ", 广告ID: " + currentPriceTier.getAdUnitId() +
                        ", 价格: " + currentPriceTier.getMinPrice());
                PriceTier higherPriceTier = findHigherSupplementTier(currentPriceTier);
                if (higherPriceTier != null) {
                    finalTiersToRequest.add(higherPriceTier.getTier());
                    HwLogManager.i("HwAdsMain", "B组添加向上探索的插屏补充层级: " + higherPriceTier.getTier() +
                            ", 广告ID: " + higherPriceTier.getAdUnitId() +
                            ", 价格: " + higherPriceTier.getMinPrice());
                } else {
                    HwLogManager.i("HwAdsMain", "当前已是最高价格的插屏补充层级，无法向上探索");
                }
                useSupplementLevels = true;
                HwLogManager.i("HwAdsMain", "B组启用插屏补充层级探索策略，将请求层级: " + finalTiersToRequest);
            } else {
                HwLogManager.i("HwAdsMain", "B组未在插屏补充层级中找到适合当前价格的层级，使用常规策略");
            }
        }

        boolean shouldKeepExistingAds = false;
        String existingAdUnitId = null;
        // When N is not the highest tier, the N-1 unit is checked. It is kept below only in group
        // a, and only when it is flagged loaded and ready.
        if (newTargetTier > getHighestTier()) {
            int existingTier = newTargetTier - 1;
            PriceTier existingTierObj = findPriceTierByTierNumber(existingTier);
            if (existingTierObj != null) {
                existingAdUnitId = existingTierObj.getAdUnitId();
                if (interstitialAdMap.containsKey(existingAdUnitId) &&
                        Boolean.TRUE.equals(interstitialLoadedMap.get(existingAdUnitId))) {
                    MaxInterstitialAd existingAd = interstitialAdMap.get(existingAdUnitId);
                    if (existingAd != null && existingAd.isReady()) {
                        shouldKeepExistingAds = true;
                        HwLogManager.i("HwAdsMain", "N-1层插屏广告有可用缓存: " + existingAdUnitId);
                    } else {
                        HwLogManager.i("HwAdsMain", "N-1层插屏广告状态异常，不保留: " + existingAdUnitId);
                    }
                } else {
                    HwLogManager.i("HwAdsMain", "N-1层插屏广告无缓存或未加载: " + existingAdUnitId);
                }
            }
        }
        // 保留可用的广告
        List<String> keysToRemove = new ArrayList<>();
        List<MaxInterstitialAd> adsToDestroy = new ArrayList<>();

        // Units are only collected during this walk; removal from all four maps and destroy follow
        // after it.
        for (Map.Entry<String, MaxInterstitialAd> entry : this.interstitialAdMap.entrySet()) {
            String adUnitId = entry.getKey();
            boolean shouldKeep = false;
            String reason = "";
            if (adUnitId.equals(fallbackAdUnitId)) {
                shouldKeep = true;
                reason = "兜底广告";
            } else if (shownAdUnitId != null && adUnitId.equals(shownAdUnitId)) {
                shouldKeep = true;
                reason = "正在展示的广告";
            } else if (shouldReserve && adUnitId.equals(secondHighestAdUnitId)) {
                shouldKeep = true;
                reason = "B组插屏次高价素材";
            } else if ("a".equalsIgnoreCase(firebaseAbTestGroup) && shouldKeepExistingAds && adUnitId.equals(existingAdUnitId)) {
                shouldKeep = true;
                reason = "A组N-1层缓存";
            }

            if (shouldKeep) {
                HwLogManager.i("HwAdsMain", "保留插屏广告: " + adUnitId + " (" + reason + ")");
            } else {
                // A unit that is dropped also loses any reserve flag left from an earlier round.
                if (secondHighestCacheMap.containsKey(adUnitId) && !adUnitId.equals(secondHighestAdUnitId)) {
                    secondHighestCacheMap.remove(adUnitId);
                    HwLogManager.i("HwAdsMain", "移除过期的插屏次高价缓存标记: " + adUnitId);
                }
                MaxInterstitialAd ad = entry.getValue();
                if (ad != null) {
                    adsToDestroy.add(ad);
                    HwLogManager.i("HwAdsMain", "标记销毁插屏广告: " + adUnitId);
                }
                keysToRemove.add(adUnitId);
            }
        }

        for (String key : keysToRemove) {
            interstitialAdMap.remove(key);
            interstitialLoadedMap.remove(key);
            interstitialRevenueMap.remove(key);
            retryAttemptMap.remove(key);
        }
        for (MaxInterstitialAd ad : adsToDestroy) {
            try {
                ad.destroy();
                HwLogManager.i("HwAdsMain", "成功销毁插屏广告实例");
            } catch (Exception e) {
                Log.e("HwAdsMain", "销毁插屏广告实例失败", e);
            }
        }

        HwLogManager.i("HwAdsMain", "已清理非兜底插屏广告，基于层级 " + newTargetTier + " 请求新广告");
        // The new target becomes the baseline tier that checkAdsAvailabilityAndRequest looks for
        // among ready units.
        lastShowTier = newTargetTier;
        incrementAndTrackRequestRotation();
        List<String> adUnitIdsToRequest = new ArrayList<>();

        // In exploration mode only the supplement tiers are requested, not the regular N and its
        // neighbours.
        if (useSupplementLevels && !finalTiersToRequest.isEmpty()) {
            HwLogManager.i("HwAdsMain", "B组使用插屏补充层级探索策略");
            for (int tier : finalTiersToRequest) {
                PriceTier supplementTierObj = findPriceTierByTierNumber(tier);
                if (supplementTierObj != null) {
                    String adUnitId = supplementTierObj.getAdUnitId();
                    adUnitIdsToRequest.add(adUnitId);
                    HwLogManager.i("HwAdsMain", "B组插屏探索策略添加: 层级=" + tier + ", 广告ID=" + adUnitId);
                } else {
                    HwLogManager.i("HwAdsMain", "B组插屏探索策略：未找到层级" + tier + "对应的广告配置");
                }
            }
        } else {
            HwLogManager.i("HwAdsMain", "使用常规插屏层级策略");
            finalTiersToRequest.add(newTargetTier);
            if (isLowValue) {
                HwLogManager.i("HwAdsMain", "低价值情况(" + currentValue + ")，只请求最低插屏层级: " + newTargetTier);
            } else {
                // N+1 is queued only when its unit is not already flagged loaded. N-1 is queued
                // unconditionally and filtered out by the request loop below if already loaded.
                if (newTargetTier < getLowestTier()) {
                    int nextTier = newTargetTier + 1;
                    PriceTier nextPriceTier = findPriceTierByTierNumber(nextTier);
                    if (nextPriceTier != null) {
                        String adUnitId = nextPriceTier.getAdUnitId();
                        boolean alreadyRequested = interstitialAdMap.containsKey(adUnitId) &&
                                Boolean.TRUE.equals(interstitialLoadedMap.get(adUnitId));
                        if (!alreadyRequested) {
                            finalTiersToRequest.add(nextTier);
                            HwLogManager.i("HwAdsMain", "添加插屏N+1层请求: " + nextTier);
                        } else {
                            HwLogManager.i("HwAdsMain", "插屏N+1层广告已存在且已加载，跳过请求: " + nextTier);
                        }
                    }
                }
                if (newTargetTier > getHighestTier()) {
                    int prevTier = newTargetTier - 1;
                    finalTiersToRequest.add(prevTier);
                    HwLogManager.i("HwAdsMain", "添加插屏N-1层请求: " + prevTier);
                }
            }
            for (int tier : finalTiersToRequest) {
                PriceTier regularTierObj = findPriceTierByTierNumber(tier);
                if (regularTierObj != null) {
                    String adUnitId = regularTierObj.getAdUnitId();
                    adUnitIdsToRequest.add(adUnitId);
                }
            }
        }
        // Replaces the previous round's list with the IDs chosen in this round.
        lastRequestedAdUnitIds.clear();
        lastRequestedAdUnitIds.addAll(adUnitIdsToRequest);
        HwLogManager.i("HwAdsMain", "保存当前插屏请求的广告ID列表: " + lastRequestedAdUnitIds);
        // Units already flagged loaded are skipped, and tier numbers with no configured unit are
        // ignored.
        for (int tier : finalTiersToRequest) {
            PriceTier tierObj = findPriceTierByTierNumber(tier);
            if (tierObj != null) {
                String adUnitId = tierObj.getAdUnitId();
                if (interstitialAdMap.containsKey(adUnitId) &&
                        Boolean.TRUE.equals(interstitialLoadedMap.get(adUnitId))) {
                    HwLogManager.i("HwAdsMain", "插屏层级 " + tier + " 广告已缓存，跳过请求: " + adUnitId);
                } else {
                    HwLogManager.i("HwAdsMain", "请求插屏层级 " + tier + " 广告: " + adUnitId);
                    createInterstitialAd(adUnitId, tier);
                }
            }
        }
        // The fallback may have been kept while not ready, so it is checked again after the new
        // requests.
        ensureFallbackAdAvailable();
    }

    /**
     * 为B组策略选择当前价格对应的插屏补充层级
     */
    public final PriceTier selectSupplementTierByPrice(double currentPrice) {
        // Picks the supplement tier with the highest floor not above the price, which is the
        // smallest gap; e.g. floors 1.0, 3.0 and 6.0 with a price of 4.0 give the 3.0 tier. A
        // price below every floor returns null. Prices here are on the per-thousand scale.
        if (supplementPriceTiers.isEmpty()) {
            HwLogManager.i("HwAdsMain", "插屏补充层级配置为空，无法选择补充层级");
            return null;
        }
        PriceTier selectedTier = null;
        double smallestDifference = Double.MAX_VALUE;
        // 查找最接近且不高于当前价格的插屏补充层级
        for (PriceTier tier : supplementPriceTiers) {
            if (tier.getMinPrice() <= currentPrice) {
                double difference = currentPrice - tier.getMinPrice();
                if (difference < smallestDifference) {
                    smallestDifference = difference;
                    selectedTier = tier;
                }
            }
        }
        if (selectedTier != null) {
            HwLogManager.i("HwAdsMain", "选择插屏补充层级: 层级=" + selectedTier.getTier() +
                    ", 价格=" + selectedTier.getMinPrice() +
                    ", 目标价格=" + currentPrice);
        } else {
            HwLogManager.i("HwAdsMain", "未找到合适的插屏补充层级，目标价格: " + currentPrice);
        }

        return selectedTier;
    }

    /**
     * 查找比指定插屏补充层级价格更高的层级（用于向上探索）
     */
    public final PriceTier findHigherSupplementTier(PriceTier currentTier) {
        // Returns the supplement tier with the smallest floor strictly above the given tier's
        // floor, whatever the list order. With floors 1.0, 3.0 and 6.0 and a current floor of 3.0
        // it returns the 6.0 tier, and from 6.0 it returns null. Tiers that share the current
        // floor are never chosen.
        if (currentTier == null || supplementPriceTiers.isEmpty()) {
            return null;
        }
        PriceTier higherTier = null;
        double currentPrice = currentTier.getMinPrice();

        // 在插屏补充层级列表中查找比当前层级价格更高的最小层级
        for (PriceTier tier : supplementPriceTiers) {
            if (tier.getMinPrice() > currentPrice) {
                if (higherTier == null || tier.getMinPrice() < higherTier.getMinPrice()) {
                    higherTier = tier;
                }
            }
        }
        if (higherTier != null) {
            HwLogManager.i("HwAdsMain", "找到更高价格的插屏补充层级: " + higherTier.getTier() +
                    ", 价格: " + higherTier.getMinPrice() + " (当前价格: " + currentPrice + ")");
        } else {
            HwLogManager.i("HwAdsMain", "未找到更高价格的插屏补充层级 (当前价格: " + currentPrice + ")");
        }
        
        return higherTier;
    }

    /**
     * 检查是否是插屏补充层级（200系列）
     */
    public final boolean isSupplementTierNumber(int tier) {
        // Regular tiers use small numbers and the fallback uses 0, while parseSupplementLevels
        // adds 200 to each supplement tier, so 200 and above marks a supplement tier.
        return tier >= 200;
    }

}
