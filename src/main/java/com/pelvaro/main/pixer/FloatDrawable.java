/*
 * Draws a crop-frame border: a thin white rectangle along the bounds plus thicker segments at each
 * corner, running mBorderLength along every edge. setBounds precomputes the line array that draw
 * hands to drawLines, so draw does no geometry. Alpha and color filters are ignored. setColor
 * changes the one paint used for both the rectangle and the corners.
 */
package com.pelvaro.main.pixer;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.Log;

public class FloatDrawable extends Drawable {
    private static final String TAG = "FloatDrawable";
    private Paint mLinePaint;
    private Rect mBounds;

    private float[] mBorderLinePath;
    private int mBorderLength;
    private int mBorderStrokeWidth;
    private float scale;
    private Context mContext;

    public FloatDrawable(Context context) {
        Log.d(TAG, "FloatDrawable ");
        mBounds = new Rect();
        // Eight segments, two per edge, each with two points of two coordinates, make 32 floats.
        mBorderLinePath = new float[8 * 2 * 2];
        mContext = context;
        scale = context.getResources().getDisplayMetrics().density;
        // Converts dp to pixels. On a density-2 screen the corner length is 46 px and the stroke
        // width is 10 px.
        mBorderLength = (int)(23f * scale);
        mBorderStrokeWidth = (int)(5f * scale);
        mLinePaint = new Paint();
        mLinePaint.setStyle(Paint.Style.STROKE);
        mLinePaint.setAntiAlias(true);
        mLinePaint.setColor(Color.WHITE);
    }

    @Override
    public void draw(Canvas canvas) {
        // The outline uses a stroke of about 1 dp, truncated to an int, before the wider corner
        // stroke is applied.
        mLinePaint.setStrokeWidth((int)scale);
        canvas.drawRect(mBounds, mLinePaint);
        mLinePaint.setStrokeWidth(mBorderStrokeWidth);
        canvas.drawLines(mBorderLinePath, mLinePaint);
    }

    @Override
    public void setAlpha(int alpha) {
        return;
    }

    @Override
    public void setColorFilter(ColorFilter cf) {
        return;
    }

    @Override
    public int getOpacity() {
        return 0;
    }

    @Override
    public void setBounds(Rect bounds)
    {
        // Equal bounds skip the log and the recomputation of the line array.
        if (mBounds.equals(bounds))
            return;
        Log.d(TAG, "setBounds:" + bounds + ", mBound=" + mBounds);
        super.setBounds(bounds);
        mBounds.set(bounds);
        // Shifts each thick line half a stroke inward so it lies inside the bounds. With a 10 px
        // stroke the top segments sit at top + 5 and cover top to top + 10.
        int offset = mBorderStrokeWidth / 2;
        // Top edge: one segment from left to left + length, and one from right - length to right.
        mBorderLinePath[0] = bounds.left;
        mBorderLinePath[1] = mBorderLinePath[3] = mBorderLinePath[5] = mBorderLinePath[7] = bounds.top + offset;
        mBorderLinePath[2] = bounds.left + mBorderLength;
        mBorderLinePath[4] = bounds.right - mBorderLength;
        mBorderLinePath[6] = bounds.right;

        // Left edge: vertical segments at left + offset from the top and from the bottom.
        mBorderLinePath[8] = mBorderLinePath[10] = mBorderLinePath[12] = mBorderLinePath[14] = bounds.left + offset;
        mBorderLinePath[9] = bounds.top;
        mBorderLinePath[11] = bounds.top + mBorderLength;
        mBorderLinePath[13] = bounds.bottom - mBorderLength;
        mBorderLinePath[15] = bounds.bottom;

        // Bottom edge, mirroring the top at bottom - offset.
        mBorderLinePath[16] = bounds.left;
        mBorderLinePath[17] = mBorderLinePath[19] = mBorderLinePath[21] = mBorderLinePath[23] = bounds.bottom - offset;
        mBorderLinePath[18] = bounds.left + mBorderLength;
        mBorderLinePath[20] = bounds.right - mBorderLength;
        mBorderLinePath[22] = bounds.right;


        // Right edge, mirroring the left at right - offset.
        mBorderLinePath[24] = mBorderLinePath[26] = mBorderLinePath[28] = mBorderLinePath[30] = bounds.right - offset;
        mBorderLinePath[25] = bounds.top;
        mBorderLinePath[27] = bounds.top + mBorderLength;
        mBorderLinePath[29] = bounds.bottom - mBorderLength;
        mBorderLinePath[31] = bounds.bottom;
    }

    void setColor(int c) {
        mLinePaint.setColor(c);
    }
}
