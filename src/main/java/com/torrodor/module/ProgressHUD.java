/*
 * A Dialog subclass with two static builders that create a centred, dimmed HUD from the
 * "custom_progress_hud" layout and the "ProgressHUD" style, both looked up by name, and show it
 * unless the activity is finishing. The first takes a message plus cancel settings and a cancel
 * listener; the second takes a title, a message and an image resource and is never cancelable.
 * Each returns the dialog so the caller can dismiss it later. Both cast the given Context to
 * Activity, so it must be one.
 */
package com.torrodor.module;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.torrodor.tools.ResUtils;

public class ProgressHUD extends Dialog{

	public ProgressHUD(Context context) {
        super(context);
    }

    public ProgressHUD(Context context, int theme) {
        super(context, theme);
    }

    /**
     * Empty override: the base class handling of focus changes is not called.
     */
    @Override
    public void onWindowFocusChanged(boolean hasFocus){
    }

    public static ProgressHUD show(Context ctn, CharSequence message, boolean indeterminate, boolean cancelable, DialogInterface.OnCancelListener cancelListener) {
        Activity currentActivity=(Activity) ctn;
        int mCustomProgressHudResID     = ResUtils.getLayoutResIDByName(ctn,"custom_progress_hud");
        int mProgressHUDStyleResID      = ResUtils.getStyleResIDByName(ctn,"ProgressHUD");
        int mMessageResID        = ResUtils.getIdResIDByName(ctn,"message");
        
        ProgressHUD dialog = new ProgressHUD(ctn, mProgressHUDStyleResID);
        dialog.setTitle("");
        // The lookups below need the content set first, since findViewById searches the view
        // inflated here.
        dialog.setContentView(mCustomProgressHudResID);
        TextView tv = (TextView) dialog.findViewById(mMessageResID);
        // A null or empty message hides the text view; otherwise only its text is set, and its
        // visibility stays as the layout defines it.
        if (message == null || message.length() == 0) {
            tv.setVisibility(View.GONE);
        } else {
            tv.setText(message);
        }
        dialog.setCancelable(cancelable);
        // cancelListener is passed on as is; it is called when the dialog is cancelled, for
        // example by the back key when cancelable is true.
        dialog.setOnCancelListener(cancelListener);
        // Gravity is set on the window's attribute object, then the dim of 0.2 is added and the
        // attributes set back so both apply.
        dialog.getWindow().getAttributes().gravity=Gravity.CENTER;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        // The dialog is returned even when it was not shown because the activity is finishing.
        if (!currentActivity.isFinishing()){
            dialog.show();
        }
        return dialog;
    }
    
    public static ProgressHUD show(Context ctn, CharSequence title,CharSequence message, int resId) {
        Activity currentActivity=(Activity) ctn;
        int mCustomProgressHudResID     = ResUtils.getLayoutResIDByName(ctn,"custom_progress_hud");
        int mProgressHUDStyleResID      = ResUtils.getStyleResIDByName(ctn,"ProgressHUD");
        int mTitleResID        = ResUtils.getIdResIDByName(ctn,"title");
        int mMessageResID        = ResUtils.getIdResIDByName(ctn,"message");
        int mSpinnerImageViewResID = ResUtils.getIdResIDByName(ctn,"spinnerImageView");
        
        ProgressHUD dialog = new ProgressHUD(ctn, mProgressHUDStyleResID);
        dialog.setTitle("");
        dialog.setContentView(mCustomProgressHudResID);
        TextView tv1 = (TextView) dialog.findViewById(mTitleResID);
        TextView tv2 = (TextView) dialog.findViewById(mMessageResID);
        ImageView iv = (ImageView) dialog.findViewById(mSpinnerImageViewResID);
        // Title and message each hide when null or empty and are made visible otherwise, so either
        // may be left out.
        if (title == null || title.length() == 0) {
            tv1.setVisibility(View.GONE);
        } else {
            tv1.setText(title);
            tv1.setVisibility(View.VISIBLE);
        }
        if (message == null || message.length() == 0) {
            tv2.setVisibility(View.GONE);
        } else {
            tv2.setText(message);
            tv2.setVisibility(View.VISIBLE);
        }
        // -1 keeps whatever image the spinner view already shows from the layout.
        if (resId != -1) {
            iv.setImageResource(resId);
        }
        // This variant is never cancelable and sets no cancel listener.
        dialog.setCancelable(false);
        dialog.getWindow().getAttributes().gravity=Gravity.CENTER;
        WindowManager.LayoutParams lp = dialog.getWindow().getAttributes();
        lp.dimAmount = 0.2f;
        dialog.getWindow().setAttributes(lp);
        if (!currentActivity.isFinishing()){
            dialog.show();
        }
        return dialog;
    }
}
