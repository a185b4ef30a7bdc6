// Stand-in for Braze's SDK: the SDK's entry point. It keeps its configuration, the current user, the
// push token and the image loader, and logs (tag "Braze") what it would send to Braze's servers.
// While the SDK is disabled it sends and keeps nothing.
package com.braze;

import android.content.Context;
import android.os.SystemClock;
import android.util.Log;

import com.braze.configuration.BrazeConfig;
import com.braze.configuration.BrazeConfigurationProvider;
import com.braze.images.IBrazeImageLoader;
import com.braze.models.outgoing.BrazeProperties;

import java.math.BigDecimal;

public class Braze {
    private static volatile boolean sDisabled;
    private static Braze sInstance;
    private static IBrazeNotificationFactory sNotificationFactory;

    private BrazeConfigurationProvider mConfig = new BrazeConfigurationProvider(new BrazeConfig.Builder().build());
    private volatile BrazeUser mUser = new BrazeUser(null);
    private IBrazeImageLoader mImageLoader;
    private String mPushToken;
    private long mSessionEnd = Long.MIN_VALUE / 2;

    public static synchronized Braze getInstance(Context context) {
        if (sInstance == null)
            sInstance = new Braze();
        return sInstance;
    }

    public static void configure(Context context, BrazeConfig config) {
        if (!sDisabled)
            getInstance(context).mConfig = new BrazeConfigurationProvider(config);
    }

    public static void disableSdk(Context context) {
        sDisabled = true;
    }

    public static void enableSdk(Context context) {
        sDisabled = false;
    }

    public static void setCustomBrazeNotificationFactory(IBrazeNotificationFactory factory) {
        sNotificationFactory = factory;
    }

    public static IBrazeNotificationFactory getCustomBrazeNotificationFactory() {
        return sNotificationFactory;
    }

    /** Logs what would be sent; false while disabled. */
    static boolean send(String what) {
        if (sDisabled)
            return false;
        Log.i("Braze", "send " + what);
        return true;
    }

    public BrazeConfigurationProvider getConfigurationProvider() {
        return mConfig;
    }

    public BrazeUser getCurrentUser() {
        return mUser;
    }

    /** The user from now on; a new user starts with nothing set. */
    public void changeUser(String userId) {
        if (send("change user " + userId))
            mUser = new BrazeUser(userId);
    }

    public void registerAppboyPushMessages(String token) {
        if (send("push token " + token))
            mPushToken = token;
    }

    public void logCustomEvent(String eventName) {
        send("custom event " + eventName);
    }

    public void logPurchase(String productId, String currencyCode, BigDecimal price, BrazeProperties properties) {
        send("purchase " + productId + " " + price + " " + currencyCode + " " + properties);
    }

    public void requestImmediateDataFlush() {
        send("data flush");
    }

    public void setImageLoader(IBrazeImageLoader imageLoader) {
        mImageLoader = imageLoader;
    }

    public IBrazeImageLoader getImageLoader() {
        return mImageLoader;
    }

    /** A start after more than the session timeout in the background opens a new session. */
    synchronized void openSession() {
        if (SystemClock.elapsedRealtime() - mSessionEnd > mConfig.config.sessionTimeout * 1000L)
            send("session start");
        mSessionEnd = Long.MAX_VALUE;
    }

    synchronized void closeSession() {
        mSessionEnd = SystemClock.elapsedRealtime();
    }
}
