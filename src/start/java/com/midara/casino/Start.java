package com.midara.casino;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import com.Claw.Android.ClawEngine;
import com.midara.gdpr.GdprConsent;

import io.branch.referral.Branch;
import loopback.BranchServer;
import loopback.LoopbackHttpsServer;
import loopback.SentryServer;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/**
 * The app's start: runs the app in Robolectric, its host, as a player launches it (MidaraApplication,
 * then BootActivity to resumed) with the launch intent given as -Dlaunch: none, a deep link
 * ("starsslots://open?campaign_key=spring") or notification extras ("hg=1,hgTrackingId=T1"), by a
 * player who gave GDPR consent at an earlier start (-Dconsent=true) or who hasn't answered yet. The
 * Branch and Sentry server stand-ins run on loopback and the engine's answers point at them; the
 * engine stand-in's calls and the servers' logs are printed. Run by `mvn -q test -Dtest=Start`.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Start.PlayerApplication.class)
public class Start {
    /** MidaraApplication on a device that keeps the player's earlier consent answer, if any. */
    public static class PlayerApplication extends MidaraApplication {
        @Override
        public void onCreate() {
            if (System.getProperty("consent") != null)
                GdprConsent.set(this, Boolean.getBoolean("consent"));
            super.onCreate();
        }
    }

    static BranchServer sBranchServer;
    static SentryServer sSentryServer;

    /** The host's part before MidaraApplication is created: Sentry's server and the engine's answers. */
    @BeforeClass
    public static void host() throws Exception {
        sSentryServer = new SentryServer().start();
        ClawEngine.answer("MidaraApplication.getBrazeApiKey", "local-braze-key");
        ClawEngine.answer("MidaraApplication.getBrazeApiEndpoint", "braze.local");
        ClawEngine.answer("MidaraApplication.getHelpshiftApiKey", "local-helpshift-key");
        ClawEngine.answer("MidaraApplication.getHelpshiftDomain", "helpshift.local");
        ClawEngine.answer("MidaraApplication.getHelpshiftAppId", "starsslots_platform_local");
        ClawEngine.answer("BootActivity.isAppsflyerEnabled", true);
        ClawEngine.answer("BootActivity.getAppsflyerKey", "local-appsflyer-key");
        ClawEngine.answer("BootActivity.getAppsflyerSenderId", "local-sender");
        ClawEngine.answer("BootActivity.getDsnAddress", sSentryServer.dsn());
        ClawEngine.answer("BootActivity.getFeedbackUrl", sSentryServer.feedbackUrl());
        ClawEngine.answer("BootActivity.getBuildType", "release");
        ClawEngine.answer("BootActivity.getPackageShortName", "starsslots");
        ClawEngine.answer("BootActivity.getTargetName", "android");
    }

    @AfterClass
    public static void stopServers() {
        if (sBranchServer != null)
            sBranchServer.stop();
        sSentryServer.stop();
    }

    /** The launcher's intent, with -Dlaunch's link as its data or its "key=value,..." as extras. */
    static Intent launchIntent(String launch) {
        Intent intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (launch.contains("://"))
            return new Intent(Intent.ACTION_VIEW, Uri.parse(launch));
        for (String pair : launch.split(","))
            if (pair.contains("="))
                intent.putExtra(pair.substring(0, pair.indexOf('=')), pair.substring(pair.indexOf('=') + 1));
        return intent;
    }

    /**
     * The host's part in Robolectric's environment, before the launch: Branch's server, trusted,
     * and the INTERNET permission the manifest asks for.
     */
    static void device() throws Exception {
        sBranchServer = new BranchServer().start();
        LoopbackHttpsServer.trust();
        Branch.setAPIUrl(sBranchServer.url());
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.INTERNET);
    }

    @Test
    public void launch() throws Exception {
        device();
        String launch = System.getProperty("launch", "");
        System.out.println("[start] launching with '" + launch + "'");
        Robolectric.buildActivity(BootActivity.class, launchIntent(launch)).setup();
        System.out.println("[start] BootActivity resumed");
        // The main looper runs what Branch's and Sentry's threads post back, for a few seconds.
        for (long end = System.currentTimeMillis() + 3000; System.currentTimeMillis() < end; Thread.sleep(20))
            shadowOf(Looper.getMainLooper()).idle();
    }
}
