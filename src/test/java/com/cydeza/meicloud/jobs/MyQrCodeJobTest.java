/*
 * Checks the QR code shown for the signed-in user. From home it opens the Me tab and taps the QR
 * icon, then follows to the QR screen. It copies the bitmap out of that screen's image view,
 * decodes it with ZXing and reads the decoded JSON. The field "meiid" must equal the session's
 * user id.
 */
package com.cydeza.meicloud.jobs;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.cydeza.meicloud.AppHarness;
import com.cydeza.meicloud.R;
import com.cydeza.meicloud.activity.setting.MyQRCodeActivity;
import com.cydeza.meicloud.constant.SessionManager;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Map;

/** Job 27: my QR code. */
@RunWith(RobolectricTestRunner.class)
public class MyQrCodeJobTest {
    @Before
    public void setUp() throws Exception {
        AppHarness.startStandIns();
    }

    @After
    public void tearDown() {
        AppHarness.stopStandIns();
    }

    @Test
    public void theQrOnTheMeTabEncodesTheUsersId() throws Exception {
        Activity home = AppHarness.home();
        home.findViewById(R.id.home_radio_view_self).performClick();
        // The tab switch needs time to settle before its QR icon can be looked up and clicked.
        AppHarness.idle(300);
        home.findViewById(R.id.self_iv_qr).performClick();
        Activity qr = AppHarness.follow(3000);
        assertEquals(MyQRCodeActivity.class, qr.getClass());

        Bitmap bitmap = ((BitmapDrawable) ((ImageView) qr.findViewById(R.id.my_qr_code_iv_qr)).getDrawable()).getBitmap();
        // Pixels are copied as packed ARGB ints, row by row with a stride equal to the width,
        // which is the layout RGBLuminanceSource expects for a grayscale image of the same size.
        int[] pixels = new int[bitmap.getWidth() * bitmap.getHeight()];
        bitmap.getPixels(pixels, 0, bitmap.getWidth(), 0, 0, bitmap.getWidth(), bitmap.getHeight());
        // TRY_HARDER makes the reader search more thoroughly; decode throws if no code is found,
        // which fails the test.
        String text = new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(
                new RGBLuminanceSource(bitmap.getWidth(), bitmap.getHeight(), pixels))),
                Map.of(DecodeHintType.TRY_HARDER, Boolean.TRUE)).getText();
        // The decoded text must parse as JSON; getLong throws if "meiid" is missing or not a
        // number.
        assertEquals(SessionManager.getInstance().getUid(), new JSONObject(text).getLong("meiid"));
    }
}
