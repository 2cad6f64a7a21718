/*
 * Hides a RotateTextToast by fading out its layout, removing the layout's parent from the toast's
 * root view and clearing the layout reference.
 */
package com.torrodor.module;

import android.view.View;

/**
 * 字串頁面移除類別。(元件之間)
 * 
 */
final class RotateTextToastHideTask implements Runnable
{
    final RotateTextToast toast;
    RotateTextToastHideTask(RotateTextToast toast)
    {
    	this.toast = toast;
    }
    @Override
    public final void run() 
    {
    	// toastLayout must not be null here, because getParent is called on it with no check.
    	RotateTextToast.fadeOut(this.toast.toastLayout);
		this.toast.rootView.removeView((View) this.toast.toastLayout.getParent());
		this.toast.toastLayout = null;
    }
}
