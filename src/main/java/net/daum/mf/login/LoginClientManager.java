package net.daum.mf.login;

import android.Manifest;
import android.content.Context;
import android.text.TextUtils;
import android.webkit.CookieSyncManager;

import net.daum.mf.common.PermissionUtils;
import net.daum.mf.login.impl.LoginClientImpl;

/**
 * 다음 아이디 로그인 모듈을 사용하기 위해, 애플리케이션이 가장 먼저 호출해야 하는 클래스다. 
 * 이후 {@linkplain #newLoginClient()} 메소드로 실제 다음 아이디 로그인 기능을 사용하는 클라이언트를 생성할 수 있다.
 * <p>예를 들면 다음 코드와 같이 사용한다.
 * <pre>
 * loginClientManager = LoginClientManager.getInstance();
 * <strong>loginClientManager.initialize(getContext(), SERVICE_NAME);</strong>
 * LoginClient loginClient = loginClientManager.newLoginClient();
 * ...
 * // 애플리케이션이 동작을 완전히 종료할 때 호출한다.
 * <strong>loginClientManager.uninitialize();</strong>  
 * loginClientManager = null;
 * </pre>
 * </p>
 * <p>애플리케이션은 로그인 사용을 위해 반드시 {@linkplain #initialize(Context, String)} 메소드를 먼저 호출해야 한다.
 * {@linkplain #uninitialize()}는 애플리케이션이 모든 동작을 완전히 종료하는 시점에 호출한다.
 * </p>
 * <p>3줄 요약 : initialize하고, 필요할때 newLoginClient를 해서 필요한 정보를 넣어주세요. </p>
 * @see LoginClient
 */
public final class LoginClientManager {
	/**
	 * 로그인 세션이 최대로 유지될 수 있는 시간 (단위 : 초)
	 */
	public static final int LOGIN_TIMEOUT_IN_SEC = 6 * 60 * 60; // 21600
	
	/**
	 * Created eagerly when the class loads, so every getInstance caller gets the same object
	 * without locking.
	 */
	private static final LoginClientManager _instance = new LoginClientManager();
	
	private Context _context;
	
	private String _serviceName;
    private int _socketTimeout;
    private int _connectionTimeout;
	/**
	 * 외부에서 호출할 수 없다. 싱글톤 객체를 얻으려면 {@link #getInstance()}를 호출한다.
	 */
	private LoginClientManager() {}
	
	/**
	 * CookieSyncManager.getInstance throws IllegalStateException until createInstance has run in
	 * this process. The exception therefore serves as the "not yet created" test, and a second
	 * initialize does not create another instance.
	 */
	private void createCookieSyncManagerIfNeeded(Context context) {
		try {
			CookieSyncManager.getInstance();
		} catch (IllegalStateException e) {
			CookieSyncManager.createInstance(context);
		}
	}
	
	public static LoginClientManager getInstance() {
		return _instance;
	}
	
	/**
	 * {@link LoginClient}를 생성하기 전에 먼저 호출해야 한다. 한번 초기화한 인스턴스를 재사용할 생각이면 애플리케이션의 {@link android.app.Application} 객체의 
	 * onCreate() 메소드에서 초기화하는 것이 적당하다.
	 * <br><br>
	 * 로그인에 필요한 AuthToken을 위해 Daum Service Name을 파라미터로 받는다. (예: "searchdaum") 
	 * @param context
	 * 		애플리케이션 Context. 내부에서는 Application Context를 저장한다.
	 * @param serviceName
	 * 		다음 서비스명
	 * @throws IllegalArgumentException
	 * 		파라미터가 null이나 비어 있을 경우
	 */
	public void initialize(Context context, String serviceName) throws IllegalArgumentException {
		
		PermissionUtils.checkMandatoryPermission(context, Manifest.permission.INTERNET);
		
		if (context == null || TextUtils.isEmpty(serviceName)) {
			throw new IllegalArgumentException("Null or empty parameter is not allowed.");
		}
		
		// Only the application context is kept, so an Activity passed in is not held by this
		// process-wide singleton.
		_context = context.getApplicationContext();
		_serviceName = serviceName;
		
		createCookieSyncManagerIfNeeded(_context);
	}
	
	/**
	 * 다음 로그인 기능을 담당하는 {@link LoginClient} 인스턴스를 생성한다. {@link #initialize(Context, String)}가 선행되어야 한다.
	 * @throws IllegalArgumentException
	 * 		{@link #initialize(Context, String)}가 선행되어야 한다.
	 */
	public LoginClient newLoginClient() throws IllegalArgumentException {
		// Without initialize, or after uninitialize, the context and service name passed here are
		// null. Both timeouts are 0 unless setNetworkTimeout ran before this call.
		final LoginClientImpl loginClient = new LoginClientImpl(_context, _serviceName);		
		loginClient.setNetworkTimeout(_connectionTimeout, _socketTimeout);
		return loginClient;
	}

    /**
     * 생성되는 로그인 클라이언트의 ConnectTimeout, SocketTimeout을 설정한다.
     * @param connctionTimeout ConnectTimeout 값
     * @param socketTimeout SocketTimeout 값
     */
    public void setNetworkTimeout(final int connctionTimeout, final int socketTimeout) {
    	// Applies only to clients created after this call. Earlier clients keep the int values
    	// they were given.
    	_connectionTimeout = connctionTimeout;
    	_socketTimeout= socketTimeout;
    }
	
	/**
	 * 애플리케이션이 완전히 종료될 때 호출한다.
	 */
	public void uninitialize() {
		// The timeouts are not cleared, so a later initialize keeps using them.
		_context = null;
		_serviceName = null;
	}
}
