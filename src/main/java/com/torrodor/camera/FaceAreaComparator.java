/*
 * compare subtracts the first face's rect width from the second's, so a wider first face gives a
 * negative result and sorts earlier; equal widths give 0.
 */
package com.torrodor.camera;

import android.hardware.Camera;

import java.util.Comparator;

// Sorts faces by rect width, widest first
final class FaceAreaComparator implements Comparator {
	final MagicWandFaceView view;

	FaceAreaComparator(MagicWandFaceView magicwandfaceview) {
		view = magicwandfaceview;
	}

	@Override
	public final int compare(Object obj, Object obj1) {
		Camera.Face face = (Camera.Face) obj;
		Camera.Face face1 = (Camera.Face) obj1;
		return face1.rect.width() - face.rect.width();
	}
}
