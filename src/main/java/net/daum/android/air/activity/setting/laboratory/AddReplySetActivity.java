/*
 * Edits one auto-reply set: a start and end time, a set of weekdays and an action chosen in a
 * spinner, either nothing or a text reply. Opened with a SELECTED_POSITION extra, it loads that
 * entry from AirAutoReplyManager into the widgets. Without the extra (-1) it starts with all days
 * on and an end time one hour after the picker's start time. The day buttons and the all-day,
 * weekday and weekend shortcuts are kept in step through refreshTabButton. The complete button
 * validates the input, builds a new set from the widgets and writes the whole list back to
 * storage.
 */
package net.daum.android.air.activity.setting.laboratory;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.Button;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirToastManager;
import net.daum.android.air.common.ValidationUtils;

public class AddReplySetActivity extends BaseActivity implements OnClickListener {
    private TextView mLeftButton;
    private TextView mRightButton;
    /**
     * Position of the edited entry in AirAutoReplyManager's list, or -1 for a new set; save() uses
     * it to choose between appending and replacing.
     */
    private int mCurrentIndex;
    private TimePicker mStartTimePicker;
    private TimePicker mEndTimePicker;
    /**
     * Seven day toggles indexed from Sunday 0 to Saturday 6; index i is bit i of the saved days
     * flag, the order checkTime relies on.
     */
    private Button[] mDayButtons;
    private Button mAlldayButton;
    private Button mWeekdayButton;
    private Button mWeekendButton;
    private Spinner mSpinner;
    private ClearableEditText mMessageEditText;
    /**
     * Set just before the spinner is moved to the text-reply entry while loading, so the one
     * callback that follows is swallowed instead of focusing the message and opening the keyboard.
     */
    private boolean mFirstSpinnerSelected = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_reply_set);

        mCurrentIndex = getIntent().getIntExtra("SELECTED_POSITION", -1);

        setHeaderTitle(R.string.settings_menu_skip_notification_title, 0);
        initView(mCurrentIndex);
        // Runs after initView so the shortcut buttons reflect the day buttons that were loaded or
        // defaulted there.
        refreshTabButton();
    }

    private void initView(int index) {
        mStartTimePicker = (TimePicker) findViewById(R.id.start_time);
        mEndTimePicker = (TimePicker) findViewById(R.id.end_time);
        mDayButtons = new Button[7];
        mDayButtons[0] = (Button) findViewById(R.id.sunday);
        mDayButtons[1] = (Button) findViewById(R.id.monday);
        mDayButtons[2] = (Button) findViewById(R.id.tuesday);
        mDayButtons[3] = (Button) findViewById(R.id.wednesday);
        mDayButtons[4] = (Button) findViewById(R.id.thursday);
        mDayButtons[5] = (Button) findViewById(R.id.friday);
        mDayButtons[6] = (Button) findViewById(R.id.saturday);
        OnClickListener dayButtonClickListener = new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The new state is the inverse of the current one; the shortcut buttons are
                // recomputed only after a change that is accepted.
                boolean value = !v.isSelected();
                if (!value) {
                    // keep at least one other day selected
                    boolean isEnable = false;
                    for (Button b : mDayButtons) {
                        if (b.isSelected() && b != v) {
                            isEnable = true;
                            break;
                        }
                    }
                    if (!isEnable) {
                        AirToastManager.showToastMessageCustom(R.string.please_select_one_more_days, 0);
                        return;
                    }
                }
                v.setSelected(value);
                refreshTabButton();
            }
        };

        mAlldayButton = (Button) findViewById(R.id.allday);
        mWeekdayButton = (Button) findViewById(R.id.weekday);
        mWeekendButton = (Button) findViewById(R.id.weekend);

        mAlldayButton.setOnClickListener(this);
        mWeekdayButton.setOnClickListener(this);
        mWeekendButton.setOnClickListener(this);

        mSpinner = (Spinner) findViewById(R.id.spinner);
        mSpinner.setOnItemSelectedListener(new OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view,
                    int position, long id) {
                // Position 1 is the text reply: it shows the message field, focuses it and posts
                // the keyboard request to run on a later pass of the main loop. Any other position
                // hides and clears the message, so a set saved with no action keeps no stale text.
                if (mFirstSpinnerSelected) {
                    // Clearing the flag here silences only the load-time selection; later user
                    // choices take the branches below.
                    mFirstSpinnerSelected = false;
                } else if (position == 1) {
                    mMessageEditText.setVisibility(View.VISIBLE);
                    mMessageEditText.requestFocus();
                    new Handler().post(new Runnable() {
                        @Override
                        public void run() {
                            InputMethodManager mgr = (InputMethodManager) getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            mgr.showSoftInput(mMessageEditText.getEditText(), 0);
                        }
                    });
                } else {
                    mMessageEditText.setVisibility(View.GONE);
                    mMessageEditText.setText("");
                    InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                    mgr.hideSoftInputFromWindow(mMessageEditText.getWindowToken(), 0);
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
                // Another interface callback
            }
        });

        mMessageEditText = (ClearableEditText) findViewById(R.id.message);

        mLeftButton = findViewByIdWithTextColorState(R.id.okButton, R.drawable.theme_common_blue_button_font_color, R.drawable.theme_common_blue_button_bg);
        mRightButton = findViewByIdWithTextColorState(R.id.cancelButton, R.drawable.theme_common_gray_button_font_color, R.drawable.theme_common_gray_button_bg);
        mLeftButton.setOnClickListener(this);
        mRightButton.setOnClickListener(this);
        mLeftButton.setText(R.string.button_complete);
        mRightButton.setText(R.string.button_cancel);

        // Editing copies times, days and action from the stored set; the day listener is attached
        // in both branches.
        if (index != -1) {
            AutoReplySet set = AirAutoReplyManager.getInstance().getItem(index);

            mStartTimePicker.setCurrentHour(set.getStartHour());
            mStartTimePicker.setCurrentMinute(set.getStartMin());
            mEndTimePicker.setCurrentHour(set.getEndHour());
            mEndTimePicker.setCurrentMinute(set.getEndMin());

            for (int i = 0; i < mDayButtons.length; i++) {
                byte flag = set.getDaysFlag();
                // Bit i of the flag selects button i; e.g. flag 0x41 (bits 0 and 6) turns on
                // Sunday and Saturday only.
                mDayButtons[i].setSelected(((flag >> i) & 1) != 0 ? true : false);
                mDayButtons[i].setOnClickListener(dayButtonClickListener);
            }

            switch (set.getActionType()) {
                case AutoReplySet.ACTION_TYPE_NONE:
                    mSpinner.setSelection(0);
                    break;
                case AutoReplySet.ACTION_TYPE_REPLY_TEXT:
                    // The field is shown and filled here directly, because the spinner callback
                    // for this selection is skipped.
                    mFirstSpinnerSelected = true;
                    mSpinner.setSelection(1);
                    mMessageEditText.setVisibility(View.VISIBLE);
                    mMessageEditText.setText(set.getActionContent());
                    break;
            }
        } else {
            // Default settings
            for (Button b : mDayButtons) {
                b.setSelected(true);
                b.setOnClickListener(dayButtonClickListener);
            }
            // End is one hour after the start, wrapping past midnight: start 23:40 gives end 0:40,
            // start 9:15 gives 10:15.
            mEndTimePicker.setCurrentHour(mStartTimePicker.getCurrentHour() < 23 ? mStartTimePicker.getCurrentHour() + 1 : 0);
            mEndTimePicker.setCurrentMinute(mStartTimePicker.getCurrentMinute());
        }
    }

    @Override
    public void onClick(View v) {
        if (v == mLeftButton) {
            // A text reply with an empty message keeps the screen open and points at the field;
            // nothing is stored.
            if (mSpinner.getSelectedItemPosition() == 1 && ValidationUtils.isEmpty(mMessageEditText.getText())) {              
                mMessageEditText.requestFocus();
                AirToastManager.showToastMessageCustom(R.string.reply_message_hint, 0);
            } else {
                save();
                AirToastManager.showToastMessageCustom(R.string.saved, 0);
                // Only a completed save finishes with RESULT_OK; cancel finishes without setting a
                // result.
                setResult(RESULT_OK);
                finish();
            }
        } else if (v == mRightButton) {
            finish();
        } else if (v == mAlldayButton) {
            for (Button b : mDayButtons) {
                b.setSelected(true);
            }
            refreshTabButton();
        } else if (v == mWeekdayButton) {
            for (Button b : mDayButtons) {
                // Weekdays are every button except Saturday and Sunday, matched by view id rather
                // than array index.
                boolean s = b.getId() != R.id.saturday && b.getId() != R.id.sunday ? true : false;
                b.setSelected(s);
            }
            refreshTabButton();
        } else if (v == mWeekendButton) {
            for (Button b : mDayButtons) {
                boolean s = b.getId() == R.id.saturday || b.getId() == R.id.sunday ? true : false;
                b.setSelected(s);
            }
            refreshTabButton();
        }
    }

    /**
     * Lights at most one shortcut: all-day when all seven days are on, weekday when exactly Monday
     * to Friday are on, weekend when exactly Saturday and Sunday are on; any other mix lights
     * none. E.g. with Mon–Fri on, each selected weekday clears isWeekend and each unselected
     * weekend day clears isAllday and isWeekend, leaving only isWeekday true.
     */
    private void refreshTabButton() {
        boolean isWeekday = true;
        boolean isWeekend = true;
        boolean isAllday = true;

        for (Button b : mDayButtons) {
            if (!b.isSelected()) {
                isAllday = false;
                if (b.getId() != R.id.saturday && b.getId() != R.id.sunday) {
                    isWeekday = false;
                } else {
                    isWeekend = false;
                }
            } else {
                if (b.getId() != R.id.saturday && b.getId() != R.id.sunday) {
                    isWeekend = false;
                } else {
                    isWeekday = false;
                }
            }
        }

        mAlldayButton.setSelected(isAllday);
        mWeekdayButton.setSelected(!isAllday && !isWeekend && isWeekday);
        mWeekendButton.setSelected(!isAllday && isWeekend && !isWeekday);
    }

    private void save() {
        AutoReplySet set = new AutoReplySet();
        set.setStartHour(mStartTimePicker.getCurrentHour());
        set.setStartMin(mStartTimePicker.getCurrentMinute());
        set.setEndHour(mEndTimePicker.getCurrentHour());
        set.setEndMin(mEndTimePicker.getCurrentMinute());
        // The spinner position is stored as the action type, so the entry order must match
        // ACTION_TYPE_NONE (0) and ACTION_TYPE_REPLY_TEXT (1).
        set.setActionType(mSpinner.getSelectedItemPosition());
        switch (mSpinner.getSelectedItemPosition()) {
            case AutoReplySet.ACTION_TYPE_NONE:
                // nothing todo
                break;
            case AutoReplySet.ACTION_TYPE_REPLY_TEXT:
                set.setActionContent(mMessageEditText.getText().toString());
                break;
        }
        // Packs the day buttons into bits 0..6; e.g. Monday and Wednesday give 0x02 | 0x08 = 0x0A.
        // All seven days give 0x7F, so the byte's sign bit is never used.
        byte flag = 0x00;
        byte daysFlag;

        for (int i = 0; i < mDayButtons.length; i++) {
            if (mDayButtons[i].isSelected()) {
                daysFlag = (byte) ((0x01) << i);
                flag |= daysFlag;
            }
        }
        set.setDaysFlag(flag);
        // Marks the set enabled; the manager only checks sets with this flag.
        set.set(true);
        // A new set is appended and an edited one replaces the entry at its original index; the
        // whole list is then rewritten to the file.
        if (mCurrentIndex == -1) {
            AirAutoReplyManager.getInstance().addItem(set);
        } else {
            AirAutoReplyManager.getInstance().setItem(mCurrentIndex, set);
        }

        AirAutoReplyManager.getInstance().saveData();
    }
}
