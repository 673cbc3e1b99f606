/*
 * Callback contract through which a code client reports either decoded content or a numeric error
 * code.
 */
package net.daum.mf.code;

public interface CodeClientListener {
	public static final int ERROR_DECODING_FAILURE = 0x00000001;
	
	public void onSuccessDecode(CodeClientResult clientResult);
	public void onErrorDecode(int errorCode);
	
}
