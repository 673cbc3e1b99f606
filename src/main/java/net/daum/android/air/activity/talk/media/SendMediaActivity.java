/*
 * Runs one media-sending flow per launch. The flow is picked by an integer mode that one of the
 * static invoke methods puts in the launching Intent. onCreate maps that mode and the gid extra to
 * a SendMediaState subclass and starts its action once. Every later onActivityResult goes to that
 * same state, which builds the outgoing messages and sets this activity's result. The static
 * mForceDoAction flag links the invoke methods to onCreate, so the action only starts when an
 * invoke call came before the activity was created.
 */
package net.daum.android.air.activity.talk.media;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import net.daum.android.air.activity.BaseActivity;

/**
 * 대화에서 Finite State Machines(FSM)로 작동하는 Activity.
 *
 */

public final class SendMediaActivity extends BaseActivity {
    /*
     * several modes to process sendMedia
     * each with its 'SendMediaState' instance
     */
    private static final int MODE_CAPTURE_IMAGE = 1;
    private static final int MODE_PICK_IMAGE = 2;
    private static final int MODE_CAPTURE_VIDEO = 3;
    private static final int MODE_PICK_VIDEO = 4;

    /**
     * Values 1 to 5 are matched in determineState; any other value, including the -1 default that
     * onCreate reads when the extra is absent, matches no case.
     */
    private static final int MODE_PICK_SECRET_IMAGE = 5; // 비밀글 이미지 첨부
    
    /**
     * Static, so all instances share it. Each invoke method sets it just before
     * startActivityForResult, and onCreate clears it before calling doAction. The action therefore
     * runs on the first creation after an invoke, and not again if the activity is created anew
     * without one.
     */
    private static boolean mForceDoAction = false;

    /**
     * Chosen once in onCreate from the mode extra; onActivityResult delegates to it, so it has to
     * exist before any result arrives.
     */
    private SendMediaState mState;

    /**
     * 카메라로 촬영한 사진을 이미지 종류의 파일로 보낼 때 사용
     * @param activity
     * @param gid
     * @param requestCode
     */
    public static void invokeActivityByCaptureImageMode(Activity activity, String gid, int requestCode) {
        Intent intent = new Intent(activity, SendMediaActivity.class);
        // Clears any activities above an existing instance of this activity in the task, so
        // repeated launches do not stack copies on top of it.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        intent.putExtra("SEND_MEDIA_MODE", MODE_CAPTURE_IMAGE);
        intent.putExtra("gid", gid);
        // Set before the launch so the new instance's onCreate runs the state's action;
        // requestCode comes back to the caller's onActivityResult together with the result the
        // state sets.
        mForceDoAction = true;
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 이미지 중에 선택해서 보낼 때 사용.
     * @param activity
     * @param gid
     * @param requestCode
     */
    public static void invokeActivityByPickImageMode(Activity activity, String gid, int requestCode) {
        Intent intent = new Intent(activity, SendMediaActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("SEND_MEDIA_MODE", MODE_PICK_IMAGE);
        intent.putExtra("gid", gid);
        mForceDoAction = true;
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 카메라로 촬영한 비디오를 전송할 때 사용.
     * @param activity
     * @param gid
     * @param requestCode
     */
    public static void invokeActivityByCaptureVideoMode(Activity activity, String gid, int requestCode) {
        Intent intent = new Intent(activity, SendMediaActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("SEND_MEDIA_MODE", MODE_CAPTURE_VIDEO);
        intent.putExtra("gid", gid);
        mForceDoAction = true;
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 비디오 중에 선택해서 전송할 때 사용.
     * @param activity
     * @param gid
     * @param requestCode
     */
    public static void invokeActivityByPickVideoMode(Activity activity, String gid, int requestCode) {
        Intent intent = new Intent(activity, SendMediaActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("SEND_MEDIA_MODE", MODE_PICK_VIDEO);
        intent.putExtra("gid", gid);
        mForceDoAction = true;
        activity.startActivityForResult(intent, requestCode);
    }
    

    
    
    /**
     * 비밀글 기능 이미지 첨부 사용 
     * @param activity
     * @param gid
     * @param requestCode
     */
    public static void invokeActivityByPickSecretImageMode(Activity activity, String gid, int requestCode) {
        Intent intent = new Intent(activity, SendMediaActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("SEND_MEDIA_MODE", MODE_PICK_SECRET_IMAGE);
        intent.putExtra("gid", gid);
        mForceDoAction = true;
        activity.startActivityForResult(intent, requestCode);
    }
    

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Both extras are written by the invoke methods; for example invokeActivityByPickVideoMode
        // stores 4, which yields a PickVideoSendMediaState bound to the same gid.
        mState = determineState(getIntent().getIntExtra("SEND_MEDIA_MODE", -1), getIntent().getStringExtra("gid"));
        // The flag is cleared before doAction so it is consumed once, even if doAction itself
        // starts another activity.
        if (mForceDoAction) {
            mForceDoAction = false;
            mState.doAction();
        }
    }
            
    protected void onResume() {
        super.onResume();
    }
    
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results from every activity the state started come back here unfiltered; the state
        // decides what to send and calls setResult on this activity.
        mState.processResult(requestCode, resultCode, data);		
    }

    /**
     * Maps a mode constant to a new state that keeps this activity and the gid; a mode outside 1
     * to 5 leaves the result null.
     */
    private SendMediaState determineState(int mode, String gid) {
        SendMediaState result = null;
        switch (mode) {
            case MODE_CAPTURE_IMAGE:
                result = new CaptureImageSendMediaState(this, gid);
                break;
            case MODE_PICK_IMAGE:
                result = new PickImageSendMediaState(this, gid);
                break;
            case MODE_CAPTURE_VIDEO:
                result = new CaptureVideoSendMediaState(this, gid);
                break;
            case MODE_PICK_VIDEO:
                result = new PickVideoSendMediaState(this, gid);
                break;
            case MODE_PICK_SECRET_IMAGE:
                result = new PickSecretImageSendMediaState(this, gid);
                break;
        }
        return result;
    }
}
