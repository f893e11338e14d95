/*
 * List result that carries one extra value of any type beside the list, built through ok, error or
 * three constructors that mirror ListResult's.
 */
package com.calvatro.project.model.vo;

import com.calvatro.project.message.CodeEnum;
import com.calvatro.project.message.ICodeMessage;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "列表数据请求结果(可多返回一个额外数据)")
public class BiListResult<T, X> extends ListResult<T>  {

	public static <T,X> BiListResult<T,X> ok(List<T> data, X extraData) {
		return new BiListResult<T, X>(data, extraData);
	}

	/**
	 * error sets code "500" from CodeEnum.ERROR but still returns the given list and extra data.
	 */
	public static <T,X> BiListResult<T,X> error(List<T> data, X extraData) {
		return new BiListResult<T, X>(CodeEnum.ERROR, data, extraData);
	}

	@ApiModelProperty("返回额外数据")
	private X extraData;

	public BiListResult(List<T> data, X x) {
		super(data);
		this.extraData = x;
	}
	
	public BiListResult(ICodeMessage codeMsg, List<T> data, X x) {
		super(codeMsg, data);
		this.extraData = x;
	}

	/**
	 * The code and message go to ListResult as given rather than from an ICodeMessage.
	 */
	public BiListResult(String code, String message, List<T> data, X x) {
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
