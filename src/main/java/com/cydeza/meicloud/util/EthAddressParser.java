/*
 * Pulls the bare address out of scanned QR text: "ethernum:xyz?amount=1" becomes "xyz". Text
 * without the prefix, or with nothing after it, comes back unchanged.
 */
package com.cydeza.meicloud.util;

import android.text.TextUtils;

/**
 * 二维码扫码 辅助校验二维码的工具类
 */

public class EthAddressParser {
    private static EthAddressParser instance;
    private String prefix="ethernum:";
    private EthAddressParser(){}
    public static EthAddressParser getInstance(){
        if(instance==null){
            synchronized (EthAddressParser.class){
                if(instance==null){
                    instance=new EthAddressParser();
                }
            }
        }
        return instance;
    }
    public String extractAddress(String content){
        if(TextUtils.isEmpty(content)){
            return content;
        }
        if(!content.startsWith(prefix)){
            return content;
        }
        // replaceFirst takes a regex, but the prefix has no special characters, so exactly the
        // literal prefix is removed.
        String address = content.replaceFirst(prefix, "");
        if(TextUtils.isEmpty(address)){
            return content;
        }
        int index = address.indexOf("?");
        // A "?" at index 0 is not treated as a separator, so the address is returned whole.
        return index>0?address.substring(0,index):address;
    }
}
