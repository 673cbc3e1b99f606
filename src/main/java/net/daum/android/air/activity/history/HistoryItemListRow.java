/*
 * Renders one row of the history list for a single message. The constructor inflates the layout,
 * caches the child views and the singleton managers, and wires the info button. After that, bind
 * fills the row from a message and its category, and setDeleteMode swaps the info button for a
 * delete checkbox. The click path reads the message and category that bind stores, so bind must
 * run before the info button is used. The mMutable fields are scratch state shared by bind and
 * buildGroupName, not per-call locals.
 */
package net.daum.android.air.activity.history;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.history.categories.HistoryCategory;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.repository.dao.AirSpecialNumberDao;
import net.daum.android.air.repository.dao.AirTopicDao;

public final class HistoryItemListRow extends LinearLayout {
    private Activity mParentActivity;
    /**
     * The info button listener reads this when it is clicked, so a change made through
     * setDeleteMode takes effect without rewiring the listener.
     */
    private boolean mDeleteMode;
    private HistoryCategory mCategory;

    private ImageView mPhotoPreviewField;
    private ImageView mIconField;
    private ImageView mReceivedSign;
    private ImageView mSentSign;
    private ImageView mReceivedSignForImage;
    private ImageView mSentSignForImage;

    private TextView mPeerNameField;
    private TextView mPeerGroupMemberNameField;
    private TextView mDateField;

    private ImageView mInfoButton;
    private CheckBox mDeleteCheckBox;

    /**
     * bind sets this and the info button action reads it later; it stays null until the first
     * bind.
     */
    private AirMessage mMessage;
    /**
     * Every bind overwrites these scratch fields, and buildGroupName also reuses mMutableUser and
     * mMutableGroupMembers, so after bind they hold whatever the last lookup left in them.
     */
    private AirTopic mMutableTopic;
    private String mMutableUserName;
    private String[] mMutableGroupMembers;
    private AirUser mMutableUser;

    private AirUserManager mUserManager;
    private AirGroupManager mGroupManager;
    private AirTopicDao mTopicDao;
    /**
     * Holds the owner's own key, read once at construction; buildGroupName compares against it to
     * spot the owner-only group and to skip the owner in member lists.
     */
    private String mOwnerPkKey;

    public HistoryItemListRow(Activity parent) {
        this(parent, false);
    }

    public HistoryItemListRow(Activity parent, boolean isDeleteMode) {
        // The view is built on the application context, while the activity is kept separately so
        // the info screen can be launched from it.
        super(parent.getApplicationContext());
        mParentActivity = parent;

        mDeleteMode = isDeleteMode;

        // Inflation has to come before initialize, because findViewById only finds children after
        // the layout is attached to this view.
        inflate(mParentActivity.getApplicationContext());
        initialize(mParentActivity.getApplicationContext());

        wireUpControls();
    }

    private void inflate(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.history_item_list_row, this);
    }

    private void initialize(Context context) {
        mUserManager = AirUserManager.getInstance();
        mGroupManager = AirGroupManager.getInstance();
        mTopicDao = AirTopicDao.getInstance();
        mOwnerPkKey = AirPreferenceManager.getInstance().getPkKey();

        mPhotoPreviewField = (ImageView) findViewById(R.id.photoPreviewField);
        mIconField = (ImageView) findViewById(R.id.iconField);

        mReceivedSign = (ImageView)findViewById(R.id.receivedSign);
        mSentSign = (ImageView)findViewById(R.id.sentSign);
        mReceivedSignForImage = (ImageView)findViewById(R.id.receivedSignForImage);
        mSentSignForImage = (ImageView)findViewById(R.id.sentSignForImage);

        mPeerNameField = (TextView) findViewById(R.id.peerNameField);
        mPeerGroupMemberNameField = (TextView) findViewById(R.id.peerGroupMemberNameField);
        mDateField = (TextView) findViewById(R.id.dateField);
        mInfoButton = (ImageView) findViewById(R.id.infoButton);
        mDeleteCheckBox = (CheckBox) findViewById(R.id.deleteCheckBox);
    }

    private void wireUpControls() {
        mInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks are ignored while the row is in delete mode, so the button does nothing
                // even if it is still visible.
                if (mDeleteMode == false) {
                    performInfoButtonClickAction();
                }
            }
        });
    }

    public void setDeleteMode(boolean isDeleteMode) {
        mDeleteMode = isDeleteMode;

        // Exactly one of the info button and the delete checkbox is made visible in each branch.
        if (mDeleteMode == true) {
            hideInfoButton();
            showDeleteCheckBox();
        } else {
            hideDeleteCheckBox();
            showInfoButton();
        }
    }

    private void performInfoButtonClickAction() {
        // Call entries open nothing; every other category opens the info activity for the bound
        // message.
        if (mCategory.getType() != HistoryCategory.Type.Call) {
            HistoryItemInfoActivity.invokeActivity(mParentActivity, mCategory, mMessage);
        }
    }

    public void bind(AirMessage message, HistoryCategory category) {
        mMessage = message;
        mCategory = category;

        // Image rows show a thumbnail with the image-specific direction marks; every other
        // category shows its small icon with the plain marks.
        if (category.getType() == HistoryCategory.Type.Image) {
            mIconField.setVisibility(View.GONE);
            mPhotoPreviewField.setVisibility(View.VISIBLE);

            // When no thumbnail bitmap comes back, the category's big icon is shown instead.
            Bitmap bitmap = WasMediaManager.getInstance().getThumbnail(message);

            if (bitmap != null) {
                mPhotoPreviewField.setImageDrawable(new BitmapDrawable(bitmap));
            } else {
                mPhotoPreviewField.setImageResource(category.getBigIconResourceId());
            }

            mPhotoPreviewField.setBackgroundDrawable(null);

            // Any send flag other than received counts as sent, so the sent mark is shown.
            if (mMessage.getSendFlag().intValue() == AirMessage.SEND_FLAG_RECEIVED) {
                mSentSignForImage.setVisibility(View.GONE);
                mReceivedSignForImage.setVisibility(View.VISIBLE);
            } else {
                mReceivedSignForImage.setVisibility(View.GONE);
                mSentSignForImage.setVisibility(View.VISIBLE);
            }
        } else {
            mPhotoPreviewField.setVisibility(View.GONE);
            mIconField.setVisibility(View.VISIBLE);
            mIconField.setImageResource(category.getSmallIconResourceId());

            if (mMessage.getSendFlag().intValue() == AirMessage.SEND_FLAG_RECEIVED) {
                mSentSign.setVisibility(View.GONE);
                mReceivedSign.setVisibility(View.VISIBLE);
            } else {
                mReceivedSign.setVisibility(View.GONE);
                mSentSign.setVisibility(View.VISIBLE);
            }
        }

        // Group messages are titled from the topic found by gid; one-to-one messages are titled
        // from a special-number entry first, then the contact list, then an unknown-user label.
        if (message.isGroupMessage()) {
            mMutableTopic = mTopicDao.selectByGid(message.getGid());
            mMutableUserName = getResources().getString(R.string.label_group_talk);

            // Without a topic or its member key string, the row keeps the generic group label and
            // hides the member line.
            if (mMutableTopic != null && !ValidationUtils.isEmpty(mMutableTopic.getGpkKey())) {
                // 그룹디폴트 or 일반그룹 구분
                AirGroup group = mGroupManager.getGroup(mMutableTopic.getGpkKey());
                if(group != null){
                    mMutableUserName = group.getName();
                }
                else{
                    // When the key string matches no known group, the title becomes the group
                    // label followed by the member count from ValidationUtils in parentheses.
                    mMutableUserName += "(" + ValidationUtils.getMemberCountInGroupTalk(mMutableTopic.getGpkKey()) + ")";
                }
                mPeerGroupMemberNameField.setText(buildGroupName(mMutableTopic.getGpkKey()));
                mPeerGroupMemberNameField.setVisibility(View.VISIBLE);
            } else {
                mPeerGroupMemberNameField.setVisibility(View.GONE);
            }
            mPeerNameField.setText(mMutableUserName);
        } else {
        	// The gid is looked up as a special-number key first, so a matching special title wins
        	// over a contact with the same key.
        	AirSpecialNumber specialNumber = AirSpecialNumberDao.getInstance().selectByPkKey(message.getGid());

        	if (specialNumber != null) {
        		mMutableUserName = specialNumber.getTitle();
        	} else {
	            mMutableUser = mUserManager.getMyPeople(message.getGid());
	
	            if (mMutableUser != null) {
	                mMutableUserName = mMutableUser.getName();
	            } else {
	                mMutableUserName = getResources().getString(R.string.unknown_user);
	            }
        	}

            mPeerNameField.setText(mMutableUserName);

            // Call rows show the message content on the second line and hide the info button; bind
            // never shows the button again, so on a reused row only setDeleteMode(false) or
            // showInfoButton brings it back.
            if (category.getType() == HistoryCategory.Type.Call) {
                hideInfoButton();

                mPeerGroupMemberNameField.setText(message.getContent());
                mPeerGroupMemberNameField.setVisibility(View.VISIBLE);
            } else {
                mPeerGroupMemberNameField.setVisibility(View.GONE);
            }
        }

        mDateField.setText(DateTimeUtils.displayTime(getContext(), message.getSendAt()));
    }

    /**
     * Builds a comma-separated list of member names from a key string whose first character is a
     * prefix, leaving out the owner and using an unknown-user label for keys not in the contacts.
     */
    private String buildGroupName(String pkKeys) {
        String groupName = "";

        // A key string made of G followed by the owner's own key is the owner-only case and gets
        // the generic group label.
        if (pkKeys.equals("G" + mOwnerPkKey)) {
            groupName = getResources().getString(R.string.label_group_talk);
        } else {
            // The first character is dropped before splitting, so "Ga,b,me" yields the members a,
            // b and me.
            mMutableGroupMembers = pkKeys.substring(1).split(",");

            int index = 0;
            for (String pkKey : mMutableGroupMembers) {
                // The index counts every member, including a skipped owner, and a separator is
                // added while later members remain.
                index++;

                if (mOwnerPkKey != null && mOwnerPkKey.equals(pkKey)) {
                    continue;
                }

                mMutableUser = mUserManager.getMyPeople(pkKey);

                if (mMutableUser != null) {
                    groupName += mMutableUser.getName();
                } else {
                    groupName += getResources().getString(R.string.unknown_user);
                }

                if (mMutableGroupMembers.length > index) {
                    groupName += ", ";
                }
            }
        }

        // This trims a separator left behind when the last member was the skipped owner: with
        // owner me, "Ga,b,me" builds "A, B, " and returns "A, B".
        if (groupName.endsWith(", ")) {
            groupName = groupName.substring(0, groupName.length() - 2);
        }

        return groupName;
    }

    public void hideInfoButton() {
        mInfoButton.setVisibility(View.GONE);
    }

    public void showInfoButton() {
        mInfoButton.setVisibility(View.VISIBLE);
    }

    public void hideDeleteCheckBox() {
        mDeleteCheckBox.setVisibility(View.GONE);
    }

    public void showDeleteCheckBox() {
        mDeleteCheckBox.setVisibility(View.VISIBLE);
    }

    /**
     * This only sets the checked state; visibility is changed separately by showDeleteCheckBox and
     * hideDeleteCheckBox.
     */
    public void setDeleteCheckBox(boolean checked) {
        mDeleteCheckBox.setChecked(checked);
    }
}
