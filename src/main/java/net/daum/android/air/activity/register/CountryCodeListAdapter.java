/*
 * Renders each country row with its name, code number, an optional section header and a mark on
 * the selected country. Rows are recycled through a ViewWrapper stored in the view's tag, so every
 * call must reset header visibility and the selection mark rather than rely on the recycled row's
 * state. The header shown above a row is decided by comparing its first letter, or first Hangul
 * initial in Korean mode, with that of the row before it.
 */
package net.daum.android.air.activity.register;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import net.daum.android.air.R;
import net.daum.android.air.common.HangulUtils;
import net.daum.android.air.domain.AirCountryCode;

public class CountryCodeListAdapter extends ArrayAdapter<AirCountryCode> {

    /**
     * getCount and getView read this list rather than the one held by ArrayAdapter, so setItems
     * changes what they use.
     */
    private ArrayList<AirCountryCode> mItems;
    private LayoutInflater mInflater;
    private String mSelectedCountryCodeName;
    private boolean mIsEnableHangulChosungSearch;

    /**
     * 생성자
     * @param context
     * @param textViewResourceId
     * @param items
     * @param selectedCountryCodeName
     * @param isEnableHangulChosungSearch
     */
    public CountryCodeListAdapter(Context context, int textViewResourceId, ArrayList<AirCountryCode> items, String selectedCountryCodeName, boolean isEnableHangulChosungSearch) {
        super(context, textViewResourceId, items);
        this.mItems = items;
        mInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mSelectedCountryCodeName = selectedCountryCodeName;
        mIsEnableHangulChosungSearch = isEnableHangulChosungSearch;
    }

    /**
     * ListView Items 셋팅
     */
    public void setItems(ArrayList<AirCountryCode> items) {
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View v = convertView;
        ViewWrapper wrapper = null;

        if (v == null) {
            LayoutInflater vi = mInflater;
            // Inflated with no parent, and the wrapper is tagged so later recycles skip the layout
            // lookups.
            v = vi.inflate(R.layout.register_country_code_list_row, null);

            wrapper = new ViewWrapper(v);
            v.setTag(wrapper);
        } else {
            wrapper = (ViewWrapper) v.getTag();
        }

        final AirCountryCode countryCode = mItems.get(position);
        if (countryCode != null) {
            // The first row always gets a header: the major-country title if it is a major copy,
            // otherwise its first letter or Hangul initial.
            if (position == 0) {
                wrapper.getSubIndex().setVisibility(View.VISIBLE);
                if(countryCode.getMajorCountry()) {     // Major Country
                    wrapper.getSubIndex().setText(R.string.index_country_code);
                } else {                                // 일반 Country
                    if (mIsEnableHangulChosungSearch) {
                        wrapper.getSubIndex().setText(HangulUtils.getFirstHangulChosungString(countryCode.getCountryName()));
                    } else {
                        wrapper.getSubIndex().setText(String.valueOf(countryCode.getCountryName().charAt(0)));
                    }
                }
            } else if (position > 0 && !countryCode.getMajorCountry()) {
                AirCountryCode prevCountryCode = mItems.get(position - 1);
                boolean isGone = false;
                char lastName = ' ';
                char charTwo = ' ';
                if (prevCountryCode != null) {
                    if (mIsEnableHangulChosungSearch) {
                        String prevCountryName = prevCountryCode.getCountryName();
                        String num = countryCode.getCountryName();
                        if (prevCountryName != null && num != null) {
                            // In Korean mode both names are reduced to their first initial
                            // consonant, so names sharing an initial fall under one header.
                            lastName = HangulUtils.getFirstHangulChosungString(prevCountryName).charAt(0);
                            charTwo = HangulUtils.getFirstHangulChosungString(num).charAt(0);
                        }
                    } else { // For English Search
                        String prevCountryName = prevCountryCode.getCountryName();
                        String num = countryCode.getCountryName();
                        if (prevCountryName != null && num != null) {
                            lastName = prevCountryName.charAt(0) ;
                            charTwo = num.charAt(0);
                        }
                    }

                    // Example: "Chile" after "Chad" shares 'C' and hides its header, while
                    // "Denmark" after "Czech" shows "D". If either name is null both chars stay '
                    // ' and compare equal.
                    if(lastName == charTwo) {
                        // The first regular row after the major block keeps its header even when
                        // its letter matches the last major country.
                        if(prevCountryCode.getMajorCountry() && !countryCode.getMajorCountry()) {       // 앞에 Major Country가 있고 일반 Country가 나올경우 Index 표시
                            isGone = false;
                        } else {
                            isGone = true;
                        }
                    }
                }

                if (isGone) {
                    wrapper.getSubIndex().setVisibility(View.GONE);
                } else {
                    wrapper.getSubIndex().setVisibility(View.VISIBLE);
                    wrapper.getSubIndex().setText(String.valueOf(charTwo));
                }
            } else {
                wrapper.getSubIndex().setVisibility(View.GONE);
            }

            // Set in both branches because a recycled row may still carry the selected mark from
            // another country.
            if (mSelectedCountryCodeName.equals(countryCode.getCountryName())) {
                wrapper.toggle(true);
            } else {
                wrapper.toggle(false);
            }
            wrapper.getCountryNameTextView().setText(countryCode.getCountryName());
            wrapper.getCountryCodeTextView().setText(countryCode.getCountryCodeNumber());
        }
        return v;
    }

    /**
     * Holds one row's child views so getView avoids repeated findViewById; the row base and folded
     * mark are found eagerly, and the text views on first use.
     */
    private class ViewWrapper {
        private View mBase;

        private ViewGroup mRowBase;

        private TextView mSubIndex;

        private TextView mCountryCodeTextView;

        private TextView mCountryNameTextView;

        private ImageView mFoldedMark;

        ViewWrapper(View base) {
            this.mBase = base;

            mRowBase = (ViewGroup) mBase.findViewById(R.id.rowBase);
            mFoldedMark = (ImageView) mBase.findViewById(R.id.foldedMark);
        }

        public TextView getSubIndex() {
            if (mSubIndex == null) {
                mSubIndex = (TextView) mBase.findViewById(R.id.country_item_header);
            }
            return mSubIndex;
        }

        public TextView getCountryNameTextView() {
            if (mCountryNameTextView == null) {
                mCountryNameTextView = (TextView) mBase.findViewById(R.id.countryNameTextView);
            }
            return mCountryNameTextView;
        }

        public TextView getCountryCodeTextView() {
            if (mCountryCodeTextView == null) {
                mCountryCodeTextView = (TextView) mBase.findViewById(R.id.countryCodeTextView);
            }
            return mCountryCodeTextView;
        }

        /**
         * The folded mark's visibility is what shows which row is selected.
         */
        public void toggle(boolean turnOn) {
            if (turnOn) {
                mRowBase.setBackgroundColor(0x00fBFbFb);
                mFoldedMark.setVisibility(View.VISIBLE);
            } else {
                mRowBase.setBackgroundColor(0x00fBFbFb);
                mFoldedMark.setVisibility(View.GONE);
            }
        }
    }

}
