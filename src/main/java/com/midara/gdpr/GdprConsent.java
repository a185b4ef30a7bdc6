package com.midara.gdpr;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

/**
 * The player's GDPR consent, kept in the default SharedPreferences. The engine calls set when the
 * player answers; until then isSet is false and get answers false.
 */
public class GdprConsent {

    private static final String KEY = "gdprConsent";

    public static boolean isSet(Context context) {
        return prefs(context).contains(KEY);
    }

    public static boolean get(Context context) {
        return prefs(context).getBoolean(KEY, false);
    }

    public static void set(Context context, boolean consent) {
        prefs(context).edit().putBoolean(KEY, consent).apply();
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
    }
}
