/*
 * Single-object result with one extra value of another type; the factories and constructors match
 * ObjectResult's and only add extraData.
 */
package com.calvatro.project.model.vo;

import com.calvatro.project.message.CodeEnum;
import com.calvatro.project.message.ICodeMessage;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

@ApiModel(description = "数据请求结果(可多返回一个额外数据)")
public class BiObjectResult<T, X> extends ObjectResult<T> {

	public static <T, X> BiObjectResult<T, X> ok(T data, X extraData) {
		return new BiObjectResult<T, X>(data, extraData);
	}

	/**
	 * Code "500" from CodeEnum.ERROR, yet data and extraData are still returned.
	 */
	public static <T, X> BiObjectResult<T, X> error(T data, X extraData) {
		return new BiObjectResult<T, X>(CodeEnum.ERROR, data, extraData);
	}

	@ApiModelProperty("返回额外数据")
	private X extraData;

	public BiObjectResult(T t, X x) {
		super(t);
		this.extraData = x;
	}
	
	public BiObjectResult(ICodeMessage codeMsg, T data, X x) {
		super(codeMsg, data);
		this.extraData = x;
	}

	/**
	 * ObjectResult hands this message straight to Result, so it is stored as given with no key
	 * lookup.
	 */
	public BiObjectResult(String code, String message, T data, X x) {
		super(code, message, data);
		this.extraData = x;
	}

	public X getExtraData() {
		return extraData;
	}

	public void setExtraData(X extraData) {
		this.extraData = extraData;
	}

}
