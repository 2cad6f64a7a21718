/*
 * Receives SCO audio state broadcasts for an AudioManagerControl and passes each known state on to
 * the control's listener when one is set. The first CONNECTED state unregisters this receiver from
 * the control's context and clears the control's reference to it, so connection is reported once.
 * The connecting, disconnected and error states leave it registered.
 */
package com.torrodor.camera;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;

final class ScoAudioStateReceiver extends BroadcastReceiver
{
	final AudioManagerControl audioControl;
	
	ScoAudioStateReceiver(AudioManagerControl audioControl)
	{
		this.audioControl = audioControl;
	}
	
	@Override
	public final void onReceive(Context context, Intent intent) 
	{
		int extra = intent.getIntExtra(AudioManager.EXTRA_SCO_AUDIO_STATE,-1);
		
		//设备已连接
		if(AudioManager.SCO_AUDIO_STATE_CONNECTED == extra)
		{
			// Unregistering before calling the listener means this receiver takes no further
			// states after a connect.
			audioControl.context.unregisterReceiver(this);
			audioControl.scoAudioStateReceiver = null;
			
			if(audioControl.listener!=null) audioControl.listener.scoAudioStateConnected();
			
		}else if(AudioManager.SCO_AUDIO_STATE_CONNECTING == extra)
		{
			if(audioControl.listener!=null) audioControl.listener.scoAudioStateConnecting();
			
		// 连接设备断开
		}else if(AudioManager.SCO_AUDIO_STATE_DISCONNECTED == extra)
		{
			if(audioControl.listener!=null) audioControl.listener.scoAudioStateDisconnected();
		
		// 监听错误
		}else if(AudioManager.SCO_AUDIO_STATE_ERROR == extra)
		{
			if(audioControl.listener!=null) audioControl.listener.scoAudioStateError();
		}
	}
}
