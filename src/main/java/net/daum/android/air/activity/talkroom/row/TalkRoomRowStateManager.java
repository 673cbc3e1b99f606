/*
 * Hands out one lazily created, shared state object per talk kind, reused by every row. Each is
 * built with the application context, so the shared instance keeps no activity alive. After the
 * first call, the context argument is ignored.
 */
package net.daum.android.air.activity.talkroom.row;

import android.content.Context;

public class TalkRoomRowStateManager {

    private static SingleTalkRoomRowState mSingleTalkRoomRowStateSingleton;
    private static GroupTalkRoomRowState mGroupTalkRoomRowStateSingleton;
    
    public static TalkRoomRowState getSingleTalkRoomState(Context context) {
        if (mSingleTalkRoomRowStateSingleton == null) {
            mSingleTalkRoomRowStateSingleton = new SingleTalkRoomRowState(context.getApplicationContext());
        }
        return mSingleTalkRoomRowStateSingleton;
    }
    
    public static TalkRoomRowState getGroupTalkRoomState(Context context) {
        if (mGroupTalkRoomRowStateSingleton == null) {
            mGroupTalkRoomRowStateSingleton = new GroupTalkRoomRowState(context.getApplicationContext());
        }
        return mGroupTalkRoomRowStateSingleton;
    }
    

}
