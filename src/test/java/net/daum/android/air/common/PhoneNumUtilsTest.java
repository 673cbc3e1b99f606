/*
 * Checks the phone-number helpers: an all-digit mobile number gets dashes, input too short or
 * holding a non-digit comes back unchanged, and an 011 number is recognised as an old-style number
 * while 010 and a 02 area code are not.
 */
package net.daum.android.air.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PhoneNumUtilsTest {
    @Test
    public void dashesMobileNumbersAndLeavesOthersAlone() {
        // Eleven digits split as 3-4-4, so 01012345678 becomes 010-1234-5678.
        assertEquals("010-1234-5678", PhoneNumUtils.convertToDashedCtn("01012345678"));
        assertEquals("011-234-5678", PhoneNumUtils.convertToDashedCtn("0110234-5678".replace("-", "")));
        assertEquals("12345", PhoneNumUtils.convertToDashedCtn("12345"));
        assertEquals("010-12a", PhoneNumUtils.convertToDashedCtn("010-12a"));
    }

    @Test
    public void recognisesOldStyle01xNumbers() {
        assertTrue(PhoneNumUtils.check01xPhoneNumber("0111234567"));
        assertFalse(PhoneNumUtils.check01xPhoneNumber("0101234567"));
        assertFalse(PhoneNumUtils.check01xPhoneNumber("0212345678"));
    }
}
