/*
 * Clips each draw of the image to a circle centred in the area inside the padding, with a radius
 * of half the smaller side. ImageView draws the picture unchanged inside that clip.
 */
package com.example.zhou.iwrite.com.example.zhou.iwrite.circleimgview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.os.Build;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

/**
 * An ImageView that draws its picture clipped to the largest circle fitting its content area.
 * Used for user avatars (Glide targets, setImageURI, setImageBitmap).
 */
public class CircleImageView extends ImageView {

    /**
     * One path reused on every draw and reset before it is rebuilt, so onDraw allocates nothing.
     */
    private final Path mClipPath = new Path();

    public CircleImageView(Context context) {
        this(context, null);
    }

    public CircleImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CircleImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Hardware-accelerated canvases support clipPath only from API 18 on.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int left = getPaddingLeft();
        int top = getPaddingTop();
        int width = getWidth() - left - getPaddingRight();
        int height = getHeight() - top - getPaddingBottom();
        mClipPath.reset();
        // A 100x80 content area with 10 px padding on the left and top gives centre (60, 50) and
        // radius 40.
        mClipPath.addCircle(left + width / 2f, top + height / 2f,
                Math.min(width, height) / 2f, Path.Direction.CW);
        // Saving and restoring by count ends the clip with the image, so what View draws after
        // onDraw is not clipped.
        int iSave = canvas.save();
        canvas.clipPath(mClipPath);
        super.onDraw(canvas);
        canvas.restoreToCount(iSave);
    }
}
