/*
 * Receives the broadcasts that DeepLink.sendBroadcasts sends for queued deep-link intents. It
 * joins the intent's URI with its branch_data extra, passes the string to native code, and then
 * strips the extras from the activity's current intent so the same Branch data is not handled
 * twice.
 */
package com.midara.deeplink;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.Claw.Android.ClawActivityCommon;
import com.midara.IntentUtils;

public class DeepLinkReceiver extends BroadcastReceiver {
    final static String TAG = "BranchIoDeepLinkReceiver";
    final static boolean DEBUG = false;

    private static native void nativeBroadcastDeeplink(String params);


    @Override
    public void onReceive(Context context, Intent intent) {
        // Branch data
        String keyBranchData =  ClawActivityCommon.mActivity.getApplicationContext().getPackageName() + ".branch_data";
        Uri uri = intent.getData();
        // sendBroadcasts always sets data before sending, so the URI is present for broadcasts
        // from DeepLink.
        String params = uri.toString();

        params += "?" + "branch_data:" + IntentUtils.getStringExtra(intent, keyBranchData);


        nativeBroadcastDeeplink(params);

        // This clears every extra on the activity's intent, including the "user" and "password"
        // extras that getImpersonateCredentials reads.
        ClawActivityCommon.mActivity.getIntent().replaceExtras((Bundle)null);

    }
}
