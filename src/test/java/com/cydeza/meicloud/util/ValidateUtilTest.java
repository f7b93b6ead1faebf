/*
 * Checks ValidateUtil.getAccountType with one sample of each kind: an email gives 0, a phone-style
 * number gives 1, the two third-party id forms give 2 and 3, and anything else, including empty
 * input, gives -1.
 */
package com.cydeza.meicloud.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** The account-type rule that login and registration send to the cloud. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ValidateUtilTest {
    @Test
    public void accountTypeTellsEmailPhoneAndThirdPartyIds() {
        assertEquals(0, ValidateUtil.getAccountType("user.name@mail.example"));
        assertEquals(1, ValidateUtil.getAccountType("13812345678"));
        assertEquals(2, ValidateUtil.getAccountType("1wx_idABC"));
        assertEquals(3, ValidateUtil.getAccountType("1QQ_ID42"));
        // This number has the same length as the phone number above and differs only in its first
        // digit, which is enough to give -1.
        assertEquals(-1, ValidateUtil.getAccountType("23812345678"));
        assertEquals(-1, ValidateUtil.getAccountType(""));
    }
}
