/*
 * Shows a one-line preview of the latest message and hides itself when tapped, after scrolling the
 * talk to its end. Group messages are prefixed with the sender's name from the friend list, or
 * with the unknown-user string when the sender is not found. applyState must run before show or
 * any tap, since both read the TalkState without a null check.
 */
package net.daum.android.air.activity.talk.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.talk.states.TalkState;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirUser;

public final class TalkMessageTicker extends LinearLayout {
    private TalkState mTalkState;

    private TextView mMessageField;

    public TalkMessageTicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        initialize();
    }

    private void initialize() {
        mMessageField = (TextView) findViewById(R.id.messageField);

        setOnClickListener( new OnClickListener() {

            @Override
            public void onClick(View view) {
                performBodyClickAction();
            }
        });
    }

    public void applyState(TalkState state) {
        mTalkState = state;
    }

    public void hide() {
        this.setVisibility(GONE);
    }

    /**
     * Builds "<name>: <topic text>" for a group message and just the topic text otherwise, then
     * makes the ticker visible.
     */
    public void show(AirMessage message) {
        final StringBuilder sb = new StringBuilder();

        if (message.isGroupMessage() ) {
            AirUser sender = mTalkState.getSharedMembers().userManager.getMyPeople(message.getSenderPkKey());
            if (sender != null) {
                sb.append(sender.getName());
            }
            else {
                sb.append(getResources().getString(R.string.unknown_user));
            }
            sb.append(": ");
        }
        sb.append(message.getContentForTopic());
        mMessageField.setText(sb.toString());

        this.setVisibility(VISIBLE);
    }

    private void performBodyClickAction() {
        mTalkState.getTalkActivity().getUI().scrollToEnd();
        hide();
    }
}
