/*
 * Builds and shows the text of join and leave system messages. bind puts the result of
 * makeSystemMessage into the system panel. makeSystemMessage picks the invite or the exit format.
 * Both go through getTargetUserString, which turns a list of user keys into comma-separated names
 * and collects the keys it cannot resolve. Those keys are sent in one query to
 * TalkRecipientsInfoQueryManager after the text is built.
 */
package net.daum.android.air.activity.talk.row;

import android.content.Context;
import android.view.View;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.activity.talk.TalkRecipientsInfoQueryManager;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirUser;

public class SystemTalkRowState extends TalkRowState
{
	/**
	 * Loaded once from resources by the first constructor call and then shared by the static
	 * message builders.
	 */
	private static String mUnknownUserName = null;

	public SystemTalkRowState(TalkActivity talkActivity)
	{
		super(talkActivity);

		if(mUnknownUserName == null)
		{
			mUnknownUserName = mTalkActivity.getApplicationContext().getResources().getString(R.string.unknown_user);
		}
	}

	@Override
	public void bind(TalkRow talkRow, AirMessage airMessage, boolean isDeleteMode)
	{
		super.bind(talkRow, airMessage, isDeleteMode);

        TalkRowUIHolder talkRowUIHolder = talkRow.getUIHolder();

        talkRowUIHolder.initializeSystemPanel();

        talkRowUIHolder.mSystemTextContentField.setVisibility(View.VISIBLE);
        talkRowUIHolder.mSystemTextContentField.setText(makeSystemMessage(airMessage));
	}

	public static String makeSystemMessage(AirMessage msg)
	{
		Context context = AirApplication.getInstance().getApplicationContext();
		// Each key is compared with the logged-in user's key so that this user is shown with the
		// self string instead of a looked-up name.
		String loginPkKey = AirPreferenceManager.getInstance().getPkKey();
		boolean isInviteMessage = msg.isInviteSystemMessage();

		String message;
		if (isInviteMessage)
		{
			message = getInviteString(context, loginPkKey, msg);
		} else
		{
			message = getExitString(context, loginPkKey, msg);
		}

		return message;
	}

	private static String getExitString(Context context, String loginPkKey, AirMessage msg)
	{
		String[] exitedPkKeyList = msg.getExitedPkKeyList();
		StringBuilder sb = new StringBuilder();


		ArrayList<String> unknownUserPkKeyList = new ArrayList<String>();
		getTargetUserString(context, loginPkKey, exitedPkKeyList, sb, unknownUserPkKeyList);

		String systemMessage = context.getString(R.string.system_message_left_format, sb.toString());

		if(unknownUserPkKeyList.size() > 0)
		{
			TalkRecipientsInfoQueryManager.getInstance().query(unknownUserPkKeyList.toArray(new String[0]));
		}

		return systemMessage;
	}

	private static String getInviteString(Context context, String loginPkKey, AirMessage msg)
	{
		// The inviter is shown as the self subject, a contact name, or the unknown name. A null
		// invitedPkKey gives the unknown name without queuing a query.
		String invitedPkKey = msg.getInvitedPkKey();
		String[] joinedPkKeyList = msg.getJoinPkKeyList();

		String invitedUserName = null;

		ArrayList<String> unknownUserPkKeyList = new ArrayList<String>();

		if (invitedPkKey != null)
		{

			if (invitedPkKey.equals(loginPkKey))
			{
				// The self subject is wrapped in the same user_name_format as every other name.
				invitedUserName = context.getString(R.string.user_name_self_subject);
				invitedUserName = context.getString(R.string.user_name_format, invitedUserName);
			} else
			{
				AirUser user = AirUserManager.getInstance().getMyPeople(invitedPkKey);
				if (user != null)
				{
					invitedUserName = context.getString(R.string.user_name_format, user.getName());
				} else
				{
					invitedUserName = context.getString(R.string.user_name_format, mUnknownUserName);
					unknownUserPkKeyList.add(invitedPkKey);
				}
			}
		} else
		{
			invitedUserName = context.getString(R.string.user_name_format, mUnknownUserName);
		}

		StringBuilder sb = new StringBuilder();
		getTargetUserString(context, loginPkKey, joinedPkKeyList, sb, unknownUserPkKeyList);

		String systemMessage = context.getString(R.string.system_message_invite_format, invitedUserName, sb.toString());

		// The query runs after the text is built, so this call still shows unknown names for keys
		// that are not yet resolved.
		if(unknownUserPkKeyList.size() > 0)
		{
			TalkRecipientsInfoQueryManager.getInstance().query(unknownUserPkKeyList.toArray(new String[0]));
		}

		return systemMessage;
	}

	/**
	 * Appends each key's formatted name to sb. For keys [self, A, X] with A known and X unknown,
	 * it appends the self name, A's name and the unknown name, separated by ", ", and adds X to
	 * unknownUserPkKeyList. A null list appends one unknown name, an empty array appends nothing,
	 * and the result is always true.
	 */
	public static boolean getTargetUserString(Context context, String loginPkKey, String[] userPkKeyList,
			StringBuilder sb, ArrayList<String> unknownUserPkKeyList)
	{
		if (userPkKeyList != null)
		{
			for (int i = 0; i < userPkKeyList.length; i++)
			{
				String pkKey = userPkKeyList[i];
				if (pkKey.equals(loginPkKey))
				{
					sb.append(context.getString(R.string.user_name_format, context
							.getString(R.string.user_name_self)));
				} else
				{
					AirUser user = AirUserManager.getInstance().getMyPeople(pkKey);
					if (user != null)
					{
						sb.append(context.getString(R.string.user_name_format, user.getName()));
					} else
					{
						sb.append(context.getString(R.string.user_name_format, mUnknownUserName));
						unknownUserPkKeyList.add(pkKey);
					}
				}
				// The separator is skipped after the last entry, so no trailing comma appears.
				sb.append((i < userPkKeyList.length - 1) ? ", " : "");
			}
		} else
		{
			sb.append(context.getString(R.string.user_name_format, mUnknownUserName));
		}

		return true;
	}

}
