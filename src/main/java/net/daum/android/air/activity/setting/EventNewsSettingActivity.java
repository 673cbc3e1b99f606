/*
 * Settings screen for event news that shows a single promotion toggle, and only when the stored
 * country code is "+62". For other countries, buildItems returns an empty list. The item's title
 * comes from the special number record "PS_01300000062", or a fixed fallback text when that record
 * or its title is missing. Clicking the item runs a WasBlockSpecialUserTask for the same key with
 * the block flag flipped, and a result code of 0 refreshes the list.
 */
package net.daum.android.air.activity.setting;

import android.os.Bundle;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.task.WasBlockSpecialUserTask;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.repository.dao.AirSpecialNumberDao;

public class EventNewsSettingActivity extends BaseSettingsActivity {
    /**
     * Passed to the notification task as its IBaseActivity.
     */
    private EventNewsSettingActivity mContext;
    private String mMaplePromoTitle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate( savedInstanceState );
        mContext = this;
    }

    @Override
    public void initView() {
        super.initView();
        setHeaderTitle(R.string.settings_menu_event_news, 1);
    }

    @Override
    protected ArrayList<SettingsItem> buildItems() {

        ArrayList<SettingsItem> array = new ArrayList<SettingsItem>();

        if ("+62".equals(AirPreferenceManager.getInstance().getCountryCode())) {
            AirSpecialNumber sn = AirSpecialNumberDao.getInstance().selectByPkKey("PS_01300000062");
            // The title must be set before PromoSettingsItem is constructed, because its
            // constructor reads mMaplePromoTitle.
            if (sn != null && !ValidationUtils.isEmpty(sn.getTitle()))
                mMaplePromoTitle = sn.getTitle();
            else
                mMaplePromoTitle = "maple promo";
            array.add(new PromoSettingsItem());
        }
        return array;
    }

    private class PromoSettingsItem extends SettingsItem {
        public PromoSettingsItem() {
            super(null, mMaplePromoTitle, getString(R.string.settings_comment_admin_news_mape_promo, mMaplePromoTitle));
        }

        @Override
        public boolean isCheckBoxEnable() {
            return true;
        }

        @Override
        public boolean isChecked() {
            // Checked means the promotion is not blocked in preferences.
            return !mPreferenceManager.getMaplePromoBlock();
        }

        @Override
        public void onItemClick() {
            // Sends the opposite of the current block flag: a blocked promotion is unblocked, and
            // an unblocked one is blocked.
            new EventNewsNotificationTask(mContext, mPreferenceManager.getMaplePromoBlock() ? false : true).execute();
        }
    }

    private class EventNewsNotificationTask extends WasBlockSpecialUserTask {
        public EventNewsNotificationTask(IBaseActivity context, boolean isBlock) {
            super(context, "PS_01300000062", isBlock);
        }

        @Override
        protected void onPostExecute(Integer code) {
            super.onPostExecute(code);
            // Only result code 0 redraws the list; any other code is left to the base task's own
            // handling.
            if (code == 0)
                mSettingsAdapter.notifyDataSetChanged();
        }
    }
}
