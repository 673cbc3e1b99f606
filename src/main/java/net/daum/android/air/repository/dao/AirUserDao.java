/*
 * Keeps a SQLite table of AirUser rows alongside an in-memory list that mirrors the whole table
 * once loaded. The list stays null until selectAll reads the table. After that, most select
 * methods answer from the list and hand back copies, while each write changes the list first and
 * then the table. One lock guards both the list and an insert counter, which lets a load notice
 * inserts written meanwhile and throw its list away. buildContentValues and getAirUserFromCursor
 * convert between AirUser and the column order of ALL_COLUMNS.
 */
package net.daum.android.air.repository.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;

import java.util.ArrayList;

import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.repository.sqlite.AirUserSqliteHelper;

/**
 * A single instance from getInstance shares one cache among all callers, so every cache access
 * below goes through mCachedUserListLock.
 */
public final class AirUserDao {

	private static final String TAG = AirUserDao.class.getSimpleName();
	private static final boolean TR_LOG = false;

	/**
	 * Query projection whose order getAirUserFromCursor reads by position: index 0 is seq and
	 * index 24 is profileLastSeenTime. Adding or reordering a column means changing both places.
	 */
	public static final String[] ALL_COLUMNS = {
			"seq",
			"status",
			"pn",
			"name",
			"is_new",
			"need_photoupdate",
			"photo_uri",
			"is_blocked",
			"server_email",
			"server_birthday",
			"is_favorite",
			"need_internal_db_photoupdate",
			"pk_key",
			"pc_only",
			"user_type",
			"server_birthday_yyyymmdd",
			"daum_id",
			"flag",
			"buddy_type",
			"invitable",
			"isNauUser",
			"photoCount",
			"isNewPhoto",
			"profileUpTime",
			"profileLastSeenTime"
	};

	private static final String FILTER = "mypeople";
	/**
	 * Created eagerly during class initialization, so getInstance needs no locking.
	 */
	private static final AirUserDao mSingleton = createInstance();
	
	private final Object mCachedUserListLock = new Object();
	/**
	 * null means not loaded yet, while an empty list means loaded and empty, as after deleteAll;
	 * the select methods treat these two states differently.
	 */
	private ArrayList<AirUser> mCachedUserList = null;
	/** Bumped before and after each insert's table write; guarded by mCachedUserListLock. */
	private int mInsertCount = 0;
	
	private AirUserDao() {
		// DO NOTHING!
	}

	private static AirUserDao createInstance() {
		return new AirUserDao();
	}

	public static AirUserDao getInstance() {
		return mSingleton;
	}

	/**
	 * String fields are put only when non-null, so an update leaves those columns as stored
	 * instead of nulling them. Primitive fields are always written. seq is never put.
	 */
	public static ContentValues buildContentValues(AirUser airUser) {
		ContentValues initialValues = new ContentValues();

		if (airUser.getStatus() != null) {
			initialValues.put("status", airUser.getStatus());
		}

		if (airUser.getPn() != null) {
			initialValues.put("pn", airUser.getPn());
		}

		if (airUser.getName() != null) {
			initialValues.put("name", airUser.getName());
		}

		initialValues.put("is_new", airUser.isNew());
		initialValues.put("need_photoupdate", airUser.needContactPhotoUpdate());

		if (airUser.getPhotoUri() != null) {
			initialValues.put("photo_uri", airUser.getPhotoUri());
		}

		initialValues.put("is_blocked", airUser.isBlocked());

		if (airUser.getServerEmail() != null) {
			initialValues.put("server_email", airUser.getServerEmail());
		}

		if (airUser.getServerBirthDay() != null) {
			initialValues.put("server_birthday", airUser.getServerBirthDay());
		}

		initialValues.put("is_favorite", airUser.isFavorite());
		initialValues.put("need_internal_db_photoupdate", airUser.needDBPhotoUpdate());

		if (airUser.getPkKey() != null) {
			initialValues.put("pk_key", airUser.getPkKey());
		}

		initialValues.put("pc_only", airUser.isPcOnly());
		initialValues.put("user_type", airUser.getUserType());

		if (airUser.getServerBirthDayYyyyMmDd() != null) {
			initialValues.put("server_birthday_yyyymmdd", airUser.getServerBirthDayYyyyMmDd());
		}

		if (airUser.getDaumId() != null) {
			initialValues.put("daum_id", airUser.getDaumId());
		}

		initialValues.put("flag", airUser.getFlag());
		initialValues.put("buddy_type", airUser.getBuddyType());
		initialValues.put("invitable", airUser.isInvitable());
		initialValues.put("isNauUser", airUser.isNauUser());
        initialValues.put("photoCount", airUser.getPhotoCount());
        initialValues.put("isNewPhoto", airUser.isNewPhoto());
        
        initialValues.put("profileUpTime", airUser.getProfileUpTime());
        
        // A profileLastSeenTime of 0 is left out, so an update keeps the stored value.
        if (airUser.getProfileLastSeenTime() != 0) {
            initialValues.put("profileLastSeenTime", airUser.getProfileLastSeenTime());
        }
        
		return initialValues;
	}
	
	/**
	 * Reads by position, so the cursor must come from a query using ALL_COLUMNS. Column 0 (seq) is
	 * skipped, and an integer flag maps to true only when it is exactly 1; a stored 2, for
	 * example, reads as false.
	 */
	public static AirUser getAirUserFromCursor(Cursor cursor) {
		AirUser result = new AirUser();
		
		result.setStatus(cursor.getString(1));
		result.setPn(cursor.getString(2));
		result.setName(cursor.getString(3));
		result.setIsNew((cursor.getInt(4) == 1 ? true : false));
		result.setNeedContactPhotoUpdate((cursor.getInt(5) == 1 ? true : false));
		result.setPhotoUri(cursor.getString(6));
		result.setIsBlocked((cursor.getInt(7) == 1 ? true : false));
		result.setServerEmail(cursor.getString(8));
		result.setServerBirthDay(cursor.getString(9));
		result.setIsFavorite((cursor.getInt(10) == 1 ? true : false));
		result.setNeedDBPhotoUpdate((cursor.getInt(11) == 1 ? true : false));
		result.setPkKey(cursor.getString(12));
		result.setPcOnly((cursor.getInt(13) == 1 ? true : false));
		result.setUserType(cursor.getInt(14));
		result.setServerBirthDayYyyyMmDd(cursor.getString(15));
		result.setDaumId(cursor.getString(16));
		result.setFlag(cursor.getInt(17));
		result.setBuddyType(cursor.getInt(18));
		result.setInvitable((cursor.getInt(19) == 1 ? true : false));
		result.setNauUser((cursor.getInt(20) == 1 ? true : false));
		result.setPhotoCount(cursor.getInt(21));
		result.setIsNewPhoto((cursor.getInt(22) == 1 ? true : false));
		result.setProfileUpTime(cursor.getInt(23));
		result.setProfileLastSeenTime(cursor.getInt(24));
		
		return result;
	}
	
	/**
	 * Both transaction calls only delegate to the shared helper instance, which owns the database.
	 */
	public SQLiteDatabase beginTransaction() {
		return AirUserSqliteHelper.mInstance.beginTransaction();
	}

	public void endTransaction(SQLiteDatabase dbInstance) {
		AirUserSqliteHelper.mInstance.endTransaction(dbInstance);
	}

	/**
	 * When the cache is loaded, a copy is added, so later edits to the caller's object do not
	 * reach the cache; when it is unloaded, only the counter moves. The counter rises once before
	 * and once after the write, so one insert takes it from, say, 4 to 6.
	 */
	private void insert(AirUser airUser) {
		if (airUser != null) {
			
			synchronized (mCachedUserListLock) {
				if (mCachedUserList != null) {
					// Deep copy
					AirUser insertUser = new AirUser();
					insertUser.copyFrom(airUser);
					
					mCachedUserList.add(insertUser);
				}	
				// Counted before the write as well, so a load that reads the table before the row
				// is written sees the count change and does not install its list.
				mInsertCount++;
			}
			
			try {
				SQLiteDatabase db = AirUserSqliteHelper.mInstance.getWritableDatabase();
				// The caller's object, not the cached copy, supplies the row values.
				db.insert("table_air_user", null, buildContentValues(airUser));
				synchronized (mCachedUserListLock) {
					mInsertCount++;
				}
			} catch (SQLiteException e) {
				throw e;
			}
		}
	}

	/**
	 * @param airUser
	 * @return true if new user is appended
	 */
	public boolean safeInsert(AirUser airUser) {
		// A null user or an empty pk key is refused before any transaction starts.
		if (airUser == null || ValidationUtils.isEmpty(airUser.getPkKey())) {
			return false;			
		}

		boolean appendedNewAirUser = false;
		SQLiteDatabase dbInstance = beginTransaction();
		// The lookup uses the cache when it is loaded and the table otherwise, so a key missing
		// from a loaded cache counts as new.
		AirUser loadedAirUser = selectByPkKey(airUser.getPkKey());
		if (loadedAirUser == null) {
			// insert new user only.
			insert(airUser);

			appendedNewAirUser = true;
		}
		endTransaction(dbInstance);
		
		return appendedNewAirUser;
	}
	
	/**
	 * Marks the user new and returns true only when setNewIfNeed is set, the user is not blocked,
	 * and either no stored user exists or the stored one isNotFriend. A blocked newcomer is still
	 * inserted, but the method returns false. setIsNew changes the caller's object before it is
	 * written.
	 */
	public boolean insertOrUpdate(AirUser airUser, boolean setNewIfNeed) {
		if (airUser == null || ValidationUtils.isEmpty(airUser.getPkKey())) {
				return false;
		}

		boolean appendedNewAirUser = false;
		SQLiteDatabase dbInstance = beginTransaction();
		AirUser updatedAirUser = selectByPkKey(airUser.getPkKey());
		if(updatedAirUser == null) {
			if (setNewIfNeed && airUser.isBlocked() == false) {
				airUser.setIsNew(true);
				appendedNewAirUser = true;
			}
			insert(airUser);
		}
		else {
			if(updatedAirUser.isNotFriend() && setNewIfNeed && airUser.isBlocked() == false) {
				airUser.setIsNew(true);
				appendedNewAirUser = true;
			}
			update(airUser);
		}
		endTransaction(dbInstance);
		
		return appendedNewAirUser;
	}
	
	/**
	 * The cache entry is found through indexOf, which relies on AirUser.equals, and is merged with
	 * updateBy. The table row is matched on pk_key, and null string fields leave their columns
	 * untouched.
	 */
	public void update(AirUser airUser) {
		if (airUser != null && !ValidationUtils.isEmpty(airUser.getPkKey())) {

			synchronized (mCachedUserListLock) {
			    if (mCachedUserList != null && mCachedUserList.size() > 0) {
			        int index = mCachedUserList.indexOf(airUser);
			        if (index >= 0) {
			            AirUser cachedUser = mCachedUserList.get(index);
			            cachedUser.updateBy(airUser);
			        }
			    }
			}
			
			try {
				SQLiteDatabase db = AirUserSqliteHelper.mInstance.getWritableDatabase();
				String pkKey = airUser.getPkKey();
				db.update("table_air_user", buildContentValues(airUser), "pk_key=?",
						new String[] {String.valueOf(pkKey)});
			} catch (SQLiteException e) {
				throw e;
			}
		}
	}

	/**
	 * Sets need_photoupdate to true for users with a non-empty photo URI and to false for the
	 * rest. The cache is changed first, then the table with two updates whose conditions split the
	 * rows the same way, so a NULL URI and an empty one both count as empty.
	 */
	public void updateNeedContactPhotoUpdateAll() {
		//List 를 순회 하면서 수정한다.
		synchronized (mCachedUserListLock) {
            if (mCachedUserList != null && !mCachedUserList.isEmpty()) {
                for(AirUser user : mCachedUserList) {
                    if (user != null) {
                    	if (!ValidationUtils.isEmpty(user.getPhotoUri())) {
                    		user.setNeedContactPhotoUpdate(true);
                    	}
                    	
                    	else {
                    		user.setNeedContactPhotoUpdate(false);
                    	}
                    }
                }
            }
        }
        
		try {
			ContentValues values = new ContentValues();
			values.put("need_photoupdate", true);
			SQLiteDatabase db = AirUserSqliteHelper.mInstance.getWritableDatabase();
			// Rows with a non-empty photo_uri are flagged; the other rows are cleared, as in the
			// cache.
			db.update("table_air_user", values, "photo_uri IS NOT NULL AND photo_uri <> ''", null); 
			ContentValues clearedValues = new ContentValues();
			clearedValues.put("need_photoupdate", false);
			db.update("table_air_user", clearedValues, "photo_uri IS NULL OR photo_uri = ''", null);
		} catch (SQLiteException e) {
			throw e;
		}
	}
	
	/**
	 * The cache is emptied but stays loaded, so later lookups answer from the empty list without
	 * reading the table.
	 */
	public void deleteAll() {
		synchronized (mCachedUserListLock) {
			if(mCachedUserList != null && !mCachedUserList.isEmpty()) {
				mCachedUserList.clear();
			}
		}
		
		try {
			SQLiteDatabase db = AirUserSqliteHelper.mInstance.getWritableDatabase();
			db.delete("table_air_user", null, null);
		} catch (SQLiteException e) {
			throw e;
		}
	}
	
	public void delete(AirUser airUser) {
		// airUser must be non-null. An empty pk key returns without touching the cache or the
		// table. Otherwise the cache entry is removed by equals and the row by pk_key.
		if (ValidationUtils.isEmpty(airUser.getPkKey())) {
			return;
		}
		
		synchronized (mCachedUserListLock) {
			if(mCachedUserList != null && !mCachedUserList.isEmpty()) {
				mCachedUserList.remove(airUser);
			}
		}
		
		try {
			SQLiteDatabase db = AirUserSqliteHelper.mInstance.getWritableDatabase();
			db.delete("table_air_user", "pk_key=?", new String[]{airUser.getPkKey()});
		} catch (SQLiteException e) {
			throw e;
		}
	}
	
	/**
	 * Two-argument form: there is no invitable-only restriction, and users with buddy type 2 are
	 * kept.
	 */
	public ArrayList<AirUser> selectAll(boolean isIncludeUserTypeFriendOnly, boolean isIncludeBlockedUser) {
	    return selectAll(isIncludeUserTypeFriendOnly, isIncludeBlockedUser, false, true);
	}

    /**
     * Returns the users that pass these filters: blocked users only when isIncludeBlockedUser is
     * set, only user type 0 when isIncludeUserTypeFriendOnly is set, buddy type 1 or non-invitable
     * users dropped when isSelectInvitableOnly is set, and buddy type 2 dropped unless
     * isIncludeChannel is set. With (true, false, false, false), for example, an unblocked type 0
     * user with buddy type 2 is excluded.
     */
    public ArrayList<AirUser> selectAll(boolean isIncludeUserTypeFriendOnly, boolean isIncludeBlockedUser, boolean isSelectInvitableOnly, boolean isIncludeChannel) {
		ArrayList<AirUser> resultAirUserList = new ArrayList<AirUser>();
		
		synchronized (mCachedUserListLock) {
		    if (mCachedUserList != null) {
		        for (AirUser user : mCachedUserList) {
		            boolean doFilter = false;

	                if (isIncludeBlockedUser) {
	                    if (isIncludeUserTypeFriendOnly) {
	                        if (user.getUserType() == 0) {
	                            doFilter = true;
	                        }
	                    } else {
	                        doFilter = true;
	                    }
	                } else {
	                    if (!user.isBlocked()) {
	                        if (isIncludeUserTypeFriendOnly) {
	                            if (user.getUserType() == 0) {
	                                doFilter = true;
	                            }
	                        } else {
	                            doFilter = true;
	                        }
	                    }
	                }
	            
		            if (doFilter) {
                        if (isSelectInvitableOnly && (user.getBuddyType() == 1 || user.isInvitable() == false)) {
                            doFilter = false;
                        }
                    }
		            
		            if (doFilter) {
		                if (isIncludeChannel == false && user.getBuddyType() == 2) {
		                    doFilter = false;
		                }
		            }
		            
	                        
		            if (doFilter) {
		                // Deep copy
                        AirUser newUser = new AirUser();
                        newUser.copyFrom(user);
                        resultAirUserList.add(newUser);
                        continue;
		            }
		        }
		        // Returning here, under the lock, means a loaded cache never leads to a table
		        // read.
		        return resultAirUserList;
		    }
		}

		ArrayList<AirUser>  newCachedUserList = new ArrayList<AirUser>();
		int insertCountAtLoad;
		synchronized (mCachedUserListLock) {
			// The counter is sampled before the query; comparing it again after the read shows
			// whether an insert landed in between.
			insertCountAtLoad = mInsertCount;
		}

		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = AirUserSqliteHelper.mInstance.getWritableDatabase();
			// No selection and no ordering are given, so the cache keeps rows in the order the
			// table returns them.
			cursor = db.query("table_air_user", AirUserDao.ALL_COLUMNS,
					null, null, null, null, null);
			
			while (cursor.moveToNext()) {
				AirUser airUser = getAirUserFromCursor(cursor);
				AirUser createdUser = null;
				
				if (newCachedUserList != null){
					createdUser = new AirUser();
					createdUser.copyFrom(airUser);
					
					// duplicated rows are removed from the table
					if(newCachedUserList.indexOf(createdUser) != -1){
						
						// Matching uses AirUser.equals, so the first row seen is kept. Each later
						// equal row is deleted by its seq, read from column 0, and never reaches
						// the result.
						db.delete("table_air_user", "seq=?",
								new String[]{String.valueOf(cursor.getInt(0))});
						continue;
					}else{
					    newCachedUserList.add(createdUser);
					}
				}
				
		        // Filtering applies only to rows that survived deduplication; the cache list gets
		        // every distinct row whatever the filters are.
		        boolean doFilter = false;
		
                if (isIncludeBlockedUser) {
                    if (isIncludeUserTypeFriendOnly) {
                        if (airUser.getUserType() == 0) {
                            doFilter = true;
                        }
                    } else {
                        doFilter = true;
                    }
                } else {
                    if (!airUser.isBlocked()) {
                        if (isIncludeUserTypeFriendOnly) {
                            if (airUser.getUserType() == 0) {
                                doFilter = true;
                            }
                        } else {
                            doFilter = true;
                        }
                    }
                }
                
                if (doFilter) {
                    if (isSelectInvitableOnly && (airUser.getBuddyType() == 1 || airUser.isInvitable() == false)) {
                        doFilter = false;
                    }
                }
                
                if (doFilter) {
                    if (isIncludeChannel == false && airUser.getBuddyType() == 2) {
                        doFilter = false;
                    }
                }
	
                if (doFilter) {
					// The result holds the objects read from the cursor, while the cache holds
					// copies, so callers cannot change the cache through the returned users.
					resultAirUserList.add(airUser);
				}
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		synchronized (mCachedUserListLock) {
            // A fresh list replaces the cache as a whole, holding every distinct row regardless of
            // the filters. If an insert was written during the load, the cache stays unloaded.
            if (insertCountAtLoad == mInsertCount) {
                // If the counter was 6 when sampled and is 8 now, one insert ran during the read,
                // this branch is skipped, and the next selectAll reads the table again.
                mCachedUserList = new ArrayList<AirUser>();
                mCachedUserList.addAll(newCachedUserList);
            }
        }
		
		return resultAirUserList;
	}

	/**
	 * A loaded cache yields copies of its blocked users. Otherwise the table is queried for
	 * is_blocked = 1, and the cache stays unloaded.
	 */
	public ArrayList<AirUser> selectAllBlockUser() {
		ArrayList<AirUser> resultAirUserList = new ArrayList<AirUser>();
		
		synchronized (mCachedUserListLock) {
            if (mCachedUserList != null) {
                for (AirUser user : mCachedUserList) {
                    AirUser newUser = new AirUser();
                    if (user.isBlocked()) {
                        newUser.copyFrom(user);
                        resultAirUserList.add(newUser);
                    }
                }
                return resultAirUserList;
            }
        }

		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = AirUserSqliteHelper.mInstance.getWritableDatabase();
			cursor = db.query("table_air_user", AirUserDao.ALL_COLUMNS,
					"is_blocked = 1", null, null, null, null);
			
			while (cursor.moveToNext()) {
				resultAirUserList.add(getAirUserFromCursor(cursor));
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return resultAirUserList;
	}

	/**
	 * Looks for the first user flagged new with user type 0, first in the cache when it is loaded,
	 * then in the table. A loaded cache with no match still falls through to the query. With no
	 * match anywhere it returns an empty AirUser rather than null, so callers must test its
	 * fields.
	 */
	public AirUser selectFirstNewUser() {
		AirUser resultFirstNewUser = new AirUser();
		synchronized (mCachedUserListLock) {
            if (mCachedUserList != null) {
                for (AirUser user : mCachedUserList) {
                	if (user.isNew() && user.getUserType() == 0) {
                		return user;
                    }
                }
            }
        }
		
		Cursor cursor = null;
		
		try {
			SQLiteDatabase db = AirUserSqliteHelper.mInstance.getWritableDatabase();
			cursor = db.query("table_air_user", AirUserDao.ALL_COLUMNS,
					"is_new = 1 AND user_type=0 limit 1", null, null, null, null);
			
			while (cursor.moveToNext()) {
				// The first row is returned at once; the finally block still closes the cursor.
				return getAirUserFromCursor(cursor);
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		return resultFirstNewUser;
	}
	
	/**
	 * Use pkKey column to select AirUser.
	 * 
	 * @param pkKey
	 * @return AirUser
	 */
	public AirUser selectByPkKey(String pkKey) {
		AirUser user = null;
		
		// An empty key skips both lookups and yields null.
		if (!ValidationUtils.isEmpty(pkKey)) {
			synchronized (mCachedUserListLock) {
		        if (mCachedUserList != null) {
		            // A probe holding only the key is matched through indexOf, which depends on
		            // AirUser.equals. The hit is copied into the probe, so the caller gets an
		            // object separate from the cache.
		            AirUser keyUser = new AirUser();
		            keyUser.setPkKey(pkKey);
		            
		            int index = mCachedUserList.indexOf(keyUser);
		            if (index != -1) {
		                AirUser cachedUser = mCachedUserList.get(index);
		                if (cachedUser != null) {
		                    keyUser.copyFrom(cachedUser);
		                    user = keyUser;
		                }
		            }
		            
		            // While the cache is loaded, a miss returns null without consulting the table.
		            return user;
		        }
		    }
			
			Cursor cursor = null;
			
			try {
				SQLiteDatabase db = AirUserSqliteHelper.mInstance.getWritableDatabase();
				cursor = db.query("table_air_user", AirUserDao.ALL_COLUMNS,
						"pk_key=?", new String[]{pkKey}, null, null, null);
				
				// If several rows share the key, only the first one is used.
				if (cursor.moveToFirst()) {
					user = getAirUserFromCursor(cursor);
				}
			} catch (SQLiteException e) {
				throw e;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return user;
	}
	
	/**
	 * Use pn column to select AirUser.
	 *  
	 * @param pn
	 * @return AirUser
	 */
	public AirUser selectByPn(String pn) {
		AirUser user = null;
		
		if (!ValidationUtils.isEmpty(pn)) {
			synchronized (mCachedUserListLock) {
		        if (mCachedUserList != null) {
		            AirUser keyUser = new AirUser();
		            keyUser.setPn(pn);
		            // Unlike selectByPkKey, the probe also sets user type 4 before matching; which
		            // fields count for the match is decided by AirUser.equals.
		            keyUser.setUserType(4);
		                        
		            int index = mCachedUserList.indexOf(keyUser);
		            if (index != -1) {
		                AirUser cachedUser = mCachedUserList.get(index);
		                if (cachedUser != null) {
		                    keyUser.copyFrom(cachedUser);
		                    user = keyUser;
		                }
		            }
		            
		            // A loaded cache decides alone; the table is read only while the cache is
		            // unloaded.
		            return user;
		        }
		    }
			
			Cursor cursor = null;
			
			try {
				SQLiteDatabase db = AirUserSqliteHelper.mInstance.getWritableDatabase();
				cursor = db.query("table_air_user", AirUserDao.ALL_COLUMNS,
						"pn=?", new String[]{pn}, null, null, null);
				
				// Only the first row with this pn is returned, even if several match.
				if (cursor.moveToFirst()) {
					user = getAirUserFromCursor(cursor);
				}
				
			} catch (SQLiteException e) {
				throw e;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
		
		return user;
	}

	/**
	 * Queries the table with its own column list, ordered by name, and closes the cursor whatever
	 * happens. This list's order differs from ALL_COLUMNS (is_favorite and need_photoupdate swap
	 * with is_new neighbours), so getAirUserFromCursor must not be used on this cursor.
	 */
	public static void debugDump(Context context) {
		String[] columns = {
				"seq",
				"status",
				"pn",
				"name",
				"is_new",
				"is_favorite",
				"photo_uri",
				"is_blocked",
				"server_email",
				"server_birthday",
				"need_photoupdate",
				"need_internal_db_photoupdate",
				"pk_key",
				"pc_only",
				"user_type",
				"server_birthday_yyyymmdd",
				"daum_id",
				"flag",
				"buddy_type",
				"invitable",
	            "isNauUser",
	            "photoCount",
	            "isNewPhoto",
	            "profileUpTime",
	            "profileLastSeenTime"
		};

		Cursor cursor = null;
		try {
			SQLiteDatabase db = AirUserSqliteHelper.mInstance.getWritableDatabase();

			cursor = db.query("table_air_user", columns,
					null, null, null, null, "name");

			// walks every row without reading it
			while (cursor.moveToNext()) {
			}
		} catch (SQLiteException e) {
			throw e;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}
}
