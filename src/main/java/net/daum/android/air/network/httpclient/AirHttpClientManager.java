/*
 * Hands out AirHttpClient objects from five soft-referenced slots, so idle clients are reused and
 * the garbage collector may reclaim unused ones. getHttpClient scans the slots under one lock and
 * refills any cleared slot. It claims the first idle client by marking it busy and resetting its
 * method, cookies, parameters and members. When all five are busy, it returns a new client that
 * sits in no slot.
 */
package net.daum.android.air.network.httpclient;

import java.lang.ref.SoftReference;
import java.util.ArrayList;

public class AirHttpClientManager {
    
    private static final String TAG = AirHttpClientManager.class.getSimpleName();

    private static final boolean TR_LOG = false;
       
    private ArrayList<SoftReference<AirHttpClient>> mCachedHttpClientList;

    private final int CACHED_HTTP_CLIENT_LENGTH = 5;

    private final Object mHttpClientCacheLock = new Object();
    
    private static final String FILTER = "mypeople";

    private static AirHttpClientManager mSingleton;

    static {
         // The single instance is built when the class loads, so getInstance needs no locking.
         mSingleton = createInstance();
    }

    public AirHttpClientManager() {
        mCachedHttpClientList = new ArrayList<SoftReference<AirHttpClient>>(
                CACHED_HTTP_CLIENT_LENGTH);

        // Each slot starts as an empty SoftReference, so clients are created lazily on the first
        // scans.
        for (int i = 0; i < CACHED_HTTP_CLIENT_LENGTH; i++) {
            mCachedHttpClientList.add(new SoftReference<AirHttpClient>(null));
        }
    }

    private static AirHttpClientManager createInstance() {
        return new AirHttpClientManager();
    }

    public static AirHttpClientManager getInstance() {

        return mSingleton;
    }
    
    public AirHttpClient getHttpClient(String url, String method){
        
        synchronized (mHttpClientCacheLock) {
            
            AirHttpClient httpClient;

            SoftReference<AirHttpClient> refer;

            for (int i = 0; i < CACHED_HTTP_CLIENT_LENGTH; i++) {

                refer = mCachedHttpClientList.get(i);

                httpClient = refer.get();

                if (httpClient == null) {
                    httpClient = new AirHttpClient();

                    mCachedHttpClientList.set(i, new SoftReference<AirHttpClient>(httpClient));
                }

                // The idle check and setIsIdle(false) happen under the lock, so two threads cannot
                // claim the same pooled client.
                if (httpClient.isIdle()) {

                    httpClient.setIsIdle(false);

                    // The reset runs before the client is returned, so state left by its previous
                    // user does not carry over.
                    httpClient.initHttpMethod(url, method);

                    httpClient.clearCookie();
                    
                    httpClient.clearParameter();
                    
                    httpClient.clearMemberVariable();

                    return httpClient;
                }
            }

            // NOTE 캐시된 HttpClient 가 없는 경우, 임시 HttpClient 를 리턴한다.
            httpClient = new AirHttpClient(url, method);

            return httpClient;
        }
    }
    
}
