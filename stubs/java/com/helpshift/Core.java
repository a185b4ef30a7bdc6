// Stand-in for the support SDK (Helpshift): its install, user, device token and pushes. Nothing is
// sent: what would go to the server is kept and logged. install refuses an empty api key, domain or
// app id. A campaign push ("hsp.cid" its id) is posted as a notification tagged with that id (id 1)
// and becomes an unread inbox message; tapping the notification tells the inbox's push delegate.
// Any other push is a support message (Support's unread count).
package com.helpshift;

import android.app.Application;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.core.content.ContextCompat;

import com.helpshift.campaigns.Inbox;
import com.helpshift.campaigns.util.CampaignsNotification;
import com.helpshift.exceptions.InstallException;
import com.helpshift.support.Support;

import java.util.Map;

/**
 * Keeps the install credentials, config, user and device token in static fields that every call
 * shares. install must run before a campaign push reaches handlePush, which reads the install
 * config for its icons. The tap receiver is registered once per Application object, so repeating
 * install with the same one adds no second receiver. Campaign notifications all use id 1, so only
 * their campaign tag keeps them apart.
 */
public class Core {
    private static final String TAG = "Helpshift";
    private static final String TAPPED = "com.helpshift.CAMPAIGN_PUSH_TAPPED";
    private static All sProvider;
    private static Application sApp;
    private static InstallConfig sConfig;
    private static String sApiKey, sDomain, sAppId, sDeviceToken;
    private static HelpshiftUser sUser;

    public static void init(All provider) {
        sProvider = provider;
    }

    public static void install(Application app, String apiKey, String domain, String appId, InstallConfig config)
            throws InstallException {
        if (TextUtils.isEmpty(apiKey) || TextUtils.isEmpty(domain) || TextUtils.isEmpty(appId))
            throw new InstallException("install needs an api key, a domain and an app id");
        sApiKey = apiKey;
        sDomain = domain;
        sAppId = appId;
        sConfig = config;
        Log.i(TAG, "installed app " + appId + " at " + domain);
        if (sApp != app)
            ContextCompat.registerReceiver(app, new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    Inbox.getInstance().pushTapped(intent.getStringExtra("id"));
                }
            }, new IntentFilter(TAPPED), ContextCompat.RECEIVER_NOT_EXPORTED);
        sApp = app;
    }

    public static void login(HelpshiftUser user) {
        sUser = user;
        Log.i(TAG, "login " + user.mId + " (" + user.mName + ")");
    }

    public static void logout() {
        Log.i(TAG, "logout " + (sUser == null ? null : sUser.mId));
        sUser = null;
    }

    public static void registerDeviceToken(Context context, String token) {
        sDeviceToken = token;
        Log.i(TAG, "registerDeviceToken " + token);
    }

    public static void handlePush(Context context, Map<String, String> data) {
        String id = data.get(CampaignsNotification.ID);
        if (id == null) {
            Support.pushReceived();
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= 26)
            manager.createNotificationChannel(new NotificationChannel(TAG, "Messages", NotificationManager.IMPORTANCE_DEFAULT));
        Intent tap = new Intent(TAPPED).setPackage(context.getPackageName()).putExtra("id", id);
        String title = data.get("title");
        NotificationCompat.Builder n = new NotificationCompat.Builder(context, TAG)
                .setSmallIcon(sConfig.mNotificationIcon != 0 ? sConfig.mNotificationIcon : context.getApplicationInfo().icon)
                .setContentTitle(title != null ? title : context.getApplicationInfo().loadLabel(context.getPackageManager()))
                .setContentText(data.get("message"))
                .setAutoCancel(true)
                .setContentIntent(PendingIntent.getBroadcast(context, id.hashCode(), tap,
                        PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
        if (sConfig.mLargeNotificationIcon != 0)
            n.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), sConfig.mLargeNotificationIcon));
        manager.notify(id, 1, n.build());
        Log.i(TAG, "campaign push " + id + " posted");
        Inbox.getInstance().messageAdded(id);
    }
}
