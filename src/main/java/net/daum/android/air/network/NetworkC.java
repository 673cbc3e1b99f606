/*
 * Collects the app's network constants in one place: HTTP header names, connection timeouts,
 * request method names and the request URLs for the messaging, map, download, upload and game
 * services. No logic runs here; each nested interface holds fields that are implicitly public,
 * static and final. Fields built only from literals are compile-time constants that callers copy
 * in when they are compiled. URLs built from AirReleaseManager calls are computed once, when their
 * interface is first initialized, and then stay fixed for the life of the process. Url_Pnokeyo
 * reads Url.AIR_SERVER_MAP, so initializing it also initializes Url.
 */
package net.daum.android.air.network;

import net.daum.android.air.business.AirReleaseManager;

/**
 * Serves only as an enclosing namespace: it declares no instance members, and its constants sit in
 * the nested interfaces or in the single static flag below.
 */
public class NetworkC {


    /**
     * Being the compile-time constant true, this flag is copied into every class that reads it
     * when that class is compiled, so any test of it in callers evaluates to true, and changing it
     * only takes effect once those callers are recompiled.
     */
    public static final boolean ENABLE_PENDING_MESSAGE = true;

    /**
     * The first block holds standard HTTP header names and the second the service's own X-AIR21
     * header names. All are plain literals and therefore compile-time constants; the explicit
     * public static final on the later fields adds nothing, since interface fields carry those
     * modifiers anyway.
     */
    public interface Header {
        String VIEW = "view";
        String CONTENT_TYPE = "Content-Type";
        String CONTENT_LENGTH = "Content-Length";
        String CONTENT_ENCODING = "Content-Encoding";
        String CONTENT_RANGE = "Content-Range";
        String HOST = "Host";
        String RANGE = "Range";
        String LAST_MODIFIED = "Last-Modified";
        String IF_MODIFIED_SINCE = "If-Modified-Since";
        String ACCEPT_ENCODING = "Accept-Encoding";
        String COOKIE = "Cookie";
        String SET_COOKIE = "Set-Cookie";
        String LOCATION = "Location";

        // For HTTP HEADER
        public static final String X_AIR21_API_TOKEN = "X-AIR21-API-TOKEN";
        public static final String X_AIR21_COUNTRY = "X-AIR21-COUNTRY";
        public static final String X_AIR21_LANG = "X-AIR21-LANG";
        public static final String X_AIR21_CARRIER = "X-AIR21-CARRIER";
        public static final String X_AIR21_APP_STORE = "X-AIR21-APP-STORE";
        public static final String X_AIR21_LENGTH = "X-AIR21-LENGTH";
        public static final String X_AIR21_FILENAME = "X-AIR21-FILENAME";
        public static final String X_AIR21_STATUS = "X-AIR21-STATUS";
        public static final String X_AIR21_ERROR = "X-AIR21-ERROR";
        public static final String X_AIR21_DELAY = "X-AIR21-DELAY";
        public static final String X_AIR21_RANGE = "X-AIR21-RANGE";
        public static final String X_AIR21_VERSION = "X-AIR21-VERSION";
        /**
         * Unlike its neighbours it has neither the X-AIR21 prefix nor the hyphenated capitals, so
         * its exact camel-case spelling must be kept wherever it is matched.
         */
        public static final String COUNTRY_CODE = "countryCode";
    }

    /**
     * Both timeouts are in milliseconds, written as seconds times 1000: the connect limit is 10 *
     * 1000 = 10000 ms (10 s) and the socket read limit is 30 * 1000 = 30000 ms (30 s); both fit
     * easily in an int.
     */
    public interface Value {
        int DEFAULT_CONNECTION_TIMEOUT = 10 * 1000;
        int DEFAULT_SO_TIMEOUT = 30 * 1000;
    }

    /**
     * Only GET and POST are defined, in upper case because HTTP method tokens are case-sensitive.
     */
    public interface HttpMethod {
        String GET = "GET";
        String POST = "POST";
    }

    /**
     * Most endpoints here are AIR21_PNOKEYO_SERVER plus a relative path ending in .daum, so the
     * base that AirReleaseManager supplies at first use decides the host for all of them at once.
     * The BASE_* strings are bare host names joined from literals and are compile-time constants;
     * for example, BASE_MYPEOPLE is "mypeople." + "daum.net" = "mypeople.daum.net".
     */
    public interface Url_Pnokeyo {
        String BASE_DAUM = "daum.net";
        String BASE_MYPEOPLE = "mypeople." + BASE_DAUM;
        String BASE_SGAME_DAUM = "sgame." + BASE_DAUM;
        String BASE_GIFT = "mypopcon.com";

        /**
         * Evaluated once during interface initialization. Field initializers run in textual order,
         * so this must stay above every field that concatenates it. The paths appended below have
         * no leading slash, so each result is a well-formed URL only if this base ends with '/'. A
         * null base would produce strings such as "nulllogin.daum". If AirReleaseManager throws
         * here, initialization fails with ExceptionInInitializerError, and later accesses get
         * NoClassDefFoundError.
         */
        String AIR21_PNOKEYO_SERVER = AirReleaseManager.getAirPnokeyoServer();
        String AIR_MYPEOPLE_DOWNLOAD_SERVER = AirReleaseManager.getAirDownloadServer();
        /**
         * A fixed download base that does not depend on AirReleaseManager; DOWNLOAD and
         * DOWNLOAD_MEDIA below are built on the configurable AIR_MYPEOPLE_DOWNLOAD_SERVER, not on
         * this value.
         */
        String AIR_MYPEOPLE_DOWNLOAD_REAL_SERVER = "https://dn.air21.daum.net/air21/pnokeyo/";
        /**
         * A literal upload base. UPLOAD_MYPEOPLEFARM spells out the same host with "upload"
         * appended instead of concatenating this constant, so a change of host must be made in
         * both places.
         */
        String AIR_MYPEOPLE_UPLOAD_SERVER = "http://up.mypeople.daumcdn.net/";

                /**
                 * Joining a literal to the non-constant base makes each endpoint from here on a
                 * runtime value rather than a compile-time constant, so callers read the value
                 * fixed at initialization instead of a copy made when they were compiled.
                 */
                String GET_ALL_USER_KEY = AIR21_PNOKEYO_SERVER + "getAllUserKey.daum";
        String LOGIN = AIR21_PNOKEYO_SERVER + "login.daum";
        String LOGOUT = AIR21_PNOKEYO_SERVER + "logout.daum";
        String REGIST_CHECK = AIR21_PNOKEYO_SERVER + "registCheck.daum";
        String UNREGIST = AIR21_PNOKEYO_SERVER + "auth/unRegist.daum";
        String REQUEST_AUTH = AIR21_PNOKEYO_SERVER + "requestAuth.daum";
        String SEND_AUTH = AIR21_PNOKEYO_SERVER + "sendAuth.daum";
        String SEND_ARS_AUTH = AIR21_PNOKEYO_SERVER + "requestArsAuth.daum";
        String CHECK_DAUMID = AIR21_PNOKEYO_SERVER + "checkDaumid.daum";
        String CHECK_PW_LEVEL = AIR21_PNOKEYO_SERVER + "checkPwLevel.daum";
        String REGIST_DAUM = AIR21_PNOKEYO_SERVER + "registDaum.daum";
        String REMOVE_USER = AIR21_PNOKEYO_SERVER + "auth/removeMyPeopleUser.daum";
        String GET_LOGIN_AUTH_CODE = AIR21_PNOKEYO_SERVER + "getLoginAuthCode.daum";
        String RECEIVE_AUTH_SMS = AIR21_PNOKEYO_SERVER + "stat/receiveAuthSmsLog.daum";

        String SEND_01x_AUTH = AIR21_PNOKEYO_SERVER + "sendChangePnAuth.daum";
        String GET_USER_STATUS = AIR21_PNOKEYO_SERVER + "getUserStatus.daum";
        String GET_BUDDY_STATUS = AIR21_PNOKEYO_SERVER + "getBuddyStatus.daum";
        String GET_PROFILE = AIR21_PNOKEYO_SERVER + "getProfile.daum";
        String GET_PROFILE_PHOTO_CNT = AIR21_PNOKEYO_SERVER + "profile/getProfileCount.daum";
        String GET_PROFILE_PREV_PHOTO = AIR21_PNOKEYO_SERVER + "profile/getProfilePrevPhoto.daum";
        String GET_MY_PROFILE = AIR21_PNOKEYO_SERVER + "user/getMyProfile.daum";
        String SET_MY_STATUS = AIR21_PNOKEYO_SERVER + "setMyStatus.daum";
        String SAVE_SETTING = AIR21_PNOKEYO_SERVER + "saveSetting.daum";
        String SET_MY_PROFILE = AIR21_PNOKEYO_SERVER + "setMyProfile.daum";
        String GET_PROFILE_ALL = AIR21_PNOKEYO_SERVER + "profile/getProfileAll.daum";
        String UPDATE_PROFILE_MAIN = AIR21_PNOKEYO_SERVER + "profile/updateProfileMain.daum";
        String DELETE_PROFILE = AIR21_PNOKEYO_SERVER + "profile/deleteProfile.daum";
        String SET_MSG_BLOCK = AIR21_PNOKEYO_SERVER + "setMsgBlock.daum";

        String INVITE = AIR21_PNOKEYO_SERVER + "invite.daum";
        String MODIFY_FAVORITE = AIR21_PNOKEYO_SERVER + "user/modifyFavorite.daum";
        String REMOVE_FAVORITE = AIR21_PNOKEYO_SERVER + "user/removeFavorite.daum";
        String UPLOAD_FAVORITE = AIR21_PNOKEYO_SERVER + "user/uploadFavorite.daum";
        String ADD_MYPEOPLE_BUDDY_BY_KEY = AIR21_PNOKEYO_SERVER + "user/addMypeopleBuddyByKey.daum";
        String MODIFY_MYPEOPLE_BUDDY = AIR21_PNOKEYO_SERVER + "user/modifyMypeopleBuddy.daum";
        String REMOVE_MYPEOPLE_BUDDY = AIR21_PNOKEYO_SERVER + "user/removeMypeopleBuddy.daum";
        String FIND_USER_BY_ID = AIR21_PNOKEYO_SERVER + "findUserById.daum";
        String GET_FRIEND_RECOMMEND_LIST = AIR21_PNOKEYO_SERVER + "getFriendRecommandList.daum";
        String GET_RECOMMEND_INFO = AIR21_PNOKEYO_SERVER + "getRecommandInfo.daum";
		String GET_RECOMMEND_BUDDY_LIST = AIR21_PNOKEYO_SERVER + "getRecommandBuddyList.daum";
		String GET_RECOMMEND_FACEBOOK_LIST = AIR21_PNOKEYO_SERVER + "getRecommandFacebookList.daum";
		String GET_RECOMMEND_BOT_LIST = AIR21_PNOKEYO_SERVER + "getRecommandBotList.daum";
		String GET_RECOMMEND_CHANNEL_LIST = AIR21_PNOKEYO_SERVER + "getRecommandChannelList.daum";
		String BLOCK_RECOMMEND_FRIEND = AIR21_PNOKEYO_SERVER + "blockFriendRecommend.daum";
		String AUTO_ACCEPT_FRIEND_REQUEST = AIR21_PNOKEYO_SERVER + "autoAcceptFriendRequest.daum";
        String GET_BLOCK_BUDDY_LIST = AIR21_PNOKEYO_SERVER + "user/getBlockBuddyList.daum";
        String GET_INVITE_MESSAGE = AIR21_PNOKEYO_SERVER + "inviteMessage.daum";
        String GET_INVITE_GROUP_MESSAGE = AIR21_PNOKEYO_SERVER + "inviteGroupMessage.daum";

        String GET_CHANNEL_ID = AIR21_PNOKEYO_SERVER +  "getChannelId.daum";
        String GET_PUBLIC_CHANNEL_ID = AIR21_PNOKEYO_SERVER + "getPublicChannel.daum";

        String THEME_INFO = AIR21_PNOKEYO_SERVER + "user/themeInfo.daum";
        String STICKER_LIST = AIR21_PNOKEYO_SERVER + "sticker/list.daum";
        String STICKER_INFO = AIR21_PNOKEYO_SERVER + "sticker/info.daum";
        String STICKER_PACK_INFO = AIR21_PNOKEYO_SERVER + "user/stickerPackInfo.daum";
        String STICKER_PACK_DOWN_LOG = AIR21_PNOKEYO_SERVER + "user/stickerPackDownLog.daum";
        String STICKER_DOWNLOAD = AIR21_PNOKEYO_SERVER + "user/stickerDownload.daum";
        String CLIENT_LOG = AIR21_PNOKEYO_SERVER + "clientLog.daum";
        String GET_CLIENT_VER = AIR21_PNOKEYO_SERVER + "clientVer.daum";
        String CLIENT_EXCEPTION_LOG = AIR21_PNOKEYO_SERVER + "androidLog.daum";
        String STAT_C_LOG = AIR21_PNOKEYO_SERVER + "statCLog.daum";

        String REFERRER_LOG = AIR21_PNOKEYO_SERVER + "registReferrerLog.daum";

        String GET_MESSAGES_BY_SEQ = AIR21_PNOKEYO_SERVER + "getMessagesBySeq.daum";
        /**
         * These two endpoints are built on the download server rather than the pnokeyo server, so
         * they can resolve to a different host from the rest of this interface.
         */
        String DOWNLOAD = AIR_MYPEOPLE_DOWNLOAD_SERVER + "download.daum";
        String DOWNLOAD_MEDIA = AIR_MYPEOPLE_DOWNLOAD_SERVER + "downloadMedia.daum";

        String MESSAGE_ACK = AIR21_PNOKEYO_SERVER + "messageAck.daum";
        String GET_SPECIAL_NUMBER = AIR21_PNOKEYO_SERVER + "message/getSpecialNumberList.daum";
        String SET_GROUP_MSG_BLOCK = AIR21_PNOKEYO_SERVER + "setGroupMsgBlock.daum";
        String GET_GROUP_MSG_BLOCK = AIR21_PNOKEYO_SERVER + "getGroupMsgBlock.daum";
        String GET_GROUP_MSG_BLOCK_LIST = AIR21_PNOKEYO_SERVER + "getGroupMsgBlockList.daum";

        String SEND_MSG = AIR21_PNOKEYO_SERVER + "sendMsg.daum";
        String GET_GROUP_ID = AIR21_PNOKEYO_SERVER + "getGroupId.daum";
        String GET_GROUP_MEMBER = AIR21_PNOKEYO_SERVER + "getGroupMember.daum";
        String INVITE_GROUP = AIR21_PNOKEYO_SERVER + "inviteGroup.daum";
        String EXIT_GROUP = AIR21_PNOKEYO_SERVER + "exitGroup.daum";
        String DELETE_MESSAGE = AIR21_PNOKEYO_SERVER + "message/deleteMessage.daum";
        String BACKUP_MESSAGE = AIR21_PNOKEYO_SERVER + "message/backUpMessage.daum";
        String BACKUP_MESSAGE_CLOUD = AIR21_PNOKEYO_SERVER + "message/backUpMessageCloud.daum";
        String SEND_MESSAGE_HIDDEN = AIR21_PNOKEYO_SERVER + "bot/sendBotMessageToMe.daum";

        String SET_GROUP_NOTICE = AIR21_PNOKEYO_SERVER + "setGroupNotice.daum";
        String SET_GROUP_STATUS = AIR21_PNOKEYO_SERVER + "setGroupStatus.daum";
        String SYNC_GROUP_STATUS = AIR21_PNOKEYO_SERVER + "syncGroupStatus.daum";

    /* Others */
        String RECOVERY_MESSAGE      = AIR21_PNOKEYO_SERVER + "recoveryMessage.daum";
        String CLOSE_RECOVERY_MESSAGE      = AIR21_PNOKEYO_SERVER + "closeRecoveryMessage.daum";

        String GET_CLOB_MESSAGE      =  AIR21_PNOKEYO_SERVER + "message/getClobMessage.daum";
        String GET_FAILED_MESSAGE      =  AIR21_PNOKEYO_SERVER + "message/getFailedMessage.daum";
        String GET_PREVIOUS_MESSAGE = AIR21_PNOKEYO_SERVER + "message/getPrevMessage.daum";
        String CHECK_HAS_MORE_MEMO_MESSAGE = AIR21_PNOKEYO_SERVER + "message/memoBotCheck.daum";
        String CHECK_ALLOWED_CHANNEL = AIR21_PNOKEYO_SERVER +"isAllowedChannel.daum";
        String GET_LAST_READ_SEQ = AIR21_PNOKEYO_SERVER +"getLastReadSeq.daum";
        String GET_DOWNLOAD_FILE_INFO = AIR21_PNOKEYO_SERVER + "downloadFileInfo.daum";
        String GET_UPLOADFARM_AUTH = AIR21_PNOKEYO_SERVER + "getUploadFarmAuth.daum";

        /**
         * The map endpoints come from Url.AIR_SERVER_MAP and take bare names with no .daum suffix.
         * Reading that field here makes Url initialize first, which calls AirReleaseManager again.
         */
        String MAP_SEARCH = Url.AIR_SERVER_MAP + "search";
        String MAP_SUGGEST = Url.AIR_SERVER_MAP + "suggest";
        String MAP_GET_ADDRESS = Url.AIR_SERVER_MAP + "get_address";
        String MAP_ROADVIEW_AVAILABILITY_CHEK = AirReleaseManager.getWasServer("https://m."+ Url_Pnokeyo.BASE_MYPEOPLE + "/mypeople/roadview/") + "getRoadviewInfo.do";
        /**
         * Unlike the availability check above, this URL is not passed through getWasServer, so it
         * always points at m.mypeople.daum.net, whatever getWasServer returns.
         */
        String MAP_SHOW_ROADVIEW = "https://m."+ Url_Pnokeyo.BASE_MYPEOPLE + "/mypeople/roadview/getRoadviewForAndroid.do";

        String GET_LOCATION_CLAUSE_AGREE = AIR21_PNOKEYO_SERVER + "checkLocalAccept.daum";

        String REFRESH_VOIP_SERVER = AIR21_PNOKEYO_SERVER + "voip/getVoipServer.daum";
        String SEND_EXT_VRS_MESSAGE = AIR21_PNOKEYO_SERVER +  "voip/sendExtendVrsMessage.daum";
        String SEND_CLIENT_HANGUP = AIR21_PNOKEYO_SERVER +  "voip/clientHangUp.daum";

        String FORCE_LOGOUT_PC_CLIENT = AIR21_PNOKEYO_SERVER + "forcePCtoLogout.daum";

        String GET_DAUM_COOKIE = AIR21_PNOKEYO_SERVER + "getDaumCookie.daum";
        String SET_CLOUD_BACKUP = AIR21_PNOKEYO_SERVER + "setCloudBackup.daum";
        String SEND_CLOUD_FILE = "http://cloud." + BASE_DAUM + "/disk/mypeople/index.daum";

        String DOWNLOAD_FILE_VIEW_URL = AIR21_PNOKEYO_SERVER + "downloadFileviewUrl.daum";
        String IGNORE_FRIEND_REQUEST = AIR21_PNOKEYO_SERVER + "ignoreFriendRequest.daum";
        String ACCEPPT_FRIEND_REQUEST = AIR21_PNOKEYO_SERVER + "acceptFriendRequest.daum";

        String GET_PROMOTION = AIR21_PNOKEYO_SERVER + "promotion/getPromotion.daum";
        String RECOMMEND_CHANNEL = AIR21_PNOKEYO_SERVER + "recommendChannel.daum";
        String VIDEOURL_CHANNEL = AIR21_PNOKEYO_SERVER + "getChannelVideoUrl.daum";

        String UPLOAD_MYPEOPLEFARM = "http://up.mypeople.daumcdn.net/upload";

        String GET_USER_INFO  = AIR21_PNOKEYO_SERVER +  "user/getUserInfo.daum";
        String RESET_USER_DEVICE_AUTH  = AIR21_PNOKEYO_SERVER +  "user/resetUserDeviceAuth.daum";

        String GENERATE_GIFT_AUTH_TOKEN = AIR21_PNOKEYO_SERVER + "gift/generateAuthToken.daum";
        /**
         * The two gift strings have no scheme; they are host plus path:
         * "daum.mypopcon.com/ProductInfo/IsFirstVisit" and "daum.mypopcon.com/CouponBox".
         */
        public static final String GIFT_URL_NEED_COOKIE = "daum."+BASE_GIFT+"/ProductInfo/IsFirstVisit";
        public static final String GIFT_BOX_URL_NEED_COOKIE = "daum."+BASE_GIFT+"/CouponBox";

        /**
         * The file name generateAuthToken.daum is shared with GENERATE_GIFT_AUTH_TOKEN, but this
         * one sits under vote/ rather than gift/, so the two are separate endpoints.
         */
        public static final String GENERATE_AUTH_TOKEN = AIR21_PNOKEYO_SERVER + "vote/generateAuthToken.daum";

        String GET_PHISHING_URL= AIR21_PNOKEYO_SERVER +  "getPhishingURL.daum";

        String REGIST_MY_PEOPLE = AIR21_PNOKEYO_SERVER + "user/registMyPeople.daum";
        String REGIST_MY_PEOPLE_WITH_DAUM_ID = AIR21_PNOKEYO_SERVER + "user/registMyPeopleWithDaumId.daum";
        String REGIST_MY_PEOPLE_WITH_DAUM_ID_BY_PN = AIR21_PNOKEYO_SERVER + "user/registMyPeopleWithDaumIdByPn.daum";

        String MAPPING_DAUM_ID = AIR21_PNOKEYO_SERVER + "user/mappingDaumId.daum";
        String MAPPING_DAUM_ID_BY_PN = AIR21_PNOKEYO_SERVER + "user/mappingDaumIdByPn.daum";

        String REGIST_MY_PEOPLE_PROFILE = AIR21_PNOKEYO_SERVER + "user/registMyPeopleProfile.daum";
        String REGIST_MY_PEOPLE_SAME_DEVICE = AIR21_PNOKEYO_SERVER + "user/registMyPeopleSameDevice.daum";


        String REGIST_CHECK_EMAIL_ID = AIR21_PNOKEYO_SERVER + "user/checkDaumidByEmail.daum";
        String REGIST_EMAIL_ID = AIR21_PNOKEYO_SERVER+ "user/registEmailid.daum";
        String MAPPING_EMAIL_ID = AIR21_PNOKEYO_SERVER + "user/mappingEmailid.daum";
        String REMOVE_EMAIL_ID = AIR21_PNOKEYO_SERVER + "user/removeEmailid.daum";
        String AUTH_EMAIL_ID = AIR21_PNOKEYO_SERVER + "user/emailidAuthSend.daum";
        String REGIST_MY_PEOPLE_WITH_EMAIL_ID = AIR21_PNOKEYO_SERVER + "user/registMyPeopleWithEmailId.daum";

        String REGIST_MY_PEOPLE_WITH_FACEBOOK = AIR21_PNOKEYO_SERVER + "user/registMyPeopleWithMappingFacebook.daum";
        String MAPPING_FACEBOOK_BY_PN = AIR21_PNOKEYO_SERVER + "user/registMyPeopleWithFacebook.daum";
        String MAPPING_FACEBOOK = AIR21_PNOKEYO_SERVER + "user/mappingFacebook.daum";
        String REMOVE_FACEBOOK = AIR21_PNOKEYO_SERVER + "user/unmappingFacebook.daum";
        /**
         * Resolves to the same string as UPDATE_FACEBOOK_BUDDY further down, so both names reach
         * updateFacebookBuddy.daum.
         */
        String REFRESH_FACEBOOL_FRIENDS = AIR21_PNOKEYO_SERVER + "updateFacebookBuddy.daum";

        String WEBVIEW_CONNECTION_ASSIST = AIR21_PNOKEYO_SERVER + "connectionAssist.daum";
        /**
         * The theme web pages are built on AirReleaseManager.getWebBase(), and their paths start
         * with '/', unlike the pnokeyo paths; a base ending in '/' would therefore give a double
         * slash. GET_CUSTOM_THEME_LIST and GET_CUSTOM_THEME_INFO below fetch theme data from the
         * pnokeyo server instead.
         */
        String CUSTOM_THEME_LIST_URL = AirReleaseManager.getWebBase() + "/mypeople/mweb/themeList.do";
        String CUSTOM_THEME_PREVIEW_URL = AirReleaseManager.getWebBase() + "/mypeople/mweb/themeInfo.do";

        String GET_CUSTOM_THEME_LIST = AIR21_PNOKEYO_SERVER + "theme/list.daum";
        String GET_CUSTOM_THEME_INFO = AIR21_PNOKEYO_SERVER + "theme/info.daum";
        String CUSTOM_THEME_APPLY_LOG = AIR21_PNOKEYO_SERVER + "theme/themeApplyLog.daum";

        String CHANNEL_PUSH_ON = AIR21_PNOKEYO_SERVER + "channelPushOn.daum";
        String CHANNEL_PUSH_OFF = AIR21_PNOKEYO_SERVER + "channelPushOff.daum";
        String RESIGT_MYSTICKER = AIR21_PNOKEYO_SERVER + "message/registMySticker.daum";
        String RESIGT_DISP_MYSTICKER = AIR21_PNOKEYO_SERVER + "message/dispRegistMySticker.daum";
        String REMOVE_MYSTICKER = AIR21_PNOKEYO_SERVER + "message/removeMyStickerDisp.daum";
        String PRESENT_MYSTICKER = AIR21_PNOKEYO_SERVER + "message/presentMySticker.daum";
        String MYSTICKER_DOWNLOAD_LIST = AIR21_PNOKEYO_SERVER + "message/myStickerDownLoadList.daum";
        String MYSTICKER_DOWNLOAD_INFO = AIR21_PNOKEYO_SERVER + "message/myStickerDownLoadInfo.daum";
        String DOWNLOAD_MYSTICKER = AIR21_PNOKEYO_SERVER + "message/downLoadMySticker.daum";
        String REMOVE_MYSTICKER_ITEM = AIR21_PNOKEYO_SERVER + "message/removeMyStickerDispItem.daum";
        String DOWNLOAD_MYSTICKER_SEND_FRIEND = AIR21_PNOKEYO_SERVER + "message/downLoadMyStickerSendFriend.daum";
		String UPDATE_FACEBOOK_BUDDY = AIR21_PNOKEYO_SERVER + "updateFacebookBuddy.daum";
		String INVITE_RESULT_LOG = AIR21_PNOKEYO_SERVER + "stat/inviteResultLog.daum";
		String BOT_HELP = AIR21_PNOKEYO_SERVER + "bot/help.daum";
		String BOT_EXIT_BOT = AIR21_PNOKEYO_SERVER + "bot/exitBot.daum";
        String FONT_LIST = AIR21_PNOKEYO_SERVER + "font/fontList.daum";
        String FONT_APPLY_LOG = AIR21_PNOKEYO_SERVER + "font/fontApplyLog.daum";

        String PKKEY_DECRYPT = AIR21_PNOKEYO_SERVER + "user/pkKeyDecrypt.daum";

        String AUTH_APP = AIR21_PNOKEYO_SERVER + "thirdparty/appAuth.daum";
        String AUTH_APP_INFO = AIR21_PNOKEYO_SERVER + "thirdparty/appInfo.daum";
        String ANONYMOUS_TOKEN_SAVE = AIR21_PNOKEYO_SERVER + "nonMemberTokenSave.daum";
        
        String GET_QR_CDOE = AIR21_PNOKEYO_SERVER +  "qrcode/getQrcode.daum";
        String CHECK_QR_CDOE = AIR21_PNOKEYO_SERVER +  "qrcode/checkQrcode.daum";
        
        String INFORM_LIST = AIR21_PNOKEYO_SERVER +  "inform/informList.daum";

        // 랜덤 채팅
        String START_RANDOM_CHAT_FRIEND = AIR21_PNOKEYO_SERVER + "ranchat/startRanChat.daum";
        String CHOICE_RANDOM_CHAT_FRIEND = AIR21_PNOKEYO_SERVER + "ranchat/choiceFriend.daum";
        String GET_RANDOM_CHAT_FRIEND_LIST = AIR21_PNOKEYO_SERVER + "ranchat/getFriendList.daum";
        String GET_RANDOM_CHAT_MATCH_LIST = AIR21_PNOKEYO_SERVER + "ranchat/getMatchFriendList.daum";
        String REMOVE_RANDOM_CHAT_MATCH_USER = AIR21_PNOKEYO_SERVER + "ranchat/removeMatchFriend.daum";
        String GET_RANDOM_CHAT_PROFILE = AIR21_PNOKEYO_SERVER + "ranchat/getRanProfile.daum";
        String SET_RANDOM_CHAT_PROFILE = AIR21_PNOKEYO_SERVER + "ranchat/setRanProfile.daum";
        String SET_RANDOM_CHAT_SETTING = AIR21_PNOKEYO_SERVER + "ranchat/setRanSetting.daum";
        String GET_RANDOM_CHAT_SETTING = AIR21_PNOKEYO_SERVER + "ranchat/getRanSetting.daum";
        String SET_ACTIVE_RANDOM_CHAT = AIR21_PNOKEYO_SERVER + "ranchat/setActiveRanChat.daum";
        String OPEN_RANDOM_CHAT_MESSAGE_TAB = AIR21_PNOKEYO_SERVER + "ranchat/openMessageTab.daum";
        String CHECK_RANDOM_CHAT_STATUS = AIR21_PNOKEYO_SERVER + "ranchat/checkRanChatStatus.daum";

    }

    /**
     * Holds bare host names for three deployments, plus https and http bases derived from
     * AirReleaseManager.getAir21Base(). The derived fields are computed once, when this interface
     * is initialized, and that happens no later than the moment Url_Pnokeyo reads AIR_SERVER_MAP.
     */
    public interface Url {
        /**
         * These three are literals with no scheme or path, and the stage host is a subdomain of
         * the real host.
         */
        String AIR_SERVER_BASE_REAL = "air21.daum.net";
        String AIR_SERVER_BASE_STAGE = "stage.air21.daum.net";
        String AIR_SERVER_BASE_DEV = "203.0.113.10";

        String AIR_SERVER_AIR21 = "https://" + AirReleaseManager.getAir21Base() + "/air21/";
        String AIR_SERVER_AIR21_PNOKEYO = AIR_SERVER_AIR21 + "pnokeyo/";
        /**
         * This uses the same base host as AIR_SERVER_AIR21, but over http and under "/map/" (a custom
         * WAS server, when chosen, serves these too). The trailing slash lets MAP_SEARCH and its siblings append bare path names.
         */
        String AIR_SERVER_MAP = AirReleaseManager.getWasServer("http://" + AirReleaseManager.getAir21Base() + "/map/");
    }

    /**
     * Holds single sign-on and game home page URLs, each with a test counterpart. The test URLs
     * use plain http and test or dev hosts, and the test game home adds port 8888. All are
     * literals, so nothing in this interface chooses between the live and test values.
     */
    public interface GameUrl{
        String DABAGE_START_URL = "https://dabage.daum.net/sso/Allow.html";
        String GAME_HOME_URL = "http://sgame.daum.net/mobile/main/HotGame.html";

        // 테스트 URL
        String TEST_DABAGE_START_URL = "http://test.dabage.daum.net/sso/Allow.html";
        String TEST_GAME_HOME_URL = "http://dev.sgame.daum.net:8888/mobile/main/HotGame.html";
    }

}
