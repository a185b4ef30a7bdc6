// Stand-in for the ad service's client (AppLovin MAX): one rewarded ad per ad unit. No network is
// asked: loadAd serves a local stand-in ad (or fails for an empty ad unit id), and showAd shows it
// (displayed, video started) as a plain view over the activity: a tap on the ad is a click, and its
// close button ends it (video completed, user rewarded, hidden). Every listener call is made on the
// main thread.
package com.applovin.mediation.ads;

import android.app.Activity;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;

import java.util.HashMap;
import java.util.Map;

public class MaxRewardedAd {
    private static final String TAG = "MaxRewardedAd";
    private static final Map<String, MaxRewardedAd> sInstances = new HashMap<>();

    private final String mAdUnitId;
    private final Activity mActivity;
    private final Handler mMain = new Handler(Looper.getMainLooper());
    private MaxRewardedAdListener mListener;
    private MaxAd mLoaded;

    private MaxRewardedAd(String adUnitId, Activity activity) {
        mAdUnitId = adUnitId;
        mActivity = activity;
    }

    public static synchronized MaxRewardedAd getInstance(String adUnitId, Activity activity) {
        MaxRewardedAd ad = sInstances.get(adUnitId);
        if (ad == null) {
            ad = new MaxRewardedAd(adUnitId, activity);
            sInstances.put(adUnitId, ad);
        }
        return ad;
    }

    public void setListener(MaxRewardedAdListener listener) {
        mListener = listener;
    }

    public void loadAd() {
        Log.i(TAG, "would request a rewarded ad for unit '" + mAdUnitId + "' in " + mActivity);
        mMain.post(() -> {
            if (mAdUnitId == null || mAdUnitId.isEmpty()) {
                mListener.onAdLoadFailed(mAdUnitId, new MaxError(-1, "empty ad unit id"));
                return;
            }
            mLoaded = new MaxAd("stand-in");
            mListener.onAdLoaded(mLoaded);
        });
    }

    public void showAd(String placement, String customData) {
        Log.i(TAG, "would show unit '" + mAdUnitId + "', placement " + placement + ", custom data " + customData);
        mMain.post(() -> {
            MaxAd ad = mLoaded;
            mLoaded = null;
            if (ad == null) {
                mListener.onAdDisplayFailed(new MaxAd(null), new MaxError(-2, "no ad loaded"));
                return;
            }
            mListener.onAdDisplayed(ad);
            mListener.onRewardedVideoStarted(ad);
            LinearLayout shown = new LinearLayout(mActivity);
            shown.setOrientation(LinearLayout.VERTICAL);
            Button close = new Button(mActivity);
            close.setText("Close");
            close.setOnClickListener(v -> {
                ((ViewGroup) shown.getParent()).removeView(shown);
                mListener.onRewardedVideoCompleted(ad);
                mListener.onUserRewarded(ad, new MaxReward("reward", 1));
                mListener.onAdHidden(ad);
            });
            TextView body = new TextView(mActivity);
            body.setText("Ad");
            body.setGravity(Gravity.CENTER);
            body.setTextColor(Color.WHITE);
            body.setBackgroundColor(Color.rgb(0x1A, 0x4F, 0x8C));
            body.setOnClickListener(v -> mListener.onAdClicked(ad));
            shown.addView(close);
            shown.addView(body, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            mActivity.addContentView(shown, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        });
    }
}
