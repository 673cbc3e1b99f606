/*
 * Draws a vertical section index beside a ListView and turns touches on it into list scrolling.
 * The indexer comes from the list's adapter: the expandable adapter, the adapter wrapped by a
 * HeaderViewListAdapter, or the adapter itself. onDraw spreads the section labels evenly over the
 * view's height. onTouchEvent maps the touch Y to one of those slots, calls setSelection on the
 * list and reports the chosen index through drawSectionText. setListView must be called first,
 * because a null list disables both drawing and touch handling. Releasing the touch clears
 * mIndexScrollWorking and posts a delayed message that fades the bar out.
 */
package net.daum.android.air.activity.friends;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ExpandableListView;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirDeviceManager;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.UIHelper;

public class FriendSectionIndexScrollBar extends View {

    /**
     * True only between a touch that hits a section and the next ACTION_UP or ACTION_CANCEL. While it is true, the
     * pending hide message does nothing.
     */
    boolean mIndexScrollWorking = false;
    
    /**
     * Stretched across the full height, inset by the left and right margins.
     */
    private Drawable mBackgroundDrawable = null;
    
    /**
     * Set only through setListView; while null, touches go to super and nothing is drawn.
     */
    private ListView mList;
    private Paint mTextDrawPaint;
    /**
     * Pixel values converted from 6 dp and 3 dp in init; labels are centred between them.
     */
    private int mLeftMargin = 0;
    private int mRightMargin = 0;
    
    // search icon drawable.
    private Drawable mSearchIconDrawable = null;
    private int mSearchIconWidth = 0;
    private int mSearchIconHeight = 0;
    /**
     * Half the icon's intrinsic size, used to centre it on its slot; both stay 0 if either
     * intrinsic size is not positive.
     */
    private int mSearchIconXCenter = 0;
    private int mSearchIconYCenter = 0;
    
    // animation.
    private final Animation mFadeInAnimation = AnimationUtils.loadAnimation(
            AirApplication.getInstance().getApplicationContext(),
            android.R.anim.fade_in);

    private final Animation mFadeOutAnimation = AnimationUtils.loadAnimation(
            AirApplication.getInstance().getApplicationContext(),
            android.R.anim.fade_out);
    
    /**
     * Bound to the looper of the constructing thread; messages are posted only by onTouchEvent on
     * release.
     */
    private final Handler mHideIndexScrollBarHandler = new Handler() { 
        public void handleMessage(Message msg) { 

            // hide the index bar when no action for time being.
            if (mIndexScrollWorking == false) {
                // Skips restarting the fade-out when the bar is already hidden.
                if (getVisibility() != View.INVISIBLE) {
                    startAnimation(mFadeOutAnimation);
                    setVisibility(View.INVISIBLE);
                }
            }
        }
    };
    
    
    public FriendSectionIndexScrollBar(Context context) {
        super(context);
        init();
    }
    
    public FriendSectionIndexScrollBar(Context context, AttributeSet attrs) { 
        super(context, attrs);
        init();
    } 
    
    public FriendSectionIndexScrollBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init();
    } 
    
    /**
     * Called by every constructor, so each instance loads its own paint, icon and background.
     */
    private void init() {
        
        mTextDrawPaint = new Paint();
        mTextDrawPaint.setColor(0xff646972);
        // The 19 is scaled by device density, so the label size tracks screen density.
        mTextDrawPaint.setTextSize(PhotoUtils.computeImageSizeByDeviceDensity(AirApplication.getInstance(), 19));
        mTextDrawPaint.setTextAlign(Paint.Align.CENTER);
        mTextDrawPaint.setAntiAlias(true);

        mSearchIconDrawable = getResources().getDrawable(R.drawable.friend_ico_search_index);
        mSearchIconWidth = mSearchIconDrawable.getIntrinsicWidth();
        mSearchIconHeight = mSearchIconDrawable.getIntrinsicHeight();
        
        // Drawable intrinsic sizes are -1 when the drawable has none; the guard keeps the centre
        // offsets at 0 in that case.
        if (mSearchIconWidth > 0 && mSearchIconHeight > 0) {
            mSearchIconXCenter = mSearchIconWidth / 2;
            mSearchIconYCenter = mSearchIconHeight / 2;
        }
        
        // set default
        mBackgroundDrawable = getResources().getDrawable(R.drawable.friend_bg_index);
        mLeftMargin = UIHelper.convertDipToPixel(AirApplication.getInstance(), 6.0f);
        mRightMargin = UIHelper.convertDipToPixel(AirApplication.getInstance(), 3.0f);
    }
    
    public void setListView(ListView list) {
        mList = list;
    }
    
    public boolean isIndexScrollWorking() {
        return mIndexScrollWorking;
    }
    
    /**
     * Returns null when no list is set or the adapter is not a FriendSectionIndexer; the cast
     * failure is swallowed, so callers treat null as "no index".
     */
    private FriendSectionIndexer getSectionIndexer() {
        FriendSectionIndexer sectionIndexer = null;

        ListView list = mList;

        if (list == null) {
            return sectionIndexer;
        }

        try {
            // ExpandableListView는 ExpandableListAdapter를 인덱서로 사용함.
            if (list instanceof ExpandableListView) {
                sectionIndexer = (FriendSectionIndexer) ((ExpandableListView) list)
                        .getExpandableListAdapter();
            } else if (list.getAdapter() instanceof HeaderViewListAdapter) {
                // HeaderViewListAdapter로 감싸진 경우 내부 어댑터를 사용함.
                sectionIndexer = (FriendSectionIndexer) ((HeaderViewListAdapter) list
                        .getAdapter()).getWrappedAdapter();
            } else {
                sectionIndexer = (FriendSectionIndexer) list.getAdapter();
            }
        } catch (Exception e) {
            // 인덱서 취득에 문제가 있는 것이므로 무시함.
        }

        return sectionIndexer;
    }
    
    /**
     * Only ACTION_DOWN and ACTION_MOVE scroll the list. ACTION_UP and ACTION_CANCEL always return
     * true once an indexer exists, even if no scroll was in progress.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        boolean handled = false;

        if (mList == null) {
            return super.onTouchEvent(event);            
        }

        FriendSectionIndexer sectionIndexer = null;
        int mesuredHeight = 0;
        int eventPositionY = 0;

        // Only these four actions fetch the indexer. Any other action leaves it null and falls
        // through to super.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_MOVE:
                sectionIndexer = getSectionIndexer();
                mesuredHeight = getMeasuredHeight();
                eventPositionY = (int) event.getY();
                break;
        }

        // 인덱스 바가 그려지고 있지 않을 때 선처리 해당.
        if (sectionIndexer == null) {
            return super.onTouchEvent(event);
        }

        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                // A touch at Y 0 or above the view, or before the view is measured, is not
                // consumed and sets no flag.
                if (mesuredHeight > 0 && eventPositionY > 0) {
                    mIndexScrollWorking = true;
                    if (getVisibility() != View.VISIBLE) {
                        startAnimation(mFadeInAnimation);
                        setVisibility(View.VISIBLE);
                    }

                    String[] sections = sectionIndexer.getSections();
                    if (sections.length == 0) {
                        handled = true;
                        break;
                    }
                    
                    // 인덱서의 영역을 (눌려진위치 / 섹션 하나의 세로 크기 )
                    int perSectionHeight = Math.max(1, mesuredHeight / sections.length);
                    int lastSection = eventPositionY / perSectionHeight;

                    // Integer division leaves leftover pixels at the bottom. With a height of 550
                    // and 27 sections the slot is 20 px, and Y 545 gives 27, which is clamped to
                    // 26.
                    if (lastSection >= sections.length) {
                        lastSection = sections.length - 1;

                    } else if (lastSection < 0) {
                        lastSection = 0;
                    }

                    int scrollViewId = -1;

                    // "*" and "@" both jump to the top and clear the displayed section text.
                    if ("*".equals(sections[lastSection])) {
                        scrollViewId = 0;
                        sectionIndexer.drawSectionText(-1);

                    } else if ("@".equals(sections[lastSection])) {
                        scrollViewId = 0;
                        sectionIndexer.drawSectionText(-1);

                    } else if (sections[lastSection].equals("#")) {
                        // "#" targets the position just past the list count.
                        scrollViewId = mList.getCount();

                        // Header 크기를 add해줌
                        if ((mList instanceof ExpandableListView) == false
                                || AirDeviceManager.getInstance().getSDKVersion() < 8) {
                            scrollViewId += mList.getHeaderViewsCount();
                        }

                        sectionIndexer.drawSectionText(-1);

                    } else {
                        // 실제 그룹 영역의 요청 위치를 가져옴
                        scrollViewId = sectionIndexer
                                .getPositionForSection(lastSection);

                        // A -1 position leaves scrollViewId at -1, so the header offset is not
                        // added and the later setSelection is skipped.
                        if (scrollViewId != -1) {
                            // Header 크기를 add해줌
                            if ((mList instanceof ExpandableListView) == false
                                    || AirDeviceManager.getInstance().getSDKVersion() < 8) {
                                scrollViewId += mList.getHeaderViewsCount();
                            }
                        }

                        // Only ordinary sections pass their index; the special markers pass -1.
                        sectionIndexer.drawSectionText(lastSection);
                    }

                    if (scrollViewId > -1) {
                        mList.setSelection(scrollViewId);
                    }
                    handled = true;
                }
                break;

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                // The flag is cleared before posting, so the message sent 1000 ms later hides the
                // bar unless a new touch sets the flag again first.
                if (mIndexScrollWorking) {
                    mIndexScrollWorking = false;
                    sectionIndexer.drawSectionText(-1);

                    // start handler for hiding the index bar.
                    mHideIndexScrollBarHandler.sendEmptyMessageDelayed(0, 1000L);
                }
                
                handled = true;
                break;
        }

        return handled;
    }

    /**
     * Draws nothing until the list, the indexer and a positive measured size are all available.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        if (mList == null) {
            return;
        }

        FriendSectionIndexer sectionIndexer = getSectionIndexer();

        if (sectionIndexer == null) {
            return;
        }

        // 측정된 크기가 없으면 그리지 않음.
        int measuredWidth = getMeasuredWidth();
        int measuredHeight = getMeasuredHeight();

        if (measuredWidth <= 0 || measuredHeight <= 0) {
            return;
        }
        
        String[] sections = sectionIndexer.getSections();

        // The horizontal centre lies between the margins: a width of 40 with margins 6 and 3 gives
        // (40 - 9) / 2 + 6 = 21.5.
        float sections_xpos =  ( (float)measuredWidth - mLeftMargin - mRightMargin ) / 2
                                    + mLeftMargin;
        
        // 전체 자모의 갯수로 구간 트랙 영역을 나눔
        float perSectionHeight = (float) measuredHeight / (float) sections.length;
        if (perSectionHeight > 0) {
            
            //draw background
            mBackgroundDrawable.setBounds(mLeftMargin, 0, measuredWidth - mRightMargin, measuredHeight);
            mBackgroundDrawable.draw(canvas);
            
            //draw texts
            float sections_ypos = perSectionHeight / 2;
            for (int i = 0; i < sections.length; i++) {
                // "@" is drawn as the search icon centred in its slot, falling back to text only
                // if the icon is null.
                if ("@".equals(sections[i])) {
                    if (mSearchIconDrawable == null) {
                        // no icon.
                        canvas.drawText(sections[i], sections_xpos,
                                sections_ypos + i * perSectionHeight, mTextDrawPaint);
                        
                    } else {
                        // 아이콘을 섹션 중앙에 맞춤.
                        int left = (int)sections_xpos - mSearchIconXCenter;
                        // The slot height is truncated to an int here, while the text rows use the
                        // float value.
                        int top = (int)sections_ypos + (int)perSectionHeight * i - mSearchIconYCenter;
                        int right = left + mSearchIconWidth;
                        int bottom = top + mSearchIconHeight;
                        
                        mSearchIconDrawable.setBounds(left, top, right, bottom);
                        mSearchIconDrawable.draw(canvas);
                    }
                    continue;
                }

                canvas.drawText(sections[i], sections_xpos,
                          sections_ypos + i * perSectionHeight, mTextDrawPaint);
            }
            
            
        }
    }
}
