/*
 * Counts events and estimates how many fell in the latest second. add records timestamps under the
 * object's lock, calculate trims them under the same lock and tracks current, highest and lowest
 * counts, and startCalculate starts a DataCollectTask thread on this object.
 */
package com.galnovio.media.tools;

import java.util.ArrayList;
import java.util.List;

public class DataCollect {
	/**
	 * Total number of add calls since creation; nothing here resets it.
	 */
	private long fps = 0;
	int max = 0;
	int min = Integer.MAX_VALUE;;
	int cur = 0;

	List<Long> timestamps = new ArrayList<Long>();
	volatile boolean running = false;

	public void add() {
		synchronized (this) {
			fps++;
			timestamps.add(System.currentTimeMillis());
		}
	}

	// Counts the timestamps within one second of the newest one as the
	// current rate and drops everything older.
	static void calculate(DataCollect collect) {
		synchronized (collect) {
			try {
				int size = collect.timestamps.size();
				if (size >= 5) {
					long last = collect.timestamps.get(size - 1);
					boolean found = false;
					// Example: timestamps 0,200,400,600,800,1100,1300 give last 1300; 200 is the
					// first more than 1000 ms back, so cur is 7-1-1=5, and 200 and 0 are removed.
					for (int i = size - 2; i >= 0; i--) {
						if (found) {
							collect.timestamps.remove(i);
						} else if (last - collect.timestamps.get(i) > 1000L) {
							collect.cur = size - i - 1;
							if (collect.cur > collect.max) {
								collect.max = collect.cur;
							}
							if (collect.cur < collect.min) {
								collect.min = collect.cur;
							}
							found = true;
							collect.timestamps.remove(i);
						}
					}
				}
			} catch (Exception e) {
				collect.timestamps.clear();
				e.printStackTrace();
			}
		}
	}

	public void startCalculate() {
		running = true;
		new Thread(new DataCollectTask(this)).start();
	}

	public void stopCalculate() {
		running = false;
	}

	public long getFps() {
		return fps;
	}

	public int getMax() {
		return max;
	}

	public int getMin() {
		return min;
	}

	public int getCur() {
		return cur;
	}
}
