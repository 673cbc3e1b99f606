/*
 * Supplies option lists for a developer and QA settings screen through a lazily created shared
 * instance. setInfo gives every built-in list a single "0" entry. Custom VoIP server domains, IPs
 * and ports, and custom WAS types and domains, are read lazily from preferences as JSON arrays
 * under CUSTOM_ITEM, and each add or delete writes the whole affected array back. The custom lists
 * are parallel by index, so entry i of each list in a group describes one server. A custom list's
 * getter must run before its add or delete, because those lists start as null.
 */
package net.daum.android.air.voip20;

import java.util.ArrayList;

import net.daum.android.air.business.AirPreferenceManager;
import net.daum.android.air.common.JsonUtil;

public class AirVoipDevelopmentSetting {

    /**
     * Public, so callers can read it directly; it stays null until getInstance has run once.
     */
    public static AirVoipDevelopmentSetting instance = null;
    /**
     * The first call builds the object and runs setInfo; later calls return that same object.
     */
    public static AirVoipDevelopmentSetting getInstance()
    {
        if(instance == null)
        {
            instance = new AirVoipDevelopmentSetting();
            // Run right after construction so the preference manager and built-in lists exist
            // before any getter is used.
            instance.setInfo();
        }
        return instance;
    }

    /**
     * Public constant that nothing in this class reads.
     */
    public static final int DIV_ID_CUSTOM = 1000;
    /**
     * Key that JsonUtil uses to wrap and unwrap each custom list inside its preference string.
     */
    private static final String JSON_CUSTOM_LIST_ITEM = "CUSTOM_ITEM";
    
    /**
     * Assigned in setInfo; every custom getter, add and delete goes through it, so none of them
     * work before setInfo has run.
     */
    private AirPreferenceManager mPreference;

    /**
     * These text fields are public, and nothing in this class assigns them, so each is null until
     * code outside sets it.
     */
    public String DEV_STRING_GLOBAL_TITLE;
    public String DEV_STRING_GLOBAL_ITEM;
    public String DEV_STRING_GLOBAL_SUMMARY;
    
    public String DEV_STRING_DEVELOPMENT_SETTING;
    public String DEV_STRING_DEVELOPMENT_MENU;
    public String DEV_STRING_QA_MENU;
    public String DEV_STRING_TEST_PERIOD_OVER;
    public String DEV_STRING_INHOUSE_VERSION_TITLE;
    public String DEV_STRING_INHOUSE_VERSION_CHECK;
    public String DEV_STRING_INHOUSE_VERSION_POSTFIX;
    public String DEV_STRING_INHOUSE_LAST_VERSION;
    public String DEV_STRING_INHOUSE_NEED_UPDATE;
    public String DEV_STRING_INHOUSE_VERSION_CHECK_FAIL;

    public String DEV_STRING_DEBUG_PANEL_SUMMARY;
    public String DEV_STRING_DEBUG_PANEL_ITEM;
    
    public String DEV_STRING_INVITE_SUMMARY;
    public String DEV_STRING_INVITE_ITEM;
    
    public String DEV_STRING_THEME_TEST;
    public String DEV_STRING_THEME_TEST_SELECT;
    public String DEV_STRING_THEME_TEST_RESET;

    public String DEV_STRING_FONT_TEST;
    public String DEV_STRING_FONT_TEST_SELECT;
    
    public String DEV_STRING_DATABASE_TITLE;
    public String DEV_STRING_DATABASE_BACKUP_FAIL;
    public String DEV_STRING_DATABASE_BACKUP_ITEM;
    public String DEV_STRING_DATABASE_BACKUP_SUCCESS_FORMAT;

    public String DEV_STRING_DATABASE_DELETE_ITEM;
    public String DEV_STRING_DATABASE_DELETE_SUCCESS;

    public String DEV_STRING_DATABASE_RESTORE_ITEM;
    public String DEV_STRING_DATABASE_RESTORE_FAIL;
    public String DEV_STRING_DATABASE_RESTORE_SUCCESS;

    public String DEV_STRING_DATABASE_UPGRADE;
    public String DEV_STRING_DATABASE_UPGRADE_COMMENT;

    public String DEV_STRING_MEMORY_TITLE;
    public String DEV_STRING_MEMORY_APP_CRASH_SUMMARY;
    public String DEV_STRING_MEMORY_APP_CRASH_ITEM;
    public String DEV_STRING_MEMORY_GC_ITEM;
    public String DEV_STRING_MEMORY_HEAP_DUMP_ITEM;
    public String DEV_STRING_MEMORY_HEAP_DUMP_TOAST_POSTFIX;
    
    public String DEV_STRING_GROUP_MESSAGE_MIGRATION_TITLE;
    public String DEV_STRING_GROUP_MESSAGE_MIGRATION_PROCESSING;
    public String DEV_STRING_GROUP_MESSAGE_MIGRATION_SUMMARY;

    public String DEV_STRING_SERVER_DELETE_TITLE;
    public String DEV_STRING_SERVER_DELETE_ITEM;
    public String DEV_STRING_SERVER_DELETE_SUMMARY;
    public String DEV_STRING_SERVER_DELETE_SUMMARY_31;
    public String DEV_STRING_SERVER_DELETE_SUMMARY_MINUTE;
    public String DEV_STRING_SERVER_DELETE_SUMMARY_POSTFIX;
    public String DEV_STRING_SERVER_DELETE_CHANGE_SUCCESS;
    
    public String DEV_STRING_PUSH_AOM_TITLE;
    public String DEV_STRING_PUSH_AOM_SERVICE_AVAILABILITY_ITEM;
    public String DEV_STRING_PUSH_AOM_SERVICE_AVAILABILITY_SUMMARY;
    public String DEV_STRING_PUSH_AOM_SERVICE_STATUS_ITEM;
    public String DEV_STRING_PUSH_AOM_SERVICE_STATUS_SUMMARY;
    public String DEV_STRING_PUSH_AOM_MY_PUSH_STATUS_ITEM;
    public String DEV_STRING_PUSH_AOM_MY_PUSH_STATUS_SUMMARY;
    public String DEV_STRING_PUSH_AOM_REGIST_ITEM;
    public String DEV_STRING_PUSH_AOM_UNREGIST_ITEM;
    
    public String DEV_STRING_PUSH_GCM_TITLE;
    public String DEV_STRING_PUSH_GCM_REGIST_ITEM;
    public String DEV_STRING_PUSH_GCM_UNREGIST_ITEM;
    
    public String DEV_STRING_PUSH_DAUMON_TITLE;
    public String DEV_STRING_PUSH_DAUMON_MODE;
    public String DEV_STRING_PUSH_ON;
    public String DEV_STRING_PUSH_OFF;
    public String DEV_STRING_PUSH_DAUMON_START_ITEM;
    public String DEV_STRING_PUSH_DAUMON_STOP_ITEM;

    public String DEV_STRING_WAS_SERVER_TITLE;
    public String DEV_STRING_WAS_SERVER_ITEM;
    
    public String DEV_STRING_WAS_API_TITLE;
    public String DEV_STRING_WAS_API_LOGIN_ITEM;
    public String DEV_STRING_WAS_API_GET_MESSAGE_BY_SEQ_ITEM;
    public String DEV_STRING_WAS_API_GET_MESSAGE_BY_SEQ_500_ITEM;
    public String DEV_STRING_WAS_API_GET_MESSAGE_BY_SEQ_ALL_ITEM;
    
    public String DEV_STRING_VOIP_SERVER_TITLE;
    public String DEV_STRING_VOIP_SERVER_ITEM;
    public String DEV_STRING_TCP_SERVER_USE_ITEM;
    public String DEV_STRING_TCP_SERVER_USE_SUMMARY;
    public String DEV_STRING_VOIP_P2P_ITEM;
    public String DEV_STRING_VOIP_P2P_TYPE_DIRECT;
    public String DEV_STRING_VOIP_P2P_TYPE_TURN;
    public String DEV_STRING_VOIP_P2P_TYPE_SPEED;
    public String DEV_STRING_VOIP_ECHO_ITEM;
    public String DEV_STRING_VOIP_NOISE_ITEM;
    public String DEV_STRING_VOIP_HD_VOICE_ITEM;
    public String DEV_STRING_VOIP_VIDEO_CALL_ITEM;
    public String DEV_STRING_VOIP_RANDOM;
    
    public String DEV_STRING_VOIP_RECEIVE_WITH_LOGIN;
    public String DEV_STRING_VOIP_RECEIVE_IN_CALL_FORMAT;
    public String DEV_STRING_VOIP_10_REQUEST;
  

    public String DEV_STRING_GAME_SERVER_SUMMARY;
    public String DEV_STRING_GAME_SERVER_ITEM;
    
    public String DEV_STRING_GIFT_SERVER_SUMMARY;
    public String DEV_STRING_GIFT_SERVER_ITEM;
    
    public String DEV_STRING_VIDEO_DISABLE;
    
    public String DEV_STRING_CUSTOM_SERVER_ADD_GUID;
    public String DEV_STRING_CUSTOM_SERVER_ADD_ITEM;
    public String DEV_STRING_CUSTOM_SERVER_VOIP;

    public String DEV_STRING_CUSTOM_SERVER_C_TYPE;
    public String DEV_STRING_CUSTOM_SERVER_C_DOMAIN;
    public String DEV_STRING_CUSTOM_SERVER_C_HTTP;
    
    public String DEV_STRING_CUSTOM_SERVER_F_TYPE;
    public String DEV_STRING_CUSTOM_SERVER_F_DOMAIN;
    public String DEV_STRING_CUSTOM_SERVER_F_IP;
    public String DEV_STRING_CUSTOM_SERVER_F_PORT;
    public String DEV_STRING_CUSTOM_SERVER_DELETE;
    public String DEV_STRING_CUSTOM_SERVER_EMBEDDED;
    public String DEV_STRING_CUSTOM_SERVER_DELETE_GUID;
    public String DEV_STRING_CUSTOM_SERVER_DIV;
    public String DEV_STRING_CUSTOM_SERVER_POP_INPUT_TYPE;
    public String DEV_STRING_CUSTOM_SERVER_POP_INPUT_DOMAIN;
    public String DEV_STRING_CUSTOM_SERVER_POP_INPUT_IP;
    public String DEV_STRING_CUSTOM_SERVER_POP_INPUT_PORT;
    public String DEV_STRING_CUSTOM_SERVER_POP_CONFIRM;
    public String DEV_STRING_CUSTOM_SERVER_WAS;

    /**
     * Public constants that nothing in this class reads.
     */
    public static final int VOIP20_SERVER_PORT_INITIAL = 39001;
    public static final int VOIP20_SERVER_PORT_STAGE = 9001;
    
    /**
     * Built-in lists, each created and given its single entry by setInfo.
     */
    private ArrayList<String> voip_server;
    private ArrayList<String> voip_server_ip;
    private ArrayList<String> was_server_type;
    private ArrayList<String> was_server_domain;
    
    private ArrayList<String> voip20_net_type;
    private ArrayList<String> voip20_echo_cancel;
    private ArrayList<String> voip20_noise_cancel;
    private ArrayList<String> voip20_hd_voice;
    private ArrayList<String> voip20_video_call;
    
    private ArrayList<String> server_delete_time;
    private ArrayList<String> database_backup;
    private ArrayList<String> database_restore;
    private ArrayList<String> database_delete;

    /**
     * These stay null until their getter loads them; the domain, IP and port lists are kept in
     * step by index.
     */
    private ArrayList<String> voip_server_custom_domain;
    private ArrayList<String> voip_server_custom_ip;
    private ArrayList<String> voip_server_custom_port;
    
    /**
     * Loaded lazily like the VoIP custom lists; the type and the domain at one index form a pair.
     */
    private ArrayList<String> was_server_custom_type;
    private ArrayList<String> was_server_custom_domain;

    /**
     * Running it again replaces every built-in list with a fresh one-entry list and fetches the
     * preference manager again, but leaves the custom lists as loaded.
     */
    public void setInfo(){
    	mPreference = AirPreferenceManager.getInstance();
        voip_server = new ArrayList<String>();
        voip_server_ip = new ArrayList<String>();
        was_server_type = new ArrayList<String>();
        was_server_domain = new ArrayList<String>();

        voip20_net_type = new ArrayList<String>();
        voip20_echo_cancel = new ArrayList<String>();
        voip20_noise_cancel = new ArrayList<String>();
        voip20_hd_voice = new ArrayList<String>();
        voip20_video_call = new ArrayList<String>();
        
        server_delete_time = new ArrayList<String>();
        database_backup = new ArrayList<String>();
        database_restore = new ArrayList<String>();
        database_delete = new ArrayList<String>();

        // Because of this, each built-in getter returns the one-element array {"0"}.
        voip_server.add("0");
        voip_server_ip.add("0");
        was_server_type.add("0");
        was_server_domain.add("0");
        
        voip20_net_type.add("0");
        voip20_echo_cancel.add("0");
        voip20_noise_cancel.add("0");
        voip20_hd_voice.add("0");
        voip20_video_call.add("0");
        
        server_delete_time.add("0");
        database_backup.add("0");
        database_restore.add("0");
        database_delete.add("0");
    }

    public String[] getServerList() {
        // toArray fills a new array sized to the list, so changing the returned array does not
        // change the list.
        return voip_server.toArray(new String[voip_server.size()]);
    }
    public String[] getServerIpList() {
        return voip_server_ip.toArray(new String[voip_server_ip.size()]);
    }
    
    public String[] getServerCustomDomainList() {
    	// Loads only once. A null result from JsonUtil becomes an empty list, and later calls
    	// reuse the in-memory list instead of reading preferences again.
    	if(voip_server_custom_domain == null)
    	{
    		voip_server_custom_domain = JsonUtil.getStringArray(mPreference.getVoip20ServerCustomDomain(), JSON_CUSTOM_LIST_ITEM);
    		if(voip_server_custom_domain == null)
    		{
    			voip_server_custom_domain = new ArrayList<String>();
            }
    	}
        return voip_server_custom_domain.toArray(new String[voip_server_custom_domain.size()]);
    }
    public String[] getServerCustomIpList() {
    	// Same load-once pattern as the domain list, applied to IP entries.
    	if(voip_server_custom_ip == null)
    	{
    		voip_server_custom_ip = JsonUtil.getStringArray(mPreference.getVoip20ServerCustomIp(), JSON_CUSTOM_LIST_ITEM);
    		if(voip_server_custom_ip == null)
    		{
    			voip_server_custom_ip = new ArrayList<String>();
            }
    	}
        return voip_server_custom_ip.toArray(new String[voip_server_custom_ip.size()]);
    }
    public String[] getServerCustomPortList() {
    	// Same load-once pattern, for port entries; ports are held as strings.
    	if(voip_server_custom_port == null)
    	{
    		voip_server_custom_port = JsonUtil.getStringArray(mPreference.getVoip20ServerCustomPort(), JSON_CUSTOM_LIST_ITEM);
    		if(voip_server_custom_port == null)
    		{
    			voip_server_custom_port = new ArrayList<String>();
            }
    	}
        return voip_server_custom_port.toArray(new String[voip_server_custom_port.size()]);
    }
    
    /**
     * getServerCustomDomainList must have run first, or the list is null and add throws
     * NullPointerException. Duplicates are accepted, and the full list is serialized and stored
     * after every add.
     */
    public void addServerCustomDomain(String string) {
    	voip_server_custom_domain.add(string);
    	mPreference.setVoip20ServerCustomDomain(JsonUtil.makeJsonString(voip_server_custom_domain, JSON_CUSTOM_LIST_ITEM));
    }
    
    /**
     * The three VoIP custom lists stay aligned only when each server gets exactly one add on
     * domain, IP and port; index-based deletes rely on that.
     */
    public void addServerCustomIp(String string) {
    	voip_server_custom_ip.add(string);
    	mPreference.setVoip20ServerCustomIp(JsonUtil.makeJsonString(voip_server_custom_ip, JSON_CUSTOM_LIST_ITEM));
    }
    
    /**
     * Same precondition as the other adds: the port getter must already have loaded the list.
     */
    public void addServerCustomPort(String string) {
    	voip_server_custom_port.add(string);
    	mPreference.setVoip20ServerCustomPort(JsonUtil.makeJsonString(voip_server_custom_port, JSON_CUSTOM_LIST_ITEM));
    }
    
        /**
         * remove(int) removes by position from all three lists and saves each one. Only the domain
         * list's size is checked: with three domains, listId 1 removes the second entry of each
         * list and listId 3 does nothing. A negative listId, or an IP or port list shorter than
         * the domain list, makes remove throw IndexOutOfBoundsException.
         */
        public void deleteServerCustomList(int listId){
		if(listId < voip_server_custom_domain.size())
		{
			voip_server_custom_domain.remove(listId);
			mPreference.setVoip20ServerCustomDomain(JsonUtil.makeJsonString(voip_server_custom_domain, JSON_CUSTOM_LIST_ITEM));
	
			voip_server_custom_ip.remove(listId);
			mPreference.setVoip20ServerCustomIp(JsonUtil.makeJsonString(voip_server_custom_ip, JSON_CUSTOM_LIST_ITEM));
	
			voip_server_custom_port.remove(listId);
			mPreference.setVoip20ServerCustomPort(JsonUtil.makeJsonString(voip_server_custom_port, JSON_CUSTOM_LIST_ITEM));
		}
  }
 
    
    /**
     * Built-in WAS lists, each holding only "0" after setInfo.
     */
    public String[] getWasServerTypeList() {
        return was_server_type.toArray(new String[was_server_type.size()]);
    }
    public String[] getWasServerDomainList() {
        return was_server_domain.toArray(new String[was_server_domain.size()]);
    }
    
    public String[] getWasServerCustomTypeList() {
    	// Loaded once from preferences like the VoIP custom lists; a null from JsonUtil becomes an
    	// empty list.
    	if(was_server_custom_type == null)
    	{
    		was_server_custom_type = JsonUtil.getStringArray(mPreference.getWasServerTypeCustom(), JSON_CUSTOM_LIST_ITEM);
    		if(was_server_custom_type == null)
    		{
    			was_server_custom_type = new ArrayList<String>();
             }
    	}
        return was_server_custom_type.toArray(new String[was_server_custom_type.size()]);
    }
    
    public String[] getWasServerCustomDomainList() {
    	// Same load-once pattern as the type list; domain i belongs with type i.
    	if(was_server_custom_domain == null)
    	{
    		was_server_custom_domain = JsonUtil.getStringArray(mPreference.getWasServerDomainCustom(), JSON_CUSTOM_LIST_ITEM);
    		if(was_server_custom_domain == null)
    		{
    			was_server_custom_domain = new ArrayList<String>();
             }
    	}
        return was_server_custom_domain.toArray(new String[was_server_custom_domain.size()]);
    }
    
    /**
     * The type getter must have run first; the whole list is written back after the add.
     */
    public void addWasServerCustomType(String string) {
    	was_server_custom_type.add(string);
    	mPreference.setWasServerTypeCustom(JsonUtil.makeJsonString(was_server_custom_type, JSON_CUSTOM_LIST_ITEM));
     }
    
    /**
     * Same precondition for the domain list; each type add should be matched by one domain add so
     * deletes by index stay paired.
     */
    public void addWasServerCustomDomain(String string) {
    	was_server_custom_domain.add(string);
    	mPreference.setWasServerDomainCustom(JsonUtil.makeJsonString(was_server_custom_domain, JSON_CUSTOM_LIST_ITEM));
     }
    
    public void deleteWasServerCustomList(int listId){
    	// The bound is checked against the type list only. With two types, listId 1 removes the
    	// second type and the second domain, listId 2 does nothing, and a negative value throws.
    	if(listId < was_server_custom_type.size())
    	{
    		was_server_custom_type.remove(listId);
    		mPreference.setWasServerTypeCustom(JsonUtil.makeJsonString(was_server_custom_type, JSON_CUSTOM_LIST_ITEM));

    		was_server_custom_domain.remove(listId);
    		mPreference.setWasServerDomainCustom(JsonUtil.makeJsonString(was_server_custom_domain, JSON_CUSTOM_LIST_ITEM));
    	}
    }
    /**
     * These getters copy one-entry built-in lists into new arrays and never touch preferences.
     */
    public String[] getVoip20NetTypeList() {
        return voip20_net_type.toArray(new String[voip20_net_type.size()]);
    }
    public String[] getVoip20EchoCancelList() {
        return voip20_echo_cancel.toArray(new String[voip20_echo_cancel.size()]);
    }
    public String[] getVoip20NoiseCancelList() {
        return voip20_noise_cancel.toArray(new String[voip20_noise_cancel.size()]);
    }
    public String[] getVoip20HDVoiceList() {
        return voip20_hd_voice.toArray(new String[voip20_hd_voice.size()]);
    }
    public String[] getVoip20VideoCallList() {
        return voip20_video_call.toArray(new String[voip20_video_call.size()]);
    }
    /**
     * The server delete time and database lists likewise hold only "0" after setInfo.
     */
    public String[] getServerDeleteTimeList() {
        return server_delete_time.toArray(new String[server_delete_time.size()]);
    }
    public String[] getDatabaseBackupList() {
        return database_backup.toArray(new String[database_backup.size()]);
    }
    public String[] getDatabaseRestoreList() {
        return database_restore.toArray(new String[database_restore.size()]);
    }
    public String[] getDatabaseDeleteList() {
        return database_delete.toArray(new String[database_delete.size()]);
    }
}
