// Stand-in for Firebase's FirebaseInstanceId, which no served Firebase has any more: it issues one
// token per install and sender and keeps it in the app's preferences. A new token is announced as
// Instance ID does: the app's services for INSTANCE_ID_EVENT are started.
package com.google.firebase.iid;

import android.app.ActivityThread;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.util.Log;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId sInstance = new FirebaseInstanceId();

    public static FirebaseInstanceId getInstance() {
        return sInstance;
    }

    // Like Firebase, it needs no context from its callers: the app's own is the process's.
    private static SharedPreferences prefs() {
        return ActivityThread.currentApplication().getSharedPreferences("firebase-iid", Context.MODE_PRIVATE);
    }

    /** The token issued last, or null before any. */
    public String getToken() {
        return prefs().getString("token", null);
    }

    /** The install's token for senderId: issued on the first call, the same one after. */
    public synchronized String getToken(String senderId, String scope) {
        String token = prefs().getString("token." + senderId, null);
        boolean issued = token == null;
        if (issued) {
            token = UUID.randomUUID().toString();
            Log.i("FirebaseInstanceId", "issued a " + scope + " token for sender " + senderId);
        }
        prefs().edit().putString("token." + senderId, token).putString("token", token).apply();
        if (issued)
            announce();
        return token;
    }

    /** Starts each of the app's services that handle INSTANCE_ID_EVENT, as the manifest names them. */
    private static void announce() {
        Application app = ActivityThread.currentApplication();
        Intent event = new Intent("com.google.firebase.INSTANCE_ID_EVENT").setPackage(app.getPackageName());
        for (ResolveInfo service : app.getPackageManager().queryIntentServices(event, 0))
            app.startService(new Intent(event).setClassName(app, service.serviceInfo.name));
    }
}
