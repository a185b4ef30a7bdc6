/*
 * Reads the charger state and the charge fraction from the last ACTION_BATTERY_CHANGED broadcast.
 * Registering a null receiver returns that sticky intent without keeping a registration. Both
 * methods need ClawActivityCommon.mActivity and fall back to a fixed result when it or the intent
 * is null.
 */
package com.midara.battery;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;

import com.Claw.Android.ClawActivityCommon;

class AndroidBattery {

    /**
     * Used both as the default for missing extras and as the error result of queryBatteryCharge.
     */
    private static final int INVALID_CODE = -1;

    public static boolean queryDevicePlugged() {
        if(ClawActivityCommon.mActivity == null)
            return false;
        
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = ClawActivityCommon.mActivity.registerReceiver(null, intentFilter);
        if(batteryStatus == null)
            return false;

        int chargePlug = batteryStatus.getIntExtra(BatteryManager.EXTRA_PLUGGED, INVALID_CODE);
        // EXTRA_PLUGGED is 0 when running on battery; any other value counts as plugged.
        return chargePlug != 0;
    }

    public static float queryBatteryCharge() {
        if(ClawActivityCommon.mActivity == null)
            return INVALID_CODE;
        
        IntentFilter intentFilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        Intent batteryStatus = ClawActivityCommon.mActivity.registerReceiver(null, intentFilter);
        if(batteryStatus == null)
            return INVALID_CODE;

        int batteryScale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, INVALID_CODE);
        int batteryLevel = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, INVALID_CODE);

        // The float cast avoids integer division. For example, level 45 over scale 100 gives 0.45,
        // where int division would give 0.
        return (float)batteryLevel / batteryScale;
    }
}
