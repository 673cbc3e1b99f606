/*
 * Supplies comparators for sorting users, groups, topics, favorites, messages, country codes and
 * phone-number strings, plus a helper that puts a comma-separated key list into a fixed order.
 * Most comparators push null or empty keys to the end, then order by a category rank or by
 * String.compareTo. User-name ordering reads the current locale from AirLocaleManager on every
 * comparison and uses HangulUtils to detect and rewrite Hangul initials, so a sorted list can come
 * out differently when the locale changes. GpkKeySort reuses PhoneNumberCompare, so the same set
 * of keys gives the same string whatever order they arrive in.
 */
package net.daum.android.air.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.StringTokenizer;

import net.daum.android.air.business.AirLocaleManager;
import net.daum.android.air.domain.AirCountryCode;
import net.daum.android.air.domain.AirFavorite;
import net.daum.android.air.domain.AirGroup;
import net.daum.android.air.domain.AirMessage;
import net.daum.android.air.domain.AirTopic;
import net.daum.android.air.domain.AirUser;

public class SortUtil 
{
    /**
     * Category ranks used as sort keys, where a smaller value sorts first: under the ko locale
     * names run Hangul, Latin, digit, other, and GlobalAlphabet (-1) lets Latin names move ahead
     * of Hangul in other locales.
     */
    public interface AirUserNameType {
        public static final int GlobalAlphabet = -1;
        public static final int HangulChosung = 0;
        public static final int Alphabet = 1;
        public static final int Number = 2;
        public static final int Etc = 3;
    };
    
    /**
     * Orders users by name: null users go last, then null or empty names, then names are ranked by
     * the category of their first character, and equal ranks fall back to a string compare.
     * Example: 'Kim' against a Hangul name ranks 1 against 0 under ko, so the Hangul name comes
     * first; in any other locale 'Kim' becomes -1 and leads.
     */
    public static class AirUserNameCompare implements Comparator<AirUser> {
        @Override
        public int compare(AirUser airUser1, AirUser airUser2) {
            int result = -1;

            if (airUser1 == null)
                result = (airUser2 == null) ? 0 : 1;
            else if (airUser2 == null)
                result = -1;
            else {
                String name1 = airUser1.getName();
                String name2 = airUser2.getName();

                if (name1 == null || name1.length() < 1)
                    result = (name2 == null || name2.length() < 1) ? 0 : 1;
                else if (name2 == null || name2.length() < 1)
                    result = -1;
                else {
                    int airUser1NameType = AirUserNameType.GlobalAlphabet;
                    int airUser2NameType = AirUserNameType.GlobalAlphabet;

                    // first letter validation
                    {
                        char firstLetter = name1.charAt(0);
                        if (firstLetter >= '0' && firstLetter <= '9')
                            airUser1NameType = AirUserNameType.Number;
                        else if (firstLetter >= 'a' && firstLetter <= 'z')
                        {
                            airUser1NameType = AirUserNameType.Alphabet;
                            // Lifts a lowercase initial into the uppercase range so it sorts among
                            // capitalised names: 'b' (98) + 'A' (65) - 'a' (97) gives 'B' (66), so
                            // 'bob' lands between 'Alex' and 'Carl' instead of after every
                            // uppercase name.
                            name1 = name1.replace(firstLetter, (char)(firstLetter + 'A' - 'a'));
                        }
                        else if (firstLetter >= 'A' && firstLetter <= 'Z')
                            airUser1NameType = AirUserNameType.Alphabet;
                        else if (HangulUtils.INITIAL_SOUND_INDEX_MAP.get(firstLetter) != null)
                            airUser1NameType = AirUserNameType.HangulChosung;
                        else
                        {
                            Character firstChosung = HangulUtils.getFirstHangulChosungChar(name1);
                            if (HangulUtils.INITIAL_SOUND_INDEX_MAP.get(firstChosung) != null)
                                airUser1NameType = AirUserNameType.HangulChosung;
                            else
                                airUser1NameType = AirUserNameType.Etc;
                        }
                    }

                    // second letter validation
                    {
                        // Same classification for the second name; the two blocks must stay in
                        // step or the ranks stop being comparable.
                        char firstLetter = name2.charAt(0);
                        if (firstLetter >= '0' && firstLetter <= '9')
                            airUser2NameType = AirUserNameType.Number;
                        else if (firstLetter >= 'a' && firstLetter <= 'z')
                        {
                            airUser2NameType = AirUserNameType.Alphabet;
                            name2 = name2.replace(firstLetter, (char)(firstLetter + 'A' - 'a'));
                        }
                        else if (firstLetter >= 'A' && firstLetter <= 'Z')
                        	airUser2NameType = AirUserNameType.Alphabet;
                        else if (HangulUtils.INITIAL_SOUND_INDEX_MAP.get(firstLetter) != null)
                            airUser2NameType = AirUserNameType.HangulChosung;
                        else
                        {
                            Character firstChosung = HangulUtils.getFirstHangulChosungChar(name2);
                            if (HangulUtils.INITIAL_SOUND_INDEX_MAP.get(firstChosung) != null)
                                airUser2NameType = AirUserNameType.HangulChosung;
                            else
                                airUser2NameType = AirUserNameType.Etc;
                        }
                    }
                    
                    // outside the ko locale, alphabetic names come first
                    if (ValidationUtils.isSame(AirLocaleManager.getInstance().getCurrentLocale(), "ko") == false)
                    {
                        // Only Alphabet is promoted; Hangul, Number and Etc keep their ranks, so
                        // outside ko the order is Latin, Hangul, digit, other.
                        if (airUser1NameType == AirUserNameType.Alphabet)
                        	airUser1NameType = AirUserNameType.GlobalAlphabet;

                        if (airUser2NameType == AirUserNameType.Alphabet)
                        	airUser2NameType = AirUserNameType.GlobalAlphabet;
                    }

                    // check same letter type, going to compare by type
                    if (airUser1NameType != airUser2NameType)
                        result = (airUser1NameType < airUser2NameType) ? -1 : 1;
                    else
                    {
                        // compare string value
                        if (airUser1NameType == AirUserNameType.HangulChosung)
                            name1 = HangulUtils.replaceFirstChosungToMiddle(name1);

                        if (airUser2NameType == AirUserNameType.HangulChosung)
                            name2 = HangulUtils.replaceFirstChosungToMiddle(name2);

                        // Beyond the first letter the compare is by UTF-16 code unit and so
                        // case-sensitive: 'BOB' precedes 'Bob' because 'O' (79) is below 'o'
                        // (111).
                        result = name1.compareTo(name2);
                    }
                }
            }

            return result;
        }
    }; // AirUserNameCompare of SortUtil
	
	/**
	 * Puts topics with unread messages or a new group notice ahead of the rest, with null topics
	 * last; within each of the two groups, ties go to topicTimeCompare, newest first.
	 */
	public static class AirTopicDefaultCompare implements Comparator<AirTopic>
	{
		@Override
		public int compare(AirTopic topic1, AirTopic topic2)
		{
            int result = 1;

            if (topic1 == null && topic2 == null)
                result = 0;
            else if (topic1 == null)
                result = 1;
            else if (topic2 == null)
                result = -1;
            else if ((topic1.getUnreadCount() > 0 || topic1.hasNewGroupNotice()) && (topic2.getUnreadCount() <= 0 && topic2.hasNewGroupNotice() == false))
            	result = -1;
            else if ((topic2.getUnreadCount() > 0 || topic2.hasNewGroupNotice()) && (topic1.getUnreadCount() <= 0 && topic1.hasNewGroupNotice() == false))
            	result = 1;
            else if ((topic1.getUnreadCount() <= 0 && topic1.hasNewGroupNotice() == false) && (topic2.getUnreadCount() <= 0 && topic2.hasNewGroupNotice() == false))
            	result = topicTimeCompare(topic1, topic2);
            else
            	result = topicTimeCompare(topic1, topic2);
            
			return result;
		}
	}; // AirTopicDefaultCompare of SortUtil
	
	/**
	 * Orders topics purely by last chat time, newest first, with null topics last.
	 */
	public static class AirTopicTimeDescendingCompare implements Comparator<AirTopic>
	{
		@Override
		public int compare(AirTopic topic1, AirTopic topic2)
		{
            int result = 0;
			
			if (topic1 == null && topic2 == null)
				result = 0;
			else if (topic1 == null)
				result = 1;
			else if (topic2 == null)
				result = -1;
			else
			    result = topicTimeCompare(topic1, topic2);
			
			return result;
		}
	}; // AirTopicTimeDescendingCompare of SortUtil
	
	/**
	 * Shared by both topic comparators: a null lastChatAt sorts after the other topic, and
	 * otherwise the operands are swapped in compareTo so the larger string comes first, e.g. '20'
	 * before '10'.
	 */
	private static int topicTimeCompare(AirTopic topic1, AirTopic topic2)
	{
		int result = 0;
		
        String firstDate = topic1.getLastChatAt();
        String secondDate = topic2.getLastChatAt();

        if (firstDate == null)
            result = 1;
        else if (secondDate == null)
            result = -1;
        else
            result = secondDate.compareTo(firstDate);
		
		return result;
	}
	
	/**
	 * Ascending by position; explicit < and > tests avoid the overflow that subtracting two
	 * positions near the int limits would cause. Both favorites must be non-null, since
	 * getPosition is called on each without a check.
	 */
	public static class FavoritePositionCompare implements Comparator<AirFavorite>
	{
		@Override
		public int compare(AirFavorite favorite1, AirFavorite favorite2)
		{
			int result = 0;
			
			int position1 = favorite1.getPosition();
			int position2 = favorite2.getPosition();
			
            if (position1 < position2)
                result = -1;
            else if (position1 > position2)
                result = 1;
			
			return result;
		}
	}; // FavoritePositionCompare of SortUtil
	
	/**
	 * Newest send time first through a reversed string compare; a message with a null sendAt goes
	 * after the other one.
	 */
	public static class AirMessageSendAtCompare implements Comparator<AirMessage>
	{
		@Override
		public int compare(AirMessage message1, AirMessage message2)
		{
			int result = 0;
			
			String firstSendAt = message1.getSendAt();
			String secondSendAt = message2.getSendAt();
			
            if (firstSendAt == null)
                result = 1;
            else if (secondSendAt == null)
                result = -1;
            else
                result = secondSendAt.compareTo(firstSendAt);
            
			return result;
		}
	}; // AirMessageSendAtCompare of SortUtil
	
	/**
	 * Ascending by country name with String.compareTo, which is case-sensitive; null names go
	 * last.
	 */
	public static class AirCountryNameCompare implements Comparator<AirCountryCode>
	{
		@Override
		public int compare(AirCountryCode country1, AirCountryCode country2)
		{
			int result = 0;
			
			String firstCountryName = country1.getCountryName();
			String secondCountryName = country2.getCountryName();

            if (firstCountryName == null)
                result = 1;
            else if (secondCountryName == null)
                result = -1;
            else
                result = firstCountryName.compareTo(secondCountryName);
            
			return result;
		}
	}; // AirCountryNameCompare of SortUtil
	
	/**
	 * Orders groups by name: null or empty names go last, then first characters rank Etc before
	 * Alphabet before Number, and names in the same category use String.compareTo. There is no
	 * locale or Hangul handling here, so a Hangul group name ranks Etc and sorts ahead of Latin
	 * names.
	 */
	public static class AirGroupNameCompare implements Comparator<AirGroup>
    {
        @Override
        public int compare(AirGroup group1, AirGroup group2)
        {
            int result = 1;
            
            String name1 = group1.getName();
            String name2 = group2.getName();
            
            if (name1 == null || name1.length() < 1)
                result = (name2 == null || name2.length() < 1) ? 0 : 1;
            else if (name2 == null || name2.length() < 1)
                result = -1;
            else
            {
                int group1NameType = AirUserNameType.GlobalAlphabet;
                int group2NameType = AirUserNameType.GlobalAlphabet;
                
                // first letter validation
                {
                    char firstLetter = name1.charAt(0);
                    if (firstLetter >= '0' && firstLetter <= '9')
                        group1NameType = AirUserNameType.Number;
                    else if ((firstLetter >= '_' && firstLetter <= 'z') || (firstLetter >= 'A' && firstLetter <= 'Z'))
                        group1NameType = AirUserNameType.Alphabet;
                    else
                        group1NameType = AirUserNameType.Etc;
                }

                // second letter validation
                {
                    char firstLetter = name2.charAt(0);
                    if (firstLetter >= '0' && firstLetter <= '9')
                        group2NameType = AirUserNameType.Number;
                    else if ((firstLetter >= '_' && firstLetter <= 'z') || (firstLetter >= 'A' && firstLetter <= 'Z'))
                        group2NameType = AirUserNameType.Alphabet;
                    else
                        group2NameType = AirUserNameType.Etc;
                }
                
                // type order: Etc, Alphabet, Number
                if ((group1NameType == AirUserNameType.Number && group2NameType == AirUserNameType.Alphabet) 
                        || (group1NameType == AirUserNameType.Number && group2NameType == AirUserNameType.Etc))
                {
                    result = 1;
                }
                else if (group1NameType == AirUserNameType.Alphabet && group2NameType == AirUserNameType.Number)
                {
                    result = -1;
                }
                else if (group1NameType == AirUserNameType.Alphabet && group2NameType == AirUserNameType.Etc)
                {
                    result = 1;
                }
                else if ((group1NameType == AirUserNameType.Etc && group2NameType == AirUserNameType.Number)
                        || (group1NameType == AirUserNameType.Etc && group2NameType == AirUserNameType.Alphabet))
                {
                    result = -1;
                }
                else
                    result = name1.compareTo(name2);
            }
            return result;
        }
    }; // AirGroupNameCompare of SortUtil
    
	/**
	 * Ascending lexicographic order with numbers that ValidationUtils.isEmpty reports as empty
	 * pushed last; being a string compare, '10' sorts before '9'.
	 */
	public static class PhoneNumberCompare implements Comparator<String>
	{
		@Override
		public int compare(String number1, String number2)
		{
			int result = 0;

			if (ValidationUtils.isEmpty(number1))
                result = 1;
            else if (ValidationUtils.isEmpty(number2))
                result = -1;
            else
                result = number1.compareTo(number2);			

			return result;
		}
	}; // Collections.sort comparator
	
    /**
     * Rewrites a key made of a one-character prefix and a comma list: the prefix is dropped, the
     * rest is split on commas, sorted with PhoneNumberCompare and joined back behind 'G'. Example:
     * 'G30,10,20' becomes 'G10,20,30'. Null or empty input is returned unchanged.
     */
    public static String GpkKeySort(String gpkKey)
    {
        String resultGpkKey = gpkKey;
        
        if (gpkKey == null || gpkKey.equals(""))
        	return resultGpkKey;
        
        String gpkKeys = gpkKey.substring(1);
        
        ArrayList<String> gpkKeyList = new ArrayList<String>();
        // StringTokenizer skips empty tokens, so 'G1,,2' yields 'G1,2' and an input of one
        // character yields just 'G'.
        StringTokenizer tokenizer = new StringTokenizer(gpkKeys, ",");
        while (tokenizer.hasMoreTokens())
        {
            String key = tokenizer.nextToken();
            gpkKeyList.add(key); 
        }
        
        Collections.sort(gpkKeyList, new PhoneNumberCompare());
        
        int pkKeyListCount = gpkKeyList.size();
        
        resultGpkKey = "G";
        // Commas go only between entries, so the result never ends in a comma.
        for(int i = 0; i < pkKeyListCount; i++)
        {
        	resultGpkKey += gpkKeyList.get(i);
        	if(i < pkKeyListCount - 1)
        	{
        		resultGpkKey += ",";
        	}
        }
        
        return resultGpkKey;
    }
} // SortUtil
