/*
 * Lets native code pick an avatar image from the camera or the photo library. startImagePicker
 * launches AvatarImagePicker for a result and registers a one-shot activity listener. That
 * listener JPEG-encodes the returned bitmap and hands native code the bytes, a cancel, or a null
 * failure, then restores the screen orientation. ImageSource maps each source to its permission.
 * Its checkStatus reports whether a source is unavailable, usable, still askable, or denied for
 * good, using a shared-preferences flag to tell a never-asked permission from a permanently denied
 * one.
 */
package com.midara.cameraroll;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Build;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.Claw.Android.ClawActivityCommon;
import com.Claw.Android.ClawActivityListener;

import java.io.ByteArrayOutputStream;
import java.io.Serializable;

public class AndroidCamRoll {

	/**
	 * Implemented in native code; null data reports that no image was produced.
	 */
	private static native void OnCamRollDone(int callbackId, byte[] data);
	private static native void OnCamRollCanceled(int callbackId);
	public static native void LogEvent(String eventName);
	public static native String GetTextDict(String dictKey);


	/**
	 * Request code that marks picker results; the listener ignores results carrying any other
	 * code.
	 */
	private static final int ACTIVITY_REQUEST_CODE = 100;
	public static int DEFAULT_AVATAR_IMG_SIZE = 256;

	private static ClawActivityListener activityListener;

	public static boolean isSupported(int imgSrc){
		// imgSrc is an ImageSource ordinal (0 camera, 1 photo library); any other value throws.
		return ImageSource.values()[imgSrc].checkStatus(ClawActivityCommon.mActivity) != SourceStatus.DISABLED;
	}

	public static void startImagePicker(final int callbackId, final int resultSize, int imgSrc){

		if (!isSupported(imgSrc)) {
			OnCamRollDone(callbackId, null);
			return;
		}

		ImageSource selectedSrc = ImageSource.values()[imgSrc];
		Intent intent = new Intent(ClawActivityCommon.mActivity, AvatarImagePicker.class);
		intent.putExtra("resultSize", resultSize);
		intent.putExtra("imgSrc", selectedSrc);

		// Saved so the orientation can be put back once the picker returns, whatever the result.
		final int screenOrientation = ClawActivityCommon.mActivity.getRequestedOrientation();

		activityListener = new ClawActivityListener() {

			@Override
			public void onActivityResult(int requestCode, int resultCode, Intent data) {

				if (requestCode == ACTIVITY_REQUEST_CODE) {
					try {
						switch (resultCode) {
							case Activity.RESULT_OK:
								Bitmap bm = data.getParcelableExtra("result");

								ByteArrayOutputStream bos = new ByteArrayOutputStream();
								// Encodes at JPEG quality 100, the least lossy setting.
								bm.compress(Bitmap.CompressFormat.JPEG, 100, bos);
								byte[] bytes = bos.toByteArray();

								OnCamRollDone(callbackId, bytes);
								break;
							case Activity.RESULT_CANCELED:
								OnCamRollCanceled(callbackId);
								break;
							// Any result code other than OK or CANCELED is reported as a failure
							// with null data.
							default:
								OnCamRollDone(callbackId, null);
								break;
						}
					} finally{

						// Running in finally unregisters the listener and restores orientation
						// even if encoding throws, so the listener handles exactly one result.
						ClawActivityCommon.RemoveListener(activityListener);
						activityListener = null;


						ClawActivityCommon.mActivity.setRequestedOrientation(screenOrientation);
					}
				}
			}
		};
		ClawActivityCommon.AddListener(activityListener);

		ClawActivityCommon.mActivity.startActivityForResult(intent, ACTIVITY_REQUEST_CODE);
	}

	public enum ImageSource implements Serializable {
		CAMERA(Manifest.permission.CAMERA, "ID_CAMROLL_ANDROID_CAMERA_PERMISSION_RATIONALE"),
		PHOTO_LIBRARY(Manifest.permission.READ_EXTERNAL_STORAGE, "ID_CAMROLL_ANDROID_STORAGE_PERMISSION_RATIONALE");


		private String mRequiredPermission;
		private String mPermissionRationaleLabel;


		private ImageSource(String permission, String permissionRationaleLabel){
			mRequiredPermission = permission;
			mPermissionRationaleLabel = permissionRationaleLabel;
		}

		private String getRequiredPermission(){
			return mRequiredPermission;
		}

		@SuppressWarnings("deprecation")
		private boolean isFeatureAvailable(Activity activity){
			if (this == ImageSource.CAMERA){
					// Before API 17 the camera count is checked instead of the system feature.
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
						return activity.getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA_ANY);
					} else {
						return Camera.getNumberOfCameras() > 0;
					}
			}

			return true;
		}

		public SourceStatus checkStatus(Activity activity){

			if (!isFeatureAvailable(activity)){
				return SourceStatus.DISABLED;
			}

			if (mRequiredPermission == null || ContextCompat.checkSelfPermission(activity, mRequiredPermission) == PackageManager.PERMISSION_GRANTED){
				return SourceStatus.ENABLED;
			}

			SharedPreferences prefs = getPrefs(activity);
			String prefsKey = getPrefsKey();
			// shouldShowRequestPermissionRationale is false both before the first request and
			// after a permanent denial. This flag, true until requestPermission has run once for
			// this source, tells those two cases apart: only a source already asked that shows no
			// rationale is reported as denied.
			boolean firstTime = prefs.getBoolean(prefsKey, true);

			// 1. First time - Request system permission
			// 2. Never asked - Request permission
			// 3. Permission denied, but still possible to ask permission again
			// 4. Permission permanently denied

			if (ActivityCompat.shouldShowRequestPermissionRationale(activity, mRequiredPermission) || firstTime){
				return SourceStatus.NEEDS_PERMISSION;
			}

			return SourceStatus.PERMISSIONS_DENIED;
		}

		private String getPrefsKey(){
			return "cameraRollFirstTime_source_" + name();
		}

		private SharedPreferences getPrefs(Activity activity){
			return activity.getSharedPreferences("com.midara.cameraroll.prefs", Context.MODE_PRIVATE);
		}

		public void requestPermission(Activity activity){
			if (mRequiredPermission != null) {
				SharedPreferences prefs = getPrefs(activity);
				String prefsKey = getPrefsKey();
				if (prefs.getBoolean(prefsKey, true)){
					// Clears the first-time flag before asking, so checkStatus reads a later
					// refusal with no rationale as a permanent denial.
					prefs.edit().putBoolean(prefsKey, false).commit();
				}
				// The source's ordinal is used as the permission request code.
				ActivityCompat.requestPermissions(activity, new String[]{getRequiredPermission()}, ordinal());
			}
		}

		public String getPermissionRationaleLabel() {
			return mPermissionRationaleLabel;
		}
	}


	public enum SourceStatus {
		DISABLED,
		ENABLED,
		NEEDS_PERMISSION,
		PERMISSIONS_DENIED,
	}
}
