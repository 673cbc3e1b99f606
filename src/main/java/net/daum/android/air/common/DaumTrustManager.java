/*
 * Holds a single native boolean check that takes a server-info string. The constructor throws
 * UnsatisfiedLinkError when the static block could not load the library, so the check can only be
 * called on a working instance.
 */
package net.daum.android.air.common;

public class DaumTrustManager {

	private static final boolean TR_LOG = false;
	private static boolean mDaumTrustManagerLibLoaded = false;

	static {
		try{
			System.loadLibrary("DaumTrustManager");
			mDaumTrustManagerLibLoaded = true;
		} catch (UnsatisfiedLinkError ex){
			mDaumTrustManagerLibLoaded = false;
		}
    }

	public DaumTrustManager() throws UnsatisfiedLinkError{
		if(!mDaumTrustManagerLibLoaded){
			throw new UnsatisfiedLinkError("DaumTrustManager load fail.");
		}
	}

	public native boolean daumOnServerTrust(String serverInfo);

}
