package com.torrodor.module;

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
    	FaceTextToast.fadeOut(this.toast.toastLayout);
		// fadeOut and removeView both use toastLayout, so it is cleared only after both calls.
		this.toast.rootView.removeView(this.toast.toastLayout);
		this.toast.toastLayout = null;
    }
}
