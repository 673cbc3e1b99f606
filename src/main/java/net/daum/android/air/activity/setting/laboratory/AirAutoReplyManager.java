/*
 * Keeps the app's list of auto-reply sets and decides, on each incoming message, whether one of
 * them applies. A single instance is built from the application context when the class is first
 * used, and it loads the list from the data file at once. add, set and remove change only memory
 * until saveData rewrites the whole file. isNotiDisableTime and processMessage both walk the
 * enabled sets in order and test each with checkTime against the current clock. processMessage may
 * also send a text reply through WasManager.
 */
package net.daum.android.air.activity.setting.laboratory;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.GregorianCalendar;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasManager;

/**
 * Holds the auto-reply sets in memory and persists them to auto_script.dat, the serialized sets
 * separated by newlines (a set's own bytes may hold one too).
 */
public class AirAutoReplyManager {

    private static final String TAG = AirAutoReplyManager.class.getSimpleName();
    private static final boolean TR_LOG = false;
    /**
     * Created during class initialization, so AirApplication.getInstance() must already return the
     * application when this class is first touched.
     */
    private static final AirAutoReplyManager mSingleton = AirAutoReplyManager.createInstance();
    private static final String DATA_FILEPATH = "auto_script.dat";

    private static final String FILTER = "mypeople";

    private ArrayList<AutoReplySet> mList;
    private Context mContext = null;

    public AirAutoReplyManager(Context context) {
        mContext = context;
        mList = new ArrayList<AutoReplySet>();
        loadData();
    }

    private static AirAutoReplyManager createInstance() {
        return new AirAutoReplyManager(AirApplication.getInstance()
                .getApplicationContext());
    }

    public static AirAutoReplyManager getInstance() {
        return mSingleton;
    }

    /**
     * A missing or unreadable file leaves bytes null and the list as it was. An empty file splits
     * into one empty piece, which fails to parse and is dropped, so the list ends up empty.
     */
    private void loadData() {
        byte[] bytes = null;
        try {
            bytes = FileUtils.readBytes(new FileInputStream(FileUtils.generateDataFilePath(mContext, DATA_FILEPATH)), -1);
        } catch (IOException e) {
        }
        // One char per byte, as the sets are written, so a set's bytes come back unchanged.
        String data = bytes == null ? null : new String(bytes, StandardCharsets.ISO_8859_1);
        if (data != null) {
            try {
                String[] array = data.split("\n");
                mList.clear();
                String rest = null;
                for(String str : array){
                    AutoReplySet set = null;
                    // A set whose bytes hold a newline (a time, days flag or text length of 10, or
                    // a line break in the text) was split into pieces that fail alone: a piece that
                    // fails is joined to the failed pieces before it until the set parses whole.
                    // Failed pieces that nothing completes are dropped; the other lines still load.
                    try{
                        set = new AutoReplySet(str);
                    }catch(Exception e){
                        set = null;
                    }
                    if (set == null && rest != null) {
                        str = rest + "\n" + str;
                        try{
                            set = new AutoReplySet(str);
                        }catch(Exception e){
                            set = null;
                        }
                    }
                    rest = set == null ? str : null;
                    if (set != null) {
                        mList.add(set);
                    }
                }
            } catch (Exception e) {
                // Reached only if something outside the per-set parsing throws; the file is
                // deleted so the next load starts with no sets.
                new File(FileUtils.generateDataFilePath(mContext, DATA_FILEPATH)).delete();
            }
        }
    }

    /**
     * Writes each set's serialized form with a newline between sets and none after the last,
     * replacing the old file; sets whose data comes back null or empty are left out. An empty list
     * writes zero bytes, which truncates the file. Write and close errors are swallowed, so a
     * failed save is not reported to the caller.
     */
    public void saveData() {
        StringBuffer buffer = new StringBuffer();
        String data;
        for (AutoReplySet set : mList) {
            data = set.generateSaveData();
            if (!ValidationUtils.isEmpty(data)) {
                buffer.append(data).append("\n");
            }
        }

        OutputStream os = null;
        try {
            os = new FileOutputStream(new File(FileUtils.generateDataFilePath(mContext, DATA_FILEPATH)));
            if (buffer.length() > 0) {
                os.write(buffer.substring(0, buffer.length() - 1).getBytes(StandardCharsets.ISO_8859_1));
            } else {
                os.write("".getBytes());
            }

        } catch (Exception e) {
        } finally {
            if (os != null) {
                try {
                    os.close();
                } catch (IOException e) {
                }
            }
        }
    }

    public void addItem(AutoReplySet set) {
        mList.add(set);
    }

    /**
     * The index methods follow ArrayList rules: an index outside 0..size-1 throws
     * IndexOutOfBoundsException.
     */
    public AutoReplySet getItem(int index) {
        return mList.get(index);
    }

    public void removeItem(int index) {
        mList.remove(index);
    }

    public void setItem(int index, AutoReplySet set){
        mList.set(index, set);
    }

    public int getItemSize() {
        return mList.size();
    }

    public void removeAll() {
        mList.clear();
    }

    /**
     * True when any enabled set's window covers the current day and time.
     */
    public boolean isNotiDisableTime(){
        for(AutoReplySet set : mList){
            if(set.isSet() && checkTime(set)){
                return true;
            }
        }

        return false;
    }

    /**
     * Sets are considered only when isActiveGroupId is false for the message's gid. Returns true
     * at the first enabled set whose window covers now, whether or not a reply is actually sent.
     */
    public boolean processMessage(AirMessage message) {
        if (!AirApplication.getInstance().isActiveGroupId(message.getGid())) {
            for (AutoReplySet set : mList) {
                if(set.isSet() && processAutoReply(set, message)){
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * Returns true whenever the set's window covers now, even when no message goes out. A text
     * reply is sent only for a one-to-one message from a contact found by getMyPeople that is not
     * a special buddy, with the set's text filled into the auto_reply_with_content string.
     */
    private boolean processAutoReply(AutoReplySet set, AirMessage message){
        boolean existAutoReply = true;
        if(checkTime(set)){
            switch(set.getActionType()){
                case AutoReplySet.ACTION_TYPE_REPLY_TEXT:
                    if (!message.isGroupMessage()) {
                        AirUser myPeople = AirUserManager.getInstance().getMyPeople(message.getGid());
                        if (myPeople != null && !myPeople.isSpecialBuddy()) {
                            AirPreferenceManager pm = AirPreferenceManager
                                    .getInstance();
                            AirMessage replyMessage = AirMessage
                                    .buildTextMessageForSend(pm.getPkKey(), message.getGid(),
                                                             mContext.getString(R.string.auto_reply_with_content, set.getActionContent()), pm.getClientSequence());
                            WasManager.getInstance().sendMessage(replyMessage, false);
                        }
                    }
                    break;
                default:
                    break;
            }
        } else {
            existAutoReply = false;
        }
        return existAutoReply;
    }

    /**
     * The day bit is DAY_OF_WEEK minus 1, so Calendar's Sunday (1) reads bit 0, matching the
     * activity's button order. The start is inclusive and the end exclusive. When the start is
     * after the end, the window crosses midnight and either half matches: for 22:00–07:00, 23:15
     * passes by afterStart and 06:59 by beforeEnd, while 07:00 fails both. Equal start and end
     * never match. Only today's bit is checked, so the early-morning half of an overnight window
     * depends on the following day's bit.
     */
    private boolean checkTime(AutoReplySet set){
        GregorianCalendar cal = new GregorianCalendar();
        int curHour = cal.get(GregorianCalendar.HOUR_OF_DAY);
        int curMin = cal.get(GregorianCalendar.MINUTE);
        int curDayOfWeek = cal.get(GregorianCalendar.DAY_OF_WEEK);

        if(((set.getDaysFlag() >> (curDayOfWeek -1)) & 1) != 0){
            boolean afterStart = (set.getStartHour() < curHour)
            || (set.getStartHour() == curHour && set.getStartMin() <= curMin);
            boolean beforeEnd = (curHour < set.getEndHour())
            || (curHour == set.getEndHour() && curMin < set.getEndMin());

            boolean startEndReverse = (set.getStartHour() > set.getEndHour())
            || (set.getStartHour() == set.getEndHour() && set.getStartMin() > set.getEndMin());

            if ((startEndReverse && (afterStart || beforeEnd))
                    || (!startEndReverse && afterStart && beforeEnd)) {
                return true;
            }
        }

        return false;
    }
}
