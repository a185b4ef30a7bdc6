package com.midara.pushNotification;

import android.content.Context;
import android.content.Intent;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Claw.Android.ClawActivityCommon;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.FirebaseInstanceIdService;
import com.midara.push.Utils;

/**
 * Hands the FCM token for NotificationBridge.sSenderID to the engine.
 */
public class MidaraInstanceIDListenerService extends FirebaseInstanceIdService
{
	private static final String TAG = "MidaraInstanceIDListenerService";

	@Override
	public void onTokenRefresh()
	{
		handleTokenRefresh();
	}

	/**
	 * Without a game running nothing is done. The token lookup blocks, so it runs off the main
	 * thread; "sentTokenToServer" records whether a token reached the engine, and
	 * "registrationComplete" tells NotificationBridge's receiver.
	 */
	public static void handleTokenRefresh()
	{
		if (ClawActivityCommon.mActivity == null)
			return;
		final Context context = ClawActivityCommon.mActivity.getApplicationContext();
		new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				String token = FirebaseInstanceId.getInstance().getToken(NotificationBridge.sSenderID, "FCM");
				Utils.log(TAG, "handleTokenRefresh(): token " + token);
				if (token != null)
					NotificationBridge.sendRegistrationToServer(token);
				PreferenceManager.getDefaultSharedPreferences(context).edit().putBoolean("sentTokenToServer", token != null).apply();
				LocalBroadcastManager.getInstance(context).sendBroadcast(new Intent("registrationComplete"));
			}
		}).start();
	}
}
