package com.midara.push;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.RemoteViews;

import com.midara.stars.slots.R;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Map;

/**
 * Helpers shared by the push code of the game, Helpshift and Braze.
 */
public class Utils
{
	public static void log(String tag, String msg)
	{
		Log.d(tag, msg);
	}

	public static Bundle mapToBundle(Map<String, String> map)
	{
		Bundle bundle = new Bundle();
		for (Map.Entry<String, String> entry : map.entrySet())
			bundle.putString(entry.getKey(), entry.getValue());
		return bundle;
	}

	/**
	 * The bundle as JSON text for the engine, nested bundles as nested objects; null for none.
	 */
	public static String convertData(Bundle data)
	{
		return data == null ? null : toJson(data).toString();
	}

	private static JSONObject toJson(Bundle data)
	{
		JSONObject json = new JSONObject();
		for (String key : data.keySet())
		{
			Object value = data.get(key);
			try
			{
				json.put(key, value instanceof Bundle ? toJson((Bundle) value) : JSONObject.wrap(value));
			}
			catch (JSONException e)
			{
				log("Utils", "convertData(): " + key + " left out: " + e);
			}
		}
		return json;
	}

	public static String getApplicationName(Context context)
	{
		return context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString();
	}

	/**
	 * The app's icon drawn into a bitmap, for a notification's large icon.
	 */
	public static Bitmap getPackageIcon(Context context)
	{
		Drawable icon = context.getPackageManager().getApplicationIcon(context.getApplicationInfo());
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, icon.getIntrinsicWidth()), Math.max(1, icon.getIntrinsicHeight()),
				Bitmap.Config.ARGB_8888);
		icon.setBounds(0, 0, bitmap.getWidth(), bitmap.getHeight());
		icon.draw(new Canvas(bitmap));
		return bitmap;
	}

	/**
	 * A new id on each call, kept across runs, so no two pending intents or notifications share one.
	 */
	public static synchronized int getNextPendingIntentId(Context context)
	{
		int id = StorageUtils.prefs(context).getInt("pendingIntentId", 0) + 1;
		StorageUtils.prefs(context).edit().putInt("pendingIntentId", id).apply();
		return id;
	}

	/**
	 * The layout named prefix + "notification" (res/layout/notification.xml for an empty prefix)
	 * with the title, the message and, when given, the image; null when the app has no such layout,
	 * so the standard notification view shows.
	 */
	public static RemoteViews createRemoteView(Context context, String layoutPrefix, String title, String message, Bitmap image)
	{
		int layout = context.getResources().getIdentifier(layoutPrefix + "notification", "layout", context.getPackageName());
		if (layout == 0)
		{
			log("Utils", "createRemoteView(): no layout for prefix " + layoutPrefix);
			return null;
		}
		RemoteViews view = new RemoteViews(context.getPackageName(), layout);
		view.setTextViewText(R.id.notification_title, title);
		view.setTextViewText(R.id.notification_message, message);
		if (image != null)
		{
			view.setImageViewBitmap(R.id.notification_image, image);
			view.setViewVisibility(R.id.notification_image, View.VISIBLE);
		}
		return view;
	}
}
