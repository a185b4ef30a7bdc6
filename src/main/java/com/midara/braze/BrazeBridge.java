/*
 * Connects a native game layer to the Braze SDK. Static methods configure the SDK, log the user
 * in, send attributes, events and purchases, and show or hide in-app messages. One instance, added
 * as an activity cycle listener, tracks foreground state and reads notification extras from the
 * launching intent. Without GDPR consent, init disables the SDK, stores the key and endpoint, and
 * sets sInitDelayed, which makes most calls return early; setTracking(true) later runs init again
 * and replays the stored login and push registration. Attribute values are cached in default
 * SharedPreferences under the BA_ prefix so that an unchanged value is not sent again.
 */
package com.midara.braze;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.util.Log;

import com.Claw.Android.ClawActivityCommon;
import com.Claw.Android.ClawActivityCycleListener;
import com.appboy.enums.NotificationSubscriptionType;
import com.braze.Braze;
import com.braze.BrazeActivityLifecycleCallbackListener;
import com.braze.configuration.BrazeConfig;
import com.braze.models.outgoing.BrazeProperties;
import com.braze.support.ValidationUtils;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.midara.gdpr.GdprConsent;

import java.math.BigDecimal;
import java.util.Map;

public class BrazeBridge implements ClawActivityCycleListener {
    /**
     * Shared by the session timeout key and by every cached attribute key, e.g. attribute level is
     * stored as BA_level.
     */
    static final public String SHARED_PREFERENCES_PREFIX = "BA_";
    static final public String SESSION_TIMEOUT_KEY = SHARED_PREFERENCES_PREFIX + "TIMEOUT";
    /**
     * Zero means no override; init applies only values above zero.
     */
    static final public int SESSION_TIMEOUT_NOT_SET = 0;
    /**
     * Marker written into the intent once it has been handled, because getIntent returns the same
     * intent on every resume.
     */
    static private final String INTENT_USED_KEY = "brazeIntentUsed";
    static private final String NOTIFICATION_GROUP_ID_KEY = "hgNotificationGroupId";

    static private final String CHANNEL_NAME = "Default Notifications";
    static private final String CHANNEL_DESC = "Default activities and events notifications";

    public static final boolean DEBUG = false;
    public static final String TAG = "BrazeBridge_AppBoy";
    /**
     * Set by initializePushNotifications and read by BrazeInstanceIdService when it fetches the
     * FCM token; setTracking also replays it.
     */
    public static String sBrazeSenderID;
    
    /**
     * Last id given to login, kept so setTracking can log the user in after a delayed init.
     */
    private static String sUserId = null;
    /**
     * Key and endpoint held from a no-consent init until setTracking passes them to init again.
     */
    private static String sDelayedApiKey = null;
    private static String sDelayedApiEndpoint = null;
    /**
     * Set true by create, start, restart, resume and setTracking; set false by pause, stop and
     * destroy.
     */
    public static boolean sIsActivityInForegorund = false;
    private static String sNotificationGroupId = null;
    
    /**
     * Serializes calls into BrazeInAppMessageManager between the UI-thread runnable, the lifecycle
     * callbacks and native callers.
     */
    private static Object sBrazeLock = new Object();
    /**
     * Set in onActivityCreate when the launch intent carries a group id; nothing in this class
     * clears it.
     */
    private static boolean sIsLaunchFromNotification = false;

    /**
     * Created the first time init runs with consent, so a second init does not add the listener
     * twice.
     */
    private static BrazeBridge sInstance = null;
    /**
     * These flags feed the config and the lifecycle callback listener in init; nothing in this
     * class changes them.
     */
    private static boolean sFcmMessagingRegistrationEnabled = false;
    private static boolean sAdmMessagingRegistrationEnabled = false;
    private static boolean sInAppMessagingRegistrationEnabled = false;
    private static boolean sSessionHandlingEnabled = true;
    private static boolean sHandlePushDeepLinksAutomatically = true;
    /**
     * True from a no-consent init until setTracking(true) runs; while true, most calls return
     * before touching Braze.
     */
    private static boolean sInitDelayed = false;
    
    public static void init(Application app, String apiKey, String apiEndpoint) {
        Context ctx = app.getApplicationContext();
        // Without consent, only the key and endpoint are stored; the config, the listeners, the
        // image loader and the cycle listener all wait for setTracking.
        if (!GdprConsent.get(ctx)) {
            Braze.disableSdk(ctx);

            sDelayedApiKey = apiKey;
            sDelayedApiEndpoint = apiEndpoint;
            sInitDelayed = true;
        } else {
            
            BrazeConfig.Builder configBuilder = new BrazeConfig.Builder()
                    .setApiKey(apiKey)
                    .setIsFirebaseCloudMessagingRegistrationEnabled(sFcmMessagingRegistrationEnabled)
                    .setAdmMessagingRegistrationEnabled(sAdmMessagingRegistrationEnabled)
                    .setCustomEndpoint(apiEndpoint)
                    .setDefaultNotificationChannelName(CHANNEL_NAME)
                    .setDefaultNotificationChannelDescription(CHANNEL_DESC)
                    .setHandlePushDeepLinksAutomatically(sHandlePushDeepLinksAutomatically)
                    .setPushDeepLinkBackStackActivityEnabled(false)
                    .setPushHtmlRenderingEnabled(true)
            ;
            // Icons are given by resource name, not by id.
            configBuilder.setSmallNotificationIcon("sb_ico");
            configBuilder.setLargeNotificationIcon("icon");

            // The value comes from setSessionTimeout in an earlier run; with the default 0 the SDK
            // keeps its own timeout.
            int BA_TIMEOUT_VALUE = PreferenceManager.getDefaultSharedPreferences(ctx)
                    .getInt(SESSION_TIMEOUT_KEY, SESSION_TIMEOUT_NOT_SET);

            if (BA_TIMEOUT_VALUE > 0) {
                configBuilder.setSessionTimeout(BA_TIMEOUT_VALUE);
            }
            
            // The notification factory and the in-app listeners are set before configure, so they
            // are in place when the SDK starts.
            Braze.setCustomBrazeNotificationFactory(new MidaraNotificationFactory());
            BrazeInAppMessageManager.getInstance().setCustomInAppMessageManagerListener(new MidaraInAppMessageManagerListener());
            BrazeInAppMessageManager.getInstance().setCustomHtmlInAppMessageActionListener(new MidaraHtmlInAppMessageActionListener(ctx));
            
            Braze.configure(ctx, configBuilder.build());
            // This callback listener handles sessions and in-app registration for activities
            // created from now on.
            app.registerActivityLifecycleCallbacks(new BrazeActivityLifecycleCallbackListener(sSessionHandlingEnabled, sInAppMessagingRegistrationEnabled));
            // Subscribe to in-app message events
            BrazeInAppMessageManager.getInstance().ensureSubscribedToInAppMessageEvents(ctx);

            // Images in messages are loaded through Glide via this loader.
            Braze.getInstance(ctx).setImageLoader(new GlideBrazeImageLoader());
            
            if(sInstance == null) {
                sInstance = new BrazeBridge();
                ClawActivityCommon.AddCycleListener(sInstance);
            }
        }
    }

    /**
     * The sender id is stored before the early return so setTracking can replay it after a delayed
     * init.
     */
    public static void initializePushNotifications(String a_sBrazeSenderID) {
        sBrazeSenderID = a_sBrazeSenderID;
        if (sInitDelayed || ClawActivityCommon.mActivity == null) {
            return;
        }
        Context ctx = ClawActivityCommon.mActivity.getApplicationContext();
        if(ctx != null) {
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    if(ctx == null) {
                        return;
                    }
                    // handleTokenRefresh starts its own thread, so this UI-thread runnable returns
                    // at once.
                    BrazeInstanceIdService.handleTokenRefresh(ctx);
                }
            };
            ClawActivityCommon.mActivity.runOnUiThread(runnable);
        }
        // ADM registration happens outside the UI-thread runnable, on the calling thread.
        BrazeAdmInstance.registerADM(ctx);
    }

    public static boolean isValidEmailAddress(String email) {
        return ValidationUtils.isValidEmailAddress(email);
    }

    /**
     * Returns false without calling Braze for an invalid address; unlike most methods here it does
     * not check sInitDelayed.
     */
    public static boolean setEmail(String email) {
        if (isValidEmailAddress(email)) {
            return Braze.getInstance(ClawActivityCommon.mActivity.getApplicationContext()).getCurrentUser().setEmail(email);
        }
        return false;
    }

    public static boolean setEmailSubscriptionType(int subType) {
        if (sInitDelayed) {
            return false;
        }
        Context ctx = ClawActivityCommon.mActivity.getApplicationContext();
        boolean res = Braze.getInstance(ctx).getCurrentUser()
                .setEmailNotificationSubscriptionType(NotificationSubscriptionType.values()[subType]);
        // Flushed at once so the subscription change is sent now rather than with the next batch.
        Braze.getInstance(ctx).requestImmediateDataFlush();
        return res;
    }
    
    public static void login(String userId) {
        // Stored before the delayed check so setTracking can replay the login; userId must not be
        // null, because equals is called on it.
        sUserId = userId;
        if (sInitDelayed) {
            return;
        }
        Context ctx = ClawActivityCommon.mActivity.getApplicationContext();
        String currentUserId = Braze.getInstance(ctx).getCurrentUser().getUserId();
        if (!userId.equals(currentUserId)) {
            // changeUser runs only when the id differs, so repeated logins with the same id keep
            // the current user.
            Braze.getInstance(ctx).changeUser(sUserId);
        }
        // Each login marks the user as opted in to push.
        Braze.getInstance(ctx).getCurrentUser()
                .setPushNotificationSubscriptionType(NotificationSubscriptionType.OPTED_IN);
    }

    /**
     * Only persisted; it takes effect the next time init builds the config.
     */
    public static void setSessionTimeout(int timeout) {
        Context ctx = ClawActivityCommon.mActivity.getApplicationContext();
        PreferenceManager.getDefaultSharedPreferences(ctx).edit()
                .putInt(SESSION_TIMEOUT_KEY, timeout).commit();
    }

    public static void setTracking(boolean trackingEnabled) {
        // Acts only on the first true call after a delayed init; false, or any call after a normal
        // init, does nothing.
        if (trackingEnabled && sInitDelayed) {
            Context ctx = ClawActivityCommon.mActivity.getApplicationContext();
            // Re-enables the SDK that the no-consent init disabled; init then checks GdprConsent
            // again before configuring.
            Braze.enableSdk(ctx);
            init(ClawActivityCommon.mActivity.getApplication(), sDelayedApiKey, sDelayedApiEndpoint);
            
            // Cleared before the replays so login and initializePushNotifications pass their
            // sInitDelayed checks.
            sInitDelayed = false;

            if (sUserId != null) {
                login(sUserId);
            }
            if(sBrazeSenderID != null) {
                initializePushNotifications(sBrazeSenderID);
            }
            // The lifecycle listener is only added by init above, so the current activity is
            // registered here directly, and the game that calls this counts as in front.
            BrazeInAppMessageManager.getInstance().registerInAppMessageManager(ClawActivityCommon.mActivity);
            sIsActivityInForegorund = true;
        }
    }
    
    /**
     * Compared with the cached string, whose default is empty; a first call with an empty string
     * therefore matches the default and is not sent.
     */
    public static void updateAttribute(String attributeName, String val) {
        if (sInitDelayed) {
            return;
        }
        Context ctx = ClawActivityCommon.mActivity.getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        
        if (preferences.getString(BrazeBridge.SHARED_PREFERENCES_PREFIX + attributeName, "").equals(val)) {
            return;
        }
                    
        Braze.getInstance(ctx).getCurrentUser().setCustomUserAttribute(attributeName, val);
        // The cache is written only after the attribute has been handed to Braze; commit writes it
        // synchronously.
        preferences.edit().putString(BrazeBridge.SHARED_PREFERENCES_PREFIX + attributeName, val).commit();
    }

    public static void updateAttribute(String attributeName, double val) {
        if (sInitDelayed) {
            return;
        }
        Context ctx = ClawActivityCommon.mActivity.getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        
        // Doubles are cached and compared as raw bits, so a NaN val is sent only once. The
        // default -1 is no bit pattern doubleToLongBits gives, so the first call always sends.
        if (preferences.getLong(BrazeBridge.SHARED_PREFERENCES_PREFIX + attributeName, -1) == Double.doubleToLongBits(val)) {
            return;
        }
                    
        Braze.getInstance(ctx).getCurrentUser().setCustomUserAttribute(attributeName, val);
        preferences.edit().putLong(BrazeBridge.SHARED_PREFERENCES_PREFIX + attributeName, Double.doubleToLongBits(val)).commit();
    }
    
    public static void updateAttribute(String attributeName, long val) {
        if (sInitDelayed) {
            return;
        }
        Context ctx = ClawActivityCommon.mActivity.getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        
        // Default -1, so a first value of -1 matches and is not sent.
        if (preferences.getLong(BrazeBridge.SHARED_PREFERENCES_PREFIX + attributeName, -1) == val) {
            return;
        }
                    
        Braze.getInstance(ctx).getCurrentUser().setCustomUserAttribute(attributeName, val);
        preferences.edit().putLong(BrazeBridge.SHARED_PREFERENCES_PREFIX + attributeName, val).commit();
    }

    public static void updateAttribute(String attributeName, boolean val) {
        if (sInitDelayed) {
            return;
        }
        Context ctx = ClawActivityCommon.mActivity.getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);
        
        // Default false, so a first false matches the default and is never sent until a true has
        // been stored.
        if (preferences.getBoolean(BrazeBridge.SHARED_PREFERENCES_PREFIX + attributeName, false) == val) {
            return;
        }
                    
        Braze.getInstance(ctx).getCurrentUser().setCustomUserAttribute(attributeName, val);
        preferences.edit().putBoolean(BrazeBridge.SHARED_PREFERENCES_PREFIX + attributeName, val).commit();
    }

    /**
     * Same caching as the long overload, but Braze stores the value as a date given in seconds
     * since the epoch.
     */
    public static void updateAttributeTimestamp(String attributeName, long val) {
        if (sInitDelayed) {
            return;
        }
        Context ctx = ClawActivityCommon.mActivity.getApplicationContext();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(ctx);

        if (preferences.getLong(BrazeBridge.SHARED_PREFERENCES_PREFIX + attributeName, -1) == val) {
            return;
        }

        Braze.getInstance(ctx).getCurrentUser().setCustomUserAttributeToSecondsFromEpoch(attributeName, val);
        preferences.edit().putLong(BrazeBridge.SHARED_PREFERENCES_PREFIX + attributeName, val).commit();
    }
    
    public static void logCustomEvent(String eventName) {
        if (sInitDelayed) {
            return;
        }
        Braze.getInstance(ClawActivityCommon.mActivity.getApplicationContext()).logCustomEvent(eventName);
    }
    
    /**
     * No sInitDelayed check. BigDecimal.valueOf uses the double's shortest decimal string, so 0.99
     * becomes exactly 0.99.
     */
    public static void logPurchase(String productId, String currencyCode, double priceValue, String purchaseType) {
        Context ctx = ClawActivityCommon.mActivity.getApplicationContext();
        BrazeProperties brazeProperties = new BrazeProperties();
        brazeProperties.addProperty("type", purchaseType);
        Braze.getInstance(ctx).logPurchase(productId, currencyCode, BigDecimal.valueOf(priceValue), brazeProperties);
        // Flushed at once so the purchase is sent without waiting for the next batch.
        Braze.getInstance(ctx).requestImmediateDataFlush();
    }
    
    /**
     * Posted to the UI thread and returns before the message is hidden; does nothing when there is
     * no activity.
     */
    public static void forceCloseInAppMsg() {
        if (ClawActivityCommon.mActivity != null) {
            ClawActivityCommon.mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    synchronized(sBrazeLock) {
                        BrazeInAppMessageManager.getInstance().hideCurrentlyDisplayingInAppMessage(false);
                    }
                }
            });
        }
    }
    
    /**
     * Runs on the calling thread, holding the same lock as the hide and the registration calls.
     */
    public static void requestDisplayNextInAppMsg() {
        synchronized(sBrazeLock) {
            BrazeInAppMessageManager.getInstance().requestDisplayInAppMessage();
        }
    }
    
    public static String getNotificationGroupId() {
        // Returns an empty string instead of null, so native code always gets a string.
        return sNotificationGroupId != null ? sNotificationGroupId : "";
    }
    
    public static void resetLastNotificationGroupId() {
        sNotificationGroupId = null;
    }

    public static boolean isLaunchFromNotification() {
        return sIsLaunchFromNotification;
    }
    
    /**
     * Reports each intent once: the marker extra stops later resumes from notifying native code
     * again. Exceptions are caught and logged, so a bad intent does not break onActivityResume.
     */
    private static void handleIntent(Intent intent) {
        try {
            boolean isBrazeIntentUsed = intent.getBooleanExtra(INTENT_USED_KEY, false);
            if (!isBrazeIntentUsed) {
                intent.putExtra(INTENT_USED_KEY, true);
                sNotificationGroupId = intent.getStringExtra(NOTIFICATION_GROUP_ID_KEY);
                // Native code is notified for every new intent, even when it carries no group id.
                notifyNotificationOnResumeLaunched();
            } 
        } catch (Exception e) {
            Log.e(TAG, "handleIntent: couldn't get notification group id");
            Log.e(TAG, e.getMessage());         
        }
    }

    // Native Callbacks
    native public static void notifyOpened(Map<String, String> payload);
    native public static void notifyNotificationOnResumeLaunched();
    native public static int processInAppMessage(Map<String, String> payload);
    native public static void notifyClosed(Map<String, String> payload);
    native public static void notifyInAppHtmlAction(String url, String buttonId, Map<String, String> payload);
    native public static void notifyOtherUrlAction(String url, Map<String, String> payload);
    native public static boolean isIamOpen();
    
    
    @Override
    public void onActivityResume() {
        // Register to receive in-app messages events
        synchronized(sBrazeLock) {
            // Registering on resume lets in-app messages display on this activity.
            BrazeInAppMessageManager.getInstance().registerInAppMessageManager(ClawActivityCommon.mActivity);
        }
        sIsActivityInForegorund = true;

        Intent intent = ClawActivityCommon.mActivity.getIntent();
        if (intent != null) {
            // Runs after onActivityCreate, which read the group id without marking the intent, so
            // the first resume still notifies native code.
            handleIntent(intent);
        }
    }

    @Override
    public void onActivityPause() {
        // Any open message is closed before unregistering, so none is left showing on a paused
        // activity.
        if (BrazeBridge.isIamOpen()) {
            forceCloseInAppMsg();
        }
        
        // Unregister from receiving in-app messages events
        synchronized(sBrazeLock) {
            BrazeInAppMessageManager.getInstance().unregisterInAppMessageManager(ClawActivityCommon.mActivity);
        }
        sIsActivityInForegorund = false;
    }

    @Override
    public void onActivityCreate() {
        sIsActivityInForegorund = true;

        Intent intent = ClawActivityCommon.mActivity.getIntent();
        if (intent != null) {
            try {
                // The intent is not marked as used here; handleIntent on resume does that.
                sNotificationGroupId = intent.getStringExtra(NOTIFICATION_GROUP_ID_KEY);
            } catch (Exception e) {
                Log.e(TAG, "onActivityCreate: couldn't get notification group id");
                Log.e(TAG, e.getMessage());
            }
            if (sNotificationGroupId != null) {
                // Only set, never cleared, so it keeps telling whether this launch came from a
                // notification.
                sIsLaunchFromNotification = true;
            }
        }
    }

    @Override
    public void onActivityStart() {
        sIsActivityInForegorund = true;
    }

    @Override
    public void onActivityStop() {
        sIsActivityInForegorund = false;
    }

    @Override
    public void onActivityRestart() {
        sIsActivityInForegorund = true;
    }

    @Override
    public void onActivityDestroy() {
        sIsActivityInForegorund = false;
    }
}
