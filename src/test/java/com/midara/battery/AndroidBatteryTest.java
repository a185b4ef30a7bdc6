/*
 * Tests that AndroidBattery's static queries read the sticky ACTION_BATTERY_CHANGED broadcast
 * through the running ClawActivity. Plug state comes from EXTRA_PLUGGED, and charge is level
 * divided by scale. With no broadcast or no activity, the queries answer unplugged and -1.
 */
package com.midara.battery;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.BatteryManager;

import com.Claw.Android.ClawActivity;
import com.Claw.Android.ClawActivityCommon;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AndroidBatteryTest {

    private static ClawActivity startActivity() {
        return Robolectric.buildActivity(ClawActivity.class).setup().get();
    }

    /**
     * Each sticky broadcast replaces the one before, so queries see only the latest status.
     */
    private static void sendBatteryStatus(ClawActivity activity, int plugged) {
        Intent status = new Intent(Intent.ACTION_BATTERY_CHANGED);
        status.putExtra(BatteryManager.EXTRA_PLUGGED, plugged);
        status.putExtra(BatteryManager.EXTRA_LEVEL, 45);
        status.putExtra(BatteryManager.EXTRA_SCALE, 100);
        activity.sendStickyBroadcast(status);
    }

    @Test
    public void readsPlugAndChargeFromTheStickyBatteryBroadcast() {
        ClawActivity activity = startActivity();
        sendBatteryStatus(activity, BatteryManager.BATTERY_PLUGGED_AC);

        assertTrue(AndroidBattery.queryDevicePlugged());
        // Level 45 of scale 100 gives 45 / 100 = 0.45.
        assertEquals(0.45f, AndroidBattery.queryBatteryCharge(), 0.0001f);

        // A plugged value of 0 means no power source, so the same query now answers false.
        sendBatteryStatus(activity, 0);
        assertFalse(AndroidBattery.queryDevicePlugged());
    }

    @Test
    public void withoutStatusOrActivityAnswersUnpluggedAndInvalid() {
        // No battery broadcast has been sent yet, so there is nothing to read.
        startActivity();
        assertFalse(AndroidBattery.queryDevicePlugged());
        assertEquals(-1f, AndroidBattery.queryBatteryCharge(), 0f);

        // Clearing the shared activity field makes both queries take their no-activity path.
        ClawActivityCommon.mActivity = null;
        assertFalse(AndroidBattery.queryDevicePlugged());
        assertEquals(-1f, AndroidBattery.queryBatteryCharge(), 0f);
    }
}
