/*
 * Percent-encodes only six characters (+, space, %, #, & and =) and leaves everything else
 * unchanged, including non-ASCII text; "a b&c=1+2" becomes "a%20b%26c%3D1%2B2".
 */
package com.cydeza.meicloud.util;

import android.text.TextUtils;

public class UrlEncodeUtils {

    public static String encode(String strText)
    {
        // Null or empty input is returned as it is.
        if(TextUtils.isEmpty(strText))
        {
            return strText;
        }
        char c;
        StringBuilder strRet = new StringBuilder();
        int nLen = strText.length();
        for(int i=0;i<nLen;i++)
        {
            c = strText.charAt(i);
            // Each char is encoded on its own, so an existing % always becomes %25, and a
            // surrogate pair passes through as two unchanged chars.
            strRet.append(encodeChar(String.valueOf(c)));
        }
        return strRet.toString();
    }

    private static String encodeChar(String c)
    {
        String strRet;
        if("+".equals(c))
        {
            strRet = "%2B";
        }else if (" ".equals(c)){
            strRet = "%20";
        } else if ("%".equals(c)) {
            strRet = "%25";
        } else if ("#".equals(c)) {
            strRet = "%23";
        } else if ("&".equals(c)) {
            strRet = "%26";
        } else if ("=".equals(c)) {
            strRet = "%3D";
        } else {
            strRet = String.valueOf(c);
        }
        return strRet;
    }
}
