/*
 * Shows a match row with a message and two photos taken from the message's JSON attachment
 * metadata. bind resets the match panel, sets the "msg" text, and asks the profile image loader
 * for each photo whose key is present. Null metadata or a JSONException leaves the panel as
 * initialized.
 */
package net.daum.android.air.activity.talk.row;

import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.business.AirProfileImageLoader;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.domain.AirMessage;

import org.json.JSONException;
import org.json.JSONObject;

public class MatchTalkRowState extends TalkRowState
{
	public MatchTalkRowState(TalkActivity talkActivity)
	{
		super(talkActivity);
	}
	
	@Override
	public void bind(TalkRow talkRow, AirMessage airMessage, boolean isDeleteMode)
	{
		super.bind(talkRow, airMessage, isDeleteMode);
		
		TalkRowUIHolder talkRowUIHolder = talkRow.getUIHolder();
		talkRowUIHolder.initializeMatchPanel();
		
		String metaData = airMessage.getAttachMetadata();
		if(metaData != null)
		{
			try
			{
				JSONObject jsonObject = new JSONObject(metaData);
				if(jsonObject != null)
				{
					// Both photo keys default to null, so a missing key skips its image. The
					// message defaults to empty text.
					String fromPhoto = JsonUtil.optString(jsonObject, "fromPhoto", null); 
					String toPhoto = JsonUtil.optString(jsonObject, "toPhoto", null);
					String msg = JsonUtil.optString(jsonObject, "msg", "");
					
					talkRowUIHolder.mMachingMessageField.setText(msg);
					
					if(toPhoto != null)
					{
						// toPhoto fills the "my" view and fromPhoto the "you" view. A view that
						// already shows a drawable gets no new request.
						if(talkRowUIHolder.mMachingMyImageView.getDrawable() == null)
							AirProfileImageLoader.getInstance().setPhotoField(
								talkRowUIHolder.mMachingMyImageView, null, toPhoto,
								AirProfileImageLoader.FLAG_RANDOM_CHAT_USER_THUMB);
					}

					if(fromPhoto != null)
					{
						if(talkRowUIHolder.mMachingYouImageView.getDrawable() == null)
							AirProfileImageLoader.getInstance().setPhotoField(
								talkRowUIHolder.mMachingYouImageView, null, fromPhoto,
								AirProfileImageLoader.FLAG_RANDOM_CHAT_USER_THUMB);
					}
				}
			}
			catch (JSONException e)
			{
				
			}
		}
	}
}
