/*
 * Binds an incoming PC-only file message. It picks a voice, video or generic file icon from the
 * file category and shows the device-run content text under it. Tapping the icon calls
 * showPcFileOnDevice.
 */
package net.daum.android.air.activity.talk.row;

import android.view.View;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.TalkActivity;
import net.daum.android.air.domain.AirMessage;

class FromPcTalkRowState extends FromMediaTalkRowState {

    public FromPcTalkRowState(TalkActivity talkActivity) {
        super(talkActivity);
    }

    @Override
    public void bind(TalkRow row, AirMessage message, boolean isDeleteMode) {
        super.bind(row, message, isDeleteMode);
        final TalkRowUIHolder uiHolder = row.getUIHolder();

        final String content;
        // Every branch takes the content from getPcOnlyContentWithDeviceRunnable, and only the
        // icon differs. Any category other than the two listed first, including 33554432, gets the
        // generic file icon.
        switch (message.getPcFileCategory()) {
            case 67108864:
                content = message.getPcOnlyContentWithDeviceRunnable();
                uiHolder.mFromMediaContentField.setImageResource(R.drawable.talk_ico_file_voice);
                break;

            case 134217728:
                content = message.getPcOnlyContentWithDeviceRunnable();
                uiHolder.mFromMediaContentField.setImageResource(R.drawable.talk_ico_file_video);
                break;

            case 33554432:
            default:
                content = message.getPcOnlyContentWithDeviceRunnable();
                uiHolder.mFromMediaContentField.setImageResource(R.drawable.talk_ico_file_file);
                break;
        }

        // The icon and sub-content fields are made visible after the switch, so every category
        // shows both.
        uiHolder.mFromMediaContentField.setVisibility(View.VISIBLE);
        uiHolder.mFromMediaSubContentField.setVisibility(View.VISIBLE);
        uiHolder.mFromMediaSubContentField.setText(content);
    }

    @Override
    public void performMediaIconClickAction(TalkRowUIHolder uiHolder, AirMessage message) {
        showPcFileOnDevice(uiHolder, message);
    }

}
