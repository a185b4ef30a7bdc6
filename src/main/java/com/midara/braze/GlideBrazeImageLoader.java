package com.midara.braze;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;

import com.braze.images.IBrazeImageLoader;
import com.bumptech.glide.Glide;

/**
 * Braze's image loader through Glide. Push images are loaded on the caller's (background) thread.
 */
public class GlideBrazeImageLoader implements IBrazeImageLoader {
    @Override
    public Bitmap getPushBitmapFromUrl(Context context, Bundle extras, String imageUrl, Object viewBounds) {
        try {
            return Glide.with(context).asBitmap().load(imageUrl).submit().get();
        } catch (Exception e) {
            Log.e(BrazeBridge.TAG, "getPushBitmapFromUrl: couldn't load " + imageUrl, e);
            return null;
        }
    }
}
