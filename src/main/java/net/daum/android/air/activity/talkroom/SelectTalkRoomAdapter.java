/*
 * Lists talk rooms so that exactly one can be picked as a target. It tracks one selected position
 * and checks the row radio button only at that position. requery reloads the topics and then drops
 * one-to-one rooms that cannot receive a forwarded message.
 */
package net.daum.android.air.activity.talkroom;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import net.daum.android.air.activity.talkroom.row.TalkRoomRow;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.repository.dao.AirSpecialNumberDao;

public class SelectTalkRoomAdapter extends TalkRoomAdapter {
	private Context mContext;
	private int mCurrentSelectedIndex;
	
	
	public SelectTalkRoomAdapter(Context context){
		super(context);
		mContext = context;
		// -1 matches no position, so no radio button starts out checked.
		mCurrentSelectedIndex= -1;
		// This flag is passed to the topic DAO in requery to choose which topics are loaded.
		mSelectMessageSendableTopic = true;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TalkRoomRow row = (TalkRoomRow)convertView;
		
		if(convertView == null)
			row = new TalkRoomRow(mContext, this, false, true); 

		AirTopic topic = getItem(position); 
		row.bindRow(topic);
		
		// Both branches set the radio button because a recycled row still holds the state of the
		// topic it showed before.
		if(position == mCurrentSelectedIndex)
			row.setSelectRadioButton(true);
		else 
			row.setSelectRadioButton(false);
		
		return row;
	}
	
	public void setSelectedIndex(int index){
		
		// The adapter is refreshed only when the selection actually changes, which avoids needless
		// redraws.
		if(mCurrentSelectedIndex !=  index)
		{
			mCurrentSelectedIndex = index;
			notifyDataSetChanged();
		}
	}
	
	public int getCurrentSelectedIndex(){
		return mCurrentSelectedIndex;
	}

    @Override
    public void requery()
    {
        mAllTalkRooms.clear();
        mAllTalkRooms.addAll(mTopicDao.selectAll(mSelectMessageSendableTopic));
        // Walking backwards lets remove(i) shift only entries that were already checked, so none
        // is skipped.
        for(int i = mAllTalkRooms.size()-1 ; i >= 0; i--) {
            AirTopic topic = mAllTalkRooms.get(i);
            
            // Group talks are always kept; only one-to-one rooms are checked by their gid.
            if(!topic.isGroupTalk()){
                
                AirSpecialNumber specialNumber = AirSpecialNumberDao.getInstance().selectByPkKey(topic.getGid());
                if(specialNumber != null){
                    mAllTalkRooms.remove(i); // 특수번호를 담은 대화는 전달대상에서 제외
                }else{
                    
                	AirUser airUser = AirUserManager.getInstance().getMyPeople(topic.getGid());
                	// A gid with no matching friend returns null, and that room is kept.
                	if( airUser!=null && (airUser.isWithdrawedUser() || airUser.isBlocked() || airUser.isChannel()) ) {  // 탈퇴사용자 대화 제외, 차단 친구 대화 제외, 채널 사용자를 담은 대화 제외
                        mAllTalkRooms.remove(i);
                	}
                	
                }
                
            }
        }
        notifyDataSetChanged();
    }
	
}
