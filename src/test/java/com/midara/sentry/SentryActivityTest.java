/*
 * Tests Sentry reporting against a local SentryServer that receives events and feedback. A Lua
 * crash saved by saveEvent is sent as fatal once Java exception logging starts, and it may open
 * the report form. updateUserData sets the user of later events, the minidump thread talks to the
 * engine through ClawEngine, and ReportRequest posts the player's comments. setUp clears the
 * engine record, starts the server and builds a running ClawActivity, then each test calls init
 * with its flags.
 */
package com.midara.sentry;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.Claw.Android.ClawActivity;
import com.Claw.Android.ClawEngine;
import com.midara.stars.slots.R;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.protocol.SentryStackFrame;

import loopback.SentryServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class SentryActivityTest {
    private SentryServer mServer;
    private ClawActivity mActivity;

    @Before
    public void setUp() throws Exception {
        ClawEngine.reset();
        mServer = new SentryServer().start();
        mActivity = Robolectric.buildActivity(ClawActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        Sentry.close();
        mServer.stop();
    }

    /**
     * The minidump URL is fixed, while the DSN and feedback URL point at the local server.
     */
    private void init(int flags) {
        SentryActivity.init(mActivity, "http://127.0.0.1/minidumps", mServer.dsn(), mServer.feedbackUrl(),
                "release", "stars", "slots", flags);
    }

    private static void saveLuaCrash() {
        // The arrays form parallel groups. File, line and function arrays describe each stack
        // frame, and the key/value pairs are expected back as extras (coins, bet) or as a tag
        // (machine).
        SentryActivity.saveEvent("attempt to call a nil value", "1.0", "lua",
                new String[]{"slots.lua", "reel.lua"}, new String[]{"42", "12a"}, new String[]{"spin", "stop"},
                new String[]{"coins"}, new String[]{"500"}, new String[]{"machine"}, new String[]{"gold"},
                new String[]{"bet"}, new String[]{"10"});
    }

    private static Intent nextStarted() {
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    @Test
    public void savedLuaCrashIsSentAsFatalOnNextStartAndOpensReportForm() throws Exception {
        init(0);
        saveLuaCrash();
        // The saved crash is sent only once Java exception logging starts, as on the game's next
        // launch.
        SentryActivity.StartJavaExceptionsLogging();

        SentryEvent event = mServer.nextEvent(10);
        assertEquals(SentryLevel.FATAL, event.getLevel());
        assertEquals("attempt to call a nil value", event.getMessage().getMessage());
        // Build type and language are joined: "release" with "lua" gives "release.lua", while a
        // Java exception carries plain "release".
        assertEquals("release.lua", event.getTag("build.type"));
        assertEquals("gold", event.getTag("machine"));
        assertEquals("10", event.getExtra("bet"));
        assertEquals("500", event.getExtra("coins"));
        List<SentryStackFrame> frames = event.getExceptions().get(0).getStacktrace().getFrames();
        assertEquals(42, (int) frames.get(0).getLineno());
        // Frame lines are parsed from the strings: "42" gives 42, and a non-number gives 0.
        assertEquals(0, (int) frames.get(1).getLineno()); // "12a"

        Intent form = nextStarted();
        assertEquals(ReportRequest.class.getName(), form.getComponent().getClassName());
        assertEquals(event.getEventId().toString(), form.getStringExtra("event_id"));
        assertEquals(mServer.feedbackUrl(), form.getStringExtra("feedback_url"));
    }

    @Test
    public void doNotAskUserFlagKeepsReportFormClosed() throws Exception {
        init(SentryActivity.FLAG_DO_NOT_ASK_USER);
        saveLuaCrash();
        SentryActivity.StartJavaExceptionsLogging();

        assertEquals(SentryLevel.FATAL, mServer.nextEvent(10).getLevel());
        // The flag keeps the form from starting, while the fatal event is still sent.
        assertNull(nextStarted());
    }

    @Test
    public void updatedUserIdIsOnNextEvent() throws Exception {
        init(0);
        SentryActivity.StartJavaExceptionsLogging();
        SentryActivity.updateUserData("player-7");
        Sentry.captureException(new IllegalStateException("reel stuck"));

        SentryEvent event = mServer.nextEvent(10);
        assertEquals("player-7", event.getUser().getId());
        assertEquals("release", event.getExtra("build.type"));
        // The release joins the names given to init with the version: "stars" and "slots" with 1.0
        // give starsslots-1.0.
        assertEquals("starsslots-1.0", event.getRelease()); // the manifest's version
        assertEquals("1", event.getExtra("app.version_code"));
    }

    /** Runs StartNativeCrashesLogging's minidump thread to its end; the next call starts a new one. */
    private static void runMinidumpThread() throws Exception {
        SentryActivity.StartNativeCrashesLogging();
        // sImpl and its thread are private, so reflection reads them; renaming either field fails
        // the test with NoSuchFieldException.
        Field impl = SentryActivity.class.getDeclaredField("sImpl");
        impl.setAccessible(true);
        Object sImpl = impl.get(null);
        Field thread = sImpl.getClass().getDeclaredField("thread");
        thread.setAccessible(true);
        ((Thread) thread.get(sImpl)).join(10000);
        thread.set(sImpl, null);
    }

    @Test
    public void minidumpThreadAcknowledgesTheEnginesDumpOnly() throws Exception {
        init(0);
        // The engine answers getMinidump with this path, so the thread finds a dump to
        // acknowledge.
        ClawEngine.answer("SentryActivity.getMinidump", "/data/minidumps/1.dmp");
        runMinidumpThread();
        assertEquals(mActivity.getCacheDir().toString(), ClawEngine.calls("SentryActivity.setup").get(0)[0]);
        assertEquals("/data/minidumps/1.dmp", ClawEngine.calls("SentryActivity.notifyMinidumpProcessed").get(0)[0]);

        // Reset clears the answers, so getMinidump returns null and the second thread must ask
        // once and acknowledge nothing.
        ClawEngine.reset();
        runMinidumpThread();
        assertEquals(1, ClawEngine.calls("SentryActivity.getMinidump").size());
        assertTrue(ClawEngine.calls("SentryActivity.notifyMinidumpProcessed").isEmpty());
    }

    @Test
    public void reportRequestPostsCommentsWithEventId() throws Exception {
        Intent intent = new Intent(mActivity, ReportRequest.class)
                .putExtra("event_id", "0123abcd").putExtra("dsn", mServer.dsn())
                .putExtra("feedback_url", mServer.feedbackUrl());
        ReportRequest form = Robolectric.buildActivity(ReportRequest.class, intent).setup().get();
        ((EditText) form.findViewById(R.id.report_comments)).setText("spun the reels & it froze");
        // The comment text, "&" included, must reach the server unchanged, and sending finishes
        // the form.
        form.findViewById(R.id.report_send).performClick();

        Map<String, String> feedback = mServer.nextFeedback(10);
        assertEquals("0123abcd", feedback.get("event_id"));
        assertEquals("spun the reels & it froze", feedback.get("comments"));
        assertTrue(form.isFinishing());
    }
}
