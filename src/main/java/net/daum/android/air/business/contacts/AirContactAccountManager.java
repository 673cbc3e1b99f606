/*
 * Manages the app-type system contacts account and records the outcome of each add or remove step
 * as an integer flag in preferences. createAccount adds the account, makes its ungrouped contacts
 * visible and turns on automatic sync, in that order. When a step fails it stores a step-specific
 * failure flag and rethrows. removeAccount and checkBeforeSync remove the account through
 * Authenticator. Whether an account exists is decided by scanning AccountManager for the account
 * type, not by the stored flag. The single instance is created from the application context when
 * the class loads.
 */
package net.daum.android.air.business.contacts;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.provider.ContactsContract;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.contacts.exception.ContactAccountNotFoundException;
import net.daum.android.air.business.contacts.exception.ContactSyncException;
import net.daum.android.air.common.ValidationUtils;

public class AirContactAccountManager {
	public static final boolean TR_LOG = false;

    public static final String TAG = "AirContactLog";

    public static final String FILTER = "mypeople";

    public static final String ACCOUNT_TYPE = "net.daum.mypeople";

    public static final String AUTHTOKEN_TYPE = "net.daum.mypeople";

    public static final long ACCOUNT_REMOE_WITHOUT_BLOCKING = 100;

    public static final String MIME_PROFILE = "vnd.android.cursor.item/net.daum.android.air.mypeople_profile";

    /**
     * Column aliases for the app's profile rows in the contacts Data table: DATA1 holds the pid,
     * DATA2 the summary and DATA3 the detail.
     */
    public static final String COLUMN_PID = ContactsContract.Data.DATA1;

    public static final String COLUMN_SUMMARY = ContactsContract.Data.DATA2;

    public static final String COLUMN_DETAIL = ContactsContract.Data.DATA3;
    
    public static final String PARAM_AUTHTOKEN_TYPE = "paramAuthTokenType";

    /**
     * Built during class initialization, so AirApplication must already have an instance before
     * anything touches this class.
     */
    private static AirContactAccountManager mSingleton = createInstance();

    private Context mContext;

    public static final int ACCOUNT_PREFERENCE_NOT_INIT = 0;
    
    /**
     * Values stored through AirPreferenceManager.setContactAccountProcess. 1 marks success, 2 and
     * 3 a completed removal and its cause, and 4 to 8 the step that failed.
     */
    public static final int ACCOUNT_ACTIVATED = 1;
    
    public static final int ACCOUNT_REMOVED_BY_USER = 2;
    
    public static final int ACCOUNT_REMOVED_BY_UNREGIST = 3;
    
    public static final int ACCOUNT_ADDING_FAILED = 4;
    
    public static final int ACCOUNT_REMOVED_BY_USER_FAILED = 5;
    
    public static final int ACCOUNT_REMOVED_BY_UNREGIST_FAILED = 6;
    
    public static final int ACCOUNT_GROUP_VISIBLE_FAILED = 7;
    
    public static final int ACCOUNT_AUTO_SYNC_ENABLE_FAILED = 8;
    

    private static AirContactAccountManager createInstance() {
        return new AirContactAccountManager(AirApplication.getInstance().getApplicationContext());
    }

    public static AirContactAccountManager getInstance() {
        return mSingleton;
    }

    private AirContactAccountManager(Context context) {
        mContext = context;
    }

    /*
     * 연락처 호환 단말인지
     */
    public boolean isContactAccountSupportDevice() {
        // Only SDK versions strictly newer than the Eclair MR1 constant count as supported.
        return (AirDeviceManager.getInstance().getSDKVersion() > AirDeviceManager.SDK.ECLAIR_MR1_2_1) ? true : false;
    }
    
    /*
     * 계정 추가
     */
    public void createAccount(Context context) throws ContactSyncException {
    	// When an account already exists, all three steps are skipped and only the activated flag
    	// is written.
    	if(!isSystemAccountActivated()) {
    		String userName = AirPreferenceManager.getInstance().getName();
    		// With no stored user name nothing is created, and the method returns without changing
    		// the flag.
    		if(!ValidationUtils.isEmpty(userName)) {
    			try {
	    			Authenticator.addAccountExplicitly(context, userName, null, null);
	
	    		} catch (ContactSyncException e) {
	    			AirContactAccountManager.getInstance().setAccountProcessAddingFailed();
	    			throw e;
	    		}
    			
    			try {
	    			// Uses the manager's own application context, while the account itself was
	    			// added with the caller's context.
	    			Authenticator.addUngroupedVisible(mContext, userName);
	
	    		} catch (ContactSyncException e) {
	    			AirContactAccountManager.getInstance().setAccountProcessGroupVisibleFailed();
	    			throw e;
	    		}
	
	    		try {
	    			Authenticator.setSyncAutomatically();
	
	    		} catch (ContactSyncException e) {
	    			AirContactAccountManager.getInstance().setAccountProcessAutosyncFailed();
	    			throw e;
	    		} catch (ContactAccountNotFoundException e1) {
	    			AirContactAccountManager.getInstance().setAccountProcessAddingFailed();
	    			throw new ContactSyncException();
	    		}
    		} else {
    			return;
    		}
    	}
    	
    	setAccountProcessFlagActivated();
    }
    
    /*
     * 계정 제거
     */
    public boolean removeAccount(Context context, String userName, boolean isAlert, long timeout) throws ContactSyncException {
        boolean result = false;

        // An empty name or null context throws. When no account exists, removal counts as done and
        // returns true without asking the system.
        if (!ValidationUtils.isEmpty(userName) && context != null) {
        	if(isSystemAccountActivated()) {
            	// True only if the system callback arrived within the timeout. Authenticator
            	// writes a removal-failed flag before making the request.
            	result = Authenticator.removeAccountExplicitly(context, userName, isAlert, timeout);
        	} else {
        		result = true;
        	}
        } else {
        	throw new ContactSyncException();
        }

        return result;
    }
    
    public boolean removeAccount(boolean isAlert, long timeout) throws ContactSyncException {
    	String userName = AirPreferenceManager.getInstance().getName();
    	
    	// Uses the stored user name and the application context. A missing stored name therefore
    	// ends in ContactSyncException.
    	return removeAccount(AirApplication.getInstance().getApplicationContext(), userName, isAlert, timeout);
    }
    
    
//------------------------------------------------------------------------
    /*
     * 계정 관련 설정 처리 flag
     */
    
    public int getAccountProcessFlag() {
    	return AirPreferenceManager.getInstance().getContactAccountProcess();
    }
    
    public void setAccountProcessFlagActivated() {
    	AirPreferenceManager.getInstance().setContactAccountProcess(ACCOUNT_ACTIVATED);
    }
    
    public void setAccountProcessFlagRemovedByUser() {
    	AirPreferenceManager.getInstance().setContactAccountProcess(ACCOUNT_REMOVED_BY_USER);
    }
    
    public void setAccountProcessFlagRemovedByUnregist() {
    	AirPreferenceManager.getInstance().setContactAccountProcess(ACCOUNT_REMOVED_BY_UNREGIST);
    }
    
    public void setAccountProcessAddingFailed() {
    	AirPreferenceManager.getInstance().setContactAccountProcess(ACCOUNT_ADDING_FAILED);
    }
    
    public void setAccountProcessFlagRemovedByUserFailed() {
    	AirPreferenceManager.getInstance().setContactAccountProcess(ACCOUNT_REMOVED_BY_USER_FAILED);
    }
    
    public void setAccountProcessFlagRemovedByUnregistFailed() {
    	AirPreferenceManager.getInstance().setContactAccountProcess(ACCOUNT_REMOVED_BY_UNREGIST_FAILED);
    }
    
    public void setAccountProcessGroupVisibleFailed() {
    	AirPreferenceManager.getInstance().setContactAccountProcess(ACCOUNT_GROUP_VISIBLE_FAILED);
    }
    
    public void setAccountProcessAutosyncFailed() {
    	AirPreferenceManager.getInstance().setContactAccountProcess(ACCOUNT_AUTO_SYNC_ENABLE_FAILED);
    }
    
    /*
     * 로그인이 필요한 상태이면 계정을 제거하고 false를 리턴
     */
    public boolean checkBeforeSync(Context context) throws ContactSyncException {
    	boolean result = true;
    	
    	// When registration is needed, removes the account through the user-removal path with a
    	// 10000 ms wait. It then returns false whether or not removal finished; exceptions from
    	// removal propagate to the caller.
    	if(AirAuthManager.getInstance().needRegistration()) {
    		String userName = AirPreferenceManager.getInstance().getName();
    		removeAccount(context, userName, true, 10000);
    		
    		result = false;
    	}
    	
    	return result;
    }

    

//------------------------------------------------------------------------

    public boolean isSystemAccountActivated() throws ContactSyncException {
        // Also throws when the account list cannot be read, so createAccount and removeAccount
        // surface ContactSyncException in that case too.
        Account account = getMypeopleAccount();
        return (account != null) ? true : false;
    }
    
    /*
     * 계정 조회
     */
    public Account getMypeopleAccount() throws ContactSyncException {
        Account accountMypeople = null;

        // Throws rather than returning null when the manager or its account list is unavailable. A
        // null result means the list was read and held no account of the app type; otherwise the
        // first match is returned.
        AccountManager manager = AccountManager.get(mContext);
        
        if(manager != null) {
            Account[] accounts = manager.getAccounts();
        	
            if(accounts != null) {
            	for (Account account : accounts) {
            		if(account != null) {
            			if("net.daum.mypeople".equals(account.type)) {
            				accountMypeople = account;
            				break;
            			}
            		}
            	}
            } else {
            	throw new ContactSyncException();
            }
        } else {
        	throw new ContactSyncException();
        }
        
        return accountMypeople;
    }
    
    
    /*
     * 앱의 현재 연락처 동기화 상태
     */
    public void setSyncItemListFlag(int flag) {
    	AirPreferenceManager.getInstance().setContactSyncItemListFlag(flag);
    }
    
    public int getSyncItemListFlag() {
    	return AirPreferenceManager.getInstance().getContactSyncItemListFlag();
    }
    
    public static void printLog(String message) {
    }
}
