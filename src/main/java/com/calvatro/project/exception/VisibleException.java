/*
 * Service exception whose message is meant for users and which may carry a data object for the
 * front end.
 */
package com.calvatro.project.exception;

/**
 * 可展现给用户的服务端异常，data属性可供前端使用
 */
public class VisibleException extends ServiceException {

	private static final long serialVersionUID = 1L;

	/**
	 * 可与前端共享的数据
	 */
	private Object data;

	/**
	 * data stays null here and in the cause constructor; only the message-and-data constructor
	 * sets it.
	 */
	public VisibleException(String message) {
		super(message);
	}

	public VisibleException(String message, Object data) {
		super(message);
		this.data = data;
	}

	public VisibleException(String message, Throwable cause) {
		super(message, cause);
	}

	public Object getData(){
		return data;
	}
}
