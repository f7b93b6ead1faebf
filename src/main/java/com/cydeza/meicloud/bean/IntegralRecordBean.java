/*
 * Plain holder for one record's amount, running total and creation time.
 */
package com.cydeza.meicloud.bean;

public class IntegralRecordBean {

	public double amount;

	public double total;

	public long create_time;
}
