package com.cydeza.meicloud.util;

public class PinyinUtil {
	public static StringBuffer buffer = new StringBuffer();
	public static String SPELL_TAG="Cn2Spell";
	  /**
	   * synchronized because every call shares the static buffer. The output has one character per
	   * input char: an uppercase initial A to Z, or ~ for anything else, e.g. digits.
	   */
	  public static synchronized String toInitials(String name) {
	        buffer.setLength(0);

	        char[] chars = name.toCharArray();
	        b.a.a.a.b_2 format = new b.a.a.a.b_2();
	        format.a(b.a.a.a.a_2.a);
	        format.a(b.a.a.a.c.b);
	        for (int i = 0; i < chars.length; i++) {
	            char initial = chars[i];
	            // Chars above 128 go through the converter. If it throws or returns null, the char
	            // is kept unchanged, is not A to Z, and becomes ~.
	            if (chars[i] > 128) {
	                try {
	                    // 将每个汉字转换为拼音
	                    String pinyins[] = b.a.a.c.a(
	                            chars[i], format);
	                    initial = pinyins[0].charAt(0);
	                } catch (Exception e) {
	                    e.printStackTrace();
	                    initial = chars[i];
	                }
	            } else if (chars[i] >= 'a' && chars[i] <= 'z') {
	                initial = (chars[i] + "").toUpperCase().charAt(0);
	            }
	            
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
