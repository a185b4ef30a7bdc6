/*
 * Gives the image two touch gestures, pinch-to-zoom and drag-to-pan, both limited so the scaled
 * image always covers the crop rect. Zoom is drawn with a ScaleAnimation kept by fillAfter, so the
 * view's layout size never changes and code works from mScale instead. Panning scrolls the
 * container, and adjustDistX/adjustDistY clamp each step using the current scale and the crop
 * rect. setupScroll must run before any gesture, because the clamps and the scale limits read
 * mCropRect, mMinScale and mMaxScale. ImageCropFragment reads getScale and the same view geometry
 * to map the crop back to bitmap pixels.
 */
package com.midara.cameraroll;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

/*
 * This view handles the avatar image with gestures. Handles only scaling and x, y scrolling.
 * Images are scrolled by setting the scroll values instead of using ImageView matrix property
 */
public class ImageScroll extends LinearLayout
{
    /**
     * Together with the upper bound, this lets a pinch overshoot the limits by these factors;
     * onScaleEnd then snaps back to the strict range.
     */
    private static final float SCALE_GESTURE_LOWER_BOUND = 0.8f;
    private static final float SCALE_GESTURE_UPPER_BOUND = 1.25f;

    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleDetector;

    private float mScale = 1.0f;
    private float mMaxScale;
    private float mMinScale;

    private Rect mCropRect;

    private ImageView mImageView;
    private RelativeLayout mImageViewContainer;

    public ImageScroll(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        initComponents(context);
    }

    public float getScale()
    {
        return mScale;
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();

        mImageView = findViewById(R.id.image_view);
        // These ids must belong to descendants of this layout, because the lookup happens here and
        // not through the activity.
        mImageViewContainer = findViewById(R.id.image_view_container);
    }

    public void setupScroll(Rect cropRect)
    {
        mCropRect = cropRect;

        // The minimum scale makes the image's shorter side match the crop width. Example: crop 600
        // and view 1080x1440 give 600/1080 ≈ 0.556, so the maximum is max(0.556, 1) * 1.25 = 1.25.
        int cropSize = Math.min(mImageView.getWidth(), mImageView.getHeight());
        mMinScale = (float)mCropRect.width() / cropSize;
        mMaxScale = Math.max(mMinScale, 1.0f) * SCALE_GESTURE_UPPER_BOUND;

        int containerWidth = mImageViewContainer.getWidth();
        int containerHeight = mImageViewContainer.getHeight();

        // Fits the image inside the container, but never below the minimum. Example: container
        // 1080x1920 and view 1080x1440 give min(1, 1.333) = 1.
        float fitWidth = (float)containerWidth / mImageView.getWidth();
        float fitHeight = (float)containerHeight / mImageView.getHeight();
        mScale = Math.min(fitWidth, fitHeight);
        mScale = Math.max(mMinScale, mScale);

        ScaleAnimation anim = new ScaleAnimation(1, mScale, 1, mScale, mImageView.getPivotX(), mImageView.getPivotY());
        anim.setFillAfter(true);
        mImageView.startAnimation(anim);

        // A zero distance still goes through the clamps, which pull the image over the crop rect.
        mImageViewContainer.scrollBy((int)adjustDistX(0.0f), (int)adjustDistY(0.0f));
    }

    public void setImage(Bitmap image)
    {
        mImageView.setImageBitmap(image);
    }

    private void initComponents(Context context)
    {
        setupScaleDetector(context);
        setupGestureDetector(context);
    }

    private void setupScaleDetector(Context context)
    {
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            @Override
            public boolean onScale(ScaleGestureDetector detector)
            {
                float newScale = mScale * detector.getScaleFactor();
                // Example with limits 0.556 to 1.25: during the gesture the scale may range from
                // 0.444 to 1.5625.
                newScale = Math.min(mMaxScale * SCALE_GESTURE_UPPER_BOUND, Math.max(mMinScale * SCALE_GESTURE_LOWER_BOUND, newScale));
                // The animation starts from the old scale and has zero duration, so each pinch
                // step shows at once and fillAfter keeps it.
                ScaleAnimation anim = new ScaleAnimation(mScale, newScale, mScale, newScale, mImageView.getPivotX(), mImageView.getPivotY());
                mScale = newScale;
                anim.setFillAfter(true);
                anim.setDuration(0);
                mImageView.startAnimation(anim);

                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector)
            {
                // On release the scale is clamped to the strict range and animated over 300 ms.
                // Scroll is re-clamped when the animation ends, since the image bounds change
                // until then, or at once when the scale is already in range.
                float newScale = Math.min(mMaxScale, Math.max(mMinScale, mScale));
                if(newScale != mScale)
                {
                    ScaleAnimation anim = new ScaleAnimation(mScale, newScale, mScale, newScale, mImageView.getPivotX(), mImageView.getPivotY());
                    mScale = newScale;
                    anim.setDuration(300);
                    anim.setFillAfter(true);
                    anim.setAnimationListener(new Animation.AnimationListener()
                    {
                        @Override
                        public void onAnimationStart(Animation animation)
                        {
                        }

                        @Override
                        public void onAnimationEnd(Animation animation)
                        {
                            mImageViewContainer.scrollBy((int)adjustDistX(0.0f), (int)adjustDistY(0.0f));
                        }

                        @Override
                        public void onAnimationRepeat(Animation animation)
                        {
                        }
                    });

                    mImageView.startAnimation(anim);
                }
                else
                {
                    mImageViewContainer.scrollBy((int)adjustDistX(0.0f), (int)adjustDistY(0.0f));
                }
            }
        });
    }

    private void setupGestureDetector(Context context)
    {
        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener()
        {
            @Override
            public boolean onDown(MotionEvent e)
            {
                mImageView.animate().cancel(); // Stop the flinging
                // Returning true from onDown is what makes GestureDetector deliver the onScroll
                // events that follow.
                return true;
            }

            /*
             * Scrolling is handled by setting the scroll values of the Image container
             */
            @Override
            public boolean onScroll(MotionEvent e, MotionEvent e2, float distanceX, float distanceY)
            {
                // distanceX is the previous position minus the current one, so dragging left
                // scrolls the content left, as scrollBy expects.
                mImageViewContainer.scrollBy((int)adjustDistX(distanceX), (int)adjustDistY(distanceY));
                return true;
            }
        });
    }

    /*
     * Try to scroll the image view by the distance calculated by onScroll, but restrict the scroll to prevent empty
     * spaces
     */
    private float adjustDistX(float distanceX)
    {
        float imageViewScrollX = mImageView.getLeft() - mImageViewContainer.getScrollX() + (mImageView.getWidth() - mImageView.getWidth() * mScale) / 2;
        float targetWidth = mImageView.getWidth() * mScale;

        // Scrolling by d moves the image edge from L to L - d. Keeping it within the crop means d
        // >= L - crop.left and d <= L - (crop.right - targetWidth). Example: L 0, width 1200, crop
        // 240..840 allow d from -240 to 360, so 500 becomes 360. If the image is narrower than the
        // crop, the lower bound wins and the left edges line up.
        return Math.max(imageViewScrollX - mCropRect.left, Math.min(imageViewScrollX - (mCropRect.right - targetWidth), distanceX));
    }

    /*
     * Try to scroll the image view by the distance calculated by onScroll, but restrict the scroll to prevent empty
     * spaces
     */
    private float adjustDistY(float distanceY)
    {
        float targetHeight = mImageView.getHeight() * mScale;
        float imageViewScrollY = mImageView.getTop() - mImageViewContainer.getScrollY() + (mImageView.getHeight() - mImageView.getHeight() * mScale) / 2;

        // Same rule as the horizontal clamp, using the top edge, the crop's top and bottom, and
        // the scaled height.
        return Math.max(imageViewScrollY - mCropRect.top, Math.min(imageViewScrollY - (mCropRect.bottom - targetHeight), distanceY));
    }

    @Override
    public boolean onTouchEvent(MotionEvent e)
    {
        // Both detectors see every event, and returning true keeps the rest of the touch stream
        // coming to this view.
        mScaleDetector.onTouchEvent(e);
        mGestureDetector.onTouchEvent(e);

        return true;
    }
}
