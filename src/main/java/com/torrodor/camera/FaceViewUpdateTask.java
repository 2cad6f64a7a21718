/*
 * Runnable that refreshes the held face view each time it is run, typically after being posted.
 */
package com.torrodor.camera;

final class FaceViewUpdateTask implements Runnable
{
	final MagicWandFaceView faceView;
	FaceViewUpdateTask(MagicWandFaceView faceView)
	{
		this.faceView = faceView;
	}
	
	@Override
	public final void run()
	{
		faceView.updateFaceView();
	}
}
