/*
 * Exception whose stored message is a message key, turned into text through Messages.getMsg with
 * the current params each time getMessage is called. Params come from the ICodeMessage at
 * construction and can be replaced later with withParams.
 */
package com.calvatro.project.exception;

import com.calvatro.project.message.ICodeMessage;
import com.calvatro.project.message.Messages;

public class I18nException extends VisibleException {

	private static final long serialVersionUID = -4807000269546121572L;

	private Object[] params;

	private ICodeMessage msg;

	public I18nException(ICodeMessage codeMsg) {
		super(codeMsg.getMessage());
		this.msg = codeMsg;
		// For a CodeEnum this getParams call takes the thread's pending withParams values, so
		// CodeEnum.withParams has to be called before this constructor runs.
		this.params = codeMsg.getParams();
	}
	
	public I18nException(ICodeMessage codeMsg, Object data) {
		super(codeMsg.getMessage(), data);
		this.msg = codeMsg;
		this.params = codeMsg.getParams();
	}

	/**
	 * The String constructors leave msg and params null.
	 */
	public I18nException(String message, Throwable cause) {
		super(message, cause);
	}

	public I18nException(String message) {
		super(message);
	}

	public Object[] getParams() {
		return params;
	}

	@Override
	public String getMessage() {
		return Messages.getMsg(super.getMessage(), params);
	}
	
	public ICodeMessage getMsg(){
		return msg;
	}
	
	
	/**
	 * Replaces the params read at construction and returns this, so it can be chained in a throw
	 * statement.
	 */
	public I18nException withParams(Object... params) {
		this.params = params;
		return this;
	}
}
