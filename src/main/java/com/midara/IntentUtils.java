package com.midara;

import android.content.Intent;
import android.util.Log;

/**
 * Reads extras of intents that may come from other apps or notifications. An extra that can't be
 * read, because the intent is null or its extras fail to unparcel, gives null or the default.
 */
public class IntentUtils {

    private static final String TAG = "IntentUtils";

    public static String getStringExtra(Intent intent, String key) {
        if (intent == null)
            return null;
        try {
            return intent.getStringExtra(key);
        } catch (RuntimeException e) {
            Log.w(TAG, "can't read extra " + key, e);
            return null;
        }
    }

    public static boolean getBooleanExtra(Intent intent, String key, boolean defaultValue) {
        if (intent == null)
            return defaultValue;
        try {
            return intent.getBooleanExtra(key, defaultValue);
        } catch (RuntimeException e) {
            Log.w(TAG, "can't read extra " + key, e);
            return defaultValue;
        }
    }
}
