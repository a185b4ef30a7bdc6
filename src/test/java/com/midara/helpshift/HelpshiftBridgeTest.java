/*
 * Robolectric tests drive HelpshiftBridge with ClawActivity as the running game. They check the
 * engine callbacks ClawEngine records and the lines logged under the Helpshift tag. Push messages
 * go straight into HelpshiftFcmListenerService.handleMessageReceived, and pausing or resuming the
 * game decides whether a push counts as background or foreground. Calls on Support and Inbox act
 * out what the user and the support agents do. Shared state includes the bridge's static fields,
 * the notification manager and shared preferences, so setUp resets the bridge's flag and the
 * engine before every test.
 */
package com.midara.helpshift;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Claw.Android.ClawActivity;
import com.Claw.Android.ClawEngine;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.campaigns.Inbox;
import com.helpshift.support.Support;
import com.midara.MainLooper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.time.Instant;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HelpshiftBridgeTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Posted notifications are read through this manager's shadow.
     */
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() {
        ClawEngine.reset();
        HelpshiftBridge.mIsInitialized = false; // the bridge's statics outlive a test
        // The bridge is given the application before any initialize call in a test.
        HelpshiftBridge.setAppToInit(app);
        // The host's part: the app's launcher activity.
        ComponentName launcher = new ComponentName(app, ClawActivity.class);
        // The launcher activity and its MAIN/LAUNCHER filter are registered so the package manager
        // can resolve ClawActivity as the app's launch activity.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
    }

    /** The game running, the bridge installed and its push side set up, as the engine does it. */
    private ActivityController<ClawActivity> startGame() {
        // The game is already resumed before the bridge is initialized, matching the order the
        // engine uses.
        ActivityController<ClawActivity> game = Robolectric.buildActivity(ClawActivity.class).setup();
        HelpshiftBridge.initialize("key", "support.example", "app_1");
        HelpshiftBridge.initializePushNotifications("sender");
        return game;
    }

    private void receive(String... keysAndValues) {
        // Every message carries origin helpshift, the key MasterFcmListenerService routes on; the
        // sender string is only an address.
        RemoteMessage.Builder message = new RemoteMessage.Builder("server@fcm.googleapis.com").addData("origin", "helpshift");
        // Arguments are read as key/value pairs, so an odd count would throw on keysAndValues[i +
        // 1].
        for (int i = 0; i < keysAndValues.length; i += 2)
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        // The application is passed as both context arguments.
        HelpshiftFcmListenerService.handleMessageReceived(message.build(), app, app);
    }

    private static String logged(String start) {
        // Returns the first Helpshift log line with the given prefix, or null if there is none.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Helpshift"))
            if (item.msg.startsWith(start))
                return item.msg;
        return null;
    }

    @Test
    public void initializeInstallsOnlyWithEveryKey() {
        // An empty first key is enough to stop installation: the flag stays false and the engine
        // is not notified.
        HelpshiftBridge.initialize("", "support.example", "app_1");
        assertFalse(HelpshiftBridge.mIsInitialized);
        assertTrue(ClawEngine.calls("HelpshiftBridge.notifyInitialized").isEmpty());

        HelpshiftBridge.initialize("key", "support.example", "app_1");
        assertTrue(HelpshiftBridge.mIsInitialized);
        assertEquals(1, ClawEngine.calls("HelpshiftBridge.notifyInitialized").size());
    }

    @Test
    public void showConversationPassesMetadataAndCustomFieldsInASession() {
        ActivityController<ClawActivity> game = startGame();
        // The engine's true answer shows up in the logged session as requireEmail true.
        ClawEngine.answer("HelpshiftBridge.isEmailRequired", true);
        HelpshiftBridge.login("u1", "Ann");
        HelpshiftBridge.resetUserData();
        HelpshiftBridge.addUserData("level", 7L);
        // The compact UTC timestamp is expected in the log as the Date of the same instant printed
        // by Date.toString, so the JVM's time zone affects both sides equally.
        HelpshiftBridge.addUserDataDate("joined", "20240102T030405Z");
        HelpshiftBridge.addTag("vip");
        // Custom fields are typed: the number field logs as [n, 12] and the boolean field as [b,
        // true].
        HelpshiftBridge.setCustomFieldNumber("spins", "12");
        HelpshiftBridge.setCustomFieldBool("payer", "true");
        HelpshiftBridge.showConversation();

        String shown = logged("showConversation");
        assertTrue(shown, shown.contains("requireEmail true"));
        for (String part : new String[] {"userId=u1", "level=7", "joined=" + Date.from(Instant.parse("2024-01-02T03:04:05Z")),
                "tags [vip]", "spins=[n, 12]", "payer=[b, true]"})
            assertTrue(part + " in " + shown, shown.contains(part));
        // Opening the conversation is reported to the engine once.
        assertEquals(1, ClawEngine.calls("HelpshiftBridge.notifyOpened").size());

        game.pause().resume(); // the user leaves the support screen
        assertEquals(1, ClawEngine.calls("HelpshiftBridge.notifyClosed").size());
    }

    @Test
    public void loginAfterLogoutLogsTheSameUserInAgain() {
        HelpshiftBridge.initialize("key", "support.example", "app_1");
        HelpshiftBridge.login("u2", "Bob");
        HelpshiftBridge.logout();
        HelpshiftBridge.login("u2", "Bob");
        // Two login lines show that the second login of the same user, after logout, is not
        // skipped as a repeat.
        assertEquals(2, ShadowLog.getLogsForTag("Helpshift").stream().filter(l -> l.msg.startsWith("login u2")).count());
    }

    @Test
    public void supportPushIsANotificationInBackgroundAndACountInForeground() {
        ActivityController<ClawActivity> game = startGame();
        // A paused game counts as background, so support pushes become notifications.
        game.pause();
        receive("message", "We replied");
        receive("message", "We replied again");
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        // Both pushes merge into one notification whose text counts them: 2 new messages under the
        // app's name.
        assertEquals(1, shown.size());
        assertEquals("Stars Slots", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("2 new messages", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        // Its tap starts the game, which tells the engine what it was launched from.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        // The tap's saved intent starts a new game activity, which lets the bridge report the
        // launch source and the last push's data.
        Robolectric.buildActivity(ClawActivity.class, tap).setup();
        assertTrue(HelpshiftBridge.isLaunchFromNotification());
        assertTrue(HelpshiftBridge.getLastNotificationData().contains("\"message\":\"We replied again\""));
        // Launching from the notification also clears it.
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());

        receive("message", "And again");
        // With the game now in the foreground, the third push is not shown; the engine is told the
        // count instead, 3 after three pushes.
        assertArrayEquals(new Object[] {3}, ClawEngine.calls("HelpshiftBridge.notifyReceiveNotification").get(0));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void campaignPushInBackgroundIsKeptByTagRemovedOnResumeAndItsTapRelaunches() throws Exception {
        ActivityController<ClawActivity> game = startGame();
        game.pause();
        // A campaign push is identified by hsp.cid; its value c7 becomes the notification tag,
        // posted with id 1.
        receive("hsp.cid", "c7", "title", "Weekend bonus", "message", "Double coins");
        Notification shown = shadowOf(notifications).getNotification("c7", 1);
        assertEquals("Weekend bonus", shown.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        // The tag is saved in shared preferences so the notification can be cancelled later by
        // tag.
        assertTrue(app.getSharedPreferences("helpshiftTempKeys", Context.MODE_PRIVATE)
                .getStringSet("hs_notifications_tags", null).contains("c7"));
        assertEquals(1, HelpshiftBridge.getCampaignMsgCount());

        // Sending the PendingIntent and idling the looper lets the tap's work run and start the
        // relaunch.
        shown.contentIntent.send();
        shadowOf(Looper.getMainLooper()).idle();
        Intent relaunch = shadowOf(app).getNextStartedActivity();
        // The relaunch carries the campaign id as messageIdentifier in the hsNotificationJsonData
        // bundle.
        assertEquals("c7", relaunch.getBundleExtra("hsNotificationJsonData").getString("messageIdentifier"));

        // Returning to the foreground cancels the kept campaign notification and removes the
        // stored tag set entirely.
        game.resume();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
        assertFalse(app.getSharedPreferences("helpshiftTempKeys", Context.MODE_PRIVATE).contains("hs_notifications_tags"));
    }

    @Test
    public void whatTheUserDoesInTheConversationReachesTheEngine() {
        ActivityController<ClawActivity> game = startGame();
        HelpshiftBridge.showConversation();
        // Each simulated user action should reach the engine exactly once, through the notify call
        // with the matching name checked below.
        Support.userSends("My coins are gone");
        Support.userSends("Since yesterday");
        Support.userAnswersResolution(false);
        Support.userAnswersResolution(true);
        Support.userRates(5, "quick");
        Support.conversationEnds();
        receive("message", "We replied"); // the open screen shows it: no count for the engine
        game.pause().resume(); // the user leaves the support screen

        for (String call : new String[] {"NewConversationStarted", "ConversationReplied", "ConversationRepliedRejected",
                "ConversationRepliedAccept", "ConversationEnded"})
            assertEquals(call, 1, ClawEngine.calls("HelpshiftBridge.notify" + call).size());
        // A reply that arrives while the conversation is open produces no count callback at all.
        assertTrue(ClawEngine.calls("HelpshiftBridge.notifyReceiveNotification").isEmpty());
    }

    @Test
    public void whatTheServerSendsReachesTheEngine() {
        ActivityController<ClawActivity> game = startGame();
        // Two agent replies while the conversation is closed give an unread support count of 2 on
        // the first query.
        Support.agentReplies("Hello");
        Support.agentReplies("Are you there?");
        Inbox.getInstance().messageAdded("c9"); // a campaign message while the game runs
        HelpshiftBridge.getSupportMsgCountFromRemote();
        // Reading the conversation and then leaving it resets the unread count, so the second
        // query reports 0.
        HelpshiftBridge.showConversation(); // the user reads the replies
        game.pause().resume();
        HelpshiftBridge.getSupportMsgCountFromRemote();
        // Idling delivers any results that were posted to the main looper before the lists are
        // read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Object[]> counts = ClawEngine.calls("HelpshiftBridge.notifyReceiveSupportMsgCount");
        assertArrayEquals(new Object[] {2}, counts.get(0));
        assertArrayEquals(new Object[] {0}, counts.get(1));
        // The campaign message added while the game runs reaches the engine as a notification
        // callback with 0.
        assertArrayEquals(new Object[] {0}, ClawEngine.calls("HelpshiftBridge.notifyReceiveNotification").get(0));
    }

    @Test
    public void tokenRefreshSavesAndRegistersTheToken() {
        Robolectric.buildActivity(ClawActivity.class).setup();
        final boolean[] done = {false};
        // The receiver is registered before the refresh so the completion broadcast cannot be
        // missed.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                done[0] = true;
            }
        }, new IntentFilter("helpshiftRegistrationComplete"));
        Robolectric.setupService(HelpshiftInstanceIDListenerService.class).onTokenRefresh();

        // The token comes off the main thread; its broadcast then reaches the main thread.
        MainLooper.runUntil(() -> done[0]);
        String token = FirebaseInstanceId.getInstance().getToken();
        // The refreshed token is saved in default preferences, marked as sent, and then registered
        // with Helpshift.
        assertEquals(token, PreferenceManager.getDefaultSharedPreferences(app).getString("hsFcmToken", null));
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("helpshiftSentTokenToServer", false));
        assertEquals("registerDeviceToken " + token, logged("registerDeviceToken"));
    }
}
