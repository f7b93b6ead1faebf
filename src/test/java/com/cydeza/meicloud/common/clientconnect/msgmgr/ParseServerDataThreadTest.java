/*
 * Gives a parsing thread the bytes of three framed replies, cut at awkward places, and checks that
 * the listener gets each whole reply once and in order. frame builds a header followed by a UTF-8
 * body. The test cuts the joined frames into four chunks, queues them, and waits on a latch that
 * the listener counts down once per reply.
 */
package com.cydeza.meicloud.common.clientconnect.msgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.cydeza.communication.entity.PackageHeader;
import com.cydeza.meicloud.callback.PackageResponseListener;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Device replies arrive in TCP chunks that split frames and glue them together. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ParseServerDataThreadTest {

    private static byte[] frame(int function, String body) throws Exception {
        byte[] b = body.getBytes("UTF-8");
        // The header carries the body's byte length, b.length, which is how a frame's end can be
        // found; the function value is narrowed to short.
        return PackageHeader.byteMerger(new PackageHeader(b.length, 0, 1, 0, 10000, 0, (short) function, (short) 0, 0).getPackageHeader(), b);
    }

    @Test
    public void reassemblesSplitAndStuckFrames() throws Exception {
        // The listener adds on the parser thread; the latch's await makes those adds visible here
        // before the list is read.
        final List<String> got = new ArrayList<>();
        // One count per expected frame; the await below fails the test if fewer than three arrive
        // within five seconds.
        final CountDownLatch done = new CountDownLatch(3);
        ParseServerDataThread thread = new ParseServerDataThread(null, new PackageResponseListener() {
            @Override
            public void responseBaseAgreement(PackageHeader header, String result) {
                // Records function and body together so the final check covers order and content
                // at once.
                got.add(header.getFunction() + ":" + result);
                done.countDown();
            }

            @Override
            public void receiveFileData(PackageHeader header, byte[] data) {
            }
        });
        thread.start();
        byte[] a = frame(3001, "{\"code\":0}");
        byte[] b = frame(3002, "{\"code\":0,\"filelist\":[]}");
        byte[] c = frame(9999, "{\"code\":1}");
        byte[] all = PackageHeader.byteMerger(PackageHeader.byteMerger(a, b), c);
        // A header cut short; the rest of A glued to 20 bytes of B; B's middle; B's end glued to all of C.
        int[] cuts = {10, a.length + 20, a.length + 30, all.length};
        // Each cut is an end offset and from follows the previous cut, so the four chunks cover
        // every byte exactly once: the first is bytes 0 to 9, the second runs from 10 up to
        // a.length + 20.
        int from = 0;
        for (int cut : cuts) {
            thread.addQueue(Arrays.copyOfRange(all, from, cut));
            from = cut;
        }
        assertTrue(done.await(5, TimeUnit.SECONDS));
        // Stopped after the await so no parser thread is left running when the list is compared.
        thread.closeThread();
        assertEquals(Arrays.asList("3001:{\"code\":0}", "3002:{\"code\":0,\"filelist\":[]}", "9999:{\"code\":1}"), got);
    }
}
