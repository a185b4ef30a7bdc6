/*
 * Robolectric tests run DeepLink against a local BranchServer over loopback HTTPS. A launch makes
 * Branch report the link to that server, and the game's side is seen through the engine broadcasts
 * ClawEngine records. launch() needs a fixed order: session tracking first, then the activity's
 * create and start, then the in-game link handler, then resume and an idle. Only after
 * DeepLink.initialize does a held link reach the engine. GdprConsent decides whether Branch sends
 * anything, and tearDown releases DeepLink and replaces Branch's instance so no session carries
 * into the next test.
 */
package com.midara.deeplink;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.Claw.Android.ClawActivity;
import com.Claw.Android.ClawActivityCommon;
import com.Claw.Android.ClawEngine;
import com.midara.gdpr.GdprConsent;

import io.branch.referral.Branch;
import loopback.BranchServer;
import loopback.LoopbackHttpsServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Method;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class DeepLinkTest {
    /**
     * Name under which ClawEngine records each link handed to the game.
     */
    private static final String BROADCAST = "DeepLinkReceiver.nativeBroadcastDeeplink";
    /**
     * Parameters the server returns for the spring link: the link's own query key plus
     * +clicked_branch_link true, as the expected broadcasts show.
     */
    private static final String SPRING = "{\"campaign_key\":\"spring\",\"+clicked_branch_link\":true}";

    private final Application mApp = RuntimeEnvironment.getApplication();
    private BranchServer mServer;

    @Before
    public void setUp() throws Exception {
        // Clears recorded engine calls and answers, so counts like broadcasts().size() start from
        // zero in each test.
        ClawEngine.reset();
        mServer = new BranchServer().start();
        // Makes the loopback server's HTTPS certificate acceptable, so Branch's requests reach
        // mServer and not a real endpoint.
        LoopbackHttpsServer.trust();
        Branch.setAPIUrl(mServer.url());
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run); // Branch's requests run when the looper idles
        shadowOf(mApp).grantPermissions(Manifest.permission.INTERNET);
    }

    @After
    public void tearDown() throws Exception {
        // DeepLink is released before the server stops; the last test shows that no link reaches
        // the engine after release.
        DeepLink.release();
        mServer.stop();
        Method shutDown = Branch.class.getDeclaredMethod("shutDown"); // a fresh Branch for the next test
        shutDown.setAccessible(true);
        shutDown.invoke(null);
    }

    /** The game launched by link: Branch's instance, then the activity, whose start inits the session. */
    private void launch(String link) {
        DeepLink.initSessionTracking(mApp);
        ActivityController<ClawActivity> activity = Robolectric.buildActivity(ClawActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create().start();
        // The game's activity takes a link opened in the game as its new intent.
        DeepLink.init(intent -> {
            // The new link replaces the activity's intent first, so the reinit that follows reads
            // it from there.
            ClawActivityCommon.mActivity.setIntent(intent);
            DeepLink.reinit();
        });
        // Resume comes after init so the handler is in place when the session starts.
        activity.resume();
        idle();
    }

    private static void idle() {
        // Because of the executor override in setUp, idling the main looper also runs Branch's
        // queued requests to completion.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static List<Object[]> broadcasts() {
        return ClawEngine.calls(BROADCAST);
    }

    @Test
    public void campaignLinkReachesEngineAfterInitialize() throws Exception {
        GdprConsent.set(mApp, true);
        launch("starsslots://open?campaign_key=spring");
        // The install request body holds the launch link with its slashes escaped, as JSON writes
        // them. No broadcast happens yet because the game has not initialized.
        assertTrue(mServer.await("/v1/install", 0, 5000).contains("starsslots:\\/\\/open?campaign_key=spring"));
        assertTrue(broadcasts().isEmpty());

        DeepLink.initialize("starsslots", false);
        idle();

        assertEquals(1, broadcasts().size());
        assertEquals("starsslots://open?branch_data:" + SPRING, broadcasts().get(0)[0]);
    }

    @Test
    public void linkWithoutCampaignReachesNothing() throws Exception {
        GdprConsent.set(mApp, true);
        launch("starsslots://open?utm_source=mail");
        assertNotNull(mServer.await("/v1/install", 0, 5000));
        DeepLink.initialize("starsslots", false);
        idle();

        // A link carrying only utm_source yields no broadcast, and the latest params come back as
        // an empty string, not null.
        assertTrue(broadcasts().isEmpty());
        assertEquals("", DeepLink.getLatestReferringParams());
    }

    @Test
    public void linkOpenedInGameBecomesLatestUntilRelease() throws Exception {
        GdprConsent.set(mApp, true);
        launch("starsslots://open?campaign_key=spring");
        DeepLink.initialize("starsslots", false);
        idle();

        // Opening a link in the game goes through the handler registered in launch, which makes
        // Branch send /v1/open.
        DeepLink.openDeepLink("starsslots://open?campaign_shop_open=gold");
        idle();
        assertNotNull(mServer.await("/v1/open", 0, 5000));
        String shop = "{\"campaign_shop_open\":\"gold\",\"+clicked_branch_link\":true}";
        assertEquals("starsslots?branch_data:" + shop, DeepLink.getLatestReferringParams());
        assertEquals("starsslots?branch_data:" + SPRING, DeepLink.getFirstReferringParams());
        assertEquals(2, broadcasts().size());
        assertEquals("starsslots://open?branch_data:" + shop, broadcasts().get(1)[0]);

        // After release a further link must not be broadcast, so the count stays at 2.
        DeepLink.release();
        DeepLink.openDeepLink("starsslots://open?campaign_braze_iam=7");
        idle();
        assertEquals(2, broadcasts().size());
    }

    @Test
    public void trackEventReachesServer() throws Exception {
        GdprConsent.set(mApp, true);
        launch("starsslots://open?campaign_key=spring");

        DeepLink.trackEvent("spin");
        DeepLink.trackEvent("buy", new JSONObject().put("coins", 5));
        idle();

        // Events arrive in call order: index 0 is spin and index 1 is buy, whose JSON argument is
        // sent as metadata.
        assertEquals("spin", new JSONObject(mServer.await("/v1/event", 0, 5000)).getString("event"));
        JSONObject buy = new JSONObject(mServer.await("/v1/event", 1, 5000));
        assertEquals("buy", buy.getString("event"));
        assertEquals(5, buy.getJSONObject("metadata").getInt("coins"));
    }

    @Test
    public void trackingFollowsConsent() throws Exception {
        launch("starsslots://open?campaign_key=spring"); // no consent given yet: init(null) disables
        DeepLink.trackEvent("spin");
        idle();
        // A zero wait finds no event, because tracking stayed off without consent.
        assertNull(mServer.await("/v1/event", 0, 0));

        GdprConsent.set(mApp, true);
        // reinit applies the new consent without relaunching the activity.
        DeepLink.reinit();
        DeepLink.trackEvent("spin");
        idle();
        assertNotNull(mServer.await("/v1/event", 0, 5000));

        GdprConsent.set(mApp, false);
        DeepLink.reinit(false);
        DeepLink.trackEvent("spin");
        idle();
        // The event sent after consent was withdrawn must not appear, so only index 0 was ever
        // recorded.
        assertNull(mServer.await("/v1/event", 1, 0));
    }
}
