package com.midara.pushNotification;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import androidx.core.app.NotificationChannelCompat;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import com.Claw.Android.ClawActivityCommon;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.midara.push.StorageUtils;
import com.midara.push.Utils;

import java.io.InputStream;
import java.net.URL;
import java.util.Map;

/**
 * The game's own FCM messages, those whose data has "hg". Data keys: "title" (else the app's
 * name), "message", "image" (a URL), "silent" ("true"), the tracking id and reward token
 * (StorageUtils), "hgNotificationGroupId", "hgCampaignId", "hgCampaignName".
 */
public class MidaraFcmListenerService extends FirebaseMessagingService
{
	private static final String TAG = "MidaraFcmListenerService";
	private static final String CHANNEL_ID = "com.midara.notifications.default";

	@Override
	public void onMessageReceived(RemoteMessage message)
	{
		OnMessageReceived(message, getApplicationContext());
	}

	/**
	 * While the game is in the background the message is shown as a notification; a silent one, or
	 * any while the game is in the foreground, goes to the running game. Runs off the main thread.
	 */
	public static void OnMessageReceived(RemoteMessage message, Context context)
	{
		Map<String, String> data = message.getData();
		Utils.log(TAG, "OnMessageReceived(): " + data);
		Bundle extras = Utils.mapToBundle(data);
		if (NotificationBridge.sIsActivityInForegorund || "true".equals(data.get("silent")))
		{
			if (ClawActivityCommon.mActivity == null)
				Utils.log(TAG, "OnMessageReceived(): no game running, silent message dropped");
			else
				NotificationBridge.sendSilentNotification(data.get(StorageUtils.TRACKING_ID), data.get(StorageUtils.REWARD_TOKEN), extras);
			return;
		}
		showNotification(context, data, extras);
	}

	/**
	 * The tap opens the app's launch activity with the message's data as extras, for
	 * NotificationBridge to read.
	 */
	private static void showNotification(Context context, Map<String, String> data, Bundle extras)
	{
		int id = Utils.getNextPendingIntentId(context);
		Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		intent.putExtras(extras);
		intent.putExtra("hgNotificationId", String.valueOf(id));
		intent.putExtra("hgNotificationJsonData", extras);

		String title = data.get("title") != null ? data.get("title") : Utils.getApplicationName(context);
		String message = data.get("message");
		Bitmap image = data.get("image") == null ? null : downloadImage(data.get("image"));
		String layoutPrefix = image == null ? StorageUtils.getLocalLayoutPrefix(context) : StorageUtils.getDownloadedLayoutPrefix(context);

		NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
				.setSmallIcon(context.getResources().getIdentifier("sb_ico", "drawable", context.getPackageName()))
				.setLargeIcon(Utils.getPackageIcon(context))
				.setContentTitle(title)
				.setContentText(message)
				.setCustomContentView(Utils.createRemoteView(context, layoutPrefix, title, message, image))
				.setContentIntent(PendingIntent.getActivity(context, id, intent,
						PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.setAutoCancel(true);
		// From Android 8 on the channel's sound and vibration apply: a channel keeps those it was
		// first created with.
		NotificationChannelCompat.Builder channel = new NotificationChannelCompat.Builder(CHANNEL_ID, NotificationManagerCompat.IMPORTANCE_DEFAULT)
				.setName("Default Notifications");
		String sound = StorageUtils.getSoundPath(context);
		if (sound != null)
		{
			Uri uri = Uri.parse("android.resource://" + context.getPackageName() + "/" + sound);
			builder.setSound(uri);
			channel.setSound(uri, Notification.AUDIO_ATTRIBUTES_DEFAULT);
		}
		if (StorageUtils.getVibrationSettings(context))
		{
			long[] pattern = {0, 300, 200, 300};
			builder.setVibrate(pattern);
			channel.setVibrationEnabled(true).setVibrationPattern(pattern);
		}

		NotificationManagerCompat manager = NotificationManagerCompat.from(context);
		manager.createNotificationChannel(channel.build());
		manager.notify(String.valueOf(id), 0, builder.build());
	}

	/** null when it can't be had: the notification then shows without it. */
	private static Bitmap downloadImage(String url)
	{
		try (InputStream in = new URL(url).openStream())
		{
			return BitmapFactory.decodeStream(in);
		}
		catch (Exception e)
		{
			Utils.log(TAG, "downloadImage(): " + e);
			return null;
		}
	}
}
