/*
 * An AnimationDrawable that loops a set of sticker frames a fixed number of times, then stops
 * itself and tells a listener when it starts and stops. The constructor adds each bitmap as a 200
 * ms frame and picks the loop count. start() posts a delayed stop sized by getTotalDuration_2()
 * before starting the endless animation.
 */
package net.daum.android.air.graphics.drawable;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;

import net.daum.android.air.business.AirMyStickerManager;

public class MyStickerAnimationDrawable extends AnimationDrawable{
    
    public static int FOURTH_SHOT = 4;
    public static int TWO_SHOT = 2;
    public static int DURATION_PER_FRAME = 200;
        
    private Handler mAnimationHandler = new Handler();
    
    private AirMyStickerManager.MystickerAnimationListener mListener; 
    
    private int mShotCount;
       
    public MyStickerAnimationDrawable(Context context, Bitmap[] result, AirMyStickerManager.MystickerAnimationListener listener){
        setOneShot(false);
        
        for (Bitmap bitmap : result) {
            addFrame(new BitmapDrawable(context.getResources(), bitmap), DURATION_PER_FRAME);
        }
        
        // mShotCount is still its default 0 here, so this branch always runs. Fewer than 4 frames
        // loop 4 times and any more loop 2 times: 3 frames loop 4 times, while 6 frames loop
        // twice.
        if(mShotCount == 0){
            mShotCount = (getNumberOfFrames() < FOURTH_SHOT) ? FOURTH_SHOT : TWO_SHOT;
        }   
           
        mListener = listener;
    }
    
    @Override
    public void start() {
        mAnimationHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                MyStickerAnimationDrawable.this.stop();
                if(mListener != null){
                    mListener.onStop();
                }
                // After the stop, frame 0 is selected so the drawable rests on its first image.
                selectDrawable(0); 
            }
        }, getTotalDuration_2());
        
        mAnimationHandler.post(new Runnable() {
            @Override
            public void run() {
                if(mListener != null){
                    mListener.onStart();
                }                
            }
        });
       
        super.start();
    }

    /**
     * Example: 3 frames × 200 ms × 4 loops = 2400 ms before the posted stop runs.
     */
    public int getTotalDuration_2(){
        return  DURATION_PER_FRAME * getNumberOfFrames() * mShotCount;
    }    
}
