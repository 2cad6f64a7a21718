/*
 * A LinearLayout holding a single ImageView that serves as a floating button in its own window,
 * both draggable and tappable. A press records where the finger landed; movement beyond 20 pixels
 * moves the window through WindowManager with layout params taken from the application object, and
 * a release near the start counts as a click.
 */
package com.torrodor.camera;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.torrodor.application.FiebotApp;
import com.torrodor.lib.DebugLog;

/**
 * 浮动的线性布局
 **/

public class FloatLinearLayout extends LinearLayout {

    private WindowManager windowManager;
    private WindowManager.LayoutParams layoutParams;
    private float startRawX;
    private float startRawY;
    private float downX;
    private float downY;
    private float rawX;
    private float rawYOffset;
    private ImageView imageView;
    private View.OnClickListener clickListener;

    public FloatLinearLayout(Context context) {
        super(context);

        Context appContext = getContext().getApplicationContext();
        windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
        // The application context must be a FiebotApp or the cast throws; these are the params
        // that updatePosition edits and hands back to the window manager.
        layoutParams = ((FiebotApp) appContext).getWindowParams();

        imageView = new ImageView(context);
        addView(imageView);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        Rect r = new Rect();
        getWindowVisibleDisplayFrame(r);
        int statusBarHeight = r.top;
        rawX = ev.getRawX();
        // Raw Y minus the top of the visible display frame, which the code treats as the status
        // bar height, so drag positions line up with the window's y coordinate.
        rawYOffset = ev.getRawY() - statusBarHeight;

        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                startRawX = rawX;
                startRawY = rawYOffset;
                break;
            case MotionEvent.ACTION_MOVE:
                float moveX = Math.abs(rawX - startRawX);
                float moveY = Math.abs(rawYOffset - startRawY);
                if (moveX > 20 || moveY > 20) {
                    updatePosition();
                }
                break;
            case MotionEvent.ACTION_UP:
                float moveUpX = Math.abs(rawX - startRawX);
                float moveUpY = Math.abs(rawYOffset - startRawY);
                DebugLog.logShow("moveUpX:" + moveUpX + "  moveUpY:" + moveUpY);

                // Exactly 20 pixels on one axis matches neither branch: with moveUpX 20 and
                // moveUpY 5 the release is neither a click nor a move.
                if (moveUpX < 20 && moveUpY < 20) {
                    if (clickListener != null) {
                        clickListener.onClick(this);
                    }
                } else if (moveUpX > 20 || moveUpY > 20) {
                    updatePosition();
                    downY = 0.0f;
                    downX = 0.0f;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void updatePosition() {
        // Subtracting the press point inside the view keeps the grabbed spot under the finger: a
        // press 15,10 into the view at raw 300,500 puts the window at 285,490.
        layoutParams.x = (int) (rawX - downX);
        layoutParams.y = (int) (rawYOffset - downY);
        windowManager.updateViewLayout(this, layoutParams);
    }

    @Override
    public void setOnClickListener(View.OnClickListener l) {
        this.clickListener = l;
    }

    public void setImageIcon(int drawableId) {
        imageView.setImageResource(drawableId);
    }

    public void setChildImageRotation(int angle) {
        imageView.setRotation(angle);
    }
}
