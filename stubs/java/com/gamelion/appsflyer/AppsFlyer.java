// Stand-in for the maker's wrapper of the AppsFlyer attribution service: reportLaunch logs the
// launch report it would send.
package com.gamelion.appsflyer;

import android.app.Activity;
import android.util.Log;

public class AppsFlyer {
    public static void reportLaunch(Activity activity, String key, String senderId) {
        Log.i("AppsFlyer", "would report the launch of " + activity.getPackageName() + " (dev key " + key
                + ", sender id " + senderId + ")");
    }
}
