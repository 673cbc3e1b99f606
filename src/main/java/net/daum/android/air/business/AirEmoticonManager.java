/*
 * Turns emoticon codes written between AirEmoticon's start and end bracket characters into inline
 * images, optionally also colouring and bolding every occurrence of a search word. Codes are
 * resolved through AirEmoticonDao, and each result, including "not found", is kept in a
 * content-keyed HashMap. The pack and keyword listing methods share that map, so each content
 * string maps to a single AirEmoticon instance. Image sizes are fixed once from the default
 * display's metrics when the singleton is built.
 */
package net.daum.android.air.business;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.text.style.ImageSpan;
import android.text.style.StyleSpan;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.regex.Matcher;

import net.daum.android.air.R;
import net.daum.android.air.application.AirApplication;
import net.daum.android.air.domain.AirEmoticon;
import net.daum.android.air.domain.AirEmoticonPack;
import net.daum.android.air.repository.dao.AirEmoticonDao;

public class AirEmoticonManager {
	private static final AirEmoticonManager mSingleton;
	private Context mContext;
	/**
	 * Pixel sizes derived from dp. At density 2.0, 35.4 dp becomes 70.8 and is truncated to 70 px,
	 * and 20 dp becomes 40 px.
	 */
	private int mNormalSize;
	private int mThumbnailSize;
    /**
     * Also holds null values for codes the database did not find, so repeated misses skip the
     * query.
     */
    private HashMap<String, AirEmoticon> mEmoticonCache = new HashMap<String, AirEmoticon>();

	static {
		mSingleton = createInstance();
	}

	private static AirEmoticonManager createInstance() {
		return new AirEmoticonManager(AirApplication.getInstance().getApplicationContext());
	}

	public static AirEmoticonManager getInstance() {
		return mSingleton;
	}

	private AirEmoticonManager(Context context) {
		mContext = context;
		WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		DisplayMetrics mDisplayMetrics = new DisplayMetrics();
		display.getMetrics(mDisplayMetrics);
		mNormalSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 35.4f, mDisplayMetrics);
        mThumbnailSize = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20f, mDisplayMetrics);
	}
	
	/**
	 * The whole string must be exactly one code: at least three characters, starting with the
	 * start bracket and ending with the end bracket. The image is drawn at twice the normal size,
	 * for example 140 px at density 2.0. Null is returned when the code is unknown or has no
	 * drawable.
	 */
	public Spannable getSingleEmoticon(String content) {
		Spannable spannable = null;
		if (content != null) {
			int valLength = content.length();
			if (valLength >= 3 && content.charAt(0) == AirEmoticon.START_BRACKET && content.charAt(valLength - 1) == AirEmoticon.END_BRACKET) {
				String content_pure = content.substring(1, valLength - 1);
				AirEmoticon emoticon = getEmoticon(content_pure);
				if (emoticon != null) {
					Drawable drawable = emoticon.getDrawable(mContext);
					if (drawable != null) {
						drawable.setBounds(0, 0, mNormalSize << 1, mNormalSize << 1);
						spannable = new SpannableStringBuilder(content);
						spannable.setSpan(new ImageSpan(drawable), 0, valLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					}
				}
			}
		}
		return spannable;
	}
	
	/**
	 * For each start bracket the inner loop looks for the first end bracket with at least one
	 * character between them, and a later start bracket moves the start forward. For example, with
	 * S and E as the brackets, "xSaSbE" looks up only "b". The builder is created on the first
	 * hit, so text with no known code is returned as the same String.
	 */
	public CharSequence getTextWithEmoticon(String src, boolean forThumnail) {
		CharSequence dest = null;
		if (src == null) {
			return dest;
		}
		
		SpannableStringBuilder emoticonSpanBuilder = null;
		int length = src.length();
		for (int x = 0; x < length; x++) {
			if (src.charAt(x) == AirEmoticon.START_BRACKET) {
				int startPoint = x;
				for (int y = startPoint + 1; y < length; y++) {
					char compareToken = src.charAt(y);
					if (compareToken == AirEmoticon.END_BRACKET && y > startPoint + 1) {
						String content = src.substring(startPoint + 1, y);
						AirEmoticon item = getEmoticon(content);

						if (item != null) {
							if (dest == null) {
								emoticonSpanBuilder = new SpannableStringBuilder(src);
								dest = emoticonSpanBuilder;
							}
							
							// URL 안에 포함된 이모티콘 문자열은 이미지로 바꾸지 않음
							Matcher matcher = AirCustomSchemeManager.PATTERN_WEB_URL.matcher(dest);
							boolean isOverlapped = false;
							while (matcher.find()) {
								if (matcher.start() <= startPoint &&  y <= matcher.end()) {
									isOverlapped = true;
									break;
								}
							}
							
							if (isOverlapped == false) {
								emoticonSpanBuilder.setSpan(getEmoticonImageSpan(item, forThumnail), startPoint, y + 1,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
						// After a lookup, scanning resumes from the closing bracket. If no closing
						// bracket follows, x is untouched and the outer loop moves on by one.
						x = y - (item != null ? 0 : 1);
						break;
					} else if (compareToken == AirEmoticon.START_BRACKET) {
						// Restarts at the inner start bracket.
						startPoint = y;
					}
				}
			}
		}
		return (dest == null) ? src : dest;
	}

	/**
	 * Works like getTextWithEmoticon, but positions outside bracket handling are also tested for
	 * an exact, case-sensitive match of highlight. A null or empty highlight means only emoticons
	 * are handled.
	 */
	public CharSequence getTextWithEmoticonWithHighlight(String src, boolean forThumnail, String highlight) {
		if (src == null) {
			return null;
		}
		
		int highlightLen = 0;
		int length = src.length();
		if (highlight != null) {
			highlightLen = highlight.length();
		}

		SpannableStringBuilder emoticonSpanBuilder = null;
		CharSequence dest = null;
		for (int x = 0; x < length; x++) {
			if (src.charAt(x) == AirEmoticon.START_BRACKET) {
				int startPoint = x;
				for (int y = startPoint + 1; y < length; y++) {
					char compareToken = src.charAt(y);
					if (compareToken == AirEmoticon.END_BRACKET && y > startPoint + 1) {
						String content = src.substring(startPoint + 1, y);
						AirEmoticon item = getEmoticon(content);

						if (item != null) {
							if (dest == null) {
								emoticonSpanBuilder = new SpannableStringBuilder(src);
								dest = emoticonSpanBuilder;
							}
							
							// URL 안에 포함된 이모티콘 문자열은 이미지로 바꾸지 않음
							Matcher matcher = AirCustomSchemeManager.PATTERN_WEB_URL.matcher(dest);
							boolean isOverlapped = false;
							while (matcher.find()) {
								if (matcher.start() <= startPoint &&  y <= matcher.end()) {
									isOverlapped = true;
									break;
								}
							}
							
							if (isOverlapped == false) {
								emoticonSpanBuilder.setSpan(getEmoticonImageSpan(item, forThumnail), startPoint, y + 1,
										Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
							}
						}
						// On a miss x goes back to the start bracket, so the text inside unknown
						// brackets is still searched for the highlight. On a hit it jumps past the
						// code.
						x = (item != null) ? y : startPoint;
						break;
					} else if (compareToken == AirEmoticon.START_BRACKET) {
						startPoint = y;
					} 
				}
			} else if (highlightLen > 0 && highlightLen <= length - x) {
				String compString = src.substring(x, x + highlightLen);
				if (compString.compareTo(highlight) == 0) {
					if (dest == null) {
						emoticonSpanBuilder = new SpannableStringBuilder(src);
						dest = emoticonSpanBuilder;
					}
					emoticonSpanBuilder.setSpan(new ForegroundColorSpan(Color.BLUE), x, x + highlightLen, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					emoticonSpanBuilder.setSpan(new StyleSpan(android.graphics.Typeface.BOLD), x, x + highlightLen,
							Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					// Adds length-1 so the loop's x++ lands just past the match, which means
					// matches never overlap. For example, "aaa" with highlight "aa" marks only
					// [0,2).
					x = x + (highlightLen - 1);
				}
			}
		}
		return (dest == null) ? src : dest;
	}

	/**
	 * The drawable's bounds are set on every call to the thumbnail or normal square size before
	 * wrapping it in an ImageSpan.
	 */
	public ImageSpan getEmoticonImageSpan(AirEmoticon emoticon, boolean forThumnail) {
		Drawable drawable = emoticon.getDrawable(mContext);
		if (forThumnail == true) {
			drawable.setBounds(0, 0, mThumbnailSize, mThumbnailSize);
		} else {
			drawable.setBounds(0, 0, mNormalSize, mNormalSize);
		}
		return new ImageSpan(drawable);
	}
	
	public AirEmoticon getEmoticon(String content) {
		AirEmoticon result = null;
		
		// containsKey is checked rather than get() so that a cached null, meaning a known miss, is
		// not queried again.
		if (mEmoticonCache.containsKey(content)) {
		    result = mEmoticonCache.get(content);
		} else {
    		try { 
    			result = AirEmoticonDao.getInstance().selectByContent(content);
    		} catch (Exception e) {
                // A failed query returns null without caching it, so the next call retries the
                // database.
                return result;
            }
            mEmoticonCache.put(content, result);
        }

		return result;
		
	}
	
	/**
	 * Every emoticon, pack by pack. A read error ends the list early.
	 */
	public ArrayList<AirEmoticon> getAllEmoticon() {
		ArrayList<AirEmoticon> result = new ArrayList<AirEmoticon>();
		try {
			// Each pack adds its list in pack order. A pack whose query returns null adds nothing
			// and shows its own error toast.
			for (AirEmoticonPack pack : AirEmoticonDao.getInstance().selectAllEmoticonPack()) {
				result.addAll(getEmoticonListByPack(pack.getPack()));
			}
		} catch (Exception e) {
		}
		return result;
	}

	/**
	 * Items already in the cache are replaced by the cached instance, and new ones are added to
	 * it. The DAO's list is cleared after copying. A null list from the DAO gives an empty result
	 * plus a database error toast, while exceptions from the DAO reach the caller.
	 */
	public ArrayList<AirEmoticon> getEmoticonListByPack(String pack) throws Exception {
        ArrayList<AirEmoticon> dbItemList = AirEmoticonDao.getInstance().selectByPack(pack);
        ArrayList<AirEmoticon> result;

        if (dbItemList != null) {
            result = new ArrayList<AirEmoticon>(dbItemList.size());
            for (AirEmoticon item : dbItemList) {
                if (mEmoticonCache.containsKey(item.getContent())) {
                    result.add(mEmoticonCache.get(item.getContent()));
                } else {
                    mEmoticonCache.put(item.getContent(), item);
                    result.add(item);
                }
            }
            dbItemList.clear();
        } else {
            result = new ArrayList<AirEmoticon>();
            AirToastManager.showThreadToastMessageCustom(R.string.db_error, Toast.LENGTH_SHORT);
        }
        return result;
	}
	
	/**
	 * Keyword search over several terms, merged into the shared cache the same way as
	 * getEmoticonListByPack. A null result gives an empty list with no toast.
	 */
	public ArrayList<AirEmoticon> getSuggestEmoticon(String[] content) {
	    ArrayList<AirEmoticon> dbItemList = AirEmoticonDao.getInstance().selectByKeyword(content);
	    ArrayList<AirEmoticon> result;
	    if (dbItemList != null) {
            result = new ArrayList<AirEmoticon>(dbItemList.size());
            for (AirEmoticon item : dbItemList) {
                if (mEmoticonCache.containsKey(item.getContent())) {
                    result.add(mEmoticonCache.get(item.getContent()));
                } else {
                    mEmoticonCache.put(item.getContent(), item);
                    result.add(item);
                }
            }
            dbItemList.clear();
        } else {
            result = new ArrayList<AirEmoticon>();
        }
        return result;
    }
	
    /**
     * Single-keyword form of the search above, with the same cache merge and empty list on null.
     */
    public ArrayList<AirEmoticon> getSuggestEmoticon(String content) {
        ArrayList<AirEmoticon> dbItemList = AirEmoticonDao.getInstance().selectByKeyword(content);
        ArrayList<AirEmoticon> result;
        if (dbItemList != null) {
            result = new ArrayList<AirEmoticon>(dbItemList.size());
            for (AirEmoticon item : dbItemList) {
                if (mEmoticonCache.containsKey(item.getContent())) {
                    result.add(mEmoticonCache.get(item.getContent()));
                } else {
                    mEmoticonCache.put(item.getContent(), item);
                    result.add(item);
                }
            }
            dbItemList.clear();
        } else {
            result = new ArrayList<AirEmoticon>();
        }
        return result;
    }
}
