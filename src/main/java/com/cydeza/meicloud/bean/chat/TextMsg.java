/*
 * Empty class with no fields or methods.
 */
package com.cydeza.meicloud.bean.chat;

public class TextMsg {
}
