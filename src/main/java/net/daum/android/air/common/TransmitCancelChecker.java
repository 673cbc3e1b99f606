/*
 * Holds a single cancel flag that starts false and is read back through getCancelled after
 * setCancelled sets it.
 */
package net.daum.android.air.common;

public class TransmitCancelChecker 
{
	private boolean canceled;
	
	public TransmitCancelChecker()
	{	
		canceled = false;
	}
	public void setCancelled(boolean calcel)
	{
		canceled = calcel;
	}
	
	public boolean getCancelled()
	{
		return canceled;
	}

}
