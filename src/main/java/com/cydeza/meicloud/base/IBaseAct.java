package com.cydeza.meicloud.base;

public interface IBaseAct {

	/**
	 * finish current Activity
	 */
	void defaultFinish();
}
