/*
 * Fetches the device's Firebase Cloud Messaging token, keeps it in default shared preferences
 * under hsFcmToken and registers it with Helpshift Core. handleTokenRefresh runs the fetch in an
 * AsyncTask started on the UI thread of ClawActivityCommon.mActivity. It records the outcome in
 * the helpshiftSentTokenToServer flag and then sends a local helpshiftRegistrationComplete
 * broadcast. Nothing runs while that activity is null.
 */
package com.midara.helpshift;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Claw.Android.ClawActivityCommon;
import com.google.firebase.iid.FirebaseInstanceId;
import com.helpshift.Core;

public class HelpshiftPushTokenManager {

    private static void sendFCMTokenToHelpshift(Context _context, String token) {
        Core.registerDeviceToken(_context, token);
    }

    // save FCM token to local storage
    public static void saveToken(Context _context, String token) {
        SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(_context);
        // apply updates the in-memory preferences at once and writes to disk later, so a following
        // getFcmToken already sees the new token.
        preferences.edit().putString("hsFcmToken", token).apply();
    }

    // get FCM token from local storage
    public static String getFcmToken(Context _context) {
        SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(_context);
        // Returns null until a token has been saved.
        return preferences.getString("hsFcmToken", null);
    }

    public static void handleTokenRefresh() {
        if(ClawActivityCommon.mActivity == null)
        {
            return ;
        }

        // AsyncTask must be executed from the UI thread, so the task is created and started on the
        // activity's main thread.
        ClawActivityCommon.mActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                new AsyncTask<Void, Void, String>() {
                    @Override
                    protected String doInBackground(Void... params) {
                        // The activity can be cleared between scheduling and the background run;
                        // in that case the task ends without saving, registering or broadcasting.
                        if(ClawActivityCommon.mActivity == null)
                        {
                            return "";
                        }

                        SharedPreferences preferences =  PreferenceManager.getDefaultSharedPreferences(ClawActivityCommon.mActivity.getApplicationContext());
                        // The getToken calls block, which is why they run in doInBackground and
                        // not on the UI thread.
                        try {
                            // Fall back to requesting a token for the Helpshift sender ID.
                            String token = FirebaseInstanceId.getInstance().getToken();
                            if (token == null)
                                token = FirebaseInstanceId.getInstance().getToken(HelpshiftBridge.sHelpshiftSenderID, "FCM");

                            if (token != null && !token.isEmpty()) {
                                HelpshiftBridge.Log("Helpshift FCM Registration Token Complete: " + token );
                                saveToken(ClawActivityCommon.mActivity.getApplicationContext(), token);
                                sendFCMTokenToHelpshift(ClawActivityCommon.mActivity.getApplicationContext(), token);
                                // The flag is true only after a non-empty token has been saved and
                                // handed to Helpshift; a null or empty token and any exception
                                // store false.
                                preferences.edit().putBoolean("helpshiftSentTokenToServer", true).apply();
                            } else {
                                preferences.edit().putBoolean("helpshiftSentTokenToServer", false).apply();
                            }
                        } catch (Exception e) {
                            preferences.edit().putBoolean("helpshiftSentTokenToServer", false).apply();
                            e.printStackTrace();
                        }
                        // Notify that registration has completed.
                        Intent registrationComplete = new Intent("helpshiftRegistrationComplete");
                        // Sent after success and failure alike, so listeners must read
                        // helpshiftSentTokenToServer to learn the outcome.
                        LocalBroadcastManager.getInstance(ClawActivityCommon.mActivity).sendBroadcast(registrationComplete);
                        return "";
                    }

                    @Override
                    protected void onPostExecute(String result) {
                    }
                }.execute(null, null, null);
            }
        });
    }

}
