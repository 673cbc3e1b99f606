/*
 * Loads profile and thumbnail bitmaps for users, groups, topics and similar entries, and puts them
 * into image views. It looks first in an in-memory cache of weak references, then in local files
 * or managers, and, for URL-like key types, on the network. Every request is first reduced by
 * getCacheKey to a key and a key type, which together also form the cache string. Cache misses
 * that come with a listener are queued and worked off one by one by a shared QueueRunner on a
 * background thread, which fills the cache and posts listener callbacks to the main handler. The
 * queue and the thread field are only touched under the loader's monitor.
 */
package net.daum.android.air.business;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Pair;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.common.FileUtils;
import net.daum.android.air.common.PhotoUtils;
import net.daum.android.air.common.ValidationUtils;
import net.daum.android.air.domain.AirRecommendUser;
import net.daum.android.air.domain.AirSpecialNumber;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;
import net.daum.android.air.network.was.api.MediaDao;
import net.daum.android.air.repository.dao.AirTopicDao;

public class AirProfileImageLoader {

	private static final String TAG = AirProfileImageLoader.class.getSimpleName();;
	private static final boolean DEBUG_LOG = false;
	private static final boolean TR_LOG = false;
	
	/**
	 * Shared by all instances: each constructor call overwrites it, and the singleton passes the
	 * application context. It is declared before mSingleton, so its null initializer runs before
	 * the constructor's assignment and does not undo it.
	 */
	private static Context mContext = null;
	private static final AirProfileImageLoader mSingleton = createInstance();

	/**
	 * Maps cache strings to weak references, so a bitmap can be collected once nothing else holds
	 * it; readers drop entries whose referent is gone.
	 */
	private final Map<String, BitmapCustomReference> Cache = new Hashtable<String, BitmapCustomReference>();
	/**
	 * FIFO of pending requests: loadPhoto appends and nextItem removes from the front, both while
	 * holding the loader's monitor.
	 */
	private final ArrayList<QueueItem> Queue = new ArrayList<QueueItem>();

	/**
	 * One runner instance is shared by every thread created here, so its synchronized run keeps at
	 * most one worker loop active at a time.
	 */
	private QueueRunner runner = new QueueRunner();
	private Thread thread = new Thread(runner);
	private ProfileShowAnimation mProfileShowAnimation;

	/**
	 * Distinct powers of two, so callers may combine them; getCacheKey tests the bits in a fixed
	 * order and the first matching branch wins, while size selection compares
	 * FLAG_RANDOM_CHAT_USER by equality, so a combined value gets the 120 pixel default.
	 */
	public static final int FLAG_USER = 1;
	public static final int FLAG_GROUP = 2;
	public static final int FLAG_RECOMMEND_USER = 4;
	public static final int FLAG_GROUP_TOPIC = 16;
	public static final int FLAG_SPECIAL_NUMBER = 32;
	public static final int FLAG_FB_RECOMMEND_USER = 256;
	public static final int FLAG_PKKEY = 64;
	public static final int FLAG_RANDOM_CHAT_USER = 512;
	public static final int FLAG_RANDOM_CHAT_USER_THUMB = 1024;
	
	/**
	 * Key types pick the local or remote source and also prefix the cache string.
	 */
	public static final String KEY_TYPE_PKKEY = "pkKey";
	public static final String KEY_TYPE_PN = "pn";
	public static final String KEY_TYPE_GID = "gid";
	public static final String KEY_TYPE_URI = "uri";
	public static final String KEY_TYPE_URL = "url";
	public static final String KEY_TYPE_FB_URL = "fb_url";
	public static final String KEY_TYPE_RANDOM_CHAT = "ranchat_photo";
	public static final String KEY_TYPE_RANDOM_CHAT_THUMB = "ranchat_photo_thumb";
	
	private static final int RANDOM_CHAT_PHOTO_SIZE_PIXEL_XHDPI = 640;
	private static final int RANDOM_CHAT_PHOTO_SIZE_PIXEL_HDPI = 480;
	private static final int RANDOM_CHAT_PHOTO_SIZE_PIXEL_LDPI = 320;
	private static final int DEFAULT_THUMBNAIL_WIDTH_PIXEL = 120;
	private static final int DEFAULT_THUMBNAIL_HEIGHT_PIXEL = 120;

	private static final String FILTER = "mypeople";

	public interface ImageLoadedListener {
		
		/**
		 * 요청된 tag가 isVisible이면, 갱신한다.
		 * @param tag
		 * @param imageBitmap
		 */
		public void imageLoaded(String tag, Bitmap imageBitmap);
		
		/**
		 * 갱신전에 이 메소드를 호출해서 갱신 여부 결정.
		 * @param tag
		 * @return
		 */
		public boolean isVisible(String tag);
	}

	public AirProfileImageLoader(Context context) {
		mContext = context;
		mProfileShowAnimation = new ProfileShowAnimation(true);
	}

	/**
	 * A null bitmap removes the entry instead of storing a negative result, so a failed load is
	 * retried on the next request.
	 */
	private synchronized void putCache(String key, Bitmap imageBitmap) {
		if (imageBitmap != null) {
			Cache.put(key, new BitmapCustomReference(imageBitmap));
		} else {
			if (Cache.containsKey(key)) {
				Cache.remove(key);
			}
		}
	}

	private static AirProfileImageLoader createInstance() {
		AirApplication application = AirApplication.getInstance();
		Context context = application.getApplicationContext();
		return new AirProfileImageLoader(context);
	}

	/**
	 * get singleton object
	 * @return
	 */
	public static AirProfileImageLoader getInstance() {
		return mSingleton;
	}

	/**
	 * Downloads raw bytes with the call that matches the key type, decodes them for the device
	 * density, and saves the undecoded bytes under the path that getImageBitmapFromLocal reads for
	 * the same type. URI and random chat keys use the thumbnail download with the session cookie
	 * and the target size, e.g. 120 by 120 becomes "120" and "120".
	 */
	private Bitmap getImageBitmapFromServer(final String key, final String keyType, final int targetWidthPixel,
			final int targetHeightPixel) {
		Bitmap returnValue = null;
		byte[] data = null;

		String path = null;
		if (ValidationUtils.isSame(KEY_TYPE_FB_URL, keyType)) {
			data = MediaDao.downloadFacebookPictureByUrl(key);
		} else if (ValidationUtils.isSame(KEY_TYPE_URL, keyType)) {
			data = MediaDao.downloadImageByUrl(key);
		} else {
			data = MediaDao.downloadThumbNail(AirPreferenceManager.getInstance().getCookie(), key,
					String.valueOf(targetWidthPixel), String.valueOf(targetHeightPixel));
		}
		if (data != null) {
			// Decoding happens before the file write; a failure while writing is swallowed and the
			// decoded bitmap is still returned.
			returnValue = PhotoUtils.decodeByteArrayByDeviceDensity(mContext, data);
			try {
				if (ValidationUtils.isSame(KEY_TYPE_FB_URL, keyType)) {
					path = FileUtils.getFacebookThumbnailPhotoFilePath(key);
				} else if (ValidationUtils.isSame(KEY_TYPE_RANDOM_CHAT, keyType)) {
					path = FileUtils.getRandomChatPhotoFilePath(key);
				} else if (ValidationUtils.isSame(KEY_TYPE_RANDOM_CHAT_THUMB, keyType)) {
					path = FileUtils.getRandomChatPhotoThumbFilePath(key);
				} else {
					// URI and URL keys both land on the thumbnail path, which is where the local
					// URI and URL branch looks.
					path = FileUtils.getThumbnailPhotoFilePath(key);
				}
				FileOutputStream out = null;

				try {
					out = new FileOutputStream(path);
					out.write(data, 0, data.length);
					
				} finally {
					if (out != null) {
						out.close();
						out = null;
					}
				}
			} catch (Exception e) {
			}
		}

		return returnValue;
	}

	/**
	 * Reads a bitmap without network access, choosing the source by key type; it returns null when
	 * that source has nothing or the type is unknown.
	 */
	private Bitmap getImageBitmapFromLocal(final String key, final String keyType) {
		Bitmap returnValue = null;

		if (ValidationUtils.isSame(KEY_TYPE_PKKEY, keyType)) {
			// get from Myprofile
			if (ValidationUtils.isGroupTalk(key)) {
				returnValue = AirGroupManager.getInstance().getThumbNail(key);
			} else if (ValidationUtils.isSame(key, AirPreferenceManager.getInstance().getPkKey())) {
				String profilePhotoFilePath = AirPreferenceManager.getInstance().getProfilePhotoFilePath();
				if (ValidationUtils.isEmpty(profilePhotoFilePath)==false) {
					if(ValidationUtils.canUseSdcard()) {
						// The own photo is resized to 150 scaled by device density, and only when
						// the SD card is usable.
						int size = PhotoUtils.computeImageSizeByDeviceDensity(mContext, 150);
						returnValue = PhotoUtils.resizePhoto(mContext, profilePhotoFilePath,size,size);
					}
				}
			} else {

				// get from friend list
				byte[] data = AirUserManager.getInstance().getThumbnailPhotoByPkKey(key);
				if (data != null) {
					returnValue = PhotoUtils.decodeByteArrayByDeviceDensity(mContext, data);
				}
			}
			
			// Whatever pkKey branch came up empty falls back to the contacts photo looked up by
			// that user's phone number.
			if(returnValue == null) {
				AirUser user = AirUserManager.getInstance().getMyPeople(key);
				if(user != null) {
					returnValue = ContactManager.getInstance().getPhoto(user.getPn());
				}
			}
		} else if (ValidationUtils.isSame(KEY_TYPE_PN, keyType)) {
			returnValue = ContactManager.getInstance().getPhoto(key);

		} else if (ValidationUtils.isSame(KEY_TYPE_GID, keyType)) {
			AirTopic airTopic = AirTopicDao.getInstance().selectByGid(key);
			if (airTopic != null) {
				String filePath = airTopic.getThumbnailLocalPath();
				// The topic's thumbnail path is first opened as a file URI; if no stream comes
				// back, it is tried as a plain file path that must exist.
				InputStream is = FileUtils.getStreamFromFileUri(mContext, filePath);
				if (is != null) {
					try {
						returnValue = PhotoUtils.decodeStreamByDeviceDensity(mContext, is);
					} finally {
						if (is != null) {
							try {
								is.close();
							} catch (IOException e) {
							}
						}
					}
				} else {
					if (ValidationUtils.isEmpty(filePath) == false && FileUtils.isExistFile(filePath)) {
						returnValue = PhotoUtils.decodeFileByDeviceDensity(mContext, filePath);
					}
				}
			}
		} else if (ValidationUtils.isSame(KEY_TYPE_URI, keyType) || ValidationUtils.isSame(KEY_TYPE_URL, keyType)) {
			String filePath = FileUtils.getThumbnailPhotoFilePath(key);
			if (ValidationUtils.isEmpty(filePath) == false && FileUtils.isExistFile(filePath)) {
				returnValue = PhotoUtils.decodeFileByDeviceDensity(mContext, filePath);
			}
		} else if (ValidationUtils.isSame(KEY_TYPE_FB_URL, keyType)) {
			String filePath = FileUtils.getFacebookThumbnailPhotoFilePath(key);
			if (ValidationUtils.isEmpty(filePath) == false && FileUtils.isExistFile(filePath)) {
				returnValue = PhotoUtils.decodeFileByDeviceDensity(mContext, filePath);
			}
		} else if (ValidationUtils.isSame(KEY_TYPE_RANDOM_CHAT_THUMB, keyType)) {
			String filePath = FileUtils.getRandomChatPhotoThumbFilePath(key);
			if (ValidationUtils.isEmpty(filePath) == false && FileUtils.isExistFile(filePath)) {
				returnValue = PhotoUtils.decodeFileByDeviceDensity(mContext, filePath);
			}
		} else if (ValidationUtils.isSame(KEY_TYPE_RANDOM_CHAT, keyType)) {
			String filePath = FileUtils.getRandomChatPhotoFilePath(key);
			if (ValidationUtils.isEmpty(filePath) == false && FileUtils.isExistFile(filePath)) {
				returnValue = PhotoUtils.decodeFileByDeviceDensity(mContext, filePath);
			}
		}
		return returnValue;
	}

	/**
	 * Turns a view tag and flag bits into a key and a key type. Each tag class has its own
	 * priority of fields, and a tag that matches no branch, or has all of its fields empty, yields
	 * a pair of nulls, which every caller treats as nothing to load.
	 */
	private CacheKey getCacheKey(Object viewTag, int FlagType) {
		
		if (viewTag instanceof AirUser
				&& (FlagType & FLAG_USER) > 0) {
			AirUser airUser = (AirUser) viewTag;

			// Priority is photo URI, then pkKey, then phone number.
			if (ValidationUtils.isEmpty(airUser.getPhotoUri()) == false) {
				return new CacheKey(airUser.getPhotoUri(), KEY_TYPE_URI);
			}

			if (ValidationUtils.isEmpty(airUser.getPkKey()) == false) {
				return new CacheKey(airUser.getPkKey(), KEY_TYPE_PKKEY);
			}

			if (ValidationUtils.isEmpty(airUser.getPn()) == false) {
				return new CacheKey(airUser.getPn(), KEY_TYPE_PN);
			}
		} else if (viewTag instanceof String
				&& (FlagType & FLAG_GROUP) > 0) {
			String groupPkKey = (String) viewTag;
			return new CacheKey(groupPkKey, KEY_TYPE_PKKEY);
		} else if (viewTag instanceof String
				&& (FlagType & FLAG_PKKEY) > 0) {
			String pkKey = (String) viewTag;
			return new CacheKey(pkKey, KEY_TYPE_PKKEY);
		} else if (viewTag instanceof AirRecommendUser
				&& (FlagType & FLAG_RECOMMEND_USER) > 0) {
			AirRecommendUser airRecommendUser = (AirRecommendUser)viewTag;
			if (ValidationUtils.isEmpty(airRecommendUser.getPhoto()) == false) {
				return new CacheKey(airRecommendUser.getPhoto(), KEY_TYPE_URI);
			}
			if (ValidationUtils.isEmpty(airRecommendUser.getPkKey()) == false) {
				return new CacheKey(airRecommendUser.getPkKey(), KEY_TYPE_PKKEY);
			}
		} else if (viewTag instanceof AirTopic && (FlagType & FLAG_GROUP_TOPIC) > 0) {
			AirTopic airTopic = (AirTopic)viewTag;
			
			// The topic's photo key is used only while its local thumbnail file is missing;
			// otherwise the gid leads to that local file.
			if(FileUtils.isExistFile(airTopic.getThumbnailLocalPath()) == false && ValidationUtils.isEmpty(airTopic.getPhotoKey()) == false) {
				return new CacheKey(airTopic.getPhotoKey(), KEY_TYPE_URI);
			} else if(ValidationUtils.isEmpty(airTopic.getGid()) == false) {
				return new CacheKey(airTopic.getGid(), KEY_TYPE_GID);
			}
		} else if(viewTag instanceof AirSpecialNumber && (FlagType & FLAG_SPECIAL_NUMBER) > 0) {
			AirSpecialNumber airSpecialNumber = (AirSpecialNumber) viewTag;
			if(ValidationUtils.isEmpty(airSpecialNumber.getPkKey()) == false) {
				return new CacheKey(airSpecialNumber.getPkKey(), KEY_TYPE_PKKEY);
			} else if(ValidationUtils.isEmpty(airSpecialNumber.getThumbnailUrl()) == false) {
				return new CacheKey(airSpecialNumber.getThumbnailUrl(), KEY_TYPE_URL);
			}
		} else if(viewTag instanceof AirRecommendUser && (FlagType & FLAG_FB_RECOMMEND_USER) > 0) {
			AirRecommendUser airRecommendUser = (AirRecommendUser) viewTag;
			if(ValidationUtils.isEmpty(airRecommendUser.getFacebookId()) == false) {
				return new CacheKey(airRecommendUser.getFacebookId(), KEY_TYPE_FB_URL);
			}
		} else if(viewTag instanceof String && (FlagType & FLAG_RANDOM_CHAT_USER) > 0) {
			return new CacheKey((String)viewTag, KEY_TYPE_RANDOM_CHAT);
		} else if(viewTag instanceof String && (FlagType & FLAG_RANDOM_CHAT_USER_THUMB) > 0) {
			return new CacheKey((String)viewTag, KEY_TYPE_RANDOM_CHAT_THUMB);
		} 

		return new CacheKey(null,null);
	}

	/**
	 * Type comes first, then key: type "pn" and key "0101" give "pn0101".
	 */
	private String getCacheKeyStr(String key, String keyType) {
		return new StringBuilder().append(keyType).append(key).toString();
	}

	/**
	 * Only the in-memory map is emptied; files written to disk stay and are decoded again on the
	 * next load.
	 */
	public void clearCache() {
		Cache.clear();
	}

	/**
	 * Removes the single cache entry derived from the tag, and does nothing when no key can be
	 * derived.
	 */
	public void deleteCache(Object viewTag, int FlagType) {

		CacheKey cacheKey = getCacheKey(viewTag, FlagType);
		String key = cacheKey.first;
		String keyType = cacheKey.second;

		if (ValidationUtils.isEmpty(key)) {
			return;
		}
		if (ValidationUtils.isEmpty(keyType)) {
			return;
		}

		String cachedKey = getCacheKeyStr(key, keyType);
		Cache.remove(cachedKey);
	}

	/**
	 * ProfileImage를 ImageView에 바로 설정.
	 * @param photoField
	 * @param photoFieldBg
	 * @param viewTag
	 * @param FlagType 
	 */
	public void setPhotoField(ImageView photoField, ImageView photoFieldBg, Object viewTag, int FlagType) {
		// Random chat photos use a density-based square size; every other flag value uses 120 by
		// 120.
		if ((FlagType) == FLAG_RANDOM_CHAT_USER) {
			int sizePixel = getRandomChatPhotoSize();
			setPhotoField(photoField, photoFieldBg, viewTag, FlagType, sizePixel, sizePixel);
		} else {
			setPhotoField(photoField, photoFieldBg, viewTag, FlagType, DEFAULT_THUMBNAIL_WIDTH_PIXEL,
					DEFAULT_THUMBNAIL_HEIGHT_PIXEL);
		}

	}

	/**
	 * Shows a cached bitmap at once, or clears the view and queues a load whose callback fills it
	 * later. It also sets the placeholder background when a background view is given.
	 */
	private void setPhotoField(final ImageView photoField, final ImageView photoFieldBg, Object viewTag, int FlagType, int targetWidthPixel,
			int targetHeightPixel) {
		Bitmap bitmap = null;
		
		CacheKey cacheKey = getCacheKey(viewTag, FlagType);
		String key = cacheKey.first;
		String keyType = cacheKey.second;
		
		if (ValidationUtils.isEmpty(key) == false && ValidationUtils.isEmpty(keyType) == false) {
			// The view's tag records the latest requested key, so a callback for an earlier
			// request on a reused view fails isVisible and is ignored.
			photoField.setTag(key);
			bitmap = loadPhoto(key, keyType, targetWidthPixel, targetHeightPixel, new ImageLoadedListener() {

				public void imageLoaded(String tag, Bitmap imageBitmap) {
					if (isVisible(tag)) {
						Drawable curImageDrawable = photoField.getDrawable();
						if (curImageDrawable != null && curImageDrawable instanceof BitmapDrawable && imageBitmap != null) {
							Bitmap curBitmap = ((BitmapDrawable) curImageDrawable).getBitmap();
							if (curBitmap == imageBitmap) {
								// 동일 비트맵일 경우 다시 설정하지 않는다
								return;
							}
						}
						try {
							// Each start gets its own cloned animation set; if cloning fails, the
							// bitmap is still set without animation.
							photoField.startAnimation(mProfileShowAnimation.clone());
						} catch (CloneNotSupportedException e) {
						}
						
						photoField.setImageBitmap(imageBitmap);
					}

				}

				public boolean isVisible(String tag) {
					boolean result = false;
					String objTag = (String) photoField.getTag();
					if (ValidationUtils.isEmpty(objTag) == false && objTag.equals(tag)) {
						result = true;
					}
					return result;
				}
			});
		}

		// A cache hit is applied without animation, and the view is left alone when it already
		// shows that exact bitmap.
		if (bitmap != null) {
			if (photoField.getDrawable() != null && photoField.getDrawable() instanceof BitmapDrawable) {
				Bitmap curBitmap = ((BitmapDrawable)photoField.getDrawable()).getBitmap();
				if(curBitmap != bitmap) {
					photoField.clearAnimation();
					photoField.setImageBitmap(bitmap);
				}
			} else {
				photoField.clearAnimation();
				photoField.setImageBitmap(bitmap);
			}
		} else {
			// On a miss the old image is cleared so a reused view does not show someone else's
			// photo until the callback arrives.
			photoField.clearAnimation();
			photoField.setImageDrawable(null);
		}
		if (photoFieldBg != null) {
			ImageView photoFieldBackground = photoField;
			if (photoFieldBg != null) {
				photoFieldBackground = photoFieldBg;
			}
			
			// Group and group topic flags get the group placeholder; all other flags get the
			// default one.
			if ((FlagType & FLAG_GROUP) > 0 || (FlagType & FLAG_GROUP_TOPIC) > 0) {
				photoFieldBackground.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_group_thumbnail_icon));
			} else {	
				photoFieldBackground.setImageDrawable(AirCustomThemeManager.getInstance().getThemeDrawable(R.drawable.theme_friendtab_default_thumbnail_icon));
			}
		}
	}

	/**
	 * Returns a live cached bitmap, removing an entry whose referent was collected; otherwise it
	 * queues a request when a listener is given and returns null.
	 */
	private synchronized Bitmap loadPhoto(String key, String keyType, int targetWidthPixel,
			int targetHeightPixel, ImageLoadedListener listener) {
		Bitmap bitmap = null;
		String cacheString = getCacheKeyStr(key, keyType);
		
		// check in the cache
		BitmapCustomReference ref = Cache.get(cacheString);
		if (ref != null) {
			if (ref.get() != null) {
				return ref.get();
			} else {
				Cache.remove(cacheString);
			}
		}

		// not in the cache, need to load
		if (listener != null) {
			QueueItem item = new QueueItem();
			item.key = key;
			item.keyType = keyType;
			item.listener = listener;
			item.targetWidthPixel = targetWidthPixel;
			item.targetHeightPixel = targetHeightPixel;
			Queue.add(item);

			// NEW means the thread was prepared by nextItem and must be started; TERMINATED means
			// a new one is needed. Any other state means a worker is active and will take the item
			// through nextItem. If the state query throws, it is treated as terminated.
			Thread.State threadCurrentState = Thread.State.TERMINATED;
			try {
				threadCurrentState = thread.getState();
			} catch (Exception e) {
				threadCurrentState = Thread.State.TERMINATED;
			}
			if (Thread.State.NEW == threadCurrentState) {
				thread.start();
			} else if (Thread.State.TERMINATED == threadCurrentState) {
				thread = new Thread(runner);
				thread.start();

			}

		}

		return bitmap;
	}

	/**
	 * Asynchronous entry point: returns the cached bitmap or null, and on a miss the listener is
	 * called on the main thread once loading succeeds.
	 */
	public Bitmap loadPhoto(Object viewTag, int FlagType, ImageLoadedListener listener) {
		Bitmap bitmap = null;
		
		CacheKey cacheKey = getCacheKey(viewTag, FlagType);
		String key = cacheKey.first;
		String keyType = cacheKey.second;
		if (ValidationUtils.isEmpty(key)) {
			return null;
		}

		if ((FlagType) == FLAG_RANDOM_CHAT_USER) {
			int sizePixel = getRandomChatPhotoSize();
			bitmap = loadPhoto(key, keyType, sizePixel, sizePixel, listener);
		} else {
			bitmap = loadPhoto(key, keyType, DEFAULT_THUMBNAIL_WIDTH_PIXEL, DEFAULT_THUMBNAIL_HEIGHT_PIXEL, listener);
		}

		return bitmap;
	}

	/**
	 * cache 있으면 return 없으면 null 리턴.
	 * @param key
	 * @param keyType
	 * @return
	 */
	public Bitmap getPhotoFromCacheOnly(String key, String keyType) {
		// A null listener makes loadPhoto skip queueing, so only the cache is consulted.
		return loadPhoto(key, keyType, DEFAULT_THUMBNAIL_WIDTH_PIXEL, DEFAULT_THUMBNAIL_HEIGHT_PIXEL, null);
	}

	/**
	 * Synchronous load on the caller's thread: cache, then local sources, never the network; local
	 * results are cached.
	 */
	public Bitmap loadPhoto(Object viewTag, int FlagType) {
		Bitmap bitmap = null;
		
		CacheKey cacheKey = getCacheKey(viewTag, FlagType);
		String key = cacheKey.first;
		String keyType = cacheKey.second;
		if ((ValidationUtils.isEmpty(key) == false) && (ValidationUtils.isEmpty(keyType) == false)) {
			// check in the cache
			String cacheString = getCacheKeyStr(key, keyType);
			BitmapCustomReference ref = Cache.get(cacheString);
			if ((ref != null) && (ref.get() != null)) {
				bitmap = ref.get();
			} else {
				bitmap = getImageBitmapFromLocal(key, keyType);
				if (bitmap != null) {
					putCache(cacheString, bitmap);
				} else if (ValidationUtils.canUseSdcard()) {
					putCache(cacheString, null);
				}
			}
		}
		return bitmap;
	}

	
	/**
	 * Like the two-argument loadPhoto, but falls back to decoding the given resource when nothing
	 * local is found; that fallback bitmap is not cached.
	 */
	public Bitmap loadPhoto(Object viewTag, int FlagType, int resId) {
		Bitmap bitmap = null;
		
		CacheKey cacheKey = getCacheKey(viewTag, FlagType);
		String key = cacheKey.first;
		String keyType = cacheKey.second;
		if ((ValidationUtils.isEmpty(key) == false) && (ValidationUtils.isEmpty(keyType) == false)) {
			// check in the cache
			String cacheString = getCacheKeyStr(key, keyType);
			BitmapCustomReference ref = Cache.get(cacheString);
			if ((ref != null) && (ref.get() != null)) {
				bitmap = ref.get();
			} else {
				bitmap = getImageBitmapFromLocal(key, keyType);
				if (bitmap != null) {
					putCache(cacheString, bitmap);
				} else {
					if (ValidationUtils.canUseSdcard()) {
						putCache(cacheString, null);
					}
					// Errors are caught as well as exceptions, so an OutOfMemoryError while
					// decoding yields null instead of propagating.
					try {
						bitmap = PhotoUtils.decodeResource(mContext.getResources(), resId);
					} catch (Error e) {
						bitmap = null;
					} catch (Exception e) {
						bitmap = null;
					}
					
					if (bitmap == null) {
						bitmap = null;
					}
				}
			}

		}

		return bitmap;
	}

	/**
	 * Deletes the stored file for random chat photo and thumbnail keys; it returns false only when
	 * no key could be derived, whatever the deletion did.
	 */
	public boolean removeImageFile(Object viewTag, int FlagType) {
		boolean result = true;
		
		CacheKey cacheKey = getCacheKey(viewTag, FlagType);
		String key = cacheKey.first;
		String keyType = cacheKey.second;
		if ((ValidationUtils.isEmpty(key) == false) && (ValidationUtils.isEmpty(keyType) == false)) {
			String filePath = null;
			if (ValidationUtils.isSame(KEY_TYPE_RANDOM_CHAT_THUMB, keyType)) {
				filePath = FileUtils.getRandomChatPhotoThumbFilePath(key);
			} else if(ValidationUtils.isSame(KEY_TYPE_RANDOM_CHAT, keyType)){
				filePath = FileUtils.getRandomChatPhotoFilePath(key);
			}
			FileUtils.deleteFile(filePath);
			
		} else {
			result = false;
		}
		return result;
	}
	/**
	 * One queued request, with the target size forwarded to the thumbnail download.
	 */
	private final class QueueItem {

		public String key;
		public String keyType;
		public ImageLoadedListener listener;
		public int targetWidthPixel;
		public int targetHeightPixel;
	}

	private class QueueRunner implements Runnable {

		/**
		 * The lock on the shared runner makes a newly started thread wait until a finishing thread
		 * has left the loop.
		 */
		public void run() {
			synchronized (this) {
				while (true) {
					final QueueItem item = nextItem();
					if (item == null) {
						return;
					}

					// working on current visible queue
					if (item != null && (item.listener == null || item.listener.isVisible(item.key)) && ValidationUtils.isEmpty(item.key) == false) {
						final String cacheKey = getCacheKeyStr(item.key, item.keyType);

						// check again in the cache
						final BitmapCustomReference ref = Cache.get(cacheKey);
						final Bitmap cached = (ref != null) ? ref.get() : null;
						if (cached != null) {
							// Callbacks are posted to the main handler because listeners change
							// views; without a handler no callback happens.
							Handler mainHandler = AirApplication.getInstance().getMainHandler();
							if (mainHandler != null) {
								mainHandler.post(new Runnable() {
									public void run() {
										if (item.listener != null) {
											item.listener.imageLoaded(item.key, cached);
										}
									}
								});
							}
							continue;
						}

						// Local sources come first; only URI, URL, Facebook and random chat types
						// may go on to the network, so pkKey, phone number and gid keys stay
						// local.
						Bitmap bitmap = getImageBitmapFromLocal(item.key, item.keyType);
						// 로컬에 없으면 서버에서 받아온다
						if (bitmap == null && (ValidationUtils.isSame(KEY_TYPE_URI, item.keyType) 
								|| ValidationUtils.isSame(KEY_TYPE_URL, item.keyType) 
								|| ValidationUtils.isSame(KEY_TYPE_FB_URL, item.keyType) 
								|| ValidationUtils.isSame(KEY_TYPE_RANDOM_CHAT_THUMB, item.keyType) 
								|| ValidationUtils.isSame(KEY_TYPE_RANDOM_CHAT, item.keyType))) {
							bitmap = getImageBitmapFromServer(item.key,  item.keyType, item.targetWidthPixel, item.targetHeightPixel);
						}

						if (bitmap != null) {
							putCache(cacheKey, bitmap);
							Handler mainHandler = AirApplication.getInstance().getMainHandler();
							if (mainHandler != null) {
								final Bitmap loadedBitmap = bitmap;
								mainHandler.post(new Runnable() {
									public void run() {
										if (item.listener != null) {											
											item.listener.imageLoaded(item.key, loadedBitmap);
										}
									}
								});
							}
						} else {
							// When the SD card is usable, a failed load removes any leftover entry
							// for this key.
							if (ValidationUtils.canUseSdcard()) {
								putCache(cacheKey, null);
							}
						}
						
						bitmap = null;
					}
				}
			}
		}

		/**
		 * Takes the next item under the loader lock; when the queue is empty a fresh unstarted
		 * thread is prepared so that loadPhoto starts it for the next item.
		 */
		private QueueItem nextItem() {
			// Taken under the same lock as loadPhoto's append and state check, so an item added
			// while the worker is exiting finds the replacement thread in NEW and starts it.
			synchronized (AirProfileImageLoader.this) {
				if (Queue.size() == 0) {
					thread = new Thread(runner);
					return null;
				}
				return Queue.remove(0);
			}
		}

	}

	/**
	 * Weak reference type used for every cache value.
	 */
	private class BitmapCustomReference extends WeakReference<Bitmap> {

		public BitmapCustomReference(Bitmap referent) {
			super(referent);
		}
	}

	/**
	 * Fade-in over 500 ms combined with a scale from 80% to full size over 200 ms; fill-before
	 * keeps the view transparent and small before the animation starts.
	 */
	private class ProfileShowAnimation extends AnimationSet {
		public ProfileShowAnimation(boolean shareInterpolator) {
			super(shareInterpolator);

			AlphaAnimation alphaAnimation = new AlphaAnimation(0f, 1f);
			alphaAnimation.setFillBefore(true);
			alphaAnimation.setDuration(500);
			
			// Scales around the view's center: pivot at half its width and half its height.
			ScaleAnimation scaleAnimation = new ScaleAnimation(0.8f, 1.0f, 0.8f, 1.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
			scaleAnimation.setFillBefore(true);
			scaleAnimation.setDuration(200);
			
			this.addAnimation(alphaAnimation);
			this.addAnimation(scaleAnimation);
		}
		
		@Override
		public AnimationSet clone() throws CloneNotSupportedException {
			return super.clone();
		}
	}
	
	/**
	 * first holds the key, second holds the key type.
	 */
	private class CacheKey extends Pair<String,String> {

		public CacheKey(String key, String keyType) {
			super(key, keyType);
		}	
	}
	
	/**
	 * Low and medium density give 320, high gives 480, xhigh and xxhigh give 640; any other
	 * density falls back to 120.
	 */
	private int getRandomChatPhotoSize() {
		int sizePixel = DEFAULT_THUMBNAIL_WIDTH_PIXEL;
		DisplayMetrics metrics = mContext.getResources().getDisplayMetrics();
		int	densityDpi = metrics.densityDpi;
		switch (densityDpi) {
			case DisplayMetrics.DENSITY_LOW :
			case DisplayMetrics.DENSITY_MEDIUM :
				sizePixel = RANDOM_CHAT_PHOTO_SIZE_PIXEL_LDPI;
				break;
			case DisplayMetrics.DENSITY_HIGH :
				sizePixel = RANDOM_CHAT_PHOTO_SIZE_PIXEL_HDPI;
				break;
			case DisplayMetrics.DENSITY_XHIGH :
			case DisplayMetrics.DENSITY_XXHIGH :
				sizePixel = RANDOM_CHAT_PHOTO_SIZE_PIXEL_XHDPI;
				break;		
		}
		
		return sizePixel;
	}
}
