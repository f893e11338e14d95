/*
 * Pairs a response code with a message key; params default to none.
 */
package com.calvatro.project.message;

public interface ICodeMessage {

	String getCode();
	String getMessage();

	/**
	 * Null here means the message key has no format params.
	 */
	default Object[] getParams() {
		return null;
	}

}
