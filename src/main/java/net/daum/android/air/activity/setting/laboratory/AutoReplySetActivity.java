/*
 * Shows the auto-reply schedules kept by the AirAutoReplyManager singleton as a list and lets the
 * user switch them on or off, add, edit and delete them. The adapter reads the count and each item
 * straight from the manager, so any change there shows up after notifyDataSetChanged, which
 * onResume calls each time the screen comes back. Checkbox clicks change items in place. Deletions
 * go through CustomContextMenu and come back through onActivityResult. onPause writes the
 * manager's data out with saveData.
 */
package net.daum.android.air.activity.setting.laboratory;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemLongClickListener;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ListView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.GregorianCalendar;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.common.CustomContextMenu;

/**
 * 부재중 답장 보내기 리스트
 */
public class AutoReplySetActivity extends BaseActivity implements OnItemClickListener, OnItemLongClickListener, OnClickListener {

    private AutoReplyAdapter mAdapter;
    private ListView mListView;
    private TextView mNewButton;
    /**
     * Id of the single options-menu entry, which removes every schedule at once.
     */
    private static final int MENU_ITEM_INITIALIZE = 0;

    /**
     * 레이아웃 ViewHolder
     * 
     */
    private class ViewHolder {
        public TextView mText;
        public TextView mSubText;
        public TextView mActionText;
        /**
         * Carries the bound AutoReplySet in its tag so that the checkbox's click listener knows
         * which item to toggle.
         */
        public CheckedTextView mCheckBox;
    }

    /**
     * Adapter
     */
    private class AutoReplyAdapter extends BaseAdapter {

        private LayoutInflater mInflater;
        /**
         * Source of every row; the adapter keeps no list of its own.
         */
        private AirAutoReplyManager mManager;

        public AutoReplyAdapter(Context context) {
            mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            mManager = AirAutoReplyManager.getInstance();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View v = convertView;
            if (v == null) {
                v = mInflater.inflate(R.layout.auto_reply_set_row, null);
                ViewHolder holder = new ViewHolder();
                holder.mText = (TextView) v.findViewById(R.id.text);
                holder.mSubText = (TextView) v.findViewById(R.id.sub_text);
                holder.mActionText = (TextView) v.findViewById(R.id.action_text);
                holder.mCheckBox = (CheckedTextView) v.findViewById(R.id.checkBox);

                // The listener is attached only once per inflated row and reads its item from the
                // checkbox tag, so it stays correct when the row view is recycled for another
                // position.
                holder.mCheckBox.setOnClickListener(new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        AutoReplySet item = (AutoReplySet) v.getTag();
                        if (item != null) {
                            // Flips the flag on the shared manager item itself; the change is
                            // written out only when onPause calls saveList.
                            item.set(!item.isSet());
                            ((CheckedTextView) v).setChecked(item.isSet());
                        }
                    }
                });

                v.setTag(holder);
            }

            AutoReplySet item = getItem(position);
            if (item != null) {
                ViewHolder holder = (ViewHolder) v.getTag();
                holder.mText.setText(getTimeText(item));
                holder.mSubText.setText(getDayText(item));
                // Only the two known action types set the action text; any other type falls to
                // default and leaves the text unchanged.
                switch (item.getActionType()) {
                case AutoReplySet.ACTION_TYPE_NONE:
                    holder.mActionText.setText(getString(R.string.reply_action_none));
                    break;
                case AutoReplySet.ACTION_TYPE_REPLY_TEXT:
                    holder.mActionText.setText(getString(R.string.reply_action_send_text) + " : " + item.getActionContent());
                    break;
                default:
                    break;
                }
                holder.mCheckBox.setVisibility(View.VISIBLE);
                holder.mCheckBox.setChecked(item.isSet());
                // Rebinds the tag to this position's item on every call, which the click listener
                // above relies on.
                holder.mCheckBox.setTag(item);
            }
            return v;
        }

        @Override
        public int getCount() {
            return mManager.getItemSize();
        }

        @Override
        public AutoReplySet getItem(int position) {
            return mManager.getItem(position);
        }

        @Override
        public long getItemId(int position) {
            // The position doubles as the id, so ids shift when an earlier item is removed.
            return position;
        }

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.auto_reply_set_activity);
        setHeaderTitle(R.string.settings_title_skip_notification, 1);
        
        initView();
        mAdapter = new AutoReplyAdapter(this);
        mListView.setAdapter(mAdapter);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        // Refreshes each time the screen returns, which covers edits made in AddReplySetActivity
        // and deletions from onActivityResult, because Android delivers results before onResume.
        mAdapter.notifyDataSetChanged();
    }
    
    @Override
    protected void onPause() {
        super.onPause();
        saveList();
    }
    
    private void saveList() {
        // The save goes through the manager singleton and covers all of its data; the adapter
        // check only makes sure onCreate has set the screen up.
        if (mAdapter != null) {
            AirAutoReplyManager.getInstance().saveData();
        }
    }
    
    private void initView() {
        mListView = (ListView) findViewById(R.id.list_view);
        TextView emptyView = (TextView) findViewById(R.id.empty_view);
        emptyView.setText(getResources().getString(R.string.please_add_auto_reply_item));
        mListView.setEmptyView(emptyView);
        mListView.setOnItemClickListener(this);
        mListView.setOnItemLongClickListener(this);
        
        mNewButton = findViewByIdWithTextColor(R.id.okButton,
                R.drawable.theme_common_blue_button_font_color, R.drawable.theme_common_blue_button_bg);
        mNewButton.setText(R.string.do_add);
        mNewButton.setOnClickListener(this);
        
        // Only the add button is used, so the layout's cancel button is hidden.
        findViewById(R.id.cancelButton).setVisibility(View.GONE);
    }

    @Override
    public void onClick(View v) {
        if (v == mNewButton) {
            startActivity(new Intent(this, AddReplySetActivity.class));
        }

    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(this, AddReplySetActivity.class);
        // Passing the position lets the next screen address the same manager item; the add button
        // sends no position.
        intent.putExtra("SELECTED_POSITION", position);
        startActivity(intent);
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        String[] itemsTitleString = { getResources().getString(R.string.button_delete) };
        // 42 is the menu id that onActivityResult checks, and 30 below is the request code it
        // matches.
        int[] itemsIdInt = { 42 };
        Intent intent = new Intent();
        intent.setClass(this, CustomContextMenu.class);
        intent.putExtra("context_menu_title", getTimeText(mAdapter.getItem(position)));
        // The position goes out and comes back unchanged, so the result can name the row to
        // delete.
        intent.putExtra("context_menu_position", position);
        intent.putExtra("context_menu_item_id", itemsIdInt);
        intent.putExtra("context_menu_item_title", itemsTitleString);
        startActivityForResult(intent, 30);
        return true;
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(0, MENU_ITEM_INITIALIZE, 0, R.string.delete_all);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        case MENU_ITEM_INITIALIZE:
            // Empties the manager and redraws at once, since no other activity is involved here.
            AirAutoReplyManager.getInstance().removeAll();
            mAdapter.notifyDataSetChanged();
            break;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
        case 30:
            if (resultCode == RESULT_OK) {
                // Both extras default to 0 when they are missing.
                int contextMenuId = data.getIntExtra("context_menu_selected_id", 0);
                int contextPosition = data.getIntExtra("context_menu_position", 0);
                switch (contextMenuId) {
                case 42:
                    // No refresh is needed here, because onResume runs after the result and calls
                    // notifyDataSetChanged.
                    AirAutoReplyManager.getInstance().removeItem(contextPosition);
                    break;
                }
            }
            break;
        }
    }
    
    /**
     * 시간 표시 텍스트를 만들어준다
     * 
     * @param item
     * @return CharSequence
     */
    private CharSequence getTimeText(AutoReplySet item) {
        // Starts from the current date and time; only the hour and minute are replaced, and the
        // format shows nothing else.
        GregorianCalendar cal = new GregorianCalendar();

        cal.set(Calendar.HOUR_OF_DAY, item.getStartHour());
        cal.set(Calendar.MINUTE, item.getStartMin());
        // The pattern "a h:mm" gives the AM/PM marker and a 12-hour clock, so 13:05 becomes "PM
        // 1:05" in an English locale.
        String startTime = new SimpleDateFormat("a h:mm").format(cal.getTime());

        // Reuses the same calendar and overwrites the hour and minute, so the end time does not
        // depend on the start.
        cal.set(Calendar.HOUR_OF_DAY, item.getEndHour());
        cal.set(Calendar.MINUTE, item.getEndMin());
        String endTime = new SimpleDateFormat("a h:mm").format(cal.getTime());

        // An end earlier than the start, such as 22:00 to 07:00, is shown as it is, for example
        // "PM 10:00 ~ AM 7:00".
        return startTime + " ~ " + endTime;
    }
    
    /**
     * 날짜 표시 텍스트를 만들어준다
     * 
     * @param item
     * @return CharSequence
     */
    private CharSequence getDayText(AutoReplySet item) {
        // Bit i stands for day i, with bit 0 as Sunday; only the low seven bits are read.
        final byte daysFlag = item.getDaysFlag();
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < 7; i++) {
            // For a flag of 0x05 (binary 101), the loop sees i=0 and i=2 as set, so Sunday and
            // Tuesday are wrapped in a font tag and the other days stay plain.
            boolean isSet = ((daysFlag >> i) & 1) != 0;
            if (isSet) {
                // The color resource is appended as its int value.
                buffer.append("<font color=").append(getResources().getColor(R.color.light_blue)).append(">");
            }
            switch (i) {
            case 0:     buffer.append(getString(R.string.sunday));      break;
            case 1:     buffer.append(getString(R.string.monday));      break;
            case 2:     buffer.append(getString(R.string.tuesday));     break;
            case 3:     buffer.append(getString(R.string.wednesday));   break;
            case 4:     buffer.append(getString(R.string.thursday));    break;
            case 5:     buffer.append(getString(R.string.friday));      break;
            case 6:     buffer.append(getString(R.string.saturday));    break;
            }
            if (isSet) {
                buffer.append("</font>");
            }
        }
        // Html.fromHtml turns the marked-up buffer into styled text, which lets one TextView show
        // all seven days with the chosen ones in a different color.
        return Html.fromHtml(buffer.toString());
    }
}
