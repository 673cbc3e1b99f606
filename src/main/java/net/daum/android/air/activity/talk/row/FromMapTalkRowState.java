/*
 * Binds an incoming location message as a place icon with the linkified map address text under it.
 * Tapping the icon opens the map through showMap.
 */
package net.daum.android.air.activity.talk.row;

import android.text.method.LinkMovementMethod;
import android.view.View;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.domain.AirMessage;

class FromMapTalkRowState extends FromMediaTalkRowState {

    public FromMapTalkRowState(TalkActivity talkActivity) {
        super(talkActivity);
    }

    @Override
    public void bind(TalkRow row, AirMessage message, boolean isDeleteMode) {
        super.bind(row, message, isDeleteMode);
        final TalkRowUIHolder uiHolder = row.getUIHolder();

        uiHolder.mFromMediaContentField.setVisibility(View.VISIBLE);
        uiHolder.mFromMediaContentField.setImageResource(R.drawable.talk_ico_file_place);
        uiHolder.mFromMediaSubContentField.setVisibility(View.VISIBLE);
        uiHolder.mFromMediaSubContentField.setText(message.getMapAddressContent());
        // The address is linkified before the movement method is chosen below.
        addLinkfy(uiHolder.mFromMediaSubContentField, message);
        // In delete mode the movement method is removed and focus is cleared so links in the
        // address ignore taps; otherwise LinkMovementMethod makes them clickable.
        if (isDeleteMode) {
            uiHolder.mFromMediaSubContentField.setMovementMethod(null);
            uiHolder.mFromMediaSubContentField.clearFocus();
        } else {
            uiHolder.mFromMediaSubContentField.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    @Override
    public void performMediaIconClickAction(TalkRowUIHolder uiHolder, AirMessage message) {
        showMap(message);
    }

}
