package com.hw.hwadssdk;

import android.content.Context;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdFormat;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

/**
 * An SDK core with chosen settings for the pools and the analytics manager, and the listener that
 * a pool gave one of its ads, to play what the ad network reports.
 */
final class PoolFixture {
    static final String FALLBACK = "FALLBACK_UNIT";
    static final String TIER_1 = "TIER_1_UNIT";
    static final String TIER_2 = "TIER_2_UNIT";
    static final String TIER_3 = "TIER_3_UNIT";
    static final String CATFISH = "CATFISH_UNIT";

    private PoolFixture() {
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /** Settings as key, value pairs, written to the app's "HwSDK" preferences that every core shares. */
    static HwAdsMain main(String... settings) {
        HwAdsMain main = new HwAdsMain();
        main.analyticsManager = new HwAnalyticsManager(context(), "");
        main.analyticsManager.setFirebaseStatus("yes");
        for (int i = 0; i < settings.length; i += 2) {
            main.analyticsManager.putStringToPrefs(settings[i], settings[i + 1]);
        }
        return main;
    }

    static List<PriceTier> tiers(double first, double second, double third) {
        return Arrays.asList(new PriceTier(TIER_1, first, 1), new PriceTier(TIER_2, second, 2), new PriceTier(TIER_3, third, 3));
    }

    /** The listener that the pool set on its ad instance. */
    @SuppressWarnings("unchecked")
    static <T> T listenerOf(Object ad) throws Exception {
        for (Class<?> type = ad.getClass(); type != null; type = type.getSuperclass()) {
            try {
                Field field = type.getDeclaredField("listener");
                field.setAccessible(true);
                return (T) field.get(ad);
            } catch (NoSuchFieldException e) {
                // look in the superclass
            }
        }
        throw new NoSuchFieldException("listener");
    }

    static MaxAd ad(String adUnitId, String network, double revenue) {
        return new MaxAd() {
            public double getRevenue() {
                return revenue;
            }

            public String getNetworkName() {
                return network;
            }

            public String getAdUnitId() {
                return adUnitId;
            }

            public String getPlacement() {
                return "test";
            }

            public String getCreativeId() {
                return "creative";
            }

            public MaxAdFormat getFormat() {
                return MaxAdFormat.REWARDED;
            }
        };
    }
}
