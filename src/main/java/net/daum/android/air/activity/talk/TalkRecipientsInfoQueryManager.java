/*
 * Looks up user profiles for talk participant keys on five background threads and stores the
 * results in the local user table. Callers pass one key or an array; each call becomes a request
 * keyed by its comma-joined keys and is queued unless an identical request is still queued or
 * running. A worker takes a request, registers its key as in flight, fetches the profiles from the
 * server, inserts them in one transaction, removes the key from the in-flight set, and then may
 * broadcast UPDATE_AIR_USER_DB_END. The broadcast is held back while any request is in flight, so
 * a burst of lookups produces one refresh when the last one finishes.
 */
package net.daum.android.air.activity.talk;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.LinkedBlockingQueue;

import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirUserDao;

// Queues profile queries for talk recipients, skips duplicate requests,
// and processes them on a pool of worker threads.
public final class TalkRecipientsInfoQueryManager {
    private static final boolean TR_LOG = false;

    /**
     * Created when the class loads, so the five worker threads start with the first getInstance
     * call.
     */
    private static final TalkRecipientsInfoQueryManager mSingleton = createInstance();
    private static TalkRecipientsInfoQueryManager createInstance() {
        return new TalkRecipientsInfoQueryManager(AirApplication.getInstance().getApplicationContext());
    }
    
    public static TalkRecipientsInfoQueryManager getInstance() {
        return mSingleton;
    }

    private Context mAppContext;
    private LinkedBlockingQueue<QueryRequest> mRequestQueue;
    /**
     * Holds the keys of requests a worker has taken but not yet finished; with the queue it is the
     * source for duplicate checks.
     */
    private Set<String> mOngoingQuerySet; // Duplication checker
    // Set when a worker stored users but another request was still running.
    private volatile boolean mRefreshPending;
    
    private TalkRecipientsInfoQueryManager(Context appContext) {
        mAppContext = appContext;
        mRequestQueue = new LinkedBlockingQueue<QueryRequest>();
        mOngoingQuerySet = Collections.synchronizedSet(new HashSet<String>());
        
        // The workers never return, so the five pool threads stay busy with the queue for the life
        // of the process.
        ExecutorService exec = Executors.newFixedThreadPool(5);
        for (int index = 1; index <= 5; index++)
            exec.execute(new RecipientsInfoQuerier("RecipientsInfoQuerier"+index));
    }
    
    public void query(String pkKey) {
        // Special talk keys are skipped and never looked up.
        if (!ValidationUtils.isSpecialTalk(pkKey))
            query(new String[]{pkKey});
    }
    
    public void query(String[] pkKeys) {
        if (null != pkKeys && pkKeys.length > 0)
            query(new QueryRequest(pkKeys));
    }
    
    private void query(QueryRequest request) {
        // Example: while a request for keys 1,2 is queued or running, another call for 1,2 is
        // dropped, but a call for 2,1 has a different key string and is queued.
        if (!request.isAlreadyRequested())
            mRequestQueue.add(request);
    }
    
    private final class QueryRequest {
        private final String[] mPkKeys;
        private String mRequestKey;
        
        public QueryRequest(String[] pkKeys) {
            mPkKeys = pkKeys;
        }
        
        /**
         * Built once and cached, so the queue scan and the in-flight set compare the same string.
         */
        public String getRequestKey() {
            if (null == mRequestKey)
                mRequestKey = buildRequestKey();

            return mRequestKey;
        }
        
        public String[] getPkKeys() {
            return mPkKeys;
        }
        
        // "123,456,789,111"
        private String buildRequestKey() {
            String resultKey = null;

            if (null != mPkKeys && mPkKeys.length > 0) {
                StringBuilder builder = new StringBuilder();
                int indexer = 0;
                for (String pkKey : mPkKeys) {
                    builder.append(pkKey);
                    indexer++;
                    if (indexer < mPkKeys.length)
                        builder.append(",");
                }

                resultKey = builder.toString();
            }

            return resultKey;
        }

        public boolean isAlreadyRequested() {
            String requestKey = getRequestKey();
            for (QueryRequest queued : mRequestQueue) {
                if (requestKey != null && requestKey.equals(queued.getRequestKey()))
                    return true;
            }
            // Checked after the queue scan, so a request that was taken from the queue but is
            // still being processed also counts as requested.
            return mOngoingQuerySet.contains(requestKey);
        }
    }
    
    private final class RecipientsInfoQuerier implements Runnable {
        
        public RecipientsInfoQuerier(String tag) {
        }

        @Override
        public void run() {
            // The outer loop restarts the inner one after any exception, so one failed request
            // never stops a worker.
            while (true) {
                try {

                    while (true) {
                        QueryRequest request;
                        // Taking the request and marking it in flight happen under one lock, so
                        // another worker cannot take a request until this one's key is in the set.
                        synchronized (mRequestQueue) {
                            // get from queue
                            request = mRequestQueue.take();

                            // register into OngoingQuerySet
                            mOngoingQuerySet.add(request.getRequestKey());
                        }

                        // client -> server 
                        ArrayList<AirUser> users = getRecipientsInfo(request);

                        try {
                            // client db persistence
                            persistRecipientsInfo(users);
                        } finally {
                            synchronized (mOngoingQuerySet) {
                                // remove from OngoingQuerySet
                                mOngoingQuerySet.remove(request.getRequestKey());
                            }
                        }

                        // broadcast recipients info to listeners
                        broadcastNewRecipientsInfo(users);
                    }

                }
                catch (Exception e) {
                }
            }
        }
        
        /**
         * Returns an empty list for a null request or a null server reply, and whatever was
         * collected before any exception.
         */
        private ArrayList<AirUser> getRecipientsInfo(QueryRequest request) {
            ArrayList<AirUser> result = new ArrayList<AirUser>();
            
            try {
                
                if (null != request) {
                    ArrayList<AirUser> profileList = UserDao.getProfile(AirPreferenceManager.getInstance().getCookie(), request.getRequestKey());

                    if (null != profileList) {
                        if (profileList.size() > 0) {
                            for (AirUser profile : profileList) {
                                if (!ValidationUtils.isEmpty(profile.getPkKey())) {
                                    
                                    // Profiles whose keys fail the isNotMyPeopleUser check, or
                                    // that lack a key, are dropped; the rest are marked for a
                                    // photo update only when they carry a photo URI.
                                    if (!ValidationUtils.isNotMyPeopleUser(profile.getPkKey())) {
                                        if (!ValidationUtils.isEmpty(profile.getPhotoUri()))
                                            profile.setNeedDBPhotoUpdate(true);
                                        else
                                            profile.setNeedDBPhotoUpdate(false);
                                        
                                        result.add(profile);
                                    }
                                }
                            }
                        }

                        String[] pkKeys = request.getPkKeys();
                        for (String pkKey : pkKeys) {
                            // Each requested key that passes the same checks and is not a special
                            // talk key also gets a type 3 entry, which is added only when
                            // AirUser.equals finds no equal entry in the result.
                            if (!ValidationUtils.isEmpty(pkKey) && !ValidationUtils.isNotMyPeopleUser(pkKey)
                                           && !ValidationUtils.isSpecialTalk(pkKey)) {
                                AirUser user = new AirUser();
                                user.setPkKey(pkKey);
                                user.setUserType(3);
                                
                                if (result.indexOf(user) == -1)
                                    result.add(user);
                            }
                        }
                    }
                }
                
            }
            catch (Exception e) {
                // Do nothing.
            }
            
            return result;
        }

        private void persistRecipientsInfo(ArrayList<AirUser> users) {
            if (null != users && users.size() > 0) {
                AirUserDao userDao = AirUserDao.getInstance();
                // All inserts share one transaction, started before the loop and ended after it.
                SQLiteDatabase transactionDB = userDao.beginTransaction();

                for (AirUser user : users)
                    AirUserDao.getInstance().safeInsert(user);
                
                userDao.endTransaction(transactionDB);
            }
        }

        private void broadcastNewRecipientsInfo(ArrayList<AirUser> users) {
            // An empty result leaves the flag as it was, but a flag set by an earlier worker can
            // still lead to a broadcast here.
            if (null != users && users.size() > 0)
                mRefreshPending = true;
            if (mRefreshPending) {
                synchronized (mOngoingQuerySet) {
                    // Rechecked under the lock because another worker may have cleared the flag
                    // already; while any request is still in flight, the refresh is left to that
                    // request's worker.
                    if (!mRefreshPending || !mOngoingQuerySet.isEmpty()) {
                        return;
                    }
                    mRefreshPending = false;
                }
                
                // send invalidateListener intent.
                Intent intent = new Intent();
                intent.setAction("net.daum.air.UPDATE_AIR_USER_DB_END");
                // The extra asks listeners to also redraw talk lists, not just user lists.
                intent.putExtra("INVALIDATE_TALK_LISTVIEW", true);
                mAppContext.sendBroadcast(intent);
            }
        } 

    }
}
