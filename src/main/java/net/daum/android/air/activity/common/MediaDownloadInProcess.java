package net.daum.android.air.activity.common;

import java.util.HashSet;
import java.util.Set;

/**
 * This is a per-key gate. Wait blocks while another caller holds the same media key, then claims
 * it. Notify releases the key and wakes the waiters. Each Wait needs a matching Notify for the
 * same key, or later callers for that key stay blocked.
 */
public class MediaDownloadInProcess {
    private static final String LOG_TAG = MediaDownloadInProcess.class.getSimpleName();
    private static final String FILTER = "mypeople";
    private static final boolean TR_LOG = false;
    
	private static Set<String> mMediaDownloadInProcessSet = new HashSet<String>(); 
	private static final Object lock = new Object();
	
	public static void Wait(String mediaKey)
	{
		synchronized (lock) {
			Set<String> mHageSet = mMediaDownloadInProcessSet;
			boolean interrupted = false;
			// block until no other download of the same key is in process
			while (mHageSet.contains(mediaKey) )
	        { 
		        try{
		        	lock.wait();
		        }catch(Exception e)
		        {
		        	// An interrupt while waiting is remembered, and the wait goes on until the key is free.
		        	interrupted = true;
		        }
	       	}
	        mHageSet.add(mediaKey);
	        if (interrupted) {
	        	Thread.currentThread().interrupt();
	        }
			mMediaDownloadInProcessSet = mHageSet ;
		}
	}
	
	public static void Notify(String mediaKey)
	{
		synchronized (lock) {
			Set<String> mHageSet2 = mMediaDownloadInProcessSet;
			mHageSet2.remove(mediaKey);
			mMediaDownloadInProcessSet = mHageSet2 ;
			lock.notifyAll();
		}
	}
}
