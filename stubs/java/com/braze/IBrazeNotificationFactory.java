// Stand-in for Braze's SDK: the app's factory of the notification a Braze push shows (null: none).
package com.braze;

import android.app.Notification;
import android.content.Context;
import android.os.Bundle;

import com.appboy.configuration.AppboyConfigurationProvider;
import com.appboy.models.push.BrazeNotificationPayload;

public interface IBrazeNotificationFactory {
    Notification createNotification(BrazeNotificationPayload payload);

    /** The older form; Braze calls only the payload one. */
    @Deprecated
    Notification createNotification(AppboyConfigurationProvider provider, Context context, Bundle notificationExtras, Bundle appboyExtras);
}
