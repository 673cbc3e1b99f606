/*
 * Renders an incoming friend-invite row in the talk list and reacts to its accept and ignore
 * buttons. bind lets FromTalkRowState do the shared row setup first. It then builds a label for
 * the inviter and caches it on the message, fills the invite panel, and sets the inviter's
 * thumbnail. Accept starts a WasFriendsReqeustTask. Ignore only opens a MessagePopup confirmation
 * through TalkActivity.startActivityForResult with request code 16384.
 */
package net.daum.android.air.activity.talk.row;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Pair;
import android.view.View;

import net.daum.android.air.R;
import net.daum.android.air.activity.common.MessagePopup;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.task.WasFriendsReqeustTask;
import net.daum.android.air.activity.view.RoundedImageView;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasMediaManager;

class InviteTalkRowState extends FromTalkRowState
{       
	public InviteTalkRowState(TalkActivity talkActivity)
	{
		super(talkActivity);
	}
	
	@Override
	public void bind(TalkRow talkRow, AirMessage airMessage, boolean isDeleteMode)
	{
		super.bind(talkRow, airMessage, isDeleteMode);

		String content = airMessage.getContent();
		String inviteMessage = airMessage.getInviteMessage();
		
		// The cache field holds the label built by an earlier bind, so the contact lookup and
		// string building run only while it is empty.
		String daumId = airMessage.getCacheField();
		
		if(ValidationUtils.isEmpty(daumId))
		{
			//make the cache
			daumId = airMessage.getInviteDaumId();
			
			// With a pn key the label becomes name, the id in parentheses, a line break, then the
			// key, e.g. name Alex, id alex01, key 555 gives "Alex(alex01)" then "555" on the next
			// line. Without a key the label is just the invite id.
			String pkKey = airMessage.getInviteUserPn();
			if(!ValidationUtils.isEmpty(pkKey))
			{
				String realName = null;
				// A known contact's stored name wins over the name carried inside the message.
				AirUser user = AirUserManager.getInstance().getMyPeopleByPn(pkKey);
				if(user != null)
					realName = user.getName();
				else
					realName = airMessage.getInviteUserName();
				
				daumId = realName + "(" + daumId + ")";
				daumId += "\n";
				daumId += pkKey;
			}
			// An empty label is cached too, but the isEmpty check above treats it as missing, so
			// such a message rebuilds it on every bind.
			airMessage.setCacheField(daumId);
		}
		
		
		TalkRowUIHolder talkRowUIHolder = talkRow.getUIHolder();
		
		setFromInviteTalk(talkRowUIHolder, content, inviteMessage, daumId, isDeleteMode);
		
		setProfileThumbnail(talkRowUIHolder.mFromInviteImageField, airMessage);
	}
	
	/**
	 * Resets the invite panel and toggles its parts. The surrounding content layout stays visible
	 * when either the invite message or the label is non-empty, and is hidden when both are empty.
	 */
	private void setFromInviteTalk(TalkRowUIHolder talkRowUIHolder, String content, String inviteMessage, String daumId,
			boolean isDeleteMode)
	{
		talkRowUIHolder.initializeFromInvitePanel();
		talkRowUIHolder.mFromInviteTextContentField.setText(content);
		
		boolean bMessage = false;
		
		// The message field is always made visible, but its text is set only when inviteMessage is
		// non-empty.
		talkRowUIHolder.mFromInviteMessageContentField.setVisibility(View.VISIBLE);
		if(!ValidationUtils.isEmpty(inviteMessage))
		{
			talkRowUIHolder.mFromInviteMessageContentField.setText(inviteMessage);
			bMessage =true;
		}
		
		if(!ValidationUtils.isEmpty(daumId))
		{
			talkRowUIHolder.mFromInviteDaumIdField.setVisibility(View.VISIBLE);
			talkRowUIHolder.mFromInviteDaumIdField.setText(daumId);
			
			talkRowUIHolder.mFromInviteDaumIdLine.setVisibility(View.VISIBLE);
			
			bMessage =true;
		}
		else
		{
			talkRowUIHolder.mFromInviteDaumIdField.setVisibility(View.GONE);
			talkRowUIHolder.mFromInviteDaumIdLine.setVisibility(View.GONE);
		}
		
		if(!bMessage)
		{
			talkRowUIHolder.mInviteMessageContentLayout.setVisibility(View.GONE);
		}
		else
		{
			talkRowUIHolder.mInviteMessageContentLayout.setVisibility(View.VISIBLE);
		}
		
		//accept/ignore buttons are hidden in delete mode
		if(isDeleteMode)
		{
			talkRowUIHolder.mInviteAcceptButton.setVisibility(View.GONE);
			talkRowUIHolder.mInviteIgnoreButton.setVisibility(View.GONE);
		}
		else
		{
			talkRowUIHolder.mInviteAcceptButton.setVisibility(View.VISIBLE);
			talkRowUIHolder.mInviteIgnoreButton.setVisibility(View.VISIBLE);
		}
	}
	
	
	@Override
	public void performInviteAcceptButtonClickAction(AirMessage message)
	{
		WasFriendsReqeustTask task = new WasFriendsReqeustTask(mTalkActivity, message, true, false);
		task.execute();
	}
	
	@Override
	public void performInviteIgnoreButtonClickAction(AirMessage message)
	{
		String msg;
		String name;
		
		// The name comes from the "name" key of the attachment metadata. Any exception while
		// reading it falls back to the unknown-user string.
		try
        {
			name = JsonUtil.getString(message.getAttachMetadata(),"name");
        }
        catch (Exception e)
        {
        	name = getTalkActivity().getResources().getString(R.string.unknown_user);
        }
		
		msg = getTalkActivity().getResources().getString(R.string.friend_request_deny_warning_message, name);
		
		
		// Nothing is refused here: the dialog gets a title, the warning text, button type 2 and
		// the message itself under "MESSAGE", and its outcome comes back to the activity as a
		// result for code 16384.
		Intent messageDialog = new Intent(getTalkActivity().getApplicationContext(), MessagePopup.class);
		messageDialog.putExtra("message_popup_title",getTalkActivity().getResources().getString(R.string.friend_request_deny_warning_title));
    	messageDialog.putExtra("message_popup_message", msg);
    	messageDialog.putExtra("message_popup_buttontype", 2);
    	messageDialog.putExtra("MESSAGE", message);
    	getTalkActivity().startActivityForResult(messageDialog, 16384);
    	
	}
	
	/**
	 * Does nothing when imageView is null.
	 */
	private void setProfileThumbnail(RoundedImageView imageView, AirMessage message)
	{
		Drawable drawable = null;
		if(imageView != null)
		{
			// This lookup uses the pk key, while bind looks the inviter up by pn key.
			String pkKey = message.getInviteUserPkKey();
			if(!ValidationUtils.isEmpty(pkKey))
			{
				// A known contact's photo is requested from the shared loader, keyed by pk key and
				// client sequence. Otherwise a thumbnail is taken from WasMediaManager. In both
				// cases, if no drawable was produced here, the default friend-tab icon is set.
				AirUser user = AirUserManager.getInstance().getMyPeople(pkKey); 
				if(user != null)
				{
					AirProfileImageLoader.getInstance().setPhotoField(imageView, null,
							new Pair<String, String>(pkKey, message.getClientSeq().toString()),
							AirProfileImageLoader.FLAG_USER);
				}
				else
				{
					Bitmap bitmap =  WasMediaManager.getInstance().getInviteProfileThumbnail(message);
					if(bitmap != null)
					{
						drawable = new BitmapDrawable(bitmap);
					}
				}
			}
			else
			{
				Bitmap bitmap =  WasMediaManager.getInstance().getInviteProfileThumbnail(message);
				if(bitmap != null)
				{
					drawable = new BitmapDrawable(bitmap);
				}
			}
			
			//default
			if(drawable != null)
			{
				imageView.setImageDrawable(drawable);
			}
			else
			{
				imageView.setImageDrawable(getTalkActivity().getResources().getDrawable(R.drawable.theme_friendtab_default_thumbnail_icon));
			}
		}
	}
}
