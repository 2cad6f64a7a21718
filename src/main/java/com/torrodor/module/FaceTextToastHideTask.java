/*
 * Hides a FaceTextToast: fades its layout out, removes the layout's parent from the toast's root
 * view and clears the layout reference.
 */
package com.torrodor.module;

import android.view.View;

/**
 * 移除 FaceTextToast 的視圖。(元件之間)
 * 
 */
final class FaceTextToastHideTask implements Runnable
{
    final FaceTextToast toast;
    FaceTextToastHideTask(FaceTextToast toast)
    {
    	this.toast = toast;
    }
    @Override
    public final void run() 
    {
    	// A null layout means the toast is already hidden, so a repeated run does nothing.
    	if (this.toast.toastLayout == null)
    	{
    		return;
    	}
    	FaceTextToast.fadeOut(this.toast.toastLayout);
		this.toast.rootView.removeView((View) this.toast.toastLayout.getParent());
		// Clearing the reference is what makes a later run return early above.
		this.toast.toastLayout = null;
    }
}
