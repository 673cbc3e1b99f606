/*
 * Shows a searchable list of country dialling codes and returns the one the user picks to the
 * caller. onResume starts an AirTask when no list is loaded, doInBackground parses the bundled
 * JSON asset into a name-sorted list with major countries copied to the front, and onPostExecute
 * hands it to updateUserView. Typing in the search box swaps the ListView between the full-list
 * adapter and a freshly built filtered adapter, and mSearchList always tracks whichever list is on
 * screen. A tap on a row therefore reads from mSearchList by position and finishes with RESULT_OK
 * carrying the code number and name.
 */
package net.daum.android.air.activity.register;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;

import net.daum.android.air.R;
import net.daum.android.air.activity.AirTask;
import net.daum.android.air.activity.BaseActivity;
import net.daum.android.air.activity.view.ClearableEditText;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.HangulUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.SortUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirCountryCode;

import org.json.JSONArray;
import org.json.JSONObject;

public class CountryCodeListActivity extends BaseActivity {
    private static final boolean TR_LOG = false;

    private static final int TASK_GET_USER = 0;

    private ClearableEditText mSearchEdit;
    private ListView mCountryCodeListView;
    /**
     * Full list, sorted with major-country copies at its head; null or empty means it still has to
     * be loaded in onResume.
     */
    private ArrayList<AirCountryCode> mTotalList;
    /**
     * List backing the adapter currently shown; the item click handler indexes into it, so it must
     * be reassigned every time the adapter changes.
     */
    private ArrayList<AirCountryCode> mSearchList;
    private CountryCodeListAdapter mTotalAdapter;
    private CountryCodeListAdapter mSearchAdapter;
    private Context mContext;
    private boolean mIsFirstLoad;
    private TextView mUserCount;
    private String mSelectedCountryCodeName;
    /**
     * True only for the Korean locale; it makes search and section headers use Hangul initial
     * consonants instead of plain letters.
     */
    private boolean mIsEnableHangulChosungSearch;
    /**
     * Each code is inserted at index 0 in turn, so the last entry ends up first: the list starts
     * KR, US, ID, JP, CN, DE, AU, GB, CA.
     */
    String[] MajorCountryCodeStringArray = {"CA", "GB", "AU", "DE", "CN", "JP", "ID", "US", "KR" };

    @Override 
    protected void onCreate(Bundle savedInstanceState) {
        setOrientationLock();
        super.onCreate(savedInstanceState);
        
        // 초성값 검색 가능 여부
        if(ValidationUtils.isSame(AirLocaleManager.getInstance().getCurrentLocale(), "ko")) {
            mIsEnableHangulChosungSearch = true;
        } else {
            mIsEnableHangulChosungSearch = false;
        }
        
        setContentView(R.layout.register_country_code_list);
        setHeaderTitle(R.string.title_country_code, 1);
        mContext = this;
        Intent intent = getIntent();
        // Name of the currently chosen country; the adapters compare each row's name to it to mark
        // the selected row.
        mSelectedCountryCodeName = intent.getStringExtra("countryName");
        mCountryCodeListView = (ListView) findViewById(R.id.countryCodeList);
        mSearchEdit = (ClearableEditText) findViewById(R.id.searchEdit);
        mIsFirstLoad = true;
        mUserCount = (TextView) findViewById(R.id.country_count);
        mSearchEdit.setFocusableInTouchMode(true);
        mSearchEdit.setFocusable(true);

        try {
            mSearchEdit.addTextChangedListener(new TextWatcher() {
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    try {
                        String keyword = s.toString();
                        // An empty keyword restores the full adapter and hides the match count.
                        if (ValidationUtils.isEmpty(keyword)) {
                            mCountryCodeListView.setAdapter(mTotalAdapter);
                            mSearchList = mTotalList;
                            mUserCount.setVisibility(View.GONE);
                        } else {
                            // A new adapter is built on each keystroke because the filtered list
                            // is a new ArrayList every time.
                            mSearchList = getSearchList(mTotalList, keyword);
                            mSearchAdapter = new CountryCodeListAdapter(mContext, R.layout.register_country_code_list_row, mSearchList, mSelectedCountryCodeName, mIsEnableHangulChosungSearch);
                            mCountryCodeListView.setAdapter(mSearchAdapter);
                            mUserCount.setVisibility(View.VISIBLE);
                            mUserCount.setText(getString(R.string.count_country_code, mSearchList.size()));
                        }
                        mCountryCodeListView.invalidate();
                    } catch (Exception e) {
                    }                    
                }                                      

                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                public void afterTextChanged(Editable s) {
                }
            });
        } catch (Exception e) {

        }

        mCountryCodeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent();
                // The position refers to the list on screen, which is mSearchList whether or not a
                // filter is active.
                intent.putExtra("countryCodeNumber", mSearchList.get(position).getCountryCodeNumber());
                intent.putExtra("countryName", mSearchList.get(position).getCountryName());
                setResult(Activity.RESULT_OK, intent);
                finish();
                return;
            }
        });
    }

    /**
     * 국가 코드 리스트 뷰를 업데이트 한다.
     */
    private void updateUserView() {
        boolean isSearchMode = false;
        String keyword = mSearchEdit.getText().toString();
        if (!ValidationUtils.isEmpty(keyword))
            isSearchMode = true;

        // Nothing is shown until the load has filled the list; the search box alone does not build
        // the full adapter.
        if ((!mTotalList.isEmpty())) {
            // Total Adapter
            mTotalAdapter = new CountryCodeListAdapter(this, R.layout.register_country_code_list_row, mTotalList, mSelectedCountryCodeName, mIsEnableHangulChosungSearch);
            // When the list arrives after the user has already typed, the filter is applied right
            // away so the screen matches the keyword.
            if (!isSearchMode) {
                mSearchList = mTotalList;
                mCountryCodeListView.setAdapter(mTotalAdapter);
                mCountryCodeListView.invalidate();
            } else if (!ValidationUtils.isEmpty(keyword)) {
                mSearchList = getSearchList(mTotalList, keyword);
                mSearchAdapter = new CountryCodeListAdapter(getApplicationContext(), R.layout.friends_list_row, mSearchList, mSelectedCountryCodeName, mIsEnableHangulChosungSearch);
                mCountryCodeListView.setAdapter(mSearchAdapter);
                mUserCount.setVisibility(View.VISIBLE);
                mUserCount.setText(getString(R.string.count_country_code, mSearchList.size()));
                mCountryCodeListView.invalidate();
            }
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        hideSoftInput();
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Reloads only when no entries are held, so returning to the activity does not parse the
        // asset again.
        if (mTotalList == null || mTotalList.size() == 0) {
            // 국가 코드 목록을 읽어온다
            AirTask userDBUpdateTask = new AirTask(this, TASK_GET_USER);
            userDBUpdateTask.execute();
        }

        if (mIsFirstLoad) {
            mIsFirstLoad = false;
        }
    }

    @Override
    public void onPreExecute(int taskId) {
        if (taskId == TASK_GET_USER) {
            beginBusy(R.string.message_build_list);
        }
    }

    @Override
    public void doInBackground(int taskId) {
        // Each malformed entry is skipped on its own, so one bad object does not drop the rest; if
        // reading or parsing the whole asset fails, mTotalList keeps its old value.
        if (taskId == TASK_GET_USER) {
            try {
                // Get Json Data from json dao file
                JSONArray responseJSONArray = JsonUtil.getJSONArray(FileUtils.readAssetFile(mContext, "AirCountryCodeDao.json"), "countryCodeList");
                ArrayList<AirCountryCode> countryCodeList = new ArrayList<AirCountryCode>();

                // countryCode Parsing and Created countryCodeList object
                for (int i = 0; i < responseJSONArray.length(); i++) {
                    try {
                        JSONObject unitJSONObject = responseJSONArray.getJSONObject(i);
                        AirCountryCode countryCode = new AirCountryCode();
                        countryCode.setCountryCodeString(JsonUtil.getString(unitJSONObject, "code"));
                        countryCode.setCountryCodeNumber(JsonUtil.getString(unitJSONObject, "number"));
                        countryCode.setCountryName();
                        countryCodeList.add(countryCode);
                    } catch (Exception e) {
                    }
                }

                // Sorting must happen before the merge, otherwise the major countries would be
                // shuffled into alphabetical order instead of staying on top.
                Collections.sort(countryCodeList, new SortUtil.AirCountryNameCompare());
                mergeMajorCountry(countryCodeList);
                // Assigned only after sorting and merging, so the list is never seen half-built.
                mTotalList = countryCodeList;

            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onPostExecute(int taskId) {
        if (taskId == TASK_GET_USER) {
            endBusy();
            // Busy indicator is cleared before the list is rebuilt from the loaded data.
            updateUserView();
        }
    }

    private void hideSoftInput() {
        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        if (mSearchEdit != null)
            imm.hideSoftInputFromWindow(mSearchEdit.getWindowToken(), 0);
    }

    /**
     * 검색어와 이름이 매치하는 CountryList 를 구성하여 그 값을 리턴한다.
     * CountryName(대,소문자 구분 없음), CountryCode 에 해당하는 값을 검색할 수 있다.
     * 
     * @param airCountryCodeList - CountryCode List
     * @param keyword - 검색어
     * @return 검색 결과 값
     */
    private ArrayList<AirCountryCode> getSearchList(ArrayList<AirCountryCode> airCountryCodeList, String keyword) {
        // Returns a new list and leaves the input untouched; entries keep their input order.
        ArrayList<AirCountryCode> searchList = new ArrayList<AirCountryCode>();
        String lowerCaseKeyword = keyword.toLowerCase();

        for (AirCountryCode country : airCountryCodeList) {
            // Major entries are copies of countries still present further down, so skipping them
            // keeps each country from matching twice.
            if(!country.getMajorCountry()){                                     // Major 국가는 skip
                // The number is matched against the raw keyword, so typing "82" finds every
                // country whose code number contains "82".
                if (ValidationUtils.isContains(country.getCountryCodeNumber(), keyword)) {     // 국가 코드(숫자)
                    searchList.add(country);
                } else {
                    if (mIsEnableHangulChosungSearch) {                             // 국가 이름(한글 초성 or 영문)
                        if (HangulUtils.getHangulChosungSearch(country.getCountryName(), keyword)) {
                            searchList.add(country);
                        }
                    } else {
                        if (ValidationUtils.isContains(country.getCountryName().toLowerCase(), lowerCaseKeyword)) {
                            searchList.add(country);
                        }
                    }
                }
            }
        }
        return searchList;
    }
    
    /**
     * Major Country 국가들을 리스트 앞에 합친다.
     * @param countryList
     */
    private void mergeMajorCountry(ArrayList<AirCountryCode> countryList) {
        for (String countryCodeString :  this.MajorCountryCodeStringArray) {
            AirCountryCode majorCountry = new AirCountryCode();
            majorCountry.setCountryCodeString(countryCodeString);
            majorCountry.setCountryName();
            majorCountry.setMajorCountry(true);
            int index = countryList.indexOf(majorCountry);
            if (index > -1) {
                AirCountryCode country = countryList.get(index);
                if (country != null) {
                    majorCountry.setCountryCodeNumber(country.getCountryCodeNumber());
                    countryList.add(0, majorCountry);
                }
            }
        }
    }

}
