/*
 * Adapts a time-ordered list of chat messages to a list view, binding each to a TalkRow that shows
 * an optional timeline header, a last-read marker and, in delete mode, a selection checkbox.
 * bindView and measureRowHeight both fill the shared mMutable* fields before calling bindTalkRow,
 * which reads them, so that order must hold. New messages are matched against existing ones by
 * client seq or seq to skip duplicates, and most additions re-sort with TalkComparator. Each
 * change to contents or selection refreshes the title bar's select-all state through
 * checkAllItemChecked.
 */
package net.daum.android.air.activity.talk;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.daum.android.air.activity.talk.row.TalkRow;
import net.daum.android.air.activity.talk.ui.TalkHistoryListView;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;

public class TalkAdapter extends BaseAdapter {

    private static final String LOG_TAG = TalkAdapter.class.getSimpleName();
    private static final String LOG_FILTER = "mypeople";
    private static final boolean TR_LOG = false;
    private static final int LOG_TYPE = 6;
    
    /**
     * Kept in comparator order by the sorting paths; addBack and addContentsToReverse insert at
     * the ends without sorting, so their callers must supply items that already belong there.
     */
    private ArrayList<AirMessage> mTalkContents = new ArrayList<AirMessage>();
    /**
     * Scratch state for bindTalkRow, overwritten on every bind and every measurement.
     */
    private AirMessage mMutableCurrentMessage;
    private AirMessage mMutablePreviousMessage;
    private String mMutableCurrentTime;
    private String mMutablePreviousTime;
    
    private TalkComparator mComparator = new TalkComparator();
    private TalkActivity mTalkActivity;
    /**
     * Both maps are non-null only while delete mode is on; keys are seq for items with seq >= 0
     * and client seq otherwise, and values are always true.
     */
    private boolean mIsDeleteMode;
    private Map<Long, Boolean> mEditSequenceMap;
    private Map<Long, Boolean> mEditClientSequenceMap;
    /**
     * Off-screen row used only by measureRowHeight to size a new message before it is shown.
     */
    private View mViewForAnimationMeasure;

    public TalkAdapter(TalkActivity activity) {
        mTalkActivity = activity;
        mIsDeleteMode = false;
        // newView needs mTalkActivity, so the activity must be assigned first.
        mViewForAnimationMeasure = newView();
    }

    @Override
    public int getCount() {
        return mTalkContents.size();
    }

    public List<AirMessage> getTalkContents() {
        return mTalkContents;
    }

    @Override
    public AirMessage getItem(int position) {
        // Out-of-range positions give null, which bindView treats as nothing to bind.
        if (position >= 0 && position < mTalkContents.size()) {
            return mTalkContents.get(position);
        } else {
            return null;
        }
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;

        // Recycled views are cast to TalkRow in bindView; every view this adapter makes comes from
        // newView.
        if (convertView == null) {
            view = newView();
        } else {
            view = convertView;
        }

        bindView(view, position);
        return view;
    }

    protected void bindView(View view, int position) {
        TalkRow row = (TalkRow) view;
        
        mMutableCurrentMessage = getItem(position);
        if (mMutableCurrentMessage != null) {
            mMutableCurrentTime = DateTimeUtils.convertToTimeForTimeline(mMutableCurrentMessage.getSendAt());
            // Reset so a previous-time value left over from an earlier bind is never compared for
            // the first row.
            mMutablePreviousTime = "";
            if (position > 0) {
                // position - 1 is in range here, so this item is never null.
                mMutablePreviousMessage = getItem(position-1);
                mMutablePreviousTime = DateTimeUtils.convertToTimeForTimeline(mMutablePreviousMessage.getSendAt());
            }
            bindTalkRow(row, position);
    
            // Binding the last row means the newest message is on screen, so the ticker is hidden.
            if (position >= getCount() - 1) {
                mTalkActivity.getUI().hideMessageTicker();
            }
        }
    }

    protected void bindTalkRow(TalkRow row, int position) {
        // bind message
        row.bind(mMutableCurrentMessage, mIsDeleteMode, position);
        
        // delete mode
        if (mIsDeleteMode) {
            row.hideAllButtons();
            row.showDeleteCheckBox();
            row.showRowDivider();
            // A message counts as checked if its seq or its client seq was recorded, whichever key
            // toggle or checkAllItems used for it.
            if (mEditSequenceMap.containsKey(mMutableCurrentMessage.getSeq())
                    || mEditClientSequenceMap.containsKey(mMutableCurrentMessage.getClientSeq())) {
                row.setDeleteCheckBox(true);
            } else {
                row.setDeleteCheckBox(false);
            }
        } else {
            row.hideDeleteCheckBox();
            row.hideRowDivider();
        }

        // time line
        if (mMutableCurrentTime.equals(mMutablePreviousTime)) {
            // Consecutive messages that format to the same timeline string share one header; only
            // the first of them shows it.
            row.hideTimeline();
        } else {
            row.showTimeline(mMutableCurrentTime);
        }

        // last read mark
        if (mMutableCurrentMessage.getSeq() == mTalkActivity.getTopicLastReadSeq()) {
            // Marks the row whose seq matches the topic's last-read seq.
            row.showLastReadLocation();
        } else {
            row.hideLastReadLocation();
        }
    }
    
    private int measureRowHeight(AirMessage item) {
        // Binds the item as if appended after the current last item, so the timeline header is
        // included or left out exactly as it will be once added; position -1 marks it as not a
        // real row.
        TalkRow row = (TalkRow)mViewForAnimationMeasure;
        mMutableCurrentMessage = item;
        mMutableCurrentTime = DateTimeUtils.convertToTimeForTimeline(mMutableCurrentMessage.getSendAt());
        mMutablePreviousTime = "";
        if (getCount() > 0) {
            mMutablePreviousMessage = getItem(getCount()-1);
            mMutablePreviousTime = DateTimeUtils.convertToTimeForTimeline(mMutablePreviousMessage.getSendAt());
        }
        bindTalkRow(row, -1);
        int listViewWidth = mTalkActivity.getUI().getListView().getMeasuredWidth();
        // Width is fixed to the list's measured width and height is unspecified, so the result is
        // the row's natural height for that width.
        row.measure(MeasureSpec.makeMeasureSpec(listViewWidth, MeasureSpec.EXACTLY), MeasureSpec.UNSPECIFIED);
        return row.getMeasuredHeight();
        
    }

    public View newView() {
        return new TalkRow(mTalkActivity);
    }

    public void addAll(int position, List<AirMessage> items) {
        // With existing contents, each incoming message is checked for a duplicate, appended, and
        // the whole list is sorted once at the end; since items are appended as they go,
        // duplicates inside the batch are also skipped. For example, contents holding seq 5 and a
        // batch of seq 5 and 6 add only 6.
        if (!mTalkContents.isEmpty()) {
            for(AirMessage message : items) {
                boolean alreadyGot = false;
                
                // Sent messages with a positive client seq are matched by client seq, because
                // their server seq may not be set yet; all others are matched by seq.
                if (message.isSentMessage() && message.getClientSeq() > 0) {
                    if (getPositionByClientSeq(message) != -1) {
                        alreadyGot = true;
                    }
                } else {
                    if (getPositionBySeq(message) != -1) {
                        alreadyGot = true;
                    }
                }
                
                if (!alreadyGot) {
                    mTalkContents.add(message);
                    checkAllItemChecked();
                }
            }
            sort(mComparator);
        } else {
            // An empty list takes the batch as given, unsorted and without duplicate checks.
            mTalkContents.addAll(position, items);
            checkAllItemChecked();
        }
    }

    public void addBack(AirMessage item, boolean isReSend) {
        TalkHistoryListView talkHistoryListView = mTalkActivity.getUI().getListView();
        // Before the list view is attached to this adapter there is no display to animate, so the
        // item is simply appended without notifying.
        if (talkHistoryListView.getAdapter() != this) {
            mTalkContents.add(item);
            checkAllItemChecked();
        } else {
            boolean cancelAnimationResult = talkHistoryListView.cancelTalkSlideAnimation();
            // Grows the list only when the user is already at the bottom or an animation was
            // interrupted, and never for a resend; for example a list height of 800 and a measured
            // row of 120 set the height to 920 before sliding.
            if ((talkHistoryListView.isLastItemInBottom() || cancelAnimationResult) && !isReSend) {
                int listHeight = talkHistoryListView.getListHeightForSlideAnimation();
                int itemHeight = measureRowHeight(item);
                if (itemHeight > 0 && listHeight > 0) {
                    talkHistoryListView.setTalkSlideAnimation(true);
                    talkHistoryListView.getLayoutParams().height = listHeight + itemHeight;
                }
            }
            // Appended without sorting, so the item must be newer than the current last one, as
            // insert checks.
            mTalkContents.add(item);
    
            checkAllItemChecked();
            
            notifyDataSetChanged();
            mTalkActivity.getUI().scrollToEnd();
        }
    }

    public void insert(AirMessage item) {
        boolean alreadyGot = false;
        // Same duplicate rule as addAll; a message already present is ignored.
        if (item.isSentMessage() && item.getClientSeq() > 0) {
            if (getPositionByClientSeq(item) != -1) {
                alreadyGot = true;
            }
        } else {
            if (getPositionBySeq(item) != -1) {
                alreadyGot = true;
            }
        }
        
        if (!alreadyGot) {
            boolean shouldInsertLast = false;
            TalkHistoryListView talkHistoryListView = mTalkActivity.getUI().getListView();
            boolean isTalkSlideAnimationWorking = talkHistoryListView.isTalkSlideAnimationWorking();
            // Appending with the slide animation is chosen only when the view is at the bottom or
            // already animating and the item sorts strictly after the last one.
            if (talkHistoryListView.isLastItemInBottom() || isTalkSlideAnimationWorking) {
                if (mTalkContents.size() > 0) {
                    AirMessage lastMessage = mTalkContents.get(mTalkContents.size()-1);
                    // sendAt is a string parsed as a long, so a non-numeric value throws
                    // NumberFormatException here.
                    long mTime1 = Long.valueOf(lastMessage.getSendAt());
                    long mTime2 = Long.valueOf(item.getSendAt());
                    if (mTime1 < mTime2) {
                        shouldInsertLast = true;
                    } else if (mTime1 == mTime2) {
                        if(lastMessage.getSeq() < item.getSeq()) {
                            shouldInsertLast = true;
                        }
                    }
                }
            }
            if (shouldInsertLast) {
                addBack(item, false);
            } else {
                // Empty lists and out-of-order items land here and are placed by sorting.
                mTalkContents.add(item);
                checkAllItemChecked();
                sort(mComparator);
                notifyDataSetChanged();
            }
        }
    }

    public void remove(AirMessage item) {
        if (item != null) {
            if (mTalkContents != null && mTalkContents.size() > 0) {
                // Scans from the end and removes only the first item, counting from the end, whose
                // seq and client seq both equal the given item's.
                for (int i = (mTalkContents.size()-1); i >= 0; i--) {
                    try {
                        AirMessage remover = mTalkContents.get(i);
                        if (remover.getSeq().equals(item.getSeq()) && 
                                remover.getClientSeq().equals(item.getClientSeq())) {
                            mTalkContents.remove(i);
                            break;
                        }
                    } catch (Exception e) {}
                }
            }
            // Notifies even when nothing matched.
            notifyDataSetChanged();
        }
    }

    public void replace(AirMessage item) {
        int position = -1;
        if (item.isSentMessage() && item.getClientSeq() > 0) {
            position = getPositionByClientSeq(item);
        } else {
            position = getPositionBySeq(item);
        }
        // Updates the existing object in place instead of swapping it, copying the fields that
        // change once a message is stored or sent.
        if (position != -1) {
            AirMessage target = mTalkContents.get(position);
            target.setSeq(item.getSeq());
            target.setAttachLocalUri(item.getAttachLocalUri());
            target.setAttachMetadata(item.getAttachMetadata());
            target.setSendAt(item.getSendAt());
            target.setImageRotate(item.getImageRotate());
            target.setImageCropRange(item.getImageCropRange());
            // Content is copied only for attach type 33; other types keep their current content.
            if (item.getAttachType().intValue() == 33) {
                target.setContent(item.getRawContent());
            }
            // seq and sendAt may have changed, so the list is re-sorted before the view is
            // refreshed.
            sort(mComparator);
            notifyDataSetInvalidated();
        }
    }

    private int getPositionBySeq(AirMessage item) {
        int position = -1;
        int size = mTalkContents.size();
        // Searching from the end finds recent messages sooner; the highest matching index, or -1,
        // is returned.
        for (int i = size - 1; i >= 0; i--) {
            if (mTalkContents.get(i).getSeq().equals(item.getSeq())) {
                position = i;
                break;
            }
        }
        return position;
    }

    private int getPositionByClientSeq(AirMessage item) {
        int position = -1;
        int size = mTalkContents.size();
        for (int i = size - 1; i >= 0; i--) {
            if (mTalkContents.get(i).getClientSeq().equals(item.getClientSeq())) {
                position = i;
                break;
            }
        }
        return position;
    }

    public void clear() {
        // Neither notifies the view nor refreshes the title bar.
        mTalkContents.clear();
    }
    
    public List<AirMessage> getReverseContents() {
        String lastSendAt = null;
        if (!mTalkContents.isEmpty()) {
            // The first item's sendAt, or null when nothing is loaded, is passed to the DAO as the
            // bound for the next page, along with the gid and 50.
            lastSendAt = mTalkContents.get(0).getSendAt();
        }
        return mTalkActivity.getSharedMember().messageDao.reverseSelectByGid(mTalkActivity.getState().getGid(), lastSendAt, 50);
    }

    public int addContentsToReverse(List<AirMessage> reverseContents) {
        int contentCounts = reverseContents.size();
        if (contentCounts > 0) {
            if (!mTalkContents.isEmpty()) {
                AirMessage item = mTalkContents.get(0);
                if (item != null) {
                    // Drops items from the tail of the loaded page until one passes
                    // isPrevRecievedMessage against the current first item, then prepends what
                    // remains; the caller's list is changed. If 3 are loaded and the last two
                    // fail, 1 is prepended and 1 is returned.
                    for (int i = contentCounts - 1; i >= 0; i--) {
                        if (ValidationUtils.isPrevRecievedMessage(reverseContents.get(i), item)) {
                            break;
                        }
                        reverseContents.remove(i);
                    }
                }
            }
            mTalkContents.addAll(0, reverseContents);
            checkAllItemChecked();
        }
        return reverseContents.size();
    }
    
    public void updateAck(long seq) {
        int position = getPositionBySeq(seq);
        if (position != -1) {
            // Marks the message acknowledged by setting its send result to 3.
            mTalkContents.get(position).setSendResult(3);
            notifyDataSetChanged();
        }
    }
    
    private int getPositionBySeq(long seq) {
        int position = -1;
        int size = mTalkContents.size();
        for (int i = size - 1; i >= 0; i--) {
            // The long argument is boxed to a Long, so equals compares values.
            if (mTalkContents.get(i).getSeq().equals(seq)) {
                position = i;
                break;
            }
        }
        return position;
    }

    private void sort(Comparator<? super AirMessage> comparator) {
        Collections.sort(mTalkContents, comparator);
    }
    
    public void toggleDeleteMode(boolean on) {
        mIsDeleteMode = on;
        if (mIsDeleteMode) {
            // Entering delete mode always starts with an empty selection; leaving it drops the
            // maps, so toggle must be called only in delete mode.
            mEditSequenceMap = new HashMap<Long, Boolean>();
            mEditClientSequenceMap = new HashMap<Long, Boolean>();
        } else {
            mEditSequenceMap = null;
            mEditClientSequenceMap = null;
        }
        notifyDataSetInvalidated();
    }

    public void toggle(int position) {
        AirMessage target = mTalkContents.get(position);
        // Items with seq >= 0 are keyed by seq and the rest by client seq, the same rule
        // checkAllItems uses.
        if (target.getSeq() >= 0) {
            if (mEditSequenceMap.containsKey(target.getSeq())) {
                mEditSequenceMap.remove(target.getSeq());
            } else {
                mEditSequenceMap.put(target.getSeq(), true);
            }
        } else {
            if (mEditClientSequenceMap.containsKey(target.getClientSeq())) {
                mEditClientSequenceMap.remove(target.getClientSeq());
            } else {
                mEditClientSequenceMap.put(target.getClientSeq(), true);
            }
        }
            
        notifyDataSetInvalidated();
        checkAllItemChecked();
    }

    public boolean isDeleteMode() {
        return mIsDeleteMode;
    }

    public Map<Long, Boolean> getAllCheckedSequenceMap() {
        return mEditSequenceMap;
    }

    public Map<Long, Boolean> getAllCheckedClientSequenceMap() {
        return mEditClientSequenceMap;
    }

    public int getCheckedAllItemsCount() {
        // Outside delete mode the count is 0.
        int result = 0;
        if (mEditClientSequenceMap != null && mEditSequenceMap != null) {
            result = mEditClientSequenceMap.size() + mEditSequenceMap.size();
        }
        return result;
    }

    public void checkAllItems(boolean on) {
        // Does nothing outside delete mode; the title bar is not refreshed here.
        if (mIsDeleteMode) {
            if (on) {
                for(AirMessage item : mTalkContents) {
                    if (item.getSeq() >= 0) {
                        mEditSequenceMap.put(item.getSeq(), true);
                    } else {
                        mEditClientSequenceMap.put(item.getClientSeq(), true);
                    }
                }
            } else {
                mEditSequenceMap.clear();
                mEditClientSequenceMap.clear();
            }
            notifyDataSetInvalidated();
        }        
    }
    
    private void checkAllItemChecked() {
        boolean isAllChecked = false;
        // Two seq-keyed and one client-keyed selection among three messages give 3 == 3, so all
        // are checked; outside delete mode the count is 0, so only an empty list reports all
        // checked.
        if (getCheckedAllItemsCount() == mTalkContents.size()) {
            isAllChecked = true;
        }
        mTalkActivity.getUI().getTitleBar().setAllItemChecked(isAllChecked);
    }
    
    // Merges corrected messages into the contents, walking both lists from the end.
    public void update(List<AirMessage> items) {
        // Sorts the caller's list in place so both lists run in the same order from their ends.
        Collections.sort(items, mComparator);
        int indexForMessageCorrection = items.size() - 1;
        int indexForContents = mTalkContents.size() - 1;
        if (indexForMessageCorrection >= 0) {
            // Each pass either uses up one correction or steps back one content item, so the loop
            // ends.
            while (indexForMessageCorrection >= 0) {
                AirMessage messageForCorrection = items.get(indexForMessageCorrection);
                // When the contents run out, the remaining corrections are prepended; going from
                // last to first keeps them in order.
                if (indexForContents < 0) {
                    mTalkContents.add(0, messageForCorrection);
                    indexForMessageCorrection--;
                    continue;
                }

                AirMessage target = mTalkContents.get(indexForContents);
                if (target.isSentMessage()) {
                    if (target.getClientSeq() != null
                            && target.getClientSeq().equals(messageForCorrection.getClientSeq())) {
                        // A seq of -1 gets the server values copied in place; a matched item that
                        // already has a seq gets the correction inserted before it.
                        if (target.getSeq() == -1) {
                            target.setSeq(messageForCorrection.getSeq());
                            target.setAttachLocalUri(messageForCorrection.getAttachLocalUri());
                            target.setSendAt(messageForCorrection.getSendAt());
                            target.setSendResult(messageForCorrection.getSendResult());
                        } else {
                            mTalkContents.add(indexForContents, messageForCorrection);
                        }
                        indexForMessageCorrection--;
                    } else {
                        indexForContents--;
                    }
                } else {
                    // Received messages are merged by seq: a larger seq steps back, an equal seq
                    // is updated in place, and a smaller seq inserts the correction just after it.
                    if (target.getSeq() > messageForCorrection.getSeq()) {
                        indexForContents--;
                    } else if (target.getSeq().equals(messageForCorrection.getSeq())) {
                        target.setAttachLocalUri(messageForCorrection.getAttachLocalUri());
                        target.setSendAt(messageForCorrection.getSendAt());
                        target.setSendResult(messageForCorrection.getSendResult());
                        indexForMessageCorrection--;
                    } else {
                        mTalkContents.add(indexForContents + 1, messageForCorrection);
                        indexForMessageCorrection--;
                    }
                }
            }
            notifyDataSetInvalidated();
            // Sorted after invalidating, so insertions that ignored send time still end up in
            // comparator order.
            sort(mComparator);
        }
    }
}
