/*
 * Checked exception that CameraClientImpl throws for camera failures, optionally carrying the
 * underlying cause.
 */
package net.daum.android.air.qrcode;

public class CameraException extends Exception {
	private static final long serialVersionUID = 2161005002293008717L;

	public CameraException() {
		super("CameraException");
	}

	public CameraException(String detailMessege) {
		super(detailMessege);
	}

	public CameraException(String detailMessege, Throwable e) {
		super(detailMessege, e);
	}
}
