/*
 * Checks how the interstitial pool's A/B group, read from firebaseABValue, changes what a rebuild
 * keeps. Each pool has its fallback and three tier ads created and the main looper drained. Both
 * groups share interLowValueThreshold 0.002 and one supplement unit.
 */
package com.hw.hwadssdk;

import static com.hw.hwadssdk.PoolFixture.FALLBACK;
import static com.hw.hwadssdk.PoolFixture.TIER_1;
import static com.hw.hwadssdk.PoolFixture.TIER_2;
import static com.hw.hwadssdk.PoolFixture.TIER_3;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.applovin.mediation.ads.MaxInterstitialAd;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules in which the interstitial pool differs: tiers 1, 2, 3 at min prices 10, 5 and 2. */
@RunWith(RobolectricTestRunner.class)
public class InterstitialPoolRulesTest {
    /**
     * Idling the main looper runs whatever ad creation posted there, so the pool is checked in a
     * settled state.
     */
    private static HwAdvancedInterstitialAdManager loadedPool(String abGroup) {
        HwAdvancedInterstitialAdManager pool = new HwAdvancedInterstitialAdManager(
                PoolFixture.main("firebaseABValue", abGroup, "interLowValueThreshold", "0.002",
                        "supplementLevels", "[{\"ad_unit_id\":\"SUPP_1_UNIT\",\"min_price\":5,\"tier\":1}]"),
                PoolFixture.context(), FALLBACK);
        pool.setPriceTiers(PoolFixture.tiers(10, 5, 2));
        pool.createInterstitialAd(FALLBACK, 0);
        pool.createInterstitialAd(TIER_1, 1);
        pool.createInterstitialAd(TIER_2, 2);
        pool.createInterstitialAd(TIER_3, 3);
        shadowOf(Looper.getMainLooper()).idle();
        return pool;
    }

    @Test
    public void groupAKeepsAReadyNMinusOneAndGroupBReservesTheSecondHighest() {
        HwAdvancedInterstitialAdManager groupA = loadedPool("a");
        // Here supplement tier 1 is found as tier number 201. 0.0015 is under the 0.002 threshold,
        // and group a never reserves, even at 0.05.
        assertEquals("SUPP_1_UNIT", groupA.findPriceTierByTierNumber(201).getAdUnitId());
        assertTrue(groupA.checkIfLowValueUser(0.0015));
        assertFalse(groupA.shouldReserveSecondHighest(0.05));
        MaxInterstitialAd nMinusOne = groupA.interstitialAdMap.get(TIER_1);
        // A value of 6 lies between min prices 5 and 10, so tier 2 is targeted, and the tier 1 ad
        // above it must survive the rebuild as the same object.
        groupA.latestAdRevenue = 6;
        groupA.clearNonFallbackAdsAndRequestNew(null);
        assertSame(nMinusOne, groupA.interstitialAdMap.get(TIER_1));

        HwAdvancedInterstitialAdManager groupB = loadedPool("b");
        // Group b reserves from 0.01 upward. With the displayed tier 3 at 0.02 and tier 2 at
        // 0.012, tier 2 is kept as the same object, tier 1 is replaced and the supplement unit is
        // requested. A display from the reserved ad gives tier level -3.
        assertTrue(groupB.shouldReserveSecondHighest(0.01));
        assertFalse(groupB.shouldReserveSecondHighest(0.005));
        groupB.interstitialRevenueMap.put(TIER_3, 0.02);
        groupB.interstitialRevenueMap.put(TIER_2, 0.012);
        MaxInterstitialAd reserved = groupB.interstitialAdMap.get(TIER_2);
        nMinusOne = groupB.interstitialAdMap.get(TIER_1);
        groupB.latestAdRevenue = 6;
        groupB.clearNonFallbackAdsAndRequestNew(TIER_3);
        assertSame(reserved, groupB.interstitialAdMap.get(TIER_2));
        assertNotSame(nMinusOne, groupB.interstitialAdMap.get(TIER_1));
        assertTrue(groupB.interstitialAdMap.containsKey("SUPP_1_UNIT"));
        groupB.recordAdDisplaySource(TIER_2);
        assertEquals(-3, groupB.calculateTierLevel(TIER_2, 2));
    }
}
