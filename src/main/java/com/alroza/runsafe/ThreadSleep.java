/*
 * Blocks the calling thread for the given milliseconds; an interruption is only printed.
 */
package com.alroza.runsafe;

public class ThreadSleep
{

	public ThreadSleep(long milli)
	{
		try
		{
			Thread.sleep(milli);
		} catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}
}
