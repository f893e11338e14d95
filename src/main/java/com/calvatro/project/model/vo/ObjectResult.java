/*
 * Result that also carries one data value of type T, with factories for OK and ERROR results and
 * for small String-keyed maps. The code and message key come through Result's ICodeMessage
 * constructors unless a code and literal message are given.
 */
package com.calvatro.project.model.vo;

import com.google.common.collect.Maps;
import com.calvatro.project.message.CodeEnum;
import com.calvatro.project.message.ICodeMessage;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.Map;

@ApiModel(description = "数据结果")
public class ObjectResult<T> extends Result {

	/**
	 * Builds a HashMap from the pairs; a repeated key keeps the later value, so okForMap("a", 1,
	 * "a", 2) gives {a=2}.
	 */
	public static ObjectResult<Map<String, Object>> okForMap(String k1, Object v1) {
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
		map.put(k1, v1);
		return new ObjectResult<>(map);
	}

	public static ObjectResult<Map<String, Object>> okForMap(String k1, Object v1, String k2, Object v2) {
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
		map.put(k1, v1);
		map.put(k2, v2);
		return new ObjectResult<>(map);
	}

	public static ObjectResult<Map<String, Object>> okForMap(String k1, Object v1, String k2, Object v2, String k3, Object v3) {
		Map<String, Object> map = Maps.newHashMapWithExpectedSize(1);
		map.put(k1, v1);
		map.put(k2, v2);
		map.put(k3, v3);
		return new ObjectResult<>(map);
	}

	public static <T> ObjectResult<T> ok(T data) {
		return new ObjectResult<>(data);
	}

	/**
	 * error gives code "500" while keeping the data.
	 */
	public static <T> ObjectResult<T> error(T data) {
		return new ObjectResult<>(CodeEnum.ERROR, data);
	}

	@ApiModelProperty("返回数据")
	private T data;
	
	/**
	 * An empty OK result: code "0" and null data.
	 */
	public ObjectResult() {
		this(CodeEnum.OK, null);
	}

	public ObjectResult(T data) {
		this(CodeEnum.OK, data);
	}
	
	public ObjectResult(ICodeMessage codeMsg, T data) {
		super(codeMsg, data);
		this.data = data;
	}

	/**
	 * The message is stored as given, with no key lookup.
	 */
	public ObjectResult(String code, String message, T data) {
		super(code, message);
		this.data = data;
	}


	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}
}
