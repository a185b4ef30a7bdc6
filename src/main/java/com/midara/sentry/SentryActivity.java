/*
 * Sets up Sentry crash reporting for Java exceptions, native crashes and Lua errors, then asks the
 * user for feedback after an event is sent. The static methods forward to one SentryActivityImpl,
 * so init must come before updateUserData and the Start methods, which read the stored activity.
 * DataWrapper is a shared target for user, tags and extras: while it holds an event the values go
 * onto that event, and while it holds null they go onto the global Sentry scope, so each caller
 * sets or clears the event right before writing. Lua errors saved by saveEvent are reloaded by
 * startJavaExceptionsLogging, turned into a fatal event and captured once Sentry is initialised.
 */
package com.midara.sentry;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Log;

import androidx.appcompat.app.AppCompatActivity;
import androidx.preference.PreferenceManager;

import com.Claw.Android.ClawActivityCommon;

import io.sentry.Sentry;
import io.sentry.SentryEvent;
import io.sentry.SentryLevel;
import io.sentry.android.core.SentryAndroid;
import io.sentry.protocol.Message;
import io.sentry.protocol.SentryException;
import io.sentry.protocol.SentryStackFrame;
import io.sentry.protocol.SentryStackTrace;
import io.sentry.protocol.User;

import java.io.PrintWriter;
import java.io.StringWriter;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.FutureTask;

public class SentryActivity
{
	/**
	 * Holds the event currently being decorated; setSentryEvent replaces it before each batch of
	 * writes, and every caller shares the one instance.
	 */
	public static class DataWrapper
	{
		// environment for purposes of Claw
		public static final String NATIVE_ENV       = "native";
		public static final String JAVA_ENV         = "native"; // left as native
		public static final String LUA_ENV          = "lua";

		// singleton
		public static DataWrapper sInstance = new DataWrapper();

		SentryEvent mEvent;

		public void setSentryEvent(SentryEvent aEvent)
		{
			mEvent = aEvent;
		}

		/**
		 * With no event the user is set on the global scope and so applies to later events.
		 */
		public void setUser(User aUser)
		{
			if (mEvent != null)
				mEvent.setUser(aUser);
			else
				Sentry.setUser(aUser);
		}
		/**
		 * setCustomData uses this mark to skip events it already decorated; with no event it is
		 * false, so global data is rewritten on every call.
		 */
		public boolean isInternalMarkSet()
		{
			return mEvent != null && mEvent.getExtra("claw.data_source") != null; // internal mark
		}
		/**
		 * An event gets "BSE" and the global scope "INIT"; readers only test whether the key is
		 * present.
		 */
		public void setInternalMark()
		{
			if (mEvent != null)
				mEvent.setExtra("claw.data_source", "BSE");
			else
				Sentry.setExtra("claw.data_source", "INIT");
		}
		/**
		 * Does nothing without an event; events then keep the "native" environment set in the
		 * Sentry options.
		 */
		public void setEnvironment(boolean aIsLua)
		{
			if (mEvent != null)
			{
				if (aIsLua)
					mEvent.setEnvironment(LUA_ENV);
				else
					mEvent.setEnvironment(NATIVE_ENV);
			}
		}
		/**
		 * Without an event the pair goes into the global extras rather than the tags.
		 */
		public void setTag(String aKey, String aValue)
		{
			if (mEvent != null)
				mEvent.setTag(aKey, aValue);
			else
				Sentry.setExtra(aKey, aValue);
		}
		public void setExtra(String aKey, String aValue)
		{
			if (mEvent != null)
				mEvent.setExtra(aKey, aValue);
			else
				Sentry.setExtra(aKey, aValue);
		}
	}

    public static final int CRASH_NATIVE = 0;
    public static final int CRASH_JAVA = 1;
    public static final int FLAG_DO_NOT_ASK_USER = 2;

    /**
     * Keeps the configuration from init and the state shared between Sentry callbacks: the pending
     * Lua event, the feedback task and the minidump thread, which runs this object as its
     * Runnable.
     */
    private static class SentryActivityImpl implements Runnable
	{
		static final String PREF_USER_ID = "sentry_user_id";
		WeakReference<AppCompatActivity> activity;
		int flags;
		String crashlogUrl;
		String dsn;
		String feedbackUrl;
		String buildType;
		String packageShortName;
		String targetName;
		Thread thread;
		User user = null;

		/**
		 * Built by loadEvent from a saved Lua dump; the feedback task sets it back to null once
		 * the form is scheduled.
		 */
		SentryEvent luaCrashEvent = null;
		FutureTask futureTask = null;

		public SentryActivityImpl()
		{
		}

		public void init(AppCompatActivity aActivity, String aCrashlogUrl, String aDsn,
				String aFeedbackUrl, String aBuildType, String aPackageShortName, String aTargetName,
				int aFlags)
		{
			Log.d(TAG, "Initializing SentryActivity crashlog.");
			activity = new WeakReference<>(aActivity);
			flags = aFlags;
			crashlogUrl	= aCrashlogUrl;
			dsn			= aDsn;
			feedbackUrl	= aFeedbackUrl;
			buildType	= aBuildType;
			packageShortName = aPackageShortName;
			targetName = aTargetName;
		}

		/**
		 * Persists the id first, so a newly created User reads the same value back from
		 * preferences; example: a first call with "42" writes "42", creates a User and readUserId
		 * returns "42". The event is cleared so the user lands on the global scope.
		 */
		public void updateUserData(String aUserId)
		{
			writeUserId(aUserId);
			if (user == null)
			{
				user = new User();
				user.setId(readUserId());
			}
			else
			{
				user.setId(aUserId);
			}

			DataWrapper.sInstance.setSentryEvent(null);
			DataWrapper.sInstance.setUser(user);
		}

		/**
		 * Loads any saved Lua dump before SentryAndroid.init, so its event exists when beforeSend
		 * first runs. The release string joins short name, target and version: "app", "Main" and
		 * "1.2" give "appMain-1.2", with "version_unknown" if the package is not found.
		 */
		public void startJavaExceptionsLogging()
		{
			// load Lua
			loadEvent();

			String version = "version_unknown";

			Application application = activity.get().getApplication();
			final String packageName;
			try
			{
				packageName = application.getPackageName();
				version = application.getPackageManager().getPackageInfo(packageName, 0 ).versionName;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Log.e(TAG, "Sentry package name not found: version_unknown set.");
				e.printStackTrace();
			}
			if (user == null)
			{
				user = new User();
				user.setId(readUserId());
			}
			final String finalVersion = version;
			SentryAndroid.init(application, (options) -> {
				options.setDebug(DEBUG);
				options.setDsn(dsn);
				options.setEnvironment("native");
				options.setRelease(packageShortName + targetName + "-" + finalVersion);
				options.setAnrEnabled(true);
				options.setAnrTimeoutIntervalMillis(5000);
				options.setAttachThreads(true);
				// Each outgoing event is decorated in place; events built by createEvent already
				// carry the internal mark, so their Lua data stays.
				options.setBeforeSend((event, hint) -> {
					DataWrapper.sInstance.setSentryEvent(event);
					setCustomData(false);
					// The form is scheduled for any event whose environment is not "native", such
					// as the captured "lua" event, and for native events only while no Lua event
					// is pending.
					if ( "native".compareTo( event.getEnvironment() ) != 0 || luaCrashEvent == null )
						startTask(event.getEventId().toString());

					return event;
				});
				options.setSessionTrackingIntervalMillis(90000);
				options.setEnableSessionTracking(true);
			});

			// Clears the event so this call writes user, tags and extras onto the global scope.
			DataWrapper.sInstance.setSentryEvent(null);

			setCustomData(false);

			Sentry.captureEvent(luaCrashEvent);
		}

		/**
		 * Synchronized so concurrent calls start at most one minidump thread; setup receives the
		 * cache directory before the thread starts.
		 */
		public void startNativeCrashesLogging()
		{
			synchronized (this)
			{
				if (thread == null)
				{
					SentryActivity.setup(activity.get().getCacheDir().toString());
					thread = new Thread(this);
					thread.start();
				}
			}
		}

		// Shows the report form after a short delay
		private void startTask(String aEventId)
		{
			// Drops the event while an earlier task is not finished. FutureTask.run executes
			// inline, so the caller waits about one second before the form is posted to the UI
			// thread.
			if (futureTask != null && !futureTask.isDone())
				Log.e(TAG, "Handling of previosu feedback form is not finished." +
						" Hence following event is ignored " + aEventId);
			else
			{
				Log.d(TAG, "Creating task");
				futureTask = new FutureTask<>(() -> {
					try
					{
						Thread.sleep(1000);
					} catch (InterruptedException e)
					{
						e.printStackTrace();
					}

					luaCrashEvent = null;
					ClawActivityCommon.mActivity.runOnUiThread(() -> showReportRequest(aEventId));

					return null;
				});

				Log.d(TAG, "Starting task");
				futureTask.run();
			}
		}

		/**
		 * act is null once the activity has been collected. The form opens unless the
		 * FLAG_DO_NOT_ASK_USER bit is set: flags 2 gives 2 & 2 = 2 and no form, flags 0 gives 0
		 * and the form opens.
		 */
		private void showReportRequest(String aEventId)
		{
			AppCompatActivity act = activity.get();
			if (act != null)
			{
				if (FLAG_DO_NOT_ASK_USER != (flags & FLAG_DO_NOT_ASK_USER))
				{
					final Intent intent = new Intent(act, ReportRequest.class);
					intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
							| Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
					intent.putExtra("event_id", aEventId);
					intent.putExtra("dsn", dsn);
					intent.putExtra("feedback_url", feedbackUrl);
					act.startActivity(intent);
				}
			}
		}

		/**
		 * Runs on the thread from startNativeCrashesLogging; a non-null result of getMinidump is
		 * handed back to notifyMinidumpProcessed.
		 */
		@Override
		public void run()
		{
			final String dump = getMinidump();
			if (dump != null)
				notifyMinidumpProcessed(dump);
		}

		private void loadEvent()
		{
			LuaDumpHandler.Data data = LuaDumpHandler.sInstance.loadDump();
			if (data != null)
			{
				luaCrashEvent = createEvent(data);
			}
		}

		/**
		 * Builds a fatal event with one exception whose type and message are the Lua message. For
		 * each idx, mMessages gives the file name, mLocations the line and mFiles the context
		 * line, so those arrays must be at least as long as mFiles. The event is made current
		 * first, so setCustomData and the loops below write onto it.
		 */
		private SentryEvent createEvent(LuaDumpHandler.Data data)
		{
			SentryEvent ret = new SentryEvent();
			ret.setLevel(SentryLevel.FATAL);
			DataWrapper.sInstance.setSentryEvent(ret);
			setCustomData(true);
			Message message = new Message();
			message.setMessage( data.mMessage );
			ret.setMessage( message );
			SentryException ex = new SentryException();
			ex.setType( data.mMessage );
			List<SentryStackFrame> frames = new ArrayList<>();
			for(int idx = 0; idx < data.mFiles.length; idx++)
			{
				SentryStackFrame frame = new SentryStackFrame();
				frame.setFilename( data.mMessages[idx] != null ? data.mMessages[idx] : "");
				int lineNumber = 0;
				if ( data.mLocations[idx] != null && data.mLocations[idx].matches("-?\\d+") )
					lineNumber = Integer.valueOf( data.mLocations[idx] );
				frame.setLineno( lineNumber );
				frame.setInstructionAddr("");
				frame.setContextLine( data.mFiles[idx] );
				frames.add( frame );
			}
			SentryStackTrace trace = new SentryStackTrace( frames );
			ex.setStacktrace( trace );
			List<SentryException> exceptions = new ArrayList<>();
			exceptions.add( ex );
			ret.setExceptions(exceptions);
			// Each key array needs a value array at least as long.
			for (int idx = 0; idx < data.mTagsKeys.length; ++idx)
			{
				DataWrapper.sInstance.setTag(data.mTagsKeys[idx], data.mTagsValues[idx] );
			}
			for (int idx = 0; idx < data.mExtraKeys.length; ++idx)
			{
				DataWrapper.sInstance.setExtra(data.mExtraKeys[idx], data.mExtraValues[idx] );
			}
			for (int idx = 0; idx < data.mUserInfoKeys.length; ++idx)
			{
				// user info keys and values are stored as extra fields
				DataWrapper.sInstance.setExtra(data.mUserInfoKeys[idx], data.mUserInfoValues[idx]);
			}
			return ret;
		}

		/**
		 * commit writes synchronously, so a readUserId call right after sees the new value.
		 */
		private void writeUserId(String aUserId)
		{
			PreferenceManager.getDefaultSharedPreferences(activity.get())
					.edit()
					.putString(PREF_USER_ID, aUserId)
					.commit();
		}

		private String readUserId()
		{
			return PreferenceManager.getDefaultSharedPreferences(activity.get())
					.getString(PREF_USER_ID, "unknown-id");
		}

		/**
		 * Returns early for an already marked event, so a Lua event keeps its Lua fields when it
		 * later passes through beforeSend with false. If the package is not found, the version
		 * fields keep their "unknown" defaults and version_code becomes -1.
		 */
		private void setCustomData(boolean aIsLua)
		{
			if (DataWrapper.sInstance.isInternalMarkSet())
				return; // was prepared alrady
			String packageName = "package_name_unknown";
			String version = "version_unknown";
			String versionName = "version_name_unknown";
			int versionCode = -1;
			try
			{
				packageName = activity.get().getPackageName();
				PackageManager pm = activity.get().getApplication().getPackageManager();
				version = pm.getPackageInfo(packageName, 0 ).versionName;
				versionName = pm.getPackageInfo(packageName, 0 ).versionName;
				versionCode = pm.getPackageInfo(packageName, 0).versionCode;
			}
			catch (PackageManager.NameNotFoundException e)
			{
				Log.e(TAG, "Sentry package name not found: version_unknown set.");
				e.printStackTrace();
				packageName = "package_name_unknown";
			}
			DataWrapper.sInstance.setUser(user);
			DataWrapper.sInstance.setEnvironment(aIsLua);
			// Lua events get ".lua" appended to build.type, so "release" becomes "release.lua".
			if (aIsLua)
				DataWrapper.sInstance.setTag("build.type", buildType + ".lua");
			else
				DataWrapper.sInstance.setTag("build.type", buildType);
			DataWrapper.sInstance.setTag("build.version", version);
			DataWrapper.sInstance.setInternalMark();
			DataWrapper.sInstance.setExtra("sdk_version", String.valueOf(Build.VERSION.SDK_INT));
			DataWrapper.sInstance.setExtra("build_type", Build.TYPE);
			DataWrapper.sInstance.setExtra("abi", Build.CPU_ABI);
			DataWrapper.sInstance.setExtra("fingerprint", Build.FINGERPRINT);
			DataWrapper.sInstance.setExtra("serial", Build.SERIAL);
			DataWrapper.sInstance.setExtra("app.project", packageName);
			DataWrapper.sInstance.setExtra("app.app_build", versionName);
			DataWrapper.sInstance.setExtra("app.app_version", versionName);
			DataWrapper.sInstance.setExtra("app.version_code", String.valueOf(versionCode));
		}
	}

	private static final String TAG = "SentryActivity";
	private static SentryActivityImpl sImpl = new SentryActivityImpl();
	private static final boolean DEBUG = false;

	private static native void setup(String cacheDir);
	private static native String getMinidump();
	private static native void notifyMinidumpProcessed(String aDumpFile);
	private static native void cleanup();

	/**
	 * Passes 0 as flags, which leaves the feedback form enabled.
	 */
	public static void init(AppCompatActivity aActivity, String aCrashlogUrl, String aDsn,
							 String aFeedbackUrl, String aBuildType, String aPackageShortName,
							 String aTargetName)
	{
		sImpl.init(aActivity, aCrashlogUrl, aDsn, aFeedbackUrl, aBuildType, aPackageShortName, aTargetName, 0);
		LuaDumpHandler.sInstance.init(aActivity);
	}

	public static void init(AppCompatActivity aActivity, String aCrashlogUrl, String aDsn,
							 String aFeedbackUrl, String aBuildType, String aPackageShortName,
							 String aTargetName, int aFlags)
	{
        sImpl.init(aActivity, aCrashlogUrl, aDsn, aFeedbackUrl, aBuildType, aPackageShortName, aTargetName, aFlags);
		LuaDumpHandler.sInstance.init(aActivity);
    }

	public static void updateUserData(String aUserId)
	{
		sImpl.updateUserData(aUserId);
	}

	/**
	 * Packs the Lua error into a LuaDumpHandler.Data and saves it without sending it; loadEvent
	 * later rebuilds an event from it.
	 */
	public static void saveEvent(String aMessage,
								 String aRelease,
								 String aStackPlatform,
								 String[] aFiles,
								 String[] aLocations,
								 String[] aMessages,
								 String[] aUserInfoKeys,
								 String[] aUserInfoValues,
								 String[] aTagKeys,
								 String[] aTagValues,
								 String[] aExtraKeys,
								 String[] aExtraValues)
	{
		LuaDumpHandler.Data data = new LuaDumpHandler.Data();
		data.mMessage = aMessage;
		data.mRelease = aRelease;
		data.mStackPlatform = aStackPlatform;
		data.mFiles = aFiles;
		data.mLocations = aLocations;
		data.mMessages = aMessages;
		data.mUserInfoKeys = aUserInfoKeys;
		data.mUserInfoValues = aUserInfoValues;
		data.mTagsKeys = aTagKeys;
		data.mTagsValues = aTagValues;
		data.mExtraKeys = aExtraKeys;
		data.mExtraValues = aExtraValues;
		LuaDumpHandler.sInstance.saveDump( data );
	}

	public static void StartJavaExceptionsLogging()
	{
		sImpl.startJavaExceptionsLogging();
	}

	public static void StartNativeCrashesLogging()
	{
		sImpl.startNativeCrashesLogging();
	}

	/**
	 * Only calls native cleanup; the Sentry SDK and the Java-side state stay as they are.
	 */
	public static void dispose()
	{
		cleanup();
	}

	/**
	 * Returns the stack trace exactly as printStackTrace prints it, causes included, as one
	 * string.
	 */
	static String getStackTrace(Throwable aThrowable)
	{
		final StringWriter result = new StringWriter();
		final PrintWriter printWriter = new PrintWriter(result);
		aThrowable.printStackTrace(printWriter);
		return result.getBuffer().toString();
	}
}
