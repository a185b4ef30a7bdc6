package com.midara.push;

import android.app.NotificationManager;
import android.content.Context;

import com.Claw.Android.ClawActivityCommon;

/**
 * Removes shown notifications through the app's notification manager.
 */
public class NotificationUtils
{
	public static void cancel(String tag, int id)
	{
		NotificationManager manager = (NotificationManager) ClawActivityCommon.mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
		manager.cancel(tag, id);
	}

	/** An "hg" notification is posted with its id ("hgNotificationId") as the tag. */
	public static void cancel(String id)
	{
		cancel(id, 0);
	}
}
