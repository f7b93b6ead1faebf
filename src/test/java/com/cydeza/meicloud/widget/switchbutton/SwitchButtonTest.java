/*
 * Follows one SwitchButton through clicks and setChecked calls and records every value its
 * listener receives, to show which state changes send a notice and which stay silent.
 */
package com.cydeza.meicloud.widget.switchbutton;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.util.ArrayList;
import java.util.List;

/** A tap or setChecked tells the listener; setChecked(x, false) changes the state silently. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SwitchButtonTest {

    @Test
    public void checkedChangesReachTheListener() {
        final SwitchButton button = new SwitchButton(RuntimeEnvironment.getApplication());
        final List<Boolean> notices = new ArrayList<>();
        button.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(SwitchButton view, boolean isChecked) {
                assertSame(button, view);
                notices.add(isChecked);
            }
        });

        button.performClick();
        assertTrue(button.isChecked());
        button.setChecked(false);
        // performClick turned false into true and sent a notice, then setChecked(false) sent a
        // second notice with false.
        assertEquals(List.of(true, false), notices);

        // A second argument of false changes the state without notifying, so the list stays at two
        // entries.
        button.setChecked(true, false);
        assertTrue(button.isChecked());
        assertEquals(2, notices.size());

        // The button is already checked, so setting true again is no change and sends nothing.
        button.setChecked(true);
        assertEquals(2, notices.size());
        // A click from the checked state flips the button to unchecked and notifies, which adds
        // false as the third entry.
        button.performClick();
        assertFalse(button.isChecked());
        assertEquals(List.of(true, false, false), notices);
    }
}
