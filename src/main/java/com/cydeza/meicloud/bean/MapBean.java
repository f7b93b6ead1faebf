package com.cydeza.meicloud.bean;

/**
 * Key/value pair with a resource id for the value's text style.
 */
public class MapBean {

	public int tvValueResid;

	public String key;
	public String value;
}
