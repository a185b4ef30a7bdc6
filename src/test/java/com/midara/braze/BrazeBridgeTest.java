/*
 * Tests BrazeBridge on a plain Application. The cases are: init held back until GDPR consent,
 * attribute and email sends filtered, a background push drawn as a custom notification whose tap
 * launch is reported once, and in-app messages shown or dropped as the engine answers. Sends are
 * counted from log lines under the "Braze" tag, and engine calls are read by name under the
 * "BrazeBridge." prefix. Each test starts from setUp, which clears the engine's calls, stores
 * consent and inits the bridge. push delivers FCM messages on their own thread and joins it, so
 * results are in place before the asserts.
 */
package com.midara.braze;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.graphics.Color;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.Claw.Android.ClawActivity;
import com.Claw.Android.ClawEngine;
import com.braze.Braze;
import com.braze.models.inappmessage.InAppMessage;
import com.braze.ui.inappmessage.BrazeInAppMessageManager;
import com.google.firebase.messaging.RemoteMessage;
import com.midara.gdpr.GdprConsent;
import com.midara.stars.slots.R;
import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

// A plain Application: the tests init the bridge themselves, with or without consent, where
// MidaraApplication would init it before any consent is stored.
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BrazeBridgeTest {
    /**
     * The one application instance that consent, the bridge, services and package manager are all
     * set up on.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        ClawEngine.reset();
        // Consent is stored before init, so setUp's init is not held back; the first test undoes
        // this on purpose.
        GdprConsent.set(app, true);
        BrazeBridge.init(app, "api-key", "braze.test");
        BrazeBridge.sIsActivityInForegorund = false; // the bridge's statics outlive a test
    }

    /** How many sends the Braze stand-in logged that start with what. */
    private static long sent(String what) {
        // Matches on the "send " prefix, so sent("") counts every send of any kind.
        return ShadowLog.getLogsForTag("Braze").stream().filter(l -> l.msg.startsWith("send " + what)).count();
    }

    private static List<Object[]> engine(String call) {
        return ClawEngine.calls("BrazeBridge." + call);
    }

    @Test
    public void initWithoutConsentWaitsUntilTrackingIsAllowed() throws Exception {
        // Re-running init with consent refused puts the bridge in its waiting state.
        GdprConsent.set(app, false);
        BrazeBridge.init(app, "api-key", "braze.test");
        Robolectric.buildActivity(ClawActivity.class).setup();
        // A delayed init adds no cycle listener, so none sees this resume (setUp's init added one).
        BrazeBridge.sIsActivityInForegorund = false;
        // The login and attribute made before consent must produce no sends at all.
        BrazeBridge.login("late-player");
        BrazeBridge.updateAttribute("level", 3L);
        assertEquals(0, sent(""));

        GdprConsent.set(app, true);
        // After tracking is allowed, the held login is applied: the current user id becomes
        // "late-player".
        BrazeBridge.setTracking(true);
        assertEquals("late-player", Braze.getInstance(app).getCurrentUser().getUserId());
        push("{}"); // the game is in front: no notification
        assertTrue(shadowOf(app.getSystemService(NotificationManager.class)).getAllNotifications().isEmpty());
    }

    @Test
    public void attributesAreSentOnlyWhenChangedAndEmailOnlyWhenValid() {
        Robolectric.buildActivity(ClawActivity.class).setup();
        BrazeBridge.login("player");
        for (int i = 0; i < 2; i++) {
            // The second pass repeats each value, so every name gets one send here. This includes
            // NaN, which has to count as unchanged even though NaN == NaN is false for doubles.
            BrazeBridge.updateAttribute("s", "gold");
            BrazeBridge.updateAttribute("d", Double.NaN);
            BrazeBridge.updateAttribute("l", 5L);
            BrazeBridge.updateAttribute("b", true);
        }
        BrazeBridge.updateAttribute("s", "silver");
        BrazeBridge.updateAttribute("d", 1.5);
        BrazeBridge.updateAttribute("l", 6L);
        BrazeBridge.updateAttribute("b", false);
        // Two sends per name: the first value and the changed one.
        for (String name : new String[] {"s", "d", "l", "b"})
            assertEquals(name, 2, sent("attribute " + name + " = "));

        // "player@" is rejected and sends nothing, so the single email send comes from the valid
        // address.
        assertFalse(BrazeBridge.setEmail("player@"));
        assertTrue(BrazeBridge.setEmail("player@example.com"));
        assertEquals(1, sent("email = "));
        // Type 1 is logged as SUBSCRIBED.
        BrazeBridge.setEmailSubscriptionType(1);
        assertEquals(1, sent("email subscription = SUBSCRIBED"));
    }

    /**
     * An 8x8 PNG filled with one colour, served as a notification image.
     */
    private static byte[] png(int rgb) throws Exception {
        BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
        for (int x = 0; x < 8; x++)
            for (int y = 0; y < 8; y++)
                image.setRGB(x, y, rgb);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ImageIO.write(image, "png", out);
        return out.toByteArray();
    }

    /** A Braze push as FCM delivers it: on a background thread. */
    private void push(String extra) throws Exception {
        // The "a" value is the text the notification's message view later shows, and "extra"
        // carries the JSON with the notification's settings.
        RemoteMessage message = new RemoteMessage.Builder("braze@fcm.googleapis.com").addData("_ab", "true")
                .addData("t", "Daily bonus").addData("a", "Spin now").addData("extra", extra).build();
        Thread fcm = new Thread(() -> BrazeFcmListenerService.handleMessageReceived(message, app));
        fcm.start();
        // Joining the thread means the notification, and any image fetches made while handling the
        // push, are finished before the next line.
        fcm.join();
    }

    @Test
    public void pushInBackgroundShowsCustomViewsAndItsLaunchIsReportedOnce() throws Exception {
        // Registers ClawActivity for MAIN/LAUNCHER, so a lookup of the package's launcher activity
        // finds it.
        ComponentName launcher = new ComponentName(app, ClawActivity.class); // the host's launcher
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(launcher);
        IntentFilter main = new IntentFilter(Intent.ACTION_MAIN);
        main.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(launcher, main);
        // Port 0 lets the system choose a free loopback port, which is read back for the URL.
        HttpServer images = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        for (String[] image : new String[][] {{"/bg.png", "FFFFFF"}, {"/deco.png", "FF0000"}}) {
            // The hex strings are parsed as RGB: white for the background, red for the decoration.
            byte[] body = png(Integer.parseInt(image[1], 16));
            images.createContext(image[0], exchange -> {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
                exchange.close();
            });
        }
        images.start();
        String url = "http://127.0.0.1:" + images.getAddress().getPort();
        // The extra points the small and big backgrounds and the decoration at the server, turns
        // the text on and sets the group "G7".
        push("{\"hgNotificationSmallBgUrl\":\"" + url + "/bg.png\",\"hgNotificationSmallDecoUrl\":\"" + url
                + "/deco.png\",\"hgNotificationBigBgUrl\":\"" + url + "/bg.png\",\"hgNotificationDisplayText\":\"true\","
                + "\"hgNotificationGroupId\":\"G7\"}");
        // The images were already fetched inside push, which joined its thread, so the server can
        // stop.
        images.stop(0);

        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        List<Notification> shown = shadowOf(notifications).getAllNotifications();
        assertEquals(1, shown.size());
        // The expanded view uses its own layout, distinct from the collapsed one inspected below.
        assertEquals(R.layout.braze_notification_expanded, shown.get(0).bigContentView.getLayoutId());
        // apply inflates the notification's RemoteViews, so its children can be found and checked.
        View collapsed = shown.get(0).contentView.apply(app, new FrameLayout(app));
        TextView title = collapsed.findViewById(R.id.braze_notification_title);
        TextView text = collapsed.findViewById(R.id.braze_notification_message);
        assertEquals(View.VISIBLE, collapsed.findViewById(R.id.braze_notification_texts).getVisibility());
        assertEquals("Spin now", text.getText().toString());
        // Dark text on the white background.
        assertEquals(Color.HSVToColor(new float[] {0, 0.2f, 0.1f}), title.getCurrentTextColor());
        // Both colours have hue 0 and saturation 0.2; the title's value of 0.1 makes it darker
        // than the message's 0.2.
        assertEquals(Color.HSVToColor(new float[] {0, 0.2f, 0.2f}), text.getCurrentTextColor());

        // The intent saved in the notification's PendingIntent is the one a tap would launch.
        Intent tap = shadowOf(shown.get(0).contentIntent).getSavedIntent();
        ActivityController<ClawActivity> game = Robolectric.buildActivity(ClawActivity.class, tap).setup();
        // The game resumes twice, yet the launch from the notification must be reported only once.
        game.pause().resume();
        assertEquals(1, engine("notifyNotificationOnResumeLaunched").size());
        // The group id comes from the push's hgNotificationGroupId.
        assertEquals("G7", BrazeBridge.getNotificationGroupId());
        assertTrue(BrazeBridge.isLaunchFromNotification());

        push("{}"); // in the foreground: the game shows it, not Android
        // The count stays 1: this second push adds no Android notification.
        assertEquals(1, shadowOf(notifications).getAllNotifications().size());
    }

    @Test
    public void inAppMessageIsShownOrDiscardedAsTheEngineAnswers() {
        ClawActivity game = Robolectric.buildActivity(ClawActivity.class).setup().get();
        Map<String, String> extras = Collections.singletonMap("campaign", "c1");
        BrazeInAppMessageManager manager = BrazeInAppMessageManager.getInstance();
        ClawEngine.answer("BrazeBridge.processInAppMessage", 2); // DISCARD
        // With the discard answer, the queued message is dropped when display is requested: no
        // view is added and no open is reported.
        manager.addInAppMessage(new InAppMessage("Gone", extras));
        BrazeBridge.requestDisplayNextInAppMsg();
        ViewGroup content = game.findViewById(android.R.id.content);
        assertEquals(0, content.getChildCount());
        assertTrue(engine("notifyOpened").isEmpty());

        ClawEngine.answer("BrazeBridge.processInAppMessage", 0); // DISPLAY_NOW
        // With the display-now answer, adding the message shows it straight away, with no request
        // call.
        manager.addInAppMessage(new InAppMessage("Offer <a href=\"https://game/buy?abButtonId=2\">Buy</a>", extras));
        // The message's TextView is the only view added to the activity's content.
        TextView shown = (TextView) content.getChildAt(0);
        // While the message is shown, the activity asks for sensor landscape.
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, game.getRequestedOrientation());
        assertEquals(extras, engine("notifyOpened").get(0)[0]);

        ((Spanned) shown.getText()).getSpans(0, shown.length(), ClickableSpan.class)[0].onClick(shown);
        // Clicking the link's span reports the URL, the abButtonId value "2" taken from its query,
        // and the message's extras.
        assertArrayEquals(new Object[] {"https://game/buy?abButtonId=2", "2", extras}, engine("notifyInAppHtmlAction").get(0));

        // A click on the message view closes it, removes it from content and reports one close.
        shown.performClick();
        assertEquals(0, content.getChildCount());
        assertEquals(1, engine("notifyClosed").size());
    }
}
