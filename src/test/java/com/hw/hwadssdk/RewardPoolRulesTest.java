/*
 * Checks the rewarded pool's rules on HwAdvancedRewardAdManager, plus HwAdsMain's close callback.
 * Pools are built from PoolFixture cores, and both their settings and the pool's own preferences
 * are shared between pools. Ad network events are played by calling the listener each ad was
 * given, and the main looper is idled where a test needs posted work, such as loads or timed
 * retries, to run.
 */
package com.hw.hwadssdk;

import static com.hw.hwadssdk.PoolFixture.CATFISH;
import static com.hw.hwadssdk.PoolFixture.FALLBACK;
import static com.hw.hwadssdk.PoolFixture.TIER_1;
import static com.hw.hwadssdk.PoolFixture.TIER_2;
import static com.hw.hwadssdk.PoolFixture.TIER_3;
import static com.hw.hwadssdk.PoolFixture.ad;
import static com.hw.hwadssdk.PoolFixture.listenerOf;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/** The rules of the rewarded pool: tiers 1, 2, 3 at min prices 50, 20 and 5. */
@RunWith(RobolectricTestRunner.class)
public class RewardPoolRulesTest {
    /**
     * Three supplement tiers at min prices 5, 10 and 20, which the pool numbers 101, 102 and 103.
     */
    private static final String SUPPLEMENTS = "[{\"ad_unit_id\":\"SUPP_1_UNIT\",\"min_price\":5,\"tier\":1},"
            + "{\"ad_unit_id\":\"SUPP_2_UNIT\",\"min_price\":10,\"tier\":2},"
            + "{\"ad_unit_id\":\"SUPP_3_UNIT\",\"min_price\":20,\"tier\":3}]";

    /**
     * Only sets the tiers; no ad is created until a test asks for one.
     */
    private static HwAdvancedRewardAdManager pool(HwAdsMain main) {
        HwAdvancedRewardAdManager pool = new HwAdvancedRewardAdManager(main, PoolFixture.context(), FALLBACK);
        pool.setPriceTiers(PoolFixture.tiers(50, 20, 5));
        return pool;
    }

    /** A pool whose fallback and tier ads have loaded. */
    private static HwAdvancedRewardAdManager loadedPool(HwAdsMain main, String... units) {
        HwAdvancedRewardAdManager pool = pool(main);
        pool.createRewardedAd(FALLBACK, 0);
        for (String unit : units) {
            // The fallback is tier 0, and charAt(5) of TIER_2_UNIT is '2', giving tier 2.
            pool.createRewardedAd(unit, unit.charAt(5) - '0');
        }
        // Runs the main looper so the pool sees its ads as loaded.
        idle();
        return pool;
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Reads the listener field of the pool's ad for that unit, so the test can play load, failure
     * and display events.
     */
    private static MaxRewardedAdListener listener(HwAdvancedRewardAdManager pool, String unit) throws Exception {
        return listenerOf(pool.rewardAdMap.get(unit));
    }

    /**
     * The preferences where the pool keeps its value history and daily reset keys; tests seed them
     * before building a pool.
     */
    private static SharedPreferences poolPrefs() {
        return PoolFixture.context().getSharedPreferences("HwAdvancedAdManager", Context.MODE_PRIVATE);
    }

    @Test
    public void valuesMapToTiersAndDisplaysToTierLevelCodes() {
        HwAdvancedRewardAdManager pool = pool(PoolFixture.main("supplementLevels", SUPPLEMENTS));
        // No value yet picks tier 1, and 3, below every min price, picks tier 3. 25 lies between
        // 20 and 50, so tier 2, and 5 is exactly tier 3's floor.
        assertEquals(1, pool.findTierByUserValue(0));
        assertEquals(3, pool.findTierByUserValue(3));
        assertEquals(1, pool.findTierByUserValue(80));
        assertEquals(1, pool.findTierByUserValue(60));
        assertEquals(2, pool.findTierByUserValue(25));
        assertEquals(3, pool.findTierByUserValue(5));

        // With no target set, tier 3 reads 0. After targeting tier 2, the target reads 0, the
        // cheaper tier +1, the dearer tier -1, the fallback -2 and supplement 102 -4.
        assertEquals(0, pool.calculateTierLevel(TIER_3, 3));
        pool.currentRequestTargetTier = 2;
        assertEquals(0, pool.calculateTierLevel(TIER_2, 2));
        assertEquals(1, pool.calculateTierLevel(TIER_3, 3));
        assertEquals(-1, pool.calculateTierLevel(TIER_1, 1));
        assertEquals(-2, pool.calculateTierLevel(FALLBACK, 0));
        assertEquals(-4, pool.calculateTierLevel("SUPP_2_UNIT", 102));
    }

    private static Set<String> requestedFor(double value) {
        // A fresh pool with only latestAdRevenue set, so the returned keys are exactly the units
        // one round created.
        HwAdvancedRewardAdManager pool = pool(PoolFixture.main());
        pool.latestAdRevenue = value;
        pool.requestAdsBasedOnUserValue();
        return new HashSet<>(pool.rewardAdMap.keySet());
    }

    @Test
    public void aRoundRequestsTheFallbackTierNAndTheNeighboursThatExist() {
        // 25 requests tier 2 and both neighbours, 60 tier 1 and tier 2 below it, 10 tier 3 with
        // tier 2, and 3 only tier 3, each with the fallback.
        assertEquals(Set.of(FALLBACK, TIER_2, TIER_3, TIER_1), requestedFor(25));
        assertEquals(Set.of(FALLBACK, TIER_1, TIER_2), requestedFor(60));
        assertEquals(Set.of(FALLBACK, TIER_3, TIER_2), requestedFor(10));
        assertEquals(Set.of(FALLBACK, TIER_3), requestedFor(3));
    }

    @Test
    public void supplementTiersJoinOnlyARoundThatRepeatsAnAdUnit() {
        HwAdvancedRewardAdManager pool = pool(PoolFixture.main("supplementLevels", SUPPLEMENTS));
        // 12 falls in the 10 to 20 supplement and 3 is under all of them. 25 picks the top
        // supplement, which has nothing higher.
        assertEquals(102, pool.selectSupplementTierByPrice(12).getTier());
        assertNull(pool.selectSupplementTierByPrice(3));
        assertEquals(103, pool.findHigherSupplementTier(pool.selectSupplementTierByPrice(12)).getTier());
        assertNull(pool.findHigherSupplementTier(pool.selectSupplementTierByPrice(25)));

        // Value 12 targets tier 3 with tier 2. Tier 2 repeats last round's unit, so supplements
        // 102 and 103 come first in the new list and SUPP_3_UNIT is created.
        pool.latestAdRevenue = 12;
        pool.lastRequestedAdUnitIds.add(TIER_2);
        pool.clearNonFallbackAdsAndRequestNew(null);
        assertEquals(List.of("SUPP_2_UNIT", "SUPP_3_UNIT", TIER_3, TIER_2), pool.lastRequestedAdUnitIds);
        assertTrue(pool.rewardAdMap.containsKey("SUPP_3_UNIT"));

        // With tier 1 as last round's only unit nothing repeats, so no supplement joins.
        HwAdvancedRewardAdManager noRepeat = pool(PoolFixture.main("supplementLevels", SUPPLEMENTS));
        noRepeat.latestAdRevenue = 12;
        noRepeat.lastRequestedAdUnitIds.add(TIER_1);
        noRepeat.clearNonFallbackAdsAndRequestNew(null);
        assertEquals(List.of(TIER_3, TIER_2), noRepeat.lastRequestedAdUnitIds);
    }

    @Test
    public void aMalformedSupplementEntryKeepsTheEntriesBeforeIt() {
        // The second entry lacks min_price and tier, so parsing stops there and only SUPP_1_UNIT
        // remains, as 101.
        HwAdvancedRewardAdManager pool = pool(PoolFixture.main("supplementLevels",
                "[{\"ad_unit_id\":\"SUPP_1_UNIT\",\"min_price\":5,\"tier\":1},{\"ad_unit_id\":\"SUPP_2_UNIT\"}]"));
        assertEquals(1, pool.supplementPriceTiers.size());
        assertEquals(101, pool.supplementPriceTiers.get(0).getTier());
    }

    @Test
    public void failedLoadsRetryWithGrowingDelaysUpToTheConfiguredLimit() throws Exception {
        // Limits are 1 for the fallback, 9 read as 6, -2 read as 0, and 6 for an absent unit.
        // Delays rise from 2000 ms at attempt 0 to 8000 at attempt 3 and 64000 at attempt 11.
        HwAdsMain main = PoolFixture.main("adRetryFrequency", "{\"FALLBACK_UNIT\":1,\"TIER_1_UNIT\":9,\"TIER_2_UNIT\":-2}");
        List<String> heard = new ArrayList<>();
        main.mRewardListener = new RecordingRewardListener(heard);
        HwAdvancedRewardAdManager pool = loadedPool(main);
        assertEquals(1, pool.getMaxRetryAttempts(FALLBACK));
        assertEquals(6, pool.getMaxRetryAttempts(TIER_1));
        assertEquals(0, pool.getMaxRetryAttempts(TIER_2));
        assertEquals(6, pool.getMaxRetryAttempts(TIER_3));
        assertEquals(2000, pool.calculateRetryDelay(0));
        assertEquals(8000, pool.calculateRetryDelay(3));
        assertEquals(64000, pool.calculateRetryDelay(11));

        MaxRewardedAdListener fallback = listener(pool, FALLBACK);
        // The retry fires exactly 2000 ms after the failure: 1 ms earlier the ad is still
        // unloaded. After the retried load, the attempt count reads 0.
        fallback.onAdLoadFailed(FALLBACK, () -> "no fill");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1999));
        assertFalse(pool.rewardLoadedMap.get(FALLBACK));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1));
        assertTrue(pool.rewardLoadedMap.get(FALLBACK));
        assertEquals(0, (int) pool.retryAttemptMap.get(FALLBACK));

        // With a limit of 1, the first failure retries silently. The second reports loadFailure to
        // the app and drops the unit's attempt entry.
        fallback.onAdLoadFailed(FALLBACK, () -> "no fill");
        assertFalse(heard.contains("loadFailure"));
        fallback.onAdLoadFailed(FALLBACK, () -> "no fill");
        assertTrue(heard.contains("loadFailure"));
        assertFalse(pool.retryAttemptMap.containsKey(FALLBACK));

        // The settings are the app's preferences, so this pool's broken entry is the first one's too.
        assertEquals(6, pool(PoolFixture.main("adRetryFrequency", "{broken")).getMaxRetryAttempts(FALLBACK));
    }

    @Test
    public void aNewDayClearsTheValueHistoryAndTheSameDayKeepsIt() {
        // A reset date two days old clears the stored values, marks the first launch and first
        // request of the day, and zeroes the rotation count.
        long twoDaysAgo = System.currentTimeMillis() - TimeUnit.DAYS.toMillis(2);
        poolPrefs().edit().putString("reward_user_value", "30.0,40.0").putLong("last_value_reset_date", twoDaysAgo)
                .putBoolean("is_first_launch_today", false).putInt("request_rotation_count", 7).commit();
        HwAdvancedRewardAdManager newDay = pool(PoolFixture.main());
        assertTrue(newDay.userValueHistory.isEmpty());
        assertTrue(newDay.isFirstLaunchToday);
        assertTrue(newDay.isFirstRequest);
        assertEquals(0, newDay.requestRotationCount);

        // Stored today, 30 and 40 average 35. Recording 50 drops the oldest, leaving 40 and 50.
        poolPrefs().edit().putString("reward_user_value", "30.0,40.0").putLong("last_value_reset_date", System.currentTimeMillis())
                .putBoolean("is_first_launch_today", false).commit();
        HwAdvancedRewardAdManager sameDay = pool(PoolFixture.main());
        assertEquals(35.0, sameDay.getCurrentUserValue(), 1e-9);
        assertFalse(sameDay.isFirstRequest);
        sameDay.addUserValueRecord(50);
        assertEquals(List.of(40.0, 50.0), sameDay.userValueHistory);
    }

    @Test
    public void aLowValueUserOnlyKeepsTheFallbackUntilAGoodDisplay() throws Exception {
        // A stored value of 0.5 makes the user low value under the default threshold. Such a
        // user's round requests only the fallback, even at 25.
        poolPrefs().edit().putString("reward_user_value", "0.5").putLong("last_value_reset_date", System.currentTimeMillis())
                .putBoolean("is_first_launch_today", false).commit();
        HwAdvancedRewardAdManager pool = pool(PoolFixture.main());
        assertTrue(pool.isLowValueUser);
        pool.latestAdRevenue = 25;
        pool.requestAdsBasedOnUserValue();
        assertEquals(Set.of(FALLBACK), pool.rewardAdMap.keySet());
        // Under a threshold of 0.0001 the same stored value is not low. A threshold that isn't a
        // number reads as 0.001.
        assertFalse(pool(PoolFixture.main("lowValueThreshold", "0.0001")).isLowValueUser);
        assertEquals(0.001, pool(PoolFixture.main("lowValueThreshold", "low")).getLowValueThreshold(), 0);

        // A fallback display of 0.002 lifts the flag, and a later one of 0.0005 sets it again.
        idle();
        listener(pool, FALLBACK).onAdDisplayed(ad(FALLBACK, "unity", 0.002));
        assertFalse(pool.isLowValueUser);
        listener(pool, FALLBACK).onAdDisplayed(ad(FALLBACK, "unity", 0.0005));
        assertTrue(pool.isLowValueUser);
    }

    @Test
    public void aFallbackFarBelowTheDisplayedRevenueIsReplaced() throws Exception {
        // Fallback revenue 0.003 is 0.3 of the displayed 0.01, above the default ratio 0.2, so it
        // is kept. 0.001 is 0.1 of it and gets replaced by a new ad.
        HwAdvancedRewardAdManager pool = loadedPool(PoolFixture.main(), TIER_3);
        MaxRewardedAd fallback = pool.rewardAdMap.get(FALLBACK);
        pool.rewardRevenueMap.put(FALLBACK, 0.003);
        listener(pool, TIER_3).onAdDisplayed(ad(TIER_3, "unity", 0.01));
        assertSame(fallback, pool.rewardAdMap.get(FALLBACK));

        pool.rewardRevenueMap.put(FALLBACK, 0.001);
        listener(pool, TIER_3).onAdDisplayed(ad(TIER_3, "unity", 0.01));
        assertNotSame(fallback, pool.rewardAdMap.get(FALLBACK));

        // A ratio that isn't a number reads as 0.2.
        assertEquals(0.2, pool(PoolFixture.main("fallbackDiscardRatio", "half")).getFallbackDiscardRatio(), 0);
        assertEquals(0.5, pool(PoolFixture.main("fallbackDiscardRatio", "0.5")).getFallbackDiscardRatio(), 0);
    }

    /**
     * An empty catfish id means none is configured.
     */
    private static HwAdvancedRewardAdManager catfishPool(String catfish, String unit) {
        HwAdvancedRewardAdManager pool = loadedPool(PoolFixture.main(), unit);
        pool.admobCatfishAdUnitId = catfish;
        return pool;
    }

    @Test
    public void biddingThatFailsToRaiseThePriceBringsInTheCatfish() throws Exception {
        // The same network at the same revenue twice brings in the catfish on the second display
        // and clears the pending flag.
        HwAdvancedRewardAdManager repeatWinner = catfishPool(CATFISH, TIER_3);
        listener(repeatWinner, TIER_3).onAdDisplayed(ad(TIER_3, "unity", 0.01));
        assertFalse(repeatWinner.rewardAdMap.containsKey(CATFISH));
        listener(repeatWinner, TIER_3).onAdDisplayed(ad(TIER_3, "unity", 0.01));
        assertTrue(repeatWinner.rewardAdMap.containsKey(CATFISH));
        assertFalse(repeatWinner.shouldTriggerCatfishNextRound);

        // 0.021 lies just over tier 2's floor of 20 on the min price scale of revenue times 1000,
        // so one display is enough.
        HwAdvancedRewardAdManager nearFloor = catfishPool(CATFISH, TIER_2);
        listener(nearFloor, TIER_2).onAdDisplayed(ad(TIER_2, "unity", 0.021));
        assertTrue(nearFloor.rewardAdMap.containsKey(CATFISH));

        // Three displays from different networks with falling revenue bring in the catfish on the
        // third, not the second.
        HwAdvancedRewardAdManager falling = catfishPool(CATFISH, TIER_3);
        listener(falling, TIER_3).onAdDisplayed(ad(TIER_3, "n1", 0.03));
        listener(falling, TIER_3).onAdDisplayed(ad(TIER_3, "n2", 0.02));
        assertFalse(falling.rewardAdMap.containsKey(CATFISH));
        listener(falling, TIER_3).onAdDisplayed(ad(TIER_3, "n3", 0.015));
        assertTrue(falling.rewardAdMap.containsKey(CATFISH));

        // With no catfish id the request waits, and the flag stays set for the next round.
        HwAdvancedRewardAdManager noCatfish = catfishPool("", TIER_3);
        listener(noCatfish, TIER_3).onAdDisplayed(ad(TIER_3, "unity", 0.01));
        listener(noCatfish, TIER_3).onAdDisplayed(ad(TIER_3, "unity", 0.01));
        assertTrue(noCatfish.shouldTriggerCatfishNextRound);
    }

    @Test
    public void aHighDisplayKeepsTheSecondHighestAdThroughTheRebuild() {
        // Reservation starts at exactly 0.01. Excluding the displayed tier 1, tier 2 at 0.015 is
        // second highest.
        HwAdvancedRewardAdManager pool = loadedPool(PoolFixture.main(), TIER_1, TIER_2, TIER_3);
        pool.rewardRevenueMap.put(TIER_1, 0.02);
        pool.rewardRevenueMap.put(TIER_2, 0.015);
        pool.rewardRevenueMap.put(TIER_3, 0.005);
        assertTrue(pool.shouldReserveSecondHighest(0.01));
        assertFalse(pool.shouldReserveSecondHighest(0.0099));
        assertEquals(TIER_2, pool.getSecondHighestRevenueAdUnitId(TIER_1));

        MaxRewardedAd second = pool.rewardAdMap.get(TIER_2);
        MaxRewardedAd third = pool.rewardAdMap.get(TIER_3);
        // Value 60 rebuilds around tier 1. Tier 2 survives as the same object, tier 3's ad is
        // dropped, and a display from the reserved ad reads as level -3.
        pool.latestAdRevenue = 60;
        pool.clearNonFallbackAdsAndRequestNew(TIER_1);
        assertSame(second, pool.rewardAdMap.get(TIER_2));
        assertFalse(pool.rewardAdMap.containsValue(third));
        pool.recordAdDisplaySource(TIER_2);
        assertEquals(-3, pool.calculateTierLevel(TIER_2, 2));
    }

    @Test
    public void theCloseCallbackSaysCompletedOnlyForAnEarnedReward() {
        // A null ad is accepted, and completed comes only before a close with an earned reward.
        // The flag resets afterwards, and a core with no pool reports playbackError.
        HwAdsMain main = PoolFixture.main();
        List<String> heard = new ArrayList<>();
        main.mRewardListener = new RecordingRewardListener(heard);
        main.postRewardCloseCallBack(null);
        assertEquals(List.of("closed"), heard);

        main.isRewardWatchSuccess = true;
        main.postRewardCloseCallBack(null);
        assertEquals(List.of("closed", "completed", "closed"), heard);
        assertFalse(main.isRewardWatchSuccess);

        main.showHwRewardAd("menu");
        assertEquals("playbackError", heard.get(3));
    }
}
