/*
 * Receives Firebase Cloud Messaging messages and passes on only those whose data payload has
 * origin set to helpshift, to HelpshiftBridge.handlePush; all others are logged or ignored.
 */
package com.midara.helpshift;

import android.app.Application;
import android.content.Context;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class HelpshiftFcmListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        handleMessageReceived(remoteMessage, getApplication(), getApplication());
    }

    /**
     * Static, so other receivers can route a message here with their own context; a message with
     * null or empty data, or with another origin or none, is dropped.
     */
    public static void handleMessageReceived(RemoteMessage remoteMessage, Context context, Application application) {
        HelpshiftBridge.Log("HelpshiftGcmListenerService onMessageReceived ");

        Map<String, String> data = remoteMessage.getData();
        if (data != null && data.size() > 0) {
            HelpshiftBridge.Log("HelpshiftGc Message data payload: " + data );
            String origin = data.get("origin");
            if (origin != null && origin.equals("helpshift")) {
                HelpshiftBridge.handlePush(context, data, application);
            }
        }

    }

}
