/*
 * Calls DataCollect.calculate on the shared instance about every 400 ms until its running flag
 * becomes false; interruptions are printed and the loop continues.
 */
package com.galnovio.media.tools;

final class DataCollectTask implements Runnable
{
	final DataCollect dataCollect;
	
	DataCollectTask(DataCollect dataCollect)
    {
        super();
        this.dataCollect = dataCollect;
    }

	@Override
	public final void run() {
		while (dataCollect.running) {
			DataCollect.calculate(dataCollect);
			try {
				Thread.sleep(400);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
		}
	}

}
