/*
 * Inflates sticker_tab_layout into a tab header that has a left and a right labelled text button,
 * and shows only one of them depending on the tab type passed to the constructor. STICKER_TAB
 * hides the right button and MYSTICKER_TAB hides the left one.
 */
package net.daum.android.air.activity.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import net.daum.android.air.R;

public class StickerTab extends FrameLayout {

    public interface TAB_TYPE {
        int STICKER_TAB = 0;
        int MYSTICKER_TAB = 1;
    }

    private Context mContext;
    private TextView mLeftButton;
    private TextView mRightButton;
    private int mTabType;

    public StickerTab(Context context, int tabType) {
        super(context);
        mContext = context;
        mTabType = tabType;
        // initView reads mContext and mTabType, so both have to be assigned before this call.
        initView();
    }

    private void initView(){
        LayoutInflater inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.sticker_tab_layout, this);
        mLeftButton  = (TextView)findViewById(R.id.leftTabButton);
        mRightButton = (TextView)findViewById(R.id.rightTabButton);
        mLeftButton.setText(R.string.app_name);
        mRightButton.setText(R.string.mysticker);
        // A tab type other than the two TAB_TYPE values matches no case and leaves both buttons
        // visible.
        switch(mTabType){
        case TAB_TYPE.STICKER_TAB :
            mRightButton.setVisibility(View.GONE);
            break;
        case TAB_TYPE.MYSTICKER_TAB :
            mLeftButton.setVisibility(View.GONE);
            break;
        }
    }

    public int getTabType(){
        return mTabType;
    }
}
