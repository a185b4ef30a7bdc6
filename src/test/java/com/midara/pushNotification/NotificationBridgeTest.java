/*
 * Drives the push-notification bridge through Robolectric the way a device would. Messages arrive
 * through MidaraFcmListenerService's handler, taps are replayed by starting ClawActivity with the
 * notification's saved intent, and ClawEngine's recorded calls show what reached the game. Each
 * test builds its own activity and calls NotificationBridge.initialize before the bridge is
 * expected to report. It then checks the shown notifications, the channel, the stored reward token
 * and the engine calls. Token tests choose the Play services result through the DevicePlayServices
 * shadow and wait on the main looper for the registration broadcast.
 */
package com.midara.pushNotification;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.Claw.Android.ClawActivity;
import com.Claw.Android.ClawEngine;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.messaging.RemoteMessage;
import com.midara.MainLooper;
import com.midara.braze.BrazeBridge;
import com.midara.gdpr.GdprConsent;
import com.midara.helpshift.HelpshiftBridge;
import com.midara.push.StorageUtils;
import com.midara.stars.slots.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = NotificationBridgeTest.DevicePlayServices.class)
public class NotificationBridgeTest {
    /**
     * Engine function under which the tests expect a launch, recorded as {tracking id, boolean}.
     * The boolean is false for a tapped notification and true for a message handed to a running
     * game.
     */
    private static final String LAUNCH = "NotificationBridge.nativeNotificationLaunch";
    private final Application app = RuntimeEnvironment.getApplication();
    private final NotificationManager notifications = app.getSystemService(NotificationManager.class);

    @Before
    public void setUp() throws Exception {
        ClawEngine.reset();
        NotificationBridge.sIsActivityInForegorund = false; // the bridge's statics outlive a test
        // The host's part: the app's launcher activity.
        ComponentName launcher = new ComponentName(app, ClawActivity.class);
        // Registers ClawActivity with a MAIN/LAUNCHER filter in Robolectric's package manager, so
        // a lookup of the app's launcher activity resolves to it.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
    }

    @After
    public void tearDown() {
        // Undoes the bridge's static setup after every test, since the next test calls initialize
        // again.
        NotificationBridge.release();
    }

    private void receive(String... keysAndValues) {
        // Every message carries "hg" set to "1" on top of the pairs given; the tests treat such
        // messages as ones the bridge shows or hands to the game.
        RemoteMessage.Builder message = new RemoteMessage.Builder("server@fcm.googleapis.com").addData("hg", "1");
        // Arguments come as key, value pairs: receive("title", "Daily bonus") adds title=Daily
        // bonus. An odd count throws ArrayIndexOutOfBoundsException at the last key.
        for (int i = 0; i < keysAndValues.length; i += 2)
            message.addData(keysAndValues[i], keysAndValues[i + 1]);
        MidaraFcmListenerService.OnMessageReceived(message.build(), app);
    }

    /** The host's part: the device's Play services, as the test sets them. */
    @Implements(GoogleApiAvailability.class)
    public static class DevicePlayServices {
        /**
         * Starts at 0, which is ConnectionResult.SUCCESS, and setUp does not reset it, so a test
         * that needs another result sets it itself.
         */
        static int sResult;

        @Implementation
        public int isGooglePlayServicesAvailable(Context context) {
            return sResult;
        }
    }

    @Test
    public void hgMessageInBackgroundIsShownAndItsLaunchReportedOnce() {
        // No game exists yet, so the app is in background and the message is expected to become a
        // notification.
        receive("title", "Daily bonus", "message", "Spin now", StorageUtils.TRACKING_ID, "T1");

        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals("Daily bonus", shown.get(0).extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("Spin now", shown.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(R.layout.notification, shown.get(0).contentView.getLayoutId());

        // The tap starts the game; the engine initializes the bridge once the game runs.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        // Only create() runs before initialize. The launch is therefore expected at start or
        // resume, once the bridge exists, and must not be lost at create.
        ActivityController<ClawActivity> game = Robolectric.buildActivity(ClawActivity.class, tap).create();
        NotificationBridge.initialize("sender");
        game.start().resume();
        assertEquals(1, ClawEngine.calls(LAUNCH).size());
        assertArrayEquals(new Object[] {"T1", false}, ClawEngine.calls(LAUNCH).get(0));
        assertTrue(NotificationBridge.getLastNotificationData().contains("\"message\":\"Spin now\""));

        // A second pause and resume with the same intent must not report the launch again, and the
        // tapped notification is expected to be gone.
        game.pause().resume();
        assertEquals(1, ClawEngine.calls(LAUNCH).size());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void launchSeenAtCreateIsKeptForTheEngineWithItsRewardToken() {
        receive("message", "Free coins", StorageUtils.REWARD_TOKEN, "R3", "hgNotificationGroupId", "G1");
        Intent tap = shadowOf(shadowOf(notifications).getAllNotifications().get(0).contentIntent).getSavedIntent();

        // A game whose bridge already runs is created by the tap.
        NotificationBridge.initialize("sender");
        Robolectric.buildActivity(ClawActivity.class, tap).setup();
        // With the bridge already running at create, the launch is kept for the engine to ask
        // about rather than sent as a launch call. Only the reward token is reported, and R3 is
        // stored.
        assertTrue(NotificationBridge.isLaunchFromNotification());
        assertEquals("G1", NotificationBridge.getNotificationGroupId());
        assertTrue(ClawEngine.calls(LAUNCH).isEmpty());
        assertEquals(1, ClawEngine.calls("NotificationBridge.nativeNotificationRewardTokenReceived").size());
        assertEquals("R3", StorageUtils.getRewardToken());
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void silentMessageOrAnyInForegroundGoesToTheGame() {
        ActivityController<ClawActivity> game = Robolectric.buildActivity(ClawActivity.class).setup();
        NotificationBridge.initialize("sender");
        game.pause();

        // A silent message is handed to the engine rather than shown: its reward token and
        // tracking id go straight there, with true marking a message the game got while running.
        receive("silent", "true", StorageUtils.REWARD_TOKEN, "R1", StorageUtils.TRACKING_ID, "T2");
        assertEquals(1, ClawEngine.calls("NotificationBridge.nativeNotificationRewardTokenReceived").size());
        assertArrayEquals(new Object[] {"T2", true}, ClawEngine.calls(LAUNCH).get(0));
        assertEquals("R1", StorageUtils.getRewardToken());
        // The second read is expected to be empty, so reading the reward token consumes it.
        assertEquals("", StorageUtils.getRewardToken());

        game.resume();
        // Back in foreground, an ordinary message also goes to the game. It has no tracking id, so
        // the launch reports "" in its place.
        receive("title", "Daily bonus", "message", "Spin now");
        assertArrayEquals(new Object[] {"", true}, ClawEngine.calls(LAUNCH).get(1));
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void engineSoundAndVibrationReachTheChannelAndEachTapReportsItsOwnTrackingId() {
        ActivityController<ClawActivity> game = Robolectric.buildActivity(ClawActivity.class).setup();
        NotificationBridge.initialize("sender");
        NotificationBridge.setSoundFile("raw/coins");
        NotificationBridge.setVibration(true);
        // The second pass sends no tracking id. Its null is concatenated into the text as "Gift
        // null", and its tap is expected to report "".
        for (String trackingId : new String[] {"T-102", null}) {
            game.pause();
            receive("message", "Gift " + trackingId, StorageUtils.TRACKING_ID, trackingId);
            Notification shown = shadowOf(notifications).getAllNotifications().stream()
                    .filter(n -> n.extras.getString(Notification.EXTRA_TEXT).equals("Gift " + trackingId)).findFirst().get();
            NotificationChannel channel = notifications.getNotificationChannel(shown.getChannelId());
            assertEquals(Uri.parse("android.resource://com.midara.stars.slots/raw/coins"), channel.getSound());
            assertTrue(channel.shouldVibrate());
            game.get().setIntent(shadowOf(shown.contentIntent).getSavedIntent()); // the tap, as the game's new intent
            // Resuming with the new intent counts as the tap, so the launches are recorded in loop
            // order.
            game.resume();
        }
        assertArrayEquals(new Object[] {"T-102", false}, ClawEngine.calls(LAUNCH).get(0));
        assertArrayEquals(new Object[] {"", false}, ClawEngine.calls(LAUNCH).get(1));
    }

    private static boolean receiverSawRegistration() {
        // The token test takes an onReceive() line under the bridge's log tag as the registration
        // broadcast having arrived.
        return ShadowLog.getLogsForTag("NotificationBridge").stream().anyMatch(log -> log.msg.startsWith("onReceive()"));
    }

    @Test
    public void enableWithPlayServicesHandsTheTokenToTheEngine() {
        // With Play services reported available, enabling is expected to fetch a token with no
        // dialog.
        DevicePlayServices.sResult = ConnectionResult.SUCCESS;
        Robolectric.buildActivity(ClawActivity.class).setup();
        NotificationBridge.initialize("sender");
        NotificationBridge.enablePushNotifications(false);

        // The token comes off the main thread; its broadcast then reaches the bridge's receiver.
        MainLooper.runUntil(NotificationBridgeTest::receiverSawRegistration);
        assertTrue(receiverSawRegistration());
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("sentTokenToServer", false));
        List<Object[]> tokens = ClawEngine.calls("NotificationBridge.nativeSetDeviceToken");
        assertEquals(1, tokens.size());
        // The engine must get exactly the token Instance ID holds for the "sender" ID and the
        // "FCM" scope.
        assertEquals(FirebaseInstanceId.getInstance().getToken("sender", "FCM"), tokens.get(0)[0]);
    }

    @Test
    @SuppressWarnings("unchecked")
    public void issuedTokenReachesEngineHelpshiftAndBrazeThroughTheirServices() throws Exception {
        Robolectric.buildActivity(ClawActivity.class).setup();
        // Consent and tracking are set before initialize so that Braze runs when the token
        // arrives.
        GdprConsent.set(app, true);
        BrazeBridge.setTracking(true); // the player consents: Braze runs
        NotificationBridge.initialize("sender");
        // Both SDK bridges use the sender ID given to initialize, so all three are expected to see
        // one token.
        BrazeBridge.sBrazeSenderID = HelpshiftBridge.sHelpshiftSenderID = "sender";
        // Fetching the token makes Instance ID start services, which Robolectric only records; the
        // loop below creates and runs each of them.
        String token = FirebaseInstanceId.getInstance().getToken("sender", "FCM");

        // The host's part: Android runs the services Instance ID started.
        for (Intent start; (start = shadowOf(app).getNextStartedService()) != null; )
            Robolectric.buildService((Class<Service>) Class.forName(start.getComponent().getClassName()), start).create().startCommand(0, 1);
        // Slots 0, 1 and 2 keep the last engine token, Braze log and Helpshift log; the wait ends
        // only when none is null.
        String[] seen = new String[3];
        MainLooper.runUntil(() -> {
            ClawEngine.calls("NotificationBridge.nativeSetDeviceToken").forEach(call -> seen[0] = (String) call[0]);
            ShadowLog.getLogsForTag("Braze").forEach(log -> seen[1] = log.msg);
            ShadowLog.getLogsForTag("Helpshift").forEach(log -> seen[2] = log.msg);
            return !Arrays.asList(seen).contains(null);
        });
        assertArrayEquals(new String[] {token, "send push token " + token, "registerDeviceToken " + token}, seen);
    }

    @Test
    public void withoutPlayServicesNoTokenAndTheDialogOnlyWhenAllowed() {
        DevicePlayServices.sResult = ConnectionResult.SERVICE_MISSING;
        Robolectric.buildActivity(ClawActivity.class).setup();
        NotificationBridge.initialize("sender");

        // Passing false must show no dialog, while true is expected to show the Play services
        // error dialog.
        NotificationBridge.enablePushNotifications(false);
        assertNull(ShadowDialog.getLatestDialog());
        NotificationBridge.enablePushNotifications(true);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Drains the main thread's queue so that a late token hand-off would show before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(ClawEngine.calls("NotificationBridge.nativeSetDeviceToken").isEmpty());
        assertNull(FirebaseInstanceId.getInstance().getToken());
    }
}
