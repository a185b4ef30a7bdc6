package com.midara.applovin;

import android.util.Log;

/** The engine's side of the ad wrappers: the log, the playing flag and the callbacks. */
public class AppLovin {

    private static final String TAG = "AppLovin";

    /** True while a rewarded ad shows; set and cleared under the AppLovin.class lock. */
    public static boolean sRewardedAdPlaying = false;

    public static void log(String message) {
        Log.d(TAG, message);
    }

    public static native void onAdLoaded(int adType, String adUnitId, String networkName);

    public static native void onAdFailedToLoad(int adType, String adUnitId, int errorCode);

    public static native void onAdDisplayed(int adType, String adUnitId, String networkName);

    public static native void onAdDisplayFailed(int adType, String adUnitId, String networkName, int errorCode);

    public static native void onAdClosed(int adType, String adUnitId, String networkName);

    public static native void onAdClicked(int adType, String adUnitId, String networkName);

    public static native void onAdVideoStarted(String adUnitId, String networkName);

    public static native void onAdVideoCompleted(String adUnitId, String networkName);

    public static native void onAdVideoUserRewarded(String adUnitId, String networkName, String rewardLabel, int rewardAmount);
}
