/*
 * Turns vertical flings into preview actions. A fling of more than 100 pixels upward with
 * velocityY below -200 calls bottomToTopFling, the mirror case calls topToBottomFling, and every
 * fling is reported as handled.
 */
package com.torrodor.touch;

import android.view.GestureDetector;
import android.view.MotionEvent;

import com.torrodor.lib.DebugLog;

public class MyCameraOnGestureListener extends GestureDetector.SimpleOnGestureListener {
	private PreviewMoveAction previewMoveAction;

	public void setPreviewMoveAction(PreviewMoveAction previewMoveAction) {
		this.previewMoveAction = previewMoveAction;
	}

	@Override
	public boolean onDown(MotionEvent e) {
		// Returning false reports the down event as not handled to whoever calls the detector.
		return false;
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		float mX = e1.getY() - e2.getY();
		float mY = e1.getX() - e2.getX();
		DebugLog.logShow("mY:" + mX);
		DebugLog.logShow("mX:" + mY);
		DebugLog.logShow("velocityX:" + velocityX);
		DebugLog.logShow("velocityY:" + velocityY);

		// 由下向上滑
		if (e1.getY() - e2.getY() > 100 && velocityY < -200) {
			DebugLog.logShow("由下向上滑 ：錄影切拍照");
			if (this.previewMoveAction != null) {
				previewMoveAction.bottomToTopFling();
			}

		} else if (e1.getY() - e2.getY() < -100 && velocityY > 200) {
			DebugLog.logShow("由上向下滑:拍照切錄影");
			if (this.previewMoveAction != null) {
				previewMoveAction.topToBottomFling();
			}
		}
		return true;
	}

	public interface PreviewMoveAction {
		public void bottomToTopFling();

		public void topToBottomFling();

		public void rightToLeftFling();

		public void leftToRightFling();

	}
}
