/*
 * Attaches two observers that record what they receive, notifies once, detaches the second, and
 * notifies again. It then checks that the first got both values and the second only the first.
 */
package com.cydeza.meicloud.common.clientconnect.msgmgr;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** Only observers still attached get a notification. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SubjectTest {
    @Test
    public void notifiesAttachedObserversOnly() {
        final List<Object> first = new ArrayList<Object>();
        final List<Object> second = new ArrayList<Object>();
        Observer a = new Observer() {
            @Override
            public void update(Object notification) {
                first.add(notification);
            }
        };
        Observer b = new Observer() {
            @Override
            public void update(Object notification) {
                second.add(notification);
            }
        };
        Subject subject = new Subject();
        subject.attach(a);
        subject.attach(b);
        // Both attached observers receive one here.
        subject.nodifyObservers("one");
        subject.detach(b);
        subject.nodifyObservers("two");

        // first holds one then two, so its size is 2 and index 1 is two; second holds only one.
        assertEquals(2, first.size());
        assertEquals("two", first.get(1));
        assertEquals(1, second.size());
        assertTrue(second.contains("one"));
    }
}
