package com.midara.braze;

import android.content.Context;
import android.util.Log;

import com.braze.Braze;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;

/**
 * Service class for FCM registration
 */

public class BrazeInstanceIdService extends FirebaseInstanceIdService {

    @Override
    public void onTokenRefresh() {
        super.onTokenRefresh();

        Context ctx = this.getApplicationContext();
        if(ctx == null) {
            return;
        }

        handleTokenRefresh(ctx);
    }

    /**
     * getToken blocks, so it runs on a background thread. A failed registration is logged. It uses
     * BrazeBridge.sBrazeSenderID, which must already be set.
     */
    public static void handleTokenRefresh(final Context ctx) {
        new Thread(new Runnable() { 
            @Override
            public void run() {  
                try {
                    String token = FirebaseInstanceId.getInstance().getToken(BrazeBridge.sBrazeSenderID, "FCM");
                    Braze.getInstance(ctx).registerAppboyPushMessages(token);
                } catch (Exception e) {
                    Log.e(BrazeBridge.TAG, "handleTokenRefresh: couldn't register for push", e);
                }
                    
            }  
        }).start();
    }

}
