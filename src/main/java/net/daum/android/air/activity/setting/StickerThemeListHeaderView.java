/*
 * Shows promotions as a swipeable banner carousel in a ViewFlipper, with a page indicator when
 * there is more than one. setFlipper rebuilds the pages from a list, colouring each page and
 * loading its image asynchronously into a per-pack cache file. Once startBannerFlipTimer is
 * called, a Handler message loop advances the banner every BANNER_FLIP_TIME ms. Touch input is
 * split into taps, which report the current page's pack to the listener, and horizontal swipes,
 * which flip pages. mIndex tracks the visible page and is shared by the flips, the indicator and
 * both click paths.
 */
package net.daum.android.air.activity.setting;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ViewFlipper;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirImageDownloadManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;

public class StickerThemeListHeaderView extends FrameLayout implements View.OnTouchListener, View.OnClickListener {
    /**
     * Delay in milliseconds between automatic flips, also used when the timer restarts after a
     * swipe.
     */
    private static final int BANNER_FLIP_TIME = 3000;

    private Context mContext = null;
    private promotionActionListener mListener = null;

    /**
     * Each message flips once and reschedules itself, so flipping repeats until
     * stopBannerFlipTimer removes the pending message.
     */
    private Handler mFlipTimer;

    private ArrayList<StickerPromotionInfo> mPromotionLists;

    private LinearLayout mBannerLayout;
    private ImageView[] mIndexButtons;
    private LinearLayout mIndexLayout;
    private View[] mViews;
    private ViewFlipper mFlipper;

    /**
     * Kept in step with the flipper by flipNext and flipPrev, which wrap at both ends exactly as
     * showNext and showPrevious do.
     */
    private int mIndex = 0;

    private float mDownX;
    private float mUpX;

    /** 드래그로 플립을 할 것인지, 터치로 클릭할 것인지 구분하는 기준 */
    private final float mDistanceForSlide;
    /**
     * In dp; the constructor converts it to pixels in mDistanceForSlide. For example, at a density
     * of 2.0 it becomes 100 px.
     */
    private final static int TOUCH_RANGE_H = 50;

    /**
     * 3.33 dp converted to pixels and truncated to an int, used as the left and right padding of
     * each indicator dot.
     */
    private final int mIndexIconHorizontalPadding;

    public interface promotionActionListener {
        void onClick(StickerPackInfo stickerPackInfo);

        void onDownloadButtonClick(StickerPackInfo stickerDownloadInfo);
    }

    public StickerThemeListHeaderView(Context context, promotionActionListener listener) {
        super(context);
        mContext = context;
        mListener = listener;
        mDistanceForSlide = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, TOUCH_RANGE_H,
                AirApplication.getInstance().getResources().getDisplayMetrics());

        mIndexIconHorizontalPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                3.33f, AirApplication.getInstance().getResources().getDisplayMetrics());
        inflate();
        init();

        // Created without a Looper argument, so it runs on the thread that constructs the view.
        mFlipTimer = new Handler() {
            public void handleMessage(Message msg) {
                flipNext();

                mFlipTimer.sendEmptyMessageDelayed(0, BANNER_FLIP_TIME);
            }
        };
    }

    private void inflate() {
        LayoutInflater inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sticker_theme_list_header_view, this);
    }

    private void init() {
        mPromotionLists = null;

        mBannerLayout = (LinearLayout) findViewById(R.id.banner_layout);
        mIndexLayout = (LinearLayout) mBannerLayout.findViewById(R.id.index_layout);
        mFlipper = (ViewFlipper) findViewById(R.id.flipper);
        mFlipper.setOnTouchListener(this);
    }

    /**
     * Flipper 세팅
     */
    public void setFlipper(final ArrayList<StickerPromotionInfo> promotionLists) {
        // Resets to the first page and clears all old pages and dots before rebuilding. A null or
        // empty list ends here with the banner layout hidden.
        mPromotionLists = promotionLists;
        mIndex = 0;

        mBannerLayout.setVisibility(View.GONE);
        mIndexLayout.removeAllViews();
        mFlipper.removeAllViews();
        if (promotionLists == null || promotionLists.size() == 0) {
            return;
        }

        final int sizeOfList = mPromotionLists.size();

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);

        // The dot array and the visible banner layout are set up only when there are at least two
        // promotions.
        if (sizeOfList > 1) {
            mIndexButtons = new ImageView[sizeOfList];
            mBannerLayout.setVisibility(View.VISIBLE);
        }

        mViews = new View[sizeOfList];
        for (int i = 0; i < sizeOfList; i++) {
            if (mIndexButtons != null) {
                // index keys
                mIndexButtons[i] = new ImageView(mContext);
                if (i == mIndex) {
                    mIndexButtons[i].setImageResource(R.drawable.ico_page_on);
                } else {
                    mIndexButtons[i].setImageResource(R.drawable.ico_page);
                }
                mIndexButtons[i].setPadding(mIndexIconHorizontalPadding, 0,
                        mIndexIconHorizontalPadding, 0);
                mIndexLayout.addView(mIndexButtons[i], params);
            }

            // Used both as the image cache location and as curView's tag, which the image callback
            // checks before applying a late result.
            final String filePath = FileUtils.getStickerPromotionCacheFilePath(mPromotionLists.get(
                    i).getPack());

            final View curView = ((LayoutInflater) mContext
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(
                    R.layout.sticker_theme_promotion_layout, null);
            final View bannerView = (ImageView) curView.findViewById(R.id.image);
            // With a single page, the image's margins are removed.
            if(sizeOfList == 1) {
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) bannerView.getLayoutParams();
                lp.setMargins(0,0,0,0);
                bannerView.setLayoutParams(lp);
            }
            // Defaults to white. The promotion's colour is parsed as a hex string, and any parse
            // failure keeps the default.
            int bgColor = 0xFFFFFFFF;
            try {
                String color = mPromotionLists.get(i).getColor();
                if (!ValidationUtils.isEmpty(color)) {
                    bgColor = Integer.parseInt(color, 16) - 0x01000000;
                }
            } catch (Exception e) {
            }
            curView.setBackgroundColor(bgColor);

            ImageView downButton = (ImageView) curView.findViewById(R.id.download_button);
            // The button is hidden but still wired; notifyDataSetChanged keeps its enabled state
            // in line with the pack's downloaded flag.
            downButton.setVisibility(View.GONE);
            downButton.setOnClickListener(this);
            if (mPromotionLists.get(i).getPackInfo().isDownloaded()) {
                downButton.setEnabled(false);
            }
            curView.setOnTouchListener(this);
            curView.setTag(filePath);

            // The drawable may be returned at once if available; otherwise the callback applies it
            // later, but only if curView's tag still matches.
            Drawable photo = AirImageDownloadManager.getInstance().loadPhoto(
                    mPromotionLists.get(i).getImageUrl(), filePath,
                    new AirImageDownloadManager.ImageLoadedListener() {
                        public void imageLoaded(String photoUri, String filePath,
                                Drawable imageDrawable) {
                            String viewTagFilePath = (String) curView.getTag();
                            if (viewTagFilePath == null || !viewTagFilePath.equals(filePath)) {
                                return;
                            }

                            setPromotionImage(bannerView, imageDrawable);
                        }
                    }, true);

            setPromotionImage(curView.findViewById(R.id.image), photo);

            mViews[i] = curView;
            mFlipper.addView(mViews[i]);
        }

        // Syncs the button states and the indicator with the freshly built pages.
        notifyDataSetChanged();
    }

    /**
     * Ignores a null view or drawable and any drawable without a positive intrinsic size. The
     * layout height must be a fixed pixel value, because the width is computed from it to keep the
     * image's aspect ratio. For example, a 600x200 image with a layout height of 100 gets a width
     * of 600*100/200 = 300.
     */
    private void setPromotionImage(View view, Drawable drawable) {
        if (view == null || drawable == null) return;
        if (drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0) return;
        view.setBackgroundDrawable(drawable);
        // promotion 높이와 비율을 유지하면서 이미지의 너비를 알 수 있다면, 너비를 세팅한다.
        if (drawable.getIntrinsicHeight() != 0) {
            view.getLayoutParams().width = drawable.getIntrinsicWidth()
                    * view.getLayoutParams().height / drawable.getIntrinsicHeight();
        }
    }

    /**
     * Enables each page's download button unless its pack is downloaded. mViews must match
     * mPromotionLists index for index, as setFlipper builds them.
     */
    public void notifyDataSetChanged() {
        if (mPromotionLists == null) {
            return;
        }
        for (int i = 0; i < mPromotionLists.size(); i++) {
            if (mPromotionLists.get(i).getPackInfo().isDownloaded()) {
                mViews[i].findViewById(R.id.download_button).setEnabled(false);
            } else {
                mViews[i].findViewById(R.id.download_button).setEnabled(true);
            }
        }

        updateIndexes();
    }

    /**
     * ACTION_DOWN records x and pauses the timer. ACTION_UP measures the absolute horizontal
     * distance. Less than mDistanceForSlide counts as a tap on the current page; anything more is
     * a swipe, which flips and restarts the timer. Returning true consumes every event, so the
     * view keeps receiving the gesture through ACTION_UP.
     */
    public boolean onTouch(View view, MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            mDownX = event.getX();

            // 터치시작시 플립타이머 멈춤
            stopBannerFlipTimer();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            mUpX = event.getX();
            // For example, down at 300 and up at 120 gives a distance of 180. With a 100 px
            // threshold that is a swipe, and since up < down it shows the next page.
            float distance = mUpX - mDownX;
            if ((mUpX - mDownX) < 0) {
                distance *= -1;
            }

            /* click */
            if (mDistanceForSlide > distance) {
                mListener.onClick(mPromotionLists.get(mIndex).getPackInfo());
            }
            /* flip */
            else {
                if (mUpX < mDownX) { // 오른쪽으로 flip
                    flipNext();
                } else if (mUpX > mDownX) { // 왼쪽으로 flip
                    flipPrev();
                }

                // 터치끝나면 플립타이머 다시 작동
                startBannerFlipTimer();
            }
        } else if (event.getAction() == MotionEvent.ACTION_CANCEL) {
            // 터치가 캔슬되면 플립타이머 다시 작동
            startBannerFlipTimer();
        }

        return true;
    }

    /**
     * 다음배너 보여주기
     */
    public void flipNext() {
        // Does nothing with zero or one page. After the last page the index wraps to 0.
        if (mPromotionLists == null || mPromotionLists.size() <= 1) {
            return;
        }

        mFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_left_to_zero));
        mFlipper.setOutAnimation(AnimationUtils.loadAnimation(mContext,
                R.anim.slide_left_from_zero));
        mFlipper.showNext();
        if (mIndex < mPromotionLists.size() - 1) {
            ++mIndex;
        } else {
            mIndex = 0;
        }
        updateIndexes();
    }

    /**
     * 이전배너 보여주기
     */
    public void flipPrev() {
        // Does nothing with zero or one page. Before the first page the index wraps to the last.
        if (mPromotionLists == null || mPromotionLists.size() <= 1) {
            return;
        }

        mFlipper.setInAnimation(AnimationUtils.loadAnimation(mContext, R.anim.slide_right_to_zero));
        mFlipper.setOutAnimation(AnimationUtils
                .loadAnimation(mContext, R.anim.slide_right_from_zero));
        mFlipper.showPrevious();
        if (mIndex > 0) {
            --mIndex;
        } else {
            mIndex = mPromotionLists.size() - 1;
        }
        updateIndexes();
    }

    /**
     * 배너 Flip 타이머 시작
     */
    public void startBannerFlipTimer() {
        // Pending messages are removed first, so repeated calls never queue more than one flip.
        if (mPromotionLists == null || mPromotionLists.size() <= 1) {
            return;
        }
        mFlipTimer.removeMessages(0);
        mFlipTimer.sendEmptyMessageDelayed(0, BANNER_FLIP_TIME);
    }

    /**
     * 배너 Flip 타이머 멈춤
     */
    public void stopBannerFlipTimer() {
        mFlipTimer.removeMessages(0);
    }

    /**
     * 페이지 인디케이터 업데이트
     */
    private void updateIndexes() {
        // The dots exist only when setFlipper created them for more than one promotion.
        if (mIndexButtons == null) {
            return;
        }
        for (int i = 0; i < mPromotionLists.size(); i++) {
            if (i == mIndex) {
                mIndexButtons[i].setImageResource(R.drawable.ico_page_on);
            } else {
                mIndexButtons[i].setImageResource(R.drawable.ico_page);
            }
        }
    }

    /**
     * Left empty, so the pressed state is not applied to this view.
     */
    @Override
    public void setPressed(boolean isPressed) {
        // 눌림 상태는 표시하지 않는다.
    }

    /**
     * Uses mIndex, so the pack reported is always that of the page currently shown.
     */
    @Override
    public void onClick(View v) {
        mListener.onDownloadButtonClick(mPromotionLists.get(mIndex).getPackInfo());
    }

}
