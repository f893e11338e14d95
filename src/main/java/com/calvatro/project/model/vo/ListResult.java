/*
 * A Result whose payload is a list. The status is CodeEnum.OK, a given code message, or an
 * explicit code and message, and getData returns the stored list.
 */
package com.calvatro.project.model.vo;

import com.calvatro.project.message.CodeEnum;
import com.calvatro.project.message.ICodeMessage;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "列表数据请求结果")
public class ListResult<T> extends Result {

	@ApiModelProperty("返回数据列表")
	private List<T> data;

	public ListResult(List<T> data) {
		// Defaults the status to CodeEnum.OK.
		this(CodeEnum.OK, data);
	}

	/**
	 * As in ObjectResult, the list is the single param the message is resolved with.
	 */
	public ListResult(ICodeMessage codeMsg, List<T> data) {
		super(codeMsg, data);
		this.data = data;
	}

	public ListResult(String code, String message, List<T> data) {
		// Code and message are used as given, and the list is not handed to Result.
		super(code, message);
		this.data = data;
	}

	public List<T> getData() {
		return data;
	}
}
