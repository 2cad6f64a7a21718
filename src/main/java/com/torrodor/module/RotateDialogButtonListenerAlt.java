/*
 * Handles a click on a RotateDialog button the same way: it runs an optional callback, then
 * dismisses the dialog.
 */
package com.torrodor.module;

import android.view.View;

/**
 * 這裡主要是點旋轉選單裡面的button之後觸發的事件。 
 * @see RotateDialog
 */
final class RotateDialogButtonListenerAlt implements View.OnClickListener 
{

	final RotateDialog dialog;
    private final Runnable callback;
	/**
	 * 內部變數初始化
	 * @param dialog 對話窗口
	 * @param callback 回調事件 可為空 
	 */
    RotateDialogButtonListenerAlt(RotateDialog dialog,Runnable callback) 
    {
    	this.dialog = dialog;
    	this.callback = callback;
    }

    /**
     * The callback runs first when one was given. The dialog is dismissed afterwards in every
     * case, including a null callback.
     */
    @Override
    public final void onClick(View v) 
    {
        if (callback != null)
        {
            callback.run();
        }
        this.dialog.dismissDialog();
    }
 }
