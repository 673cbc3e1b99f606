/*
 * Extracts and matches Hangul initial consonants (choseong) using the Unicode layout of
 * precomposed syllables. Syllables start at 44032, and each of the 19 initials covers 588
 * consecutive codes. INITIAL_SOUND lists the initials in that order, so an initial's index times
 * 588 gives the offset of its first syllable. The methods here rely on that arithmetic to derive,
 * match or replace initials.
 */
package net.daum.android.air.common;

import java.util.HashMap;

public class HangulUtils {
	
	public static final int HANGUL_BEGIN_UNICODE = 44032; // 가(시작 문자)
	public static final int HANGUL_END_UNICODE = 55203; // 힣(마지막 문자)
	public static final int HANGUL_BASE_UNIT = 588;//초성 하나에 따른 가지수

	// 초성 목록
	public final static char[] INITIAL_SOUND = { 'ㄱ', 'ㄲ', 'ㄴ', 'ㄷ', 'ㄸ',
			'ㄹ', 'ㅁ', 'ㅂ', 'ㅃ', 'ㅅ', 'ㅆ', 'ㅇ', 'ㅈ', 'ㅉ', 'ㅊ', 'ㅋ', 'ㅌ', 'ㅍ', 'ㅎ' };

	/**
	 * Maps each compatibility jamo to its position in INITIAL_SOUND. It must be declared after
	 * INITIAL_SOUND, because static fields are initialised in textual order.
	 */
	public final static HashMap<Character, Integer> INITIAL_SOUND_INDEX_MAP = createInitialSoundIndexMap();

	private static HashMap<Character, Integer> createInitialSoundIndexMap() {
		HashMap<Character, Integer> map = new HashMap<Character, Integer>();

		for (int i = 0; i < INITIAL_SOUND.length; i++) {
			map.put(INITIAL_SOUND[i], i);
		}

		return map;
	}
	
	/**
	 * Comment	: 문자열 중 첫문자에 대한 초성 문자열을 반환
	 */
	public static String getFirstHangulChosungString(String string){
		char result = getFirstHangulChosungChar(string);
		return result != '\0' ? Character.toString(result) : "";
	}

	/**
	 * Comment	: 문자열 중 첫문자에 대한 초성 문자 반환
	 */
	public static char getFirstHangulChosungChar(String string) {
		char result = 0;
		if(!ValidationUtils.isEmpty(string)){
			int c = string.charAt(0);
			// For example, '나' is 45208: 45208 - 44032 = 1176, and 1176 / 588 = 2, which gives
			// INITIAL_SOUND[2], 'ㄴ'.
			if (HANGUL_BEGIN_UNICODE <= c && c <= HANGUL_END_UNICODE) {
				c -= HANGUL_BEGIN_UNICODE;
				c /= HANGUL_BASE_UNIT;
				result = INITIAL_SOUND[c];
			} else {
				// Characters outside the syllable range are returned as they are, except lowercase
				// ASCII, which is uppercased. An empty or null string returns '\0', which
				// getFirstHangulChosungString turns into "".
				if(c >= 'a' && c <= 'z'){
					c = c - 32; //toUpperCase의 연산 => 대문자로 변환
				}
				result = (char) c;
			}			
		}
		return result;
	}

	public static boolean getHangulChosungSearch(String sourceString, String keywordString) {
		
		boolean isSearched = false;
		
		if(!ValidationUtils.isEmpty(sourceString) && !ValidationUtils.isEmpty(keywordString)){
			
			// Lowercasing makes Latin letters match without regard to case; Hangul characters are
			// not changed by it.
			sourceString = sourceString.toLowerCase();
			keywordString = keywordString.toLowerCase();
			
			//1. 찾으려는 문자열중 초성이 있는 부분 파악.
			boolean[] isKeywordChosung = new boolean[keywordString.length()];
			for (int i = 0; i < keywordString.length(); i++) {
				char keywordChar = keywordString.charAt(i);
				isKeywordChosung[i] = false;
				for (char chosungCahr : INITIAL_SOUND) {
					if(keywordChar == chosungCahr){
						isKeywordChosung[i] = true;
						break;
					}
				}
			}
			
			//2. 검색문자열의 비교대상 문자열의 유니코드 추출
			int[] source = new int[sourceString.length()];
			for (int i = 0; i < sourceString.length(); i++) {
				char sourceChar = sourceString.charAt(i);
				source[i] = sourceChar;
			}
			
			//3. 검색 문자열의 초성 여부에 따른 비교
			for (int i = 0; i < source.length - (isKeywordChosung.length - 1); i++) {
				boolean match = true;
				for (int j = 0; j < isKeywordChosung.length; j++) {
					int keycode = source[i + j];
					// A jamo in the keyword matches any syllable with that initial, or the same
					// jamo character. For example, "ㄱㄴ" matches inside "김나", because 김 is 44608
					// and (44608 - 44032) / 588 = 0 gives 'ㄱ'.
					if (isKeywordChosung[j]) {// 키워드 문자가 초성을 갖는다면
						if (HANGUL_BEGIN_UNICODE <= keycode && keycode <= HANGUL_END_UNICODE) {
							keycode -= HANGUL_BEGIN_UNICODE;
							keycode /= HANGUL_BASE_UNIT;
							if (INITIAL_SOUND[keycode] != keywordString.charAt(j)) {
								match = false;
								break;
							}
						}else if(keycode != keywordString.charAt(j)){
							match = false;
							break;
						}
					}else if(keycode != keywordString.charAt(j)){
						match = false;
						break;
					}
				}
				
				if(match){
					isSearched = match;
					break;
				}
			}
		}
		
		return isSearched;
	}
	
	/**
	 * 문자열의 첫글자가 초성으로 시작하는 문자열을 초성대신 중간글자로 변경하여 반환함.
	 */
	public static String replaceFirstChosungToMiddle(String value){
		
		String result = value;
		if(null != result &&  result.length() > 0){
			char firstValue = result.charAt(0);
			Integer orderIndex = INITIAL_SOUND_INDEX_MAP.get(firstValue);
			if(orderIndex != null){
				// For example, 'ㄷ' has index 3, and 44032 + 3 * 588 = 45796 is '다'. A first
				// character that is not an initial jamo leaves the string unchanged.
				char newValue = (char) (HANGUL_BEGIN_UNICODE + (orderIndex * HANGUL_BASE_UNIT));
				if (result.length() == 1) {
					result = String.valueOf(newValue);
				} else {
					result = String.valueOf(newValue) + result.substring(1);
				}
			}
		}
		return result;
	}
}
