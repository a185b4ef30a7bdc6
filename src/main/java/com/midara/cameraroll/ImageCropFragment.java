/*
 * Shows one image for square cropping and returns the crop to the host activity. The image is read
 * from mImageUri and rotated upright using its EXIF orientation. It is then given to ImageScroll
 * for panning and zooming. Each resize of the CropOverlay passes the new crop rect to
 * ImageScroll.setupScroll, which fits the image to it. On accept, getCroppedImage maps the overlay
 * rect through the view scale, the pinch scale and the container scroll back to bitmap pixels, and
 * draws that region into an mCropSize square. setCropSize and setImageUri must be called before
 * the view is created, and the host activity must implement Listener.
 */
package com.midara.cameraroll;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.exifinterface.media.ExifInterface;
import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.io.InputStream;

public class ImageCropFragment extends Fragment
{
    private Listener mListener;

    private Uri mImageUri;
    /**
     * Side length of the output bitmap in pixels; it must be positive because Bitmap.createBitmap
     * rejects a zero size.
     */
    private int mCropSize;

    private ImageView mImageView;
    private RelativeLayout mImageViewContainer;

    private CropOverlay mCropOverlay;
    private ImageScroll mImageScroll;

    private Bitmap mImage;

    public ImageCropFragment()
    {
    }

    public void setCropSize(int cropSize)
    {
        mCropSize = cropSize;
    }

    public void setImageUri(Uri imageUri)
    {
        mImageUri = imageUri;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.fragment_avatar_image_crop, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // Throws ClassCastException if the host activity does not implement Listener.
        mListener = (Listener)getActivity();

        TextView tv = view.findViewById(R.id.adjust_label);
        tv.setText(AndroidCamRoll.GetTextDict("ID_CAMROLL_ADJUST_LABEL"));

        ImageButton acceptButton = view.findViewById(R.id.accept_button);
        acceptButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                mListener.onCropAccepted(getCroppedImage());
            }
        });

        ImageButton backButton = view.findViewById(R.id.back_button);
        backButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getActivity().onBackPressed();
            }
        });

        // After recreation, the saved values replace whatever the setters supplied; crop_size is
        // always written by onSaveInstanceState.
        if(savedInstanceState != null)
        {
            if(savedInstanceState.containsKey("uri"))
            {
                mImageUri = savedInstanceState.getParcelable("uri");
            }

            mCropSize = savedInstanceState.getInt("crop_size");
        }

        // The image is loaded before the views are wired, so on failure the activity finishes
        // before any gesture or crop code can touch a null bitmap.
        mImage = getImage();
        if(mImage == null)
        {
            Log.e("ImageCropFragment", "Couldn't read image data.");
            getActivity().setResult(Activity.RESULT_OK);
            getActivity().finish();
            return;
        }

        mImageView = view.findViewById(R.id.image_view);
        mImageViewContainer = view.findViewById(R.id.image_view_container);
        mCropOverlay = view.findViewById(R.id.crop_overlay);
        mImageScroll = view.findViewById(R.id.image_scroll);

        mImageScroll.setImage(mImage);

        // setupScroll needs a crop rect, so ImageScroll is only fitted once the overlay reports
        // its size.
        mCropOverlay.setOnResizeListener(new CropOverlay.OnResizeListener()
        {
            @Override
            public void onResize(Rect cropRect)
            {
                mImageScroll.setupScroll(cropRect);
            }
        });
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);

        if(mImageUri != null)
        {
            outState.putParcelable("uri", mImageUri);
        }
        outState.putInt("crop_size", mCropSize);
    }

    private Bitmap getImage()
    {
        if(mImageUri == null)
        {
            return null;
        }

        // Orientation is read through a separate stream because the decoded bitmap keeps its
        // stored pixel orientation.
        int rotation = getImageRotation(getContext(), mImageUri);

        Bitmap image;
        try
        {
            image = MediaStore.Images.Media.getBitmap(getContext().getContentResolver(), mImageUri);
            image = rotateImage(image, rotation);
        }
        catch(IOException e)
        {
            Log.e("ImageCropFragment", "Couldn't get image from Uri", e);
            return null;
        }

        return image;
    }

    /**
     * Returns clockwise degrees: 90, 180 or 270 for the matching EXIF tag. Mirrored or undefined
     * orientations, and any read error, give 0.
     */
    private static int getImageRotation(Context context, Uri imageUri)
    {
        InputStream in = null;
        try
        {
            in = context.getContentResolver().openInputStream(imageUri);
            ExifInterface exif = new ExifInterface(in);

            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_UNDEFINED);
            switch(orientation)
            {
                case ExifInterface.ORIENTATION_ROTATE_90:
                    return 90;
                case ExifInterface.ORIENTATION_ROTATE_180:
                    return 180;
                case ExifInterface.ORIENTATION_ROTATE_270:
                    return 270;
            }
        }
        catch(Exception e)
        {
            Log.e("ImageCropFragment", "Couldn't read EXIF data", e);
            return 0;
        }
        finally
        {
            if(in != null)
            {
                try
                {
                    in.close();
                }
                catch(IOException e)
                {
                    Log.e("ImageCropFragment", "Failed to close the input stream", e);
                }
            }
        }

        return 0;
    }

    /**
     * Recycles the source bitmap, so callers must use only the returned one. A 90 or 270 degree
     * turn swaps the sides, for example 4000x3000 becoming 3000x4000.
     */
    private static Bitmap rotateImage(Bitmap img, int degree)
    {
        if(degree == 0)
        {
            return img;
        }

        int width = img.getWidth();
        int height = img.getHeight();
        Matrix matrix = new Matrix();
        matrix.postRotate(degree);
        Bitmap rotatedImg = Bitmap.createBitmap(img, 0, 0, width, height, matrix, true);
        img.recycle();

        return rotatedImg;
    }

    /**
     * Maps the on-screen crop rect back to bitmap pixels. viewScale is screen pixels per bitmap
     * pixel at scale 1. For example, a 1080-wide view showing a 2160-wide bitmap gives 0.5. At
     * scale 2, a 600-pixel crop width then covers 600 / 2 / 0.5 = 600 bitmap pixels.
     */
    private Bitmap getCroppedImage()
    {
        // Based on width alone, so it matches the vertical scale only while the view keeps the
        // bitmap's aspect ratio.
        float viewScale = (float)mImageView.getMeasuredWidth() / mImageView.getDrawable().getIntrinsicWidth();

        Rect cropRect = mCropOverlay.getCropRect();

        // Left edge of the drawn image in container coordinates. The pinch scale is drawn about
        // the view's centre, so each side moves in by (w - w*s)/2; for w 1000 and s 1.5 that gives
        // -250. The int cast truncates the result.
        float imageViewScrollX = (int)(mImageView.getLeft() - mImageViewContainer.getScrollX() + (mImageView.getWidth() - mImageView.getWidth() * mImageScroll.getScale()) / 2);
        float imageViewScrollY = (int)(mImageView.getTop() - mImageViewContainer.getScrollY() + (mImageView.getHeight() - mImageView.getHeight() * mImageScroll.getScale()) / 2);

        Bitmap croppedImage = Bitmap.createBitmap(mCropSize, mCropSize, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(croppedImage);

        // Example: cropRect.left 240, an image edge at 40, scale 2 and viewScale 0.5 give (240 -
        // 40) / 2 / 0.5 = 200 bitmap pixels.
        float srcLeft = (cropRect.left - imageViewScrollX) / mImageScroll.getScale() / viewScale;
        float srcTop = (cropRect.top - imageViewScrollY) / mImageScroll.getScale() / viewScale;
        float srcWidth = cropRect.width() / mImageScroll.getScale() / viewScale;
        float srcHeight = cropRect.height() / mImageScroll.getScale() / viewScale;

        // The source rect is widened on each side by mCropSize * 10 / bitmap width; for a 512 crop
        // on a 2048-wide bitmap that is 2.5 pixels, truncated when the Rect is built.
        float offsetWidth = mCropSize * 10.0f / mImageView.getDrawable().getIntrinsicWidth();
        float offsetHeight = mCropSize * 10.0f / mImageView.getDrawable().getIntrinsicHeight();

        Rect srcRect = new Rect((int)(srcLeft - offsetWidth), (int)(srcTop - offsetHeight), (int)(srcLeft + srcWidth + offsetWidth), (int)(srcTop + srcHeight + offsetHeight));
        Rect dstRect = new Rect(0, 0, mCropSize, mCropSize);
        Paint paint = new Paint();
        // drawBitmap scales srcRect to fill the whole mCropSize square.
        c.drawBitmap(mImage, srcRect, dstRect, paint);

        return croppedImage;
    }

    /**
     * The host activity receives a newly created bitmap each time the accept button is pressed.
     */
    public interface Listener
    {
        void onCropAccepted(Bitmap croppedImage);
    }
}
