package com.midara.gps;

import com.Claw.Android.ClawActivityCommon;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.midara.push.Utils;

/**
 * Google Play services on the device.
 */
public class GpsBridge
{
	private static final String TAG = "GpsBridge";
	private static final int PLAY_SERVICES_RESOLUTION_REQUEST = 9000;

	/**
	 * True when Play services are available. Otherwise, when allowUi and the user can resolve the
	 * error, Play services' own dialog is shown. Runs on the UI thread.
	 */
	public static boolean checkPlayServices(boolean allowUi)
	{
		GoogleApiAvailability availability = GoogleApiAvailability.getInstance();
		int result = availability.isGooglePlayServicesAvailable(ClawActivityCommon.mActivity);
		Utils.log(TAG, "checkPlayServices(): " + result);
		if (result == ConnectionResult.SUCCESS)
			return true;
		if (allowUi && availability.isUserResolvableError(result))
			availability.getErrorDialog(ClawActivityCommon.mActivity, result, PLAY_SERVICES_RESOLUTION_REQUEST).show();
		return false;
	}
}
