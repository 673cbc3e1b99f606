/*
 * Exports a talk's messages to a UTF-8 text file in the activity's cache directory and opens a
 * mail chooser that attaches it. onPreExecute takes the context and list adapter from the
 * TalkState, and doInBackground collects either every message of the talk or only the checked rows
 * into a TreeMap ordered by send time and sequence, then writes them out. If building the single
 * file runs out of memory, processOutOfMemoryError rewrites the messages as several files of up to
 * 10000 messages each. The background step reports through a string map keyed by the RESULT_
 * constants, which onPostExecute reads to build the mail intent or show an error before posting a
 * usage log.
 */
package net.daum.android.air.activity.talk.ui;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.talk.TalkAdapter;
import net.daum.android.air.activity.talk.row.SystemTalkRowState;
import net.daum.android.air.activity.talk.states.TalkState;
import net.daum.android.air.business.AirAccountManager;
import net.daum.android.air.business.AirGroupManager;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.NetworkC;
import net.daum.android.air.network.httpclient.AirHttpClient;
import net.daum.android.air.network.httpclient.AirHttpClientManager;
import net.daum.android.air.repository.dao.AirSpecialNumberDao;

public class SendEmailByMailClientTask extends AsyncTask<Void, Void, Map<String, String>> {

    /**
     * Prefix of every generated cache file name; the out-of-memory path adds "(n)" after it, for
     * example "backup_(0)".
     */
    public static final String BACKUP_FILE_PREFIX = "backup_";

    private final static String TAG = SendEmailByMailClientTask.class.getSimpleName();
    private static final boolean TR_LOG = false;

    /**
     * Set in onPreExecute, and only when the TalkState is non-null; doInBackground checks the
     * TalkState first so this is not read while still null.
     */
    private Context mContext;
    private IBaseActivity mActivity;
    private TalkState mTalkState;
    private TalkAdapter mAdapter;

    /**
     * True reads every stored message of the talk by gid; false reads only the rows checked in the
     * adapter.
     */
    private boolean isSelectAllMessage;
    /**
     * When true, a successful export switches the talk activity out of its selection mode through
     * toggleDeleteMode.
     */
    private boolean mToggleAfterSending;

    /**
     * Keys and values of the map that doInBackground returns; onPostExecute and sendLog compare
     * the code strings by value.
     */
    private static final String RESULT_CODE = "result_code";
    private static final String RESULT_CODE_STR_ERROR_NO_MESSAGE = "NoMessage";
    private static final String RESULT_CODE_STR_ERROR_FILE_TOO_BIG = "FileTooBig";
    private static final String RESULT_CODE_STR_ERROR_IO_ERROR = "IOError";
    /**
     * Produced only by convertResultCodeToString; onPostExecute has no message for it and only
     * logs it.
     */
    private static final String RESULT_CODE_STR_ERROR_INTERNAL_ERROR = "InteralError";
    private static final String RESULT_CODE_STR_OK = "OK";
    private static final String RESULT_SUBJECT = "result_subject";
    private static final String RESULT_CONTENT = "result_content";
    private static final String RESULT_ATTACH_FILELIST = "result_attach_filelist";
    /**
     * CRLF separates lines in the written file.
     */
    private static final String NEWLINE = "\r\n";
    private static final String FILTER = "mypeople";

    /**
     * Page size of the out-of-memory fallback; 25000 messages give 25000 / 10000 + 1 = 3 pages, at
     * offsets 0, 10000 and 20000.
     */
    private static final int BACKUP_MESSAGE_LIMIT_COUNT = 10000;

    /**
     * Integer codes returned by getContentBody and turned into the string codes by
     * convertResultCodeToString.
     */
    private static final int RESULT_CODE_OK = 0;
    private static final int RESULT_CODE_ERROR_NO_MESSAGE = -100;
    private static final int RESULT_CODE_ERROR_FILE_TOO_BIG = -101;
    private static final int RESULT_CODE_ERROR_IO_ERROR = -102;
    private static final int RESULT_CODE_ERROR_INTERNAL_ERROR = -103;

    /**
     * Decimal limit of 10,000,000 bytes, checked after the file is closed; a larger file is
     * deleted and reported as FileTooBig.
     */
    private static final long MAX_FILE_SIZE = 10 * 1000 * 1000;

    /**
     * Only stores the arguments; the context and adapter are resolved later on the UI thread in
     * onPreExecute.
     */
    public SendEmailByMailClientTask(IBaseActivity activity, TalkState talkState, boolean isSelectAll,
                                     boolean isToggleAfterSending) {
        mActivity = activity;
        mTalkState = talkState;
        isSelectAllMessage = isSelectAll;
        mToggleAfterSending = isToggleAfterSending;
    }

    @Override
    protected void onPreExecute() {
        if (mTalkState != null) {
            mContext = mTalkState.getTalkActivity();
            mActivity.beginBusy(R.string.message_backup_client_preparing_message);

            // The adapter is read here on the UI thread so getBackupMessageMap can read its
            // checked rows from the background thread.
            mAdapter = mTalkState.getTalkActivity().getUI().getAdapter();
        }
    }

    @Override
    protected Map<String, String> doInBackground(Void... params) {
        Map<String, String> resultMap = new HashMap<String, String>();

        if (mTalkState == null) {
            // A missing TalkState is reported as an I/O failure, so the user sees the cache-write
            // error.
            resultMap.put(RESULT_CODE, RESULT_CODE_STR_ERROR_IO_ERROR);
        }
        else {
            String unknownUserName = mContext.getResources().getString(R.string.unknown_user);
            String ownerPkKey = AirPreferenceManager.getInstance().getPkKey();
            String gid = mTalkState.getGid();
            String gpkKey = mTalkState.getGpkKey();
            String title = getTitle(gid, gpkKey);
            String subject = mContext.getResources().getString(R.string.message_backup_client_mail_subject_format, title);
            // The current time is added to the subject so exports of the same talk get different
            // subjects.
            subject += " (" + DateTimeUtils.convertToTimeForEmailBackup(DateTimeUtils.getCurrentTime()) + ")";

            resultMap.put(RESULT_SUBJECT, subject);
            // Null means nothing was selected or the talk is empty, which becomes NoMessage
            // without creating a file.
            Map<String, AirMessage> backupMessageMap = getBackupMessageMap(gid, isSelectAllMessage);

            if (backupMessageMap == null) {
                resultMap.put(RESULT_CODE, RESULT_CODE_STR_ERROR_NO_MESSAGE);
            }
            else {
                String attachFileName = null;
                File newFile = null;
                OutputStreamWriter fileStream = null;

                try {
                    attachFileName = FileUtils.generateSafeFileName(mTalkState.getTalkActivity().getCacheDir()
                                                                              .toString(),
                                                                    BACKUP_FILE_PREFIX,
                                                                    "txt",
                                                                    false);
                    // An empty generated name is treated like a failed write and lands in the
                    // IOException handler below.
                    if (ValidationUtils.isEmpty(attachFileName)) {
                        throw new IOException();
                    }

                    newFile = new File(mTalkState.getTalkActivity().getCacheDir() + File.separator + attachFileName);

                    // The boolean result is ignored; FileOutputStream creates or truncates the
                    // file in any case.
                    newFile.createNewFile();
                    fileStream = new OutputStreamWriter(new FileOutputStream(newFile), "UTF8");

                    String contentHeader = mContext.getResources().getString(R.string.message_backup_client_mail_body_header_format,
                                                                             title);

                    // The header has no line break before the time; the same header plus time
                    // becomes the plain mail body text.
                    fileStream.append(contentHeader);
                    String mailTime = DateTimeUtils.convertToTimeWithYear(DateTimeUtils.getCurrentTime());
                    fileStream.append(mailTime).append(NEWLINE);
                    resultMap.put(RESULT_CONTENT, contentHeader + mailTime);

                    // TreeMap iteration follows ascending string order of the keys built in
                    // getBackupMessageMap, so lines come out by send time and then sequence.
                    for (Map.Entry<String, AirMessage> pair : backupMessageMap.entrySet()) {
                        fileStream.append(NEWLINE);

                        AirMessage message = pair.getValue();
                        if (message.isSystemMessage()) {
                            // System messages are written as their rendered text, with no time or
                            // sender.
                            fileStream.append(SystemTalkRowState.makeSystemMessage(message));
                            continue;
                        }

                        String senderName = null;
                        // Sender name comes from the owner's own name, then a special number's
                        // title, then the friend's name, else the unknown-user label.
                        if (ownerPkKey.equals(message.getSenderPkKey())) {
                            senderName = AirPreferenceManager.getInstance().getName();
                        }
                        else {
                            AirSpecialNumber msgNumber = AirSpecialNumberDao.getInstance().selectByPkKey(message.getSenderPkKey());

                            if (msgNumber != null) {
                                senderName = msgNumber.getTitle();
                            }
                            else {
                                AirUser user = AirUserManager.getInstance().getMyPeople(message.getSenderPkKey());

                                if (user == null) {
                                    senderName = unknownUserName;
                                }
                                else {
                                    senderName = user.getName();
                                }
                            }
                        }

                        // Each line reads "time, sender : content"; since a CRLF is written before
                        // every message, the file does not end with one.
                        fileStream.append(DateTimeUtils.convertToTimeWithYear(message.getSendAt())).append(", ");
                        fileStream.append(senderName).append(" : ");
                        fileStream.append(message.getContent());

                    }

                    // OK is set only after every message was appended; the attachment list holds
                    // one file name.
                    resultMap.put(RESULT_CODE, RESULT_CODE_STR_OK);
                    resultMap.put(RESULT_ATTACH_FILELIST, attachFileName);
                }
                catch (IOException ioe) {
                    resultMap.put(RESULT_CODE, RESULT_CODE_STR_ERROR_IO_ERROR);
                }
                catch (OutOfMemoryError oome) {
                    // The fallback writes its own chunk files and sets the code and attachment
                    // list itself; the partly written single file is then deleted.
                    processOutOfMemoryError(gid, gpkKey, isSelectAllMessage, resultMap);
                    if (newFile != null && newFile.exists()) newFile.delete();
                }
                finally {
                    // The nested try makes close run even when flush throws; the size check needs
                    // the stream closed so the file length counts every byte.
                    try {
                        if (fileStream != null) {
                            try {
                                fileStream.flush();
                            }
                            finally {
                                fileStream.close();
                            }
                        }

                        // This overrides OK; after the out-of-memory path has deleted the file,
                        // length reads as 0 and this check does not fire.
                        if (newFile != null && newFile.length() > MAX_FILE_SIZE) {
                            newFile.delete();
                            resultMap.put(RESULT_CODE, RESULT_CODE_STR_ERROR_FILE_TOO_BIG);
                        }
                    }
                    catch (IOException ioe) {
                        // A flush or close failure deletes the file and returns at once, replacing
                        // any earlier code.
                        resultMap.put(RESULT_CODE, RESULT_CODE_STR_ERROR_IO_ERROR);
                        if (newFile != null && newFile.exists()) newFile.delete();
                        return resultMap;
                    }
                }
            }
        }

        return resultMap;
    }

    @Override
    protected void onPostExecute(Map<String, String> result) {
        mActivity.endBusy();
        String resultCode = (String) result.get(RESULT_CODE);

        // The literal matches RESULT_CODE_STR_OK.
        if ("OK".equals(resultCode)) {
            Intent intent = createEmailIntent(result);

            // The done message is shown before the chooser is started, so it appears even when no
            // mail app exists.
            mActivity.showMessage(R.string.error_title_noti, R.string.message_backup_done);
            try {
                // Intent.createChooser lets the user pick an app; ActivityNotFoundException means
                // nothing can handle the intent.
                mTalkState.getTalkActivity().startActivity(Intent.createChooser(intent,
                                                                                mContext.getResources()
                                                                                        .getString(R.string.message_backup_client_choose_action_title)));
            }
            catch (ActivityNotFoundException anfe) {
                mActivity.showMessage(R.string.message_backup_result_title, R.string.message_backup_result_no_mail_client);
            }

            // The toggle runs only on success, even when no mail app was found.
            if (mToggleAfterSending) {
                mTalkState.getTalkActivity().toggleDeleteMode();
            }
        }
        else if (RESULT_CODE_STR_ERROR_NO_MESSAGE.equals(resultCode)) {
            mActivity.showMessage(R.string.message_backup_result_title, R.string.message_backup_result_no_message);
        }
        else if (RESULT_CODE_STR_ERROR_FILE_TOO_BIG.equals(resultCode)) {
            mActivity.showMessage(R.string.error_title_noti, R.string.error_message_backup_size_over);
        }
        else if (RESULT_CODE_STR_ERROR_IO_ERROR.equals(resultCode)) {
            mActivity.showMessage(R.string.error_title_noti, R.string.error_failed_to_write_internal_cache);
        }

        // Every outcome is logged, including a null code, which adds no stat field.
        sendLog(resultCode);
    }

    /**
     * gpkKey is one leading character followed by comma-separated member keys; a key equal to "G"
     * plus the owner gets the generic group label. Otherwise the other members' names are joined:
     * for "Ga,b,c" with owner b, a adds "A, ", b is skipped and c adds "C", giving "A, C".
     */
    private String buildGroupName(String gpkKey, String ownerPkKey) {
        String result = "";

        if (gpkKey.equals("G" + ownerPkKey)) {
            result = mContext.getString(R.string.label_group_talk);
        }
        else {
            String[] groupMembers = gpkKey.substring(1).split(",");
            int count = 0;

            for (String member : groupMembers) {
                count++;

                // The owner is skipped, so a separator written before the owner's position can end
                // the string.
                if (ownerPkKey == null || !ownerPkKey.equals(member)) {
                    AirUser user = AirUserManager.getInstance().getMyPeople(member);

                    if (user != null) {
                        result += user.getName();
                    }
                    else {
                        result += mContext.getResources().getString(R.string.unknown_user);
                    }

                    if (groupMembers.length > count) {
                        result += ", ";
                    }
                }
            }
            // With "Ga,b" and owner b the loop leaves "A, ", which this trims to "A".
            if (result.endsWith(", ")) result = result.substring(0, result.length() - 2);
        }
        return result;
    }

    /**
     * The title comes first from a special number matching gid, then for group talks the stored
     * group name or a name built from the members, else the one-to-one friend's name or the
     * unknown-user label.
     */
    private String getTitle(String gid, String gpkKey) {
        String ownerPkKey = AirPreferenceManager.getInstance().getPkKey();
        String unknownUserName = mContext.getResources().getString(R.string.unknown_user);
        String title = null;
        AirSpecialNumber specialNumber = AirSpecialNumberDao.getInstance().selectByPkKey(gid);

        if (specialNumber != null) {
            title = specialNumber.getTitle();
        }
        else if (ValidationUtils.isGroupTalk(gid)) {
            AirGroup group = AirGroupManager.getInstance().getGroup(gpkKey);
            if (group != null) {
                title = group.getName();
            }
            else {
                title = buildGroupName(gpkKey, ownerPkKey);
            }
        }
        else {
            AirUser user = AirUserManager.getInstance().getMyPeople(gpkKey);

            if (user != null) {
                title = user.getName();
            }
            else {
                title = unknownUserName;
            }
        }
        return title;
    }

    /**
     * Keys are the send time followed by the sequence padded to 15 digits, such as seq 42 giving
     * "000000000000042", so equal times stay distinct and sort by sequence. A message found
     * through both checked maps has one key and appears once. Null is returned only when nothing
     * is selected or the talk has no rows; if every lookup misses, the map is empty and a
     * header-only file follows.
     */
    private Map<String, AirMessage> getBackupMessageMap(String gid, boolean isSelectAllMessage) {
        Map<String, AirMessage> backupMessageMap = new TreeMap<String, AirMessage>();

        if (isSelectAllMessage) {
            // The list returned here is expected non-null; only its size is checked.
            List<AirMessage> msgs = mTalkState.getSharedMembers().messageDao.selectByGid(gid);

            if (msgs.size() <= 0) {
                backupMessageMap = null;
            }
            else {
                for (AirMessage msg : msgs) {
                    if (msg != null) {
                        backupMessageMap.put(msg.getSendAt() + String.format("%015d", msg.getSeq()), msg);
                    }
                }
            }
        }
        else {
            Map<Long, Boolean> sequenceMap = mAdapter.getAllCheckedSequenceMap();
            Map<Long, Boolean> clientSequenceMap = mAdapter.getAllCheckedClientSequenceMap();

            if ((sequenceMap == null || sequenceMap.size() <= 0) && (clientSequenceMap == null || clientSequenceMap.size() <= 0)) {
                backupMessageMap = null;
            }
            else {
                if (sequenceMap != null) {
                    for (Long seq : sequenceMap.keySet()) {
                        AirMessage msg = mTalkState.getSharedMembers().messageDao.selectBySeq(gid, seq);

                        if (msg != null) {
                            backupMessageMap.put(msg.getSendAt() + String.format("%015d", msg.getSeq()), msg);
                        }
                    }
                }

                if (clientSequenceMap != null) {
                    for (Long clientSeq : clientSequenceMap.keySet()) {
                        AirMessage msg = mTalkState.getSharedMembers().messageDao.selectByClientSeq(gid, clientSeq);

                        if (msg != null) {
                            backupMessageMap.put(msg.getSendAt() + String.format("%015d", msg.getSeq()), msg);
                        }
                    }
                }
            }
        }
        return backupMessageMap;
    }

    private Intent createEmailIntent(Map<String, String> result) {
        Intent emailIntent = new Intent();

        // This action is replaced in both branches below.
        emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);

        String id = AirAccountManager.getInstance().getDaumId();

        if (!ValidationUtils.isEmpty(id)) {
            if (!ValidationUtils.isContains(id, "@")) id += "@daum.net";

            String[] recipients = new String[] { id };
            emailIntent.putExtra(Intent.EXTRA_EMAIL, recipients);
        }

        emailIntent.putExtra(Intent.EXTRA_SUBJECT, result.get(RESULT_SUBJECT));
        emailIntent.putExtra(Intent.EXTRA_TEXT, result.get(RESULT_CONTENT));

        // One name means the normal single-file export and uses ACTION_SEND with one stream;
        // several names come from the chunked path and use ACTION_SEND_MULTIPLE with a URI list.
        String[] attachFileArray = ((String) result.get(RESULT_ATTACH_FILELIST)).split(",");
        Uri u;

        if (attachFileArray.length == 1) {
            emailIntent.setAction(Intent.ACTION_SEND);
            u = Uri.parse("content://"
                          + "net.daum.android.air.attach.provider"
                          + "/"
                          + (String) result.get(RESULT_ATTACH_FILELIST));
            emailIntent.putExtra(Intent.EXTRA_STREAM, u);
        }
        else {
            ArrayList<Uri> uriList = new ArrayList<Uri>();
            for (String fileName : attachFileArray) {
                u = Uri.parse("content://" + "net.daum.android.air.attach.provider" + "/" + fileName);
                uriList.add(u);
            }

            emailIntent.setAction(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uriList);
        }
        // The message/rfc822 MIME type makes the chooser list apps that handle mail.
        emailIntent.setType("message/rfc822");

        return emailIntent;
    }

    /**
     * Builds "pkKey=...,gid=...,stat=..." with a stat word for each known code and posts it as a
     * client log; every exception is swallowed, so logging cannot change the export outcome.
     */
    private void sendLog(String resultCode) {
        String logContent = "pkKey=" + AirPreferenceManager.getInstance().getPkKey();
        logContent += ",gid=" + (mTalkState != null ? mTalkState.getGid() : null);

        if (RESULT_CODE_STR_OK.equals(resultCode)) {
            logContent += ",stat=ok";
        }
        else if (RESULT_CODE_STR_ERROR_NO_MESSAGE.equals(resultCode)) {
            logContent += ",stat=noMessage";
        }
        else if (RESULT_CODE_STR_ERROR_FILE_TOO_BIG.equals(resultCode)) {
            logContent += ",stat=sizeOver";
        }
        else if (RESULT_CODE_STR_ERROR_IO_ERROR.equals(resultCode)) {
            logContent += ",stat=ioFail";
        }
        else if (RESULT_CODE_STR_ERROR_INTERNAL_ERROR.equals(resultCode)) {
            logContent += ",stat=internalError";
        }

        try {
            AirHttpClient httpClient = AirHttpClientManager.getInstance().getHttpClient(NetworkC.Url_Pnokeyo.CLIENT_LOG, "POST");
            httpClient.setParameter("subject", "deviceEmailBackup");
            httpClient.setParameter("content", logContent);
            httpClient.request();
        }
        catch (Exception e) {}
    }

    /**
     * Rebuilds the title on each call and appends the current time, matching the header of the
     * single-file path.
     */
    private String getContentHeader(String gid, String gpkKey) {
        String contentHeader = mContext.getResources()
                                       .getString(R.string.message_backup_client_mail_body_header_format,
                                                  getTitle(gid, gpkKey));

        return contentHeader + DateTimeUtils.convertToTimeWithYear(DateTimeUtils.getCurrentTime());
    }

    /**
     * Writes one chunk of messages into the named cache file with the same line format as
     * doInBackground and returns an integer result code.
     */
    private int getContentBody(String contentHeader, String fileName, Map<String, AirMessage> backupMessageMap) {
        File newFile = null;
        OutputStreamWriter fileStream = null;
        boolean writeFailed = false;
        String ownerPkKey = AirPreferenceManager.getInstance().getPkKey();
        String unknownUserName = mContext.getResources().getString(R.string.unknown_user);

        try {
            newFile = new File(mTalkState.getTalkActivity().getCacheDir() + File.separator + fileName);

            newFile.createNewFile();
            fileStream = new OutputStreamWriter(new FileOutputStream(newFile), "UTF8");

            fileStream.append(contentHeader + NEWLINE);

            for (Map.Entry<String, AirMessage> pair : backupMessageMap.entrySet()) {
                fileStream.append(NEWLINE);

                AirMessage message = pair.getValue();
                if (message.isSystemMessage()) {
                    fileStream.append(SystemTalkRowState.makeSystemMessage(message));
                    continue;
                }

                String senderName = null;
                if (ownerPkKey.equals(message.getSenderPkKey())) {
                    senderName = AirPreferenceManager.getInstance().getName();
                }
                else {
                    AirSpecialNumber msgNumber = AirSpecialNumberDao.getInstance().selectByPkKey(message.getSenderPkKey());

                    if (msgNumber != null) {
                        senderName = msgNumber.getTitle();
                    }
                    else {
                        AirUser user = AirUserManager.getInstance().getMyPeople(message.getSenderPkKey());

                        if (user == null) {
                            senderName = unknownUserName;
                        }
                        else {
                            senderName = user.getName();
                        }
                    }
                }

                fileStream.append(DateTimeUtils.convertToTimeWithYear(message.getSendAt())).append(", ");
                fileStream.append(senderName).append(" : ");
                fileStream.append(message.getContent());
            }
        }
        catch (IOException ioe) {
            // The finally block still runs: if it returns FileTooBig or IOError that value wins;
            // otherwise this IOError is returned.
            writeFailed = true;
            return RESULT_CODE_ERROR_IO_ERROR;
        }
        finally {
            // A failure while closing the stream overrides the result of writing
            try {
                if (fileStream != null) {
                    fileStream.flush();
                    fileStream.close();
                }
                // The file is closed by now, so the length covers everything written; a return
                // here replaces any pending result.
                if (newFile != null && newFile.length() > MAX_FILE_SIZE) {
                    newFile.delete();
                    return RESULT_CODE_ERROR_FILE_TOO_BIG;
                }
                // OK needs both an opened writer and no write failure; a failure before the writer
                // opened skips this and keeps the IOError from the catch.
                if (fileStream != null && !writeFailed) {
                    return RESULT_CODE_OK;
                }
            }
            catch (IOException ioe) {
                if (newFile != null && newFile.exists()) newFile.delete();
                return RESULT_CODE_ERROR_IO_ERROR;
            }
        }
        return RESULT_CODE_ERROR_INTERNAL_ERROR;
    }

    // Writes the backup in several smaller files when one file could not be built in memory
    private boolean processOutOfMemoryError(String gid, String gpkKey, boolean isSelectAllMessage, Map<String, String> resultMap) {
        // Each list entry becomes one file; null means nothing was selected and becomes NoMessage.
        List<Map<String, AirMessage>> backupMessageMap = getTotalBackupMessage(gid, isSelectAllMessage);

        if (backupMessageMap != null) {
            int index = 0;
            ArrayList<String> attachFileList = new ArrayList<String>();

            // index advances only on success, so the first failing chunk stops the loop with its
            // code in resultMap and no attachment list set, leaving the earlier chunk files in the
            // cache.
            while (index < backupMessageMap.size()) {
                try {
                    // Chunk index 2 gives the prefix "backup_(2)" before the safe-name generation.
                    String fileNamePrefix = String.format(BACKUP_FILE_PREFIX + "(" + "%d" + ")", index);
                    String fileName = FileUtils.generateSafeFileName(mTalkState.getTalkActivity().getCacheDir().toString(),
                                                                     fileNamePrefix,
                                                                     "txt",
                                                                     false);
                    if (ValidationUtils.isEmpty(fileName)) {
                        throw new IOException();
                    }

                    // The header is rebuilt for every file, so each chunk carries the title and
                    // its own write time.
                    int rtnCode = getContentBody(getContentHeader(gid, gpkKey), fileName, backupMessageMap.get(index));
                    resultMap.put(RESULT_CODE, convertResultCodeToString(rtnCode));
                    if (rtnCode == RESULT_CODE_OK) {
                        index++;
                        attachFileList.add(fileName);
                    }
                    else {
                        return false;
                    }
                }
                catch (IOException e) {
                    resultMap.put(RESULT_CODE, convertResultCodeToString(RESULT_CODE_ERROR_IO_ERROR));
                    return false;
                }
            }

            // index and the list grow together, so this holds when the loop ends; an empty chunk
            // list writes no file, sets an empty attachment list and leaves the code unchanged.
            if (attachFileList.size() == index) {
                resultMap.put(RESULT_ATTACH_FILELIST, listToCommaStr(attachFileList));
            }

            return true;
        }
        else {
            resultMap.put(RESULT_CODE, convertResultCodeToString(RESULT_CODE_ERROR_NO_MESSAGE));
            return false;
        }
    }

    /**
     * ["a", "b"] becomes "a,b," and then "a,b"; an empty list gives an empty string, which the
     * trim skips.
     */
    private static String listToCommaStr(List<String> list) {
        StringBuffer stringBuffer = new StringBuffer();
        for (int i = 0; i < list.size(); i++) {
            stringBuffer.append(list.get(i));
            stringBuffer.append(",");
        }
        String resultStr = stringBuffer.toString();
        if (!ValidationUtils.isEmpty(resultStr)) {
            resultStr = resultStr.substring(0, resultStr.length() - 1);
        }
        return resultStr;
    }

    /**
     * Any integer without its own case maps to the internal-error string.
     */
    private static String convertResultCodeToString(int resultCode) {
        if (resultCode == RESULT_CODE_OK) {
            return RESULT_CODE_STR_OK;
        }
        else if (resultCode == RESULT_CODE_ERROR_NO_MESSAGE) {
            return RESULT_CODE_STR_ERROR_NO_MESSAGE;
        }
        else if (resultCode == RESULT_CODE_ERROR_FILE_TOO_BIG) {
            return RESULT_CODE_STR_ERROR_FILE_TOO_BIG;
        }
        else if (resultCode == RESULT_CODE_ERROR_IO_ERROR) {
            return RESULT_CODE_STR_ERROR_IO_ERROR;
        }
        else {
            return RESULT_CODE_STR_ERROR_INTERNAL_ERROR;
        }
    }

    /**
     * Reads one page of the talk through limit and offset, keyed like getBackupMessageMap; an
     * empty page returns null.
     */
    private Map<String, AirMessage> getPartialBackUpMessageMap(String gid, int limit, int offset) {
        Map<String, AirMessage> partialBackupMessageMap = new TreeMap<String, AirMessage>();

        List<AirMessage> msgs = mTalkState.getSharedMembers().messageDao.selectPartialByGid(gid, limit, offset);

        if (msgs.size() <= 0) {
            partialBackupMessageMap = null;
        }
        else {
            for (AirMessage msg : msgs) {
                if (msg != null) {
                    partialBackupMessageMap.put(msg.getSendAt() + String.format("%015d", msg.getSeq()), msg);
                }
            }
        }

        return partialBackupMessageMap;
    }

    /**
     * For a whole talk, messageCnt / 10000 + 1 pages are read, so 10000 messages give 2 pages and
     * the empty second one is dropped. Checked rows all go into a single map, so that case still
     * writes one file. Null means nothing was checked; an empty list means every lookup missed.
     */
    private List<Map<String, AirMessage>> getTotalBackupMessage(String gid, boolean isSelectAllMessage) {
        List<Map<String, AirMessage>> totalBackupMessage = new ArrayList<Map<String, AirMessage>>();

        if (isSelectAllMessage) {
            int messageCnt = mTalkState.getSharedMembers().messageDao.getAllCountByGid(gid);
            for (int i = 0; i < messageCnt / BACKUP_MESSAGE_LIMIT_COUNT + 1; ++i) {
                Map<String, AirMessage> map = getPartialBackUpMessageMap(gid,
                                                                         BACKUP_MESSAGE_LIMIT_COUNT,
                                                                         BACKUP_MESSAGE_LIMIT_COUNT * i);
                if (map != null && map.size() > 0) totalBackupMessage.add(map);
            }
        }
        else {
            Map<String, AirMessage> backupMessageMap = new TreeMap<String, AirMessage>();
            Map<Long, Boolean> sequenceMap = mAdapter.getAllCheckedSequenceMap();
            Map<Long, Boolean> clientSequenceMap = mAdapter.getAllCheckedClientSequenceMap();

            if ((sequenceMap == null || sequenceMap.size() <= 0) && (clientSequenceMap == null || clientSequenceMap.size() <= 0)) {
                totalBackupMessage = null;
            }
            else {
                if (sequenceMap != null) {
                    for (Long seq : sequenceMap.keySet()) {
                        AirMessage msg = mTalkState.getSharedMembers().messageDao.selectBySeq(gid, seq);

                        if (msg != null) {
                            backupMessageMap.put(msg.getSendAt() + String.format("%015d", msg.getSeq()), msg);
                        }
                    }
                }

                if (clientSequenceMap != null) {
                    for (Long clientSeq : clientSequenceMap.keySet()) {
                        AirMessage msg = mTalkState.getSharedMembers().messageDao.selectByClientSeq(gid, clientSeq);

                        if (msg != null) {
                            backupMessageMap.put(msg.getSendAt() + String.format("%015d", msg.getSeq()), msg);
                        }
                    }
                }

                if (backupMessageMap != null && backupMessageMap.size() > 0) {
                    totalBackupMessage.add(backupMessageMap);
                }
            }
        }
        return totalBackupMessage;
    }
}
