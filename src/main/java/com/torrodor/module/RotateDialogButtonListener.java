/*
 * Handles a click on a RotateDialog button by running an optional callback and then dismissing the
 * dialog.
 */
package com.torrodor.module;

import android.view.View;

/**
 * 這裡主要是點旋轉選單裡面的button之後觸發的事件。 
 * @see RotateDialog
 */
final class RotateDialogButtonListener implements View.OnClickListener 
{

	final RotateDialog dialog;
    private final Runnable callback;

    RotateDialogButtonListener(RotateDialog dialog,Runnable callback) 
    {
    	this.dialog = dialog;
    	this.callback = callback;
    }
    /**
     * 使用callBack的worker自訂執行任務，選完Dialog消失。
     */
    @Override
    public final void onClick(View v) 
    {
        // The callback may be null, and in that case the click only dismisses the dialog.
        if (callback != null)
        {
            callback.run();
        }
        // Dismissal comes after the callback, so the callback runs before the dialog goes away.
        this.dialog.dismissDialog();
    }
 }
