/*
 * Empty class with no fields or methods; an instance carries only its type.
 */
package com.cydeza.meicloud.bean;

public class LineBean {
}
