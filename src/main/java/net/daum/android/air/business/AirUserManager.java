/*
 * Keeps the local database of people in step with the server and serves lists of people, blocks
 * and favorites built from it and from device contacts. The two UpdateAllAirUserDB variants run
 * under mUserDBUpdateLock, so only one sync runs at a time. Each reads the device contacts and the
 * stored rows, sends both to the server, and merges the reply into the user table in transactions
 * committed every 30 writes. Between stages each variant polls the public mCancelUpdateAirUserDB
 * flag. Progress goes out as start, end and badge broadcasts on the stored context. After the user
 * merge, a sync replaces the group, block, group-message-block and special-number data, then
 * restarts the profile photo download task; the remaining methods handle block and favorite flags
 * and thumbnail files keyed by pkKey.
 */
package net.daum.android.air.business;

import android.content.Context;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.util.Pair;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.ListIterator;
import java.util.Set;
import java.util.TreeSet;

import net.daum.android.air.activity.setting.ContactSyncSettingActivity;
import net.daum.android.air.activity.task.WasProfilePhotoDownloadTask;
import net.daum.android.air.activity.task.WasSpecialNumberThumbnailDownloadTask;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.AirStopWatch;
import net.daum.android.air.common.C;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.HangulUtils;
import net.daum.android.air.common.SortUtil;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirBlock;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirHashableData;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.WasMediaManager;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.network.was.api.UserDao;
import net.daum.android.air.repository.dao.AirBlockDao;
import net.daum.android.air.repository.dao.AirHashableDataDao;
import net.daum.android.air.repository.dao.AirPushNotiBlockDao;
import net.daum.android.air.repository.dao.AirSpecialNumberDao;
import net.daum.android.air.repository.dao.AirUserDao;

/**
 * Every user-table write in this class goes through the AirUserDao singleton, and every broadcast
 * goes through the context held in mContext, so listeners see changes only through the intent
 * actions sent here.
 */
public class AirUserManager {

    private static final String TAG = AirUserManager.class.getSimpleName();
    private static final boolean TR_LOG = false;
    private static final String FILTER = "mypeople";
    
    /**
     * Built when the class is first loaded, from AirApplication's application context, so the
     * application object must already exist before any code touches this class.
     */
    private static final AirUserManager mSingleton = createInstance();
    private AirUserDao mAirUserDao;
    private AirBlockDao mAirBlockDao;
    private Context mContext;
    private AirPreferenceManager mPreferenceManager;
    /**
     * Both sync methods synchronize on this object, so a second sync request blocks until the
     * running one returns.
     */
    private Object mUserDBUpdateLock = new Object();
    /**
     * Set from outside to ask a running sync to stop. Each sync resets it to false right after
     * taking the lock, so a cancel set before the lock is taken is discarded.
     */
    public boolean mCancelUpdateAirUserDB; 
    
    /**
     * The context is kept only for sending broadcasts; the DAO and preference singletons are
     * fetched once and reused for the life of the instance.
     */
    public AirUserManager(final Context pContext){
        this.mContext = pContext;
        mAirBlockDao = AirBlockDao.getInstance();
        mAirUserDao = AirUserDao.getInstance();
        mPreferenceManager = AirPreferenceManager.getInstance();
    }
    private static AirUserManager createInstance(){
    	final Context context = AirApplication.getInstance().getApplicationContext();
    	return new AirUserManager(context);
    }
    public static AirUserManager getInstance(){
    	return mSingleton;
    }
    
    /**
     * @param isIncludeBlockedUser 차단친구 포함여부
     * @return 친구 추가 할 수 있는 목록 리스트
     */
    public ArrayList<AirUser> getInvitableMyPeopleList(final boolean isIncludeBlockedUser) {
    	// Same first two flags as getMyPeopleList, with two more selectAll flags; it differs from
    	// getMyPeopleListWithoutChannel only in the third argument, true here and false there.
    	return mAirUserDao.selectAll(true, isIncludeBlockedUser, true, false);
    }

    public ArrayList<AirUser> getMyPeopleList(final boolean isIncludeBlockedUser) {
        // Equivalent to getUserList(true, isIncludeBlockedUser).
        return mAirUserDao.selectAll(true, isIncludeBlockedUser);
    }

    public ArrayList<AirUser> getMyPeopleListWithoutChannel(final boolean isIncludeBlockedUser) {
        // Uses the four-flag selectAll with the third flag false, where getInvitableMyPeopleList
        // passes true.
        return mAirUserDao.selectAll(true, isIncludeBlockedUser, false, false);
    }
    

    /**
     * @param loadOnlyFriend Server에서 add해도 무방한 것만 표시 
     */
    public ArrayList<AirUser> getUserList(final boolean loadOnlyFriend, final boolean isIncludeBlockedUser){
    	// Both flags go straight to selectAll, so the filtering rules live in AirUserDao.
    	return mAirUserDao.selectAll(loadOnlyFriend,isIncludeBlockedUser);
    }
    
    public AirUser getNewFirstUser() {
        // The choice of which new user comes first is made by the DAO query.
        return mAirUserDao.selectFirstNewUser();
    }

    /**
     * 연락처 중 mypeople에 없는 연락처 리스트를 리턴한다.
     * @return 연락처 사용자 리스트
     */

    public ArrayList<AirUser> getNoneMyPeopleList(){
        // Returned unchanged when contacts cannot be read, so callers get an empty list rather
        // than null.
        final ArrayList<AirUser> list = new ArrayList<AirUser>();
        final ArrayList<AirUser> contactList = ContactManager.getInstance().getContactList();
        if(contactList == null) return list;
        // Blocked people are included, so a contact that matches a blocked stored user is also
        // left out of the result.
        final ArrayList<AirUser> mypeopleList = getMyPeopleList(true); 
        // Matching relies on AirUser.equals between a contact entry and a stored row.
        contactList.removeAll(mypeopleList);

        // Several contacts can share one number; only the first of each number survives, in
        // contact-list order.
        final ArrayList<AirUser> contactListWithoutDuplicatedPhoneNuber = removeDupPn(contactList);
        return contactListWithoutDuplicatedPhoneNuber;
    }

    public AirUser getMyPeople(final String pkKey){
        // Returns whatever the DAO gives for an unknown key.
        return mAirUserDao.selectByPkKey(pkKey);
    }

    public AirUser getMyPeopleByPn(final String pn){
        return mAirUserDao.selectByPn(pn);
    }

    public void removeAllAirUser() {
        // Listeners receive the end broadcast with false, the same value used for the mid-sync
        // refreshes.
        mAirUserDao.deleteAll();
        broadcastUpdateAirUserDBFinish(false);
    }
    
	/**
	 * Sync AirUser DB with Server by getBuddyStatus or getUserStatus
	 */
    public void UpdateAllAirUserDB(final boolean isAutoUpdate, final boolean isVersionUpgraded, final ContactSyncSettingActivity.ReSyncBuddyListTask progressTask) {
        // The preference picks the server API: getBuddyStatus allows incremental, versioned syncs,
        // getUserStatus always sends the whole state.
        if(mPreferenceManager.getUseGetBuddyStatus() ){
            UpdateAllAirUserDBFromGetBuddyStatus(isAutoUpdate, isVersionUpgraded, progressTask);
        }else{
            UpdateAllAirUserDBFromGetUserStauts(isAutoUpdate, isVersionUpgraded, progressTask);
        }
    }

	/**
	 * Sync AirUser DB with Server by getBuddyStatus()
	 */
    public void UpdateAllAirUserDBFromGetBuddyStatus(final boolean isAutoUpdate, final boolean isVersionUpgraded, final ContactSyncSettingActivity.ReSyncBuddyListTask progressTask) {
        
    	// Held for the whole sync, including the network call and all follow-up syncs, so
    	// concurrent callers wait rather than interleave writes.
    	synchronized (mUserDBUpdateLock) {// Lock on UPDATE AIR USER DB
        	// Sent before any cancel check, so every start broadcast is followed by at least one
        	// end broadcast, either from a cancel path or from the finish at the end.
        	broadcastUpdateAirUserDBStart();
        	
        	// Clears any cancel left over from an earlier sync so that this run starts
        	// uncancelled.
        	mCancelUpdateAirUserDB = false;

        	// The photo download task is stopped while rows and photo flags are rewritten, and it
        	// is executed again only after a successful sync.
        	WasProfilePhotoDownloadTask.getInstance().cancel();
		    // Cleared again either in the success path or inside handleUserDBUpdateCancel,
		    // whichever ends the run.
		    AirApplication.getInstance().setUpdateAirUserDB(true);
	        // A true result means a cancel was requested; that call has already cleared the update
	        // flag and broadcast the end, so the nested branches simply fall through to the end of
	        // the lock.
	        if(!handleUserDBUpdateCancel(false)){
		    	AirStopWatch stopWatch = new AirStopWatch();
		    	stopWatch.start();
		    	final ArrayList<AirUser> contactList = ContactManager.getInstance().getContactList();
		    	
	        	if(!handleUserDBUpdateCancel(false)){
	            	// Progress is expressed on the contact-count scale even though the main loop
	            	// walks the server list; the first update reports 0 of that count.
	            	if(progressTask!=null && contactList != null && contactList.size() > 0) progressTask.progressUpdate(0, contactList.size());
	        		stopWatch.start();
	            	// Working copy of every stored row, blocked ones included. Rows matched to a
	            	// server entry are removed from it, so whatever remains after the main loop is
	            	// the set of users the server did not return.
	            	final ArrayList<AirUser> myPeopleList = mAirUserDao.selectAll(false, true);
	        		
	            	if(!handleUserDBUpdateCancel(false)){
	                	ArrayList<AirGroup> groupListFromServer = null;
	                	ArrayList<AirBlock> blockListFromServer = null;
	                	ArrayList<String> exitUserList = null;
	                	ArrayList<AirUser> unknownUserList = null;
		                ArrayList<AirUser> userListFromServer = null;
		                String syncType =null;
		                String promoBlock = null;
		                // Version from the last successful sync, passed to the server so that it
		                // can answer with changes only.
		                String lastSyncVersion = mPreferenceManager.getBuddyStatusLastSyncVer();
		                String serverMs = null; 
		                String beforeSendPnList = null;
		                String currentSendPnList = null;
		                // Unless the tested preference flag is set, the contact string sent last
		                // time is loaded so unchanged contacts need not be resent.
		                if(!mPreferenceManager.getFlagValue(262144)){
		                	beforeSendPnList = ContactManager.getInstance().loadPrevSentContactToServer(); 
		                }
		                stopWatch.start();
		                // isClear is true exactly when a progress task is present, which makes a
		                // resync with a progress task send the full contact list even when it has
		                // not changed.
		                final HashMap<String,Object> map =
		                		getUserListFromGetBuddyStatus(contactList, myPeopleList
		                				, isAutoUpdate, (progressTask!=null?true:false), lastSyncVersion, beforeSendPnList);
		                // Entries are taken out with remove so the map does not keep the lists
		                // alive. A null map leaves every variable null, which leads to the
		                // forced-cancel branch below.
		                if(map!=null){
			                groupListFromServer = (ArrayList<AirGroup>) map.remove("group");
			                blockListFromServer = (ArrayList<AirBlock>) map.remove("block");
			                unknownUserList = (ArrayList<AirUser>) map.remove("unknownUserList");
			                exitUserList = (ArrayList<String>) map.remove("exitUserList");
			                userListFromServer = (ArrayList<AirUser>) map.remove("status");
			                syncType = (String) map.remove("syncType");
			                serverMs = (String) map.remove("sVer");
			                currentSendPnList = (String) map.remove("pnList");
			                promoBlock = (String) map.remove("promoBlock");
		                }
		                							
		    			
		                // A null status list from the server counts as failure; nothing is written
		                // and the run ends through the else branch.
		                if(userListFromServer != null){
		                	stopWatch.start();
		                	SQLiteDatabase transactionDB = mAirUserDao.beginTransaction();
		                	boolean canUseSdcard = ValidationUtils.canUseSdcard();
		                	// A full sync empties the table and the working list, so every server
		                	// user then falls into the insert branch and is marked new.
		                	if("full".equals(syncType)){
		                		mAirUserDao.deleteAll();
		                		myPeopleList.clear();
		                	}
		                	// Users in this list are merged into the table but stay in
		                	// myPeopleList, replaced by the server copy when changed, so they
		                	// still pass through the leftover pass below.
		                	if(unknownUserList != null){
		                		for(AirUser serverUser : unknownUserList){
		                			int dbIdx = myPeopleList.indexOf(serverUser);
		                			if ( 0 <= dbIdx) {
		                				AirUser dbUser = myPeopleList.get(dbIdx); 
		                				if(dbUser != null){
	                						if(canUseSdcard){
	                						    serverUser.setNeedDBPhotoUpdate(dbUser.needDBPhotoUpdate());
	                							// Because && binds tighter than ||, this reads: the
	                							// server has a photo URI and either no local
	                							// thumbnail exists or the URI differs from the
	                							// stored one; either case forces a photo download.
	                							if(!ValidationUtils.isEmpty(serverUser.getPhotoUri()) && !FileUtils.isExistProfileThumbnailPhotoFile(serverUser.getPkKey())
	                									|| !ValidationUtils.isEmpty(serverUser.getPhotoUri()) && !serverUser.getPhotoUri().equals(dbUser.getPhotoUri())){
                                                    serverUser.setNeedDBPhotoUpdate(true);
                                                }
	                						}
		                                    if (!dbUser.isSameUserInfo(serverUser)) {
		                                    	mAirUserDao.update(serverUser);
		                                    	myPeopleList.set(dbIdx, serverUser);
		                                    }
		                				}
		                		    }else{
		                		    	// A user not stored yet is written with insertOrUpdate
		                		    	// rather than counted toward the badge or the commit
		                		    	// batch.
		                		    	mAirUserDao.insertOrUpdate(serverUser,false);
		                		    }
		                		}
		                	}

		                	if(exitUserList != null){
		                		for(String exitPkKey : exitUserList ){
		                			// The probe carries only a pkKey and user type 0, so the
		                			// lookup finds a row only as far as AirUser.equals compares
		                			// those fields.
		                			AirUser serverUser = new AirUser() ; 
		                			serverUser.setPkKey(exitPkKey);
		                			serverUser.setUserType(0);
		                			int dbIdx = myPeopleList.indexOf(serverUser);
		                			if ( 0 <= dbIdx) {
		                				AirUser dbUser = myPeopleList.get(dbIdx); 
		                				if(dbUser != null){
		                					boolean bUpdateDB = false;
		                					// Transitions by stored type: 1 becomes 3, 2 is left
		                					// alone, and any other value becomes 2; for example a
		                					// row of type 0 is rewritten as type 2.
		                					switch(dbUser.getUserType()){
		                					case 1:
		                						dbUser.setUserType(3);
		                						bUpdateDB = true;
		                						break;
		                					case 2:
		                						break;
		                					default:
		                						dbUser.setUserType(2);
		                						bUpdateDB = true;
		                						break;
		                					}
		                					// dbUser is the object held in myPeopleList, so the
		                					// leftover pass later sees the new type as well.
		                					if(bUpdateDB) mAirUserDao.update(dbUser); 
		                				}
		                			}
		                		}
		                	}

		                	// badgeCount counts inserted users that are not blocked;
		                	// prevBroadcastingBadgeCount is the last count published; count is
		                	// entries handled for progress; updateCount is writes since the last
		                	// commit.
		                	int badgeCount = 0;
		                	int prevBroadcastingBadgeCount = 0;
		                	int count = 0;
		                	int updateCount = 0;
		            		for (AirUser serverUser : userListFromServer ) {
		                		// On cancel the open transaction is closed, any badge from
		                		// uncommitted batch work is published, and an end broadcast with
		                		// false follows the one already sent by handleUserDBUpdateCancel.
		                		if(handleUserDBUpdateCancel(false)) {
		                			mAirUserDao.endTransaction(transactionDB);
		                			if(updateCount > 0){
		                				mPreferenceManager.setFriendBadgeCount(badgeCount);
		                				updateBadge(badgeCount);
		                			}
		                    	    broadcastUpdateAirUserDBFinish(false);
		                			return; 
		                		}
		
		    					// Lookup uses AirUser.equals against the remaining stored rows; -1
		    					// means the server returned someone not stored locally.
		    					int currentUserIndex = myPeopleList.indexOf(serverUser);
		            			if(currentUserIndex == -1){
		            				// A new row needs a photo download only when it has a photo
		            				// URI and external storage is usable; the contact-photo flag
		            				// always starts false.
		            				serverUser.setIsNew(true);
		    						serverUser.setNeedContactPhotoUpdate(false);
								    if(!ValidationUtils.isEmpty(serverUser.getPhotoUri())) {
	    				    	    	if(canUseSdcard){
	    				    	    		serverUser.setNeedDBPhotoUpdate(true);
	    				    	    	}else{
	    				    	    		serverUser.setNeedDBPhotoUpdate(false);
	    				    	    	}
		    						}
								    else {
								    	serverUser.setNeedDBPhotoUpdate(false);
								    }
		            				// Only a successful insert counts toward the commit batch, and
		            				// toward the badge unless the user is blocked; a failed insert
		            				// changes no counter.
		            				boolean insertResult = mAirUserDao.safeInsert(serverUser);
		            				if(insertResult){
		            					if(!serverUser.isBlocked()) badgeCount++;
		            					updateCount++;
		            				}
		            			} else {
		        					AirUser DBAirUser = myPeopleList.get(currentUserIndex); 
		        					// Removing the match here is what leaves only unreturned users
		        					// in the list for the leftover pass.
		        					myPeopleList.remove(currentUserIndex);
		        					if(DBAirUser == null) continue;
								    // A stored row that was not a friend and is now returned by
								    // the server is marked new.
								    serverUser.setIsNew(DBAirUser.isNotFriend());
								    // With a photo URI and usable storage, a missing thumbnail or
								    // a changed URI forces a fresh download. When both hold, the
								    // stored flags carry over. When storage is unusable, the flags
								    // stay as the server object brought them.
								    if(!ValidationUtils.isEmpty(serverUser.getPhotoUri())) {
		    							if(canUseSdcard){
    			    						if(!FileUtils.isExistProfileThumbnailPhotoFile(serverUser.getPkKey())){
    			    							serverUser.setNeedDBPhotoUpdate(true);
    			    							serverUser.setNeedContactPhotoUpdate(false);
    			    						}else if(!serverUser.getPhotoUri().equals(DBAirUser.getPhotoUri())){
    			    							serverUser.setNeedDBPhotoUpdate(true);
    			    							serverUser.setNeedContactPhotoUpdate(false);
    			    						}else{
    			    							serverUser.setNeedDBPhotoUpdate(DBAirUser.needDBPhotoUpdate());
    			    							serverUser.setNeedContactPhotoUpdate(DBAirUser.needContactPhotoUpdate());
    			    						}
		    							}
		    						}
								    else {
								    	serverUser.setNeedDBPhotoUpdate(false);
								    	serverUser.setNeedContactPhotoUpdate(false);
								    }
									// Unchanged users cost no write, which keeps the batch counter
									// tied to real database work.
									if(!DBAirUser.isSameUserInfo(serverUser)){
		    							updateCount++;
	                					mAirUserDao.update(serverUser); 
		    						}
			        			}
		            			count++;
					           	if(progressTask!=null && contactList != null && contactList.size() > 0) {
					        		// Multiplication first keeps integer precision: with 200
					        		// contacts and 50 server users, after 10 entries this gives
					        		// 200 * 10 / 50 = 40 of 200.
					        		int progressCount = ( (contactList.size() * count) / userListFromServer.size());
					        		progressTask.progressUpdate(progressCount, contactList.size());
					           	}
		            			
	                			// Every 30 writes the transaction is committed and reopened. For
	                			// example, 75 writes commit at 30 and at 60, and the last 15
	                			// commit after the loop. A badge and a refresh broadcast go out
	                			// only when the count changed since the last one published.
	                			if(updateCount >= 30){
	                				updateCount = 0;
	                				mAirUserDao.endTransaction(transactionDB);
	                				if(prevBroadcastingBadgeCount != badgeCount){
	        		                	prevBroadcastingBadgeCount = badgeCount; 
	                					mPreferenceManager.setFriendBadgeCount(badgeCount);
	        		                	updateBadge(badgeCount);
	        	            		    broadcastUpdateAirUserDBFinish(false);
	                				}
	                				transactionDB = mAirUserDao.beginTransaction();
	                			}
		            		}
		          			// Cleared once the first complete pass over the server list has
		          			// finished.
		          			if(mPreferenceManager.getFirstLaunched()) mPreferenceManager.setFirstLaunched(false);
		        			// Commits the last partial batch and opens a fresh transaction for the
		        			// leftover pass.
		        			if(updateCount > 0){
                				mAirUserDao.endTransaction(transactionDB);
                				if(prevBroadcastingBadgeCount != badgeCount){
                					mPreferenceManager.setFriendBadgeCount(badgeCount);
        		                	updateBadge(badgeCount);
        	            		    broadcastUpdateAirUserDBFinish(false);
        		                }
                				transactionDB = mAirUserDao.beginTransaction();
	        		        }
		        			
							// 서버 응답에 포함되지 않은 나머지 사용자 정리
		        			stopWatch.start();
		        			// Users absent from the server reply lose their new mark. Channel-talk
		        			// keys are forced to type 1 and unfavorited, and a row with a photo
		        			// URI but no thumbnail is flagged for download. Each row is written at
		        			// most once.
		        			for (AirUser airUser : myPeopleList) {
		        				boolean bUpdateDB = false;

		        				if(airUser.isNew()) {
		        					airUser.setIsNew(false);
		        					bUpdateDB = true;
		        				} 
		        				
		        				if(ValidationUtils.isChannelTalk(airUser.getPkKey())) {
		        					airUser.setUserType(1);
		        					airUser.setIsFavorite(false);
		        					bUpdateDB = true;
		        				} 
		        				
		        				if(canUseSdcard){
		        					if((!ValidationUtils.isEmpty(airUser.getPhotoUri())) && (!FileUtils.isExistProfileThumbnailPhotoFile(airUser.getPkKey()))){
		        					    airUser.setNeedDBPhotoUpdate(true);
		        						bUpdateDB = true;
		        					}
		        				}
		        				if(bUpdateDB) mAirUserDao.update(airUser); 
		        			}
		        			// Group and block data are replaced only after the user table has been
		        			// committed.
		        			mAirUserDao.endTransaction(transactionDB);
		        			
		        			//DB 정상동기화 확인후 그룹, 차단 리스트 저장
		        			AirGroupManager.getInstance().syncGroupWithServer(groupListFromServer);
		    		        syncBlockWithServer(blockListFromServer);
		                    
		    		        // Group Msg block list
		        			if (isAutoUpdate && mPreferenceManager.getGroupChatNoti()) { 
                                 syncGroupMsgBlockList();    
                             }
	        						    		        
		        			// Special Number 
		                    if (isAutoUpdate) { //in case of fetching list from server
		                    	// Special numbers are refetched only when no hash record exists
		                    	// yet or the stored record reports that an update is needed.
		                    	AirHashableData _hashableData = AirHashableDataDao.getInstance().getData("specail_number");
		                    	if(_hashableData == null || _hashableData.isUpdateNeeded()){
                        			Pair<ArrayList<AirSpecialNumber>,String> resulPair = UserDao.getSpecialNumberList();
                        			if(resulPair != null) {
                        				ArrayList<AirSpecialNumber> specialNumberListFromServer = resulPair.first;
                        				String specialNumberReadDate = resulPair.second;
            		        			syncSpecialNumberWithServer(specialNumberListFromServer, specialNumberReadDate, isVersionUpgraded);
            		        			// The caller empties the list after the sync;
            		        			// syncSpecialNumberWithServer also empties it itself when
            		        			// it was non-empty.
            		        			if(specialNumberListFromServer != null) specialNumberListFromServer.clear();
                        			}
		                    	}
		                    }
		    		        
		        			// Success path: the update flag is cleared, the sync time recorded and
		        			// the final end broadcast sent with true.
		        			AirApplication.getInstance().setUpdateAirUserDB(false);
		                    mPreferenceManager.setLastAirUserDBUpdatedTime(Calendar.getInstance().getTimeInMillis());
	            		    broadcastUpdateAirUserDBFinish(true);
	            		    // With no new unblocked user the loop never published a badge, so zero
	            		    // is stored and broadcast here, clearing any earlier count.
	            		    if(badgeCount == 0){
            					mPreferenceManager.setFriendBadgeCount(badgeCount);
    		                	updateBadge(badgeCount);
    		                }
    		                
	            		    // The sync version and the sent contact string are saved only on
	            		    // success, so an interrupted run starts again from the previous
	            		    // version and resends contacts.
	            		    if(!ValidationUtils.isEmpty(serverMs)){
	            		    	mPreferenceManager.setBuddyStatusLastSyncVer(serverMs);
	            		    }
	            		    // pnList is present only when contacts were actually sent, so a
	            		    // skipped send leaves the saved string as it was.
	            		    if(!ValidationUtils.isEmpty(currentSendPnList)){
	            		    	ContactManager.getInstance().savePrevSentContactToServer(currentSendPnList);
	            		    }
	            		    
	            		    if(!ValidationUtils.isEmpty(promoBlock)){
	            		    	// A value of Y inserts a block row for a fixed pkKey and sets the
	            		    	// preference; any other non-empty value clears the preference.
	            		    	if(ValidationUtils.isSame(promoBlock,"Y")){
	            		    		//insert block with maple promotion friend uid
	            		    		AirBlock block = new AirBlock(); 
            		    			block.setPkKey("PS_01300000062");
            		    			mAirBlockDao.insert(block);
            		    			mPreferenceManager.setMaplePromoBlock(true);
	            		    	}else{
	            		    		mPreferenceManager.setMaplePromoBlock(false);
	            		    	}
	            		    }

	                    	// Restarts the download that was stopped at the start, now working
	                    	// from the updated photo flags.
	                    	WasProfilePhotoDownloadTask.getInstance().execute();
	            		}else{
	            			// A missing server list ends the run here: the update flag is cleared
	            			// and an end broadcast with true is sent.
	            			handleUserDBUpdateCancel(true);
	            		}
	            	}
	        	}
			}
	        	
		}//End of Locked UPDATE AIR USER DB
	}

    /*
	 * Sync AirUser DB with Server by getUserStatus()
	 */
    public void UpdateAllAirUserDBFromGetUserStauts(final boolean isAutoUpdate, final boolean isVersionUpgraded, final ContactSyncSettingActivity.ReSyncBuddyListTask progressTask) {
        
        // Same skeleton as the getBuddyStatus variant, but the request carries no version and no
        // skip of unchanged contacts, and the leftover pass applies per-type rules.
        synchronized (mUserDBUpdateLock) {// Lock on UPDATE AIR USER DB

            broadcastUpdateAirUserDBStart();

            mCancelUpdateAirUserDB = false;
            WasProfilePhotoDownloadTask.getInstance().cancel();
            AirApplication.getInstance().setUpdateAirUserDB(true);
            if(!handleUserDBUpdateCancel(false)){
                AirStopWatch stopWatch = new AirStopWatch();
                stopWatch.start();
                final ArrayList<AirUser> contactList = ContactManager.getInstance().getContactList();
                if(!handleUserDBUpdateCancel(false)){
                    if(progressTask != null && contactList != null && contactList.size() > 0) progressTask.progressUpdate(0, contactList.size());
                    stopWatch.start();
                    final ArrayList<AirUser> myPeopleList = mAirUserDao.selectAll(false, true);
                    if(!handleUserDBUpdateCancel(false)){
                          ArrayList<AirGroup> groupListFromServer = null;
                          ArrayList<AirBlock> blockListFromServer = null;
                          ArrayList<AirUser> pkKeyUserStatusListFromServer = null;
                          ArrayList<AirUser> userListFromServer = null;
                          stopWatch.start();
                          // isClear is true whenever a progress task is given, as in the other
                          // variant.
                          final HashMap<String,Object> map = getUserList(contactList, myPeopleList, isAutoUpdate, (progressTask!=null?true:false));
                          if(map!=null){
                              groupListFromServer = (ArrayList<AirGroup>) map.remove("group");
                              blockListFromServer = (ArrayList<AirBlock>) map.remove("block");
                              // Read with get rather than remove, so this list stays in the map;
                              // it is used only in the leftover pass to refresh rows of type 1, 2
                              // or 3.
                              pkKeyUserStatusListFromServer = (ArrayList<AirUser>) map.get("pkKeyUserStatusList");
                              userListFromServer = (ArrayList<AirUser>) map.remove("status");
                          }

                          // A null status list skips all writes and ends through the forced-cancel
                          // branch at the bottom.
                          if(userListFromServer != null){
                              stopWatch.start();
                              SQLiteDatabase transactionDB = mAirUserDao.beginTransaction();
                              boolean canUseSdcard = ValidationUtils.canUseSdcard();

                              int badgeCount = 0;
                              int prevBroadcastingBadgeCount = 0;
                              int count = 0;
                              int updateCount = 0;
                              for (AirUser serverUser : userListFromServer ) {
                                  // Same cancel handling as the other variant: close the
                                  // transaction, publish any pending badge, broadcast end with
                                  // false and return.
                                  if(handleUserDBUpdateCancel(false)) {
                                      mAirUserDao.endTransaction(transactionDB);
                                      if(updateCount > 0){
                                          mPreferenceManager.setFriendBadgeCount(badgeCount);
                                          updateBadge(badgeCount);
                                      }
                                      broadcastUpdateAirUserDBFinish(false);
                                      return; 
                                  }

                                  // A match is removed from myPeopleList, so the leftover pass
                                  // sees only users the server did not return.
                                  int currentUserIndex = myPeopleList.indexOf(serverUser);
                                  
                                  if(currentUserIndex == -1){
                                      //INSERT
                                      serverUser.setIsNew(true);
                                      // A new row gets a download flag only when it has a photo
                                      // URI and storage is usable, as in the other variant.
                                      serverUser.setNeedContactPhotoUpdate(false);
                                      if(!ValidationUtils.isEmpty(serverUser.getPhotoUri())) {
                                            if(canUseSdcard){
                                                serverUser.setNeedDBPhotoUpdate(true);
                                            }else{
                                                serverUser.setNeedDBPhotoUpdate(false);
                                            }
                                      }else {
                                          serverUser.setNeedDBPhotoUpdate(false);
                                      }
                                      // Only successful inserts feed the badge and batch counters.
                                      boolean insertResult = mAirUserDao.safeInsert(serverUser);
                                      if(insertResult){
                                          if(!serverUser.isBlocked()) badgeCount++;
                                          updateCount++;
                                      }
                                  } else {
                                      //UPDATE
                                      AirUser DBAirUser = myPeopleList.get(currentUserIndex); 
                                      myPeopleList.remove(currentUserIndex);
                                      if(DBAirUser == null) continue;
                                      // Rows that were not friends become new once the server
                                      // returns them.
                                      serverUser.setIsNew(DBAirUser.isNotFriend());
                                      // Download is forced on a missing thumbnail or a changed
                                      // URI; otherwise the stored flags are kept.
                                      if(!ValidationUtils.isEmpty(serverUser.getPhotoUri())) {
                                                if(canUseSdcard){
                                                    if(!FileUtils.isExistProfileThumbnailPhotoFile(serverUser.getPkKey())){
                                                        serverUser.setNeedDBPhotoUpdate(true);
                                                        serverUser.setNeedContactPhotoUpdate(false);
                                                    }else if(!serverUser.getPhotoUri().equals(DBAirUser.getPhotoUri())){
                                                        serverUser.setNeedDBPhotoUpdate(true);
                                                        serverUser.setNeedContactPhotoUpdate(false);
                                                    }else{
                                                        serverUser.setNeedDBPhotoUpdate(DBAirUser.needDBPhotoUpdate());
                                                        serverUser.setNeedContactPhotoUpdate(DBAirUser.needContactPhotoUpdate());
                                                    }
                                                }
                                      }
                                      else {
                                          serverUser.setNeedDBPhotoUpdate(false);
                                          serverUser.setNeedContactPhotoUpdate(false);
                                      }
                                      // Only rows whose info differs are written and counted.
                                      if(!DBAirUser.isSameUserInfo(serverUser)){
                                          updateCount++;
                                          mAirUserDao.update(serverUser); 
                                      }
                                  }
                                  count++;
                                  if(progressTask!=null && contactList != null && contactList.size() > 0) {
                                      // Same contact-scale progress formula as the other variant.
                                      int progressCount = ( (contactList.size() * count) / userListFromServer.size());
                                      progressTask.progressUpdate(progressCount, contactList.size());
                                  }

                                  // Commits every 30 writes, publishing the badge only when it
                                  // changed since the last broadcast.
                                  if(updateCount >= 30){
                                      updateCount = 0;
                                      mAirUserDao.endTransaction(transactionDB);
                                      if(prevBroadcastingBadgeCount != badgeCount){
                                          prevBroadcastingBadgeCount = badgeCount; 
                                          mPreferenceManager.setFriendBadgeCount(badgeCount);
                                          updateBadge(badgeCount);
                                          broadcastUpdateAirUserDBFinish(false);
                                      }
                                      transactionDB = mAirUserDao.beginTransaction();
                                  }
                              }
                              if(mPreferenceManager.getFirstLaunched()) mPreferenceManager.setFirstLaunched(false);
                              // Commits the remaining batch and reopens a transaction for the
                              // leftover pass.
                              if(updateCount > 0){
                                  mAirUserDao.endTransaction(transactionDB);
                                  if(prevBroadcastingBadgeCount != badgeCount){
                                      mPreferenceManager.setFriendBadgeCount(badgeCount);
                                      updateBadge(badgeCount);
                                      broadcastUpdateAirUserDBFinish(false);
                                  }
                                  transactionDB = mAirUserDao.beginTransaction();
                              }

                              // 서버 응답에 포함되지 않은 나머지 사용자 정리
                              stopWatch.start();
                              // Each unreturned row is handled by its stored type; types outside 0
                              // to 3 are left alone.
                              for (AirUser airUser : myPeopleList) {

                                  switch (airUser.getUserType()) {
                                  case 0:
                                      // A type 0 row with no DaumId whose phone number no longer
                                      // matches any contact is deleted; a channel-talk row becomes
                                      // type 1; any other becomes type 2 and is unfavorited.
                                      if( ValidationUtils.isEmpty(airUser.getDaumId()) && !ValidationUtils.isEmpty(airUser.getPn())
                                              && ContactManager.getInstance().getContact(airUser.getPn()) == null){
                                          // 연락처가 업데이트 되어서 더이상 해당 PN을 찾을 수 없음
                                          mAirUserDao.delete(airUser);
                                      }else if(ValidationUtils.isChannelTalk(airUser.getPkKey())){
                                          airUser.setUserType(1);
                                          airUser.setIsFavorite(false);
                                          mAirUserDao.update(airUser);
                                          // This break leaves the case before the file cleanup, so
                                          // channel-talk rows keep their photo files.
                                          break;
                                      }else{
                                          airUser.setUserType(2);
                                          airUser.setIsFavorite(false);
                                          mAirUserDao.update(airUser);
                                      }
                                      // Reached after a delete or a change to type 2. The cache
                                      // entry is evicted only when the thumbnail file was actually
                                      // deleted, while the full-size photo is always removed.
                                      if(FileUtils.deleteFile(FileUtils.getProfileThumbnailPhotoFilePath(airUser.getPkKey()))){
                                          AirProfileImageLoader.getInstance().deleteCache(airUser, AirProfileImageLoader.FLAG_USER);
                                      }                                          
                                      FileUtils.deleteFile(FileUtils.getProfileFullSizePhotoFilePath(airUser.getPkKey()));
                                      break;
                                  case 1:
                                      // With no pkKey status list from the server, type 1 rows are
                                      // left as they are.
                                      if(pkKeyUserStatusListFromServer != null){
                                          int idx = pkKeyUserStatusListFromServer.indexOf(airUser);
                                          if(idx != -1){
                                              AirUser serverPkKeyUser = pkKeyUserStatusListFromServer.get(idx);
                                              serverPkKeyUser.setNeedDBPhotoUpdate(airUser.needDBPhotoUpdate());
                                              // A row still known to the server is refreshed from
                                              // the server copy, and a photo download is forced
                                              // when the URI is set and the thumbnail is missing
                                              // or the URI changed.
                                              if(!ValidationUtils.isEmpty(serverPkKeyUser.getPhotoUri()) && !FileUtils.isExistProfileThumbnailPhotoFile(serverPkKeyUser.getPkKey())
                                                 || !ValidationUtils.isEmpty(serverPkKeyUser.getPhotoUri()) && !serverPkKeyUser.getPhotoUri().equals(airUser.getPhotoUri())){
                                                  serverPkKeyUser.setNeedDBPhotoUpdate(true);
                                              }
                                              if (!airUser.isSameUserInfo(serverPkKeyUser)) {
                                                  mAirUserDao.update(serverPkKeyUser);
                                              }
                                          }else if(!ValidationUtils.isChannelTalk(airUser.getPkKey())){
                                              // Type 1 rows the server no longer knows, other than
                                              // channel-talk keys, become type 3, lose favorite
                                              // status and have their photo files removed.
                                              airUser.setUserType(3);
                                              airUser.setIsFavorite(false);
                                              mAirUserDao.update(airUser);
                                              if(FileUtils.deleteFile(FileUtils.getProfileThumbnailPhotoFilePath(airUser.getPkKey()))){
                                                  AirProfileImageLoader.getInstance().deleteCache(airUser, AirProfileImageLoader.FLAG_USER);
                                              }
                                              FileUtils.deleteFile(FileUtils.getProfileFullSizePhotoFilePath(airUser.getPkKey()));
                                          }
                                      }
                                      break;
                                  case 2:
                                  case 3:
                                      // Types 2 and 3 share this rule: refresh from the server
                                      // copy when present; otherwise only a channel-talk key is
                                      // changed, back to type 1.
                                      if(pkKeyUserStatusListFromServer != null){
                                          int idx = pkKeyUserStatusListFromServer.indexOf(airUser);
                                          if(idx != -1){
                                              AirUser serverPkKeyUser = pkKeyUserStatusListFromServer.get(idx);
                                              serverPkKeyUser.setNeedDBPhotoUpdate(airUser.needDBPhotoUpdate());
                                              if(!ValidationUtils.isEmpty(serverPkKeyUser.getPhotoUri()) && !FileUtils.isExistProfileThumbnailPhotoFile(serverPkKeyUser.getPkKey())
                                                 || !ValidationUtils.isEmpty(serverPkKeyUser.getPhotoUri()) && !serverPkKeyUser.getPhotoUri().equals(airUser.getPhotoUri())){
                                                  serverPkKeyUser.setNeedDBPhotoUpdate(true);
                                              }
                                              if (!airUser.isSameUserInfo(serverPkKeyUser)) {
                                                  mAirUserDao.update(serverPkKeyUser);
                                              }
                                          }else if(ValidationUtils.isChannelTalk(airUser.getPkKey())){
                                              airUser.setUserType(1);
                                              airUser.setIsFavorite(false);
                                              mAirUserDao.update(airUser);
                                          }
                                      }
                                      break;
                                  default:
                                      break;
                                  }
                              }
                              stopWatch.start();
                              // Group and block lists are replaced only after this commit, as in
                              // the other variant.
                              mAirUserDao.endTransaction(transactionDB);

                              //DB 정상동기화 확인후 그룹, 차단 리스트 저장
                              AirGroupManager.getInstance().syncGroupWithServer(groupListFromServer);
                              syncBlockWithServer(blockListFromServer);

                              // Group Msg block list
                              if (isAutoUpdate && mPreferenceManager.getGroupChatNoti()) { 
                                  syncGroupMsgBlockList();    
                              }

                              // Special Number 
                              if (isAutoUpdate) { //in case of fetching list from server
                                  // Special numbers are refetched under the same hash check as the
                                  // other variant.
                                  AirHashableData _hashableData = AirHashableDataDao.getInstance().getData("specail_number");
                                  if(_hashableData == null || _hashableData.isUpdateNeeded()){
                                      Pair<ArrayList<AirSpecialNumber>,String> resulPair = UserDao.getSpecialNumberList();
                                      if(resulPair != null) {
                                          ArrayList<AirSpecialNumber> specialNumberListFromServer = resulPair.first;
                                          String specialNumberReadDate = resulPair.second;
                                          syncSpecialNumberWithServer(specialNumberListFromServer, specialNumberReadDate, isVersionUpgraded);
                                          if(specialNumberListFromServer != null) specialNumberListFromServer.clear();
                                      }
                                  }
                              }

                              // Success path: clear the update flag, record the time, send the
                              // final end broadcast.
                              AirApplication.getInstance().setUpdateAirUserDB(false);
                              mPreferenceManager.setLastAirUserDBUpdatedTime(Calendar.getInstance().getTimeInMillis());
                              broadcastUpdateAirUserDBFinish(true);
                              // Zero is published only when no new unblocked user was inserted,
                              // clearing any earlier badge.
                              if(badgeCount == 0){
                                  mPreferenceManager.setFriendBadgeCount(badgeCount);
                                  updateBadge(badgeCount);
                              }

                              // Restarts the profile photo download stopped at the start of the
                              // sync.
                              WasProfilePhotoDownloadTask.getInstance().execute();
                          }else{
                              handleUserDBUpdateCancel(true);
                          }
                    }
                }
            }   

        }//End of Locked UPDATE AIR USER DB
        
    }
    
    /**
     * When the flag is set or bForceCancel is true, the update flag is cleared and an end
     * broadcast with true is sent. The return value is true when forced, otherwise the current
     * flag; for example, flag false and no force has no side effects and returns false.
     */
    private boolean handleUserDBUpdateCancel(final boolean bForceCancel){
        boolean result = true;
        if(mCancelUpdateAirUserDB || bForceCancel) {
            AirApplication.getInstance().setUpdateAirUserDB(false);
            broadcastUpdateAirUserDBFinish(true);
        }
        return bForceCancel ? result : mCancelUpdateAirUserDB; 
    }
    
	/**
	 * Builds a comma-joined pn:name string from the contacts and a comma-joined pkKey string from
	 * stored rows, then calls getBuddyStatus. The returned map gets a pnList entry only when the
	 * contact string was actually sent.
	 */
	private HashMap<String, Object> getUserListFromGetBuddyStatus(
					  final ArrayList<AirUser> contactList, final ArrayList<AirUser> myPeopleList
					, final boolean isAutoUpdate, final boolean isClear
					, final String syncVersion, final String lastSentPnList){

		StringBuffer sbPn = new StringBuffer();	
		if(contactList != null) {
			for(int i=0; i < contactList.size(); i++){
				AirUser contactUser = contactList.get(i);
				if(contactUser != null && !ValidationUtils.isEmpty(contactUser.getPn())){
					if(sbPn.length() > 0) sbPn.append(",");
					String name = contactUser.getName();
					// Commas are removed from names because the comma separates entries in the
					// request string.
					if( name!=null ) name = name.replaceAll(",", "");
					sbPn.append(contactUser.getPn() + ":" + name);
				}
			}
		}
		
		// 이전에 보낸 연락처와 같으면 전송하지 않음
		boolean skipSendContact = ValidationUtils.isSame(lastSentPnList,sbPn.toString()) ;
		if(skipSendContact && !isClear){
			sbPn.setLength(0);
		}

		StringBuffer sbPkKey = new StringBuffer();
		if(myPeopleList != null) {
			for(AirUser airUser : myPeopleList){
				// Only stored rows of type 1, 2 or 3 with a non-empty, non-channel-talk pkKey are
				// sent by key; type 0 rows are not.
				if(airUser != null && (
						airUser.getUserType() == 1
						|| airUser.getUserType() == 3
						|| airUser.getUserType() == 2
						)
						&& !ValidationUtils.isEmpty(airUser.getPkKey())
						&& !ValidationUtils.isChannelTalk(airUser.getPkKey())) { //채널톡 제외
					if(sbPkKey.length() > 0) sbPkKey.append(",");
					sbPkKey.append(airUser.getPkKey());
				}
			}
		}
		
		HashMap<String,Object> map = UserDao.getBuddyStatus(mPreferenceManager.getCookie(), sbPn.toString(), sbPkKey.toString()
				, true, isAutoUpdate, isClear
				, syncVersion);
		
		// Putting pnList only when not skipped keeps the saved string from being rewritten with
		// data the server never received.
		if(map!=null && !skipSendContact){
			map.put("pnList", sbPn.toString());
		}
		return map;

	}
	
	
	/**
	 * Builds the same two strings as the getBuddyStatus variant but always sends the full contact
	 * list, with no version.
	 */
	private HashMap<String, Object> getUserList(final ArrayList<AirUser> contactList
			, final ArrayList<AirUser> myPeopleList
			, final boolean isAutoUpdate, final boolean isClear){

		StringBuffer sbPn = new StringBuffer();	
		if(contactList != null) {
			for(int i=0; i < contactList.size(); i++){
				AirUser contactUser = contactList.get(i);
				if(contactUser != null && !ValidationUtils.isEmpty(contactUser.getPn())){
					if(sbPn.length() > 0) sbPn.append(",");
					String name = contactUser.getName();
					if( name!=null ) name = name.replaceAll(",", "");
					sbPn.append(contactUser.getPn() + ":" + name);
				}
			}
		}
		
		StringBuffer sbPkKey = new StringBuffer();
		if(myPeopleList != null) {
			for(AirUser airUser : myPeopleList){
				if(airUser != null && (
						airUser.getUserType() == 1
						|| airUser.getUserType() == 3
						|| airUser.getUserType() == 2
						)
						&& !ValidationUtils.isEmpty(airUser.getPkKey())
						&& !ValidationUtils.isChannelTalk(airUser.getPkKey())) { //채널톡 제외
					if(sbPkKey.length() > 0) sbPkKey.append(",");
					sbPkKey.append(airUser.getPkKey());
				}
			}
		}
		
		return UserDao.getUserStatus(mPreferenceManager.getCookie(), sbPn.toString(), sbPkKey.toString(), true, isAutoUpdate, isClear);
	}
	
	/**
	 * Listeners read the new count from the BADGE_COUNT extra.
	 */
	private void updateBadge(final int badgeCount){
    	Intent intent = new Intent();
		intent.setAction("net.daum.air.SYNC_FRIENDS_BADGE_COUNT");
    	intent.putExtra("BADGE_COUNT", badgeCount);
    	mContext.sendBroadcast(intent);
	}
	
    /**
     * Sent once at the start of each sync, before any cancel check.
     */
    private void broadcastUpdateAirUserDBStart(){
        Intent intent = new Intent();
        intent.setAction("net.daum.air.UPDATE_AIR_USER_DB_START");
        mContext.sendBroadcast(intent);
    }
    /**
     * FINISH_GET_USER_STATUS is true for a completed or cancelled sync, and false for batch
     * refreshes, for the early return on cancel and for removeAllAirUser.
     */
    private void broadcastUpdateAirUserDBFinish(final boolean isFinishGetUserStatus){
    	Intent intent = new Intent();
		intent.setAction("net.daum.air.UPDATE_AIR_USER_DB_END");
		intent.putExtra("FINISH_GET_USER_STATUS", isFinishGetUserStatus);
		mContext.sendBroadcast(intent);
    }
    
	/**
	 * A null list leaves the block table untouched; otherwise the table is replaced wholesale and
	 * the caller's list is emptied.
	 */
	public void syncBlockWithServer(ArrayList<AirBlock> blockListFromServer) {
		AirStopWatch stopWatch = new AirStopWatch();
		stopWatch.start();
		if (blockListFromServer != null) {
			mAirBlockDao.replaceAll(blockListFromServer);
			blockListFromServer.clear();
		}
	}
    
	public void updateAirUser(AirUser airUser) {
		mAirUserDao.update(airUser);
	}
	
	/**
	 * Builds invite candidates: contacts with cell-phone numbers, minus anyone already stored,
	 * deduplicated by number and optionally sorted. Blocked stored users are excluded too, because
	 * the stored list includes them.
	 */
	public ArrayList<AirUser> getContactListForInvite(String sortKey) {
		AirStopWatch stopWatch = new AirStopWatch();
		stopWatch.start();
		final ArrayList<AirUser> airUserList = mAirUserDao.selectAll(true, true);
		stopWatch.start();
		ArrayList<AirUser> contactListWithoutDuplicatedPhoneNuber = ContactManager.getInstance().getContactList();
		ArrayList<AirUser> result = new ArrayList<AirUser>();
	  
		if(contactListWithoutDuplicatedPhoneNuber!=null && !contactListWithoutDuplicatedPhoneNuber.isEmpty() ) {
			stopWatch.start();
			for(AirUser contactUser : contactListWithoutDuplicatedPhoneNuber){
				// Only numbers that isCellPhoneNumber accepts are kept as invite candidates.
				if(ValidationUtils.isCellPhoneNumber(contactUser.getPn())) result.add(contactUser);
			}
			
			// 국가코드를 붙인 번호로 등록된 mypeople 사용자도 제외
			String mCountryCode = mPreferenceManager.getCountryCode();
			// A stored number without a leading plus is also matched in its country-code form; for
			// example, with country code +1 and stored 5551234, a contact saved as +15551234 is
			// removed.
			if(!ValidationUtils.isEmpty(mCountryCode)){
				for(AirUser airUser: airUserList) {
					if(ValidationUtils.isEmpty(airUser.getPn())) continue;
					if(!(airUser.getPn().startsWith("+"))){
						AirUser contactUser = new AirUser();
						contactUser.setPn(mCountryCode + airUser.getPn());
						result.remove(contactUser);
					}
				}
			}
			
			// Both this and the probe removal above depend on AirUser.equals matching contacts to
			// stored rows.
			result.removeAll(airUserList);
			result = removeDupPn(result);
			
			stopWatch.start();
			if(sortKey!=null) {
				sort(result, sortKey);
			}
		} 
		return result;
	}
	/**
	 * Keeps the first entry for each phone number and preserves input order. Every pn must be
	 * non-null, since a TreeSet with natural ordering rejects null.
	 */
	private ArrayList<AirUser> removeDupPn(ArrayList<AirUser> src){
		Set<String> totalUniqueNumber = new TreeSet<String>();
		ArrayList<AirUser> resultWithoutDup = new ArrayList<AirUser>();
		for(AirUser au : src)	{
			if(!totalUniqueNumber.contains(au.getPn())) {
				totalUniqueNumber.add(au.getPn());
				resultWithoutDup.add(au);
			}
		}
		return resultWithoutDup;		
	}
	
	/**
	 * Merges contacts and stored people into one list: contacts sorted by name and collapsed per
	 * name, stored objects substituted for matching contacts, blocked users optionally dropped,
	 * then optionally sorted. Without contacts, the stored list is returned as selected, with
	 * blocked users and without the sort.
	 */
	public ArrayList<AirUser> getAllList(boolean isIncludeBlockedUser, String sortKey) {
		AirStopWatch stopWatch = new AirStopWatch();
		stopWatch.start();
		ArrayList<AirUser> airUserList = mAirUserDao.selectAll(true, true);
		stopWatch.start();
		ArrayList<AirUser> contactListWithoutDuplicatedPhoneNuber = ContactManager.getInstance().getContactList();
		ArrayList<AirUser> result;
		if(contactListWithoutDuplicatedPhoneNuber!=null && !contactListWithoutDuplicatedPhoneNuber.isEmpty() ) {
			stopWatch.start();
			// Sorting by name puts equal names next to each other, which the collapse below
			// depends on; names must be non-null for the equals call.
			sort(contactListWithoutDuplicatedPhoneNuber, "name");
			
			// 같은 이름이 이어지면 휴대폰 번호를 우선으로 하나만 남김
			result = new ArrayList<AirUser>();
			// Runs of equal names keep cell numbers over others. A landline then a cell keeps only
			// the cell; a cell then a landline keeps the cell; two cells are both kept; two
			// landlines keep the first.
			for(AirUser contactUser : contactListWithoutDuplicatedPhoneNuber){
				if(result.isEmpty()) {
					result.add(contactUser);
				} else {
					AirUser tempUser = result.get(result.size() - 1);
					if(tempUser.getName().equals(contactUser.getName())) {
						if(ValidationUtils.isCellPhoneNumber(contactUser.getPn())) {
							if(!ValidationUtils.isCellPhoneNumber(tempUser.getPn())) {
								result.remove(tempUser);
							}
							result.add(contactUser);
						}
					} else {
						result.add(contactUser);
					}
				}
			}
			// 연락처를 제거하고 미플에 등록된 연락처를 포함한다.
			ArrayList<AirUser> removeList = new ArrayList<AirUser>();
			// removeList holds stored users with no matching contact. Removing them leaves
			// airUserList with only stored users that match a contact, and those stored objects
			// then replace their contact entries in the result.
			removeList.addAll(airUserList);
			removeList.removeAll(result);
			airUserList.removeAll(removeList);
			result.removeAll(airUserList);
			result.addAll(airUserList);
			
			
			// An explicit iterator is used so entries can be removed while walking the list.
			if(!isIncludeBlockedUser){
				stopWatch.start();
				ListIterator<AirUser> airUserRemoveLi = result.listIterator();
				while(airUserRemoveLi.hasNext()){
					AirUser airUser = airUserRemoveLi.next();
					if(airUser.isBlocked()) {
						airUserRemoveLi.remove();
					}
				}
			}

			stopWatch.start();
			if(sortKey!=null) {
				sort(result, sortKey);
			}
			
		} else {
			result = airUserList;
		}
		return result;
	}

	/**
	 * 새친구 초대 검색 리스트
	 * 
	 */
	public ArrayList<AirUser> getSearchList(ArrayList<AirUser> airUserList,String keyword,String sortKey) {

        // Spaces are stripped from the keyword and from each phone number and name before
        // matching, so a search for 010 1234 also matches 0101234.
        String filter = keyword;
        if(filter!=null) {
        	filter = filter.trim().replaceAll(" ","");
        }
		
        ArrayList<AirUser> searchList = new ArrayList<AirUser> ();
        // airUserList must be non-null. A match on the number makes the name check unnecessary;
        // otherwise the name is tested with HangulUtils' chosung search.
        for (AirUser airUser : airUserList) {
            if(airUser!=null) {
                boolean isFilterd = false;
                if(!ValidationUtils.isEmpty(airUser.getPn())) {
                	String phoneNumber = airUser.getPn().trim().replaceAll(" ","");
                    if(ValidationUtils.isContains(phoneNumber,filter)) {
                        isFilterd = true;
                    }
                }
                if(isFilterd==false){
                    if(!ValidationUtils.isEmpty(airUser.getName())) {
                    	String name = airUser.getName().trim().replaceAll(" ","");
                        isFilterd = HangulUtils.getHangulChosungSearch(name,filter);
                    }
                }

                if (isFilterd) {
                    searchList.add(airUser);
                }
            }
        }

        if(sortKey!=null) {
        	sort(searchList, sortKey);
        }
                
        return searchList;
	}
	
	
    /**
     * Only the key name sorts; any other key, or null, leaves the list order unchanged.
     */
    public void sort(ArrayList<AirUser> airUserList, String key){
        if(airUserList != null) {
            if("name".equals(key)) {
            	Collections.sort(airUserList, new SortUtil.AirUserNameCompare());
            }
        }
    }

    /**
     * Asks the server to change the block state and touches local data only when the server
     * returns 0. With an inviteKey only a broadcast is sent; otherwise the stored row and the
     * block table are updated before the broadcast. Any other return code is passed back with no
     * local change.
     */
    public int setBlockFriend(final String pkKey, final String inviteKey, final boolean isBlock, final boolean isSpamCheck) {
        
        int rtn = UserDao.setMsgBlock(mPreferenceManager.getCookie(), pkKey, inviteKey, isBlock, isSpamCheck);
        if(rtn == 0){
        	if(!ValidationUtils.isEmpty(inviteKey)){
                Intent intent = new Intent("net.daum.air.UPDATE_BLOCKED_AIR_USER");
                intent.putExtra("inviteKey", inviteKey);
                mContext.sendBroadcast(intent);
        	}else{
        		AirUser airUser = getMyPeople(pkKey);
                if(airUser != null) {
                	airUser.setIsBlocked(isBlock);
                    // Blocking also clears favorite status; unblocking with an existing thumbnail
                    // flags the contact photo for refresh.
                    if(isBlock) {
                        airUser.setIsFavorite(false);
                    } else {
                    	if(existThumbnailPhotoByPkKey(airUser.getPkKey())) airUser.setNeedContactPhotoUpdate(true);
                    }
                    updateAirUser(airUser);
                }
                AirBlock block = new AirBlock();
                block.setPkKey(pkKey);

                // The block table is updated even when no stored user row exists for the key.
                if(isBlock) mAirBlockDao.insert(block);
        		else mAirBlockDao.delete(block);    		

		        Intent intent = new Intent("net.daum.air.UPDATE_BLOCKED_AIR_USER");
		        intent.putExtra("pkKey", pkKey);
		        mContext.sendBroadcast(intent);
        	}
        }
        return rtn;
    }
    
    /**
     * Prefers the server's block list: it is sorted by name, and any user missing locally is
     * inserted as type 1 with a download flag when it has a photo URI. A block row is added for
     * every entry. If the server call yields null, the list is built from local data instead.
     */
    public ArrayList<AirUser> getBlockFriendsList(){
    	ArrayList<AirUser> airUserList = UserDao.getBlockBuddyList(mPreferenceManager.getCookie());
    	if(airUserList != null){
    		sort(airUserList, "name");
    		// Two transactions are opened, one per DAO, and closed in reverse order after the
    		// loop.
    		SQLiteDatabase mDB = mAirUserDao.beginTransaction();
    		SQLiteDatabase blockDB = mAirBlockDao.beginTransaction();
    		for(AirUser airUser : airUserList){
    			AirUser mypeoplebyDB = mAirUserDao.selectByPkKey(airUser.getPkKey());
    			if(mypeoplebyDB == null){
    				airUser.setUserType(1);
    				if(!ValidationUtils.isEmpty(airUser.getPhotoUri())) airUser.setNeedDBPhotoUpdate(true);
    				mAirUserDao.safeInsert(airUser);
    			}
        		AirBlock auBlock = mAirBlockDao.select(airUser.getPkKey());
        		if(auBlock == null) {
        			auBlock = new AirBlock();
        			auBlock.setPkKey(airUser.getPkKey());
        			mAirBlockDao.insert(auBlock);
        		}
    		}
    		mAirBlockDao.endTransaction(blockDB);
			mAirUserDao.endTransaction(mDB);
    	}else{
    		// Fallback: stored blocked users plus a bare AirUser carrying only the pkKey for each
    		// block row not already present, matched through AirUser.equals.
    		ArrayList<AirUser> mypeoplelist = mAirUserDao.selectAllBlockUser();
    		ArrayList<AirBlock> list = mAirBlockDao.selectAll();
			//mypeople list에 block 리스트를 포함시킴
			for(AirBlock auBlock : list){
				AirUser temp = new AirUser();
				temp.setPkKey(auBlock.getPkKey());
				if(!mypeoplelist.contains(temp)) mypeoplelist.add(temp);
			}
			sort(mypeoplelist, "name");
			airUserList = mypeoplelist;
    	}
    	return airUserList;
    }

    public boolean isBlockUser(final String pkKey) {
    	
    	// Being blocked is decided only by the block table, not by the user row's blocked flag.
    	final AirBlock airBlock = mAirBlockDao.select(pkKey);

        if (airBlock == null) {
            return false;
        } 
        return true;

    }
    
    public int setGroupMsgBlockFriend(final String gid, final boolean isBlock) {
        // Returns the server's result code unchanged; no local table is touched here.
        return UserDao.setGroupMsgBlock(mPreferenceManager.getCookie(), gid, isBlock);
    }
    
    public void syncGroupMsgBlockList(){
        // The server answers with a comma-separated string of group ids; null leaves the local
        // list as it is, otherwise it is replaced in full.
        final String groupList = UserDao.getGroupMsgBlockList(mPreferenceManager.getCookie());

        if (groupList != null) {
            final String[] gidArray = groupList.split(",");
            
            AirPushNotiBlockDao.getInstance().replaceAllGroup(gidArray);
        }  
    }
    
    public void addFavorite(Context context, String invite_key) {
        // Unknown keys are ignored with no broadcast; the broadcast goes through the context
        // passed in, not the stored one.
        AirUser airUser = mAirUserDao.selectByPkKey(invite_key);
        if(airUser != null){
            airUser.setIsFavorite(true);
            mAirUserDao.update(airUser);
            Intent intent = new Intent();
            intent.setAction("net.daum.air.UPDATE_FAVORITE");
            context.sendBroadcast(intent);   
        }
    }
    
    public void removeFavorite(Context context, String invite_key) {
        // Clears the favorite flag and sends the same UPDATE_FAVORITE action as addFavorite.
        AirUser airUser = mAirUserDao.selectByPkKey(invite_key);
        airUser.setIsFavorite(false);
        mAirUserDao.update(airUser);
        Intent intent = new Intent();
        intent.setAction("net.daum.air.UPDATE_FAVORITE");
        context.sendBroadcast(intent);    
    }
    
    public boolean isFavoriteUser(final String pkKey) {
        // An unknown key counts as not a favorite.
        final AirUser user = mAirUserDao.selectByPkKey(pkKey);
        if(user != null){
            return user.isFavorite();
        }
        return false;
    }

    /**
     * Inserts new special numbers and updates changed ones in one transaction. Each entry that is
     * new or changed, or every entry after a version upgrade, starts its own thumbnail download
     * when it has a thumbnail URL. After the commit the read date is saved as the local hash. A
     * null or empty list changes nothing, including the hash.
     */
    private void syncSpecialNumberWithServer(ArrayList<AirSpecialNumber> specialNumberListFromServer, String specialNumberReadDate, final boolean isVersionUpgraded) {
        final AirStopWatch stopWatch = new AirStopWatch();
        stopWatch.start();
        if (specialNumberListFromServer != null && specialNumberListFromServer.size() > 0) {
            final AirSpecialNumberDao mAirSpecialNumberDao = AirSpecialNumberDao.getInstance();
            final SQLiteDatabase db = mAirSpecialNumberDao.beginTransaction();
            for(int i=0; i< specialNumberListFromServer.size();i++){
                AirSpecialNumber specialNumberFromServer = specialNumberListFromServer.get(i);
                AirSpecialNumber specialNumberFromDB = mAirSpecialNumberDao.selectByPkKey(specialNumberFromServer.getPkKey());
                boolean thumbNailUpdate = false;
                if(specialNumberFromDB == null){
                	mAirSpecialNumberDao.insert(specialNumberFromServer);
                    thumbNailUpdate = true;
                }else{
                    if(!specialNumberFromServer.isSameSpecialNumberInfo(specialNumberFromDB)){
                    	mAirSpecialNumberDao.update(specialNumberFromServer);
                        thumbNailUpdate = true;
                    }
                }
		        if(!ValidationUtils.isEmpty(specialNumberFromServer.getThumbnailUrl()) && (thumbNailUpdate || isVersionUpgraded)) {
		        	WasSpecialNumberThumbnailDownloadTask specialNumberThumbnailDownloadTask = new WasSpecialNumberThumbnailDownloadTask(mContext);
		        	specialNumberThumbnailDownloadTask.execute(new AirSpecialNumber[]{specialNumberFromServer});
		        }
            }
            mAirSpecialNumberDao.endTransaction(db);

            // Emptied here as well as by the caller, so the downloads keep only the single entries
            // handed to them.
            specialNumberListFromServer.clear();
            AirHashableData _hashableData = AirHashableDataDao.getInstance().getData("specail_number");
            if(_hashableData == null){
            	_hashableData = new AirHashableData("specail_number", specialNumberReadDate, null);
            }else{
            	_hashableData.setLocalHash(specialNumberReadDate);
            }
        	AirHashableDataDao.getInstance().setData(_hashableData);
		}	
    }
    
    /**
     * Writes the whole array to the thumbnail path derived from pkKey. Any exception, including a
     * null array, ends in the catch and returns false.
     */
    public boolean saveThumbnailPhotoByPkKey(String pkKey, byte[] photo) {
    	FileOutputStream fout = null;
    	try {
			String file = FileUtils.getProfileThumbnailPhotoFilePath(pkKey);
			fout = new FileOutputStream(file);
			fout.write(photo, 0, photo.length);
		} catch (Exception e) {
			if(fout != null)
				try {
					fout.close();
				} catch (IOException e1) {
				}
			return false;
		} finally {
			if(fout != null)
				try {
					fout.close();
				} catch (IOException e1) {
				}
		}
		return true;
    }

    /**
     * Returns null for an empty key, a missing file or any read error; the read length comes from
     * available() on the opened stream.
     */
    public byte[] getThumbnailPhotoByPkKey(String pkKey) {
    	byte[] thumbnail = null;
    	if(ValidationUtils.isEmpty(pkKey)) return thumbnail;
    	if(!FileUtils.isExistProfileThumbnailPhotoFile(pkKey)) return thumbnail;
    	try {
			String file = FileUtils.getProfileThumbnailPhotoFilePath(pkKey);
			FileInputStream fin = new FileInputStream(file);
			thumbnail = FileUtils.readBytes(fin, fin.available());
		} catch (Exception e) {
			return thumbnail;
		}
		return thumbnail;
    }

    public void deleteThumbnailPhotoByPkKey(String pkKey) {
    	// An empty key or an absent file returns without touching the file system.
    	if(ValidationUtils.isEmpty(pkKey)) return;
    	if(!FileUtils.isExistProfileThumbnailPhotoFile(pkKey)) return;
		String file = FileUtils.getProfileThumbnailPhotoFilePath(pkKey);
		File fileHandler = new File(file);
		fileHandler.delete();
    }

    /**
     * Checks the file directly with File.exists instead of through
     * FileUtils.isExistProfileThumbnailPhotoFile.
     */
    public boolean existThumbnailPhotoByPkKey(String pkKey) {
    	if(ValidationUtils.isEmpty(pkKey)) return false;
		String file = FileUtils.getProfileThumbnailPhotoFilePath(pkKey);
		File fileHandler = new File(file);
    	return fileHandler.exists();
    }
    
    private String getPkKeyForGroupThumbnailPath(Long groupSeq){
    	// Group thumbnails share the user thumbnail folder under a prefixed key; for example,
    	// sequence 42 becomes group_42.
    	return String.format("group_%d", groupSeq);
    }
    
    public boolean saveGroupThumbnailPhoto(Long groupSeq, byte[] photo) {
    	return saveThumbnailPhotoByPkKey(getPkKeyForGroupThumbnailPath(groupSeq), photo);
    }
    
    public byte[] getGroupThumbnail(Long groupSeq) {
    	return getThumbnailPhotoByPkKey(getPkKeyForGroupThumbnailPath(groupSeq));
    }

    public void deleteGroupThumbnail(Long groupSeq) {
    	deleteThumbnailPhotoByPkKey(getPkKeyForGroupThumbnailPath(groupSeq));
    }
    
    public boolean existGroupThumbnail(Long groupSeq) {
    	return existThumbnailPhotoByPkKey(getPkKeyForGroupThumbnailPath(groupSeq));
    }
    
    /**
     * Builds the signed-in user's own profile entirely from preferences, with user type and buddy
     * type both set to 0; nothing is read from or written to the database.
     */
    public AirUser buildMyprofileUser(){
        AirUser airUser = new AirUser();
        airUser.setDaumId(mPreferenceManager.getDaumId());
        airUser.setName(mPreferenceManager.getName());
        airUser.setPhotoCount(mPreferenceManager.getProfilePhotoCount());
        airUser.setPhotoUri(mPreferenceManager.getProfilePhotoMediaKey());
        airUser.setPkKey(mPreferenceManager.getPkKey());
        airUser.setPn(mPreferenceManager.getPn());
        airUser.setServerBirthDay(mPreferenceManager.getBirthDay());
        airUser.setServerBirthDayYyyyMmDd(mPreferenceManager.getBirthDayYyyyMmDd());
        airUser.setServerEmail(mPreferenceManager.getEmail());
        airUser.setStatus(mPreferenceManager.getStatus());
        airUser.setUserType(0);
        airUser.setBuddyType(0);
       
        return airUser;
    }
    
    /**
     * Reuses an already downloaded full-size file for the chosen media key or downloads it. On
     * success it copies the file to a freshly generated path, deletes the old profile file and the
     * temporary copies, stores the new key and path, and evicts the cached image. A failed
     * download returns false with nothing changed.
     */
    public boolean changeMyProfileMainPhoto(String currentMediaKey){
        String newPhotoFilePath = FileUtils.generateImageFilePath();
        String localChoicedMainPhotoFilePath = C.Value.INVISIBLE_VOLATILE_THUMBNAIL_FOLDER_PATH+ FileUtils.getFullSizePhotoFileName(currentMediaKey);
        boolean result = false;
        if(FileUtils.isExistFile(localChoicedMainPhotoFilePath)) result = true;
        else result = MediaDao.download(mPreferenceManager.getCookie(), localChoicedMainPhotoFilePath, currentMediaKey, "img", null); 
        
        if(result){
            // The copy is made before the deletes, so the chosen file is gone only after the new
            // path holds its contents.
            FileUtils.fileCopy(localChoicedMainPhotoFilePath, newPhotoFilePath);
            FileUtils.deleteFile(mPreferenceManager.getProfilePhotoFilePath());
            FileUtils.deleteFile(localChoicedMainPhotoFilePath);
            FileUtils.deleteFile(WasMediaManager.getVolatileThumbnailFilePath(currentMediaKey));
            
            mPreferenceManager.setProfilePhotoMediaKey(currentMediaKey);
            mPreferenceManager.setProfilePhotoFilePath(newPhotoFilePath);
            // Evicts by the user's own pkKey so views reload the new main photo.
            AirProfileImageLoader.getInstance().deleteCache(mPreferenceManager.getPkKey(), AirProfileImageLoader.FLAG_PKKEY);
            return true;
        }else{
            return false;
        }
    }
}
