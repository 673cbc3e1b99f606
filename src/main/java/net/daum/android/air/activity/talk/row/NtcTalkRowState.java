/*
 * Shows a message's raw content as text in the system panel. When the sender is not among the
 * user's contacts, it also queries TalkRecipientsInfoQueryManager for the sender's key.
 */
package net.daum.android.air.activity.talk.row;

import android.view.View;

import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkRecipientsInfoQueryManager;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirUser;

public class NtcTalkRowState extends TalkRowState
{
	public NtcTalkRowState(TalkActivity talkActivity)
	{
		super(talkActivity);
	}
	
	@Override
	public void bind(TalkRow talkRow, AirMessage airMessage, boolean isDeleteMode)
	{
		super.bind(talkRow, airMessage, isDeleteMode);

        TalkRowUIHolder talkRowUIHolder = talkRow.getUIHolder();
        
        talkRowUIHolder.initializeSystemPanel();
        
        talkRowUIHolder.mSystemTextContentField.setVisibility(View.VISIBLE);
        talkRowUIHolder.mSystemTextContentField.setText(airMessage.getContent());
        
        // The displayed text does not depend on this lookup. The query is issued on every bind
        // while the sender stays unknown.
        AirUser user = this.mSharedMember.userManager.getMyPeople(airMessage.getSenderPkKey());
        if(user == null)
        	TalkRecipientsInfoQueryManager.getInstance().query(airMessage.getSenderPkKey());
	}
}
