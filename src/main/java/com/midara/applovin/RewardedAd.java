/*
 * Wraps one MAX rewarded ad unit in a small state machine and forwards each SDK callback to static
 * AppLovin methods with the ad type, unit id and network name. The constructor makes this object
 * the SDK listener, so the state moves in two ways: load and show change it directly, and the SDK
 * callbacks change it later (onAdLoaded to Ready, a load failure back to Created, a display or
 * display failure to Used). Every state write locks on AppLovin.class. The same lock guards the
 * static AppLovin.sRewardedAdPlaying flag: show sets it, and onAdDisplayFailed or onAdHidden
 * clears it.
 */
package com.midara.applovin;

import com.Claw.Android.ClawActivityCommon;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxRewardedAd;

public class RewardedAd implements MaxRewardedAdListener {

    private static final AdType AD_TYPE = AdType.RewardedAd;

    /**
     * SDK instance for this unit; its results come back only through the listener methods below.
     */
    private MaxRewardedAd m_rewardedAd;
    private String m_adUnitId;
    private String m_placement = null;
    private String m_customData = null;

    /**
     * Created means no load is pending and nothing is ready; it is also the state a failed load
     * returns to.
     */
    private AdState m_adState = AdState.Created;

    public RewardedAd(String adUnitId) {
        m_adUnitId = adUnitId;
        // Needs ClawActivityCommon.mActivity set before construction; the next line routes all SDK
        // callbacks for this unit to this object.
        m_rewardedAd = MaxRewardedAd.getInstance(adUnitId, ClawActivityCommon.mActivity);
        m_rewardedAd.setListener(this);
    }

    /**
     * Placement and custom data are read when the show thread runs, so set them before calling
     * show.
     */
    public void setPlacement(String placement) { m_placement = placement; }

    public void setCustomData(String customData) { m_customData = customData; }

    public void load() {
        // Unlocked fast path; the check is repeated inside the lock so only one of two racing
        // callers moves the state to Loading and starts a load.
        if (m_adState == AdState.Loading) return;

        synchronized (AppLovin.class) {
            if (m_adState == AdState.Loading) return;

            // Any state except Loading leads here, so calling load on a Ready or Used ad requests
            // a new one.
            m_adState = AdState.Loading;
        }

        // loadAd runs on a new thread and the outcome arrives later through onAdLoaded or
        // onAdLoadFailed.
        new Thread(new Runnable() {
            public void run() {
                m_rewardedAd.loadAd();
            }
        }).start();
    }

    /**
     * Returns true once a show has been started, not once the ad is on screen; the outcome arrives
     * through onAdDisplayed or onAdDisplayFailed. It returns false in any state but Ready.
     */
    public boolean show() {
        if (m_adState == AdState.Ready) {
            synchronized (AppLovin.class) {
                if (m_adState != AdState.Ready) return false;

                m_adState = AdState.InProgress;
                // Set in the same lock as the state change, so InProgress and the playing flag
                // become visible together.
                AppLovin.sRewardedAdPlaying = true;
            }

            new Thread(new Runnable() {
                public void run() {
                    m_rewardedAd.showAd(m_placement, m_customData);
                }
            }).start();

            return true;
        }

        return false;
    }

    public boolean isLoading() {
        synchronized (AppLovin.class) {
            return m_adState == AdState.Loading;
        }
    }

    public boolean isReady() {
        synchronized (AppLovin.class) {
            return m_adState == AdState.Ready;
        }
    }

    @Override
    public void onAdLoaded(MaxAd ad) {
        AppLovin.log("RewardedAd.onAdLoaded: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName());
        synchronized (AppLovin.class) {
            // Ready is the only state show accepts.
            m_adState = AdState.Ready;
        }

        AppLovin.onAdLoaded(AD_TYPE.getValue(), m_adUnitId, ad.getNetworkName());
    }

    @Override
    public void onAdLoadFailed(String adUnitId, MaxError error) {
        String failureInfo = error.getAdLoadFailureInfo();
        if (failureInfo == null) {
            // Placeholder used only in the log line when the SDK gives no failure detail.
            failureInfo = " --- ";
        }
        AppLovin.log("RewardedAd.onAdLoadFailed: " + m_adUnitId + ", errorCode: " + error.getCode() + ", errorMessage: " + error.getMessage() + ", ad failure info: " + failureInfo);
        synchronized (AppLovin.class) {
            // Back to Created so a later load call can retry; Loading would make load return
            // early.
            m_adState = AdState.Created;
        }

        AppLovin.onAdFailedToLoad(AD_TYPE.getValue(), m_adUnitId, error.getCode());
    }

    @Override
    public void onAdDisplayed(MaxAd ad) {
        AppLovin.log("RewardedAd.onAdDisplayed: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName());
        synchronized (AppLovin.class) {
            // Used keeps show returning false until a new load reaches Ready.
            m_adState = AdState.Used;
        }

        AppLovin.onAdDisplayed(AD_TYPE.getValue(), m_adUnitId, ad.getNetworkName());
    }

    @Override
    public void onAdDisplayFailed(MaxAd ad, MaxError error) {
        String failureInfo = error.getAdLoadFailureInfo();
        if (failureInfo == null) {
            failureInfo = " --- ";
        }

        AppLovin.log("RewardedAd.onAdDisplayFailed: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName() + ", errorCode: " + error.getCode() + ", errorMessage: " + error.getMessage() + ", ad failure info: " + failureInfo);
        synchronized (AppLovin.class) {
            // The ad never played, so the playing flag is cleared here as well as in onAdHidden;
            // the state still goes to Used, so a new load is needed.
            m_adState = AdState.Used;
            AppLovin.sRewardedAdPlaying = false;
        }

        AppLovin.onAdDisplayFailed(AD_TYPE.getValue(), m_adUnitId, ad.getNetworkName(), error.getCode());
    }

    @Override
    public void onAdHidden(MaxAd ad) {
        // Logged and forwarded as a close; the state stays Used from onAdDisplayed, so only the
        // playing flag changes.
        AppLovin.log("RewardedAd.onAdClosed: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName());
        synchronized (AppLovin.class) {
            AppLovin.sRewardedAdPlaying = false;
        }

        AppLovin.onAdClosed(AD_TYPE.getValue(), m_adUnitId, ad.getNetworkName());
    }

    @Override
    public void onAdClicked(MaxAd ad) {
        AppLovin.log("RewardedAd.onAdClicked: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName());
        AppLovin.onAdClicked(AD_TYPE.getValue(), m_adUnitId, ad.getNetworkName());
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
        AppLovin.log("RewardedAd.onRewardedVideoStarted: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName());
        // The video and reward callbacks pass no ad type, only the unit id and network name.
        AppLovin.onAdVideoStarted(m_adUnitId, ad.getNetworkName());
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
        AppLovin.log("RewardedAd.onRewardedVideoCompleted: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName());
        AppLovin.onAdVideoCompleted(m_adUnitId, ad.getNetworkName());
    }

    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        AppLovin.log("RewardedAd.onUserRewarded: " + m_adUnitId + ", adNetworkName: " + ad.getNetworkName() + ", rewardName: " + reward.getLabel() + ", rewardValue: " + reward.getAmount());
        // The reward label and amount are passed on as the SDK gives them.
        AppLovin.onAdVideoUserRewarded(m_adUnitId, ad.getNetworkName(), reward.getLabel(), reward.getAmount());
    }
}
