/*
 * Static mappers from a face rectangle to a one-byte dock move command. Each compares the face
 * centre with moveRect's centre to choose one of four quadrants, then picks a code from 37 to 40
 * using the imageWidth value and whether cameraId is 0. Comparisons are strict, so a centre
 * exactly on moveRect's centre column or row, or an imageWidth value a method does not list,
 * leaves the result 0.
 */
package com.torrodor.camera.facetracking;

import android.graphics.RectF;

import com.torrodor.lib.DebugLog;

// Picks the dock move command from the face's quadrant relative to moveRect, the orientation and the camera
public class DeviceMoveUtils {
	
	/**
	 * Quadrants are tested in the order right-above, right-below, left-above, left-below; y grows
	 * downward in Android coordinates. In every case cameraId 0 and any other id get the two
	 * members of the pair 37/39 or 38/40. Example: face centre (300, 100) against moveRect centre
	 * (200, 200) with imageWidth 0 is right-above, giving 40 for cameraId 0 and 38 otherwise.
	 */
	public static byte StickCommand (RectF faceFeatureRect, RectF moveRect, int imageWidth, int cameraId) {
		byte _MoveCommand = 0;	

		if (faceFeatureRect.centerX() > moveRect.centerX() && faceFeatureRect.centerY() < moveRect.centerY()) {
			// For cameraId 0, stepping imageWidth through 0, 270, 180 and 90 advances the code by
			// one each step, wrapping 40 to 37; here that gives 40, 37, 38, 39.
			if (imageWidth == 0) {
				_MoveCommand = (cameraId == 0) ? (byte) 40 : (byte) 38;
			} else if (imageWidth == 270) {
				_MoveCommand = (cameraId == 0) ? (byte) 37 : (byte) 39;
			} else if (imageWidth == 180) {
				_MoveCommand = (cameraId == 0) ? (byte) 38 : (byte) 40;
			} else if (imageWidth == 90) {
				// Only the imageWidth 90 branches log a quadrant marker.
				DebugLog.logShow ("一");
				_MoveCommand = (cameraId == 0) ? (byte) 39 : (byte) 37;
			}				
		} else if (faceFeatureRect.centerX() > moveRect.centerX() && faceFeatureRect.centerY() > moveRect.centerY()) {
			if (imageWidth == 0) {
				_MoveCommand = (cameraId == 0) ? (byte) 37 : (byte) 39;
			} else if (imageWidth == 270) {
				_MoveCommand = (cameraId == 0) ? (byte) 38 : (byte) 40;
			} else if (imageWidth == 180) {
				_MoveCommand = (cameraId == 0) ? (byte) 39 : (byte) 37;
			} else if (imageWidth == 90) {
				DebugLog.logShow ("二");
				_MoveCommand = (cameraId == 0) ? (byte) 40 : (byte) 38;
			}
		} else if (faceFeatureRect.centerX() < moveRect.centerX() && faceFeatureRect.centerY() < moveRect.centerY()) {
			if (imageWidth == 0) {
				_MoveCommand = (cameraId == 0) ? (byte) 39 : (byte) 37;
			} else if (imageWidth == 270) {
				_MoveCommand = (cameraId == 0) ? (byte) 40 : (byte) 38;
			} else if (imageWidth == 180) {
				_MoveCommand = (cameraId == 0) ? (byte) 37 : (byte) 39;
			} else if (imageWidth == 90) {
				DebugLog.logShow ("三");
				_MoveCommand = (cameraId == 0) ? (byte) 38 : (byte) 40;
			}
		} else if (faceFeatureRect.centerX() < moveRect.centerX() && faceFeatureRect.centerY() > moveRect.centerY()) {
			if (imageWidth == 0) {
				_MoveCommand = (cameraId == 0) ? (byte) 38 : (byte) 40;
			} else if (imageWidth == 270) {
				_MoveCommand = (cameraId == 0) ? (byte) 39 : (byte) 37;
			} else if (imageWidth == 180) {
				_MoveCommand = (cameraId == 0) ? (byte) 40 : (byte) 38;
			} else if (imageWidth == 90) {
				DebugLog.logShow ("四");
				_MoveCommand = (cameraId == 0) ? (byte) 37 : (byte) 39;
			}
		}
		return _MoveCommand;
	}
	
	public static byte UFOCommand (RectF faceFeatureRect, RectF moveRect, int imageWidth, int cameraId) {
		byte _MoveCommand = 0;
		
		return _MoveCommand;
	}
	
	/**
	 * Yields the same code as StickCommand for every input, without the quadrant log lines.
	 */
	public static byte OpenSourceCommand (RectF faceFeatureRect, RectF moveRect, int imageWidth, int cameraId) {
		byte _MoveCommand = 0;
		
		if (faceFeatureRect.centerX() > moveRect.centerX() && faceFeatureRect.centerY() < moveRect.centerY()) {
			if (imageWidth == 0) {
				_MoveCommand = (cameraId == 0) ? (byte) 40 : (byte) 38;
			} else if (imageWidth == 270) {
				_MoveCommand = (cameraId == 0) ? (byte) 37 : (byte) 39;
			} else if (imageWidth == 180) {
				_MoveCommand = (cameraId == 0) ? (byte) 38 : (byte) 40;
			} else if (imageWidth == 90) {
				_MoveCommand = (cameraId == 0) ? (byte) 39 : (byte) 37;
			}				
		} else if (faceFeatureRect.centerX() > moveRect.centerX() && faceFeatureRect.centerY() > moveRect.centerY()) {
			if (imageWidth == 0) {
				_MoveCommand = (cameraId == 0) ? (byte) 37 : (byte) 39;
			} else if (imageWidth == 270) {
				_MoveCommand = (cameraId == 0) ? (byte) 38 : (byte) 40;
			} else if (imageWidth == 180) {
				_MoveCommand = (cameraId == 0) ? (byte) 39 : (byte) 37;
			} else if (imageWidth == 90) {
				_MoveCommand = (cameraId == 0) ? (byte) 40 : (byte) 38;
			}
		} else if (faceFeatureRect.centerX() < moveRect.centerX() && faceFeatureRect.centerY() < moveRect.centerY()) {
			if (imageWidth == 0) {
				_MoveCommand = (cameraId == 0) ? (byte) 39 : (byte) 37;
			} else if (imageWidth == 270) {
				_MoveCommand = (cameraId == 0) ? (byte) 40 : (byte) 38;
			} else if (imageWidth == 180) {
				_MoveCommand = (cameraId == 0) ? (byte) 37 : (byte) 39;
			} else if (imageWidth == 90) {
				_MoveCommand = (cameraId == 0) ? (byte) 38 : (byte) 40;
			}
		} else if (faceFeatureRect.centerX() < moveRect.centerX() && faceFeatureRect.centerY() > moveRect.centerY()) {
			if (imageWidth == 0) {
				_MoveCommand = (cameraId == 0) ? (byte) 38 : (byte) 40;
			} else if (imageWidth == 270) {
				_MoveCommand = (cameraId == 0) ? (byte) 39 : (byte) 37;
			} else if (imageWidth == 180) {
				_MoveCommand = (cameraId == 0) ? (byte) 40 : (byte) 38;
			} else if (imageWidth == 90) {
				_MoveCommand = (cameraId == 0) ? (byte) 37 : (byte) 39;
			}
		}
		return _MoveCommand;
	}
	
	/**
	 * Matches StickCommand for imageWidth 0 and 270 only.
	 */
	public static byte FiebotCommand (RectF faceFeatureRect, RectF moveRect, int imageWidth, int cameraId) {
		byte _MoveCommand = 0;
		
		// imageWidth 180 or 90 matches no inner branch in any quadrant, so the initial 0 is
		// returned.
		if (faceFeatureRect.centerX() > moveRect.centerX() && faceFeatureRect.centerY() < moveRect.centerY()) {
			if (imageWidth == 0) {
				_MoveCommand = (cameraId == 0) ? (byte) 40 : (byte) 38;
			} else if (imageWidth == 270) {
				_MoveCommand = (cameraId == 0) ? (byte) 37 : (byte) 39;
			}
		} else if (faceFeatureRect.centerX() > moveRect.centerX() && faceFeatureRect.centerY() > moveRect.centerY()) {
			if (imageWidth == 0) {
				_MoveCommand = (cameraId == 0) ? (byte) 37 : (byte) 39;
			} else if (imageWidth == 270) {
				_MoveCommand = (cameraId == 0) ? (byte) 38 : (byte) 40;
			}
		} else if (faceFeatureRect.centerX() < moveRect.centerX() && faceFeatureRect.centerY() < moveRect.centerY()) {
			if (imageWidth == 0) {
				_MoveCommand = (cameraId == 0) ? (byte) 39 : (byte) 37;
			} else if (imageWidth == 270) {
				_MoveCommand = (cameraId == 0) ? (byte) 40 : (byte) 38;
			}
		} else if (faceFeatureRect.centerX() < moveRect.centerX() && faceFeatureRect.centerY() > moveRect.centerY()) {
			if (imageWidth == 0) {
				_MoveCommand = (cameraId == 0) ? (byte) 38 : (byte) 40;
			} else if (imageWidth == 270) {
				_MoveCommand = (cameraId == 0) ? (byte) 39 : (byte) 37;
			}
		}
		return _MoveCommand;
	}
	
	/**
	 * Tests imageWidth in the order 0, 180, 270, 90, with a different table from StickCommand: 0
	 * and 90 share one code, and 180 and 270 share its paired code. Example: right-above with
	 * cameraId 0 yields 39 for imageWidth 0 or 90 and 37 for 180 or 270.
	 */
	public static byte StickSpecialCommand (RectF faceFeatureRect, RectF moveRect, int imageWidth, int cameraId) {
		byte _MoveCommand = 0;

		// Diagonally opposite quadrants again get paired codes: at imageWidth 0 with cameraId 0,
		// right-above gives 39 against left-below's 37, and right-below gives 40 against
		// left-above's 38.
		if (faceFeatureRect.centerX() > moveRect.centerX() && faceFeatureRect.centerY() < moveRect.centerY()) {
			if (imageWidth == 0) {
				_MoveCommand = (cameraId == 0) ? (byte) 39 : (byte) 37;
			} else if (imageWidth == 180) {
				_MoveCommand = (cameraId == 0) ? (byte) 37 : (byte) 39;
			} else if (imageWidth == 270) {
				_MoveCommand = (cameraId == 0) ? (byte) 37 : (byte) 39;
			} else if (imageWidth == 90) {
				_MoveCommand = (cameraId == 0) ? (byte) 39 : (byte) 37;
			}
		} else if (faceFeatureRect.centerX() > moveRect.centerX() && faceFeatureRect.centerY() > moveRect.centerY()) {
			if (imageWidth == 0) {
				_MoveCommand = (cameraId == 0) ? (byte) 40 : (byte) 38;
			} else if (imageWidth == 180) {
				_MoveCommand = (cameraId == 0) ? (byte) 38 : (byte) 40;
			} else if (imageWidth == 270) {
				_MoveCommand = (cameraId == 0) ? (byte) 38 : (byte) 40;
			} else if (imageWidth == 90) {
				_MoveCommand = (cameraId == 0) ? (byte) 40 : (byte) 38;
			}
		} else if (faceFeatureRect.centerX() < moveRect.centerX() && faceFeatureRect.centerY() < moveRect.centerY()) {
			if (imageWidth == 0) {
				_MoveCommand = (cameraId == 0) ? (byte) 38 : (byte) 40;
			} else if (imageWidth == 180) {
				_MoveCommand = (cameraId == 0) ? (byte) 40 : (byte) 38;
			} else if (imageWidth == 270) {
				_MoveCommand = (cameraId == 0) ? (byte) 40 : (byte) 38;
			} else if (imageWidth == 90) {
				_MoveCommand = (cameraId == 0) ? (byte) 38 : (byte) 40;
			}
		} else if (faceFeatureRect.centerX() < moveRect.centerX() && faceFeatureRect.centerY() > moveRect.centerY()) {
			if (imageWidth == 0) {
				_MoveCommand = (cameraId == 0) ? (byte) 37 : (byte) 39;
			} else if (imageWidth == 180) {
				_MoveCommand = (cameraId == 0) ? (byte) 39 : (byte) 37;
			} else if (imageWidth == 270) {
				_MoveCommand = (cameraId == 0) ? (byte) 39 : (byte) 37;
			} else if (imageWidth == 90) {
				_MoveCommand = (cameraId == 0) ? (byte) 37 : (byte) 39;
			}
		}
		return _MoveCommand;
	}

}
