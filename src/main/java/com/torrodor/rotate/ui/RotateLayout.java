/*
 * Lays out a single child and rotates it by 0, 90, 180 or 270 degrees, swapping width and height
 * for quarter turns. setOrientation stores the angle modulo 360 and requests layout. onMeasure
 * then measures the child with suitable specs, sizes this view, and sets the child's translation
 * and rotation. onLayout places the child at the origin with the matching size. Any other angle
 * measures this view as 0 by 0 and does not lay the child out again.
 */
package com.torrodor.rotate.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/** A layout that rotates its content by a specified degree. */
public class RotateLayout extends ViewGroup implements Rotatable {

    /**
     * Only the first child is used. It is captured once inflation finishes.
     */
    private View child;
    private int orientation;

    public RotateLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        setBackgroundResource(android.R.color.transparent);
    }

    @Override
    protected void onFinishInflate() {
        // At least one child must be declared. With none, getChildAt returns null and the pivot
        // calls fail.
        child = getChildAt(0);
     // 軸心點
        child.setPivotX(0);
        // The pivot is the child's top-left corner, which is why onMeasure shifts the child after
        // rotating it.
        child.setPivotY(0);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        int width = right - left;
        int height = bottom - top;
        switch (orientation) {
            case 0:
            case 180:
                // The child is laid out at the origin. Its visible position comes from the
                // translation and rotation set in onMeasure.
                child.layout(0, 0, width, height);
                break;
            case 90:
            case 270:
                // The child gets the swapped size. For example, a 200x100 layout lays out a
                // 100x200 child.
                child.layout(0, 0, height, width);
                break;
            default:
                break;
        }
    }

    /*
     * For 90 and 270 the child is measured with the width and height specs
     * swapped, and this layout takes the child's swapped size. The child is
     * rotated around its top-left corner, so it is translated to keep the
     * rotated content inside this layout's bounds.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int myWidth = 0, myHeight = 0;
        switch (orientation) {
            case 0:
            case 180:
                measureChild(child, widthMeasureSpec, heightMeasureSpec);
                myWidth = child.getMeasuredWidth();
                myHeight = child.getMeasuredHeight();
                break;
            case 90:
            case 270:
                measureChild(child, heightMeasureSpec, widthMeasureSpec);
                myHeight = child.getMeasuredWidth();
                myWidth = child.getMeasuredHeight();
                break;
            default:
                break;
        }
        setMeasuredDimension(myWidth, myHeight);
        switch (orientation) {
            case 0:
                child.setTranslationX(0);
                child.setTranslationY(0);
                break;
            case 180:
                // Rotating by -180 around the top-left moves the content to negative x and y.
                // Shifting by the full size brings it back; for example, a 300x100 layout shifts
                // the child by (300, 100).
                child.setTranslationX(myWidth);
                child.setTranslationY(myHeight);
                break;
            case 90:
                child.setTranslationX(0);
                // A -90 turn around the top-left lifts the content above the top edge by the
                // child's width, which is myHeight, so the child is shifted down by that amount.
                child.setTranslationY(myHeight);
                break;
            case 270:
                child.setTranslationX(myWidth);
                // A -270 turn (a quarter turn clockwise) puts the content left of the left edge by
                // the child's height, which is myWidth, so the child is shifted right by that
                // amount.
                child.setTranslationY(0);
                break;
            default:
                break;
        }
        // The angle is negated because positive setRotation values turn clockwise. The content
        // therefore turns counter-clockwise by the orientation.
        child.setRotation(-orientation);
    }

    @Override
    public void setOrientation(int orientation) {
    	// A negative angle stays negative; for example, -90 % 360 is -90, which matches no case in
    	// onMeasure or onLayout.
    	orientation %= 360;
        // An unchanged angle returns early, so no layout pass is requested.
        if (this.orientation == orientation) {
            return;
        }
        this.orientation = orientation;
        requestLayout();
    }

}
