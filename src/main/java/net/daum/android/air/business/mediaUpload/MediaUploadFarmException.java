package net.daum.android.air.business.mediaUpload;

/**
 * Upload farm failure: the HTTP status or the XML response_code, as text.
 */
public class MediaUploadFarmException extends Exception {
	private static final long serialVersionUID = 1L;

	private final String mErrorCode;

	public MediaUploadFarmException(String errorCode, String message) {
		super(message);
		mErrorCode = errorCode;
	}

	public String getErrorCode() {
		return mErrorCode;
	}
}
