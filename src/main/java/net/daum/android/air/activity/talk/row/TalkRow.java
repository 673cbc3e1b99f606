/*
 * A list row view that inflates the talk_row layout into itself and hands rendering to a
 * TalkRowState chosen for each message. The layout is inflated before initialize builds the
 * TalkRowUIHolder from this view. bind picks the state from the activity, lets it fill the views,
 * then gives the same state, message, delete mode and position to the holder for click handling.
 * The remaining methods show or hide single views of the holder.
 */
package net.daum.android.air.activity.talk.row;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.domain.AirMessage;

public class TalkRow extends FrameLayout
{
	private TalkActivity mTalkActivity;
	private TalkRowUIHolder mUIHolder;
	private TalkRowState mState;
	private boolean mIsDeleteMode;
	
	public TalkRow(TalkActivity talkActivity)
	{
		super(talkActivity);
		mTalkActivity = talkActivity;
		inflate(mTalkActivity);
		initialize();
	}

	protected void inflate(Context context)
	{
		LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(R.layout.talk_row, this);
	}
	
	protected void initialize()
	{
		// The holder also receives the activity's state object.
		mUIHolder = new TalkRowUIHolder(this, mTalkActivity.getState());
	}
	
	public TalkRowUIHolder getUIHolder()
	{
		return mUIHolder;
	}
	
	public void bind(AirMessage airMessage, boolean isDeleteMode, int position)
	{
		// Stored so that setPressed can consult it later.
		mIsDeleteMode = isDeleteMode;
		// The state is fetched on every bind because the same row can be bound to a different kind
		// of message.
		mState = mTalkActivity.getTalkRowState(airMessage);
		mState.bind(this, airMessage, mIsDeleteMode);
		// Runs after the state has filled the row, so click handling refers to the state and
		// message just bound.
		mUIHolder.setClickActionInfo(mState, airMessage, mIsDeleteMode, position);
	}
	
	public void showTimeline(String timeline)
    {
    	mUIHolder.mTimelineText.setVisibility(View.VISIBLE);
    	mUIHolder.mTimelineText.setText(timeline);
    }
    
    public void hideTimeline()
    {
    	mUIHolder.mTimelineText.setVisibility(View.GONE);
    }
    
    public void showRowDivider()
    {
    	mUIHolder.mRowDividerField.setVisibility(View.VISIBLE);
    }
    
    public void hideRowDivider()
    {
    	mUIHolder.mRowDividerField.setVisibility(View.GONE);
    }

    public void showDeleteCheckBox()
    {
        mUIHolder.mDeleteCheckBox.setVisibility(View.VISIBLE);
    }

    public void hideDeleteCheckBox()
    {
    	mUIHolder.mDeleteCheckBox.setVisibility(View.GONE);
    }

    public void setDeleteCheckBox(boolean checked)
    {
    	mUIHolder.mDeleteCheckBox.setChecked(checked);
    }
    
    public void hideAllButtons()
    {
    	mUIHolder.hideAllButtons();
    }

    /**
     * mIsDeleteMode is set only in bind, so a row that was never bound ignores presses.
     */
    @Override
    public void setPressed(boolean pressed)
    {
    	// the pressed state is only shown in delete mode
    	if(mIsDeleteMode)
    		super.setPressed(pressed);
    }
    
    public void showLastReadLocation()
    {
    	mUIHolder.initializeLastReadPosition();
    }
    
    public void hideLastReadLocation()
    {
    	mUIHolder.hideLastReadPosition();
    }
}
