/*
 * Checked exception with no message or cause, only a no-argument constructor.
 */
package com.cydeza.meicloud.protocol;

public class ProtocolParserException extends Exception {
	private static final long serialVersionUID = 1237205795125733785L;

	public ProtocolParserException() {
		super();
	}
}
