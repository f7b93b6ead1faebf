// Stand-in for the QR demo's com.mining.app.zxing.decoding.CaptureActivityHandler: no camera feeds it, but a
// DECODE message (obj = YUV bytes, arg1 = width, arg2 = height) is decoded with zxing core and reported to the callback.
package com.mining.app.zxing.decoding;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.cydeza.meicloud.callback.QrCodeCallback;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.mining.app.zxing.view.ViewfinderView;

import java.util.EnumMap;
import java.util.Map;
import java.util.Vector;

/**
 * Decoding runs on the main looper inside handleMessage, where the zxing sample passes frames to a
 * separate decode thread; quitSynchronously only drops queued DECODE messages instead of stopping
 * the camera preview and joining that thread.
 */
public class CaptureActivityHandler extends Handler {
    public static final int DECODE = 1;

    private final MultiFormatReader reader = new MultiFormatReader();
    private final QrCodeCallback callback;
    private boolean decoding = true;

    public CaptureActivityHandler(Activity activity, Vector<BarcodeFormat> decodeFormats, String characterSet,
                                  ViewfinderView viewfinderView, QrCodeCallback callback) {
        super(Looper.getMainLooper());
        this.callback = callback;
        Map<DecodeHintType, Object> hints = new EnumMap<>(DecodeHintType.class);
        if (decodeFormats != null && !decodeFormats.isEmpty()) {
            hints.put(DecodeHintType.POSSIBLE_FORMATS, decodeFormats);
        }
        if (characterSet != null) {
            hints.put(DecodeHintType.CHARACTER_SET, characterSet);
        }
        reader.setHints(hints);
    }

    @Override
    public void handleMessage(Message message) {
        if (message.what != DECODE || !decoding) {
            return;
        }
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource((byte[]) message.obj,
                message.arg1, message.arg2, 0, 0, message.arg1, message.arg2, false);
        try {
            Result result = reader.decodeWithState(new BinaryBitmap(new HybridBinarizer(source)));
            decoding = false;
            callback.onQrCodeScanned(result, null);
        } catch (ReaderException e) {
            // no code in this frame
        } finally {
            reader.reset();
        }
    }

    public void restartPreviewAndDecode() {
        decoding = true;
    }

    public void quitSynchronously() {
        decoding = false;
        removeMessages(DECODE);
    }
}
