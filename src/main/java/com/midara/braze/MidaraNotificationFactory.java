/*
 * Builds Braze push notifications with custom image layouts. It reads three image URLs and a text
 * flag from the Braze extras, fetches each image through Braze's image loader, and starts from
 * Braze's default builder. A small background image installs a collapsed custom view and a big one
 * installs an expanded view. When the flag is set, the title and message are drawn over the small
 * image in colors derived from its average color. No notification is built while the bridge
 * reports the activity in the foreground.
 */
package com.midara.braze;

import android.app.Notification;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import androidx.core.app.NotificationCompat;

import com.appboy.configuration.AppboyConfigurationProvider;
import com.appboy.models.push.BrazeNotificationPayload;
import com.braze.Braze;
import com.braze.IBrazeNotificationFactory;
import com.braze.configuration.BrazeConfigurationProvider;
import com.braze.images.IBrazeImageLoader;
import com.braze.push.BrazeNotificationFactory;
import com.braze.push.support.HtmlUtils;
import com.braze.support.StringUtils;
import com.google.android.gms.security.ProviderInstaller;

public class MidaraNotificationFactory implements IBrazeNotificationFactory 
{
	/**
	 * Returns the value for key, or null when the bundle is null, the key is absent, or the value
	 * is empty or whitespace only, so callers can test a single null.
	 */
	private static String getNonBlankStringFromBundle(Bundle extras, String key) 
	{
		if (extras != null) 
		{
			String value = extras.getString(key, null);
			if (!StringUtils.isNullOrBlank(value)) 
			{
				return value;
			}
		}
		return null;
	}
	
	private static int[] getFontColors(Bitmap bitmap) 
	{
		// Scaling to one pixel with filtering averages the whole image into a single
		// representative color.
		Bitmap singlePixelBitmap = Bitmap.createScaledBitmap(bitmap, 1, 1, true);
		int pixel = singlePixelBitmap.getPixel(0, 0);
		singlePixelBitmap.recycle();
		int r = Color.red(pixel);
		int g = Color.green(pixel);
		int b = Color.blue(pixel);
		
		// Weighted luminance in 0..255; for example, an average of (200,180,40) gives
		// 59.8+105.66+4.56 = 170, which is above 127, so the background counts as light.
		int luminance = (int)(0.299 * r + 0.587 * g + 0.114 * b);
		
		// Keeps the hue of the inverted color, (55,75,215) in the example above, at saturation
		// 0.2. Brightness is set dark (title 0.1, message 0.2) on light backgrounds and light
		// (title 0.9, message 0.8) on dark ones.
		int invertedColor = Color.rgb(255 - r, 255 - g, 255 - b);
		float[] hsv = new float[3];
		Color.colorToHSV(invertedColor, hsv);
		hsv[1] = 0.2f;
		hsv[2] = luminance > 127 ? 0.1f : 0.9f;
		int titleColor = Color.HSVToColor(hsv);
		hsv[2] = luminance <= 127 ? 0.8f : 0.2f;
		int messageColor = Color.HSVToColor(hsv);

		return new int[]{titleColor, messageColor};
	}

	
	/**
	 * Looks up a resource by type and name in the app's own package at runtime; the result is 0
	 * when no such resource exists.
	 */
	private int getResourceId(Context context, String resourceType, String resourceName) 
	{
        return context.getResources().getIdentifier(resourceName, resourceType, context.getPackageName());
    }


	/**
	 * Builds a notification using custom image layouts when image URLs are provided in the Braze extras.
	 *
	 * @return the generated notification or null while the activity is in the foreground.
	 */
	
	@Override 
	public Notification createNotification(BrazeNotificationPayload payload) 
	{
		// Returning null here means this factory shows nothing while the activity is in the
		// foreground.
		if (BrazeBridge.sIsActivityInForegorund) return null;
		BrazeConfigurationProvider brazeConfigurationProvider = payload.getConfigurationProvider();
		Context context = payload.getContext();
		Bundle notificationExtras = payload.getNotificationExtras();
		Bundle appboyExtras = payload.getAppboyExtras();
		String displayText = getNonBlankStringFromBundle(appboyExtras, "hgNotificationDisplayText");
		String smallBgUrl = getNonBlankStringFromBundle(appboyExtras, "hgNotificationSmallBgUrl");
		String smallDecoUrl = getNonBlankStringFromBundle(appboyExtras, "hgNotificationSmallDecoUrl");
		String bigBgUrl = getNonBlankStringFromBundle(appboyExtras, "hgNotificationBigBgUrl");
		boolean showDecoratedNotification = displayText != null && displayText.equals("true");
		IBrazeImageLoader imageLoader = Braze.getInstance(context).getImageLoader();
		
		try 
		{
			// Asks Google Play services to update the security provider before the images are
			// fetched; the build continues whether or not this succeeds.
			ProviderInstaller.installIfNeeded(context);
		} 
		catch (Exception e) 
		{
		}
		
		// Each image is fetched only when its URL is present. A null bitmap, whether from a
		// missing URL or from the loader, skips the matching custom view below.
		Bitmap smallBgBitmap = smallBgUrl != null ? imageLoader.getPushBitmapFromUrl(context, null, smallBgUrl, null) : null;
		Bitmap smallDecoBitmap = smallDecoUrl != null ? imageLoader.getPushBitmapFromUrl(context, null, smallDecoUrl, null) : null;
		Bitmap bigBgBitmap = bigBgUrl != null ? imageLoader.getPushBitmapFromUrl(context, null, bigBgUrl, null) : null;

		NotificationCompat.Builder notificationBuilder = BrazeNotificationFactory.getInstance().populateNotificationBuilder(brazeConfigurationProvider, context, notificationExtras, appboyExtras);
		
		if (smallBgBitmap != null || bigBgBitmap != null)
		{
			// Drops any style the default builder set, so the custom content views set below take
			// effect.
			notificationBuilder.setStyle(null);
		}
		
		if (smallBgBitmap != null) 
		{
	        RemoteViews collapsedView = new RemoteViews(context.getPackageName(), getResourceId(context, "layout", "braze_notification_collapsed"));
	        
	        collapsedView.setImageViewBitmap(getResourceId(context, "id", "braze_notification_bg"), smallBgBitmap);
	        collapsedView.setImageViewResource(getResourceId(context, "id", "braze_notification_icon"), getResourceId(context, "drawable", "icon"));
	        
	        if (smallDecoBitmap != null)
	        {
	        	collapsedView.setImageViewBitmap(getResourceId(context, "id", "braze_notification_content"), smallDecoBitmap);        
	        }
	        
	        if (showDecoratedNotification)
	        {
		        collapsedView.setViewVisibility(getResourceId(context, "id", "braze_notification_texts"), View.VISIBLE);
		        
		        int[] fontColors = getFontColors(smallBgBitmap);
		        
		        collapsedView.setTextColor(getResourceId(context, "id", "braze_notification_title"), fontColors[0]);
		        // Title and message come from the "t" and "a" notification extras, rendered as
		        // HTML when the Braze configuration enables it.
		        collapsedView.setTextViewText(getResourceId(context, "id", "braze_notification_title"), HtmlUtils.getHtmlSpannedTextIfEnabled(brazeConfigurationProvider, notificationExtras.getString("t")));
		        
		        collapsedView.setTextColor(getResourceId(context, "id", "braze_notification_message"), fontColors[1]);
		        collapsedView.setTextViewText(getResourceId(context, "id", "braze_notification_message"), HtmlUtils.getHtmlSpannedTextIfEnabled(brazeConfigurationProvider, notificationExtras.getString("a")));
	        }
	        		        
		    notificationBuilder.setCustomContentView(collapsedView);
		}

		if (bigBgBitmap != null)
		{
	        // The expanded view shows only the big background and the app icon; the decoration
	        // image and the text overlay apply to the collapsed view alone.
	        RemoteViews expandedView = new RemoteViews(context.getPackageName(), getResourceId(context, "layout", "braze_notification_expanded"));
	        
	        expandedView.setImageViewBitmap(getResourceId(context, "id", "braze_notification_bg"), bigBgBitmap);
	        expandedView.setImageViewResource(getResourceId(context, "id", "braze_notification_icon"), getResourceId(context, "drawable", "icon"));
	        
	        notificationBuilder.setCustomBigContentView(expandedView);
		}
		
		return notificationBuilder.build();
	}

	@Override
	@Deprecated
	public Notification createNotification(AppboyConfigurationProvider appboyConfigurationProvider, Context context, Bundle notificationExtras, Bundle appboyExtras)
	{
		// The older signature always yields no notification.
		return null;
	}
}
