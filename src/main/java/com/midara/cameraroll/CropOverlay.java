/*
 * Draws a translucent dark layer over the whole view with a circular hole in it, marking a round
 * crop area. The hole sits between configurable top and bottom offsets. On every size change the
 * overlay bitmap is rebuilt and the circle's bounding square is reported through OnResizeListener.
 * getCropRect depends on a previous size change with non-zero dimensions, since only that sets the
 * circle's position and radius.
 */
package com.midara.cameraroll;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

public class CropOverlay extends ImageView {

    /**
     * Black with alpha 0x99, so the image shows through dimmed.
     */
    private static final int OVERLAY_COLOR = 0x99000000;

    public interface OnResizeListener {
        void onResize(Rect rect);
    }

    public CropOverlay(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.CropOverlay,
                0, 0);

        try {
            // Defaults are 12 raw pixels when the attribute is absent.
            mCircleTopOffsetPx = a.getDimensionPixelSize(R.styleable.CropOverlay_circleTopOffset, 12);
            mCircleBottomOffsetPx = a.getDimensionPixelSize(R.styleable.CropOverlay_circleBottomOffset, 12);
        } finally {
            a.recycle();
        }

        // Returning false leaves touches unconsumed.
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                return false;
            }
        });
    }

    public void setOnResizeListener(OnResizeListener listener) {
        mOnResizeListener = listener;
    }

    /**
     * The bounding square of the circle, in view coordinates.
     */
    public Rect getCropRect() {
        return new Rect(mCirclePos.x - mCircleRadius, mCirclePos.y - mCircleRadius,
                mCirclePos.x + mCircleRadius, mCirclePos.y + mCircleRadius);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        Bitmap bitmap = createOverlay();
        if (bitmap != null) {
            setImageBitmap(bitmap);
            if (mOnResizeListener != null) {
                mOnResizeListener.onResize(getCropRect());
            }
        }
    }

    private Bitmap createOverlay() {
        if (getHeight() == 0 || getWidth() == 0) return null;

        // The circle fits between the offsets: on a 1080x1500 view with offsets of 12,
        // canvasHeight is 1476, the radius is 540 and the centre is (540, 750).
        int canvasHeight = getHeight() - mCircleBottomOffsetPx - mCircleTopOffsetPx;

        mCircleRadius = Math.min(getWidth(), canvasHeight) / 2;
        mCirclePos = new Point(getWidth() / 2, canvasHeight / 2 + mCircleTopOffsetPx);

        Bitmap bitmap = Bitmap.createBitmap(getWidth(), getHeight(), Bitmap.Config.ARGB_8888);

        Canvas canvas = new Canvas(bitmap);
        Path circle = new Path();

        Paint paint = new Paint();
        paint.setColor(OVERLAY_COLOR);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);

        circle.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
        circle.close();

        if (mCirclePos != null) {
            circle.addCircle(mCirclePos.x, mCirclePos.y, mCircleRadius, Path.Direction.CW);
            circle.close();
        }

        // With even-odd fill, the region inside both the rectangle and the circle stays unpainted,
        // which creates the hole.
        circle.setFillType(Path.FillType.EVEN_ODD);

        canvas.drawPath(circle, paint);
        return bitmap;
    }

    private int mCircleRadius;
    private Point mCirclePos;
    private int mCircleBottomOffsetPx;
    private int mCircleTopOffsetPx;

    private OnResizeListener mOnResizeListener;
}
