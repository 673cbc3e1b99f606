/*
 * Shows a popup list of installed apps that can carry an invitation text and hands the text to the
 * chosen one. The entries come from a JSON "informs" array, read from locally stored data or, when
 * that is empty, from a string resource; each entry names a target app and a message.
 * getTargetPackageInfoList turns the entries into TargetPackageInfo rows, expanding an "sms" entry
 * into every installed SMS handler, and the adapter renders them. A click logs the choice, sends
 * an ACTION_SEND intent restricted to that package and closes the popup. Opening and each choice
 * are reported through ClientLogSender, tagged with the "from" extra.
 */
package net.daum.android.air.activity.friends;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import net.daum.android.air.R;
import net.daum.android.air.activity.BaseDialog;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.actionstat.ClientLogSender;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.repository.dao.AirHashableDataDao;

import org.json.JSONArray;
import org.json.JSONObject;

public class ShareMyPeopleToFriendActivity extends BaseDialog {

    /**
     * Where the popup was opened from, taken from the "from" extra; it may be null and is then
     * still passed in the usage log.
     */
    private String mFrom;
    private ListView mListView;

    private static final String TAG = ShareMyPeopleToFriendActivity.class.getSimpleName();
    private static final String FILTER = "mypeople";
    /**
     * Built once in initView and shared by the adapter and the click handler; row positions index
     * directly into it.
     */
    private ArrayList<TargetPackageInfo> mPackageList;
    
    private AirPreferenceManager mPreference = AirPreferenceManager.getInstance();
    private AirApplication mApplication = AirApplication.getInstance();
    private static final boolean TR_LOG = false;

    /**
     * FLAG_ACTIVITY_CLEAR_TOP brings an instance already on the task stack forward, clearing the
     * activities above it, rather than adding a second one.
     */
    public static void invokeActivity(Context context, String from) {
        Intent intent = new Intent(context, ShareMyPeopleToFriendActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("from", from);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();
        mFrom = intent.getStringExtra("from");
        setContentView(R.layout.friends_share_popup);
        initView();
        
        // Opening is logged only when a source was given; the list is built regardless.
        if(ValidationUtils.isEmpty(mFrom)) {
            return;
        }
        
        ClientLogSender.getClientLogSender("INFORM_FROM", "from", mFrom, TR_LOG).start();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void initView() {
        TextView popupTitle = (TextView)findViewById(R.id.PopUpTitle);
        popupTitle.setText(R.string.invite_friend);
        mPackageList = getTargetPackageInfoList();
        mListView = (ListView)findViewById(R.id.PopUpList);
        mListView.setAdapter(new ShareMyPeopleToFriendAdapter());
        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (mPackageList == null) {
                    return;
                }

                // The position maps one to one onto mPackageList because the adapter reports the
                // list size as its count.
                TargetPackageInfo info = mPackageList.get(position);

                if (info == null) {
                    return;
                }
                
                // log send
                sendLog(info.getName());

                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, info.getMent());
                // A subject line is added only for this one package; all other targets receive
                // just the text.
                if (info.getName().equals("com.google.android.gm")) {
                    sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_mypeople_subject));
                }
                // Restricting the intent to the package sends it straight to that app instead of a
                // chooser; if no activity is found the exception is dropped and the popup still
                // closes.
                sendIntent.setPackage(info.getName());
                try {
                    startActivity(sendIntent);
                } catch (ActivityNotFoundException e) {
                    // ActivityNotFound - 전달할 수 있는 App 없음.
                }
                finish();
            }
        });
        mListView.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
    }

    private class ShareMyPeopleToFriendAdapter extends BaseAdapter {

        @Override
        public int getCount() {
            // A null list shows as an empty popup rather than failing.
            return (mPackageList == null) ? 0 : mPackageList.size();
        }

        @Override
        public Object getItem(int position) {
            return (mPackageList == null) ? null : mPackageList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are reused when the list passes back an old view, so inflation happens only for
            // new rows; an entry whose fields stayed null shows an empty label and no icon.
            if (convertView == null) {
                LayoutInflater mInflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                convertView = mInflater.inflate(R.layout.friends_share_list_row, null);
            }
            TargetPackageInfo info = (TargetPackageInfo)getItem(position);
            if (info != null) {
                TextView textview = (TextView)convertView.findViewById(R.id.appLabel);
                textview.setText(info.getLabel());
                ImageView imageview = (ImageView)convertView.findViewById(R.id.appIcon);
                imageview.setImageDrawable(info.getIcon());
            }

            return convertView;
        }
    }

    /**
     * Returns true when the package manager knows the package name; a NameNotFoundException means
     * it is not installed.
     */
    private boolean isInstalledApplication(String packagename) {
        PackageManager pm = getPackageManager();
        try {
            pm.getApplicationInfo(packagename, PackageManager.GET_META_DATA);
        } catch (final PackageManager.NameNotFoundException e) {
            e.printStackTrace();
            return false;
        }
        return true;
    }

    /**
     * One row of the popup: the app's display label, package name, icon and the message to share.
     */
    private class TargetPackageInfo {
        private String mLabel;
        private String mName;
        private Drawable mIcon;
        private String mMent;

        public TargetPackageInfo() {
        }

        public String getLabel() {
            return mLabel;
        }

        public void setLabel(String label) {
            mLabel = label;
        }

        public String getName() {
            return mName;
        }

        public void setName(String name) {
            mName = name;
        }

        public Drawable getIcon() {
            return mIcon;
        }

        public void setIcon(Drawable icon) {
            mIcon = icon;
        }

        public String getMent() {
            return mMent;
        }

        public void setMent(String ment) {
            mMent = ment;
        }

        /**
         * Loads icon and label from the package manager; if the package cannot be found it returns
         * early and every field stays null, while the caller still adds the object to the list.
         */
        public void buildUp(String packageName, String ment) {
            PackageManager pm = getPackageManager();
            Drawable icon = null;
            String label = null;
            try {
                icon = pm.getApplicationIcon(packageName);
                label = (String)pm.getApplicationLabel(pm.getApplicationInfo(packageName,
                    PackageManager.GET_META_DATA));
            } catch (final PackageManager.NameNotFoundException e) {
                e.printStackTrace();
                return;
            }

            setName(packageName);
            setMent(ment);
            setIcon(icon);
            setLabel(label);
        }
    }

    /**
     * Collects the package name of each activity that resolves the SMS view intent with
     * MATCH_DEFAULT_ONLY; a package appears once per matching activity, so it can be listed more
     * than once, and an empty list is returned when nothing matches.
     */
    private ArrayList<String> getInstalledSMSApplication() {
        PackageManager pm = getPackageManager();
        ArrayList<String> packageLists = new ArrayList<String>();

        Intent smsIntent = new Intent(Intent.ACTION_VIEW);
        smsIntent.setData(Uri.parse("sms:"));
        smsIntent.setType("vnd.android-dir/mms-sms");
        List<ResolveInfo> infos = pm.queryIntentActivities(smsIntent, PackageManager.MATCH_DEFAULT_ONLY);
        if ((infos != null) && (infos.size() > 0)) {
            for (int idx = 0; idx < infos.size(); idx++) {
                // A failure while reading one resolved entry skips only that entry.
                try {
                    ResolveInfo ri = infos.get(idx);
                    ActivityInfo activityInfo = ri.activityInfo;
                    String packageName = activityInfo.packageName;
                    packageLists.add(packageName);
                } catch (Exception e) {
                }
            }
        }
        return packageLists;
    }

    /**
     * Keeps the order of the JSON array; entries missing targetApp or ment are skipped, as is any
     * entry that throws while being read. Example: an array with an "sms" entry and an entry for
     * one installed app, on a device with two SMS handlers, yields three rows, the first two
     * sharing the sms message.
     */
    private ArrayList<TargetPackageInfo> getTargetPackageInfoList() {

        ArrayList<TargetPackageInfo> piList = new ArrayList<TargetPackageInfo>();
        String jsonData = AirHashableDataDao.getInstance().getDataValue("informs");
        if(ValidationUtils.isEmpty(jsonData)) {
            // Fallback when nothing has been stored under "informs"; the resource text is parsed
            // the same way.
            jsonData = getString(R.string.invite_message_informs);
        }
        JSONArray array = JsonUtil.optJSONArray(jsonData, "informs");

        if (array != null) {
            for (int idx = 0; idx < array.length(); idx++) {
                JSONObject jo = null;
                try {
                    jo = array.optJSONObject(idx);

                    if (jo != null) {
                        String targetApp = JsonUtil.getString(jo, "targetApp");
                        String ment = JsonUtil.getString(jo, "ment");

                        if (ValidationUtils.isEmpty(targetApp) || ValidationUtils.isEmpty(ment)) {
                            continue;
                        }

                        if (ValidationUtils.isSame("sms", targetApp)) {
                            ArrayList<String> packageList = getInstalledSMSApplication();
                            for (String s : packageList) {
                                TargetPackageInfo pi = new TargetPackageInfo();
                                pi.buildUp(s, ment);
                                piList.add(pi);
                            }
                        } else {
                            if (isInstalledApplication(targetApp)) {
                                // One specific package id is left out even when it is installed
                                // and listed.
                                if (!ValidationUtils.isSame("com.kakao.talk", targetApp)) {
                                    TargetPackageInfo pi = new TargetPackageInfo();
                                    pi.buildUp(targetApp, ment);
                                    piList.add(pi);
                                }
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }

        return piList;
    }
    
    /**
     * Reports which package was chosen together with the source the popup was opened from.
     */
    public void sendLog(String targetApp) {
        HashMap<String, String> keyValues = new HashMap<String, String>();
        keyValues.put("targetApp", targetApp);
        keyValues.put("from", mFrom);
        ClientLogSender.getClientLogSender("INFORM_USAGE", keyValues, TR_LOG).start();
    }
}
