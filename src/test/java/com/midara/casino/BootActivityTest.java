/*
 * Robolectric tests launch BootActivity from the intents Start.launchIntent builds and feed
 * hand-built messages to MasterFcmListenerService. They check the engine calls ClawEngine records,
 * log lines, the requests Branch sends to Start's server, window insets, the intents the activity
 * starts and the notifications that get posted. Start.host() runs once per class and
 * Start.device() runs before each test. Engine calls can land after the launch returns, so they
 * are read through engine(), which runs the main looper until enough calls are present.
 */
package com.midara.casino;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.Settings;
import android.view.View;
import android.view.WindowInsets;

import com.Claw.Android.ClawEngine;
import com.google.firebase.messaging.RemoteMessage;
import com.midara.MainLooper;
import com.midara.deeplink.DeepLink;
import com.midara.gdpr.GdprConsent;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/** BootActivity and MasterFcmListenerService on the host the start sets up (Start). */
@RunWith(RobolectricTestRunner.class)
public class BootActivityTest {
    @BeforeClass
    public static void host() throws Exception {
        // The servers start once for the whole class and are stopped in stopServers; per-test
        // state is set up in setUp instead.
        Start.host();
    }

    @AfterClass
    public static void stopServers() {
        Start.stopServers();
    }

    @Before
    public void setUp() throws Exception {
        // Device state is rebuilt before every test; the engine's answer below then makes each
        // launch report to AppsFlyer unless a test overrides it.
        Start.device();
        ClawEngine.answer("BootActivity.isAppsflyerEnabled", true);
    }

    private static BootActivity launch(Intent intent) {
        // setup() takes the activity through create, start and resume to visible, so any work
        // started in those callbacks has already been queued when the test reads results.
        return Robolectric.buildActivity(BootActivity.class, intent).setup().get();
    }

    /** The engine's calls of call once there are count of them, the main looper run meanwhile (5 s at most). */
    private static List<Object[]> engine(String call, int count) {
        // The list returned holds every recorded call, oldest first, so get(count - 1) is the
        // newest one; each element is that call's arguments.
        MainLooper.runUntil(() -> ClawEngine.calls(call).size() >= count);
        return ClawEngine.calls(call);
    }

    // Branch keeps one instance per process, so its session is followed in this one test.
    @Test
    public void startWithCampaignLinkSetsUpSentryAndTheDeepLinkSessionAndReportsToAppsFlyer() throws Exception {
        // Consent is given before launch because, as DeepLinkTest.trackingFollowsConsent shows,
        // nothing reaches Branch's server without it.
        GdprConsent.set(RuntimeEnvironment.getApplication(), true);
        Intent link = Start.launchIntent("starsslots://open?campaign_key=spring");
        // Resolving the link through the package manager checks that the manifest routes this
        // scheme to BootActivity and not to another activity.
        ActivityInfo opens = RuntimeEnvironment.getApplication().getPackageManager()
                .resolveActivity(link, PackageManager.MATCH_DEFAULT_ONLY).activityInfo;
        assertEquals(BootActivity.class.getName(), opens.name);
        assertEquals(ActivityInfo.LAUNCH_SINGLE_TASK, opens.launchMode); // a later link reaches the running game's onNewIntent
        BootActivity activity = launch(link);

        assertEquals(ActivityInfo.SCREEN_ORIENTATION_USER_LANDSCAPE, activity.getRequestedOrientation());
        // One DSN lookup, then Sentry set up with the cache directory as its first argument.
        assertEquals(1, engine("BootActivity.getDsnAddress", 1).size());
        assertEquals(activity.getCacheDir().toString(), engine("SentryActivity.setup", 1).get(0)[0]);
        // Exactly one AppsFlyer log line, because the engine answered true for isAppsflyerEnabled
        // in setUp.
        assertEquals(1, ShadowLog.getLogsForTag("AppsFlyer").size());
        assertNotNull(Start.sBranchServer.await("/v1/install", 0, 5000));
        // The broadcast only comes once the game initializes DeepLink; the expected text is the
        // link's scheme and path followed by branch_data: and the link parameters as JSON, plus
        // +clicked_branch_link.
        DeepLink.initialize("starsslots", false);
        assertEquals("starsslots://open?branch_data:{\"campaign_key\":\"spring\",\"+clicked_branch_link\":true}",
                engine("DeepLinkReceiver.nativeBroadcastDeeplink", 1).get(0)[0]);

        // A link opened from inside the game is the second broadcast, so the test waits for two
        // calls and reads index 1.
        DeepLink.openDeepLink("starsslots://open?campaign_shop_open=gold");
        assertTrue(((String) engine("DeepLinkReceiver.nativeBroadcastDeeplink", 2).get(1)[0]).contains("\"campaign_shop_open\":\"gold\""));
        activity.onNewIntent(Start.launchIntent("starsslots://open?campaign_key=autumn&bonus=77")); // a link tapped while it runs
        assertTrue(((String) engine("DeepLinkReceiver.nativeBroadcastDeeplink", 3).get(2)[0]).contains("\"bonus\":\"77\""));

        // With the engine now answering false, a second launch must not add an AppsFlyer line, so
        // the count stays at 1.
        ClawEngine.answer("BootActivity.isAppsflyerEnabled", false);
        launch(Start.launchIntent(""));
        assertEquals(1, ShadowLog.getLogsForTag("AppsFlyer").size());
    }

    @Test
    public void credentialsNavbarAndSettings() {
        // Start.launchIntent turns this text into the launch intent; both values come back as a
        // two-element array.
        BootActivity activity = launch(Start.launchIntent("user=ann,password=secret"));
        assertArrayEquals(new String[]{"ann", "secret"}, activity.getImpersonateCredentials());
        // With only the user extra present the pair is incomplete, so the method returns null
        // rather than half of it.
        activity.setIntent(new Intent().putExtra("user", "ann"));
        assertNull(activity.getImpersonateCredentials());

        View decor = activity.getWindow().getDecorView();
        // A 48 px left system inset stands in for a navigation bar on the left edge.
        decor.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setSystemWindowInsets(android.graphics.Insets.of(48, 0, 0, 0)).build());
        // While navigation is hidden the bar takes no room, so the size reads 0; once visibility
        // flags clear, the stored 48 px inset is reported again.
        decor.dispatchSystemUiVisibilityChanged(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION);
        assertEquals(0, activity.getLeftNavbarSize());
        decor.dispatchSystemUiVisibilityChanged(0);
        assertEquals(48, activity.getLeftNavbarSize());

        activity.openAppSettings();
        // The settings screen is opened as a started activity, so the shadow's queue holds its
        // intent.
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The data URI is the app's own package in the package: form that the details screen
        // expects.
        assertEquals(Uri.parse("package:com.midara.stars.slots"), settings.getData());
    }

    @Test
    public void fcmMessagesGoToTheirOwners() {
        MasterFcmListenerService service = Robolectric.buildService(MasterFcmListenerService.class).create().get();
        // Each message has a different data shape: "hg" with a title, origin helpshift with an
        // alert, and "_ab" with a "t" title. Each shape is routed to a different handler.
        service.onMessageReceived(new RemoteMessage.Builder("a").addData("hg", "1").addData("title", "Own push").build());
        service.onMessageReceived(new RemoteMessage.Builder("b").addData("origin", "helpshift").addData("alert", "hi").build());
        service.onMessageReceived(new RemoteMessage.Builder("c").addData("_ab", "true").addData("t", "Braze push").build());

        List<String> shown = new ArrayList<>();
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each notification becomes title/text; a missing text prints as null, which is why the
        // own push and the third push both end in /null.
        for (Notification n : shadowOf(manager).getAllNotifications())
            shown.add(n.extras.getString(Notification.EXTRA_TITLE) + "/" + n.extras.getString(Notification.EXTRA_TEXT));
        // Exactly three shows that no message was dropped or posted twice; the helpshift one is
        // summed into the app-name title with a count text.
        assertEquals(3, shown.size());
        assertTrue(shown.toString(), shown.contains("Own push/null"));
        assertTrue(shown.toString(), shown.contains("Stars Slots/1 new message"));
        assertTrue(shown.toString(), shown.contains("Braze push/null"));
    }
}
