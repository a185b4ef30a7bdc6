package com.midara.push;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.Claw.Android.ClawActivityCommon;
import com.midara.IntentUtils;

/**
 * The push settings the engine gives, and the tracking id and reward token a notification brings,
 * kept in the app's preferences.
 */
public class StorageUtils
{
	/** The launch intent's extras (and the "hg" message's data keys) these come in. */
	public static final String TRACKING_ID = "hgTrackingId";
	public static final String REWARD_TOKEN = "hgRewardToken";

	static SharedPreferences prefs(Context context)
	{
		return context.getSharedPreferences("com.midara.push", Context.MODE_PRIVATE);
	}

	public static void storeSoundPath(String soundFile, Context context)
	{
		prefs(context).edit().putString("soundPath", soundFile).apply();
	}

	/** The sound resource ("raw/name") for notifications; null for the default sound. */
	public static String getSoundPath(Context context)
	{
		return prefs(context).getString("soundPath", null);
	}

	public static void storeVibrationSettings(boolean useVibration, Context context)
	{
		prefs(context).edit().putBoolean("useVibration", useVibration).apply();
	}

	public static boolean getVibrationSettings(Context context)
	{
		return prefs(context).getBoolean("useVibration", false);
	}

	public static void storeLocalLayoutPrefix(String prefix, Context context)
	{
		prefs(context).edit().putString("localLayoutPrefix", prefix).apply();
	}

	/** The prefix of the layout for notifications without an image; "" until the engine sets one. */
	public static String getLocalLayoutPrefix(Context context)
	{
		return prefs(context).getString("localLayoutPrefix", "");
	}

	public static void storeDownloadedLayoutPrefix(String prefix, Context context)
	{
		prefs(context).edit().putString("downloadedLayoutPrefix", prefix).apply();
	}

	/** The prefix of the layout for notifications with a downloaded image; "" until the engine sets one. */
	public static String getDownloadedLayoutPrefix(Context context)
	{
		return prefs(context).getString("downloadedLayoutPrefix", "");
	}

	/**
	 * Takes the tracking id out of the activity's launching intent and stores it as clicked; returns
	 * it, or "" when the intent brings none.
	 */
	public static String checkForTrackingIds(Activity activity)
	{
		Intent intent = activity.getIntent();
		String trackingId = IntentUtils.getStringExtra(intent, TRACKING_ID);
		if (trackingId != null)
		{
			storeTrackingIds(activity, trackingId, false);
			intent.removeExtra(TRACKING_ID);
		}
		return trackingId == null ? "" : trackingId;
	}

	/** received: the notification reached the game silently rather than by a click. */
	public static void storeTrackingIds(Context context, String trackingId, boolean received)
	{
		prefs(context).edit().putString("trackingId", trackingId).putBoolean("trackingIdReceived", received).apply();
	}

	public static void storeRewardToken(Context context, String token)
	{
		prefs(context).edit().putString("rewardToken", token).apply();
	}

	/**
	 * Takes a reward token out of the activity's launching intent and stores it; true while a token
	 * waits for the engine.
	 */
	public static boolean checkForPushReward(Activity activity)
	{
		Intent intent = activity.getIntent();
		String token = IntentUtils.getStringExtra(intent, REWARD_TOKEN);
		if (token != null)
		{
			storeRewardToken(activity, token);
			intent.removeExtra(REWARD_TOKEN);
		}
		return prefs(activity).getString("rewardToken", null) != null;
	}

	/**
	 * Called by the engine after nativeNotificationRewardTokenReceived: hands over the waiting
	 * reward token once; "" when none waits.
	 */
	public static String getRewardToken()
	{
		SharedPreferences prefs = prefs(ClawActivityCommon.mActivity);
		String token = prefs.getString("rewardToken", "");
		prefs.edit().remove("rewardToken").apply();
		return token;
	}
}
