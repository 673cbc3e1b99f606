/*
 * Renders an incoming vote message as the vote layout with its title, plus the button layout when
 * not in delete mode. The link button starts a task that generates a vote auth token for the
 * talk's gid and the message's vote link URL. A long press uses the shared long-click action.
 */
package net.daum.android.air.activity.talk.row;

import android.view.View;

import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.task.GenerateVoteAuthTokenTask;
import net.daum.android.air.domain.AirMessage;

public class FromVoteTalkRowState extends FromTalkRowState {
    public FromVoteTalkRowState(TalkActivity activity) {
        super(activity);
    }
    
    @Override
    public void bind(TalkRow row, AirMessage msg, boolean isDeleteMode) {
        super.bind(row, msg, isDeleteMode);

        TalkRowUIHolder uiHolder = row.getUIHolder();
        uiHolder.initializeFromVoteLayout();

        uiHolder.mFromVoteContentField.setText(msg.getVoteTitle());

        // In delete mode the button layout is not made visible here, so it keeps whatever state
        // initializeFromVoteLayout gave it.
        if (!isDeleteMode) {
            uiHolder.mFromVoteBtnLayout.setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void performVoteLinkButtonClickAction(AirMessage msg) {
        new GenerateVoteAuthTokenTask(mTalkActivity, mTalkActivity.getState().getGid(), msg.getVoteLinkButtonUrl()).execute();
    }
    
    @Override
    public void performBubbleLongClickAction(AirMessage msg) {
        showLongClickAction(msg);
    }
}
