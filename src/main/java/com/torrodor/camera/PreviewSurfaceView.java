/*
 * SurfaceView that turns two-finger pinch gestures into stepwise zoom calls on an attached
 * CameraView. onTouchEvent tracks a touch mode and a baseline finger spacing; a move in zoom mode
 * compares the current spacing with the baseline and calls zoom in or out. Single-finger drags are
 * recorded but cause no action.
 */
package com.torrodor.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.SurfaceView;

public class PreviewSurfaceView extends SurfaceView {

    public interface PreviewMotionEvent {
        void longClick();
    }

    private final static int MOD_NONE = 0;
    private final static int MOD_DRAG = 1;
    private final static int MOD_ZOOM = 2;


    /**
     * Only MOD_ZOOM changes behavior; MOD_DRAG marks a single-finger touch.
     */
    private int touchMode = MOD_NONE;
    private float lastSpacing = 1f;

    private CameraView cameraView;

    public PreviewSurfaceView(Context context) {
        super(context);
    }

    public PreviewSurfaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setCameraView(CameraView cameraView) {
        this.cameraView = cameraView;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                touchMode = MOD_DRAG;
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                // A second finger sets the baseline spacing, and zoom mode starts only when the
                // fingers are more than 10 px apart.
                lastSpacing = spacing(event);
                float calculateSpace = spacing(event);
                if (calculateSpace > 10f) {
                    touchMode = MOD_ZOOM;
                }
                break;
            case MotionEvent.ACTION_UP:
                touchMode = MOD_NONE;
                break;
            // Lifting any finger ends zoom mode, so a new second finger is needed to zoom again.
            case MotionEvent.ACTION_POINTER_UP:
                touchMode = MOD_NONE;
                break;
            case MotionEvent.ACTION_MOVE:
                if (touchMode == MOD_ZOOM) {
                    float space = spacing(event);

                    if (space > 10f) {
                        // Each change of more than 25 px from the baseline gives one zoom step and
                        // resets the baseline; for example, 200 to 230 px gives one zoom in with a
                        // new baseline of 230.
                        float scale = space / lastSpacing;
                        if (cameraView != null) {
                            if (scale > 1) {
                                if (Math.abs(lastSpacing - space) > 25f) {
                                    cameraView.cameraZoomIn(false);
                                    lastSpacing = space;
                                }
                            } else {
                                if (Math.abs(lastSpacing - space) > 25f) {
                                    cameraView.cameraZoomOut(false);
                                    lastSpacing = space;
                                }
                            }
                        }
                    }
                }
                break;
        }
        // Every event is consumed, so this view receives the full gesture sequence.
        return true;
    }

    /**
     * Reads pointers 0 and 1, so it is called only on pointer-down and zoom-mode moves, when two
     * fingers are down.
     */
    public float spacing(MotionEvent event) {
        float x = event.getX(0) - event.getX(1);
        float y = event.getY(0) - event.getY(1);
        return (float) Math.sqrt(x * x + y * y);
    }
}
