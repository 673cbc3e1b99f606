/*
 * Acts as an invisible loading step that opens the chat screen for a group key, showing only an
 * empty LinearLayout. It looks up the latest chat topic stored for the key; if one exists it hands
 * the topic's gid to TalkActivity and finishes at once. Otherwise it runs WasGetGroupIdTask and
 * stays alive until an activity result with request code 123 arrives. That result either opens
 * TalkActivity with the returned gid and key, runs the task again with the key alone, or simply
 * finishes.
 */
package net.daum.android.air.activity.common;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.WindowManager;
import android.widget.LinearLayout;

import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.task.WasGetGroupIdTask;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.repository.dao.AirTopicDao;

public class ShortCutGroupLoadingActivity extends BaseActivity {

    /**
     * The key travels as the "GPKKEY" extra, which onCreate reads back; the activity is started
     * from the application context with FLAG_ACTIVITY_CLEAR_TOP.
     */
    public static void invokeActivity(Context context, String gpkKey) {
        Intent intent = new Intent();
        intent.setClass(context.getApplicationContext(), ShortCutGroupLoadingActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        
        intent.putExtra("GPKKEY", gpkKey);

        context.startActivity(intent);
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        LinearLayout linearLayout = new LinearLayout(this);
        setContentView(linearLayout);
        
        // getExtras() is assumed non-null, which holds when the activity is launched through
        // invokeActivity.
        String gpkKey = getIntent().getExtras().getString("GPKKEY");
        
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        AirTopic lastTopic = AirTopicDao.getInstance().getLatestChatTopicWithGpkKey(gpkKey);
        if ( lastTopic == null ) { //새 토픽을 만들어야 한다. 
            //마지막 토픽이 없다면 ----> wasGetGroupId 호출
            final WasGetGroupIdTask wasGetGroupIdTask = new WasGetGroupIdTask( this, gpkKey, 13, getIntent(), true );
            // Unlike the other branch, finish() is not called here, so the activity remains to
            // receive the outcome in onActivityResult.
            wasGetGroupIdTask.execute();
        } else {
            //Talk Activity 로 넘기자.
            TalkActivity.invokeActivityWithSoftInput(this, lastTopic.getGid(), gpkKey);
            
            finish();    
        }
        
        
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        switch (requestCode) {
            case 123:
                if (resultCode == RESULT_OK) {
                    
                    String gid = data.getStringExtra("GID");
                    String gpkKey = data.getStringExtra("GPKKEY");
                    
                    Intent intent = getIntent();
                    // TalkActivity opens only when both gid and key are non-empty, and this
                    // activity's launch intent is forwarded with them.
                    if ( !ValidationUtils.isEmpty(gid) && ! ValidationUtils.isEmpty(gpkKey) ) {
                        //gpkKey, gid 가 있으면 Talk Activity 로 시작 
                        TalkActivity.invokeActivityWithSoftInput(this, gid, gpkKey, intent);
                        
                    } else {
                        //gid 가 없으면    ---> gpkKey 로 WasGetGroupId 한번 더 호출
                        if (!ValidationUtils.isEmpty(gpkKey)) {
                            // Returning skips the finish() below, so the activity waits for the
                            // next result; an empty key gets no retry and falls through to finish.
                            new WasGetGroupIdTask(this, gpkKey, 13, intent, true ).execute();
                            return;
                        }
                    }
                }
                break;
            default:
                break;
        }
        // Reached for other request codes, non-OK results, an empty key, and after TalkActivity
        // has been started.
        finish();
    }
}
