/*
 * Checks that PinyinUtil.toInitials gives one output char per input char, for Chinese text, for
 * mixed-case Latin letters, and for digits or punctuation.
 */
package com.cydeza.meicloud.util;

import static org.junit.Assert.assertEquals;

import android.app.Application;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** One initial per char: Chinese to its pinyin initial, letters upper-cased, anything else ~. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class PinyinUtilTest {

    @Test
    public void chineseGivesPinyinInitials() {
        assertEquals("ZG", PinyinUtil.toInitials("中国"));
        assertEquals("ZS", PinyinUtil.toInitials("张三"));
    }

    @Test
    public void asciiLettersAreUpperCased() {
        assertEquals("ABC", PinyinUtil.toInitials("aBc"));
    }

    @Test
    public void digitsAndOtherCharsBecomeTilde() {
        assertEquals("~~~", PinyinUtil.toInitials("12_"));
        // Mixed input is mapped char by char: 李 becomes L, 9 becomes ~, and a becomes A.
        assertEquals("L~A", PinyinUtil.toInitials("李9a"));
    }
}
