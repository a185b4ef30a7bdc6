/*
 * Connects push notifications to the native game layer and to the Claw activity lifecycle.
 * getInstance registers one shared listener with ClawActivityCommon. Its lifecycle callbacks track
 * the foreground flag, register the local "registrationComplete" receiver on resume and unregister
 * it on pause, and copy notification or campaign extras from the launching intent into static
 * fields. Native code reads those fields through getters that turn null into "", and the
 * "intentUsed" extra marks an intent as handled so one launch is reported once. initialize must
 * run before enablePushNotifications or a resume, because it creates the receiver they register.
 */
package com.midara.pushNotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.Claw.Android.ClawActivityCommon;
import com.Claw.Android.ClawActivityCycleListener;
import com.midara.IntentUtils;
import com.midara.gps.GpsBridge;
import com.midara.push.NotificationUtils;
import com.midara.push.StorageUtils;
import com.midara.push.Utils;

public class NotificationBridge
implements ClawActivityCycleListener
{
	private static final String TAG = "NotificationBridge";
	/**
	 * Set true once onActivityCreate finds a notification or campaign extra; nothing in this class
	 * sets it back to false.
	 */
	private static boolean sLaunchFromNotification;
	private static String sNotificationGroupId;
	/**
	 * Last payload converted by Utils.convertData; each new notification overwrites it and only
	 * resetLastNotificationData clears it.
	 */
	private static String sLastNotificationData;
	/**
	 * Guards registerReceiver so the receiver is not registered twice with LocalBroadcastManager.
	 */
	private static boolean isReceiverRegistered = false;
	private static NotificationBridge s_instance = null;
	private static BroadcastReceiver mRegistrationBroadcastReceiver;
    /**
     * Set true by the create, start, restart and resume callbacks and false by pause, stop and
     * destroy.
     */
    public static boolean sIsActivityInForegorund;
	public static String lastNotificationCampaignId;
	public static String lastNotificationCampaignName;
	public static String sSenderID = "";
	/**
	 * Lazily creates the single instance and adds it as a lifecycle listener on creation; after
	 * release the next call creates and registers a fresh one.
	 */
	public static NotificationBridge getInstance()
	{
		if (s_instance == null)
		{
			s_instance = new NotificationBridge();
			Utils.log(TAG, "create instance");
			ClawActivityCommon.AddCycleListener(s_instance);
		}
		return s_instance;
	}

	/**
	 * Stores the sender ID, makes sure the lifecycle listener exists, then builds the receiver; it
	 * always returns true.
	 */
	public static boolean initialize(final String senderId)
	{
		Utils.log(TAG, "initialize(): SenderID(" + senderId + ")");
		sSenderID = senderId;
		getInstance();
		// listens for the registration-complete broadcast
		mRegistrationBroadcastReceiver = new BroadcastReceiver()
        {
            @Override
            public void onReceive(Context context, Intent intent)
            {
                // Only logs whether the "sentTokenToServer" preference is set, defaulting to
                // false; the broadcast triggers nothing else here.
                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
                boolean sentToken = sharedPreferences.getBoolean("sentTokenToServer", false);
                Utils.log(TAG, "onReceive(): sentToken " + sentToken );
            }
        };
		return true;
	}

	/**
	 * The setters below persist values through StorageUtils with the application context of
	 * ClawActivityCommon.mActivity, which must already be set.
	 */
	public static void setSoundFile(String soundFile)
	{
		StorageUtils.storeSoundPath(soundFile, ClawActivityCommon.mActivity.getApplicationContext());
	}

	public static void setVibration(boolean useVibration)
	{
		StorageUtils.storeVibrationSettings(useVibration, ClawActivityCommon.mActivity.getApplicationContext());
	}

    public static void setLocalLayoutPrefix(String prefix)
    {
        StorageUtils.storeLocalLayoutPrefix(prefix, ClawActivityCommon.mActivity.getApplicationContext());
    }

    public static void setDownloadedLayoutPrefix(String prefix)
    {
        StorageUtils.storeDownloadedLayoutPrefix(prefix, ClawActivityCommon.mActivity.getApplicationContext());
    }

	/**
	 * Unregisters the receiver and detaches the listener before dropping the instance; does
	 * nothing if getInstance was never called.
	 */
	public static void release()
	{
		Utils.log(TAG, "release()");
		if (s_instance != null)
		{
			unregisterReceiver();
			ClawActivityCommon.RemoveCycleListener(s_instance);
			s_instance = null;
		}
	}

	/**
	 * Registers the receiver at once, then checks Play Services on the UI thread; the token
	 * refresh runs only when GpsBridge.checkPlayServices returns true, with allowUi passed through
	 * to that check.
	 */
	public static void enablePushNotifications(final boolean allowUi)
	{
		Utils.log(TAG, "enablePushNotifications() " + allowUi);
		registerReceiver();
		Runnable runnable = new Runnable()
		{
			@Override
			public void run()
			{
				if (GpsBridge.checkPlayServices(allowUi))
				{
					MidaraInstanceIDListenerService.handleTokenRefresh();
				}
			}
		};
		ClawActivityCommon.mActivity.runOnUiThread(runnable);
	}

	/**
	 * Only stops listening for the registration broadcast; the stored token and notification
	 * fields are left as they are.
	 */
	public static void disablePushNotifications()
	{
		Utils.log(TAG, "disablePushNotifications()");
		unregisterReceiver();
	}

	private static void registerReceiver()
	{
		Utils.log(TAG, "registerReceiver");
		if (!isReceiverRegistered)
		{
			LocalBroadcastManager.getInstance(ClawActivityCommon.mActivity).registerReceiver(mRegistrationBroadcastReceiver,
					new IntentFilter("registrationComplete"));
			isReceiverRegistered = true;
		}
	}

	/**
	 * Clears the flag unconditionally so the next registerReceiver call registers again.
	 */
	private static void unregisterReceiver()
	{
		Utils.log(TAG, "unregisterReceiver");
		LocalBroadcastManager.getInstance(ClawActivityCommon.mActivity).unregisterReceiver(mRegistrationBroadcastReceiver);
		isReceiverRegistered = false;
	}

	/**
	 * Implemented in native code; the public send methods below are the Java entry points that
	 * call them.
	 */
	private static native void nativeSetDeviceToken(String token);
	private static native void nativeNotificationLaunch(String trackingId, boolean isRecieved);
	private static native void nativeNotificationRewardTokenReceived();

	/**
	 * Registers the receiver and handles a notification intent that onActivityCreate did not
	 * consume; the push reward check runs only when handleIntent reports a fresh notification
	 * click.
	 */
	@Override
	public void onActivityResume()
	{
		Utils.log(TAG, "onActivityResume()");
        NotificationBridge.sIsActivityInForegorund = true;
		registerReceiver();
		Intent intent = ClawActivityCommon.mActivity.getIntent();
		if (intent != null)
		{
			if (handleIntent(intent))
			{
				if (StorageUtils.checkForPushReward(ClawActivityCommon.mActivity))
					sendNotificationRewardTokenReceivedCallback();
			}
		}
	}
    @Override
    public void onActivityPause() {
        Utils.log(TAG, "onActivityPause()");
        unregisterReceiver();
        NotificationBridge.sIsActivityInForegorund = false;
    }
	/**
	 * Cold-launch path: extras are only recorded into static fields and the intent is marked
	 * "intentUsed", so the following onActivityResume skips it instead of calling
	 * nativeNotificationLaunch. Native code learns of this launch through isLaunchFromNotification
	 * and the getters.
	 */
	@Override
	public void onActivityCreate()
	{
        NotificationBridge.sIsActivityInForegorund = true;
		Utils.log(TAG, "onActivityCreate()");
		Intent intent = ClawActivityCommon.mActivity.getIntent();
		if( intent != null )
		{
			String notification = IntentUtils.getStringExtra( intent, "hg" );
			if ( notification != null  )
			{
				sLaunchFromNotification = true;
				sNotificationGroupId = IntentUtils.getStringExtra( intent, "hgNotificationGroupId" );
				intent.putExtra("intentUsed", true);
				Utils.log(TAG, "onActivityCreate() - launch from notification with GroupId: " + sNotificationGroupId );
				// For a notification the payload is the "hgNotificationJsonData" bundle; the
				// campaign branch below converts the whole extras bundle and replaces it when both
				// are present.
				sLastNotificationData = Utils.convertData( intent.getBundleExtra( "hgNotificationJsonData" ) );
			} 
			
			lastNotificationCampaignId = IntentUtils.getStringExtra( intent, "hgCampaignId" );
			if(lastNotificationCampaignId != null)
			{
				Utils.log(TAG, "Campaign id: " + lastNotificationCampaignId );
				
			}
			lastNotificationCampaignName = IntentUtils.getStringExtra( intent, "hgCampaignName" );
			if(lastNotificationCampaignName != null )
			{
				Utils.log(TAG, "Campaign name: " + lastNotificationCampaignName );
			}
			// Either campaign field alone counts as a launch from a notification.
			if( lastNotificationCampaignId != null || lastNotificationCampaignName != null )
			{
				sLaunchFromNotification = true;
				sLastNotificationData = Utils.convertData( intent.getExtras() );
				intent.putExtra("intentUsed", true);
			}
		}

		Utils.log(TAG, "onActivityCreate() - check( and save ) for tokens and track ID " );
		// Reward tokens and tracking ids are checked on every create, whether or not the intent
		// came from a notification.
		if (StorageUtils.checkForPushReward(ClawActivityCommon.mActivity))
			sendNotificationRewardTokenReceivedCallback();
		StorageUtils.checkForTrackingIds(ClawActivityCommon.mActivity);
	}
	@Override
	public void onActivityStart() {
        NotificationBridge.sIsActivityInForegorund = true;
    }
	@Override
	public void onActivityStop() {
	    NotificationBridge.sIsActivityInForegorund = false;
    }

	@Override
	public void onActivityRestart() {
        NotificationBridge.sIsActivityInForegorund = true;
    }

	@Override
	public void onActivityDestroy() {
        NotificationBridge.sIsActivityInForegorund = false;
    }
	public static void sendNotificationRewardTokenReceivedCallback()
	{
		nativeNotificationRewardTokenReceived();
	}

	public static void sendRegistrationToServer(String token)
	{
		nativeSetDeviceToken(token);
	}

	/**
	 * Handles a notification received without a click: tracking id and reward token are stored
	 * first, the reward callback fires at once, and nativeNotificationLaunch gets isRecieved true
	 * and "" when trackingId is null.
	 */
	public static void sendSilentNotification(String trackingId, String aRewardToken, Bundle aData )
	{
		if (trackingId != null)
			StorageUtils.storeTrackingIds(ClawActivityCommon.mActivity, trackingId, true);

		if (aRewardToken != null)
		{
			StorageUtils.storeRewardToken(ClawActivityCommon.mActivity, aRewardToken);
			sendNotificationRewardTokenReceivedCallback();
		}

		sLastNotificationData = Utils.convertData( aData );
		nativeNotificationLaunch( trackingId == null ? "" : trackingId, true );
	}

	/**
	 * Returns true only for a notification-click intent (an "hg" extra) not yet marked used. A
	 * used notification intent just cancels the notification named by "hgNotificationId". An
	 * unused intent without "hg" is checked for campaign extras: an intent holding only
	 * "hgCampaignId" yields nativeNotificationLaunch("", false) and returns false.
	 */
	private static boolean handleIntent(Intent intent)
	{
		String notification = IntentUtils.getStringExtra( intent, "hg" );

		if (notification != null)
		{
			Utils.log(TAG, "Coming from clicking a notification intent "+ intent.getAction());
			if(!IntentUtils.getBooleanExtra( intent, "intentUsed", false) )
			{
				// Marked before the native call, so a later resume with the same intent takes the
				// cancel branch instead.
				intent.putExtra("intentUsed",true);
				// The tracking id comes from storage, not from the intent.
				String trackingId = StorageUtils.checkForTrackingIds(ClawActivityCommon.mActivity);
				Utils.log(TAG, "Notification intent with trackingId "+ trackingId);
				sNotificationGroupId = IntentUtils.getStringExtra( intent, "hgNotificationGroupId" );

				nativeNotificationLaunch(trackingId, false);
				sLastNotificationData = Utils.convertData( intent.getBundleExtra( "hgNotificationJsonData" ) );
				return true;
			}
			else
			{
				Utils.log(TAG, "Previously coming from clicking a notification. Intent already Used");
				String id = IntentUtils.getStringExtra( intent, "hgNotificationId" );
				NotificationUtils.cancel(id);
			}
		}
		
		// Reached by intents without "hg" and by used notification intents; the latter carry
		// "intentUsed" and skip this block.
		if(!IntentUtils.getBooleanExtra( intent, "intentUsed", false) )
		{
			intent.putExtra("intentUsed",true);
			lastNotificationCampaignId = IntentUtils.getStringExtra( intent, "hgCampaignId" );
			if( lastNotificationCampaignId != null )
			{
				Utils.log(TAG, "Campaign id: " + lastNotificationCampaignId );
			}
			lastNotificationCampaignName = IntentUtils.getStringExtra( intent, "hgCampaignName" );
			if( lastNotificationCampaignName != null )
			{
				Utils.log(TAG, "Campaign name: " + lastNotificationCampaignName );
			}
			if ( lastNotificationCampaignId != null || lastNotificationCampaignName != null )
			{
				nativeNotificationLaunch( "", false );
				sLastNotificationData = Utils.convertData( intent.getExtras() );
			}
		}
		return false;
	}
	
	public static boolean isLaunchFromNotification()
	{
		return sLaunchFromNotification;
	}

	/**
	 * The string getters below return "" instead of null, so native callers get no null strings.
	 */
	public static String getNotificationGroupId()
	{
		return sNotificationGroupId == null ? "" : sNotificationGroupId;
	}

	public static void setNotificationGroupId( final String aValue )
	{
		sNotificationGroupId = aValue;
	}

	public static String getLastNotificationData()
	{
		return sLastNotificationData == null ? "" : sLastNotificationData;
	}

	/**
	 * Clears the payload so getLastNotificationData returns "" until the next notification.
	 */
	public static void resetLastNotificationData()
	{
		sLastNotificationData = null;
	}
	
	public static String getLastNotificationCampaignId()
	{
		return lastNotificationCampaignId == null ? "" : lastNotificationCampaignId;
	}
	
	public static String getLastNotificationCampaignName()
	{
		return lastNotificationCampaignName == null ? "" : lastNotificationCampaignName;
	}

	public static void resetCampaignData()
	{
		lastNotificationCampaignId = lastNotificationCampaignName = null;
	}
}
