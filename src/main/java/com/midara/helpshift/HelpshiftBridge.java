/*
 * Connects a native host game to the Helpshift support and campaigns SDK through static methods.
 * `setAppToInit` must run before `initialize`, and `handlePush` does nothing until `initialize`
 * has succeeded. Tags, user data and custom issue fields build up in static state and are attached
 * each time a conversation, FAQ list or inbox is opened. Incoming pushes go to campaign or support
 * handling, and the foreground flag decides between an in-game count update and a system
 * notification. The single instance receives activity lifecycle callbacks, and events flow back to
 * native code through the `native` notify methods.
 */
package com.midara.helpshift;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import androidx.core.app.NotificationCompat;

import com.Claw.Android.ClawActivityCommon;
import com.Claw.Android.ClawActivityCycleListener;
import com.helpshift.All;
import com.helpshift.Core;
import com.helpshift.HelpshiftUser;
import com.helpshift.InstallConfig;
import com.helpshift.campaigns.Campaigns;
import com.helpshift.campaigns.Inbox;
import com.helpshift.campaigns.util.CampaignsNotification;
import com.helpshift.enums.ACTION_TYPE;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.ApiConfig;
import com.helpshift.support.Metadata;
import com.helpshift.support.Support;
import com.midara.IntentUtils;
import com.midara.push.NotificationUtils;
import com.midara.push.StorageUtils;
import com.midara.push.Utils;
import com.midara.stars.slots.R;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.TreeSet;

/**
 * All state is static; the one instance from `getInstance` exists only to be registered for the
 * host activity's lifecycle callbacks.
 */
public class HelpshiftBridge implements ClawActivityCycleListener {

    /**
     * Set by `initialize` and replaced by `handlePush`, so the notification builders below need
     * one of these to have run first.
     */
    public static Context mContext = null;

    /**
     * Becomes true only after `Core.install` succeeds; it makes later `initialize` calls return at
     * once and makes `handlePush` drop pushes until then.
     */
    public static boolean mIsInitialized = false;

    /**
     * These four are overwritten from the native getters each time `createConfigBuilder` runs, so
     * their initial values only hold until the first screen is opened.
     */
    private static int mEnableContactUs = Support.EnableContactUs.ALWAYS;
    private static boolean mGotoConversationAfterContactUs = true;
    private static boolean mRequireEmail = false;
    private static boolean mHideNameAndEmail = false;

    /**
     * Tags and user data build up across calls until `resetTags` or `resetUserData` replaces them;
     * `initialize` resets the tags.
     */
    private static List<String> mTags = null;
    private static HashMap<String, Object> mUserData = null;
    private static Metadata mMetadata = null;
    private static ApiConfig.Builder mConfigBuilder;
    /**
     * Id of the user passed to `Core.login`, kept so that a login with a different id can log the
     * previous user out first.
     */
    private static String mUserId = null;
    private static HashMap<String, String[]> mCustomIssueFields = null;

    /**
     * Must be set before `initialize`, which throws `IllegalArgumentException` while it is null.
     */
    private static Application sAppToInit;

    private static HelpshiftBridge sInstance = null;
    private static HelpshiftInboxMessageDelegate mHelpshiftInboxMessageDelegate;
    private static HelpshiftDelegate mHelpshiftSupportDelegate;
    private static HelpshiftInboxPushNotificationDelegate sHelpshiftInboxPushNotificationDelegate;

    public static String sHelpshiftSenderID = "";
    /**
     * Kept by the lifecycle callbacks (true on create, start, restart and resume; false on pause,
     * stop and destroy) and read by `handlePush` to choose how a push is shown.
     */
    public static boolean sIsActivityInForegorund = false;
    /**
     * Both are filled from the launch intent by `handleIntent`; the native side reads them through
     * the public getters.
     */
    private static boolean sLaunchFromNotification = false;
    private static String sLastNotificationData = null;

    /**
     * Pushes counted here in addition to the SDK's own counters: support pushes add to
     * `Support.getNotificationCount`, and a campaign value of zero is treated as unknown and
     * re-read from the SDK.
     */
    public static int sSupportManualMsgCount = 0;
    public static int sCampaignManualMsgCount = 0;

    /**
     * Created by the first `getInstance` call; until then `getSupportMsgCountFromRemote` does
     * nothing.
     */
    private static Handler sCountHandler = null;

    public static void setAppToInit(Application app) {
        sAppToInit = app;
    }

    /**
     * Installs the SDK once; later calls return at once, whatever keys they pass. On an
     * `InstallException` the flag stays false and no delegates are registered, so a later call can
     * try again.
     */
    public static void initialize(String apiKey, String domain, String appId) {
        if (mIsInitialized) {
            return;
        }

        if (sAppToInit == null) {
            throw new IllegalArgumentException("Helpshift Initilization error - sAppToInit object is null. Call setAppToInit before init");
        }

        final InstallConfig.Builder config = new InstallConfig.Builder();
        // Helpshift screens are locked to sensor landscape.
        config.setScreenOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

        config.setEnableInAppNotification(true);
        config.setEnableLogging(false);

        mContext = sAppToInit.getApplicationContext();

        // `getResourceIcon` returns 0 when the drawable is missing or the lookup fails, and then
        // the SDK keeps its default icon.
        int drawableId = getResourceIcon(mContext, "icon");
        if (drawableId != 0) {
            config.setLargeNotificationIcon(drawableId);
        }

        drawableId = getResourceIcon(mContext, "sb_ico");
        if (drawableId != 0) {
            config.setNotificationIcon(drawableId);
        }

        // `Core.init` has to register the provider before `Core.install` is called.
        Core.init(All.getInstance());
        try {
            Core.install(sAppToInit, apiKey, domain, appId, config.build());
            mIsInitialized = true;
            Log("Helpshift initilized " + mIsInitialized);

            // The native side is told about initialization before the delegates below are
            // registered.
            notifyInitialized();
        } catch (InstallException e) {
            mIsInitialized = false;
            Log(e);
        }

        if (mIsInitialized) {
            mHelpshiftSupportDelegate = new HelpshiftDelegate();
            Support.setDelegate(mHelpshiftSupportDelegate);
            resetTags();
            sSupportManualMsgCount = 0;

            // The campaign count starts from the SDK's unread count, while the manual support
            // count starts from zero.
            sCampaignManualMsgCount = Campaigns.getCountOfUnreadMessages();

            mHelpshiftInboxMessageDelegate = new HelpshiftInboxMessageDelegate();
            Inbox.getInstance().setInboxMessageDelegate(mHelpshiftInboxMessageDelegate);

            // The same lazily created delegate is also installed again by `handlePush` for each
            // campaign push.
            Inbox.getInstance().setInboxPushNotificationDelegate(getInboxPushNotificationDelegate());
        }
    }

    /**
     * Creates the singleton on first call, marks the app as foreground before any lifecycle
     * callback arrives, and registers for callbacks. The no-argument `Handler` binds to the
     * calling thread's `Looper`, so the first call must come from a thread that has one, such as
     * the UI thread.
     */
    public static HelpshiftBridge getInstance() {
        if (sInstance == null) {
            sIsActivityInForegorund = true;
            sInstance = new HelpshiftBridge();
            Log("Create instance");
            ClawActivityCommon.AddCycleListener(sInstance);

            sCountHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    super.handleMessage(msg);

                    // The SDK's count reply is a `Bundle` with the count under "value" and a
                    // "cache" flag for a locally cached count; both kinds go to native code the
                    // same way.
                    Bundle data = (Bundle) msg.obj;
                    int c = data.getInt("value");
                    if (data.getBoolean("cache")) {
                        Log("Notification Count local" + c);
                    } else {
                        Log("Notification Count server" + c);
                    }

                    notifyReceiveSupportMsgCount(c);
                }
            };
        }
        return sInstance;
    }

    public static HelpshiftInboxPushNotificationDelegate getInboxPushNotificationDelegate() {
        if (sHelpshiftInboxPushNotificationDelegate == null) {
            sHelpshiftInboxPushNotificationDelegate = new HelpshiftInboxPushNotificationDelegate();
        }
        return sHelpshiftInboxPushNotificationDelegate;
    }

    /**
     * Keeps the sender id, makes sure lifecycle tracking is active, then refreshes the push token
     * on the host activity's UI thread; `ClawActivityCommon.mActivity` must already be set.
     */
    public static void initializePushNotifications(String senderId) {
        sHelpshiftSenderID = senderId;
        HelpshiftBridge.getInstance();

        Runnable r = new Runnable() {
            @Override
            public void run() {
                HelpshiftPushTokenManager.handleTokenRefresh();
            }
        };
        ClawActivityCommon.mActivity.runOnUiThread(r);
    }

    /**
     * Clears the manual support count because the user is now viewing the conversation, then
     * builds a fresh config so that option changes on the native side take effect.
     */
    public static void showConversation() {
        sSupportManualMsgCount = 0;

        createConfigBuilder();

        addMetadataToSupportBuilder(mConfigBuilder);
        addCustomFieldsToSupportBuilder(mConfigBuilder);

        Support.showConversation(ClawActivityCommon.mActivity, mConfigBuilder.build());
    }

    /**
     * A new builder is made on every call, so nothing from an earlier screen's config carries over
     * except what the callers add back.
     */
    private static void createConfigBuilder() {
        mConfigBuilder = new ApiConfig.Builder();
        mGotoConversationAfterContactUs = isSetGoToConversationAfterContactUs();
        mEnableContactUs = getEnableContactUsOption();
        mRequireEmail = isEmailRequired();
        mHideNameAndEmail = isHideNameAndEmailSet();
        mConfigBuilder.setGotoConversationAfterContactUs(mGotoConversationAfterContactUs);
        mConfigBuilder.setEnableContactUs(mEnableContactUs);
        mConfigBuilder.setRequireEmail(mRequireEmail);
        mConfigBuilder.setHideNameAndEmail(mHideNameAndEmail);
    }

    /**
     * Opens one FAQ without a config, so neither metadata nor custom issue fields are attached.
     */
    public static void showFaq(String faqId) {
        Support.showSingleFAQ(ClawActivityCommon.mActivity, faqId);
    }

    public static void showFaqs() {
        createConfigBuilder();

        addMetadataToSupportBuilder(mConfigBuilder);
        addCustomFieldsToSupportBuilder(mConfigBuilder);

        Support.showFAQs(ClawActivityCommon.mActivity, mConfigBuilder.build());
    }

    /**
     * Rebuilds `mMetadata` from the current user data and tags. An empty or null tag list gives
     * null tags rather than an empty array, and missing user data is first reset so that it
     * includes the user id.
     */
    private static void setUserMetaData() {
        if (mUserData == null) {
            resetUserData();
        }

        String[] tags = null;
        if (mTags != null && mTags.size() > 0) {
            tags = new String[mTags.size()];
            tags = mTags.toArray(tags);
        }

        mMetadata = new Metadata(mUserData, tags);
    }

    private static void addMetadataToSupportBuilder(ApiConfig.Builder config) {
        setUserMetaData();
        config.setCustomMetadata(mMetadata);

        // The same user data is also sent to Campaigns as properties whenever a support screen
        // opens.
        Campaigns.addProperties(mUserData);
    }

    private static void addCustomFieldsToSupportBuilder(ApiConfig.Builder config) {
        setCustomIssueFields();
        config.setCustomIssueFields(mCustomIssueFields);
    }

    /**
     * Only creates the map when it is null; entries that already exist are kept.
     */
    public static void setCustomIssueFields() {
        if (mCustomIssueFields == null) {
            mCustomIssueFields = new HashMap<>();
        }
    }

    public static void resetCustomIssueFields() {
        mCustomIssueFields = new HashMap<>();
    }

    /**
     * Stores the type code and the value as a two-element array under the key, so a second call
     * with the same key replaces the first. Example: `setCustomFieldNumber("level", "12")` stores
     * "level" -> ["n", "12"]. Fields stay for every later screen until `resetCustomIssueFields`.
     */
    public static void setCustomIssueField(String key, String value, String type) {
        setCustomIssueFields();
        String[] arr = { type, value };
        mCustomIssueFields.put(key, arr);
    }

    public static void setCustomFieldSingleLine(String key, String value) {
        setCustomIssueField(key, value, "sl");
    }

    public static void setCustomFieldMultiLineStr(String key, String value) {
        setCustomIssueField(key, value, "ml");
    }

    public static void setCustomFieldNumber(String key, String value) {
        setCustomIssueField(key, value, "n");
    }

    public static void setCustomFieldDdOptions(String key, String value) {
        setCustomIssueField(key, value, "dd");
    }

    public static void setCustomFieldEpochTime(String key, String value) {
        setCustomIssueField(key, value, "dt");
    }

    public static void setCustomFieldBool(String key, String value) {
        setCustomIssueField(key, value, "b");
    }

    /**
     * A different id logs the current user out first, and a repeat of the same id does nothing, so
     * a new name for that id is not sent. The user is built with an empty email, and the campaign
     * count is cleared so the next `getCampaignMsgCount` reads it again from the SDK for the new
     * user.
     */
    public static void login(String userId, String userName) {
        if (mUserId != null && !mUserId.equals(userId)) {
            logout();
            mUserId = null;
        }

        if (mUserId == null) {
            mUserId = userId;
            HelpshiftUser user = new HelpshiftUser.Builder(mUserId, "")
                    .setName(userName).build();
            Core.login(user);
            sCampaignManualMsgCount = 0;
        }
    }

    /**
     * Clears the manual campaign count and pushes the current user data to Campaigns before the
     * inbox opens.
     */
    public static void showInbox() {
        sCampaignManualMsgCount = 0;
        updateCampaignsData();
        Campaigns.showInbox(ClawActivityCommon.mActivity);
    }

    public static void resetTags() {
        mTags = new ArrayList<>();
    }

    public static void addTag(String tag) {
        if (mTags == null) {
            resetTags();
        }
        mTags.add(tag);
    }

    /**
     * Adds the "userId" entry only when a user is logged in, so data collected before `login`
     * lacks it until the next reset.
     */
    public static void resetUserData() {
        mUserData = new HashMap<>();
        if (mUserId != null) {
            mUserData.put("userId", mUserId);
        }
    }

    public static void addUserData(String key, String value) {
        if (mUserData == null) {
            resetUserData();
        }
        mUserData.put(key, value);
    }


    /**
     * Parses the value as a compact UTC timestamp in the pattern shown below and stores it as a
     * `Date`; if parsing fails, the exception is logged and the key is left unchanged.
     */
    public static void addUserDataDate(String key, String value) {
        if (mUserData == null) {
            resetUserData();
        }
        try {
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMdd'T'HHmmss'Z'");
            formatter.setTimeZone(TimeZone.getTimeZone("UTC"));
            Date date = formatter.parse(value);
            mUserData.put(key, date);
        } catch (Exception e) {
            Log("Exception " + e);
        }
    }

    /**
     * The cast keeps only the low 32 bits: 3000000000L is stored as -1294967296.
     */
    public static void addUserData(String key, long value) {
        if (mUserData == null) {
            resetUserData();
        }
        mUserData.put(key, (int) value);
    }

    public static void updateCampaignsData() {
        setUserMetaData();
        Campaigns.addProperties(mUserData);
    }

    /**
     * The SDK's count plus support pushes received while the conversation was closed.
     */
    public static int getSupportMsgCount() {
        return Support.getNotificationCount() + sSupportManualMsgCount;
    }

    /**
     * Zero means "not known", so a real count of zero is queried from the SDK again on every call.
     */
    public static int getCampaignMsgCount() {
        if (sCampaignManualMsgCount == 0) {
            sCampaignManualMsgCount = Campaigns.getCountOfUnreadMessages();
        }
        return sCampaignManualMsgCount;
    }

    /**
     * Asynchronous: the SDK replies through `sCountHandler`, which passes the count to
     * `notifyReceiveSupportMsgCount`.
     */
    public static void getSupportMsgCountFromRemote() {
        Log("getSupportMsgCountFromRemote");
        if (sCountHandler != null) {
            Support.getNotificationCount(sCountHandler, null);
        }
    }

    public static void logout() {
        Core.logout();
        mUserId = null;
    }

    /**
     * Routes one incoming push. The data map is copied into an `Intent` so the SDK can read the
     * campaign id from it; a non-null id marks a campaign push. Campaign pushes in the foreground
     * only update counts, and in the background they go to the SDK. Support pushes raise the
     * manual count, then either call the delegate or post a local notification.
     */
    public static void handlePush(final Context context, Map<String, String> data, final Application app) {
        Log("handlePush ");
        if (!mIsInitialized) {
            return;
        }

        // The application context is preferred, with the given context used only if that returns
        // null.
        mContext = context.getApplicationContext();
        if (mContext == null) {
            mContext = context;
        }
        final Bundle extras = Utils.mapToBundle(data);
        final Intent i = new Intent();
        i.putExtras(extras);

        String campaignStr = CampaignsNotification.getCampaignsId(i);
        boolean isCampaignPush = campaignStr != null;

        if (isCampaignPush) {
            Inbox.getInstance().setInboxPushNotificationDelegate(getInboxPushNotificationDelegate());
            if (sIsActivityInForegorund) {
                String actionType = IntentUtils.getStringExtra(i, "hsp.a");

                // A push without an "hsp.a" extra is treated as action "0".
                if (actionType == null) {
                    actionType = "0";
                }

                ACTION_TYPE action = ACTION_TYPE.getEnum(actionType);

                Log("do not handlePush for campaign");

                // Only a show-inbox action raises the campaign count, and native code is then
                // notified with 0 rather than the count.
                if (action == ACTION_TYPE.SHOW_INBOX) {
                    sCampaignManualMsgCount++;
                    notifyReceiveNotification(0);
                }
            } else {
                // The campaign id is saved so that `removeCampaignPushes` can cancel the SDK's
                // notification when the activity resumes.
                storeCampaignPushTag(mContext, campaignStr);
                Log("handlePush Core.handlePush" + extras);
                Core.handlePush(mContext, data);
            }

        } else {
            Log("handlePush support");

            // While the support conversation is open, the push is not counted as unread.
            if (!HelpshiftDelegate.sIsOpen) {
                sSupportManualMsgCount++;
            }
            if (sIsActivityInForegorund) {
                if (mIsInitialized && mHelpshiftSupportDelegate != null) {
                    mHelpshiftSupportDelegate.didReceiveNotification(sSupportManualMsgCount);
                }
            } else {
                // This reduces to: no delegate registered, or the conversation not open.
                if (mHelpshiftSupportDelegate == null ||
                        (mHelpshiftSupportDelegate != null && !HelpshiftDelegate.sIsOpen)) {
                    // The count chooses the plural form and is also the format argument, so three
                    // pushes give the plural title with 3 in it.
                    final String content = mContext.getResources().getQuantityString(
                            R.plurals.hs__notification_content_title,
                            sSupportManualMsgCount,
                            sSupportManualMsgCount);

                    // The tag and id are fixed, so each support push replaces the previous
                    // notification, and `onActivityResume` cancels this same pair.
                    String tag = "hsSupportTag";
                    int notificationId = 1;

                    String appName = Utils.getApplicationName(mContext);

                    String sound = StorageUtils.getSoundPath(mContext);

                    sendNotification(appName, content, notificationId, sound, extras, tag);
                }
            }
        }
    }

    /**
     * Inbox additions reach native code only while the activity is in the foreground and the SDK
     * is installed.
     */
    public static void onInboxMessageAdded() {
        if (sIsActivityInForegorund && mIsInitialized) {
            Log("onInboxMessageAdded");
            notifyReceiveNotification(0);
        }
    }

    /**
     * Checks the launch intent for a tap on this class's notification, then clears every stored
     * campaign notification and the support notification, since the user is back in the app.
     */
    @Override
    public void onActivityResume() {
        Log("onActivityResume");
        sIsActivityInForegorund = true;

        Intent intent = ClawActivityCommon.mActivity.getIntent();
        if (intent != null && handleIntent(intent)) {
            // Nothing in this class sets this back to false.
            sLaunchFromNotification = true;
        }

        removeCampaignPushes(ClawActivityCommon.mActivity.getApplicationContext());

        NotificationUtils.cancel("hsSupportTag", 1);
    }

    @Override
    public void onActivityPause() {
        Log("onActivityPause");
        sIsActivityInForegorund = false;
    }

    @Override
    public void onActivityCreate() {
        Log("onActivityCreate");
        sIsActivityInForegorund = true;

        Intent intent = ClawActivityCommon.mActivity.getIntent();
        if (intent != null && handleIntent(intent)) {
            sLaunchFromNotification = true;
        }
    }

    @Override
    public void onActivityStart() {
        Log("onActivityStart");
        sIsActivityInForegorund = true;
    }

    @Override
    public void onActivityStop() {
        Log("onActivityStop");
        sIsActivityInForegorund = false;
    }

    @Override
    public void onActivityRestart() {
        Log("onActivityRestart");
        sIsActivityInForegorund = true;
    }

    @Override
    public void onActivityDestroy()
    {
        Log("onActivityDestroy");
        sIsActivityInForegorund = false;
    }

    /**
     * Builds the base notification, then swaps its content view for a custom layout chosen by the
     * stored layout prefix before posting it under the given tag and id.
     */
    private static void createNotificationWithLocalContent(String title,
                                                           String message,
                                                           Intent intent,
                                                           int notificationId,
                                                           String sound,
                                                           String tag) {
        Notification notification = createNotificationBase(title, message, intent, null, sound);

        Context context = HelpshiftBridge.mContext;
        String layoutPrefix = StorageUtils.getLocalLayoutPrefix(context);
        notification.contentView = Utils.createRemoteView(context, layoutPrefix, title, message, null);
        notification.vibrate = new long[]{-1};
        NotificationManager notificationManager = (NotificationManager) HelpshiftBridge.mContext.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(tag, notificationId, notification);
    }

    /**
     * Builds the shared part of a notification. The small icon is looked up by the name "sb_ico"
     * and the large icon falls back to the package icon. Each notification gets a new
     * pending-intent request code from `Utils`, so notifications do not replace each other's
     * intents.
     */
    private static Notification createNotificationBase(String title,
                                                       String message,
                                                       Intent intent,
                                                       Bitmap notificationIcon,
                                                       String sound) {
        int smallIconId = mContext.getResources().getIdentifier("sb_ico", "drawable", mContext.getPackageName());

        Bitmap largeIcon;
        if (notificationIcon == null) {
            largeIcon = Utils.getPackageIcon(mContext);
        } else {
            largeIcon = notificationIcon;
        }

        int pendingIntentId = Utils.getNextPendingIntentId(mContext);

        final NotificationCompat.Builder builder =
                new NotificationCompat.Builder(mContext)
                        .setSmallIcon(smallIconId)
                        .setLargeIcon(largeIcon)
                        .setContentTitle(title)
                        .setContentText(message)
                        .setContentIntent(PendingIntent.getActivity(mContext, pendingIntentId, intent,
                                PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                        .setAutoCancel(true)
                        .setTicker(title)
                        .setWhen(System.currentTimeMillis());

        // From Android O on, a notification needs a channel; the id here must match the one
        // created in `createChannel`.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            createChannel();
            builder.setChannelId("com.midara.notifications.default");
        }

        int defaults;
        if (sound == null) {
            defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
        } else {
            builder.setSound(Uri.parse("android.resource://" + mContext.getPackageName() + "/" + sound));
            defaults = Notification.DEFAULT_LIGHTS;
        }
        builder.setDefaults(defaults);

        return builder.build();
    }

    /**
     * Opens this app's launcher activity when tapped. The "hsSupportTag" extra is what
     * `handleIntent` looks for, and the push data travels back as a `Bundle` under
     * "hsNotificationJsonData".
     */
    private static void sendNotification(String notificationTitle,
                                         String notificationMessage,
                                         int notificationId,
                                         String sound,
                                         Bundle notificationJsonData,
                                         String tag) {
        PackageManager pm = mContext.getPackageManager();
        Intent appIntent = pm.getLaunchIntentForPackage(mContext.getPackageName());
        appIntent.putExtra("hsNotificationTitle", notificationTitle);
        appIntent.putExtra("hsNotificationMessage", notificationMessage);
        appIntent.putExtra("hsNotificationId", Integer.toString(notificationId));
        appIntent.putExtra("hsNotificationJsonData", notificationJsonData);
        appIntent.putExtra("hsSupportTag", tag);

        createNotificationWithLocalContent(notificationTitle, notificationMessage, appIntent, notificationId, sound, tag);
    }

    /**
     * Returns true only the first time it sees an intent carrying "hsSupportTag". It writes
     * "intentUsed" into that same `Intent` object, so when `onActivityCreate` and then
     * `onActivityResume` both check the launch intent, only the first one records the notification
     * data.
     */
    private static boolean handleIntent(Intent intent) {
        String supportNotificationTag = IntentUtils.getStringExtra(intent, "hsSupportTag");

        if (supportNotificationTag != null) {
            Log("Coming from clicking a notification intent " + intent.getAction());

            boolean intentUsed = IntentUtils.getBooleanExtra(intent, "intentUsed", false);

            if (!intentUsed) {
                intent.putExtra("intentUsed", true);
                Bundle data = intent.getBundleExtra("hsNotificationJsonData");
                sLastNotificationData = Utils.convertData(data);
                return true;
            } else {
                Log("Previously coming from clicking a notification. Intent already Used");
            }
        }
        return false;
    }

    public static boolean isLaunchFromNotification() {
        return sLaunchFromNotification;
    }

    /**
     * Gives native code an empty string instead of null when no notification data is stored.
     */
    public static String getLastNotificationData() {
        if (sLastNotificationData == null) {
            return "";
        }
        return sLastNotificationData;
    }

    public static void resetLastNotificationData() {
        sLastNotificationData = null;
    }

    /**
     * Resolves a drawable id by name through the package's resources; a missing drawable or any
     * exception gives 0.
     */
    private static int getResourceIcon(Context context, String name) {
        int drawableId = 0;
        try {
            String packageName = context.getPackageName();
            Resources res = context.getPackageManager().getResourcesForApplication(packageName);
            drawableId = res.getIdentifier(name, "drawable", packageName);
        } catch (Exception e) {
            e.printStackTrace();
            drawableId = 0;
        }
        return drawableId;
    }

    /**
     * Copies the stored set into a new `TreeSet` before adding, because the set returned by
     * `getStringSet` must not be modified in place; a repeated campaign id is stored once.
     * `commit` writes synchronously.
     */
    public static void storeCampaignPushTag(Context c, String campaignStr) {
        SharedPreferences helpshiftTempPrefs = c.getSharedPreferences("helpshiftTempKeys", Context.MODE_PRIVATE);
        Set<String> set = helpshiftTempPrefs.getStringSet("hs_notifications_tags", null);

        Set<String> set2 = new TreeSet<>();
        if (set != null) {
            set2.addAll(set);
        }

        set2.add(campaignStr);

        SharedPreferences.Editor editor = helpshiftTempPrefs.edit();
        editor.putStringSet("hs_notifications_tags", set2);
        editor.commit();
        Log("Stored campaigns push tags");
    }

    /**
     * Cancels each stored tag with notification id 1 and then removes the key by writing null. A
     * failure on one tag is logged and does not stop the rest.
     */
    public static void removeCampaignPushes(Context context) {
        Log("RemoveCampaignPushes");
        SharedPreferences prefs = context.getSharedPreferences("helpshiftTempKeys", Context.MODE_PRIVATE);
        Set<String> set = prefs.getStringSet("hs_notifications_tags", null);
        if (set != null) {
            for (String tag : set) {
                try {
                    Log("RemoveCampaignPushes - with tag " + tag);
                    NotificationUtils.cancel(tag, 1);
                } catch (final Exception e) {
                    Log("RemoveCampaignPushes - no push with tag " + e.toString());
                }
            }
            SharedPreferences.Editor editor = prefs.edit();
            editor.putStringSet("hs_notifications_tags", null);
            editor.commit();
        }
    }

    /**
     * Called for each notification on Android O and later; registering the same channel id again
     * does not create a second channel.
     */
    public static void createChannel() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            final NotificationChannel channel =
                    new NotificationChannel(
                            "com.midara.notifications.default",
                            "Default Notifications",
                            NotificationManager.IMPORTANCE_DEFAULT);

            channel.enableLights(true);
            channel.setShowBadge(true);
            channel.setLightColor(Color.WHITE);
            channel.setDescription("Default activities and events notifications");
            channel.setLockscreenVisibility(Notification.VISIBILITY_PUBLIC);

            final NotificationManager service =
                    (NotificationManager) mContext.
                            getSystemService(Context.NOTIFICATION_SERVICE);

            service.createNotificationChannel(channel);
        }
    }

    /**
     * Both `Log` overloads have empty bodies, so every `Log` call in this class has no effect.
     */
    public static void Log(Exception e) {
    }

    public static void Log(String message) {
    }

    /**
     * Implemented in the host's native library: the notify methods report events to the game, and
     * the getters below supply the options read by `createConfigBuilder`.
     */
    public static native void notifyConversationReplied();
    public static native void notifyConversationEnded();
    public static native void notifyConversationRepliedAccept();
    public static native void notifyConversationRepliedRejected();
    public static native void notifyNewConversationStarted();
    public static native void notifyInitialized();
    public static native void notifyClosed();
    public static native void notifyOpened();
    public static native void notifyReceiveNotification(int msgCount);
    public static native void notifyReceiveSupportMsgCount(int msgCount);

    public static native boolean isEmailRequired();
    public static native boolean isHideNameAndEmailSet();
    public static native boolean isSetGoToConversationAfterContactUs();
    public static native int getEnableContactUsOption();
    public static native String getLanguage();
    public static native String getUserId();
    public static native boolean isPayer();
}
