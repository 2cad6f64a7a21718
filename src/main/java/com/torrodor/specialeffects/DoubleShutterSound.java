/*
 * Runnable that plays sound 2, waits 450 ms and plays it again, re-checking the owner's
 * soundManager and mute flag before each play, so a change during the wait affects the second
 * sound; an interrupt during the wait skips it.
 */
package com.torrodor.specialeffects;

final class DoubleShutterSound implements Runnable
{
	
	final AcoustoOptical optical;
	
	
	DoubleShutterSound(AcoustoOptical optical)
	{
		
		this.optical = optical;
		
	}
	
	@Override
	public final void run()
	{
		
		try
		{
			
			if (optical.soundManager != null && !optical.shutterSoundEnabled)
			{
				
				optical.soundManager.playSound(2);
				
			}
			
			Thread.sleep(450);
			if (optical.soundManager != null && !optical.shutterSoundEnabled)
			{
				
				optical.soundManager.playSound(2);
				
			}
			
		}
		catch (InterruptedException e)
		{
			
			e.printStackTrace();
			
		}
		
	}
	
}
