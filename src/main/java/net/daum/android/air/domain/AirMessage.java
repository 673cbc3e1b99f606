/*
 * Models one chat message on the device: its local table columns, the attach-type codes kept as
 * ints locally and exchanged with the server as short strings, and helpers that read the per-type
 * attach metadata JSON. Outgoing messages come from the static build methods and initForForward,
 * which stamp SERVER_SEQ_UNKNOWN and PSEQ_FOR_SENT_MESSAGE until the server assigns a sequence.
 * Incoming ones come from getInstanceFromDaumOn, which reads a pushed JSON notification and maps
 * its attach type through parseAttachType. Display text comes from getContent and
 * getContentForTopic, which switch on the int attach type, so mAttachType has to be set before
 * they are called. Instances travel between components as a Parcelable, and equals identifies a
 * message by server sequence, or by client sequence while the server sequence is still a sentinel.
 */
package net.daum.android.air.domain;

import android.graphics.Rect;
import android.os.Parcel;
import android.os.Parcelable;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.common.DateTimeUtils;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.JsonUtil;
import net.daum.android.air.common.SortUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.push.daumon.DaumOnMessageProcessor;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talk 의 채팅 메시지.
 */
public final class AirMessage implements Parcelable {
	private static final boolean TR_LOG = false;
	/**
	 * These display strings are read from application resources once, when the class is first
	 * initialized, so AirApplication.getInstance() must already return a live instance before any
	 * AirMessage code runs. Because they sit in static final fields, a later locale change does
	 * not update them for the life of the process.
	 */
	private static final String ATTACH_TYPE_STICKER_CONTENT_TEXT = AirApplication.getInstance().getResources().getString(R.string.sticker_text_format);
	private static final String ATTACH_TYPE_MY_STICKER_CONTENT_TEXT = AirApplication.getInstance().getResources().getString(R.string.my_sticker_text_format);
	private static final String ATTACH_TYPE_IMAGE_CONTENT_TEXT = AirApplication.getInstance().getResources().getString(R.string.message_content_image);
	private static final String ATTACH_TYPE_VIDEO_CONTENT_TEXT = AirApplication.getInstance().getResources().getString(R.string.message_content_video);
	private static final String ATTACH_TYPE_AUDIO_CONTENT_TEXT = AirApplication.getInstance().getResources().getString(R.string.message_content_audio);
	private static final String ATTACH_TYPE_VCARD_CONTENT_TEXT = AirApplication.getInstance().getResources().getString(R.string.message_content_vcard);
	private static final String ATTACH_TYPE_GIFT_CONTENT_TEXT = AirApplication.getInstance().getResources().getString(R.string.message_content_gift);
	private static final String ATTACH_TYPE_CHANNEL_INVITE_CONTENT_TEXT = AirApplication.getInstance().getResources().getString(R.string.message_content_channel_invite);
	private static final String ATTACH_TYPE_MYSTICKER_PRESENT_CONTENT_TEXT = AirApplication.getInstance().getResources().getString(R.string.message_content_mysticker_present);
	private static final String ATTACH_TYPE_SECRET_CONTENT_TEXT = AirApplication.getInstance().getResources().getString(R.string.secret_message);
	/**
	 * parameter key
	 */
	public static final String EXTRA_SENT_FROM_FULL_SCREEN_POPUP = "simple";

	/**
	 * Message attachment type
	 */
	public static final String ATTACH_TYPE_TEXT_BY_STRING = "";
	/**
	 * Wire values for the attach type, sent and received as the attachType JSON field.
	 * parseAttachType turns them into the int codes below and getAttachTypeByString turns the ints
	 * back. The empty string means plain text.
	 */
	public static final String ATTACH_TYPE_IMAGE_BY_STRING = "img";
	public static final String ATTACH_TYPE_VIDEO_BY_STRING = "mov";
	public static final String ATTACH_TYPE_AUDIO_BY_STRING = "aud";
	public static final String ATTACH_TYPE_CALL_BY_STRING = "tel";
	public static final String ATTACH_TYPE_PC_BY_STRING = "pc";
	public static final String ATTACH_TYPE_PC_IMAGE_BY_STRING = "pci";
	public static final String ATTACH_TYPE_LOCATION_BY_STRING = "map";
	public static final String ATTACH_TYPE_SYSTEM_BY_STRING = "sys";
	public static final String ATTACH_TYPE_ETC_BY_STRING = "etc";
	public static final String ATTACH_TYPE_ITEM_BY_STRING = "itm"; //sticker
	public static final String ATTACH_TYPE_VCARD_BY_STRING = "vcf"; //vcard
	public static final String ATTACH_TYPE_INVITE_BY_STRING = "inv"; // add friend
	public static final String ATTACH_TYPE_CHANNEL_RECOMMEND_BY_STRING = "rec"; //recommend channel
	public static final String ATTACH_TYPE_PHISING_BY_STRING = "psh"; //phishing
	public static final String ATTACH_TYPE_PHISHING_ABROAD_BY_STRING = "ipv";//ipv for abroad
	public static final String ATTACH_TYPE_DOCUMENT_BY_STRING = "doc";//document
	public static final String ATTACH_TYPE_GIFT_STRING = "gft"; //gift
	public static final String ATTACH_TYPE_NTC_STRING = "ntc";
	public static final String ATTACH_TYPE_APP_LINK_STRING = "aln";
	public static final String ATTACH_TYPE_CHANNEL_STRING = "cmg";
	public static final String ATTACH_TYPE_CHANNEL_EXT_STRING = "cmb";//channel ext
	public static final String ATTACH_TYPE_EVENT_STRING = "btn";//button format
	public static final String ATTACH_TYPE_VOTE_STRING = "vte";//vote format
	public static final String ATTACH_TYPE_CLOB_STRING = "clb";
	public static final String ATTACH_TYPE_MYSTICKER_STRING = "mys";
	public static final String ATTACH_TYPE_MYSTICKER_PRESENT_STRING = "myg";
	public static final String ATTACH_TYPE_SECRET_MESSAGE_STRING = "srt";
	public static final String ATTACH_TYPE_PLAY_STICKER_STRING = "pls";
	public static final String ATTACH_TYPE_MATCH_STRING = "mat";
	/**
	 * Local int codes stored in attach_type. They are not contiguous or ordered by meaning (SYSTEM
	 * is 20 and ITEM 21, CHANNEL_EXT is 37 after SECRET_MESSAGE 36, the widget codes 10 to 12 sit
	 * below), so compare against the named constants, never against ranges.
	 */
	public static final int ATTACH_TYPE_UNKNOWN = -1;
	public static final int ATTACH_TYPE_TEXT = 0;
	public static final int ATTACH_TYPE_IMAGE = 1;
	public static final int ATTACH_TYPE_VIDEO = 2;
	public static final int ATTACH_TYPE_AUDIO = 3;
	public static final int ATTACH_TYPE_CALL = 4;
	public static final int ATTACH_TYPE_LOCATION = 5;
	public static final int ATTACH_TYPE_PC = 6;
	public static final int ATTACH_TYPE_PC_IMAGE = 7;
	public static final int ATTACH_TYPE_ITEM = 21;
	public static final int ATTACH_TYPE_SYSTEM = 20;
	public static final int ATTACH_TYPE_VCARD = 22;
	public static final int ATTACH_TYPE_INVITE = 23;
	public static final int ATTACH_TYPE_CHANNEL_RECOMMEND = 24;
	public static final int ATTACH_TYPE_PHISHING = 25;
	public static final int ATTACH_TYPE_PHISHING_ABROAD = 26;
	public static final int ATTACH_TYPE_GIFT = 27;
	public static final int ATTACH_TYPE_NTC = 28;
	public static final int ATTACH_TYPE_APP_LINK = 29;
	public static final int ATTACH_TYPE_CHANNEL = 30;
	public static final int ATTACH_TYPE_CHANNEL_EXT = 37;
	public static final int ATTACH_TYPE_EVENT = 31;
	public static final int ATTACH_TYPE_VOTE = 32;
	public static final int ATTACH_TYPE_CLOB = 33; //long text
	public static final int ATTACH_TYPE_MYSTICKER = 34;
	public static final int ATTACH_TYPE_MYSTICKER_PRESENT = 35;
	public static final int ATTACH_TYPE_SECRET_MESSAGE = 36;
	public static final int ATTACH_TYPE_PLAY_STICKER = 38;
	public static final int ATTACH_TYPE_MATCH = 39;

	/**
	 * local widget talk type, 단순히 구분을 위한 값이므로 특별한 의미는 없음 (멀티사용자, 1:1)
	 */
	public static final int ATTACH_TYPE_WIDGET = 10;
	/**
	 * The widget codes never arrive from the server; parseAttachType assigns them whenever the gid
	 * is a widget talk, replacing whatever type the string named.
	 */
	public static final int ATTACH_TYPE_WIDGET_MPUSER = 11;
	public static final int ATTACH_TYPE_WIDGET_NOT_MPUSER = 12;

	/**
	 * LOCK오픈채팅 처리를 위해서 LOCKED_ID_INTERVAL만큼 add
	 */
	public static final int LOCKED_ID_INTERVAL = 1000;
	/**
	 * Worked values: IMAGE 1 becomes 1001, VIDEO 2 becomes 1002, AUDIO 3 becomes 1003.
	 * parseAttachType produces them for protected talks, and getAttachTypeByString maps them back
	 * to the unlocked wire strings.
	 */
	public static final int ATTACH_TYPE_LOCKED_IMAGE = ATTACH_TYPE_IMAGE + LOCKED_ID_INTERVAL;
	public static final int ATTACH_TYPE_LOCKED_VIDEO = ATTACH_TYPE_VIDEO + LOCKED_ID_INTERVAL;
	public static final int ATTACH_TYPE_LOCKED_AUDIO = ATTACH_TYPE_AUDIO + LOCKED_ID_INTERVAL;

	/**
	 * 통화 메시지 첨부 정보
	 */
	public static final String ATTACH_CALL_TYPE_STRING = "type";
	public static final String ATTACH_CALL_TYPE_MYPEOPLE = "01";
	public static final String ATTACH_CALL_TYPE_OUTBOUND = "02";
	public static final String ATTACH_CALL_TYPE_MYPEOPLE_VIDEO = "11";
	public static final String ATTACH_CALL_TYPE_OUTBOUND_VIDEO = "12";
	public static final String ATTACH_CALL_STATE_STRING = "telStatus";
	public static final String ATTACH_CALL_STATE_SUCCESS = "01";
	public static final String ATTACH_CALL_STATE_FAIL = "02";
	public static final String ATTACH_CALL_EXITCODE_STRING = "exitCode";
	public static final String ATTACH_CALL_EXITCODE_NORMAL = "01";
	public static final String ATTACH_CALL_EXITCODE_FAIL = "02";
	public static final String ATTACH_CALL_EXITCODE_NOANSWER = "03";
	public static final String ATTACH_CALL_EXITCODE_REJECT = "04";

	/**
	 * PC 파일 타입 (상위 8비트: 분류, 하위 비트: 세부 타입)
	 */
	public static final int PC_FILE_TYPE_INVALID = 0;
	/**
	 * The top byte is the category and the low bits the concrete format. getPcFileCategory masks
	 * with this value; for example DOCX 0x02000006 & 0xFF000000 gives 0x02000000, the office
	 * category.
	 */
	public static final int PC_FILE_TYPE_MASK = 0xFF000000;
	public static final int PC_FILE_TYPE_UNKNOWN_MASK = 0x01000000;
	public static final int PC_FILE_TYPE_UNKNOWN = 0x01000001;
	public static final int PC_FILE_TYPE_OFFICE_MASK = 0x02000000;
	public static final int PC_FILE_TYPE_OFFICE_HWP = 0x02000001;
	public static final int PC_FILE_TYPE_OFFICE_PDF = 0x02000002;
	public static final int PC_FILE_TYPE_OFFICE_DOC = 0x02000003;
	public static final int PC_FILE_TYPE_OFFICE_PPT = 0x02000004;
	public static final int PC_FILE_TYPE_OFFICE_XLS = 0x02000005;
	public static final int PC_FILE_TYPE_OFFICE_DOCX = 0x02000006;
	public static final int PC_FILE_TYPE_OFFICE_PPTX = 0x02000007;
	public static final int PC_FILE_TYPE_OFFICE_XLSX = 0x02000008;
	public static final int PC_FILE_TYPE_AUDIO_MASK = 0x04000000;
	public static final int PC_FILE_TYPE_AUDIO_MP3 = 0x04000001;
	public static final int PC_FILE_TYPE_AUDIO_WAV = 0x04000002;
	public static final int PC_FILE_TYPE_AUDIO_M4A = 0x04000003;
	public static final int PC_FILE_TYPE_VIDEO_MASK = 0x08000000;
	public static final int PC_FILE_TYPE_VIDEO_AVI = 0x08000001;
	public static final int PC_FILE_TYPE_VIDEO_MP4 = 0x08000002;
	public static final int PC_FILE_TYPE_VIDEO_MOV = 0x08000003;
	public static final int PC_FILE_TYPE_VIDEO_3GP = 0x08000004;
	public static final int PC_FILE_TYPE_VIDEO_FLV = 0x08000005;

	/**
	 * Pseq for Sending Message(Sent Message)
	 */
	public static final long PSEQ_INVALID = -1280L;
	public static final long PSEQ_FOR_SENT_MESSAGE = -2560L;

	/**
	 * 메시지 전송 타입에 따른 값
	 */
	public static final int SEND_FLAG_RECEIVED = 0;
	public static final int SEND_FLAG_SENT = 1;

	/**
	 * 전송 메시지의 상태를 의미
	 */
	public static final int SEND_RESULT_UNKNOWN = -12345; //single & group
	public static final int SEND_RESULT_NOT_YET_READ = 2; //single
	public static final int SEND_RESULT_HAS_BEEN_READ = 3; //single

	/**
	 * 서버의 전송 메시지의 상태를 의미
	 */
	public static final String SERVER_STATUS_SERVER_RECEIVED = "S"; //server received
	public static final String SERVER_STATUS_DELIVERY = "D"; //delivered
	public static final String SERVER_STATUS_READ = "R"; //read
	public static final String SERVER_STATUS_NOR_READ = "N"; //normal status

	/**
	 * 서버의 시퀀스
	 */
	public static final long SERVER_SEQ_UNKNOWN = -12345;
	/**
	 * SERVER_SEQ_UNKNOWN, this value and SERVER_SEQ_HANDLE_DAUM_ON are the sequences equals treats
	 * as not yet assigned, falling back to the client sequence.
	 */
	public static final long SERVER_SEQ_FAILED = -1; //no send

	/**
	 * 데몬 FLOW로 처리중인 메시지를 의미하는 시퀀스 값
	 */
	public static final long SERVER_SEQ_HANDLE_DAUM_ON = -45678; //handling Daumon Flow

	/**
	 * column
	 */
	public static final String COL_ID = "_id";
	public static final String COL_SEQ = "seq";
	public static final String COL_ATTACH_METADATA = "attach_metadata";
	public static final String COL_ATTACH_TYPE = "attach_type";
	/**
	 * The attach-type string column is named senderPn, which is why setSenderPn writes into
	 * mAttachTypeString.
	 */
	public static final String COL_ATTACH_TYPE_STRING = "senderPn";
	public static final String COL_CONTENT = "content";
	public static final String COL_SEND_FLAG = "send_flag";
	public static final String COL_SEND_AT = "send_at";
	public static final String COL_SEND_RESULT = "send_result";
	public static final String COL_GID = "gpn";
	public static final String COL_ATTACH_LOCALPATH = "attach_localpath";
	public static final String COL_CLIENT_SEQ = "client_seq";
	public static final String COL_FILENAME = "fileName";
	public static final String COL_SENDER_PK_KEY = "senderPkKey";
	public static final String COL_THUMBNAIL = "thumbnail";
	public static final String COL_PSEQ = "pseq";

	/**
	 * 단말 전용 캐시 필드
	 */
	private String mCacheField;

	/**
	 * 클라이언트 시퀀스, 별도로 설명이 없는 한 클라이언트 내부에서만 사용되는 필드임
	 */
	private Long mClientSeq = -1L;
	/**
	 * 서버 시퀀스
	 */
	private Long mSequence;
	/**
	 * 알림 수신 여부 (Y: 수신, N: 수신하지 않음, 기본값 - Y )
	 */
	private String mAllowNoti = "Y";
	/**
	 * 메시지 본문
	 */
	private String mContent;
	/**
	 * 첨부타입별 주 정보
	 */
	private String mAttachMetadata;
	/**
	 * 첨부 타입
	 */
	private Integer mAttachType;
	/**
	 * GroupTalk인 경우 group id, single talk의 경우 상대방 pkKey
	 */
	private String mGid;
	/**
	 * 첨부된 파일의 이름
	 */
	private String mFilename;
	/**
	 * 첨부타입, C/S간 문자열로 교환되는 타입
	 */
	private String mAttachTypeString;
	/**
	 * 전송/수신 여부 의미 (1: 전송한 메시지, 0: 수신한 메시지)
	 */
	private Integer mSendFlag;
	/**
	 * 전송 일시,수신 일시
	 */
	private String mSendAt;

	/**
	 * 메시지 전송 결과 - "-12345" : GroupTalk's message and Sending message, 2: 미확인, 3:확인
	 **/
	private Integer mSendResult;

	/**
	 * 로컬 첨부 파일 경로 (전송시 store 된 Content URI)
	 **/
	private String mAttachLocalUri;

	/**
	 * Activity에서 UI를 변경할 때 사용하는 부가 정보
	 */
	private boolean mNeedNewMessageCount = false;
	/**
	 * Set from the description argument of buildTextMessageForSend. It is neither written to the
	 * parcel nor copied by the copy constructor, so it reads null after either path.
	 */
	private String mExtraField = null;
	/**
	 * Only a request: getShowSendingIndicator also needs the server sequence to still be
	 * SERVER_SEQ_UNKNOWN, so the indicator disappears once a real sequence is set.
	 */
	private boolean mShowSendingIndicator = false;

	/**
	 * 발신자 id
	 */
	private String mSenderPkKey;
	/**
	 * 메시지 포워딩 여부
	 */
	private boolean mForwardingMessage = false;

	/**
	 * 사진 메시지 전송시 원본 파일 사용 여부
	 */
	private boolean mImageOriginFileUse = false;

	/**
	 * 사진 메시지 전송시 회전정보. -1: 회전 없음, 0~360 : 회전 각
	 */
	private int mImageRotate = -1;

	/**
	 * 사진 메시지 전송시 자르기정보. 변경이 없는 경우 x, y = 0, width, height = 0 이다.
	 */
	private Rect mImageCropRange = new Rect(0, 0, 0, 0);

	/**
	 * 파일의 타입정보 관련 아이콘 표시시 사용
	 */
	private int pcFileType = 0;

	/**
	 * pseq, 전송한 메시지는 PSEQ_FOR_SENT_MESSAGE 값을 갖는다.
	 */
	private Long mPseq = PSEQ_INVALID;

	/**
	 * clob seq
	 */
	private long mClbSeq = -1;

	/**
	 * 로컬 첨부 파일 경로
	 */
	public String getAttachLocalPath() {
		// Returns null for a null or empty URI instead of passing it to FileUtils; otherwise the
		// stored content URI is converted to a file-system path.
		return ValidationUtils.isEmpty(getAttachLocalUri()) ? null : FileUtils.convertFileUriToPath(getAttachLocalUri());
	}

	public boolean isExistLocalFile() {
		// The URI check comes first so FileUtils.isExistFile is only reached with a path derived
		// from a non-empty URI.
		return (!ValidationUtils.isEmpty(getAttachLocalUri())) && FileUtils.isExistFile(getAttachLocalPath());
	}

	public String getFilename() {
		return mFilename;
	}

	public void setFilename(String filename) {
		mFilename = filename;
	}

	public Long getSeq() {
		return mSequence;
	}

	public void setSeq(Long sequence) {
		mSequence = sequence;
	}

	public String getAttachMetadata() {
		return mAttachMetadata;
	}

	public void setAttachMetadata(String attachMetadata) {
		mAttachMetadata = attachMetadata;
	}

	public String getMediaKey() {
		// Attach metadata is either a bare media key or a JSON object. Anything not starting with
		// "{" is returned unchanged as the key, and JSON metadata yields its "key" field or null.
		// initForForward relies on this to reduce media metadata to the key alone.
		if (ValidationUtils.isEmpty(mAttachMetadata) || (!mAttachMetadata.startsWith("{"))) {
			return mAttachMetadata;
		}

		return JsonUtil.optString(mAttachMetadata, "key", null);
	}

	public String getMediaDownloadEndAt() {
		// Only JSON metadata can carry an expiry, so bare-key or empty metadata yields null.
		if (ValidationUtils.isEmpty(mAttachMetadata) || (!mAttachMetadata.startsWith("{"))) {
			return null;
		}

		String size = JsonUtil.optString(mAttachMetadata, "fileSize", null);

		// fileSize is a string inside the JSON and is parsed as an int. A missing size or one
		// below 100 yields null, so no download deadline is shown; for example
		// {"fileSize":"50","endAt":"123"} gives null while a fileSize of "500" returns "123".
		if (ValidationUtils.isEmpty(size) || (Integer.parseInt(size) < 100)) {
			return null;
		}

		return JsonUtil.optString(mAttachMetadata, "endAt", null);
	}

	public Integer getAttachType() {
		return mAttachType;
	}

	public String getAttachTypeByString() {
		String attachTypeString = null;
		// Converts the local int code back to its wire string. Locked image, video and audio map
		// to the same strings as their unlocked forms; the widget codes, ATTACH_TYPE_UNKNOWN and
		// any other value fall to the empty default and return null. Switching on the Integer
		// field unboxes it, so mAttachType must be set.
		switch (mAttachType) {
			case ATTACH_TYPE_TEXT:
				attachTypeString = "";
				break;
			case ATTACH_TYPE_VIDEO:
			case ATTACH_TYPE_LOCKED_VIDEO:
				attachTypeString = "mov";
				break;
			case ATTACH_TYPE_AUDIO:
			case ATTACH_TYPE_LOCKED_AUDIO:
				attachTypeString = "aud";
				break;
			case ATTACH_TYPE_LOCATION:
				attachTypeString = "map";
				break;
			case ATTACH_TYPE_SYSTEM:
				attachTypeString = "sys";
				break;
			case ATTACH_TYPE_ITEM:
				attachTypeString = "itm";
				break;
			case ATTACH_TYPE_VCARD:
				attachTypeString = "vcf";
				break;
			case ATTACH_TYPE_INVITE:
				attachTypeString = "inv";
				break;
			case ATTACH_TYPE_CHANNEL_RECOMMEND:
				attachTypeString = "rec";
				break;
			case ATTACH_TYPE_PHISHING:
				attachTypeString = "psh";
				break;
			case ATTACH_TYPE_PHISHING_ABROAD:
				attachTypeString = "ipv";
				break;
			case ATTACH_TYPE_IMAGE:
			case ATTACH_TYPE_LOCKED_IMAGE:
				attachTypeString = "img";
				break;
			case ATTACH_TYPE_PC:
				attachTypeString = "pc";
				break;
			case ATTACH_TYPE_PC_IMAGE:
				attachTypeString = "pci";
				break;
			case ATTACH_TYPE_CALL:
				attachTypeString = "tel";
				break;
			case ATTACH_TYPE_GIFT:
				attachTypeString = "gft";
				break;
			case ATTACH_TYPE_NTC:
				attachTypeString = "ntc";
				break;
			case ATTACH_TYPE_APP_LINK:
				attachTypeString = "aln";
				break;
			case ATTACH_TYPE_CHANNEL:
				attachTypeString = "cmg";
				break;
			case ATTACH_TYPE_CHANNEL_EXT:
				attachTypeString = "cmb";
				break;
			case ATTACH_TYPE_EVENT:
				attachTypeString = "btn";
				break;
			case ATTACH_TYPE_VOTE:
				attachTypeString = "vte";
				break;
			case ATTACH_TYPE_CLOB:
				attachTypeString = "clb";
				break;
			case ATTACH_TYPE_MYSTICKER:
				attachTypeString = "mys";
				break;
			case ATTACH_TYPE_MYSTICKER_PRESENT:
				attachTypeString = "myg";
				break;
			case ATTACH_TYPE_SECRET_MESSAGE:
				attachTypeString = "srt";
				break;
			case ATTACH_TYPE_PLAY_STICKER:
				attachTypeString = "pls";
				break;
			case ATTACH_TYPE_MATCH:
				attachTypeString = "mat";
				break;
			default:
		}
		return attachTypeString;
	}

	public void setAttachType(Integer attachType) {
		mAttachType = attachType;
	}

	public String getContentRawData() {
		return mContent;
	}

	public String getContent() {
		String content = null;
		// Chooses the list or notification text for the message. Plain text and most
		// server-composed types return the raw body, media and sticker types return fixed resource
		// strings, and invite, channel, app-link, PC file and vote types build their text from
		// attach metadata. Every int code declared in this class has a case; any other value
		// leaves the result null.
		switch (mAttachType) {
			case ATTACH_TYPE_UNKNOWN:
			case ATTACH_TYPE_TEXT:
				content = mContent;
				break;
			case ATTACH_TYPE_ITEM:
			case ATTACH_TYPE_PLAY_STICKER:
				content = ATTACH_TYPE_STICKER_CONTENT_TEXT;
				break;
			case ATTACH_TYPE_VIDEO:
			case ATTACH_TYPE_LOCKED_VIDEO:
				content = ATTACH_TYPE_VIDEO_CONTENT_TEXT;
				break;
			case ATTACH_TYPE_AUDIO:
			case ATTACH_TYPE_LOCKED_AUDIO:
				content = ATTACH_TYPE_AUDIO_CONTENT_TEXT;
				break;
			case ATTACH_TYPE_CALL:
			case ATTACH_TYPE_LOCATION:
			case ATTACH_TYPE_SYSTEM:
			case ATTACH_TYPE_WIDGET:
			case ATTACH_TYPE_WIDGET_MPUSER:
			case ATTACH_TYPE_WIDGET_NOT_MPUSER:
			case ATTACH_TYPE_VCARD:
			case ATTACH_TYPE_CHANNEL_EXT:
			case ATTACH_TYPE_PHISHING:
			case ATTACH_TYPE_PHISHING_ABROAD:
			case ATTACH_TYPE_NTC:
			case ATTACH_TYPE_CHANNEL:
			case ATTACH_TYPE_EVENT:
			case ATTACH_TYPE_MATCH:
				content = mContent;
				break;
			case ATTACH_TYPE_APP_LINK:
				content = getAppLinkMessage();
				break;
			case ATTACH_TYPE_INVITE:
				content = getInviteContent();
				break;
			case ATTACH_TYPE_CHANNEL_RECOMMEND:
				content = getChannelContent();
				break;
			case ATTACH_TYPE_PC:
				content = getPcOnlyContentOnList();
				break;
			case ATTACH_TYPE_VOTE:
				content = getVoteTitle();
				break;
			case ATTACH_TYPE_IMAGE:
			case ATTACH_TYPE_LOCKED_IMAGE:
			case ATTACH_TYPE_PC_IMAGE:
				content = ATTACH_TYPE_IMAGE_CONTENT_TEXT;
				break;
			case ATTACH_TYPE_GIFT:
				// A gift shows its own body when it has one; an empty or null body falls back to
				// the fixed gift text.
				content = ValidationUtils.isEmpty(mContent) ? ATTACH_TYPE_GIFT_CONTENT_TEXT : mContent;
				break;
			case ATTACH_TYPE_MYSTICKER:
				content = ATTACH_TYPE_MY_STICKER_CONTENT_TEXT;
				break;
			case ATTACH_TYPE_MYSTICKER_PRESENT:
				content = ATTACH_TYPE_MYSTICKER_PRESENT_CONTENT_TEXT;
				break;
			case ATTACH_TYPE_CLOB:
				// Long-text messages can be very large, so only a prefix is shown, cut by
				// ValidationUtils with 1000 as the limit.
				content = ValidationUtils.getUtf8StringByLength(mContent, 1000);
				break;
			case ATTACH_TYPE_SECRET_MESSAGE:
				content = ATTACH_TYPE_SECRET_CONTENT_TEXT;
				break;
		}
		return content;
	}

	public String getRawContent() {
		return mContent;
	}

	public void setContent(String content) {
		mContent = content;
	}

	public String getContentForTopic() {
		String content = null;
		// Variant of getContent for topic or room previews: a location drops its trailing URL, a
		// vote uses its title, and a vCard shows the fixed vCard text instead of its body. Every
		// other type returns exactly what getContent returns.
		switch (mAttachType) {
			case ATTACH_TYPE_LOCATION:
				content = getMapAddressContentForTopic();
				break;
			case ATTACH_TYPE_VOTE:
				content = getVoteTitle();
				break;
			case ATTACH_TYPE_VCARD:
				content = ATTACH_TYPE_VCARD_CONTENT_TEXT;
				break;
			default:
				content = getContent();
		}
		return content;
	}

	public Integer getSendFlag() {
		return mSendFlag;
	}

	public void setSendFlag(Integer sendFlag) {
		mSendFlag = sendFlag;
	}

	public String getSendAt() {
		return mSendAt;
	}

	public void setSendAt(String sendAt) {
		mSendAt = sendAt;
	}

	public Integer getSendResult() {
		return mSendResult;
	}

	public void setSendResult(Integer sendResult) {
		mSendResult = sendResult;
	}

	public String getGid() {
		return mGid;
	}

	public void setGid(String gid) {
		mGid = gid;
	}

	public String getAttachTypeString() {
		return mAttachTypeString;
	}

	public void setAttachTypeString(String value) {
		mAttachTypeString = value;
	}

	public String getAttachLocalUri() {
		return mAttachLocalUri;
	}

	public void setAttachLocalUri(String attachLocalPath) {
		mAttachLocalUri = attachLocalPath;
	}

	/**
	 * Old tables keep the same attach_localpath value that setAttachLocalUri holds.
	 */
	public void setAttachLocalPath(String attachLocalPath) {
		mAttachLocalUri = attachLocalPath;
	}

	/**
	 * The senderPn column is carried in attachTypeString, as in AirMessageDao.
	 */
	public void setSenderPn(String senderPn) {
		mAttachTypeString = senderPn;
	}

	public Long getClientSeq() {
		return mClientSeq;
	}

	public void setClientSeq(Long sequence) {
		mClientSeq = sequence;
	}

	public String getAllowNoti() {
		return mAllowNoti;
	}

	public void setAllowNoti(String allowNoti) {
		mAllowNoti = allowNoti;
	}

	public String getCacheField() {
		return mCacheField;
	}

	public void setCacheField(String extra) {
		mCacheField = extra;
	}

	public String getMediaDownloadKey() {
		// Concatenates send time and server sequence as strings, e.g. sendAt "1700" with sequence
		// 42 gives "170042". A null field appears as the text "null" because of string
		// concatenation.
		return mSendAt + mSequence;
	}

	public String getMediaUploadKey() {
		// Keyed by client sequence because an upload starts before the server assigns a sequence;
		// client sequence 7 gives "UPLOADKEY:7".
		return "UPLOADKEY:" + mClientSeq;
	}

	public boolean getNeedNewMessageCount() {
		return mNeedNewMessageCount;
	}

	public void setNeedNewMessageCount(boolean need) {
		mNeedNewMessageCount = need;
	}

	public String getSenderPkKey() {
		return mSenderPkKey;
	}

	public void setSenderPkKey(String senderPkKey) {
		mSenderPkKey = senderPkKey;
	}

	public boolean isSentMessage() {
		// Compares the Integer flag after unboxing, so the send flag must be set before this or
		// isReceivedMessage is called.
		return mSendFlag == SEND_FLAG_SENT;
	}

	public boolean isReceivedMessage() {
		return mSendFlag == SEND_FLAG_RECEIVED;
	}

	public boolean isSingleMessage() {
		return !isGroupMessage();
	}

	public boolean isGroupMessage() {
		// Group ids carry a leading "G"; getCurrentGpkKey adds the same prefix before sorting, so
		// its result is also classed as a group id here.
		return mGid.startsWith("G");
	}

	public boolean isCallMessage() {
		return mAttachType == ATTACH_TYPE_CALL;
	}

	public boolean isSystemMessage() {
		return mAttachType == ATTACH_TYPE_SYSTEM;
	}

	public boolean isInviteSystemMessage() {
		// Plain substring test on the display content, so any system message whose body contains
		// "inviteGroup" anywhere counts as an invite; isExitSystemMessage does the same for
		// "exitGroup".
		return isSystemMessage() && ValidationUtils.isContains(getContent(), "inviteGroup");
	}

	public boolean isExitSystemMessage() {
		return isSystemMessage() && ValidationUtils.isContains(getContent(), "exitGroup");
	}

	public void setExtraField(String extra) {
		mExtraField = extra;
	}

	public String getExtraField() {
		return mExtraField;
	}

	public void setShowSendingIndicator(boolean showSendingIndicator) {
		mShowSendingIndicator = showSendingIndicator;
	}

	public boolean getShowSendingIndicator() {
		// Numeric comparison after unboxing mSequence; true only while the flag is set and the
		// server has not yet assigned a sequence.
		return (mShowSendingIndicator && (mSequence == SERVER_SEQ_UNKNOWN));
	}

	public String getCurrentGpkKey() {
		String result = null;
		if (isSystemMessage()) {
			try {
				// System message bodies are JSON with a "data" object. The gPkKey there is
				// prefixed with "G" and normalized by SortUtil.GpkKeySort so equal member sets
				// give the same key. A JSON error, an empty key or a non-system message yields
				// null.
				JSONObject rootJson = JsonUtil.getJSONObject(getContent(), "data");
				String unsortedGpkKey = JsonUtil.getString(rootJson, "gPkKey");
				if (!ValidationUtils.isEmpty(unsortedGpkKey)) {
					result = SortUtil.GpkKeySort("G" + unsortedGpkKey);
				}
			} catch (JSONException e) {
			}
		}
		return result;
	}

	public String[] getJoinPkKeyList() {
		String rawContent = getRawJoinPkKeyList();
		if (rawContent != null) {
			// The raw joinPkKey value is a comma-separated list, e.g. "a,b,c" gives three entries;
			// null is returned when there is no list.
			return rawContent.split(",");
		}
		return null;
	}

	public String getInvitedPkKey() {
		String result = null;
		if (isSystemMessage()) {
			try {
				JSONObject rootJson = JsonUtil.getJSONObject(getContent(), "data");
				result = JsonUtil.getString(rootJson, "invitePkKey");
			} catch (JSONException e) {
			}
		}
		return result;
	}

	public String getRawJoinPkKeyList() {
		String result = null;
		if (isSystemMessage()) {
			try {
				JSONObject rootJson = JsonUtil.getJSONObject(getContent(), "data");
				result = JsonUtil.getString(rootJson, "joinPkKey");
			} catch (JSONException e) {
			}
		}
		return result;
	}

	public String[] getExitedPkKeyList() {
		String[] result = null;
		if (isSystemMessage()) {
			try {
				JSONObject rootJson = JsonUtil.getJSONObject(getContent(), "data");
				// Same layout as joinPkKey: the comma-separated exitPkKey string is split into an
				// array. A JSONException leaves the result null.
				result = JsonUtil.getString(rootJson, "exitPkKey").split(",");
			} catch (JSONException e) {
			}
		}
		return result;
	}

	public String getRawExitedPkKeyList() {
		String result = null;
		if (isSystemMessage()) {
			try {
				JSONObject rootJson = JsonUtil.getJSONObject(getContent(), "data");
				result = JsonUtil.getString(rootJson, "exitPkKey");
			} catch (JSONException e) {
			}
		}
		return result;
	}

	public String getMapAddressContentForTopic() {
		String result = getContent();
		int urlStartPos = result.lastIndexOf("http");
		// Location content ends with a URL; everything before the last "http" is kept as the topic
		// text, including any label before it.
		return result.substring(0, urlStartPos);
	}

	public String getMapAddressContent() {
		String result = getContent();
		int contentStartPos = result.indexOf("]");
		result = result.substring(contentStartPos + 2, result.length());
		int urlStartPos = result.lastIndexOf("http");
		return result.substring(0, urlStartPos);
	}

	public String getMapAddressUrl() {
		String result = getContent();
		// The URL is taken as everything from the last "http" to the end, which is why
		// getMapAddressContent cuts at the same position.
		int urlStartPos = result.lastIndexOf("http");
		return result.substring(urlStartPos, result.length());
	}

	public String getVoteTitle() {
		// Starts from the localized prefix and appends the metadata "title" after a space when
		// both the metadata and the title are non-empty, otherwise the prefix stands alone.
		String title = AirApplication.getInstance().getString(R.string.vote_title_prefix);
		if (!ValidationUtils.isEmpty(mAttachMetadata)) {
			String voteTitle = JsonUtil.optString(mAttachMetadata, "title", "");
			if (!ValidationUtils.isEmpty(voteTitle)) {
				title = String.format("%s %s", title, voteTitle);
			}
		}
		return title;
	}

	public String getVoteLinkButtonUrl() {
		return ValidationUtils.isEmpty(mAttachMetadata) ? null : JsonUtil.optString(mAttachMetadata, "url", null);
	}

	public String getPcOnlyContentOnList() {
		// Builds "(" + localized filename prefix + ")" + filename; a null filename is appended as
		// the text "null".
		return "(" + AirApplication.getInstance().getResources().getString(R.string.message_prefix_filename) + ")" + mFilename;
	}

	public String getPcOnlyContentWithDeviceRunnable() {
		// Only received files show a download deadline. endAt is in seconds and is multiplied by
		// 1000 for the formatter; domestic locales get month and day only, others also get the
		// time. Any exception in parsing or formatting returns the bare filename.
		if (!isSentMessage()) {
			String endAtString = getMediaDownloadEndAt();
			if (!ValidationUtils.isEmpty(endAtString)) {
				try {
					long endAt = Long.parseLong(endAtString) * 1000;
					String date;
					if (AirLocaleManager.getInstance().isDomesticFunctionEnabled()) {
						date = DateTimeUtils.convertFormattedTimeFromSystemTime("MM.dd", endAt);
					} else {
						date = DateTimeUtils.convertFormattedTimeFromSystemTime("MM.dd hh:mm", endAt);
					}
					return mFilename + "\n" + AirApplication.getInstance().getResources().getString(R.string.download_enable_by_date, date);
				} catch (Exception e) {
				}
			}
		}
		return mFilename;
	}

	public int getPcFileType() {
		// Zero means not yet computed, so the first call caches its result in pcFileType. Later
		// changes to the filename or attach type are not reflected until the cache is reset, which
		// only the constructors do.
		if (pcFileType != 0) {
			return pcFileType;
		}

		// Without a filename the type is inferred from the attach type: plain video becomes 3GP
		// and plain audio M4A. Locked video and audio do not match these checks and come out as
		// unknown.
		if (ValidationUtils.isEmpty(mFilename)) {
			if (this.getAttachType() == ATTACH_TYPE_VIDEO) {
				return this.pcFileType = PC_FILE_TYPE_VIDEO_3GP;
			}
			if (this.getAttachType() == ATTACH_TYPE_AUDIO) {
				return this.pcFileType = PC_FILE_TYPE_AUDIO_M4A;
			}
			return this.pcFileType = PC_FILE_TYPE_UNKNOWN;
		}

		// Suffix tests run on the lower-cased name, so "Report.PDF" matches "pdf". The tests do
		// not look for a dot, so any name ending in the letters counts. "doc" is tested before
		// "docx", which is safe because a name ending in "docx" does not end in "doc".
		String filename = mFilename.toLowerCase();

		if (filename.endsWith("hwp")) {
			this.pcFileType = PC_FILE_TYPE_OFFICE_HWP;
		} else if (filename.endsWith("pdf")) {
			this.pcFileType = PC_FILE_TYPE_OFFICE_PDF;
		} else if (filename.endsWith("doc")) {
			this.pcFileType = PC_FILE_TYPE_OFFICE_DOC;
		} else if (filename.endsWith("ppt")) {
			this.pcFileType = PC_FILE_TYPE_OFFICE_PPT;
		} else if (filename.endsWith("xls")) {
			this.pcFileType = PC_FILE_TYPE_OFFICE_XLS;
		} else if (filename.endsWith("docx")) {
			this.pcFileType = PC_FILE_TYPE_OFFICE_DOCX;
		} else if (filename.endsWith("pptx")) {
			this.pcFileType = PC_FILE_TYPE_OFFICE_PPTX;
		} else if (filename.endsWith("xlsx")) {
			this.pcFileType = PC_FILE_TYPE_OFFICE_XLSX;
		} else if (filename.endsWith("mp3")) {
			this.pcFileType = PC_FILE_TYPE_AUDIO_MP3;
		} else if (filename.endsWith("wav")) {
			this.pcFileType = PC_FILE_TYPE_AUDIO_WAV;
		} else if (filename.endsWith("m4a")) {
			this.pcFileType = PC_FILE_TYPE_AUDIO_M4A;
		} else if (filename.endsWith("avi")) {
			this.pcFileType = PC_FILE_TYPE_VIDEO_AVI;
		} else if (filename.endsWith("mp4")) {
			this.pcFileType = PC_FILE_TYPE_VIDEO_MP4;
		} else if (filename.endsWith("mov")) {
			this.pcFileType = PC_FILE_TYPE_VIDEO_MOV;
		} else if (filename.endsWith("3gp")) {
			this.pcFileType = PC_FILE_TYPE_VIDEO_3GP;
		} else if (filename.endsWith("flv")) {
			this.pcFileType = PC_FILE_TYPE_VIDEO_FLV;
		} else {
			this.pcFileType = PC_FILE_TYPE_UNKNOWN;
		}
		return pcFileType;
	}

	public int getPcFileCategory() {
		int fileType = getPcFileType();
		// Keeps only the top byte of the type, so every office format yields 0x02000000, audio
		// 0x04000000, video 0x08000000 and unknown 0x01000000.
		return fileType & PC_FILE_TYPE_MASK;
	}

	public String getPcFileExtension() {
		// Reverse of the suffix table in getPcFileType; PC_FILE_TYPE_UNKNOWN falls to the default
		// and returns null. getPcFileMimeType below follows the same table and also returns null
		// for unknown files.
		switch (getPcFileType()) {
			case PC_FILE_TYPE_OFFICE_HWP:
				return "hwp";
			case PC_FILE_TYPE_OFFICE_PDF:
				return "pdf";
			case PC_FILE_TYPE_OFFICE_DOC:
				return "doc";
			case PC_FILE_TYPE_OFFICE_PPT:
				return "ppt";
			case PC_FILE_TYPE_OFFICE_XLS:
				return "xls";
			case PC_FILE_TYPE_OFFICE_DOCX:
				return "docx";
			case PC_FILE_TYPE_OFFICE_PPTX:
				return "pptx";
			case PC_FILE_TYPE_OFFICE_XLSX:
				return "xlsx";
			case PC_FILE_TYPE_AUDIO_MP3:
				return "mp3";
			case PC_FILE_TYPE_AUDIO_WAV:
				return "wav";
			case PC_FILE_TYPE_AUDIO_M4A:
				return "m4a";
			case PC_FILE_TYPE_VIDEO_AVI:
				return "avi";
			case PC_FILE_TYPE_VIDEO_MP4:
				return "mp4";
			case PC_FILE_TYPE_VIDEO_MOV:
				return "mov";
			case PC_FILE_TYPE_VIDEO_3GP:
				return "3gp";
			case PC_FILE_TYPE_VIDEO_FLV:
				return "flv";
			default:
				return null;
		}
	}

	public String getPcFileMimeType() {
		switch (getPcFileType()) {
			case PC_FILE_TYPE_OFFICE_HWP:
				return "application/x-hwp";
			case PC_FILE_TYPE_OFFICE_PDF:
				return "application/pdf";
			case PC_FILE_TYPE_OFFICE_DOC:
				return "application/msword";
			case PC_FILE_TYPE_OFFICE_PPT:
				return "application/vnd.ms-powerpoint";
			case PC_FILE_TYPE_OFFICE_XLS:
				return "application/vnd.ms-excel";
			case PC_FILE_TYPE_OFFICE_DOCX:
				return "application/vnd.openxmlformats-officedocument.wordprocessingml.document";
			case PC_FILE_TYPE_OFFICE_PPTX:
				return "application/vnd.openxmlformats-officedocument.presentationml.presentation";
			case PC_FILE_TYPE_OFFICE_XLSX:
				return "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet";
			case PC_FILE_TYPE_AUDIO_MP3:
				return "audio/mpeg";
			case PC_FILE_TYPE_AUDIO_WAV:
				return "audio/wav";
			case PC_FILE_TYPE_AUDIO_M4A:
				return "audio/mp4";
			case PC_FILE_TYPE_VIDEO_AVI:
				return "video/avi";
			case PC_FILE_TYPE_VIDEO_MP4:
				return "video/mp4";
			case PC_FILE_TYPE_VIDEO_MOV:
				return "video/quicktime";
			case PC_FILE_TYPE_VIDEO_3GP:
				return "video/3gpp";
			case PC_FILE_TYPE_VIDEO_FLV:
				return "video/x-flv";
			default:
				return null;
		}
	}

	public String getInviteContent() {
		String content;
		// A present "pn" in the metadata selects the fixed already-exists text; otherwise the
		// friend-request text is formatted with the inviting user's name, which getInviteUserName
		// supplies with a fallback.
		if (!ValidationUtils.isEmpty(getInviteUserPn())) {
			content = AirApplication.getInstance().getResources().getString(R.string.message_invite_already_exist);
		} else {
			content = AirApplication.getInstance().getResources().getString(R.string.friend_request_content_format, getInviteUserName());
		}
		return content;
	}

	public String getInviteDaumId() {
		String id = JsonUtil.optString(mAttachMetadata, "daumid", null);
		// Bare ids are completed with the fixed mail domain; ids that already contain "@", and
		// empty or null ids, are returned unchanged.
		if ((!ValidationUtils.isEmpty(id)) && (!ValidationUtils.isContains(id, "@"))) {
			return id + "@daum.net";
		}
		return id;
	}

	public String getInviteUserPkKey() {
		return JsonUtil.optString(mAttachMetadata, "pkKey", null);
	}

	public String getInviteUserName() {
		String name;
		try {
			// Unlike the optString readers, this read can throw; any exception, such as a missing
			// "name" key, yields the localized unknown-user text.
			name = JsonUtil.getString(mAttachMetadata, "name");
		} catch (Exception e) {
			name = AirApplication.getInstance().getResources().getString(R.string.unknown_user);
		}
		return name;
	}

	public String getInviteUserPn() {
		return JsonUtil.optString(mAttachMetadata, "pn", null);
	}

	public String getInviteMessage() {
		return JsonUtil.optString(mAttachMetadata, "msg", null);
	}

	public String getAppLinkMessage() {
		return JsonUtil.optString(mAttachMetadata, "content", null);
	}

	public String getAppLinkScheme() {
		return JsonUtil.optString(mAttachMetadata, "aScheme",  null);
	}

	public String getAppLinkPackage() {
		return JsonUtil.optString(mAttachMetadata, "aPName", null);
	}

	public String getAppLinkDownloadUrl() {
		return JsonUtil.optString(mAttachMetadata, "dnUrl", null);
	}

	public String getAppLinkAcceptUrl() {
		return JsonUtil.optString(mAttachMetadata, "acceptUrl", null);
	}

	public boolean getForwardingMessage() {
		return mForwardingMessage;
	}

	public void setForwardingMessage(boolean isForwardingMessage) {
		mForwardingMessage = isForwardingMessage;
	}

	public boolean isReadMessage() {
		return mSendResult == SEND_RESULT_HAS_BEEN_READ;
	}

	public boolean isUnreadMessage() {
		return mSendResult == SEND_RESULT_NOT_YET_READ;
	}

	public boolean isServerMediaDeletedMessage() {
		// mSendAt is parsed as a long and compared with a cutoff from DateTimeUtils; messages sent
		// before the cutoff count as having their server media removed. The text-message check
		// below works the same way with its own cutoff.
		long baseTime = DateTimeUtils.getServerMediaFileDeleteBaseTime();
		long msgTime = Long.parseLong(mSendAt);
		return (msgTime < baseTime);
	}

	public boolean isServerDeletedTextMessage() {
		long baseTime = DateTimeUtils.getServerTextMessageDeleteBaseTime();
		long msgTime = Long.parseLong(mSendAt);
		return (msgTime < baseTime);
	}

	public boolean isMediaMessage() {
		// Types whose payload is a file: plain and locked image, video and audio, vCard, and both
		// PC types. initForForward uses this to reduce the metadata to the media key.
		switch (mAttachType) {
			case ATTACH_TYPE_IMAGE:
			case ATTACH_TYPE_VIDEO:
			case ATTACH_TYPE_AUDIO:
			case ATTACH_TYPE_VCARD:
			case ATTACH_TYPE_PC:
			case ATTACH_TYPE_PC_IMAGE:
			case ATTACH_TYPE_LOCKED_IMAGE:
			case ATTACH_TYPE_LOCKED_VIDEO:
			case ATTACH_TYPE_LOCKED_AUDIO:
				return true;
			default:
				return false;
		}
	}

	/**
	 * 전송한 메시지는 sentMsg, 수신한 메시지는 msg 값을 사용한다.
	 *
	 * @return 채널에서 지정한 컨텐츠
	 */
	public String getChannelContent() {
		String message;

		try {
			// Sent and received copies of a channel message read different metadata keys. A
			// missing key or unreadable metadata makes getString throw, and the fixed
			// channel-invite text is returned instead.
			if (mSendFlag == SEND_FLAG_SENT) {
				message = JsonUtil.getString(mAttachMetadata, "sentMsg");
			} else {
				message = JsonUtil.getString(mAttachMetadata, "msg");
			}
		} catch (Exception e) {
			message = ATTACH_TYPE_CHANNEL_INVITE_CONTENT_TEXT;
		}
		return message;
	}

	public String getAttachUrl() {
		return JsonUtil.optString(mAttachMetadata, "url", null);
	}

	public String getChannelHomeUrl() {
		return getAttachUrl();
	}

	public void setImageOriginFileUse(boolean isOriginFileUse) {
		mImageOriginFileUse = isOriginFileUse;
	}

	public boolean getImageOriginFileUse() {
		return mImageOriginFileUse;
	}

	public void setImageRotate(int rotate) {
		mImageRotate = rotate;
	}

	public int getImageRotate() {
		return mImageRotate;
	}

	public void setImageCropRange(Rect cropRange) {
		mImageCropRange = cropRange;
	}

	public Rect getImageCropRange() {
		return mImageCropRange;
	}

	public boolean needImageTransform() {
		// -1 means no rotation, so a rotation of 0 still counts as a transform; a crop is present
		// when its width is above 0, since an unchanged crop is the empty Rect.
		return (mImageRotate != -1) || (mImageCropRange.width() > 0);
	}

	public Long getPseq() {
		return mPseq;
	}

	public void setPseq(Long pseq) {
		mPseq = pseq;
	}

	public long getClobSeq() {
		return mClbSeq;
	}

	public void setClobSeq(long seq) {
		mClbSeq = seq;
	}

	public static AirMessage buildTextMessageForBroadcast(String senderPkKey, String contents, long clientSequence) {
		// Broadcast messages have no talk, so gid is null and no description is attached.
		return buildTextMessageForSend(senderPkKey, null, contents, clientSequence, null);
	}

	public static AirMessage buildTextMessageForSend(String senderPkKey, String gid, String contents, long clientSequence) {
		return buildTextMessageForSend(senderPkKey, gid, contents, clientSequence, null);
	}

	public static AirMessage buildTextMessageForSend(String senderPkKey, String gid, String contents, long clientSequence, String description) {
		// Common shape of every build method: the server sequence is SERVER_SEQ_UNKNOWN until the
		// send is acknowledged, the send flag is SENT, pseq is PSEQ_FOR_SENT_MESSAGE, the time is
		// now, and the client sequence lets equals match the pending message later.
		AirMessage result = new AirMessage();
		result.setSeq(SERVER_SEQ_UNKNOWN);
		result.setAttachMetadata("");

		// 4000 바이트를 넘는 긴 텍스트는 clob 메시지로 전송
		if (ValidationUtils.getUtf8StringLength(contents) > 4000) {
			result.setAttachType(ATTACH_TYPE_CLOB);
		} else {
			result.setAttachType(ATTACH_TYPE_TEXT);
		}

		result.setContent(contents);
		result.setSendFlag(SEND_FLAG_SENT);
		result.setPseq(PSEQ_FOR_SENT_MESSAGE);
		result.setSendAt(DateTimeUtils.getCurrentTime());
		// Group talks cannot track a single read state, so they get SEND_RESULT_UNKNOWN;
		// one-to-one talks start as not yet read.
		result.setSendResult(ValidationUtils.isGroupTalk(gid) ? SEND_RESULT_UNKNOWN : SEND_RESULT_NOT_YET_READ);
		result.setGid(gid);
		result.setAttachLocalUri(null);
		result.setClientSeq(clientSequence);
		result.setFilename(null);
		result.setSenderPkKey(senderPkKey);
		result.setExtraField(description);

		return result;
	}

	public static AirMessage buildEventMessageForSend(String senderPkKey, String gid, String message, String attach, long clientSequence) {
		AirMessage result = new AirMessage();
		result.setSeq(SERVER_SEQ_UNKNOWN);
		// The caller's attach string is stored as metadata and the message text as content;
		// getContent returns this content directly for event messages.
		result.setAttachMetadata(attach);
		result.setAttachType(ATTACH_TYPE_EVENT);
		result.setContent(message);
		result.setSendFlag(SEND_FLAG_SENT);
		result.setPseq(PSEQ_FOR_SENT_MESSAGE);
		result.setSendAt(DateTimeUtils.getCurrentTime());
		result.setSendResult(ValidationUtils.isGroupTalk(gid) ? SEND_RESULT_UNKNOWN : SEND_RESULT_NOT_YET_READ);
		result.setGid(gid);
		result.setAttachLocalUri(null);
		result.setClientSeq(clientSequence);
		result.setFilename(null);
		result.setSenderPkKey(senderPkKey);

		return result;
	}

	public static AirMessage buildLocationMessageForSend(String senderPkKey, String gid, String address, double x, double y, long clientSequence) {
		AirMessage result = new AirMessage();
		result.setSeq(SERVER_SEQ_UNKNOWN);
		// Location messages store the wire type string "map" as their metadata rather than JSON.
		result.setAttachMetadata(ATTACH_TYPE_LOCATION_BY_STRING);
		result.setAttachType(ATTACH_TYPE_LOCATION);
		// The localized format receives address, x and y in that order. The map accessors later
		// split this content at its last "http".
		result.setContent(String.format(AirApplication.getInstance().getResources().getString(R.string.message_content_location_format), address, x, y));
		result.setSendFlag(SEND_FLAG_SENT);
		result.setPseq(PSEQ_FOR_SENT_MESSAGE);
		result.setSendAt(DateTimeUtils.getCurrentTime());
		result.setSendResult(ValidationUtils.isGroupTalk(gid) ? SEND_RESULT_UNKNOWN : SEND_RESULT_NOT_YET_READ);
		result.setGid(gid);
		result.setAttachLocalUri(null);
		result.setClientSeq(clientSequence);
		result.setFilename(null);
		result.setSenderPkKey(senderPkKey);

		return result;
	}

	public static AirMessage buildStickerMessageForSend(String senderPkKey, String gid, String content, String attachMetaData,long clientSequence,
														boolean isPlaySticker) {
		AirMessage result = new AirMessage();
		result.setSeq(SERVER_SEQ_UNKNOWN);
		result.setAttachMetadata(attachMetaData);
		// Play stickers and ordinary stickers share the same metadata and content; only the attach
		// type differs, and both show the same sticker text in getContent.
		result.setAttachType(isPlaySticker ? ATTACH_TYPE_PLAY_STICKER : ATTACH_TYPE_ITEM);
		result.setContent(content);
		result.setSendFlag(SEND_FLAG_SENT);
		result.setPseq(PSEQ_FOR_SENT_MESSAGE);
		result.setSendAt(DateTimeUtils.getCurrentTime());
		result.setSendResult(ValidationUtils.isGroupTalk(gid) ? SEND_RESULT_UNKNOWN : SEND_RESULT_NOT_YET_READ);
		result.setGid(gid);
		result.setAttachLocalUri(null);
		result.setClientSeq(clientSequence);
		result.setFilename(null);
		result.setSenderPkKey(senderPkKey);

		return result;
	}

	public static AirMessage buildMyStickerMessageForSend(String senderPkKey, String gid, String content, String attachMetaData, long clientSequence) {
		AirMessage result = new AirMessage();
		result.setSeq(SERVER_SEQ_UNKNOWN);
		result.setAttachMetadata(attachMetaData);
		result.setAttachType(ATTACH_TYPE_MYSTICKER);
		result.setContent(content);
		result.setSendFlag(SEND_FLAG_SENT);
		result.setPseq(PSEQ_FOR_SENT_MESSAGE);
		result.setSendAt(DateTimeUtils.getCurrentTime());
		result.setSendResult(ValidationUtils.isGroupTalk(gid) ? SEND_RESULT_UNKNOWN : SEND_RESULT_NOT_YET_READ);
		result.setGid(gid);
		result.setAttachLocalUri(null);
		result.setClientSeq(clientSequence);
		result.setFilename(null);
		result.setSenderPkKey(senderPkKey);

		return result;
	}

	public static AirMessage buildVcardMessageForSend(String senderPkKey, String gid, String localFileUri, String content, long clientSequence) {
		AirMessage result = new AirMessage();
		result.setSeq(SERVER_SEQ_UNKNOWN);
		// A vCard is sent from its local file URI with no metadata; its content is the caller's
		// text.
		result.setAttachMetadata(null);
		result.setAttachType(ATTACH_TYPE_VCARD);
		result.setContent(content);
		result.setSendFlag(SEND_FLAG_SENT);
		result.setPseq(PSEQ_FOR_SENT_MESSAGE);
		result.setSendAt(DateTimeUtils.getCurrentTime());
		result.setSendResult(ValidationUtils.isGroupTalk(gid) ? SEND_RESULT_UNKNOWN : SEND_RESULT_NOT_YET_READ);
		result.setGid(gid);
		result.setAttachLocalUri(localFileUri);
		result.setClientSeq(clientSequence);
		result.setFilename(null);
		result.setSenderPkKey(senderPkKey);

		return result;
	}

	public static AirMessage buildMediaMessageForSend(String senderPkKey, String gid, String localFileUri, int mediaType, long clientSequence) {
		return buildMediaMessageForSend(senderPkKey, gid, localFileUri, mediaType, clientSequence, null);
	}

	public static AirMessage buildMediaMessageForSend(String senderPkKey, String gid, String localFileUri, int mediaType, long clientSequence, String fileName) {
		AirMessage result = new AirMessage();
		result.setSeq(SERVER_SEQ_UNKNOWN);
		result.setAttachMetadata(null);
		// mediaType is stored unchanged as the attach type, so the caller passes one of the
		// ATTACH_TYPE_* codes such as ATTACH_TYPE_IMAGE. The body is empty because getContent
		// replaces it with fixed media text.
		result.setAttachType(mediaType);
		result.setContent("");
		result.setSendFlag(SEND_FLAG_SENT);
		result.setPseq(PSEQ_FOR_SENT_MESSAGE);
		result.setSendAt(DateTimeUtils.getCurrentTime());
		result.setSendResult(ValidationUtils.isGroupTalk(gid) ? SEND_RESULT_UNKNOWN : SEND_RESULT_NOT_YET_READ);
		result.setGid(gid);
		result.setAttachLocalUri(localFileUri);
		result.setClientSeq(clientSequence);
		result.setFilename(fileName);
		result.setSenderPkKey(senderPkKey);

		return result;
	}

	public static AirMessage buildSecretMessageForSend(String senderPkKey, String gid, String localFileUri, String attachMetaData, long clientSequence, String fileName) {
		AirMessage result = new AirMessage();
		result.setSeq(SERVER_SEQ_UNKNOWN);
		result.setAttachMetadata(attachMetaData);
		result.setAttachType(ATTACH_TYPE_SECRET_MESSAGE);
		// The stored body is the localized sent-secret text, while getContent always shows
		// ATTACH_TYPE_SECRET_CONTENT_TEXT for this type.
		result.setContent(AirApplication.getInstance().getResources().getString(R.string.secret_message_sent));
		result.setSendFlag(SEND_FLAG_SENT);
		result.setPseq(PSEQ_FOR_SENT_MESSAGE);
		result.setSendAt(DateTimeUtils.getCurrentTime());
		result.setSendResult(ValidationUtils.isGroupTalk(gid) ? SEND_RESULT_UNKNOWN : SEND_RESULT_NOT_YET_READ);
		result.setGid(gid);
		result.setAttachLocalUri(localFileUri);
		result.setClientSeq(clientSequence);
		result.setFilename(fileName);
		result.setSenderPkKey(senderPkKey);

		return result;
	}

	public static AirMessage initForForward(AirMessage message, String senderPkKey, String gid, long clientSequence, boolean usingForwardParam) {
		// Changes and returns the given object itself, not a copy. For long text, the original
		// server sequence is saved in the clob sequence first, because the next step overwrites
		// the server sequence with SERVER_SEQ_UNKNOWN.
		if (message.getAttachType() == ATTACH_TYPE_CLOB) {
			message.setClobSeq(message.getSeq());
		}

		message.setSeq(SERVER_SEQ_UNKNOWN);
		message.setSendFlag(SEND_FLAG_SENT);
		message.setPseq(PSEQ_FOR_SENT_MESSAGE);
		message.setSendAt(DateTimeUtils.getCurrentTime());
		message.setSendResult(ValidationUtils.isGroupTalk(gid) ? SEND_RESULT_UNKNOWN : SEND_RESULT_NOT_YET_READ);
		message.setGid(gid);
		message.setClientSeq(clientSequence);
		message.setSenderPkKey(senderPkKey);
		message.setForwardingMessage(usingForwardParam);
		// Content, attach type, filename and local URI are kept from the source message. Media
		// metadata is cut down to the media key, e.g. {"key":"k1","fileSize":"500"} becomes "k1",
		// and a bare-key metadata string stays as it is.
		if (message.isMediaMessage()) {
			message.setAttachMetadata(message.getMediaKey());
		}

		return message;
	}

	public static int parseAttachType(String attachTypeString, String gid, boolean isMpUser) {
		// Starts as ATTACH_TYPE_UNKNOWN, so a string with no branch here, such as
		// ATTACH_TYPE_DOCUMENT_BY_STRING, returns -1. A null or empty string means plain text.
		int attachTypeByInt = ATTACH_TYPE_UNKNOWN;

		if (ValidationUtils.isEmpty(attachTypeString)) {
			attachTypeByInt = ATTACH_TYPE_TEXT;
		} else if (attachTypeString.equals(ATTACH_TYPE_IMAGE_BY_STRING)) {
			attachTypeByInt = ATTACH_TYPE_IMAGE;
		} else if (attachTypeString.equals(ATTACH_TYPE_VIDEO_BY_STRING)) {
			attachTypeByInt = ATTACH_TYPE_VIDEO;
		} else if (attachTypeString.equals(ATTACH_TYPE_AUDIO_BY_STRING)) {
			attachTypeByInt = ATTACH_TYPE_AUDIO;
		} else if (attachTypeString.equals(ATTACH_TYPE_CALL_BY_STRING)) {
			attachTypeByInt = ATTACH_TYPE_CALL;
		} else if (attachTypeString.equals(ATTACH_TYPE_LOCATION_BY_STRING)) {
			attachTypeByInt = ATTACH_TYPE_LOCATION;
		} else if (attachTypeString.equals(ATTACH_TYPE_PC_BY_STRING)) {
			attachTypeByInt = ATTACH_TYPE_PC;
		} else if (attachTypeString.equals(ATTACH_TYPE_PC_IMAGE_BY_STRING)) {
			attachTypeByInt = ATTACH_TYPE_PC_IMAGE;
		} else if (attachTypeString.equals(ATTACH_TYPE_SYSTEM_BY_STRING)) {
			attachTypeByInt = ATTACH_TYPE_SYSTEM;
		} else if (attachTypeString.equals(ATTACH_TYPE_CHANNEL_RECOMMEND_BY_STRING)) {
			attachTypeByInt = ATTACH_TYPE_CHANNEL_RECOMMEND;
		} else if (attachTypeString.equals(ATTACH_TYPE_VCARD_BY_STRING)) {
			attachTypeByInt = ATTACH_TYPE_VCARD;
		} else if (attachTypeString.equals(ATTACH_TYPE_INVITE_BY_STRING)) {
			attachTypeByInt = ATTACH_TYPE_INVITE;
		} else if (attachTypeString.equals(ATTACH_TYPE_ITEM_BY_STRING)) {
			attachTypeByInt = ATTACH_TYPE_ITEM;
		} else if (attachTypeString.equals(ATTACH_TYPE_PHISING_BY_STRING)) {
			attachTypeByInt = ATTACH_TYPE_PHISHING;
		} else if (attachTypeString.equals(ATTACH_TYPE_PHISHING_ABROAD_BY_STRING)) {
			attachTypeByInt = ATTACH_TYPE_PHISHING_ABROAD;
		} else if (attachTypeString.equals(ATTACH_TYPE_GIFT_STRING)) {
			attachTypeByInt = ATTACH_TYPE_GIFT;
		} else if (attachTypeString.equals(ATTACH_TYPE_NTC_STRING)) {
			attachTypeByInt = ATTACH_TYPE_NTC;
		} else if (attachTypeString.equals(ATTACH_TYPE_APP_LINK_STRING)) {
			attachTypeByInt = ATTACH_TYPE_APP_LINK;
		} else if (attachTypeString.equals(ATTACH_TYPE_CHANNEL_STRING)) {
			attachTypeByInt = ATTACH_TYPE_CHANNEL;
		} else if (attachTypeString.equals(ATTACH_TYPE_CHANNEL_EXT_STRING)) {
			attachTypeByInt = ATTACH_TYPE_CHANNEL_EXT;
		} else if (attachTypeString.equals(ATTACH_TYPE_EVENT_STRING)) {
			attachTypeByInt = ATTACH_TYPE_EVENT;
		} else if (attachTypeString.equals(ATTACH_TYPE_VOTE_STRING)) {
			attachTypeByInt = ATTACH_TYPE_VOTE;
		} else if (attachTypeString.equals(ATTACH_TYPE_CLOB_STRING)) {
			attachTypeByInt = ATTACH_TYPE_CLOB;
		} else if (attachTypeString.equals(ATTACH_TYPE_MYSTICKER_STRING)) {
			attachTypeByInt = ATTACH_TYPE_MYSTICKER;
		} else if (attachTypeString.equals(ATTACH_TYPE_MYSTICKER_PRESENT_STRING)) {
			attachTypeByInt = ATTACH_TYPE_MYSTICKER_PRESENT;
		} else if (attachTypeString.equals(ATTACH_TYPE_SECRET_MESSAGE_STRING)) {
			attachTypeByInt = ATTACH_TYPE_SECRET_MESSAGE;
		} else if (attachTypeString.equals(ATTACH_TYPE_PLAY_STICKER_STRING)) {
			attachTypeByInt = ATTACH_TYPE_PLAY_STICKER;
		} else if (attachTypeString.equals(ATTACH_TYPE_MATCH_STRING)) {
			attachTypeByInt = ATTACH_TYPE_MATCH;
		}

		// The gid overrides the parsed type. For a widget talk the result is one of the two widget
		// codes whatever the string said; for a talk needing media protection, image, video and
		// audio move to their locked codes, e.g. "img" becomes 1001, while other types are left
		// alone.
		if (ValidationUtils.isWidgetTalk(gid)) {
			if (isMpUser) {
				attachTypeByInt = ATTACH_TYPE_WIDGET_MPUSER;
			} else {
				attachTypeByInt = ATTACH_TYPE_WIDGET_NOT_MPUSER;
			}
		} else if (ValidationUtils.isMediaProtectionNeeded(gid)) {
			switch (attachTypeByInt) {
				case ATTACH_TYPE_IMAGE:
					attachTypeByInt = ATTACH_TYPE_LOCKED_IMAGE;
					break;
				case ATTACH_TYPE_VIDEO:
					attachTypeByInt = ATTACH_TYPE_LOCKED_VIDEO;
					break;
				case ATTACH_TYPE_AUDIO:
					attachTypeByInt = ATTACH_TYPE_LOCKED_AUDIO;
					break;
			}
		}
		return attachTypeByInt;
	}

	/**
	 * Parses a raw daum.on line (":#SYSTEM MSG NOTI {...}" or "... MSG SENTNOTI {...}").
	 */
	public static AirMessage parseMessageFromDaumOn(String rawMessage, boolean isSentMessage) {
		// Returns null when the line cannot be parsed or its command is not the one expected: sent
		// lines must be MSG SENTNOTI and received lines MSG NOTI.
		DaumOnMessageProcessor.DaumOnMessage doMsg = DaumOnMessageProcessor.DaumOnMessage.parseDaumOnMessage(rawMessage);
		if (doMsg == null || !doMsg.isCommandType(isSentMessage ? "MSG SENTNOTI" : "MSG NOTI")) {
			return null;
		}
		return getInstanceFromDaumOn(doMsg);
	}

	public static AirMessage getInstanceFromDaumOn(DaumOnMessageProcessor.DaumOnMessage doMsg) {
		AirMessage result = null;
		// Any other command returns null without reading the JSON.
		if (ValidationUtils.isSame(doMsg.getCommand(), "MSG NOTI") || ValidationUtils.isSame(doMsg.getCommand(), "MSG SENTNOTI")) {
			boolean isSentMessage = ValidationUtils.isSame(doMsg.getCommand(), "MSG SENTNOTI");

			try {
				// topic, sendkey, seq and sentAt are read as required fields; a JSONException from
				// these reads or from the JSON parse makes the whole method return null. The
				// remaining fields fall back to defaults.
				JSONObject jsonObject = new JSONObject(doMsg.getJsonString());
				String topic = JsonUtil.getString(jsonObject, "topic");
				String senderKey = JsonUtil.getString(jsonObject, "sendkey");
				long seq = jsonObject.getLong("seq");
				String sendAt = JsonUtil.getString(jsonObject, "sentAt");
				long pseq = JsonUtil.optLong(jsonObject, "pseq", AirMessage.PSEQ_INVALID);

				result = new AirMessage();

				result.setGid(topic);
				result.setSenderPkKey(senderKey);
				result.setSeq(seq);
				result.setSendAt(sendAt);
				result.setPseq(pseq);

				String attachTypeString = JsonUtil.optString(jsonObject, "attachType", "");
				boolean isMpUser = JsonUtil.optBoolean(jsonObject, "mpUser", false);
				// The topic is passed as the gid, so widget and media-protection rules in
				// parseAttachType apply. The raw wire string is also kept in mAttachTypeString,
				// the senderPn column.
				int attachTypeByInt = AirMessage.parseAttachType(attachTypeString, topic, isMpUser);

				result.setAttachType(attachTypeByInt);
				result.setAttachTypeString(attachTypeString);
				result.setAttachMetadata(JsonUtil.optString(jsonObject, "attach", ""));
				result.setContent(JsonUtil.optString(jsonObject, "content", ""));
				result.setFilename(JsonUtil.optString(jsonObject, "fileName", ""));

				if (isSentMessage) {
					result.setSendFlag(AirMessage.SEND_FLAG_SENT);
					// A sent notification always gets PSEQ_FOR_SENT_MESSAGE, replacing any pseq
					// read from the JSON a few lines above, so it matches locally built outgoing
					// messages.
					result.setPseq(AirMessage.PSEQ_FOR_SENT_MESSAGE);
					result.setSendResult(ValidationUtils.isGroupTalk(result.mGid) ? AirMessage.SEND_RESULT_UNKNOWN : AirMessage.SEND_RESULT_NOT_YET_READ);
				} else {
					result.setSendFlag(AirMessage.SEND_FLAG_RECEIVED);
					// Received messages carry no read state, so the result is always
					// SEND_RESULT_UNKNOWN.
					result.setSendResult(AirMessage.SEND_RESULT_UNKNOWN);
				}

				result.setAttachLocalUri(null);
				result.setAllowNoti(JsonUtil.optString(jsonObject, "allowNoti", "Y"));
			} catch (JSONException e) {
				result = null;
			}
		}

		return result;
	}

	/************************** Parcelable implements ***********************************/
	public AirMessage() {
		// initialize variables
		mPseq = PSEQ_INVALID;
		// Gives the fields with special defaults their starting values: no rotation, an empty
		// crop, no cached file type and no clob sequence. mSequence, mAttachType, mSendFlag and
		// mSendResult stay null until set.
		mImageRotate = -1;
		mImageCropRange = new Rect(0, 0, 0, 0);
		pcFileType = 0;
		mClbSeq = -1;
	}

	/**
	 * Standard Parcelable factory; each instance is rebuilt through the AirMessage(Parcel)
	 * constructor.
	 */
	public static final Parcelable.Creator<AirMessage> CREATOR = new Parcelable.Creator<AirMessage>() {

		public AirMessage createFromParcel(Parcel in) {
			return new AirMessage(in);
		}

		public AirMessage[] newArray(int size) {
			return new AirMessage[size];
		}
	};

	/**
	 * Reads fields in exactly the order writeToParcel writes them; adding, removing or reordering
	 * a field on one side only shifts every later read. Fields not in the parcel, such as the
	 * cache, extra, forwarding and indicator flags, keep their defaults.
	 */
	public AirMessage(Parcel in) {
		// initialize variables
		mPseq = PSEQ_INVALID;
		mImageRotate = -1;
		mImageCropRange = new Rect(0, 0, 0, 0);
		pcFileType = 0;
		mClbSeq = -1;

		mSequence = in.readLong();
		mAttachMetadata = in.readString();
		mAttachType = in.readInt();
		mContent = in.readString();
		mSendFlag = in.readInt();
		mSendAt = in.readString();
		mSendResult = in.readInt();
		mGid = in.readString();
		mAttachTypeString = in.readString();
		mAttachLocalUri = in.readString();
		mClientSeq = in.readLong();
		mFilename = in.readString();
		mAllowNoti = in.readString();
		mSenderPkKey = in.readString();
		mImageOriginFileUse = in.readInt() != 0;
		mImageRotate = in.readInt();
		// The crop Rect is stored as four ints in left, top, right, bottom order, matching the
		// Rect constructor's argument order.
		mImageCropRange = new Rect(in.readInt(), in.readInt(), in.readInt(), in.readInt());
		mPseq = in.readLong();
		mClbSeq = in.readLong();
	}

	/**
	 * Copies the persisted and parcelled fields. The cache field, extra field, forwarding flag,
	 * indicator and new-message flags are not copied, and the cached PC file type is recomputed on
	 * demand.
	 */
	public AirMessage(AirMessage message) {
		// initialize variables
		mPseq = PSEQ_INVALID;
		mImageRotate = -1;
		mImageCropRange = new Rect(0, 0, 0, 0);
		pcFileType = 0;
		mClbSeq = -1;

		mSequence = message.mSequence;
		mAttachMetadata = message.mAttachMetadata;
		mAttachType = message.mAttachType;
		mContent = message.mContent;
		mSendFlag = message.mSendFlag;
		mSendAt = message.mSendAt;
		mSendResult = message.mSendResult;
		mGid = message.mGid;
		mAttachTypeString = message.mAttachTypeString;
		mAttachLocalUri = message.mAttachLocalUri;
		mClientSeq = message.mClientSeq;
		mFilename = message.mFilename;
		mAllowNoti = message.mAllowNoti;
		mSenderPkKey = message.mSenderPkKey;
		mImageOriginFileUse = message.mImageOriginFileUse;
		mImageRotate = message.mImageRotate;
		// The same Rect object is shared with the source, so changing its bounds through either
		// message affects both.
		mImageCropRange = message.mImageCropRange;
		mPseq = message.mPseq;
		mClbSeq = message.mClbSeq;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		// Unboxes mSequence, mAttachType, mSendFlag, mSendResult, mClientSeq and mPseq, so each
		// must be non-null before the object is parcelled; the order here must match
		// AirMessage(Parcel).
		out.writeLong(mSequence);
		out.writeString(mAttachMetadata);
		out.writeInt(mAttachType);
		out.writeString(mContent);
		out.writeInt(mSendFlag);
		out.writeString(mSendAt);
		out.writeInt(mSendResult);
		out.writeString(mGid);
		out.writeString(mAttachTypeString);
		out.writeString(mAttachLocalUri);
		out.writeLong(mClientSeq);
		out.writeString(mFilename);
		out.writeString(mAllowNoti);
		out.writeString(mSenderPkKey);
		out.writeInt(mImageOriginFileUse ? 1 : 0);
		out.writeInt(mImageRotate);
		out.writeInt(mImageCropRange.left);
		out.writeInt(mImageCropRange.top);
		out.writeInt(mImageCropRange.right);
		out.writeInt(mImageCropRange.bottom);
		out.writeLong(mPseq);
		out.writeLong(mClbSeq);
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;
		// While this message's server sequence is one of the three sentinels, it equals another
		// message only by a positive, matching client sequence; e.g. sequence SERVER_SEQ_UNKNOWN
		// with client sequence 7 equals any message whose client sequence is 7. A default client
		// sequence of -1 never matches. Otherwise the server sequences are compared with
		// Long.equals.
		if ((o != null) && (o instanceof AirMessage)) {
			AirMessage other = (AirMessage)o;
			if ((mSequence == SERVER_SEQ_FAILED) || (mSequence == SERVER_SEQ_HANDLE_DAUM_ON) || (mSequence == SERVER_SEQ_UNKNOWN)) {
				if ((mClientSeq > 0) && (mClientSeq.equals(other.getClientSeq()))) {
					result = true;
				}
			} else {
				result = mSequence.equals(other.getSeq());
			}
		}

		return result;
	}
}
