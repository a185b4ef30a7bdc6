/*
 * Tests drive RewardedAd through load, show, click, close and failed loads, and check what it
 * reports to ClawEngine by call name and argument list. The ad's callbacks come back through the
 * main thread, so await pumps the main looper until enough calls of a name are recorded before the
 * test asserts on them. shown finds the ad's on-screen controls by their text, and the tests click
 * them as a player would. The shared AppLovin.sRewardedAdPlaying flag is checked around show and
 * close.
 */
package com.midara.applovin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.Claw.Android.ClawActivity;
import com.Claw.Android.ClawActivityCommon;
import com.Claw.Android.ClawEngine;
import com.midara.MainLooper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RewardedAdTest {

    @Before
    public void start() {
        // The activity is built before the engine reset, so calls made during setup are cleared
        // and each test's counts start from zero.
        Robolectric.buildActivity(ClawActivity.class).setup();
        ClawEngine.reset();
    }

    /** Runs the main looper until the engine has seen count calls of name (5 s at most). */
    private static List<Object[]> await(String name, int count) {
        MainLooper.runUntil(() -> ClawEngine.calls(name).size() >= count);
        // One more idle after the wait runs anything posted together with the last awaited call,
        // such as the flag change on close, before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
        return ClawEngine.calls(name);
    }

    /** The view over the game that shows text. */
    private static View shown(String text) {
        ArrayList<View> found = new ArrayList<>();
        ClawActivityCommon.mActivity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        // Takes the first view whose text matches; with no match, get(0) throws
        // IndexOutOfBoundsException and the test fails there.
        return found.get(0);
    }

    @Test
    public void loadThenShowReportsEveryStepOnceAndTheAdIsUsedAfter() throws Exception {
        RewardedAd ad = new RewardedAd("unit-a");
        ad.setPlacement("bonus");
        ad.load();
        assertArrayEquals(new Object[]{0, "unit-a", "stand-in"}, await("AppLovin.onAdLoaded", 1).get(0));
        assertTrue(ad.isReady());

        // show answers synchronously, and the playing flag is already set before any callback
        // arrives.
        assertTrue(ad.show());
        assertTrue(AppLovin.sRewardedAdPlaying);
        await("AppLovin.onAdVideoStarted", 1);
        // A click on the ad reports onAdClicked at once, without pumping the looper, and the video
        // is not yet counted as completed.
        shown("Ad").performClick();
        assertArrayEquals(new Object[]{0, "unit-a", "stand-in"}, ClawEngine.calls("AppLovin.onAdClicked").get(0));
        assertEquals(0, ClawEngine.calls("AppLovin.onAdVideoCompleted").size());
        // Closing the ad is what brings onAdClosed, and the completed and rewarded calls are
        // checked only afterwards.
        shown("Close").performClick();
        assertEquals(1, await("AppLovin.onAdClosed", 1).size());
        assertFalse(AppLovin.sRewardedAdPlaying);
        assertArrayEquals(new Object[]{0, "unit-a", "stand-in"}, ClawEngine.calls("AppLovin.onAdDisplayed").get(0));
        assertEquals(1, ClawEngine.calls("AppLovin.onAdVideoStarted").size());
        assertEquals(1, ClawEngine.calls("AppLovin.onAdVideoCompleted").size());
        assertArrayEquals(new Object[]{"unit-a", "stand-in", "reward", 1},
                ClawEngine.calls("AppLovin.onAdVideoUserRewarded").get(0));

        // A second show on the same ad answers false, and the idle proves no display-failed call
        // or second onAdDisplayed is posted later.
        assertFalse(ad.show());
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, ClawEngine.calls("AppLovin.onAdDisplayFailed").size());
        assertEquals(1, ClawEngine.calls("AppLovin.onAdDisplayed").size());
        assertFalse(AppLovin.sRewardedAdPlaying);
    }

    @Test
    public void aFailedLoadGoesBackToCreatedSoALaterLoadRetries() throws Exception {
        // An empty unit id makes the load fail, and the failure is reported with code -1.
        RewardedAd ad = new RewardedAd("");
        ad.load();
        assertArrayEquals(new Object[]{0, "", -1}, await("AppLovin.onAdFailedToLoad", 1).get(0));
        assertFalse(ad.isLoading());
        assertFalse(ad.isReady());

        // The second load starts a new attempt, so a second onAdFailedToLoad must arrive.
        ad.load();
        assertEquals(2, await("AppLovin.onAdFailedToLoad", 2).size());
    }

    @Test
    public void twoLoadsInARowStartOneLoad() throws Exception {
        RewardedAd ad = new RewardedAd("unit-b");
        // The second load, while the first is still in progress, starts nothing new: isLoading
        // stays true and only one onAdLoaded arrives.
        ad.load();
        ad.load();
        assertTrue(ad.isLoading());
        assertEquals(1, await("AppLovin.onAdLoaded", 1).size());
    }
}
