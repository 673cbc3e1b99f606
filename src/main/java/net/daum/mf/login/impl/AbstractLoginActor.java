package net.daum.mf.login.impl;

/**
 * Base for a single login request run on the caller's thread. Subclasses give the action type that is put into their results,
 * and cancel the request in flight.
 */
abstract class AbstractLoginActor implements LoginActor {
	// 로그인 파라미터 키
	public static final String LOGIN_PARAM_DAUM_ID = "id";
	public static final String LOGIN_PARAM_PASSWORD = "pw";
	public static final String LOGIN_PARAM_AUTH_TOKEN = "authtoken";
	public static final String LOGIN_PARAM_SERVICE_NAME = "service";
	public static final String LOGIN_PARAM_URL = "url";
	public static final String LOGIN_PARAM_SIMPLE_LOGIN = "simplelogin";
	
	// 로그인 응답 키
	public String KEY_AUTH_TOKEN = "authToken";	
	public String KEY_RESULT_CODE = "result";	
	public String DEFAULT_ENCODING = "utf-8";
	
	// 로그인 상태값
	public static final String LOGIN_STATUS_SUCCESS = "200 OK"; // 로그인 성공
	public static final String LOGIN_STATUS_PWD_MISMATCH = "405"; // 아이디 혹은 패스워드가 정확하지 않음
	public static final String LOGIN_STATUS_LOGIN_RESTRICT = "410"; // 아이디가 제한 상태
	public static final String LOGIN_STATUS_BAD_REQUEST = "400"; // 아이디 혹은 패스워드가 정확하지 않음
	public static final String LOGIN_STATUS_CAPTCHA = "406"; // 로그인 여러 번 실패
	public static final String LOGIN_STATUS_NEWLY_BLOCKED = "407"; // 로그인 여러 번 실패 & 차단
	public static final String LOGIN_STATUS_TEMPORARILY_BLOCKED = "408"; // 로그인 여러 번 실패 & 임시 차단
	
	public abstract int getLoginActionType();
	
	// login을 중간에 취소할 때 사용하게 되는 인터페이스
	public abstract void cancel();
	
	private int _socketTimeout;
    private int _connectionTimeout;
    
    public int getSocketTimeout() {
    	return _socketTimeout;
    }
    
    public int getConnectionTimeout() {
    	return _connectionTimeout;
    }
    
    /**
     * Subclasses may override this to ignore timeouts, as LoginActorDeleteToken does.
     */
    public void setNetworkTimeout(int conTimeout, int socketTimeout) {
		_connectionTimeout = conTimeout;
		_socketTimeout = socketTimeout;
	}
}
