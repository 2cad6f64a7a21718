/*
 * Wraps the system AudioManager for the camera: it queries Bluetooth A2DP and SCO state, starts
 * and stops SCO, and moves output between speakerphone, headset and earpiece modes. The manager is
 * fetched once in the constructor, and the null-guarded methods do nothing or return false without
 * it. SCO audio state broadcasts reach the receiver only after registerBluetoothScoReceiver has
 * run. release unregisters that receiver, shuts SCO down and returns output to the speakerphone.
 */
package com.torrodor.camera;

import android.content.Context;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.os.Build;

import com.torrodor.lib.DebugLog;

public class AudioManagerControl
{
  private AudioManager audioManager = null;
  /**
   * Non-null only while a receiver is registered, so it also keeps the receiver from being
   * registered twice.
   */
  ScoAudioStateReceiver scoAudioStateReceiver = null;
  Context context;
  AudioManagerControl.BluetoothScoReceiverListener listener;

  public AudioManagerControl(Context context, AudioManagerControl.BluetoothScoReceiverListener listener)
  {
    this.context = context;
    // May be null, which is why most methods check it before use.
    this.audioManager = ((AudioManager)context.getSystemService(Context.AUDIO_SERVICE));
    this.listener = listener;
    if (this.audioManager != null)
    {
      // Logs each active route on its own, so more than one line can appear when several routes
      // report on.
      if (this.audioManager.isBluetoothA2dpOn())
        DebugLog.logShow("Adjust output for Bluetooth.");
      if (this.audioManager.isSpeakerphoneOn())
        DebugLog.logShow("Adjust output for Speakerphone.");
      if (this.audioManager.isWiredHeadsetOn())
        DebugLog.logShow("Adjust output for headsets");
      // Then logs one line for the first active route in the order A2DP, speakerphone, wired
      // headset, with a fallback message when none is active.
      if (this.audioManager.isBluetoothA2dpOn())
        DebugLog.logShow("Adjust output for Bluetooth.");
      else if (this.audioManager.isSpeakerphoneOn())
        DebugLog.logShow("Adjust output for Speakerphone.");
      else if (this.audioManager.isWiredHeadsetOn())
        DebugLog.logShow("Adjust output for headsets");
      else
        DebugLog.logShow("If audio plays and noone can hear it, is it still playing?");
    }
  }

  public boolean isBluetoothA2dpOn()
  {
    // Same pattern as the other logging queries: read the flag, log it and return it, or return
    // false when the manager is missing.
    boolean a2dpOn = false;
    if (this.audioManager != null)
    {
      Object[] formatArgs = new Object[1];
      a2dpOn = this.audioManager.isBluetoothA2dpOn();
      formatArgs[0] = Boolean.valueOf(a2dpOn);
      DebugLog.logShow(String.format("isBluetoothA2dpOn:%s", formatArgs));
    }
    return a2dpOn;
  }

  public boolean isBluetoothHeadsetsReady()
  {
    // Reads both flags directly and logs nothing; true only when SCO can be used outside a call
    // and A2DP is on.
    return (this.audioManager.isBluetoothScoAvailableOffCall()) && (this.audioManager.isBluetoothA2dpOn());
  }

  public boolean isBluetoothScoAvailableOffCall()
  {
    boolean scoAvailable = false;
    if (this.audioManager != null)
    {
      Object[] formatArgs = new Object[1];
      scoAvailable = this.audioManager.isBluetoothScoAvailableOffCall();
      formatArgs[0] = Boolean.valueOf(scoAvailable);
      DebugLog.logShow(String.format("isBluetoothScoAvailableOffCall:%s", formatArgs));
    }
    return scoAvailable;
  }

  public boolean isBluetoothScoOn()
  {
    boolean scoOn = false;
    if (this.audioManager != null)
    {
      Object[] formatArgs = new Object[1];
      scoOn = this.audioManager.isBluetoothScoOn();
      formatArgs[0] = Boolean.valueOf(scoOn);
      DebugLog.logShow(String.format("isBluetoothScoOn:%s", formatArgs));
    }
    return scoOn;
  }

  public boolean isMicAudioReady()
  {
    // Reads both flags directly and logs nothing; true only when SCO can be used outside a call
    // and SCO is already on.
    return (this.audioManager.isBluetoothScoAvailableOffCall()) && (this.audioManager.isBluetoothScoOn());
  }

  public void registerBluetoothScoReceiver()
  {
    // With no manager no receiver is registered, and an existing receiver is kept instead of being
    // registered a second time.
    if ((this.audioManager != null) && (this.scoAudioStateReceiver == null))
    {
      ScoAudioStateReceiver receiver = new ScoAudioStateReceiver(this);
      IntentFilter filter = new IntentFilter("android.media.ACTION_SCO_AUDIO_STATE_UPDATED");
      this.context.registerReceiver(receiver, filter);
      // Set only after registerReceiver returns, so release unregisters the receiver that was
      // actually registered.
      this.scoAudioStateReceiver = receiver;
    }
  }

  public void release()
  {
    DebugLog.logShow("AudioManagerControl release");
    // Clearing the field after unregistering lets registerBluetoothScoReceiver register again
    // later.
    if (this.scoAudioStateReceiver != null)
    {
      this.context.unregisterReceiver(this.scoAudioStateReceiver);
      this.scoAudioStateReceiver = null;
    }
    // SCO routing is switched off and the link is stopped before speaker output is restored, the
    // same order stopScoRecording uses.
    setBluetoothScoOn(false);
    stopBluetoothSco();
    changeToSpeaker();
  }

  protected void retryStartBluetoothSco()
  {
    try
    {
      // Blocks the calling thread for 10 seconds before retrying, so a call on the UI thread
      // stalls it for that long.
      Thread.sleep(10000L);
    }
    catch (InterruptedException e)
    {
      e.printStackTrace();
    }
    try
    {
      // A NullPointerException from this call is caught and logged as no connected device, so the
      // retry does not throw it.
      this.audioManager.startBluetoothSco();
      DebugLog.logShow("retry startBluetoothSco");
    }
    catch (NullPointerException e)
    {
      DebugLog.logShow("retry startBluetoothSco() failed. no bluetooth device connected.");
    }
  }

  public void setBluetoothScoOn(boolean on)
  {
    if (this.audioManager != null)
      this.audioManager.setBluetoothScoOn(on);
  }

  public void startBluetoothSco()
  {
    if (this.audioManager != null)
    {
      try
      {
        // A NullPointerException here is caught and logged as no connected Bluetooth device, so
        // callers never see it.
        this.audioManager.startBluetoothSco();
        DebugLog.logShow("startBluetoothSco");
      }
      catch (NullPointerException e)
      {
        DebugLog.logShow("startBluetoothSco() failed. no bluetooth device connected.");
      }
    }
  }

  public void stopBluetoothSco()
  {
    if (this.audioManager != null)
    {
      this.audioManager.stopBluetoothSco();
      DebugLog.logShow("stopBluetoothSco");
    }
  }

  public void stopScoRecording()
  {
    // Does nothing unless SCO is on, so the route is left untouched when recording never used SCO.
    if ((this.audioManager != null) && (this.audioManager.isBluetoothScoOn()))
    {
      this.audioManager.setBluetoothScoOn(false);
      this.audioManager.stopBluetoothSco();
      changeToSpeaker();
      DebugLog.logShow("stopScoRecording");
    }
  }

  public void changeToSpeaker()
  {
    if (this.audioManager != null)
    {
      // Back to normal mode, and speakerphone then takes the output.
      this.audioManager.setMode(AudioManager.MODE_NORMAL);
      this.audioManager.setSpeakerphoneOn(true);
    }
  }

  public void changeToHeadset()
  {
    // Only switches the speakerphone off and leaves the mode as it is.
    if (this.audioManager != null)
      this.audioManager.setSpeakerphoneOn(false);
  }

  public void changeToReceiver()
  {
    if (this.audioManager != null)
    {
      this.audioManager.setSpeakerphoneOn(false);
      // MODE_IN_COMMUNICATION exists from API 11; earlier releases use MODE_IN_CALL for earpiece
      // routing.
      if (Build.VERSION.SDK_INT >= 11)
        this.audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
      else
        this.audioManager.setMode(AudioManager.MODE_IN_CALL);
    }
  }

  /**
   * Callbacks for the four SCO audio states, supplied by the owner through the constructor.
   */
  public static abstract interface BluetoothScoReceiverListener
  {
    public abstract void scoAudioStateConnected();

    public abstract void scoAudioStateConnecting();

    public abstract void scoAudioStateDisconnected();

    public abstract void scoAudioStateError();
  }
}
