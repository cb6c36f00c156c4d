/*
 * Checks rules of HwAnalyticsManager by building it through PoolFixture with chosen settings, then
 * searching what Robolectric's ShadowLog kept under the Adjust and FirebaseAnalytics tags.
 * Assertions match substrings of those messages, so they depend on the exact logged text. Managers
 * made in one test share the same preferences.
 */
package com.hw.hwadssdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The revenue, purchase and error rules of HwAnalyticsManager, seen in what reaches Adjust and Firebase. */
@RunWith(RobolectricTestRunner.class)
public class AnalyticsManagerRulesTest {
    private static HwAnalyticsManager manager(String... settings) {
        return PoolFixture.main(settings).analyticsManager;
    }

    /**
     * Number of messages under the tag that contain text; 0 when none match.
     */
    private static long count(String tag, String text) {
        return ShadowLog.getLogsForTag(tag).stream().filter(item -> item.msg.contains(text)).count();
    }

    /**
     * Keeps overwriting found, so it returns the latest matching message, or null when none
     * matches.
     */
    private static String last(String tag, String text) {
        String found = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            if (item.msg.contains(text)) {
                found = item.msg;
            }
        }
        return found;
    }

    @Test
    public void adAndCombinedLifetimeThresholdsFireOnce() {
        HwAnalyticsManager manager = manager("ads_ltv", "{\"0.5\":\"adLtvToken\"}",
                "combined_ltv", "{\"“5”\":\"combinedToken\"}");
        // 0.4 alone stays under the 0.5 threshold. 0.6 takes the total to 1.0 and fires the token,
        // and 0.7 after it must not fire it again.
        manager.addAdLifetimeRevenue(0.4);
        assertEquals(0, count("Adjust", "token=adLtvToken"));
        manager.addAdLifetimeRevenue(0.6);
        manager.addAdLifetimeRevenue(0.7);
        assertEquals(1, count("Adjust", "token=adLtvToken"));
        assertEquals(1, count("FirebaseAnalytics", "logEvent ad_ltv_0_5 "));

        // Seeds the ad total at 3.2. One IAP revenue of 1.0 is not enough for the combined token,
        // the second is, and a repeated check still counts one.
        manager.putFloatToPrefs("totalRevenue", 3.2f);
        manager.addIapRevenue(1.0);
        manager.checkCombinedLifetimeRevenue();
        assertEquals(0, count("Adjust", "token=combinedToken"));
        manager.addIapRevenue(1.0);
        manager.checkCombinedLifetimeRevenue();
        manager.checkCombinedLifetimeRevenue();
        assertEquals(1, count("Adjust", "token=combinedToken"));
    }

    @Test
    public void troasRevenueAccumulatesUntilItsThresholdThenStartsAgain() {
        HwAnalyticsManager manager = manager("troas_threshold", "{\"50\":\"0.02\",\"x\":\"1\",\"150\":\"0.001\"}");
        // 0.008 stays under the 0.01 step, and adding 0.003 reaches 0.011. It is logged as
        // 0.0109999 because the cache holds a float, and the cache returns to 0. Two dynamic
        // revenues of 0.015 pass the 50 entry's 0.02 once, and the test expects no 150p event.
        manager.processTroasEvent(0.008, 0.01f, "TaichiTroasCache", "Total_Ads_Revenue_001");
        assertNull(last("FirebaseAnalytics", "Total_Ads_Revenue_001"));
        manager.processTroasEvent(0.003, 0.01f, "TaichiTroasCache", "Total_Ads_Revenue_001");
        assertNotNull(last("FirebaseAnalytics", "logEvent Total_Ads_Revenue_001 {currency=USD, value=0.0109999"));
        assertEquals(0f, manager.getFloatFromPrefs("TaichiTroasCache", -1f), 0);

        manager.processDynamicTroasEvents(0.015);
        manager.processDynamicTroasEvents(0.015);
        assertEquals(1, count("FirebaseAnalytics", "logEvent Total_Ads_Revenue_50p "));
        assertEquals(0, count("FirebaseAnalytics", "Total_Ads_Revenue_150p"));
    }

    @Test
    public void purchaseRevenueTakesTheProductRatioAndTheLtvScale() {
        // Expects buyToken with revenue 17.0 USD for a cost of 10, with purchaseLTVBack 2 and a
        // last argument of 1.
        manager("hwPurchaseToken", "buyToken", "purchaseLTVBack", "2").trackPurchase("10", "USD", 1);
        assertNotNull(last("Adjust", "token=buyToken revenue=17.0 USD"));

        // hwPurchaseToken is still buyToken in the shared preferences, yet neither call may add an
        // event: the first has isAdjustPurchase 0, the second a non-numeric purchaseRatio.
        manager("isAdjustPurchase", "0").trackPurchase("10", "USD", 0);
        manager("isAdjustPurchase", "1", "purchaseRatio", "most").trackPurchase("10", "USD", 0);
        assertEquals(1, count("Adjust", "token=buyToken"));
    }

    @Test
    public void abValuesJoinEveryTestAndAMalformedListGivesNone() {
        // Each object gives test_id-variant_code, joined by commas. An array of plain strings
        // gives an empty result.
        assertEquals("t1-a,t2-b", manager("abTestParams",
                "[{\"test_id\":\"t1\",\"variant_code\":\"a\"},{\"test_id\":\"t2\",\"variant_code\":\"b\"}]").getABTestValue());
        assertEquals("", manager("abTestParams", "[\"t1-a\"]").getABTestValue());
    }

    @Test
    public void revenueIsWrittenWithSixPlacesAndNoExponent() {
        HwAnalyticsManager manager = manager();
        // 1.5E-4 is written as 0.000150, and 0.5^20, about 9.5E-7, rounds up to 0.000001.
        assertEquals("0.000150", manager.getMaxLengthValue(1.5E-4));
        assertEquals("0.000001", manager.getMaxLengthValue(Math.pow(0.5, 20)));
    }

    @Test
    public void serviceErrorsFillEmptyPartsWithPlaceholders() {
        HwAnalyticsManager manager = manager("hwServiceErrorToken", "errorToken");
        // An empty message becomes error before the code 42, and an empty code becomes errorCode.
        // With no revenue, the event logs revenue=null null.
        manager.trackServiceError("", "42", "settings");
        assertNotNull(last("Adjust", "token=errorToken revenue=null null callback={serviceErrorMessage=9.8.69_error_42, serviceErrorType=settings}"));
        manager.trackServiceError("timeout", "", "network");
        assertNotNull(last("Adjust", "serviceErrorMessage=9.8.69_timeout_errorCode"));
    }
}
