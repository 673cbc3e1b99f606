/*
 * Adds a bottom command bar for channel chats with two themed buttons: one opens the channel's
 * home page and one recommends the channel to other recipients. The constructor inflates a generic
 * two-button layout, relabels the buttons and attaches click listeners. Both actions read the
 * current TalkState, which applyState supplies. The recommend flow starts a recipient picker, and
 * onActivityResult turns that picker's result into a ChannelRecommendMessageTask.
 */
package net.daum.android.air.activity.talk.ui;

import android.content.Context;
import android.content.Intent;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.channel.ChannelRecommendMessageTask;
import net.daum.android.air.activity.common.LinkifyWrappingActivity;
import net.daum.android.air.activity.talk.states.TalkState;
import net.daum.android.air.activity.talkroom.PickRecipientsActivity;
import net.daum.android.air.business.AirCustomThemeManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;

public final class ChannelEditCommandPanel extends FrameLayout {
	
	/**
	 * Set only by applyState; both click handlers and onActivityResult dereference it, so
	 * applyState must run before a button is pressed or a result is delivered.
	 */
	private TalkState mTalkState;
	
	
	private TextView mChannelHomeButton;
	private TextView mChannelRecommendButton;

	
	public static final int MESSAGE_BACKUP_POPUP_TEXTONLY = 1;
	public static final int MESSAGE_BACKUP_POPUP_TEXTANDMEDIA = 2;
	public static final int MESSAGE_ALL_DELETE = 3;
	public static final int MESSAGE_ALL_BACKUP = 4;
	
	
	/**
	 * Inflation has to come first because initialize looks the buttons up in the inflated layout,
	 * and wireUpControls needs the buttons that initialize found.
	 */
	public ChannelEditCommandPanel(final Context context, AttributeSet paramAttributeSet) {
		super(context, paramAttributeSet);
		inflate(context);
		initialize();
		wireUpControls();
	}

	private void inflate(final Context context) {	
		final LayoutInflater inflator = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Attaches the layout as children of this FrameLayout; its generic okButton and
		// cancelButton ids are reused for the two channel actions.
		inflator.inflate(R.layout.bottom_command_2, this);
	}

	private void initialize() {
		AirCustomThemeManager themeManager = AirCustomThemeManager.getInstance();
		// The theme manager finds each button and applies the blue or gray text-color and
		// background resources; the labels are then replaced with channel strings.
		mChannelHomeButton = themeManager.findViewByIdWithTextColorState(this, R.id.okButton, R.drawable.theme_common_blue_button_font_color, R.drawable.theme_common_blue_button_bg);
		mChannelRecommendButton = themeManager.findViewByIdWithTextColorState(this, R.id.cancelButton, R.drawable.theme_common_gray_button_font_color, R.drawable.theme_common_gray_button_bg);
    	
    	mChannelHomeButton.setText(R.string.channel_title_home);
    	mChannelRecommendButton.setText(R.string.channel_btn_recommend);
	}
	
	private void wireUpControls() {
		mChannelHomeButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				performHomeButtonClickAction();
			}
		});
		
		mChannelRecommendButton.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				performRecommendButtonClickAction();
			}
		});		
	}

	/**
	 * GONE rather than INVISIBLE, so the hidden bar takes no layout space.
	 */
	public void toggleChannelMode(boolean isActive) {
		if (isActive) {
			ChannelEditCommandPanel.this.setVisibility(View.VISIBLE);
		} else {
			ChannelEditCommandPanel.this.setVisibility(View.GONE);
		}
    }
	
	public void applyState(TalkState newState) {
		mTalkState = newState;
	}
	
	private void performHomeButtonClickAction() {
		
		String channelHomeUrl = AirPreferenceManager.getInstance().getChannelHomeUrl();
		// The channel id derived from the current talk's gid is appended directly to the home URL
		// kept in preferences; no separator is added here.
		String url = channelHomeUrl + ValidationUtils.getChannelIdFromPkKey(mTalkState.getGid());
		
		final String title = mTalkState.getTalkActivity().getString(R.string.channel_title_home);
		LinkifyWrappingActivity.invokeActivity(mTalkState.getTalkActivity(), title, url, 3);

	}
	
	private void performRecommendButtonClickAction() {
    	// Request code 18 is the value onActivityResult matches when the picker returns.
    	PickRecipientsActivity.invokeActivityToSelectGidOrGpkKey(mTalkState.getTalkActivity(), 18, 100);
	}	
	

	
	public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {

    	// A result without an Intent is ignored whatever the request code.
    	if (data == null) {
    		return;
    	}
    	
    	switch (requestCode) {
	    	case 18 : {
    		// -1 is Activity.RESULT_OK; any other result code is ignored.
    		if(resultCode == -1){
    			final String gid = data.getStringExtra("GID");
    			final String gpkKey = data.getStringExtra("GPKKEY");
    			final boolean isGroupMsg = data.getBooleanExtra("CHECKED", false);
    			
    			// The CHECKED extra is negated before it reaches the task, so a checked choice is
    			// passed as false.
    			ChannelRecommendMessageTask channelRecommendMessageTask = new ChannelRecommendMessageTask(mTalkState.getTalkActivity(), ValidationUtils.getChannelIdFromPkKey(mTalkState.getGid()), gid, gpkKey, !isGroupMsg);
    			channelRecommendMessageTask.execute();
    		}
    	}
    	}
    }

}
