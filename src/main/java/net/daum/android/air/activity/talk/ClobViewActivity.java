/*
 * Shows one long chat message in full on its own screen, after it is started with the message as a
 * parcelable "MESSAGE" extra. On creation a background task prepares the text. When the stored
 * content is at most 1000 in UTF-8 length, the full body is fetched from the server, saved in the
 * local message table and broadcast so the chat list refreshes. The text is then converted to text
 * with emoticons. The result is shown with active links and a long-press menu offering copy or
 * share, whose choice returns through onActivityResult with request code 30. An empty result
 * closes the screen with a weak-network toast.
 */
package net.daum.android.air.activity.talk;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.CustomContextMenu;
import net.daum.android.air.business.AirCustomSchemeManager;
import net.daum.android.air.business.AirEmoticonManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.CommonUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.network.was.api.MessageDao;
import net.daum.android.air.repository.dao.AirMessageDao;

public class ClobViewActivity extends BaseActivity {
    private AirMessage mMessage;

    /**
     * No FLAG_ACTIVITY_NEW_TASK is added, so the context passed in should be an Activity.
     */
    public static void invokeActivity(Context context, AirMessage msg) {
        Intent intent = new Intent(context, ClobViewActivity.class);
        intent.putExtra("MESSAGE", msg);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.clob_view);

        setHeaderTitle(R.string.bot_friend_list_all, Gravity.CENTER);
        setHeaderButtonText(16, R.string.talk_dialog_actions_share_msg);

        // The listener reads mMessage when clicked, not when it is created, so it is set before
        // the extra is read.
        findViewById(R.id.right_button).setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                shareMessage(mMessage);
            }
        });

        mMessage = getIntent().getParcelableExtra("MESSAGE");
        // Without the extra, the screen closes before any background work starts.
        if (mMessage == null) {
            finish();
        } else {
            new AsyncTask<Void, Void, CharSequence>() {
                protected void onPreExecute() {
                    // The progress indicator stays up until endBusy in onPostExecute.
                    beginBusy(R.string.talk_event_button_background_call_progress);
                };

                @Override
                protected CharSequence doInBackground(Void... params) {
                    String content = mMessage.getContentRawData();

                    // short content is only a preview, so the full message is fetched from the server
                    if (ValidationUtils.getUtf8StringLength(content) <= 1000) {
                        long seq = mMessage.getSeq();
                        // Without a positive sequence there is nothing to request. Returning null
                        // makes onPostExecute show the toast and close the screen.
                        if (seq <= 0) {
                            return null;
                        }
                        try {
                            content = MessageDao.getClobMessage(AirPreferenceManager.getInstance().getCookie(), seq);
                            // An empty server response replaces content, and nothing is saved or
                            // broadcast.
                            if(!ValidationUtils.isEmpty(content)) {
                                mMessage.setContent(content);
                                // Saving and broadcasting here, off the UI thread, lets the chat
                                // list pick up the full text.
                                AirMessageDao.getInstance().updateBySeq(mMessage);

                                Intent intent = new Intent("net.daum.air.REFRESH_CHAT_LISTVIEW").putExtra("MESSAGE", mMessage);
                                sendBroadcast(intent);
                            }
                        } catch (Exception e) {
                            // Any failure in the fetch or the save is reported the same way as an
                            // empty result.
                            return null;
                        }
                    }

                    return AirEmoticonManager.getInstance().getTextWithEmoticon(content, false);
                }

                protected void onPostExecute(CharSequence result) {
                    // UI work is skipped if the screen is already closing by the time loading
                    // ends.
                    if (!ClobViewActivity.this.isFinishing()) {
                        endBusy();

                        if (ValidationUtils.isEmpty(result)) {
                            AirToastManager.showToastMessageCustom(R.string.network_state_weak_message, 1);
                            ClobViewActivity.this.finish();
                        } else {
                            setMessageContent(result);
                        }
                    }
                }

            }.execute();
        }
    }

    private void setMessageContent(CharSequence ssb) {
        TextView textView = (TextView) findViewById(R.id.content);

        if (textView != null) {
            textView.setText(ssb);
            // The font size preference is applied in density-independent pixels.
            textView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, AirPreferenceManager.getInstance().getFontSize());
            textView.setOnLongClickListener(new View.OnLongClickListener() {
                public boolean onLongClick(View v) {
                    Intent intent = new Intent(ClobViewActivity.this, CustomContextMenu.class);
                    intent.putExtra("context_menu_position", 0);
                    intent.putExtra("context_menu_title", getString(R.string.title_actions_on_message));
                    // These ids, and request code 30 below, must match the cases in
                    // onActivityResult.
                    intent.putExtra("context_menu_item_id", new int[] { Menu.FIRST, Menu.FIRST + 9 });
                    intent.putExtra("context_menu_item_title", new String[] { getString(R.string.talk_dialog_actions_copy),
                            getString(R.string.talk_dialog_actions_share_msg) });
                    startActivityForResult(intent, 30);
                    return true;
                }
            });

            // Links are added first, then LinkMovementMethod makes them clickable inside the
            // TextView.
            AirCustomSchemeManager.addLinkfy(textView);
            textView.setMovementMethod(LinkMovementMethod.getInstance());
        }
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 30 && resultCode == RESULT_OK) {
            // Any id other than the two menu ids falls through the switch and does nothing.
            int selectedItem = data.getIntExtra("context_menu_selected_id", 0);
            switch (selectedItem) {
                case Menu.FIRST:
                    if (resultCode == RESULT_OK) {
                        copyMessage(mMessage);
                    }
                    break;
                case Menu.FIRST + 9:
                    if (resultCode == RESULT_OK) {
                        shareMessage(mMessage);
                    }
                    break;
            }
        }
    }

    private void copyMessage(AirMessage aMessage) {
        // This checks getContent but copies getRawContent to the clipboard.
        if (!ValidationUtils.isEmpty(aMessage.getContent())) {
            CommonUtils.copyToClipboard(this, aMessage.getRawContent(), R.string.alert_message_has_been_copied);
        }
    }

    private void shareMessage(AirMessage aMessage) {
        // A plain-text ACTION_SEND is started directly, without a chooser.
        Intent shareIntent = new Intent(Intent.ACTION_SEND);
        shareIntent.setType("text/plain");
        shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, mMessage.getContentRawData());
        startActivity(shareIntent);
    }
}
