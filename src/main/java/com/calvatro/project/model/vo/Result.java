/*
 * Base response holding a code and a message; subclasses add data. A message key from an
 * ICodeMessage is resolved through Messages.getMsg at construction, and isSuccess checks the code
 * against CodeEnum.OK.
 */
package com.calvatro.project.model.vo;

import com.calvatro.project.message.CodeEnum;
import com.calvatro.project.message.ICodeMessage;
import com.calvatro.project.message.Messages;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "请求结果(无数据)")
public class Result {
	
	/**
	 * Built once when the class loads and shared by every caller.
	 */
	public static final Result OK = new Result(CodeEnum.OK);
	public static final Result ERROR = new Result(CodeEnum.ERROR);
	
	/**
	 * Code "500" with the given text used as the message, not looked up as a key.
	 */
	public static final Result error(String message) {
		return new Result(CodeEnum.ERROR.getCode(), message);
	}

	@ApiModelProperty("返回编码")
	private String code;

	@ApiModelProperty("返回信息")
	private String message;

	public Result() {
	}
	
	/**
	 * Uses the ICodeMessage's own params; for a CodeEnum this takes the pending withParams values.
	 */
	public Result(ICodeMessage codeMsg) {
		this(codeMsg.getCode(), Messages.getMsg(codeMsg.getMessage(), codeMsg.getParams()));
	}
	
	/**
	 * The explicit params are used and codeMsg.getParams is not called.
	 */
	public Result(ICodeMessage codeMsg, Object... params) {
		this(codeMsg.getCode(), Messages.getMsg(codeMsg.getMessage(), params));
	}

	public Result(String code, String message) {
		this.code = code;
		this.message = message;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	/**
	 * True only for code "0"; "500" or a null code gives false, since equals is called on the OK
	 * code.
	 */
	public boolean isSuccess(){
		return CodeEnum.OK.getCode().equals(this.code);
	}

}
