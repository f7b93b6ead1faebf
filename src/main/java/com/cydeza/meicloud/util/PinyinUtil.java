/*
 * Turns a string into one uppercase initial per character. Characters above 128 go through
 * pinyin4j, and the first letter of their first reading is kept; lowercase ASCII letters are
 * uppercased. Anything that does not end up A–Z becomes '~', so "张a1" gives "ZA~", and the output
 * is always as long as the input. The static buffer is shared, which is why the method is
 * synchronized.
 */
package com.cydeza.meicloud.util;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;

public class PinyinUtil {
	public static StringBuffer buffer = new StringBuffer();
	public static String SPELL_TAG="Cn2Spell";
	  public static synchronized String toInitials(String name) {
	        buffer.setLength(0);

	        char[] chars = name.toCharArray();
	        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
	        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
	        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
	        for (int i = 0; i < chars.length; i++) {
	            char initial = chars[i];
	            // When pinyin4j has no reading, the array is null and the dereference throws; the
	            // catch keeps the original character, which then becomes '~'.
	            if (chars[i] > 128) {
	                try {
	                    // 将每个汉字转换为拼音
	                    String pinyins[] = PinyinHelper.toHanyuPinyinStringArray(
	                            chars[i], format);
	                    // For characters with several readings, only the first is used.
	                    initial = pinyins[0].charAt(0);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                    initial = chars[i];
	                }
	            } else if (chars[i] >= 'a' && chars[i] <= 'z') {
	                initial = (chars[i] + "").toUpperCase().charAt(0);
	            }
	            
	            // Digits, punctuation, spaces and unmapped characters all fail this test and
	            // become '~'.
	            boolean flag = (initial >= 'A' && initial <= 'Z');

	            if (flag) {
	                buffer.append(initial);
	            }else{
	            	buffer.append('~');
	            }
	            
	        }
	        return buffer.toString();
	    }

}
