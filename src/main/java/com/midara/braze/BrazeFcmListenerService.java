/*
 * Passes FCM messages on to Braze's handler, but only those with a non-empty data map and a
 * non-null context. The static method lets other messaging services reuse the same check.
 */
package com.midara.braze;

import android.content.Context;

import com.braze.push.BrazeFirebaseMessagingService;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class BrazeFcmListenerService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        handleMessageReceived(remoteMessage, this);
    }
    
    public static void handleMessageReceived(RemoteMessage remoteMessage, Context ctx) {
        Map<String, String> data = remoteMessage.getData();
        // Messages whose data map is null or empty are dropped here and never reach Braze.
        if (data != null  && data.size() > 0 && ctx != null) {
            BrazeFirebaseMessagingService.handleBrazeRemoteMessage(ctx, remoteMessage);
        }
    }
}
