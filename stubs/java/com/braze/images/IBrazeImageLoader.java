// Stand-in for Braze's SDK: the image loader the app hands Braze, which push code asks for images.
package com.braze.images;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;

public interface IBrazeImageLoader {
    /** Blocks until the image at imageUrl is loaded; null when it can't be. viewBounds may be null. */
    Bitmap getPushBitmapFromUrl(Context context, Bundle extras, String imageUrl, Object viewBounds);
}
