/*
 * Process-wide startup that runs before any activity. It creates the Branch auto instance and then
 * initializes Helpshift and Braze with keys read from the ClawApp native library. The static block
 * loads that library when the class loads, so the native getters work inside onCreate.
 */
package com.midara.casino;

import android.app.Application;
import android.util.Log;

import com.midara.braze.BrazeBridge;
import com.midara.deeplink.Consts;
import com.midara.helpshift.HelpshiftBridge;

import io.branch.referral.Branch;

public class MidaraApplication extends Application {

    private static String sTag = "MidaraApplicationClass"; // Tag for logger
    /**
     * Consts.DEBUG is false, so the Branch logging block below never runs unless that constant
     * changes.
     */
    private static boolean sDebug = Consts.DEBUG; // Debug variable to Enable/Disable logger

    @Override
    public void onCreate() {
        super.onCreate();
        if (sDebug) {
            Log.d(sTag, "onCreate");
            // Branch logging for debugging
            Branch.enableLogging();
        }

        // Branch object initialization
        Branch.getAutoInstance(this);

        // The application must be handed over before initialize, which takes only the keys.
        HelpshiftBridge.setAppToInit(this);
        HelpshiftBridge.initialize(getHelpshiftApiKey(), getHelpshiftDomain(), getHelpshiftAppId());


        BrazeBridge.init(this, getBrazeApiKey(), getBrazeApiEndpoint());
    }

    private static native String getBrazeApiKey();
    private static native String getBrazeApiEndpoint();
    private static native String getHelpshiftApiKey();
    private static native String getHelpshiftDomain();
    private static native String getHelpshiftAppId();

    static {
        System.loadLibrary("ClawApp");
    }
}
