/*
 * Orientation modes; cameraCaptureAimUIStick picks its aim band by these.
 */
package com.torrodor.camera.facetracking;

public enum MotorOrientation {
	      ORIENTATION_LANDSCAPE 
	                  ,ORIENTATION_PORTRAIT
  	                  ,ORIENTATION_SENSOR
	      
	}
