package com.midara.applovin;

/** The ad kind reported to the engine as an int. */
public enum AdType {
    RewardedAd(0);

    private final int mValue;

    AdType(int value) {
        mValue = value;
    }

    public int getValue() {
        return mValue;
    }
}
