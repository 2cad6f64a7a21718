/*
 * Plays shutter sounds for a capture countdown step and, on camera 0, also starts flash runnables.
 * The constructor takes the sound manager, the camera view and a private preferences file. Each
 * countdown call re-reads the Shutter_Sound preference into shutterSoundEnabled, which the sound
 * runnables read when they run on their own threads. A true preference value mutes every sound
 * path here.
 */
package com.torrodor.specialeffects;

import android.content.Context;
import android.content.SharedPreferences;

import com.torrodor.camera.CameraView;
import com.torrodor.tools.SoundEffectManage;

public class AcoustoOptical {

	 /**
	  * Written by both countdown methods just before they start or play anything, so the runnables
	  * see the value from the latest call.
	  */
	 boolean shutterSoundEnabled = false;
	 
	 SoundEffectManage soundManager;
	 
	 private CameraView cameraView;
	 
	 private SharedPreferences preferences;
	 
	
	 
	    public AcoustoOptical(Context context,SoundEffectManage soundManager,CameraView cameraView) {
	        
	        preferences = context.getSharedPreferences("FieBot_Integration",context.MODE_PRIVATE);
	    
	        this.soundManager = soundManager;
	        
	        this.cameraView = cameraView;
	    }
	    
	    /**
	     * Leaves preferences and cameraView null, so either countdown method throws
	     * NullPointerException on an instance built here.
	     */
	    public AcoustoOptical(){
	        
	    }
	    
	    public void captureCountDown(int time) {
	        
	        shutterSoundEnabled = preferences.getBoolean("Shutter_Sound", false);
	        
	        // Camera 0 starts the sound and the flash on separate threads so the caller is not
	        // held. Example: time 5 gives sound plus flashLight1Sec, and time 1, 0 or below gives
	        // sound plus flashLightRecovery. Any other camera id plays sound 2 on the calling
	        // thread with no flash.
	        if (cameraView.getCameraId() == 0) {
	            if (time > 3) {
	                new Thread(soundSlow).start();
	                new Thread(cameraView.flashLight1Sec).start();
	            } else if (time <= 1) {
	                new Thread(soundSlow).start();
	                new Thread(cameraView.flashLightRecovery).start();
	            } else {
	                new Thread(soundSlow).start();
	                new Thread(cameraView.flashLight1Sec).start();
	                
	            }
	        } else { 
	            if (soundManager != null && !shutterSoundEnabled) {
	                soundManager.playSound(2);
	            }
	        }
	    }

	    /**
	     * Same as captureCountDown but with no flash; on camera 0 every time value takes the same
	     * path.
	     */
	    public void stickCaptureCountDown(int time) {
	        
	        shutterSoundEnabled = preferences.getBoolean("Shutter_Sound", false);
	        
	        if (cameraView.getCameraId() == 0) {
	            if (time > 3) {
	                new Thread(soundSlow).start();
	            } else if (time <= 1) {    
	                new Thread(soundSlow).start();
	            } else {
	                new Thread(soundSlow).start();
	            }
	        } else {
	            if (soundManager != null && !shutterSoundEnabled) {
	                soundManager.playSound(2);
	            }
	        }
	    }
	    
	    /**
	     * Field initializers run before the constructor body, so soundManager is still null when
	     * these runnables are created; they read it through optical at run time, so the later
	     * assignment still applies.
	     */
	    public volatile Runnable soundFast=new DoubleShutterSound(this);
	    
	   
	    public volatile Runnable soundSlow=new SingleShutterSound(this);

}
