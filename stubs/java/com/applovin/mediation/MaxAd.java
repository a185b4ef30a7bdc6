// Stand-in for the ad service's client (AppLovin MAX): an ad it served.
package com.applovin.mediation;

public class MaxAd {
    private final String mNetworkName;

    public MaxAd(String networkName) {
        mNetworkName = networkName;
    }

    public String getNetworkName() {
        return mNetworkName;
    }
}
