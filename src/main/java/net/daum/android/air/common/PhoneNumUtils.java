/*
 * Formats and checks Korean-style phone numbers given as strings. convertToDashedCtn inserts
 * dashes, and check01xPhoneNumber tests the number's leading digits.
 */
package net.daum.android.air.common;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PhoneNumUtils {
	public static String convertToDashedCtn(String ctn){
		String retCtn = ctn;
		StringBuffer ctnB = new StringBuffer();
		
		try {
			// A non-digit anywhere returns the input untouched, so text that already has dashes
			// comes back as it was. A null input ends in the catch and returns null.
			char[] tmCtn = ctn.toCharArray();
			for(int i=0; i < tmCtn.length; i++){
				if(tmCtn[i] >= '0' && tmCtn[i] <= '9'){
					ctnB.append(tmCtn[i]);
				}else{
					return ctn;
				}
			}
				
			ctn = ctnB.toString();
			if(ctn.length() != 10 && ctn.length() != 11){
				return ctn;
			}
			
			Pattern pattern = Pattern
					.compile("(0[17][016789])-?([0-9]{3,4})-?([0-9]{4})");
			Matcher matcher = pattern.matcher(ctn);

			if (matcher.matches()) {
				String ctn1 = matcher.group(1);
				String ctn2 = matcher.group(2);
				// For example, "01012345678" gives "010-1234-5678". For "01001234567", the middle
				// group "0123" loses its leading zero, giving "010-123-4567".
				if (ctn2.length() == 4 && ctn2.startsWith("0")) {
					ctn2 = ctn2.substring(1);
				}

				String ctn3 = matcher.group(3);
				retCtn = ctn1 + "-" + ctn2 + "-" + ctn3;
			}
		} catch (Exception e) {}
		
		return retCtn;
	}

	// 식별번호 체크
	public static boolean check01xPhoneNumber(String pn) {
		boolean result = false;
		// The result is true when pn starts with "01" and its third character is not '0', or when
		// pn starts with the fixed number below.
		if (pn.startsWith("01")) {
			if(!pn.substring(2).startsWith("0"))
				result = true;
		} else if (pn.startsWith("9996718666")) {
			result = true;
		}
		return result;
	}
}
