/*
 * Routes each Firebase push data message to exactly one handler. A message with an "hg" key goes
 * to the Midara handler; otherwise an origin of "helpshift" goes to Helpshift, and everything else
 * goes to Braze. Messages with an empty data payload are dropped.
 */
package com.midara.casino;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.midara.braze.BrazeFcmListenerService;
import com.midara.helpshift.HelpshiftFcmListenerService;
import com.midara.pushNotification.MidaraFcmListenerService;

import java.util.Map;

public class MasterFcmListenerService extends FirebaseMessagingService {
    @Override
    public void onMessageReceived(RemoteMessage message) {

        if(message.getData().size() > 0) {
            Map<String, String> data = message.getData();

            String origin = data.get("origin");

            // "hg" is checked first, so a message with both "hg" and origin "helpshift" goes to
            // the Midara handler.
            if(data.get("hg") != null) {
                MidaraFcmListenerService.OnMessageReceived(message, getApplicationContext());
            }
            else if(origin != null && origin.equals("helpshift")) {
                HelpshiftFcmListenerService.handleMessageReceived(message, getApplicationContext(), getApplication());
            }
            else {
                BrazeFcmListenerService.handleMessageReceived(message, getApplicationContext());
            }
        }
    }
}
