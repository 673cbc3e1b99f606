/*
 * Plays an animated GIF inside an ImageView, using frames and per-frame delays supplied by a
 * GifDecoder. When the window becomes visible, a background playback thread starts. It stores each
 * frame in a shared field and posts a Runnable through a Handler, so the bitmap is set on the
 * Handler's thread. When the window is hidden, the playing flag is cleared and the current thread
 * reference is dropped, and the playback loop sees this at its next frame and exits.
 */
package net.daum.android.air.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Handler;
import android.util.AttributeSet;
import android.widget.ImageView;

public class GifDecoderView extends ImageView {
    private static final boolean TR_LOG = false;
    private static final String TAG = GifDecoderView.class.getSimpleName();
    private static final String FILTER = "mypeople";

    private GifDecoder mGifDecoder; // Gif디코더 디코딩작업 수행 클래스
    private Bitmap mTmpBitmap; // 다음 프레임을 그리기위한 이미지 데이터
    /**
     * The playback loop compares this reference with itself by identity, so nulling or replacing
     * it ends an older loop at its next frame check; volatile makes that change visible across
     * threads.
     */
    private volatile PlayGifThread mPlayThread; // 이미지재생 쓰레드(비동기)

    private boolean mIsPlayingGif = false; // 이미지가 현재 재생 중인가?

    /**
     * A Handler created this way is bound to the looper of the thread that constructs the view, so
     * posted frame updates run there instead of on the playback thread.
     */
    final Handler mHandler = new Handler(); // 이미지캔버스 갱신 핸들러

    // 갱신 작업
    final Runnable mUpdateResults = new Runnable() {
        public void run() {
            // A frame recycled after being posted is skipped so no recycled bitmap is handed to
            // the view.
            if (mTmpBitmap != null && !mTmpBitmap.isRecycled()) {
                setImageBitmap(mTmpBitmap);
            }

        }
    };

    public GifDecoderView(Context context, GifDecoder decoder) {
        this(context, null, 0, decoder);
    }

    public GifDecoderView(Context context, AttributeSet attrs, GifDecoder decoder) {
        this(context, attrs, 0, decoder);
    }

    public GifDecoderView(Context context, AttributeSet attrs, int defStyle, GifDecoder decoder) {
        super(context, attrs, defStyle);
        mGifDecoder = decoder;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        if (visibility == VISIBLE) {
            // 이미지를 보여줘야할 때
            if (mGifDecoder != null) {
                playGif();
            }
        } else {
            // 이미지를 안보여줘도 될때
            stopGif();
        }
    }

    private void playGif() {
        mIsPlayingGif = true;
        // Each visible event starts a fresh thread; any earlier loop stops because mPlayThread no
        // longer points to it.
        mPlayThread = new PlayGifThread();
        new Thread(mPlayThread).start();
    }

    private void stopGif() {
        mIsPlayingGif = false;
        if (mPlayThread != null)
            mPlayThread = null;
    }

    /**
     * Gif Play용 Thread
     */
    private class PlayGifThread implements Runnable {
        public void run() {
            int frameCount = mGifDecoder.getFrameCount();
            int ntimes = mGifDecoder.getLoopCount();
            int repetitionCounter = 0;
            // A loop count of n gives n+1 passes: with ntimes 2 the counter reaches 1, 2, then 3,
            // and 3 <= 2 fails. With 0 the counter never moves, so play continues until stopped.
            do {
                for (int i = 0; i < frameCount; i++) {
                    if (!mIsPlayingGif || mPlayThread != this) {
                        // Leaves only the for loop; the while condition then sees the cleared flag
                        // or the replaced thread and ends the thread.
                        break;
                    }
                    mTmpBitmap = mGifDecoder.getFrame(i);
                    int t = mGifDecoder.getDelay(i);
                    mHandler.post(mUpdateResults);
                    try {
                        // Waits the frame's own delay in milliseconds; an interruption is only
                        // logged and playback goes on to the next frame.
                        Thread.sleep(t);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // 무한 반복: 0
                if (ntimes != 0) {
                    repetitionCounter++;
                }
            } while (mIsPlayingGif && mPlayThread == this && repetitionCounter <= ntimes);
        }
    }
}
