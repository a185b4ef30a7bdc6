// Stand-in for Firebase's FirebaseInstanceIdService, which no served Firebase has any more: the
// service whose onTokenRefresh the app overrides. FirebaseInstanceId starts it when it issues a
// token, and each start is one onTokenRefresh.
package com.google.firebase.iid;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseInstanceIdService extends Service {
    public void onTokenRefresh() {
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        onTokenRefresh();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
