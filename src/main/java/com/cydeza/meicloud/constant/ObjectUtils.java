/*
 * Treats an object as empty when it is null or its toString() returns an empty string, so
 * whitespace is not empty.
 */
package com.cydeza.meicloud.constant;

public class ObjectUtils {


    public static boolean isEmpty(Object object) {
        if (object == null) {
            return true;
        } else {
            if ("".equals(object.toString()))
                return true;
            else return false;
        }

    }

}
