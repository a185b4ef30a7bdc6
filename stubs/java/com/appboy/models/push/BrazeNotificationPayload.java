// Stand-in for Braze's SDK (the com.appboy API): what a notification factory gets of a Braze push —
// its data as the notification extras and its "extra" JSON as the Braze extras.
package com.appboy.models.push;

import android.content.Context;
import android.os.Bundle;

import com.braze.configuration.BrazeConfigurationProvider;

public class BrazeNotificationPayload {
    private final Context mContext;
    private final BrazeConfigurationProvider mProvider;
    private final Bundle mNotificationExtras, mAppboyExtras;

    public BrazeNotificationPayload(Context context, BrazeConfigurationProvider provider, Bundle notificationExtras, Bundle appboyExtras) {
        mContext = context;
        mProvider = provider;
        mNotificationExtras = notificationExtras;
        mAppboyExtras = appboyExtras;
    }

    public Context getContext() { return mContext; }
    public BrazeConfigurationProvider getConfigurationProvider() { return mProvider; }
    public Bundle getNotificationExtras() { return mNotificationExtras; }
    public Bundle getAppboyExtras() { return mAppboyExtras; }
}
