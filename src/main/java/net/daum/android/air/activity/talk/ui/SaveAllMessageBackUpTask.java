/*
 * Exports one chat into a timestamped folder under the external storage root, as a UTF-8 text
 * transcript plus copies of its image and file attachments. onPreExecute runs first on the UI
 * thread and sets the context, the sender-name cache and the adapter that the background work
 * relies on. doInBackground gathers the messages into a sorted map, copies media before writing
 * the transcript so that lines can name the copied files, and returns a result code. onPostExecute
 * clears the busy state and turns that code into a dialog.
 */
package net.daum.android.air.activity.talk.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.AsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import net.daum.android.air.R;
import net.daum.android.air.activity.IBaseActivity;
import net.daum.android.air.activity.talk.TalkAdapter;
import net.daum.android.air.activity.talk.row.SystemTalkRowState;
import net.daum.android.air.activity.talk.states.TalkState;
import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.business.AirUserManager;
import net.daum.android.air.common.C;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.repository.dao.AirMessageDao;
import net.daum.android.air.repository.dao.AirSpecialNumberDao;
import net.daum.android.air.repository.dao.AirTopicDao;

public class SaveAllMessageBackUpTask extends AsyncTask<Void, Void, Integer> {

	private static final String TAG = SaveAllMessageBackUpTask.class
			.getSimpleName();

	private static final boolean TR_LOG = false;

	private static final int RESULT_CODE_ERROR_NO_MESSAGE = -100;
	private static final int RESULT_CODE_ERROR_FILE_TOO_BIG = -101;
	private static final int RESULT_CODE_ERROR_IO_ERROR = -102;
	/**
	 * An OutOfMemoryError during export is reported with the file-too-big code, so the user sees
	 * the size-over message.
	 */
	private Integer RESULT_CODE_OOM = RESULT_CODE_ERROR_FILE_TOO_BIG;
	private static final int RESULT_CODE_OK = 0;

	private static final long MAX_FILE_SIZE = 10000000; //10M

	private static final String FILTER = "mypeople";

	private static final String NEWLINE = "\r\n";

	private static final String FILE_FORMAT = "yyyy_MM_dd_HH_mm_ss_SSS";

	/**
	 * Created in onPreExecute; caches resolved display names per sender key for the whole export.
	 */
	private SenderNameProvider senderNameProvider;

	private IBaseActivity mActivity;

	private TalkState mTalkState;

	private Context mContext;

	private TalkAdapter mAdapter;

	private boolean isSelectAllMessage;

	/**
	 * Set in doInBackground and always ends with a separator; onPostExecute drops that last
	 * character when it shows the saved path.
	 */
	private String mDirectory;

	public SaveAllMessageBackUpTask(IBaseActivity activity,
			TalkState ts, boolean isSelectAll) {

		super();
		mActivity = activity;
		mTalkState = ts;
		isSelectAllMessage = isSelectAll;

	}

	@Override
	protected void onPreExecute() {

		if (mTalkState != null) {

			mContext = mTalkState.getTalkActivity();
			senderNameProvider = new SenderNameProvider(mContext);
			this.mActivity.beginBusy(R.string.message_backup_client_preparing_message);
			mAdapter = mTalkState.getTalkActivity().getUI().getAdapter();
		}

	}

	/**
	 * Builds the folder name from the current chat's title. A group chat uses its title, a
	 * one-to-one chat uses the cached name. Characters | ? < > " * \ : [ ] / are removed and
	 * spaces become underscores. The current time is then appended, so "My Chat?" becomes
	 * "My_Chat_" plus the formatted time. A name left empty by the stripping becomes "chats_"
	 * first.
	 */
	private String getTopicName(String gid) {
		String topicName;
		AirTopic topic = AirTopicDao.getInstance().selectByGid(
				mTalkState.getGid());

		if (topic.isGroupTalk()) {
			topicName = topic.getTitleOrDefault(topic.getGpkKey());
		} else {
			topicName = topic.getCachedName();
		}

		topicName = topicName.replaceAll("[|?<>\"*\\\\:\\]\\[/]+", "");
		topicName = topicName.replaceAll(" ", "_");
		if (ValidationUtils.isEmpty(topicName)) {
			topicName = "chats_";
		}

		SimpleDateFormat formatter = new SimpleDateFormat(FILE_FORMAT);

		topicName = topicName + "_" + formatter.format(new Date());

		return topicName;

	}

	@Override
	protected Integer doInBackground(Void... params) {

		if (mTalkState == null) {
			return RESULT_CODE_OK;
		}

		String gid = mTalkState.getGid();

		Map<String, AirMessage> backupMessageMap = getBackupMessageMap(gid,
				isSelectAllMessage);

		// A null map means there is nothing to export. A non-empty selection whose sequences no
		// longer resolve gives an empty map, which still produces a transcript with no lines.
		if (backupMessageMap == null) {
			return RESULT_CODE_ERROR_NO_MESSAGE;
		}

		String topicName = getTopicName(mTalkState.getGid());

		File textFile = null;
		OutputStreamWriter writer = null;

		mDirectory = C.Value.EXTERNAL_ROOT_FOLDER_PATH + "backup/" + topicName
				+ File.separator;

		Map<String, String> mediaFileMap = null;
		try {

			String textFileName = FileUtils.generateSafeFileName(mDirectory,
					"chats", "txt", true);

			// Media is copied before the text file name is checked, so attachments are copied even
			// when this call then fails with an IOException.
			mediaFileMap = saveMediaFiles(mDirectory, gid);

			if (ValidationUtils.isEmpty(textFileName)) {
				throw new IOException();
			}

			textFile = new File(mDirectory + File.separator + textFileName);
			textFile.createNewFile();
			writer = new OutputStreamWriter(new FileOutputStream(textFile),
					"UTF8");

			AirMessage message;

			Set<?> set = backupMessageMap.entrySet();
			Iterator<?> it = set.iterator();

			// Iteration follows the TreeMap key order that getBackupMessageMap built. Each entry
			// starts with a CRLF, so the file begins with an empty line.
			while (it.hasNext()) {
				@SuppressWarnings("unchecked")
				Map.Entry<String, AirMessage> me = (Entry<String, AirMessage>) it
						.next();

				writer.append(NEWLINE);
				message = me.getValue();

				if (message.isSystemMessage()) {
					writer.append(SystemTalkRowState.makeSystemMessage(message));
				} else {

					String senderName = senderNameProvider
							.getSenderName(message.getSenderPkKey());

					writer.append(
							DateTimeUtils.convertToTimeWithYear(message
									.getSendAt())).append(", ");

					writer.append(senderName).append(" : ");

					String content;
					if (message.isMediaMessage()) {
						String mediaKey = message.getMediaKey();
						content = mediaFileMap.get(mediaKey);

						// If the attachment was not copied, or its target was rejected, the
						// transcript falls back to the message's stored content.
						if (content == null) {
							content = message.getContent();
						}

					} else {
						content = message.getContent();
					}

					writer.append(content);
				}
			}

			return RESULT_CODE_OK; // save ok!!
		} catch (IOException ie) {
			return RESULT_CODE_ERROR_IO_ERROR;
		} catch (OutOfMemoryError oom) {
			if (textFile != null && textFile.exists()) {
				textFile.delete();
			}

			return RESULT_CODE_OOM;

		}

		finally {
			// A return from this finally block replaces any earlier return. A failing flush or
			// close therefore turns an OK result into an IO error and deletes the partial
			// transcript.
			if (writer != null) {
				try {
					writer.flush();
					writer.close();
				} catch (IOException e) {
					if (textFile != null && textFile.exists()) {
						textFile.delete();
					}
					return RESULT_CODE_ERROR_IO_ERROR;
				}
			}
		}

	}

	/**
	 * Copies image and file attachments of the chat into the directory. It returns media key to
	 * copied file name. Copy failures are ignored. The name is recorded only after a copy
	 * completes, so a failed copy leaves its key unmapped.
	 */
	private Map<String, String> saveMediaFiles(String directory, String gid) {

		// Image messages and file messages are merged into one list. If the same media key appears
		// twice, the later copy's file name overwrites the earlier entry in the TreeMap.
		AirMessageDao MessageDao = AirMessageDao.getInstance();
		ArrayList<AirMessage> messageList = MessageDao
				.getDescImageMessages(gid);

		ArrayList<AirMessage> fileList = MessageDao.getFileMessages(gid);
		messageList.addAll(fileList);

		Map<String, String> mediaKeyFileName = new TreeMap<String, String>();
		for (AirMessage message : messageList) {

			if (message.isMediaMessage()) {

				// The target name comes from one of three sources, tried in order: the base name
				// of the message's filename, then the last segment of the local attachment path,
				// then a name derived from the media key. The source is always the local
				// attachment path.
				String filename = message.getFilename();
				String to;
				String from = message.getAttachLocalPath();
				if (filename != null && filename.length() != 0) {
					filename = new File(filename).getName();
					to = directory + filename;
				} else if (message.isExistLocalFile()) {

					String path = message.getAttachLocalPath();
					if (path != null) {
						filename = path.substring(
								path.lastIndexOf(File.separator) + 1,
								path.length());
					}
					to = directory + filename;
				} else {
					filename = FileUtils.getMediaKeyFilename(message.getMediaKey());
					to = directory + filename; 
				}

				// A target that resolves outside the folder is skipped. For example, a filename of
				// ".." keeps ".." as its base name and would point at the parent folder. Two
				// messages with the same name write to the same target file, so the later copy
				// replaces the earlier one.
				if (!isInsideDirectory(directory, to)) {
					continue;
				}

				FileChannel inChannel = null, outChannel = null;

				FileInputStream fileInputStream = null;
				FileOutputStream fileOutputStream = null;

				try {

					fileInputStream = new FileInputStream(new File(from));
					fileOutputStream = new FileOutputStream(to);
					inChannel = fileInputStream.getChannel();
					outChannel = fileOutputStream.getChannel();

					long size = inChannel.size();

					// The whole source is copied through the channels. Any failure, such as a
					// missing source file, falls into the empty catch, so the media key stays
					// unmapped.
					inChannel.transferTo(0, size, outChannel);

					mediaKeyFileName.put(message.getMediaKey(), to.substring(to.lastIndexOf(File.separator) + 1, to.length()));

				} catch (Throwable e) {
				} finally {
					if (fileInputStream != null) {
						try {
							fileInputStream.close();
						} catch (Throwable e) {
						}
					}

					if (fileOutputStream != null) {

						try {
							fileOutputStream.close();
						} catch (Throwable e) {
						}
					}

					try {
						if (inChannel != null && inChannel.isOpen()) {
							inChannel.close();
						}
					} catch (Throwable e) {
					}

					try {
						if (outChannel != null && outChannel.isOpen()) {
							outChannel.close();
						}
					} catch (Throwable e) {
					}
				}
			}
		}

		return mediaKeyFileName;

	}

	/**
	 * Compares canonical paths, so ".." segments and symlinks are resolved first. The base gets a
	 * trailing separator so that "backup/abc" does not count as containing "backup/abcd/x". If
	 * canonicalization fails, the path is treated as outside.
	 */
	private static boolean isInsideDirectory(String directory, String path) {
		try {
			String base = new File(directory).getCanonicalPath() + File.separator;
			return new File(path).getCanonicalPath().startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Integer result) {

		this.mActivity.endBusy();
		// Each of the four codes doInBackground can return has a case here.
		switch (result) {
		case RESULT_CODE_OK:
			Resources res = this.mActivity.getActivityContext().getResources();

			this.mActivity.showMessage(res.getString(R.string.error_title_noti),
					res.getString(R.string.saved) + "\r\n"
							+ mDirectory.substring(0, mDirectory.length() - 1));

			break;
		case RESULT_CODE_ERROR_FILE_TOO_BIG:
			this.mActivity.showMessage(R.string.error_title_noti,
					R.string.error_message_backup_size_over);
			break;
			
		case RESULT_CODE_ERROR_IO_ERROR:
			this.mActivity.showMessage(R.string.error_title_noti,
					R.string.error_failed_to_write_internal_cache);
			break;
			
		case RESULT_CODE_ERROR_NO_MESSAGE:

			this.mActivity.showMessage(R.string.message_backup_result_title,
					R.string.message_backup_result_no_message);
			break;
		}
	}

	/**
	 * Collects either every message in the chat or only the ones checked in the adapter. Checks
	 * can be by server sequence or by client sequence. Returns null when there is nothing selected
	 * or stored.
	 */
	private Map<String, AirMessage> getBackupMessageMap(String gid,
			boolean isSelectAllMessage) {

		Map<String, AirMessage> backupMessageMap = new TreeMap<String, AirMessage>();

		AirMessage msg;
		if (isSelectAllMessage) {

			List<AirMessage> msgList = mTalkState.getSharedMembers().messageDao
					.selectByGid(gid);

			if (msgList.size() <= 0) {
				return null;
			}

			for (AirMessage airMessage : msgList) {
				msg = airMessage;

				if (msg != null) {
					// The key is the send time followed by the sequence padded to 15 digits, so a
					// seq of 42 contributes "000000000000042". A message reached through both
					// checked maps lands on the same key and is stored only once.
					backupMessageMap.put(msg.getSendAt()
							+ String.format("%015d", msg.getSeq()), msg);
				}
			}

		} else {

			// Needs mAdapter, which onPreExecute sets only when the talk state is present.
			Map<Long, Boolean> allCheckedSequenceMap = mAdapter
					.getAllCheckedSequenceMap();

			Map<Long, Boolean> allCheckedClientSequenceMap = mAdapter
					.getAllCheckedClientSequenceMap();

			if ((allCheckedSequenceMap == null || allCheckedSequenceMap.size() <= 0)
					&& (allCheckedClientSequenceMap == null || allCheckedClientSequenceMap
							.size() <= 0)) {
				return null;

			}

			if (allCheckedSequenceMap != null) {
				Set<Long> seqSet = allCheckedSequenceMap.keySet();

				for (Long seq : seqSet) {

					msg = mTalkState.getSharedMembers().messageDao
							.selectBySeq(gid, seq);

					if (msg != null) {
						backupMessageMap.put(msg.getSendAt()
								+ String.format("%015d", msg.getSeq()), msg);
					}

				}
			}

			if (allCheckedClientSequenceMap != null) {
                Iterator<Long> it = allCheckedClientSequenceMap.keySet().iterator();
                while (it.hasNext()) {

                    long clientSeq = (Long) it.next();
					msg = mTalkState.getSharedMembers().messageDao
							.selectByClientSeq(gid, clientSeq);

					if (msg != null) {
						backupMessageMap.put(
								msg.getSendAt()
										+ String.format("%015d",
												msg.getSeq()), msg);
					}

				}
			}

		}

		return backupMessageMap;
	}

	/**
	 * Resolves names in this order: the user's own name from preferences, then a special number's
	 * title, then a contact's name, then the unknown-user string. A cached name that is blank is
	 * resolved again on the next call.
	 */
	private class SenderNameProvider {

        private final String unknownUserName;
        private Map<String, String> nameMap;

        SenderNameProvider(Context context) {
            Resources res = context.getResources();
            unknownUserName = res.getString(R.string.unknown_user);
            nameMap = new HashMap<String, String>();
        }

        String getSenderName(String pkKey) {
            String senderName = nameMap.get(pkKey);

            if (ValidationUtils.isBlank(senderName)) {

                if (ValidationUtils.isSame(
                        AirPreferenceManager.getInstance().getPkKey(), pkKey)) {
                    senderName = AirPreferenceManager.getInstance().getName();
                } else {
                    AirSpecialNumber special = AirSpecialNumberDao
                            .getInstance().selectByPkKey(pkKey);
                    if (special != null) {
                        senderName = special.getTitle();
                    } else {
                        AirUser user = AirUserManager.getInstance().getMyPeople(pkKey);
                        if (user == null) {
                            senderName = unknownUserName;
                        } else {
                            senderName = user.getName();
                        }
                    }
                }
                nameMap.put(pkKey, senderName);
            }

            return senderName;
        }
    }
}
