/*
 * Runnable that plays sound 2 once, reading the owner's soundManager and mute flag at run time
 * rather than at construction.
 */
package com.torrodor.specialeffects;

final class SingleShutterSound implements Runnable
{
	
	final AcoustoOptical optical;
	
	
	SingleShutterSound(AcoustoOptical optical)
	{
		
		this.optical = optical;
		
	}
	
	@Override
	public final void run()
	{
		
		if (optical.soundManager != null && !optical.shutterSoundEnabled)
		{
			
			optical.soundManager.playSound(2);
			
		}
		
	}
	
}
