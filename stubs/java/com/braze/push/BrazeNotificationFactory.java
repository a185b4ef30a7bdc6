// Stand-in for Braze's SDK: the standard content of a Braze push notification — title "t", text
// "a", the configured small icon, the default channel, and a tap that starts the app with the
// push's extras.
package com.braze.push;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.braze.configuration.BrazeConfig;
import com.braze.configuration.BrazeConfigurationProvider;
import com.braze.push.support.HtmlUtils;

public class BrazeNotificationFactory {
    private static final String CHANNEL_ID = "braze_default";
    private static final BrazeNotificationFactory sInstance = new BrazeNotificationFactory();

    public static BrazeNotificationFactory getInstance() {
        return sInstance;
    }

    public NotificationCompat.Builder populateNotificationBuilder(BrazeConfigurationProvider provider, Context context, Bundle notificationExtras, Bundle brazeExtras) {
        BrazeConfig config = provider.config;
        NotificationManagerCompat.from(context).createNotificationChannel(
                new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
                        .setName(config.defaultNotificationChannelName != null ? config.defaultNotificationChannelName : CHANNEL_ID)
                        .setDescription(config.defaultNotificationChannelDescription).build());
        int icon = context.getResources().getIdentifier(String.valueOf(config.smallNotificationIcon), "drawable", context.getPackageName());
        CharSequence text = HtmlUtils.getHtmlSpannedTextIfEnabled(provider, notificationExtras.getString("a"));
        // Sets only the title, the text, the small icon and the tap; Braze's factory also applies
        // the configured large icon, a pushed image and action buttons, none of which this stub
        // reads.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(icon != 0 ? icon : context.getApplicationInfo().icon)
                .setContentTitle(HtmlUtils.getHtmlSpannedTextIfEnabled(provider, notificationExtras.getString("t")))
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(text))
                .setAutoCancel(true);
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        if (launch != null) {
            launch.putExtras(notificationExtras).putExtras(brazeExtras);
            builder.setContentIntent(PendingIntent.getActivity(context, notificationExtras.hashCode(), launch,
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        }
        return builder;
    }
}
