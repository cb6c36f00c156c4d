package com.hw.hwadssdk;

/**
 * One price tier of an ad pool: an ad unit, its min price (revenue multiplied by 1000) and its tier
 * number, where a smaller number is a more expensive tier.
 */
public class PriceTier {
    private final String adUnitId;
    private final double minPrice;
    private final int tier;

    public PriceTier(String adUnitId, double minPrice, int tier) {
        this.adUnitId = adUnitId;
        this.minPrice = minPrice;
        this.tier = tier;
    }

    public String getAdUnitId() {
        return adUnitId;
    }

    public double getMinPrice() {
        return minPrice;
    }

    public int getTier() {
        return tier;
    }
}
