/*
 * Implements the Android account authenticator for the app's account type and offers static
 * helpers that AirContactAccountManager calls. addAccount, reached through the system's
 * add-account flow, creates at most one account. It refuses on old platform versions or when
 * registration is needed; otherwise it runs the same add, make-visible, enable-sync sequence as
 * createAccount and records failure flags in the shared preference. Removal writes a failed flag,
 * asks the system and waits on a latch for the callback. Credential, token and feature operations
 * return empty bundles.
 */
package net.daum.android.air.business.contacts;

import android.accounts.AbstractAccountAuthenticator;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorResponse;
import android.accounts.AccountManager;
import android.accounts.AccountManagerCallback;
import android.accounts.AccountManagerFuture;
import android.content.ContentProviderClient;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.ContactsContract.Settings;
import android.widget.Toast;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.daum.android.air.R;
import net.daum.android.air.business.AirAuthManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.business.contacts.exception.ContactAccountNotFoundException;
import net.daum.android.air.business.contacts.exception.ContactSyncException;
import net.daum.android.air.common.ValidationUtils;

public class Authenticator extends AbstractAccountAuthenticator {
    private static final boolean TR_LOG = false;

    private static final String TAG = "AirContactLog";

    private static final String FILTER = "mypeople";

    private final Context mContext;

    public Authenticator(Context context) {
        super(context);
        mContext = context;
    }

	@Override
	public String getAuthTokenLabel(String authTokenType) {
		// Returns the app name only for the app's own token type; any other type, including null,
		// gives null.
		return (authTokenType != null && authTokenType.equals("net.daum.mypeople")) ? mContext.getString(R.string.app_name) : null;
	}
	
	@Override
	public Bundle updateCredentials(AccountAuthenticatorResponse response, Account account, String authTokenType,
			Bundle loginOptions) {
		return new Bundle();
	}

	@Override
	public Bundle editProperties(AccountAuthenticatorResponse response, String accountType) {
		return new Bundle();
	}
	
	@Override
	public Bundle confirmCredentials(AccountAuthenticatorResponse response, Account account, Bundle options) {
		return new Bundle();
	}
	
	
    /*
     * 계정 추가
     * 계정은 한개만 생성되도록 리턴한다.
     */
    @Override
    public Bundle addAccount(AccountAuthenticatorResponse response, String accountType,
            String authTokenType, String[] requiredFeatures, Bundle options) {
        // This same empty bundle is returned on every path, both on success and on every refusal
        // or failure.
        final Bundle result = new Bundle();
        
        if (!AirContactAccountManager.getInstance().isContactAccountSupportDevice()) {
        	AirToastManager.showThreadToastMessageCustom(R.string.settings_contact_old_os_error, Toast.LENGTH_LONG);
        } else {
        	//이미 시스템에 마이피플 계정이 있으면 생성하지 않는다
            AccountManager manager = AccountManager.get(mContext);
            if(manager != null) {
                Account[] accounts = manager.getAccounts();
                boolean hasMypeopleAccount = false;
                
                if(accounts != null) {
                	for (Account account : accounts) {
                		if(account != null) {
                			if("net.daum.mypeople".equals(account.type)) {
                				hasMypeopleAccount = true;
                				
                				break;
                			}
                		}
                	}
                }
                
                // An existing account of the type makes the call a no-op, which keeps the account
                // unique.
                if(hasMypeopleAccount) {
                	return result;
                }
                	
                //앱이 로그인상태가 아니면서(탈퇴처리), 마이피플 계정이 없는 경우에는 생성못하게
                if(AirAuthManager.getInstance().needRegistration()) {
                	AirToastManager.showThreadToastMessageCustom(R.string.common_contact_add_account_not_registered, Toast.LENGTH_LONG);
                } else {
                	String userName = AirPreferenceManager.getInstance().getName();
                	if(!ValidationUtils.isEmpty(userName)) {
                		try {
	                		// Unlike createAccount, a failure here returns without writing the
	                		// adding-failed flag.
	                		addAccountExplicitly(mContext, userName, null, authTokenType);
        
	                	} catch (ContactSyncException e) {
	                		return result;
	                	}
                		
                		try {
	                		addUngroupedVisible(mContext, userName);
        
	                	} catch (ContactSyncException e) {
	                		AirContactAccountManager.getInstance().setAccountProcessGroupVisibleFailed();
	                		return result;
	                	}
        
	                	try {
	                		setSyncAutomatically();
        
	                	} catch (ContactSyncException e) {
	                		AirContactAccountManager.getInstance().setAccountProcessAutosyncFailed();
	                		return result;
	                	} catch (ContactAccountNotFoundException e1) {
	                		AirContactAccountManager.getInstance().setAccountProcessAddingFailed();
	                		return result;
	                	}
                		
	                	AirContactAccountManager.getInstance().setAccountProcessFlagActivated();
                	}
                }
            }
        }

        return result;
    }

	@Override
	public Bundle getAuthToken(AccountAuthenticatorResponse response, Account accoutn, String authTokenType,
			Bundle loginOptions) {
		final Bundle result = new Bundle();
		
		return result;
	}

	@Override
	public Bundle hasFeatures(AccountAuthenticatorResponse response, Account account, String[] features) {
		return new Bundle();
	}

	/**
	 * Creates the account with no user data, and the password may be null. A null context, an
	 * empty name, a null manager or any exception from the system call all surface as
	 * ContactSyncException.
	 */
	public static void addAccountExplicitly(Context context, String userName, String password, String authTokenType) throws ContactSyncException {
		if(context == null || ValidationUtils.isEmpty(userName)) {
			throw new ContactSyncException();
		}
		
		AccountManager manager = AccountManager.get(context);
		if(manager != null) {
			try {
		        Account account = new Account(userName, "net.daum.mypeople");
		        
		        manager.addAccountExplicitly(account, password, null);
		        
			} catch (Exception e) {
				throw new ContactSyncException();
			}
		} else {
			throw new ContactSyncException();
		}
	}


	/**
	 * Turns on automatic sync of the contacts authority for the given account; any exception
	 * becomes ContactSyncException.
	 */
	private static void setSyncAutomatically(Account account) throws ContactSyncException {
		try {
			ContentResolver.setSyncAutomatically(account, ContactsContract.AUTHORITY, true);
			
		} catch (Exception e) {
			throw new ContactSyncException();
		}
	}
	
	/**
	 * Looks the account up by type rather than by name, so it acts on the first account of the app
	 * type that the system lists. A missing account raises the separate
	 * ContactAccountNotFoundException so callers can store a different flag.
	 */
	public static void setSyncAutomatically() throws ContactSyncException, ContactAccountNotFoundException {
		Account account = AirContactAccountManager.getInstance().getMypeopleAccount();
		
		if(account == null) {
			throw new ContactAccountNotFoundException();
		}
		
		setSyncAutomatically(account);
	}
	
	/**
	 * Inserts a contacts Settings row for this account with UNGROUPED_VISIBLE set, so contacts
	 * without a group appear in contact lists. The CALLER_IS_SYNCADAPTER parameter marks the write
	 * as sync-adapter work. The client is released in finally even if insert throws, and every
	 * failure, including a null client, becomes ContactSyncException.
	 */
	public static void addUngroupedVisible(Context context, String userName) throws ContactSyncException {
        ContentValues cv = new ContentValues();
        cv.put(Settings.ACCOUNT_NAME, userName);
        cv.put(Settings.ACCOUNT_TYPE, "net.daum.mypeople");
        cv.put(Settings.UNGROUPED_VISIBLE, true);

		try {
			ContentProviderClient contProClient = context.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
			if(contProClient != null) {
                //adapter에 insert
				try {
					contProClient.insert(Settings.CONTENT_URI.buildUpon().appendQueryParameter(android.provider.ContactsContract.CALLER_IS_SYNCADAPTER, "true").build(), cv);
				} finally {
					contProClient.release();
				}
			} else {
				throw new ContactSyncException();
			}
		} catch(Exception e) {
			throw new ContactSyncException();
		}
	}
	
	
	public void removeUngroupedVisible() {
        // Matches Settings rows of the app's account type for every account name; any exception
        // during the delete is ignored.
        String selection = Settings.ACCOUNT_TYPE+"=\'"+"net.daum.mypeople"+"\'";
        try {
			ContentProviderClient contProClient = mContext.getContentResolver().acquireContentProviderClient(ContactsContract.AUTHORITY_URI);
			
            try {
                contProClient.delete(Settings.CONTENT_URI, selection, null);
            } finally {
                contProClient.release();
            }

		} catch(Exception e) {
		}
	}

	

    /*
     * 계정 삭제
     */
    public static boolean removeAccountExplicitly(Context context, String userName, boolean isAlert, long timeout)  throws ContactSyncException {
    	//set account process flag
    	if(isAlert) {
	    	AirContactAccountManager.getInstance().setAccountProcessFlagRemovedByUserFailed();
    	} else {
    		AirContactAccountManager.getInstance().setAccountProcessFlagRemovedByUnregistFailed();
    	}

    	AccountManager manager = AccountManager.get(context);
        
        if (manager == null) {
			throw new ContactSyncException();
        }

        final CountDownLatch doneSignal = new CountDownLatch(1);
        Account account = new Account(userName, "net.daum.mypeople");
        // The callback counts down the latch without reading the future's Boolean, so the result
        // reflects only whether a callback arrived in time.
        manager.removeAccount(account, new AccountManagerCallback<Boolean>() {
            public void run(AccountManagerFuture<Boolean> future) {
                doneSignal.countDown();
            }
        }, null);
        boolean result = false;
        // A zero or negative timeout means 30000 ms; for example removeAccount(false, 0) waits up
        // to 30 seconds.
        if(timeout <= 0) {
        	timeout = 30000; //default 30sec
        }
        
        try {
	        // Blocks the calling thread until the callback or the timeout. An interrupt leaves
	        // result false.
	        if(doneSignal.await(timeout, TimeUnit.MILLISECONDS))   // may block
	        {
	        	result = true;
	        } else {
	        	result = false;
	        }
        } catch(InterruptedException e) {
        }
        
        return result;
    }
}
