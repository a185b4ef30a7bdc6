/*
 * Data is written and read by Java serialization. Both methods are synchronized on the shared
 * sInstance, so a save and a load never interleave on the file.
 */
package com.midara.sentry;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

/**
 * Keeps one Lua crash in the app's files until the next start sends it.
 */
public class LuaDumpHandler
{
	private static final String TAG = "LuaDumpHandler";
	private static final String FILE_NAME = "lua_crash.dump";

	/**
	 * Data declares no serialVersionUID, so changing its fields makes an older build's dump fail
	 * to read; loadDump then logs it and returns null.
	 */
	public static class Data implements Serializable
	{
		public String mMessage;
		public String mRelease;
		public String mStackPlatform;
		public String[] mFiles;
		public String[] mLocations;
		public String[] mMessages;
		public String[] mUserInfoKeys;
		public String[] mUserInfoValues;
		public String[] mTagsKeys;
		public String[] mTagsValues;
		public String[] mExtraKeys;
		public String[] mExtraValues;
	}

	public static LuaDumpHandler sInstance = new LuaDumpHandler();

	private File mFile;

	/**
	 * Must run before either method, as it sets the file both use.
	 */
	public void init(Context aContext)
	{
		mFile = new File(aContext.getFilesDir(), FILE_NAME);
	}

	public synchronized void saveDump(Data aData)
	{
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(mFile)))
		{
			out.writeObject(aData);
		}
		catch (Exception e)
		{
			Log.e(TAG, "Lua crash not saved", e);
		}
	}

	/** The saved crash, once; null when there is none. */
	public synchronized Data loadDump()
	{
		if (!mFile.exists())
			return null;
		try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(mFile)))
		{
			return (Data) in.readObject();
		}
		catch (Exception e)
		{
			Log.e(TAG, "Lua crash not read", e);
			return null;
		}
		finally
		{
			// The file is removed after a read that worked or failed, so an unreadable dump isn't
			// tried again.
			mFile.delete();
		}
	}
}
