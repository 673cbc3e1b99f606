/*
 * Carries a failed HTTP exchange as a checked exception. It holds an error code and message, plus
 * optional extras: an auto-user value, a flag saying the server handled the code, and a popup
 * title and message. Every field is set only in the constructors and read through getters, so an
 * instance never changes after it is built.
 */
package net.daum.android.air.exception;

public class AirHttpException extends Exception {
    
    private static final long serialVersionUID = 100L;
    
    private String mErrorCode;
    
    private String mErrorMessage;
    
    private String mAutoUserInfo;
    
    private boolean mServerHandledErrorCode = false;
    
    private String mErrorPopupMessage;
    
    private String mErrorPopupTitle;
    
    /**
     * The two-argument form leaves the extras null and the server-handled flag false, so callers
     * reading popup text must allow for null.
     */
    public AirHttpException(String code, String message) {
        mErrorCode = code;
        mErrorMessage = message;
    }
    
    public AirHttpException(String code, String message, String auroUserInfo, boolean serverHandledErrorCode, String errorPopupTitle, String errorPopupMessage) {
        mErrorCode = code;
        mErrorMessage = message;
        mAutoUserInfo = auroUserInfo;
        mServerHandledErrorCode = serverHandledErrorCode;
        mErrorPopupTitle = errorPopupTitle;
        mErrorPopupMessage = errorPopupMessage;
    }
    
    public String getErrorCode() {
        return mErrorCode;
    }
    
    public String getErrorMessage() {
        return mErrorMessage;
    }
    
    public String getAutoUserInfo() {
        return mAutoUserInfo;
    }
    
    public boolean isServerHandledWasErrorCode() {
        return mServerHandledErrorCode;
    }
    
    public String getErrorPopupTitle() {
        return mErrorPopupTitle;
    }
    
    public String getErrorPopupMessage() {
        return mErrorPopupMessage;
    }
    
}
