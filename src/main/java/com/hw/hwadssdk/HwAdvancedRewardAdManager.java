/*
 * Keeps a pool of MAX rewarded ads keyed by ad unit ID and chooses which price tiers to load from
 * a per-user value taken from the revenue of shown ads. Settings come from HwAdsMain: supplement
 * tiers, thresholds and retry limits. Persistent state lives in SharedPreferences and resets each
 * day: a two-entry value history, a rotation counter and a first-launch flag. Loading starts at
 * initializeAdRequest, and the listeners built in createRewardedAd update the shared maps. After
 * each display or close, those listeners call checkAdsAvailabilityAndRequest and
 * clearNonFallbackAdsAndRequestNew, which rebuild the pool around a target tier N, and
 * showBestRewardAd shows the ready ad with the highest recorded revenue.
 */
package com.hw.hwadssdk;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdRevenueListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Tier numbers run the opposite way to price: a smaller number has a higher min price, so the
 * "highest" tier methods return the smallest number and the "lowest" tier methods return the
 * largest number.
 */
public class HwAdvancedRewardAdManager {
    /**
     * Live ad instances by ad unit ID. The fallback unit stays here except when the display-time
     * discard rule or clearAllRewardAds removes it.
     */
    public final Map<String, MaxRewardedAd> rewardAdMap = new ConcurrentHashMap<>();
    /**
     * Per-unit revenue in raw SDK units, not multiplied by 1000. It is 0.0 at creation and is
     * overwritten on load and on revenue paid, and getBestRewardAdUnitId compares these values.
     */
    public final Map<String, Double> rewardRevenueMap = new ConcurrentHashMap<>();
    /**
     * True only from a successful load until the ad is shown, reloaded or fails. An ad counts as
     * usable only when this is true and its instance also reports isReady.
     */
    public final Map<String, Boolean> rewardLoadedMap = new ConcurrentHashMap<>();
    /**
     * Consecutive load failures per unit. A successful load resets the count to 0, and reaching
     * the retry limit removes it, so the next failure starts again at 1.
     */
    public final Map<String, Integer> retryAttemptMap = new ConcurrentHashMap<>();
    
    /**
     * Regular tiers, kept sorted by ascending tier number, which is also descending min price.
     */
    public List<PriceTier> activePriceTiers = new ArrayList<>();
    public String fallbackAdUnitId;
    public HwAdsMain hwAdsMain;
    public SharedPreferences pref;
    
    /**
     * Holds at most two values, each an ad revenue multiplied by 1000. It is persisted as a
     * comma-separated string and averaged by getCurrentUserValue.
     */
    public List<Double> userValueHistory = new ArrayList<>();
    /**
     * Persisted count of request rounds. It is incremented at the start of each round and reset to
     * 0 on a new day.
     */
    public int requestRotationCount;

    /**
     * Tier of the last positive-tier ad shown or closed. Each pool rebuild also overwrites it with
     * the new target tier.
     */
    public int lastShowTier = 0;
    /**
     * True while only the fallback has been requested. It is cleared after the first fallback
     * display completes, after a first-round display on a non-fallback tier, or when the first
     * fallback fails to display.
     */
    public boolean isFirstRequest = true;
    /**
     * Set to false and then true around every fallback creation call.
     */
    public boolean hasFallbackAdRequested = false;
    public boolean hasRemoveAds = false;

    public String firebaseAbTestGroup = "a";
    public boolean isFirstLaunchToday = true;

    /**
     * Revenue of the last positive-revenue display multiplied by 1000. When above 0 it takes
     * priority over the stored history in every target-tier calculation.
     */
    public double latestAdRevenue = 0.0;

    /**
     * Extra tiers from server config, with tier numbers offset by 100. They are requested only
     * when a rebuild would repeat an ad unit ID from the previous round.
     */
    public List<PriceTier> supplementPriceTiers = new ArrayList<>();

    /**
     * IDs planned by the last pool rebuild. The next rebuild compares against this list to detect
     * repeats.
     */
    public List<String> lastRequestedAdUnitIds = new ArrayList<>();

    /**
     * One of "normal", "supplement" or "cached_second_highest". recordAdDisplaySource writes it
     * just before calculateTierLevel reads it in onAdDisplayed.
     */
    public String displayedAdSource = "normal";

    /**
     * Units kept through a rebuild as the best remaining ad. A unit's mark is dropped when that
     * unit is displayed, or at a later rebuild that does not keep it.
     */
    public final Map<String, Boolean> secondHighestCacheMap = new ConcurrentHashMap<>();

    /**
     * Keys of the form adUnitId_creativeId already reported as clicked. The set is cleared on a
     * new day, so each creative's click is reported at most once per day.
     */
    public final Set<String> clickedAdIds = new HashSet<>();

    /**
     * Tier N chosen by the latest request round, 0 until one runs. Display classification and the
     * reload decision both read it.
     */
    public int currentRequestTargetTier = 0;

    /**
     * While true, request paths only keep the fallback loaded. Every display recomputes it against
     * getLowValueThreshold.
     */
    public boolean isLowValueUser = false;
    
    /**
     * Time of the last recovery attempt. It limits isAnyRewardAdLoaded and showBestRewardAd
     * together to one fallback recovery per 10 seconds.
     */
    public long lastRecoveryCheckTime = 0;

    /**
     * Declared but not read or written in this class.
     */
    public final Map adDisplayStartTimeMap = new ConcurrentHashMap<>();

    /**
     * Must be set from outside. While it stays empty, a pending catfish round is only logged as a
     * warning and dropped.
     */
    public String admobCatfishAdUnitId = "";

    /**
     * Network name, lowercased, of the previous display; set after every display except qualifying
     * repeats, which keep it unchanged.
     */
    public String lastWinningNetworkInGroupB = "";

    /**
     * Counts consecutive displays at 10 or more (revenue times 1000) by the same network for which
     * isAdMob is false.
     */
    public int consecutiveWinCountInGroupB = 0;

    /**
     * Set by the display-time bidding checks. The next clearNonFallbackAdsAndRequestNew reads it,
     * loads the catfish unit at tier -10 and clears it.
     */
    public boolean shouldTriggerCatfishNextRound = false;

    /**
     * The last three qualifying display revenues in raw units, oldest first, used to detect
     * falling prices.
     */
    public LinkedList<Double> recentWinningPricesGroupB = new LinkedList<>();

    /**
     * Makes the first-round probing in onAdLoaded run only once for each manager instance, even if
     * the fallback loads again.
     */
    public boolean isBGroupFirstFallbackLoaded = false;

    /**
     * Blocks nested runs of checkAdsAvailabilityAndRequest, which sets and clears it in
     * try/finally. onAdHidden also skips its emergency refill while it is set.
     */
    public volatile boolean isRequestingNewAds = false;

    /**
     * The setup order matters here. History is loaded, then the day check may wipe it, and only
     * then is the first-launch flag read, so a new day always counts as a first launch.
     */
    public HwAdvancedRewardAdManager(HwAdsMain hwAdsMain, Context context, String fallbackAdUnitId) {
        this.hwAdsMain = hwAdsMain;
        this.fallbackAdUnitId = fallbackAdUnitId;
        this.pref = context.getSharedPreferences("HwAdvancedAdManager", Context.MODE_PRIVATE);
        
        requestRotationCount = pref.getInt("request_rotation_count", 0);
        
        // The history must be loaded before checkAndResetUserValue, so that a new-day reset clears
        // the values just loaded and rewrites the stored string.
        loadUserValueFromPrefs();
        boolean isNewDay = checkAndResetUserValue();
        
        // This must be read after checkAndResetUserValue, because a new day writes true to this
        // key.
        isFirstLaunchToday = pref.getBoolean("is_first_launch_today", true);
        
        // Stored values are multiplied by 1000, so they are divided back before comparing with the
        // raw-unit threshold. For example, a stored 0.5 becomes 0.0005, which is below the default
        // 0.001, so the user is marked low value.
        if (!isNewDay && !userValueHistory.isEmpty()) {
            double userValue = getCurrentUserValue();
            isLowValueUser = checkIfLowValueUser(userValue / 1000.0);
            HwLogManager.i("HwAdsMain", "根据历史价值初始化用户状态: " + (isLowValueUser ? "低价值" : "正常") + ", 历史价值: " + userValue / 1000.0);
        } else {
            isLowValueUser = false;
            HwLogManager.i("HwAdsMain", "初始化用户状态为正常用户 (新的一天: " + isNewDay + ", 无历史记录: " + userValueHistory.isEmpty() + ")");
        }
        
        if (isFirstLaunchToday) {
            // Writing false makes later constructions on the same day read false, until
            // checkAndResetUserValue detects a new day and writes true again.
            pref.edit().putBoolean("is_first_launch_today", false).apply();
            Log.i("HwAdsMain", "当天首次启动应用");
        } else {
            Log.i("HwAdsMain", "当天二次启动应用");
        }
        
        parseSupplementLevels();
        
        // When this is true, initializeAdRequest loads only the fallback, and the higher tiers are
        // explored once it loads.
        isFirstRequest = userValueHistory.isEmpty() || isNewDay || isFirstLaunchToday;
        
        HwLogManager.i("HwAdsMain", "初始化广告管理器 - 历史记录数: " + userValueHistory.size() + 
                      ", 是否新的一天: " + isNewDay + ", 是否为首次请求: " + isFirstRequest);
    }

    /**
     * Copies the given tiers into the existing list rather than replacing it, then sorts by
     * ascending tier number. Tier mapping reads this list, so it should be filled before any
     * request round.
     */
    public void setPriceTiers(List<PriceTier> list) {
        this.activePriceTiers.clear();
        this.activePriceTiers.addAll(list);
        Collections.sort(this.activePriceTiers, new Comparator<PriceTier>() {
            public int compare(PriceTier priceTier, PriceTier priceTier2) {
                return Integer.compare(priceTier.getTier(), priceTier2.getTier());
            }
        });
        HwLogManager.i("HwAdsMain", "设置价格层级: " + this.activePriceTiers.size() + " 个层级");
    }

    /**
     * Expects a JSON array of objects with ad_unit_id, min_price and tier. Each tier gets 100
     * added, so that for config tiers of 0 or more isSupplementTierNumber recognises it; for
     * example, config tier 2 becomes 102.
     */
    public final void parseSupplementLevels() {
        this.supplementPriceTiers.clear();
        
        // A null or blank config leaves the list empty, which turns off the supplement strategy in
        // clearNonFallbackAdsAndRequestNew.
        String supplementLevelsStr = this.hwAdsMain.getSupplementLevels();
        if (supplementLevelsStr == null || supplementLevelsStr.trim().isEmpty()) {
            HwLogManager.i("HwAdsMain", "补充层级配置为空");
            return;
        }
        
        try {
            JSONArray jsonArray = new JSONArray(supplementLevelsStr);
            
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);
                String adUnitId = jsonObject.getString("ad_unit_id");
                double minPrice = jsonObject.getDouble("min_price");
                int tier = jsonObject.getInt("tier") + 100;
                
                PriceTier priceTier = new PriceTier(adUnitId, minPrice, tier);
                this.supplementPriceTiers.add(priceTier);
            }
            
            Collections.sort(this.supplementPriceTiers, new Comparator<PriceTier>() {
                public int compare(PriceTier priceTier, PriceTier priceTier2) {
                    return Integer.compare(priceTier.getTier(), priceTier2.getTier());
                }
            });
            
            HwLogManager.i("HwAdsMain", "解析补充层级配置成功，共 " + this.supplementPriceTiers.size() + " 个层级");
            
            for (PriceTier priceTier : this.supplementPriceTiers) {
                HwLogManager.i("HwAdsMain", "补充层级: " + priceTier.getTier() + ", ID: " + priceTier.getAdUnitId() + ", 价格: " + priceTier.getMinPrice());
            }
            
        } catch (Exception e) {
            // Entries parsed before a failing entry stay in the list, but the sort step is skipped
            // for them.
            Log.e("HwAdsMain", "解析补充层级配置失败", e);
        }
    }

    /**
     * Returns false when either list is empty. For example, a previous round of [A, B] and a new
     * plan of [B, C] returns true on B.
     */
    public final boolean hasAdUnitIdOverlap(List<String> list) {
        if (this.lastRequestedAdUnitIds.isEmpty() || list.isEmpty()) {
            return false;
        }
        
        for (String adUnitId : list) {
            if (this.lastRequestedAdUnitIds.contains(adUnitId)) {
                HwLogManager.i("HwAdsMain", "检测到广告ID重合: " + adUnitId);
                return true;
            }
        }
        
        return false;
    }

    /**
     * Picks the supplement tier whose min price is closest to the target without exceeding it. For
     * example, with min prices 5, 10 and 20 and a target of 12, it picks 10; a target of 3 returns
     * null. On equal differences the first in tier order is kept, because the comparison is
     * strict.
     */
    public final PriceTier selectSupplementTierByPrice(double targetPrice) {
        if (this.supplementPriceTiers.isEmpty()) {
            HwLogManager.i("HwAdsMain", "补充层级配置为空，无法选择补充层级");
            return null;
        }
        
        PriceTier priceTier = null;
        double minDifference = Double.MAX_VALUE;
        
        for (PriceTier candidate : this.supplementPriceTiers) {
            if (candidate.getMinPrice() <= targetPrice) {
                double difference = targetPrice - candidate.getMinPrice();
                if (difference < minDifference) {
                    minDifference = difference;
                    priceTier = candidate;
                }
            }
        }
        
        if (priceTier != null) {
            HwLogManager.i("HwAdsMain", "选择补充层级: 层级=" + priceTier.getTier() + ", 价格=" + priceTier.getMinPrice() + ", 目标价格=" + targetPrice);
        } else {
            HwLogManager.i("HwAdsMain", "未找到合适的补充层级，目标价格: " + targetPrice);
        }
        
        return priceTier;
    }

    /**
     * Returns the supplement tier with the smallest min price strictly above the given tier's
     * price. With prices 5, 10 and 20 and the given tier at 10, it returns 20; tiers with an equal
     * price are never chosen.
     */
    public final PriceTier findHigherSupplementTier(PriceTier priceTier) {
        if (priceTier == null || this.supplementPriceTiers.isEmpty()) {
            return null;
        }
        
        double currentPrice = priceTier.getMinPrice();
        PriceTier higherTier = null;
        double minHigherPrice = Double.MAX_VALUE;
        
        for (PriceTier tier : this.supplementPriceTiers) {
            if (tier.getMinPrice() > currentPrice) {
                if (higherTier == null || tier.getMinPrice() < minHigherPrice) {
                    higherTier = tier;
                    minHigherPrice = tier.getMinPrice();
                }
            }
        }
        
        if (higherTier != null) {
            HwLogManager.i("HwAdsMain", "找到更高价格的补充层级: " + higherTier.getTier() + ", 价格: " + higherTier.getMinPrice() + " (当前价格: " + currentPrice + ")");
        } else {
            HwLogManager.i("HwAdsMain", "未找到更高价格的补充层级 (当前价格: " + currentPrice + ")");
        }
        
        return higherTier;
    }

    /**
     * Checks in priority order: a second-highest cache mark wins, then a match on a supplement
     * unit ID, and anything else is "normal".
     */
    public final void recordAdDisplaySource(String adUnitId) {
        if (this.secondHighestCacheMap.containsKey(adUnitId) && Boolean.TRUE.equals(this.secondHighestCacheMap.get(adUnitId))) {
            this.displayedAdSource = "cached_second_highest";
            HwLogManager.i("HwAdsMain", "记录展示广告来源: 次高价缓存");
            return;
        }
        
        for (PriceTier priceTier : this.supplementPriceTiers) {
            if (priceTier.getAdUnitId().equals(adUnitId)) {
                this.displayedAdSource = "supplement";
                HwLogManager.i("HwAdsMain", "记录展示广告来源: 补充层级");
                return;
            }
        }
        
        this.displayedAdSource = "normal";
        HwLogManager.i("HwAdsMain", "记录展示广告来源: 正常层级");
    }

    /**
     * Maps a display to a reporting code: -4 for a supplement unit, -2 for the fallback or tier 0,
     * -3 for the cached second-highest ad, 0, 1 or -1 for N, N+1 or N-1, and 0 otherwise. With N =
     * 3, tier 4 gives 1, tier 2 gives -1 and tier 5 gives the default 0. The N±1 codes apply only
     * after a request round has set N.
     */
    public final int calculateTierLevel(String adUnitId, int displayedTier) {
        for (PriceTier priceTier : this.supplementPriceTiers) {
            if (priceTier.getAdUnitId().equals(adUnitId)) {
                int tierCode = -4;
                HwLogManager.i("HwAdsMain", "展示补充层级广告，层级代码: " + tierCode);
                return tierCode;
            }
        }
        
        int tierCode;
        if (displayedTier == 0 || adUnitId.equals(this.fallbackAdUnitId)) {
            tierCode = -2;
            HwLogManager.i("HwAdsMain", "展示兜底广告，层级代码: " + tierCode);
            return tierCode;
        }
        
        if ("cached_second_highest".equals(this.displayedAdSource)) {
            tierCode = -3;
            HwLogManager.i("HwAdsMain", "展示次高价缓存广告，层级代码: " + tierCode);
            return tierCode;
        }
        
        if (this.currentRequestTargetTier > 0) {
            if (displayedTier == this.currentRequestTargetTier) {
                tierCode = 0;
                HwLogManager.i("HwAdsMain", "展示目标层级广告 (N)，层级代码: " + tierCode);
                return tierCode;
            }
            if (displayedTier == this.currentRequestTargetTier + 1) {
                tierCode = 1;
                HwLogManager.i("HwAdsMain", "展示目标层级+1广告 (N+1)，层级代码: " + tierCode);
                return tierCode;
            }
            if (displayedTier == this.currentRequestTargetTier - 1) {
                tierCode = -1;
                HwLogManager.i("HwAdsMain", "展示目标层级-1广告 (N-1)，层级代码: " + tierCode);
                return tierCode;
            }
        }
        
        tierCode = 0;
        HwLogManager.i("HwAdsMain", "展示其他层级广告，层级代码: " + tierCode + " (默认)");
        return tierCode;
    }

    /**
     * Passing true destroys the whole pool, and later load, retry and show paths check the flag.
     * Passing false only clears the flag and starts no load by itself.
     */
    public void setRemoveAdsStatus(boolean hasRemoveAds) {
        this.hasRemoveAds = hasRemoveAds;
        if (hasRemoveAds) {
            HwLogManager.i("HwAdsMain", "用户已购买去广告，将不再加载广告");
            clearAllRewardAds();
        }
    }
    
    /**
     * Parses the server value. If the value is not a number, it falls back to 0.001 in raw revenue
     * units.
     */
    public final double getLowValueThreshold() {
        try {
            return Double.parseDouble(this.hwAdsMain.getLowValueThreshold());
        } catch (NumberFormatException e) {
            Log.e("HwAdsMain", "解析低价值阈值失败，使用默认值0.001", e);
            return 0.001;
        }
    }

    /**
     * A null or empty value, or any failure while reading or parsing it, gives the default of 0.2.
     */
    public final double getFallbackDiscardRatio() {
        try {
            String cloudConfig = this.hwAdsMain.getFallbackDiscardRatio();
            if (cloudConfig != null && !cloudConfig.isEmpty()) {
                return Double.parseDouble(cloudConfig);
            }
        } catch (Exception e) {
            Log.e("HwAdsMain", "获取服务端兜底淘汰比例失败，使用默认值 0.2", e);
        }
        return 0.2;
    }

    /**
     * The argument must be in raw revenue units, matching the threshold, not the value multiplied
     * by 1000.
     */
    public final boolean checkIfLowValueUser(double adRevenue) {
        double threshold = getLowValueThreshold();
        boolean isLow = adRevenue < threshold;
        HwLogManager.i("HwAdsMain", "检查用户价值: 广告收入=" + adRevenue + ", 阈值=" + threshold + ", 是否低价值=" + isLow);
        return isLow;
    }

    /**
     * Parses the server value, falling back to 0.01 in raw units if it is not a number.
     */
    public final double getReserveSecondHighest() {
        try {
            return Double.parseDouble(this.hwAdsMain.getReserveSecondHighest());
        } catch (NumberFormatException e) {
            Log.e("HwAdsMain", "解析保留次高价阈值失败，使用默认值0.01", e);
            return 0.01;
        }
    }

    /**
     * The comparison is inclusive, so a display price equal to the threshold, for example 0.01
     * against 0.01, reserves the second-highest ad.
     */
    public final boolean shouldReserveSecondHighest(double displayPrice) {
        double threshold = getReserveSecondHighest();
        boolean shouldReserve = displayPrice >= threshold;
        HwLogManager.i("HwAdsMain", "Firebase AB测试B组 - 展示价格: " + displayPrice + ", 阈值: " + threshold + ", 是否保留次高价: " + shouldReserve);
        return shouldReserve;
    }

    /**
     * Returns the highest-revenue unit among the other ready, loaded units. Because the displayed
     * ad is excluded, this is the second highest overall when the displayed ad was the top. For
     * example, with A at 0.02 (excluded), B at 0.015 and C at 0.005, it returns B. It returns null
     * when no candidate exists or on any exception.
     */
    public final String getSecondHighestRevenueAdUnitId(String excludedAdUnitId) {
        List<Map.Entry<String, Double>> list = new ArrayList<>();
        try {
            for (Map.Entry<String, MaxRewardedAd> entry : this.rewardAdMap.entrySet()) {
                String key = entry.getKey();
                MaxRewardedAd maxRewardedAd = entry.getValue();
                
                if (key.equals(excludedAdUnitId)) {
                    HwLogManager.i("HwAdsMain", "排除当前展示的广告: " + key);
                    continue;
                }
                
                if (maxRewardedAd != null && maxRewardedAd.isReady()) {
                    Boolean isLoaded = this.rewardLoadedMap.get(key);
                    if (Boolean.TRUE.equals(isLoaded)) {
                        Double revenue = this.rewardRevenueMap.get(key);
                        double revenueValue = revenue != null ? revenue : 0.0;
                        list.add(new AbstractMap.SimpleEntry<>(key, revenueValue));
                    }
                }
            }
            
            HwLogManager.i("HwAdsMain", "找到 " + list.size() + " 个候选广告进行最高价排序");
            if (list.isEmpty()) {
                HwLogManager.i("HwAdsMain", "无候选广告，无法确定最高价");
                return null;
            }
            
            Collections.sort(list, new Comparator<Map.Entry<String, Double>>() {
                public int compare(Map.Entry<String, Double> entry, Map.Entry<String, Double> entry2) {
                    // The arguments are swapped so the list sorts in descending order of revenue,
                    // putting the best candidate at index 0.
                    return Double.compare(entry2.getValue(), entry.getValue());
                }
            });
            
            return list.get(0).getKey();
            
        } catch (Exception e) {
            Log.e("HwAdsMain", "getSecondHighestRevenueAdUnitId 发生异常", e);
            return null;
        }
    }

    /**
     * Returns the mean of the stored values, or 0.0 when there are none. For example, [10, 20]
     * gives 15.
     */
    public double getCurrentUserValue() {
        if (this.userValueHistory.isEmpty()) {
            return 0.0;
        }
        
        if (this.userValueHistory.size() == 1) {
            return this.userValueHistory.get(0);
        }
        
        double sum = 0.0;
        for (Double value : this.userValueHistory) {
            sum += value;
        }
        
        return sum / this.userValueHistory.size();
    }

    /**
     * Ignores values of zero or less. It keeps a two-entry rolling window: [10, 20] plus 30
     * becomes [20, 30], and then the mean is 25.
     */
    public final void addUserValueRecord(double value) {
        if (value <= 0.0) {
            return;
        }
        
        if (this.userValueHistory.size() >= 2) {
            this.userValueHistory.remove(0);
        }
        
        this.userValueHistory.add(value);
        saveUserValueToPrefs();
        
        HwLogManager.i("HwAdsMain", "添加用户价值记录: " + value + ", 最近两次均值: " + getCurrentUserValue());
    }

    /**
     * Writes the values as a comma-separated string, for example "12.5,8.0". Every save also
     * stamps the current time, so the next day check measures from the last save.
     */
    public final void saveUserValueToPrefs() {
        StringBuilder sb = new StringBuilder();
        for (Double value : this.userValueHistory) {
            if (value != null) {
                sb.append(value).append(",");
            }
        }
        if (sb.length() > 0) {
            sb.deleteCharAt(sb.length() - 1);
        }
        this.pref.edit()
            .putString("reward_user_value", sb.toString())
            .putLong("last_value_reset_date", System.currentTimeMillis())
            .apply();
    }

    /**
     * Each part that fails to parse is skipped on its own, and the valid parts are still loaded.
     */
    public final void loadUserValueFromPrefs() {
        this.userValueHistory.clear();
        String stringValue = this.pref.getString("reward_user_value", "");
        if (!stringValue.isEmpty()) {
            for (String part : stringValue.split(",")) {
                try {
                    this.userValueHistory.add(Double.parseDouble(part));
                } catch (NumberFormatException e) {
                    Log.e("HwAdsMain", "解析用户价值失败", e);
                }
            }
        }
        HwLogManager.i("HwAdsMain", "从本地加载用户价值历史: " + this.userValueHistory.size() + " 条记录");
    }

    /**
     * When no date has been stored, the default of 0 falls on a different calendar day, so the
     * first run counts as a new day. A new day clears the history, re-arms the first-launch flag,
     * zeroes the rotation count and forgets clicked creatives.
     */
    public final boolean checkAndResetUserValue() {
        boolean resetNeeded = isNewDay(this.pref.getLong("last_value_reset_date", 0), System.currentTimeMillis());
        if (resetNeeded) {
            HwLogManager.i("HwAdsMain", "新的一天，重置用户价值历史");
            this.userValueHistory.clear();
            saveUserValueToPrefs();
            
            this.pref.edit().putBoolean("is_first_launch_today", true).apply();
            
            this.requestRotationCount = 0;
            this.pref.edit().putInt("request_rotation_count", 0).apply();
            HwLogManager.i("HwAdsMain", "重置请求轮转计数为0");
            
            clearClickedAdIds();
        }
        return resetNeeded;
    }

    /**
     * Calendar fields 1 and 6 are YEAR and DAY_OF_YEAR, read in the default time zone. Any change
     * of date counts as a new day, including a clock set backwards.
     */
    public final boolean isNewDay(long lastTime, long currentTime) {
        Calendar lastCalendar = Calendar.getInstance();
        lastCalendar.setTimeInMillis(lastTime);
        Calendar currentCalendar = Calendar.getInstance();
        currentCalendar.setTimeInMillis(currentTime);
        return lastCalendar.get(1) != currentCalendar.get(1) || lastCalendar.get(6) != currentCalendar.get(6);
    }

    /**
     * Entry point for loading. In the first round only the fallback is loaded at tier 0, and its
     * onAdLoaded starts probing the higher-priced tiers; later rounds go directly to tier
     * selection.
     */
    public void initializeAdRequest() {
        
        if (this.hasRemoveAds) {
            HwLogManager.i("HwAdsMain", "用户已购买去广告，跳过广告初始化");
            return;
        }

        if (this.isFirstRequest) {
            incrementAndTrackRequestRotation();            
            HwLogManager.i("HwAdsMain", "首次请求，加载兜底广告: " + this.fallbackAdUnitId);
            createRewardedAd(this.fallbackAdUnitId, 0);
            this.hasFallbackAdRequested = true;
        } else {
            HwLogManager.i("HwAdsMain", "非首次请求，根据历史价值请求广告");
            requestAdsBasedOnUserValue();
        }
    }

    /**
     * Always keeps the fallback loaded first. For users who are not low value, it requests tier N
     * and, where they exist, N+1 and N-1, based on the current value estimate.
     */
    public final void requestAdsBasedOnUserValue() {
        if (this.hasRemoveAds) {
            return;
        }

        if (this.isLowValueUser) {
            HwLogManager.i("HwAdsMain", "低价值用户，只请求兜底广告");
            ensureFallbackAdAvailable();
        } else {
            ensureFallbackAdAvailable();
            
            double userValue;
            // The value source has a fixed priority: the latest display revenue, then the stored
            // history mean (only when this is not the first launch today), and otherwise 0.
            if (this.latestAdRevenue > 0) {
                userValue = this.latestAdRevenue;
                HwLogManager.i("HwAdsMain", "使用最新广告价值: " + userValue);
            } else if (!isFirstLaunchToday && !this.userValueHistory.isEmpty()) {
                userValue = getCurrentUserValue();
                HwLogManager.i("HwAdsMain", "当天二次启动，使用历史广告价值: " + userValue);
            } else {
                userValue = 0.0;
                HwLogManager.i("HwAdsMain", "无有效价值记录，使用默认值: " + userValue);
            }

            // A value of 0 maps to the highest tier (the smallest number). isValueBelowAllTiers(0)
            // is also true, so only that highest-priced tier is requested.
            int targetTier = findTierByUserValue(userValue);
            this.currentRequestTargetTier = targetTier;
            
            HwLogManager.i("HwAdsMain", "根据用户价值请求广告 - 当前价值: " + userValue + 
                          ", 目标层级: " + targetTier + ", 上次展示层级: " + this.lastShowTier);
            
            // Low-value users do not reach this point; their rounds are counted in
            // ensureFallbackAdAvailable when the fallback is recreated.
            incrementAndTrackRequestRotation();
            
            List<Integer> tiersToRequest = new ArrayList<>();
            tiersToRequest.add(targetTier);
            
            if (isValueBelowAllTiers(userValue)) {
                HwLogManager.i("HwAdsMain", "低价值情况(" + userValue + ")，只请求最低层级: " + targetTier);
            } else {
                // 区间控制：最多请求N、N+1、N-1三个层级
                if (targetTier < getLowestTier()) {
                    int tierNext = targetTier + 1;
                    tiersToRequest.add(tierNext);
                    HwLogManager.i("HwAdsMain", "添加N+1层请求: " + tierNext);
                }
                
                // N-1 is added only when N is not already the highest tier. With tiers 1 to 5 and
                // N = 3, the request is 3, 4 and 2; with N = 1 it is 1 and 2; with N = 5 it is 5
                // and 4.
                if (targetTier > getHighestTier()) {
                    int tierPrev = targetTier - 1;
                    tiersToRequest.add(tierPrev);
                    HwLogManager.i("HwAdsMain", "添加N-1层请求: " + tierPrev);
                }
            }
            
            for (Integer tier : tiersToRequest) {
                PriceTier priceTier = findPriceTierByTierNumber(tier);
                if (priceTier != null) {
                    // A unit that already exists but is not loaded is loaded again through
                    // createRewardedAd, which reuses the existing instance.
                    if (!this.rewardAdMap.containsKey(priceTier.getAdUnitId()) || 
                        !Boolean.TRUE.equals(this.rewardLoadedMap.get(priceTier.getAdUnitId()))) {
                        HwLogManager.i("HwAdsMain", "请求层级 " + tier + " 广告: " + priceTier.getAdUnitId());
                        createRewardedAd(priceTier.getAdUnitId(), tier);
                    } else {
                        HwLogManager.i("HwAdsMain", "层级 " + tier + " 广告已缓存: " + priceTier.getAdUnitId());
                    }
                }
            }
        }
    }

    public final void clearClickedAdIds() {
        this.clickedAdIds.clear();
        HwLogManager.i("HwAdsMain", "已清理点击广告ID记录");
    }

    /**
     * Maps a value (revenue multiplied by 1000) to a tier. With tier 1 at min 50, tier 2 at 20 and
     * tier 3 at 5: a value of 0 gives 1, a value of 3 is below all and gives 3, 80 is above 75 (50
     * × 1.5) and gives 1, and 25 gives 2.
     */
    public final int findTierByUserValue(double userValue) {
        if (userValue <= 0.0 || this.activePriceTiers.isEmpty()) {
            int highestTier = getHighestTier();
            HwLogManager.i("HwAdsMain", "无价值记录，返回最高层级: " + highestTier);
            return highestTier;
        }
        
        if (isValueBelowAllTiers(userValue)) {
            int lowestTier = getLowestTier();
            HwLogManager.i("HwAdsMain", "价值低于所有层级(" + userValue + ")，返回最低层级: " + lowestTier);
            return lowestTier;
        }
        
        if (isValueAboveAllTiers(userValue)) {
            int highestTier = getHighestTier();
            HwLogManager.i("HwAdsMain", "价值高于所有层级(" + userValue + ")，返回最高层级: " + highestTier);
            return highestTier;
        }
        
        List<PriceTier> sortedTiers = new ArrayList<>(this.activePriceTiers);
        Collections.sort(sortedTiers, new Comparator<PriceTier>() {
            public int compare(PriceTier priceTier, PriceTier priceTier2) {
                return Integer.compare(priceTier.getTier(), priceTier2.getTier());
            }
        });
        
        // Returns the first tier, in ascending number order, whose min price does not exceed the
        // value; this is the most expensive tier the value can reach.
        for (int i = 0; i < sortedTiers.size(); i++) {
            PriceTier priceTier = sortedTiers.get(i);
            if (userValue >= priceTier.getMinPrice()) {
                HwLogManager.i("HwAdsMain", "找到匹配层级: 用户价值=" + userValue + ", 层级=" + priceTier.getTier() + ", 最低价=" + priceTier.getMinPrice());
                return priceTier.getTier();
            }
        }
        
        int lowestTier = getLowestTier();
        HwLogManager.i("HwAdsMain", "未找到匹配层级，返回最低层级: " + lowestTier);
        return lowestTier;
    }

    /**
     * Searches the regular tiers first. It then searches the supplement tiers only for numbers of
     * 100 or more, and returns null when neither list matches.
     */
    public final PriceTier findPriceTierByTierNumber(int tierNumber) {
        for (PriceTier priceTier : this.activePriceTiers) {
            if (priceTier.getTier() == tierNumber) {
                return priceTier;
            }
        }
        
        if (isSupplementTierNumber(tierNumber)) {
            for (PriceTier priceTier : this.supplementPriceTiers) {
                if (priceTier.getTier() == tierNumber) {
                    HwLogManager.i("HwAdsMain", "在补充层级中找到: tier=" + tierNumber + ", adUnitId=" + priceTier.getAdUnitId());
                    return priceTier;
                }
            }
        }
        
        return null;
    }

    /**
     * Returns the largest tier number, which is the cheapest tier, and never less than 1, so an
     * empty list gives 1.
     */
    public final int getLowestTier() {
        int maxTier = 1;
        for (PriceTier priceTier : this.activePriceTiers) {
            if (priceTier.getTier() > maxTier) {
                maxTier = priceTier.getTier();
            }
        }
        return maxTier;
    }

    /**
     * Returns the smallest tier number, which is the most expensive tier, or 1 when the list is
     * empty.
     */
    public final int getHighestTier() {
        int minTier = Integer.MAX_VALUE;
        for (PriceTier priceTier : this.activePriceTiers) {
            if (priceTier.getTier() < minTier) {
                minTier = priceTier.getTier();
            }
        }
        return minTier == Integer.MAX_VALUE ? 1 : minTier;
    }

    /**
     * An empty tier list or a value of zero or less counts as below all tiers, which limits the
     * request to the single target tier.
     */
    public final boolean isValueBelowAllTiers(double value) {
        if (this.activePriceTiers.isEmpty() || value <= 0.0) {
            return true;
        }
        
        double minPrice = Double.MAX_VALUE;
        for (PriceTier priceTier : this.activePriceTiers) {
            if (priceTier.getMinPrice() < minPrice) {
                minPrice = priceTier.getMinPrice();
            }
        }
        
        return value < minPrice;
    }

    /**
     * Compares against 1.5 times the min price of the smallest-numbered tier. With that min price
     * at 50, only values above 75 count.
     */
    public final boolean isValueAboveAllTiers(double value) {
        if (this.activePriceTiers.isEmpty() || value <= 0.0) {
            return false;
        }
        
        int maxTier = Integer.MAX_VALUE;
        double maxPrice = 0.0;
        for (PriceTier priceTier : this.activePriceTiers) {
            if (priceTier.getTier() < maxTier) {
                maxTier = priceTier.getTier();
                maxPrice = priceTier.getMinPrice();
            }
        }
        
        return value > maxPrice * 1.5;
    }

    /**
     * Creates or reloads the ad for one unit. The tierNumber captured here is what every callback
     * of this instance reports: 0 for the fallback, -10 for the catfish unit, and 100 or more for
     * supplements.
     */
    public final void createRewardedAd(final String adUnitId, final int tierNumber) {
        // IDs that are null or shorter than 5 characters are rejected without changing any map.
        if (adUnitId == null || adUnitId.isEmpty() || adUnitId.length() < 5) {
            Log.w("HwAdsMain", "无效的广告ID: " + adUnitId);
            return;
        }
        
        if (this.rewardAdMap.containsKey(adUnitId) && 
            Boolean.TRUE.equals(this.rewardLoadedMap.get(adUnitId))) {
            HwLogManager.i("HwAdsMain", "广告已加载，跳过创建: " + adUnitId);
            return;
        }
        
        HwLogManager.i("HwAdsMain", "创建激励广告: " + adUnitId + ", 层级: " + tierNumber);
        
        // An existing instance keeps the listeners from its first creation, so its callbacks go on
        // reporting the tierNumber it was first created with.
        if (this.rewardAdMap.containsKey(adUnitId)) {
            MaxRewardedAd existingAd = this.rewardAdMap.get(adUnitId);
            if (existingAd != null) {
                existingAd.loadAd();
                return;
            }
        }
        
        final MaxRewardedAd rewardedAd = MaxRewardedAd.getInstance(adUnitId);
        rewardedAd.setRevenueListener(new MaxAdRevenueListener() {
            // Forwards the revenue to the app listener before any adjustment, so the listener
            // receives the raw value, which can be zero.
            public void onAdRevenuePaid(MaxAd maxAd) {
                if (hwAdsMain.mRewardListener != null) {
                    hwAdsMain.mRewardListener.onAdRevenuePaid(maxAd.getRevenue());
                }
                String networkName = maxAd.getNetworkName();
                double revenue = maxAd.getRevenue();
                HwLogManager.i("HwAdsMain", "激励广告收入: " + adUnitId + ", 层级: " + tierNumber + ", 收入: " + revenue);
                
                // Facebook广告收益为0时，使用后台设置的最低价格
                if (revenue == 0.0 && networkName != null && (networkName.toLowerCase().contains("facebook") || 
                                                     networkName.toLowerCase().contains("meta") ||
                                                     networkName.toLowerCase().contains("audience network"))) {
                    // For the matched network names, a zero revenue is replaced by the configured
                    // min price divided by 1000; for example, 5.0 becomes 0.005. The fallback's
                    // min price is 0, so its revenue is never replaced.
                    double adUnitMinPrice = getAdUnitMinPrice(adUnitId);
                    if (adUnitMinPrice > 0.0) {
                        revenue = adUnitMinPrice / 1000.0;
                    }
                }
                
                rewardRevenueMap.put(adUnitId, revenue);
                // 广告收入上报给第三方服务
                if (hwAdsMain.analyticsManager != null) {
                    // An empty network name skips only the analytics calls; the revenue was
                    // already stored just above.
                    if (TextUtils.isEmpty(networkName)) {
                        HwLogManager.i("HwAdsMain", "onAdRevenuePaid: adSource is empty, skip tracking.");
                        return;
                    }
                    hwAdsMain.analyticsManager.trackAdRevenue(maxAd.getCreativeId(), "AppLovin", "Reward", maxAd.getNetworkName(), revenue, adUnitId);
                    hwAdsMain.analyticsManager.postAdjustEventMax(maxAd);
                    hwAdsMain.analyticsManager.postFirebaseAdEvent(maxAd);
                }
            }
        });
        
        rewardedAd.setListener(new MaxRewardedAdListener() {
            // Marks the unit loaded and stores its price, using the same zero-revenue adjustment
            // as in the revenue listener.
            public void onAdLoaded(MaxAd maxAd) {
                HwLogManager.i("HwAdsMain", "激励广告加载成功: " + adUnitId + ", 收入: " + maxAd.getRevenue() + ", 网络: " + maxAd.getNetworkName());
                
                // 价格修复逻辑：Facebook广告收益为0时使用后台设置的最低价格
                double displayPrice = maxAd.getRevenue();
                if (displayPrice == 0.0) {
                    String networkName = maxAd.getNetworkName();
                    if (networkName != null && 
                        (networkName.toLowerCase().contains("facebook") || 
                         networkName.toLowerCase().contains("meta") ||
                         networkName.toLowerCase().contains("audience network"))) {
                        double adUnitMinPrice = getAdUnitMinPrice(adUnitId);
                        if (adUnitMinPrice > 0.0) {
                            displayPrice = adUnitMinPrice / 1000.0;
                        }
                    }
                }
                
                rewardLoadedMap.put(adUnitId, true);
                rewardRevenueMap.put(adUnitId, displayPrice);
                
                // First-round probing runs once. The fallback price multiplied by 1000 picks N,
                // and then up to three more expensive tiers (N-1 to N-3) are loaded at the same
                // time. For example, a price of 0.008 maps 8 to N = 4, which probes 3, 2 and 1.
                if (isFirstRequest && !isBGroupFirstFallbackLoaded && adUnitId.equals(fallbackAdUnitId)) {
                    isBGroupFirstFallbackLoaded = true;
                    double currentUserCapacity = displayPrice * 1000.0;
                    int targetTier = findTierByUserValue(currentUserCapacity);
                    
                    HwLogManager.i("HwAdsMain", "核心策略[首轮提前]：兜底响应！底价($" + currentUserCapacity + ")映射基准层 N=" + targetTier + "。开始并发高阶层...");
                    
                    // 并发探索更高级别层级（N-1、N-2、N-3）
                    for (int i = 1; i <= 3; i++) {
                        int probeTier = targetTier - i;
                        // 不超出最高层级
                        if (probeTier < getHighestTier()) continue;
                        
                        PriceTier pt = findPriceTierByTierNumber(probeTier);
                        // Only units not yet in the pool are probed, so units already loading or
                        // loaded are not requested twice.
                        if (pt != null && !rewardAdMap.containsKey(pt.getAdUnitId())) {
                            HwLogManager.i("HwAdsMain", "首轮并发探索层级: " + probeTier + "，ID: " + pt.getAdUnitId());
                            createRewardedAd(pt.getAdUnitId(), probeTier);
                        }
                    }
                }
                
                // A success clears the failure count, so a later failure starts again from the
                // first, shortest delay.
                retryAttemptMap.put(adUnitId, 0);
                if (hwAdsMain.analyticsManager != null) {
                    String params = "adType=adLoaded&adUnitId=" + adUnitId + "&adNetworkName=" + maxAd.getNetworkName() + "&adRevenue=" + displayPrice;
                    hwAdsMain.analyticsManager.postAdjustAdRecordEvent(params);
                }
                
                if (hwAdsMain.mRewardListener != null) {
                    hwAdsMain.mRewardListener.onRewardedVideoLoadSuccess();
                }
            }
            
            // Each failure raises the unit's count and retries after an exponential delay, until
            // the configured limit is passed. For example, with a limit of 3, the first three
            // failures retry after 2, 4 and 8 seconds, and the fourth calls handleMaxRetryReached.
            public void onAdLoadFailed(String failedAdUnitId, MaxError maxError) {
                HwLogManager.i("HwAdsMain", "激励广告加载失败: " + failedAdUnitId + ", 错误: " + maxError.getMessage());
                if (failedAdUnitId != null) {
                    rewardLoadedMap.put(failedAdUnitId, false);
                }
                
                int maxRetries = getMaxRetryAttempts(failedAdUnitId);
                int currentAttempts = (retryAttemptMap.get(failedAdUnitId) != null) ? retryAttemptMap.get(failedAdUnitId) : 0;
                int retryCount = currentAttempts + 1;
                
                // This only guards against the count wrapping past Integer.MAX_VALUE.
                if (retryCount < 0) {
                    HwLogManager.i("HwAdsMain", "重试次数异常，重置为1: " + failedAdUnitId);
                    retryCount = 1;
                }
                
                retryAttemptMap.put(failedAdUnitId, retryCount);
                HwLogManager.i("HwAdsMain", "广告加载失败重试: " + failedAdUnitId + ", 当前重试次数: " + retryCount + ", 最大重试次数: " + maxRetries + ", 错误信息: " + maxError.getMessage());
                
                if (retryCount <= maxRetries) {
                    long retryDelay = calculateRetryDelay(retryCount);
                    HwLogManager.i("HwAdsMain", "准备重试广告: " + failedAdUnitId + ", 第" + retryCount + "次重试, 延迟" + retryDelay + "ms");
                    scheduleAdRetry(failedAdUnitId, retryDelay);
                } else {
                    HwLogManager.i("HwAdsMain", "广告重试次数已达上限: " + failedAdUnitId + ", 重试次数: " + retryCount + ", 上限: " + maxRetries);
                    handleMaxRetryReached(failedAdUnitId, maxError);
                }
            }
            
            // The order here matters: the display source is recorded before calculateTierLevel
            // reads it, the value history is updated before any rebuild, and the bidding and
            // discard checks run before checkAdsAvailabilityAndRequest rebuilds the pool.
            public void onAdDisplayed(MaxAd maxAd) {
                HwLogManager.i("HwAdsMain", "激励广告开始播放: " + adUnitId + ", 层级: " + tierNumber);
                
                hwAdsMain.trackAppLovinEvent("ad_view", null);
                
                recordAdDisplaySource(adUnitId);
                
                // 价格修复逻辑
                double displayRevenue = maxAd.getRevenue();
                
                if (displayRevenue == 0.0) {
                    String networkName = maxAd.getNetworkName();
                    if (networkName != null && 
                        (networkName.toLowerCase().contains("facebook") || 
                         networkName.toLowerCase().contains("meta") ||
                         networkName.toLowerCase().contains("audience network"))) {
                        double minPriceFromConfig = getAdUnitMinPrice(adUnitId);
                        if (minPriceFromConfig > 0.0) {
                            displayRevenue = minPriceFromConfig / 1000.0;
                        }
                    }
                }
                
                // Only positive revenues update latestAdRevenue and the history, so a zero display
                // does not pull the value estimate toward 0.
                if (displayRevenue > 0.0) {
                    latestAdRevenue = displayRevenue * 1000.0;
                    addUserValueRecord(latestAdRevenue);
                    HwLogManager.i("HwAdsMain", "广告开始展示，保存最新广告价值: " + displayRevenue + ", 转换后价值: " + latestAdRevenue);
                }
                
                double adRevenue = displayRevenue;
                String adSource = maxAd.getNetworkName() != null ? maxAd.getNetworkName().toLowerCase() : "unknown";
                boolean isCatfish = adUnitId.equals(admobCatfishAdUnitId);
                boolean isAdMob = adSource.contains("admob");
                
                // 同一非AdMob平台连续以高价(>= $10)胜出的记录
                if (adRevenue * 1000.0 >= 10.0) {
                    if (!isAdMob && adSource.equals(lastWinningNetworkInGroupB)) {
                        consecutiveWinCountInGroupB++;
                        if (consecutiveWinCountInGroupB >= 2) {
                            HwLogManager.i("HwAdsMain", "核心博弈：发现平台 " + adSource + " 连续强吃高价(>=$10)！下一轮触发强力搅局者(AdMob Catfish)施压！");
                            shouldTriggerCatfishNextRound = true;
                            consecutiveWinCountInGroupB = 0;
                        }
                    } else {
                        // A different network, or one for which isAdMob is true, starts a new run
                        // at 1 and cancels any pending catfish round.
                        lastWinningNetworkInGroupB = adSource;
                        consecutiveWinCountInGroupB = 1;
                        shouldTriggerCatfishNextRound = false; 
                    }
                } else {
                    lastWinningNetworkInGroupB = adSource;
                    consecutiveWinCountInGroupB = 0;
                }
                
                // When the catfish unit itself won, or a catfish round is already pending, the
                // floor checks below are skipped; a catfish win also clears the price history.
                if (isCatfish || shouldTriggerCatfishNextRound) {
                    if (isCatfish) recentWinningPricesGroupB.clear();
                } else {
                    // 非AdMob赢家出价贴近底价时的检测
                    if (!isAdMob) {
                        // The revenue is compared with the unit's floor in raw units. For example,
                        // a floor of 20 is 0.02; a revenue of 0.021 gives a ratio of 1.05, which
                        // is below 1.1, so the catfish flag is set.
                        double currentMin = getAdUnitMinPrice(adUnitId);
                        if (currentMin > 0.0) {
                            double ratio = adRevenue / (currentMin / 1000.0);
                            if (ratio < 1.1) {
                                HwLogManager.i("HwAdsMain", "核心博弈：当前胜出渠道(" + adSource + ")出价($" + adRevenue + ")极贴近底线，缺乏诚意，下轮拉入搅局者！");
                                shouldTriggerCatfishNextRound = true;
                            }
                        }
                    }

                    // 最近3次胜出价格连续递减检测
                    recentWinningPricesGroupB.addLast(adRevenue);
                    // Keeps only the last three qualifying prices.
                    if (recentWinningPricesGroupB.size() > 3) {
                        recentWinningPricesGroupB.removeFirst();
                    }
                    // Strictly falling prices, such as 0.03, then 0.02, then 0.015, set the flag
                    // and clear the history, so the next three prices start a fresh window.
                    if (!shouldTriggerCatfishNextRound && recentWinningPricesGroupB.size() == 3) {
                        double p1 = recentWinningPricesGroupB.get(0);
                        double p2 = recentWinningPricesGroupB.get(1);
                        double p3 = recentWinningPricesGroupB.get(2);
                        if (p3 < p2 && p2 < p1) {
                            HwLogManager.i("HwAdsMain", "核心博弈：底盘价格出现连续3次衰退趋势，下轮拉入搅局者强制抬升水位！");
                            shouldTriggerCatfishNextRound = true;
                            recentWinningPricesGroupB.clear();
                        }
                    }
                }
                
                // 兜底广告收益远低于当前展示收益时，销毁兜底广告
                if (!adUnitId.equals(fallbackAdUnitId) && rewardRevenueMap.containsKey(fallbackAdUnitId)) {
                    // The fallback is discarded when its revenue is below the ratio times this
                    // display's revenue. For example, with the default ratio of 0.2 and a display
                    // of 0.01, the limit is 0.002, so a fallback at 0.001 is destroyed.
                    Double fallbackRawRevenue = rewardRevenueMap.get(fallbackAdUnitId);
                    if (fallbackRawRevenue != null && fallbackRawRevenue > 0.0) {
                        double discardRatio = getFallbackDiscardRatio();
                        double destroyThreshold = discardRatio * adRevenue;
                        if (fallbackRawRevenue < destroyThreshold) {
                            HwLogManager.i("HwAdsMain", "兜底止损：当前底池太烂($" + fallbackRawRevenue + ")，大幅低于胜出底线($" + destroyThreshold + ")，主动抛弃重新要价！");
                            MaxRewardedAd fallbackAd = rewardAdMap.get(fallbackAdUnitId);
                            if (fallbackAd != null) fallbackAd.destroy();
                            
                            // Removing the entries makes the next ensureFallbackAdAvailable, such
                            // as the one at the end of a rebuild or on close, find no fallback and
                            // create a fresh one.
                            rewardAdMap.remove(fallbackAdUnitId);
                            rewardLoadedMap.remove(fallbackAdUnitId);
                            rewardRevenueMap.remove(fallbackAdUnitId);
                            HwLogManager.i("HwAdsMain", "兜底止损：已清理劣质兜底，正在后台静默重建全新兜底...");
                        }
                    }
                }

                // The low-value state is recomputed from every display, so one good display
                // returns the user to full tier requests.
                isLowValueUser = checkIfLowValueUser(adRevenue);
                if (isLowValueUser) {
                    HwLogManager.i("HwAdsMain", "展示价值过低(" + adRevenue + ")，标记为低价值用户，仅请求兜底组");
                } else {
                    HwLogManager.i("HwAdsMain", "展示价值正常(" + adRevenue + ")，后续可请求其他层级");
                }
                
                // A tier-0 display by a low-value user is reported without a tier level, in the
                // same way as first-round displays.
                boolean isFallbackAd = isLowValueUser && tierNumber == 0;
                
                if (hwAdsMain.analyticsManager != null) {
                    if (isFirstRequest || isFallbackAd) {
                        HwLogManager.i("HwAdsMain", "首轮广告展示，不记录层级信息");
                        if (tierNumber > 0) {
                            lastShowTier = tierNumber;
                            HwLogManager.i("HwAdsMain", "记录首轮基准层级: " + lastShowTier);
                        }
                        String params = "adType=adStart&adUnitId=" + adUnitId + "&adRevenue=" + adRevenue + "&adNetworkName=" + maxAd.getNetworkName();
                        hwAdsMain.analyticsManager.postAdjustAdRecordEvent(params);
                    } else {
                        // Uses displayedAdSource, which recordAdDisplaySource set earlier in this
                        // callback, together with the current request target N.
                        int tier_level = calculateTierLevel(adUnitId, tierNumber);
                        String params = "adType=adStart&adUnitId=" + adUnitId + "&adRevenue=" + adRevenue + "&adNetworkName=" + maxAd.getNetworkName() + "&tier_level=" + String.valueOf(tier_level);
                        hwAdsMain.analyticsManager.postAdjustAdRecordEvent(params);
                    }
                }
                
                if (tierNumber > 0) {
                    lastShowTier = tierNumber;
                }
                
                // Rebuilds the pool while this ad is still playing. The displayed ID is passed as
                // the one to keep, so this instance is not destroyed while it is on screen.
                checkAdsAvailabilityAndRequest(tierNumber, adUnitId, adUnitId);
                
                // Arms a single close callback, which whichever of onUserRewarded and onAdHidden
                // runs first sends and disarms.
                hwAdsMain.needSendReawardCallBack = true;
                if (hwAdsMain.mRewardListener != null) {
                    hwAdsMain.mRewardListener.onRewardedVideoStarted();
                }
                
                // 清理次高价缓存中的已展示标记
                if (secondHighestCacheMap.containsKey(adUnitId)) {
                    secondHighestCacheMap.remove(adUnitId);
                    HwLogManager.i("HwAdsMain", "移除已展示的次高价缓存标记: " + adUnitId);
                }
                
                hwAdsMain.setLastShowAdTime();
            }
            
            // On close, keeps the fallback loaded first. For users who are not low value, it then
            // reloads the shown ad if it is still in the target range, and refills the pool when
            // nothing is ready.
            public void onAdHidden(MaxAd maxAd) {
                HwLogManager.i("HwAdsMain", "激励广告关闭: " + adUnitId + ", 层级: " + tierNumber);
                
                if (tierNumber > 0) {
                    lastShowTier = tierNumber;
                }
                
                if (hwAdsMain.needSendReawardCallBack) {
                    hwAdsMain.postRewardCloseCallBack(maxAd);
                    hwAdsMain.needSendReawardCallBack = false;
                }
                hwAdsMain.setLastShowAdTime();
                
                ensureFallbackAdAvailable();
                
                if (isLowValueUser) {
                    return;
                }
                
                // Only positive tiers reach the reload check; the fallback is handled by
                // ensureFallbackAdAvailable just above.
                if (tierNumber > 0 && shouldReloadDisplayedAd(adUnitId, tierNumber)) {
                    reloadDisplayedAd(adUnitId, tierNumber);
                }
                
                if (!isRequestingNewAds) {
                    int readyCount = getReadyAdsCount();
                    if (readyCount < 1) {
                        HwLogManager.i("HwAdsMain", "广告关闭时发现缓存严重不足，紧急补充");
                        // Passing null as the displayed ID means the rebuild keeps no displayed
                        // ad, since this one has already closed.
                        checkAdsAvailabilityAndRequest(tierNumber, adUnitId, null);
                    }
                }
            }
            
            public void onAdClicked(MaxAd maxAd) {
                HwLogManager.i("HwAdsMain", "激励广告点击: " + adUnitId + ", 层级: " + tierNumber);
                
                hwAdsMain.trackAppLovinEvent("ad_clicked", null);
                
                // Keying on unit and creative reports repeated clicks on the same creative only
                // once until the daily reset.
                String clickKey = maxAd.getAdUnitId() + "_" + maxAd.getCreativeId();
                if (!clickedAdIds.contains(clickKey)) {
                    clickedAdIds.add(clickKey);
                    
                    if (hwAdsMain.analyticsManager != null) {
                        String params = "adType=adClicked&adUnitId=" + adUnitId;
                        hwAdsMain.analyticsManager.postAdjustAdRecordEvent(params);
                    }
                }
                
                if (hwAdsMain.mRewardListener != null) {
                    hwAdsMain.mRewardListener.onRewardedVideoClicked();
                }
            }
            
            public void onUserRewarded(MaxAd maxAd, MaxReward maxReward) {
                HwLogManager.i("HwAdsMain", "激励广告奖励: " + adUnitId + ", 层级: " + tierNumber);
                
                // Sets the success flag before the shared close callback is sent, so that callback
                // sees that the reward was earned.
                hwAdsMain.isRewardWatchSuccess = true;
                if (hwAdsMain.needSendReawardCallBack) {
                    hwAdsMain.postRewardCloseCallBack(maxAd);
                    hwAdsMain.needSendReawardCallBack = false;
                }
            }
            
            // The show call already marked the unit not loaded, so reloading the same instance
            // here is what returns it to the pool. A first-round fallback failure also ends the
            // first round and moves straight to tier requests.
            public void onAdDisplayFailed(MaxAd maxAd, MaxError maxError) {
                Log.e("HwAdsMain", "激励广告播放失败: " + adUnitId + ", 层级: " + tierNumber + ", 错误: " + maxError.getMessage());
                hwAdsMain.isRewardLoaded = false;
                hwAdsMain.isRewardWatchSuccess = false;
                if (hwAdsMain.mRewardListener != null) {
                    hwAdsMain.mRewardListener.onRewardedVideoClosed();
                }
                
                if (adUnitId.equals(fallbackAdUnitId) && isFirstRequest) {
                    Log.w("HwAdsMain", "首次兜底广告展示失败，尝试请求其他层级");
                    isFirstRequest = false;
                    requestAdsBasedOnUserValue();
                }
                
                rewardedAd.loadAd();
            }
        });
        
        this.rewardAdMap.put(adUnitId, rewardedAd);
        this.rewardLoadedMap.put(adUnitId, false);
        this.rewardRevenueMap.put(adUnitId, 0.0);
        this.retryAttemptMap.put(adUnitId, 0);
        
        rewardedAd.loadAd();
    }

    /**
     * Clamps the server value to 0 through 6. A blank ID, a missing HwAdsMain or any exception
     * gives 6.
     */
    public final int getMaxRetryAttempts(String adUnitId) {
        try {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                HwLogManager.i("HwAdsMain", "广告ID为空，使用默认重试次数: 6");
                return 6;
            }
            
            if (hwAdsMain == null) {
                HwLogManager.i("HwAdsMain", "hwAdsMain为null，使用默认重试次数: 6");
                return 6;
            }
            
            int retryFrequency = hwAdsMain.getAdRetryFrequency(adUnitId);
            if (retryFrequency < 0) {
                HwLogManager.i("HwAdsMain", "服务端配置重试次数小于0，使用0: " + adUnitId);
                return 0;
            }
            
            if (retryFrequency > 6) {
                HwLogManager.i("HwAdsMain", "服务端配置重试次数过大，限制为6: " + adUnitId);
                return 6;
            }
            
            HwLogManager.i("HwAdsMain", "使用服务端配置重试次数: " + adUnitId + " -> " + retryFrequency);
            return retryFrequency;
            
        } catch (Exception e) {
            Log.i("HwAdsMain", "获取重试次数时发生异常，使用默认值: " + adUnitId, e);
            return 6;
        }
    }

    /**
     * Clamps the attempt to 1 through 10 and returns 2 to the power of min(attempt, 6) seconds: 1
     * gives 2 s, 3 gives 8 s, and 6 or more gives 64 s.
     */
    public final long calculateRetryDelay(int attempt) {
        if (attempt <= 0) attempt = 1;
        else if (attempt > 10) attempt = 10;
        try {
            long seconds = (long) Math.pow(2.0d, Math.min(6, attempt));
            return TimeUnit.SECONDS.toMillis(seconds);
        } catch (Exception e) {
            Log.i("HwAdsMain", "计算重试延迟时发生异常，使用默认延迟", e);
            return TimeUnit.SECONDS.toMillis(5L);
        }
    }

    /**
     * Clamps the delay to at most 5 minutes, and turns a negative delay into 1 second. When the
     * retry runs, it checks that ads have not been removed, that the instance is still pooled (a
     * rebuild may have destroyed it) and that it is still not loaded.
     */
    public final void scheduleAdRetry(final String adUnitId, long delayMs) {
        try {
            if (adUnitId == null || adUnitId.trim().isEmpty()) {
                HwLogManager.i("HwAdsMain", "重试调度: 广告ID为空");
                return;
            }
            
            long validDelay = delayMs;
            if (validDelay < 0) validDelay = 1000L;
            else if (validDelay > 300000L) validDelay = 300000L;
            
            // The no-argument Handler binds to the calling thread's Looper and throws on a thread
            // without one; in that case the catch below reloads immediately instead.
            new Handler().postDelayed(new Runnable() {
                public void run() {
                    try {
                        if (hasRemoveAds) {
                            HwLogManager.i("HwAdsMain", "用户已购买去广告，取消重试: " + adUnitId);
                            return;
                        }
                        
                        MaxRewardedAd pendingAd = rewardAdMap.get(adUnitId);
                        if (pendingAd != null) {
                            Boolean isLoaded = rewardLoadedMap.get(adUnitId);
                            if (!Boolean.TRUE.equals(isLoaded)) {
                                HwLogManager.i("HwAdsMain", "执行延迟重试: " + adUnitId);
                                pendingAd.loadAd();
                            } else {
                                HwLogManager.i("HwAdsMain", "广告已加载成功，取消重试: " + adUnitId);
                            }
                        } else {
                            HwLogManager.i("HwAdsMain", "广告实例不存在，取消重试: " + adUnitId);
                        }
                    } catch (Exception e) {
                        Log.e("HwAdsMain", "执行延迟重试时发生异常: " + adUnitId, e);
                    }
                }
            }, validDelay);
            
        } catch (Exception e) {
            Log.e("HwAdsMain", "调度延迟重试时发生异常: " + adUnitId, e);
            try {
                MaxRewardedAd fallbackAd = rewardAdMap.get(adUnitId);
                if (fallbackAd != null) {
                    fallbackAd.loadAd();
                }
            } catch (Exception ex) {
                Log.e("HwAdsMain", "立即重试也失败: " + adUnitId, ex);
            }
        }
    }

    /**
     * Only the fallback's final failure is reported to the app listener. Removing the counter lets
     * a later failure of the same unit start retrying from 1 again.
     */
    public final void handleMaxRetryReached(String adUnitId, MaxError error) {
        try {
            if (adUnitId != null && adUnitId.equals(fallbackAdUnitId)) {
                Log.e("HwAdsMain", "兜底广告重试失败，通知监听器: " + adUnitId);
                if (hwAdsMain != null && hwAdsMain.mRewardListener != null) {
                    hwAdsMain.mRewardListener.onRewardedVideoLoadFailure();
                }
            }
            
            if (adUnitId != null) {
                retryAttemptMap.remove(adUnitId);
            }
            
            HwLogManager.i("HwAdsMain", "广告加载最终失败处理完成: " + adUnitId);
            
        } catch (Exception e) {
            Log.e("HwAdsMain", "处理最大重试次数时发生异常: " + adUnitId, e);
        }
    }

    /**
     * Decides whether a closed ad is loaded again. Fallback tier 0 always is, supplement tiers
     * never are, and regular tiers are reloaded only within N-1 to N+1 of the current target.
     */
    public final boolean shouldReloadDisplayedAd(String adUnitId, int tier) {
        if (tier == 0) {
            HwLogManager.i("HwAdsMain", "兜底广告总是重新加载: " + adUnitId);
            return true;
        }
        
        if (isSupplementTierNumber(tier)) {
            HwLogManager.i("HwAdsMain", "补充层级广告不重新加载: " + adUnitId + ", 层级: " + tier);
            return false;
        }
        
        int currentTier = getCurrentTargetTier();
        if (isAdInTargetTierRange(tier, currentTier)) {
            HwLogManager.i("HwAdsMain", "展示的广告属于目标层级范围，重新加载: " + adUnitId + ", 展示层级: " + tier + ", 目标层级: " + currentTier);
            return true;
        }
        
        HwLogManager.i("HwAdsMain", "展示的广告不在目标层级范围，不重新加载: " + adUnitId + ", 展示层级: " + tier + ", 目标层级: " + currentTier);
        return false;
    }

    /**
     * The tier is computed from the value estimate only for logging. Once a request round has set
     * currentRequestTargetTier above 0, that stored value is returned.
     */
    public final int getCurrentTargetTier() {
        double userValue;
        
        if (this.latestAdRevenue > 0) {
            userValue = this.latestAdRevenue;
            HwLogManager.i("HwAdsMain", "使用最新广告价值计算目标层级: " + userValue);
        } else if (!isFirstLaunchToday && !userValueHistory.isEmpty()) {
            userValue = getCurrentUserValue();
            HwLogManager.i("HwAdsMain", "使用历史广告价值计算目标层级: " + userValue);
        } else {
            userValue = 0.0;
            HwLogManager.i("HwAdsMain", "无有效价值记录，使用默认值计算目标层级: " + userValue);
        }
        
        int calculatedTier = findTierByUserValue(userValue);
        
        if (this.currentRequestTargetTier > 0) {
            HwLogManager.i("HwAdsMain", "使用当前请求目标层级: " + currentRequestTargetTier);
            return this.currentRequestTargetTier;
        }
        
        return calculatedTier;
    }

    /**
     * With tiers 1 to 5: a target of 3 accepts 2, 3 and 4; a target of 1 accepts 1 and 2; a target
     * of 5 accepts 4 and 5. This matches the range the request methods load.
     */
    public final boolean isAdInTargetTierRange(int tier, int targetTier) {
        if (tier == targetTier) {
            HwLogManager.i("HwAdsMain", "广告属于目标层级: " + tier);
            return true;
        }
        
        if (tier == (targetTier + 1) && targetTier < getLowestTier()) {
            HwLogManager.i("HwAdsMain", "广告属于目标层级+1: " + tier + " (目标: " + targetTier + ")");
            return true;
        }
        
        if (tier == (targetTier - 1) && targetTier > getHighestTier()) {
            HwLogManager.i("HwAdsMain", "广告属于目标层级-1: " + tier + " (目标: " + targetTier + ")");
            return true;
        }
        
        HwLogManager.i("HwAdsMain", "广告不在目标层级范围内: 广告层级=" + tier + ", 目标层级=" + targetTier + " (范围: " + Math.max(targetTier - 1, getHighestTier()) + " - " + Math.min(targetTier + 1, getLowestTier()) + ")");
        return false;
    }

    /**
     * Clearing the loaded flag first makes createRewardedAd pass its "already loaded" check and
     * call loadAd on the existing instance.
     */
    public final void reloadDisplayedAd(String adUnitId, int tier) {
        HwLogManager.i("HwAdsMain", "重新加载刚展示完的广告: " + adUnitId + ", 层级: " + tier);
        this.rewardLoadedMap.put(adUnitId, false);
        createRewardedAd(adUnitId, tier);
    }

    /**
     * Runs after a display and on an empty pool. It counts ready ads, then either leaves the first
     * round, tops up the pool, or does a full rebuild, depending on the tier of the ad that
     * triggered it.
     */
    public final void checkAdsAvailabilityAndRequest(int tierNumber, String adUnitId, String displayedAdUnitId) {
        if (this.isRequestingNewAds) {
            HwLogManager.i("HwAdsMain", "已在请求新广告中，跳过重复请求");
            return;
        }
        
        if (this.isLowValueUser) {
            HwLogManager.i("HwAdsMain", "低价值用户，只处理兜底广告逻辑");
            ensureFallbackAdAvailable();
            return;
        }
        
        this.isRequestingNewAds = true;
        try {
            int readyCount = 0;
            boolean fallbackReady = false;
            boolean targetTierReady = false;
            
            // An ad counts as ready only when its instance isReady and the loaded flag is true.
            // targetTierReady checks the unit of lastShowTier, not the current N.
            for (Map.Entry<String, MaxRewardedAd> entry : this.rewardAdMap.entrySet()) {
                String key = entry.getKey();
                MaxRewardedAd maxRewardedAd = entry.getValue();
                
                if (maxRewardedAd != null && maxRewardedAd.isReady() && 
                    Boolean.TRUE.equals(this.rewardLoadedMap.get(key))) {
                    readyCount++;
                    
                    if (key.equals(this.fallbackAdUnitId)) {
                        fallbackReady = true;
                    }
                    
                    if (this.lastShowTier > 0) {
                        PriceTier priceTier = findPriceTierByTierNumber(this.lastShowTier);
                        if (priceTier != null && key.equals(priceTier.getAdUnitId())) {
                            targetTierReady = true;
                        }
                    }
                }
            }
            
            HwLogManager.i("HwAdsMain", "广告关闭后检查 - 准备好的广告数: " + readyCount + 
                          ", 兜底广告就绪: " + fallbackReady + ", 目标层级就绪: " + targetTierReady);

            // The fallback (tier 0) and any other non-positive tier except the catfish unit's -10
            // take the top-up path. Positive tiers, supplement tiers and the catfish unit always
            // trigger a full rebuild.
            if (tierNumber <= 0 && tierNumber != -10) {
                if (adUnitId.equals(this.fallbackAdUnitId)) {
                    if (this.isFirstRequest) {
                        HwLogManager.i("HwAdsMain", "首次兜底广告展示完成，请求对应层级广告");
                        this.isFirstRequest = false;
                        requestAdsBasedOnUserValue();
                    } else {
                        HwLogManager.i("HwAdsMain", "非首次兜底广告关闭，清理并请求新广告");
                        clearNonFallbackAdsAndRequestNew(displayedAdUnitId);
                    }
                } else {
                    // A non-fallback ad at tier 0 or below triggers a top-up when fewer than two
                    // ads are ready or the fallback is not ready.
                    if (readyCount < 2 || !fallbackReady) {
                        HwLogManager.i("HwAdsMain", "广告不足，补充加载");
                        
                        if (!fallbackReady) {
                            this.hasFallbackAdRequested = false;
                            createRewardedAd(this.fallbackAdUnitId, 0);
                            this.hasFallbackAdRequested = true;
                        }
                        
                        if (this.lastShowTier > 0 && !targetTierReady) {
                            requestAdsBasedOnUserValue();
                        }
                    }
                }
            } else {
                // A first-round display of any non-fallback tier also ends the first round before
                // the rebuild.
                if (this.isFirstRequest) {
                    HwLogManager.i("HwAdsMain", "首轮高阶轨展示完成，解除首轮状态锁定！");
                    this.isFirstRequest = false;
                }
                clearNonFallbackAdsAndRequestNew(displayedAdUnitId);
            }
            
        } finally {
            this.isRequestingNewAds = false;
        }
    }

    /**
     * Each call counts one request round. The count is persisted on every call, but reported only
     * when an analytics manager exists.
     */
    public final void incrementAndTrackRequestRotation() {
        requestRotationCount++;
        
        pref.edit().putInt("request_rotation_count", requestRotationCount).apply();
        
        if (hwAdsMain.analyticsManager != null) {
            String params = "adType=requestRotationCount&request_rotation=" + String.valueOf(requestRotationCount);
            hwAdsMain.analyticsManager.postAdjustAdRecordEvent(params);
            HwLogManager.i("HwAdsMain", "记录广告请求轮转: " + requestRotationCount);
        }
    }

    /**
     * Rebuilds the pool around a new N. It keeps the fallback, the displayed ad and possibly the
     * best remaining ad, destroys the rest, then requests N, N±1, any supplement tiers and a
     * pending catfish unit.
     */
    public final void clearNonFallbackAdsAndRequestNew(String displayedAdUnitId) {
        HwLogManager.i("HwAdsMain", "销毁非兜底层广告并请求新层级，保留N-1层广告，保留正在展示的广告: " + displayedAdUnitId);
        
        // 检查当前展示广告是否需要保留次高价
        double currentRevenue = 0.0;
        // The displayed unit's stored revenue decides whether the best other ad is kept. With no
        // displayed ID the revenue is 0, which is below the default threshold, so nothing is
        // reserved.
        if (displayedAdUnitId != null && rewardRevenueMap.containsKey(displayedAdUnitId)) {
            Double revenue = rewardRevenueMap.get(displayedAdUnitId);
            if (revenue != null) {
                currentRevenue = revenue;
            }
        }
        
        boolean shouldReserve = shouldReserveSecondHighest(currentRevenue);
        String secondHighestAdUnitId = null;
        
        if (shouldReserve) {
            secondHighestAdUnitId = getSecondHighestRevenueAdUnitId(displayedAdUnitId);
            if (secondHighestAdUnitId != null) {
                HwLogManager.i("HwAdsMain", "展示价格大于阈值，将保留次高价素材: " + secondHighestAdUnitId);
                secondHighestCacheMap.put(secondHighestAdUnitId, true);
            }
        }
        
        double userValue;
        if (this.latestAdRevenue > 0) {
            userValue = this.latestAdRevenue;
            HwLogManager.i("HwAdsMain", "使用最新广告价值: " + userValue);
        } else if (!isFirstLaunchToday && !userValueHistory.isEmpty()) {
            userValue = getCurrentUserValue();
            HwLogManager.i("HwAdsMain", "当天二次启动，使用历史广告价值: " + userValue);
        } else {
            userValue = 0.0;
            HwLogManager.i("HwAdsMain", "无有效价值记录，使用默认值: " + userValue);
        }
        
        int targetTier = findTierByUserValue(userValue);
        this.currentRequestTargetTier = targetTier;
        HwLogManager.i("HwAdsMain", "根据最新价值(" + userValue + ")重新映射的目标层级: " + targetTier);
        
        // The planned IDs are computed before anything is destroyed, so the overlap test compares
        // this plan with the previous round's request.
        List<String> currentRequested = new ArrayList<>();
        boolean belowAll = isValueBelowAllTiers(userValue);
        
        if (!belowAll) {
            // 添加N层广告ID
            PriceTier n = findPriceTierByTierNumber(targetTier);
            if (n != null) currentRequested.add(n.getAdUnitId());
            // 添加N+1层
            if (targetTier < getLowestTier()) {
                PriceTier nextHigh = findPriceTierByTierNumber(targetTier + 1);
                if (nextHigh != null) currentRequested.add(nextHigh.getAdUnitId());
            }
            // 添加N-1层
            if (targetTier > getHighestTier()) {
                PriceTier prev = findPriceTierByTierNumber(targetTier - 1);
                if (prev != null) currentRequested.add(prev.getAdUnitId());
            }
        } else {
            PriceTier n = findPriceTierByTierNumber(targetTier);
            if (n != null) currentRequested.add(n.getAdUnitId());
        }
        
        List<Integer> supplementDetectionTiers = new ArrayList<>();
        boolean useSupplementStrategy = false;
        
        // Supplement tiers join only when the plan repeats an ID from last round. For example,
        // with supplements at 5, 10 and 20 (tiers 101 to 103) and a value of 12, tiers 102 and 103
        // are added.
        if (userValue > 0 && !this.supplementPriceTiers.isEmpty() && hasAdUnitIdOverlap(currentRequested)) {
            useSupplementStrategy = true;
            HwLogManager.i("HwAdsMain", "B组检测到广告ID重合，启用补充层级策略");
            HwLogManager.i("HwAdsMain", "B组策略：从补充层级中选择当前价格(" + userValue + ")对应层级+向上探索");
            
            PriceTier selectedSupplementTier = selectSupplementTierByPrice(userValue);
            if (selectedSupplementTier != null) {
                supplementDetectionTiers.add(selectedSupplementTier.getTier());
                HwLogManager.i("HwAdsMain", "B组添加当前价格对应的补充层级: " + selectedSupplementTier.getTier() + ", 广告ID: " + selectedSupplementTier.getAdUnitId() + ", 价格: " + selectedSupplementTier.getMinPrice());
                
                PriceTier higherSupplementTier = findHigherSupplementTier(selectedSupplementTier);
                if (higherSupplementTier != null) {
                    supplementDetectionTiers.add(higherSupplementTier.getTier());
                    HwLogManager.i("HwAdsMain", "B组添加向上探索的补充层级: " + higherSupplementTier.getTier() + ", 广告ID: " + higherSupplementTier.getAdUnitId() + ", 价格: " + higherSupplementTier.getMinPrice());
                } else {
                    HwLogManager.i("HwAdsMain", "当前已是最高价格的补充层级，无法向上探索");
                }
                
                HwLogManager.i("HwAdsMain", "B组启用补充层级探索策略，将请求层级: " + supplementDetectionTiers);
            } else {
                HwLogManager.i("HwAdsMain", "B组未在补充层级中找到适合当前价格的层级，使用常规策略");
                useSupplementStrategy = false;
            }
        }
        
        // 记录N-1层缓存状态（仅输出日志）
        if (targetTier > getHighestTier()) {
            // This block only logs the N-1 cache state; whether N-1 is kept is decided by the
            // request loop below, which skips loaded units.
            PriceTier priceTier = findPriceTierByTierNumber(targetTier - 1);
            if (priceTier != null) {
                String adUnitId = priceTier.getAdUnitId();
                // 检查N-1层是否有有效的缓存广告
                if (this.rewardAdMap.containsKey(adUnitId) && 
                    Boolean.TRUE.equals(this.rewardLoadedMap.get(adUnitId))) {
                    MaxRewardedAd maxRewardedAd = this.rewardAdMap.get(adUnitId);
                    if (maxRewardedAd != null && maxRewardedAd.isReady()) {
                        HwLogManager.i("HwAdsMain", "N-1层广告有可用缓存: " + adUnitId);
                    } else {
                        HwLogManager.i("HwAdsMain", "N-1层广告状态异常，不保留: " + adUnitId);
                    }
                } else {
                    HwLogManager.i("HwAdsMain", "N-1层广告无缓存或未加载: " + adUnitId);
                }
            }
        }
        
        List<String> adsToDestroy = new ArrayList<>();
        List<MaxRewardedAd> adInstancesToDestroy = new ArrayList<>();
        
        // The fallback, the displayed unit and the reserved unit survive. Every other unit loses
        // its maps entries, and any stale cache mark it had is dropped.
        for (Map.Entry<String, MaxRewardedAd> entry : this.rewardAdMap.entrySet()) {
            String key = entry.getKey();
            if (key.equals(this.fallbackAdUnitId)) {
                HwLogManager.i("HwAdsMain", "保留兜底广告: " + key);
            } else if (displayedAdUnitId != null && key.equals(displayedAdUnitId)) {
                HwLogManager.i("HwAdsMain", "保留正在展示的广告: " + key);
            } else if (shouldReserve && key.equals(secondHighestAdUnitId)) {
                HwLogManager.i("HwAdsMain", "保留次高价素材: " + key);
            } else {
                if (secondHighestCacheMap.containsKey(key) && !key.equals(secondHighestAdUnitId)) {
                    secondHighestCacheMap.remove(key);
                    HwLogManager.i("HwAdsMain", "移除过期的次高价缓存标记: " + key);
                }
                
                MaxRewardedAd adInstance = entry.getValue();
                if (adInstance != null) {
                    adInstancesToDestroy.add(adInstance);
                    HwLogManager.i("HwAdsMain", "标记销毁广告: " + key);
                }
                
                adsToDestroy.add(key);
            }
        }
        
        // Entries are removed after the iteration ends, and instances are destroyed only after
        // their entries are gone, so no readiness check in this class can still find a destroyed
        // instance.
        for (String key : adsToDestroy) {
            this.rewardAdMap.remove(key);
            this.rewardLoadedMap.remove(key);
            this.rewardRevenueMap.remove(key);
            this.retryAttemptMap.remove(key);
        }
        
        for (MaxRewardedAd adInstance : adInstancesToDestroy) {
            try {
                adInstance.destroy();
                HwLogManager.i("HwAdsMain", "成功销毁广告实例");
            } catch (Exception e) {
                Log.e("HwAdsMain", "销毁广告实例失败", e);
            }
        }
        
        HwLogManager.i("HwAdsMain", "已清理非兜底广告，基于层级 " + targetTier + " 请求新广告");
        // lastShowTier is set to the new N, so the top-up path in checkAdsAvailabilityAndRequest
        // checks this round's target.
        this.lastShowTier = targetTier;
        
        // 统计请求轮转
        incrementAndTrackRequestRotation();     

        List<Integer> tiersToRequest = new ArrayList<>();
        List<String> requestAdUnitIds = new ArrayList<>();
        
        // Supplement tiers are placed before N in the request order.
        if (useSupplementStrategy && !supplementDetectionTiers.isEmpty()) {
            HwLogManager.i("HwAdsMain", "使用补充层级探索策略");
            tiersToRequest.addAll(supplementDetectionTiers);
        }
        
        tiersToRequest.add(targetTier);
        
        // The catfish unit is created directly at tier -10 and is not placed in
        // lastRequestedAdUnitIds. The flag is cleared here whether or not a new load was needed.
        if (this.shouldTriggerCatfishNextRound && this.admobCatfishAdUnitId != null && !this.admobCatfishAdUnitId.isEmpty()) {
            HwLogManager.i("HwAdsMain", "核心博弈：执行指令，强行携带 10美金刺客 (Catfish ID) 入局参与下一战: " + this.admobCatfishAdUnitId);
            
            if (!this.rewardAdMap.containsKey(this.admobCatfishAdUnitId) || 
                !Boolean.TRUE.equals(this.rewardLoadedMap.get(this.admobCatfishAdUnitId))) {
                createRewardedAd(this.admobCatfishAdUnitId, -10); 
            }
            this.shouldTriggerCatfishNextRound = false;
        } else if (this.shouldTriggerCatfishNextRound) {
            HwLogManager.i("HwAdsMain", "警告：本应发起搅局，但10美金刺客ID(admobCatfishAdUnitId)未被外部赋值！");
        }
        
        if (belowAll) {
            HwLogManager.i("HwAdsMain", "低价值情况(" + userValue + ")，只请求最低层级: " + targetTier);
        } else {
            // N+1 is not added when its unit is already loaded. N-1 is always added, and the
            // request loop below skips it if it is loaded.
            if (targetTier < getLowestTier()) {
                int tierNext = targetTier + 1;
                PriceTier priceTier = findPriceTierByTierNumber(tierNext);
                if (priceTier != null) {
                    if (rewardAdMap.containsKey(priceTier.getAdUnitId()) && Boolean.TRUE.equals(rewardLoadedMap.get(priceTier.getAdUnitId()))) {
                        HwLogManager.i("HwAdsMain", "N+1层广告已存在且已加载，跳过请求: " + tierNext);
                    } else {
                        tiersToRequest.add(tierNext);
                        HwLogManager.i("HwAdsMain", "添加N+1层请求: " + tierNext);
                    }
                }
            }
            
            if (targetTier > getHighestTier()) {
                int tierPrev = targetTier - 1;
                tiersToRequest.add(tierPrev);
                HwLogManager.i("HwAdsMain", "添加N-1层请求: " + tierPrev);
            }
        }
        
        for (Integer tier : tiersToRequest) {
            PriceTier priceTier = findPriceTierByTierNumber(tier);
            if (priceTier != null) {
                requestAdUnitIds.add(priceTier.getAdUnitId());
            }
        }
        
        // Records every ID in this round's plan, loaded or not, for the next round's overlap test.
        this.lastRequestedAdUnitIds.clear();
        this.lastRequestedAdUnitIds.addAll(requestAdUnitIds);
        HwLogManager.i("HwAdsMain", "保存当前请求的广告ID列表: " + this.lastRequestedAdUnitIds);
        
        for (Integer tier : tiersToRequest) {
            PriceTier priceTier = findPriceTierByTierNumber(tier);
            if (priceTier != null) {
                if (!rewardAdMap.containsKey(priceTier.getAdUnitId()) || 
                    !Boolean.TRUE.equals(rewardLoadedMap.get(priceTier.getAdUnitId()))) {
                    HwLogManager.i("HwAdsMain", "请求层级 " + tier + " 广告: " + priceTier.getAdUnitId());
                    createRewardedAd(priceTier.getAdUnitId(), tier);
                } else {
                    HwLogManager.i("HwAdsMain", "层级 " + tier + " 广告已缓存，跳过请求: " + priceTier.getAdUnitId());
                }
            }
        }
        
        // Runs last, so a fallback discarded during the display checks is recreated in the same
        // rebuild.
        ensureFallbackAdAvailable();
    }

    /**
     * Counts pooled ads that are both flagged loaded and report isReady.
     */
    public final int getReadyAdsCount() {
        int count = 0;
        
        for (Map.Entry<String, MaxRewardedAd> entry : this.rewardAdMap.entrySet()) {
            MaxRewardedAd maxRewardedAd = entry.getValue();
            String adUnitId = entry.getKey();
            
            if (maxRewardedAd != null && maxRewardedAd.isReady() && 
                Boolean.TRUE.equals(this.rewardLoadedMap.get(adUnitId))) {
                count++;
            }
        }
        
        return count;
    }

    /**
     * Recreates the fallback when it is missing, not flagged loaded or not ready; createRewardedAd
     * reuses an existing instance. For low-value users this is their only request, so a new round
     * is counted here.
     */
    public final void ensureFallbackAdAvailable() {        
        boolean needFallbackReload = false;
        String reason = "";
        
        if (!this.rewardAdMap.containsKey(this.fallbackAdUnitId)) {
            needFallbackReload = true;
            reason = "兜底广告不存在";
        } else if (!Boolean.TRUE.equals(this.rewardLoadedMap.get(this.fallbackAdUnitId))) {
            needFallbackReload = true;
            reason = "兜底广告未加载";
        } else {
            MaxRewardedAd fallbackAd = this.rewardAdMap.get(this.fallbackAdUnitId);
            if (fallbackAd == null || !fallbackAd.isReady()) {
                needFallbackReload = true;
                reason = "兜底广告状态异常";
            }
        }
        
        if (needFallbackReload) {
            HwLogManager.i("HwAdsMain", reason + "，重新请求兜底广告: " + this.fallbackAdUnitId);
            this.hasFallbackAdRequested = false;
            createRewardedAd(this.fallbackAdUnitId, 0);
            this.hasFallbackAdRequested = true;

            if (isLowValueUser) {
                incrementAndTrackRequestRotation();            
            }

        } else {
            HwLogManager.i("HwAdsMain", "兜底广告状态正常: " + this.fallbackAdUnitId);
        }
    }

    /**
     * Returns true as soon as any loaded, ready ad exists. Otherwise, at most once per 10 seconds,
     * it posts a fallback recovery to the main thread and returns false without waiting for it.
     */
    public boolean isAnyRewardAdLoaded() {
        if (this.hasRemoveAds) {
            return false;
        }
        
        for (Map.Entry<String, Boolean> entry : this.rewardLoadedMap.entrySet()) {
            Boolean isLoaded = entry.getValue();
            if (!Boolean.TRUE.equals(isLoaded)) {
                continue;
            }
            
            String adUnitId = entry.getKey();
            MaxRewardedAd maxRewardedAd = this.rewardAdMap.get(adUnitId);
            if (maxRewardedAd != null && maxRewardedAd.isReady()) {
                return true;
            }
        }
        
        long currentTime = System.currentTimeMillis();
        if (currentTime - lastRecoveryCheckTime > 10000) { 
            lastRecoveryCheckTime = currentTime;
            HwLogManager.i("HwAdsMain", "isAnyRewardAdLoaded被调用：检测到当前无可用广告(可能因断网导致)，触发自动补量拦截...");
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                public void run() { ensureFallbackAdAvailable(); }
            });
        }
        return false;
    }

    /**
     * Among loaded, ready ads it picks the highest stored revenue. Starting at -1 lets a
     * zero-revenue ad still win. For example, a fallback at 0.0 and a tier ad at 0.012 gives the
     * tier ad. When revenues are equal, the first one in map iteration order wins.
     */
    public String getBestRewardAdUnitId() {
        if (this.hasRemoveAds) {
            return null;
        }
        
        List<String> readyAds = new ArrayList<>();
        
        for (Map.Entry<String, Boolean> entry : this.rewardLoadedMap.entrySet()) {
            String adUnitId = entry.getKey();
            Boolean isLoaded = entry.getValue();
            
            if (Boolean.TRUE.equals(isLoaded) && this.rewardAdMap.containsKey(adUnitId)) {
                MaxRewardedAd maxRewardedAd = this.rewardAdMap.get(adUnitId);
                if (maxRewardedAd != null && maxRewardedAd.isReady()) {
                    readyAds.add(adUnitId);
                }
            }
        }
        
        if (readyAds.isEmpty()) {
            Log.w("HwAdsMain", "没有可用的广告");
            return null;
        }
        
        if (readyAds.size() == 1) {
            return readyAds.get(0);
        }
        
        HwLogManager.i("HwAdsMain", "检测到 " + readyAds.size() + " 个可用广告，开始比价");
        
        String bestAdUnitId = null;
        double maxRevenue = -1.0;
        
        for (String candidate : readyAds) {
            Double revenue = this.rewardRevenueMap.get(candidate);
            double currentRevenue;
            if (revenue != null) {
                currentRevenue = revenue;
            } else {
                currentRevenue = 0.0;
            }
            
            HwLogManager.i("HwAdsMain", "比价检查广告: " + candidate + ", 收入: " + currentRevenue);
            
            if (currentRevenue > maxRevenue) {
                maxRevenue = currentRevenue;
                bestAdUnitId = candidate;
            }
        }
        
        if (bestAdUnitId != null) {
            if (bestAdUnitId.equals(this.fallbackAdUnitId)) {
                HwLogManager.i("HwAdsMain", "比价结果 - 选择兜底广告: " + bestAdUnitId + ", 收入: " + maxRevenue);
            } else {
                for (PriceTier priceTier : this.activePriceTiers) {
                    if (priceTier.getAdUnitId().equals(bestAdUnitId)) {
                        HwLogManager.i("HwAdsMain", "比价结果 - 选择层级 " + priceTier.getTier() + " 广告: " + bestAdUnitId + ", 收入: " + maxRevenue);
                        break;
                    }
                }
            }
        } else {
            Log.w("HwAdsMain", "比价完成但未找到合适的广告");
        }
        
        return bestAdUnitId;
    }

    /**
     * Returns a floor on the ×1000 scale, and callers divide it by 1000 before comparing with raw
     * revenue. The lookup order is: fallback 0 (so it never gets the zero-revenue adjustment), the
     * catfish unit 10, then regular tiers, then supplement tiers, and 0 otherwise.
     */
    public final double getAdUnitMinPrice(String adUnitId) {
        // 检查是否为兜底广告，兜底广告没有最低价
        if (adUnitId.equals(fallbackAdUnitId)) {
            return 0.0; // 兜底广告返回0，不进行价格修复
        }
        
        // 检查是否为AdMob 10美金刺客广告，硬编码最低价为10美金
        if (admobCatfishAdUnitId != null && !admobCatfishAdUnitId.isEmpty() && 
            adUnitId.equals(admobCatfishAdUnitId)) {
            return 10.0; // AdMob刺客广告硬编码最低价10美金
        }
        
        // 在常规价格层级中查找
        for (PriceTier priceTier : this.activePriceTiers) {
            if (priceTier.getAdUnitId().equals(adUnitId)) {
                return priceTier.getMinPrice();
            }
        }
        
        // 在补充价格层级中查找
        for (PriceTier priceTier : this.supplementPriceTiers) {
            if (priceTier.getAdUnitId().equals(adUnitId)) {
                return priceTier.getMinPrice();
            }
        }
        
        // 如果都没找到，返回0
        Log.w("HwAdsMain", "未找到广告单元对应的底价: " + adUnitId);
        return 0.0;
    }

    /**
     * Shows the best ready ad. It returns false when none is ready, in which case it also starts
     * the same throttled fallback recovery as isAnyRewardAdLoaded.
     */
    public boolean showBestRewardAd(final String tag) {
        if (this.hasRemoveAds) {
            return false;
        }
        
        String bestAdUnitId = getBestRewardAdUnitId();
        if (bestAdUnitId == null) {
            Log.w("HwAdsMain", "没有可用的广告可展示");
            
            long currentTime = System.currentTimeMillis();
            if (currentTime - lastRecoveryCheckTime > 10000) {
                lastRecoveryCheckTime = currentTime;
                HwLogManager.i("HwAdsMain", "showBestRewardAd被调用但无可用广告，触发用户主动点击补量机制...");
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() { ensureFallbackAdAvailable(); }
                });
            }
            return false;
        }
        
        final MaxRewardedAd maxRewardedAd = this.rewardAdMap.get(bestAdUnitId);
        if (maxRewardedAd != null && maxRewardedAd.isReady()) {
            HwLogManager.i("HwAdsMain", "展示广告: " + bestAdUnitId + ", 标签: " + tag);
            // Clearing the loaded flag before showing stops the same ad being chosen again, and
            // makes ready counts during the rebuild skip it.
            this.rewardLoadedMap.put(bestAdUnitId, false);
            
            // On the main thread it shows directly; otherwise the show is posted to the activity's
            // UI thread, and true is returned before the ad appears.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                maxRewardedAd.showAd(tag, this.hwAdsMain.mActivity);
            } else {
                if (this.hwAdsMain != null && this.hwAdsMain.mActivity != null) {
                    this.hwAdsMain.mActivity.runOnUiThread(new Runnable() {
                        public void run() {
                            maxRewardedAd.showAd(tag, hwAdsMain.mActivity);
                        }
                    });
                }
            }
            return true;
        }
        
        return false;
    }

    /**
     * Snapshots the instances first, clears the four state maps, and only then destroys them. A
     * failure to destroy one instance is logged and the rest are still destroyed. Tier lists,
     * cache marks and value history are left unchanged.
     */
    public void clearAllRewardAds() {
        HwLogManager.i("HwAdsMain", "清理所有广告实例");
        
        List<MaxRewardedAd> adInstances = new ArrayList<>();
        
        for (MaxRewardedAd ad : this.rewardAdMap.values()) {
            if (ad != null) {
                adInstances.add(ad);
            }
        }
        
        this.rewardAdMap.clear();
        this.rewardRevenueMap.clear();
        this.rewardLoadedMap.clear();
        this.retryAttemptMap.clear();
        
        for (MaxRewardedAd ad : adInstances) {
            try {
                ad.destroy();
            } catch (Exception e) {
                Log.e("HwAdsMain", "销毁广告实例失败", e);
            }
        }
    }

    /**
     * The threshold matches the +100 offset that parseSupplementLevels adds to supplement tiers.
     */
    public final boolean isSupplementTierNumber(int tierNumber) {
        return tierNumber >= 100;
    }
}
