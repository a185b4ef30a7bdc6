// Stand-in for Braze's SDK: the handling of a Braze push (an FCM message whose data has "_ab"). The
// app's notification factory (else the standard content) makes the notification from the push,
// and what it returns is posted.
package com.braze.push;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import com.appboy.models.push.BrazeNotificationPayload;
import com.braze.Braze;
import com.braze.IBrazeNotificationFactory;
import com.braze.configuration.BrazeConfigurationProvider;
import com.google.firebase.messaging.RemoteMessage;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Iterator;
import java.util.Map;

public class BrazeFirebaseMessagingService {
    /** False when the message is not a Braze push. */
    public static boolean handleBrazeRemoteMessage(Context context, RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        if (!data.containsKey("_ab"))
            return false;
        Bundle notificationExtras = new Bundle();
        for (Map.Entry<String, String> e : data.entrySet())
            notificationExtras.putString(e.getKey(), e.getValue());
        Bundle brazeExtras = new Bundle();
        try {
            JSONObject extra = new JSONObject(data.containsKey("extra") ? data.get("extra") : "{}");
            for (Iterator<String> keys = extra.keys(); keys.hasNext(); ) {
                String key = keys.next();
                brazeExtras.putString(key, extra.getString(key));
            }
        } catch (JSONException e) {
            Log.w("Braze", "push extras are not JSON: " + data.get("extra"));
        }
        BrazeConfigurationProvider provider = Braze.getInstance(context).getConfigurationProvider();
        IBrazeNotificationFactory factory = Braze.getCustomBrazeNotificationFactory();
        Notification notification = factory != null
                ? factory.createNotification(new BrazeNotificationPayload(context, provider, notificationExtras, brazeExtras))
                : BrazeNotificationFactory.getInstance().populateNotificationBuilder(provider, context, notificationExtras, brazeExtras).build();
        if (notification != null)
            NotificationManagerCompat.from(context).notify(data.hashCode(), notification);
        return true;
    }
}
