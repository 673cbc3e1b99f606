/*
 * Holds the last voice-call error as a code and message in static fields shared by all callers.
 * setError stores both values; clearError resets the code to CODE_NULL but leaves the last message
 * readable.
 */
package net.daum.android.air.voip20;

/**
 * 에어전화의 에러 코드와 메시지를 보관한다
 */
public class AirErrorManager {
    
    public static final int CODE_NULL = 0;
    public static final int CODE_JSON_PARSING_FAIL = 1;
    public static final int CODE_HTTP_RESPONSE_FAIL = 2;
    
    public static final int CODE_VOIP_INVITE_FAIL = 3;
    public static final int CODE_VOIP_LIBRARY_FAIL = 4;
    public static final int CODE_VOIP_ADDRESS_NULL = 5;

    public static final int CODE_VOIP_CALL_FAIL = 6;
    public static final int CODE_VOIP_RESUME_FAIL = 7;
    public static final int CODE_VOIP_ANSWER_FAIL = 8;
    
    private static int errorCode = 0;
    private static String errorMessage = null;

    /**
     * error code를 지정한다 
     */
    public static void setError(int intErrorCode, String strFilter, String strTag, String strErrorMessage) {
        // strFilter and strTag are taken but not stored or used here.
        errorCode = intErrorCode;
        errorMessage = strErrorMessage;
    }
    
    /**
     * error code 값을 리턴한다 
     */
    public static int getErrorCode() {
        return errorCode;
    }
    
    /**
     * error 메시지를 리턴한다
     */
    public static String getErrorMessage() {
        return errorMessage;
    }
    
    /**
     * 에러 코드를 해제한다 
     */
    public static void clearError() {
        // Only the code is reset; getErrorMessage keeps returning the previous message until
        // setError replaces it.
        errorCode = CODE_NULL;
    }
}
