/*
 * Extends ListResult with the total row count and the page count. The constructors leave both at 0
 * until withTotal and withTotalPages set them. Both setters return this, so they chain after the
 * constructor.
 */
package com.calvatro.project.model.vo;

import com.calvatro.project.message.ICodeMessage;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.util.List;

@ApiModel(description = "分页列表数据请求结果")
public class PageResult<T> extends ListResult<T> {

	@ApiModelProperty("总记录数")
	private long total;

	@ApiModelProperty("总页数")
	private int totalPages;

	public PageResult(List<T> data) {
		super(data);
	}

	public PageResult(ICodeMessage codeMsg, List<T> data) {
		super(codeMsg, data);
	}

	public PageResult(String code, String message, List<T> data) {
		super(code, message, data);
	}

	/**
	 * Nothing ties total to totalPages or to the list size; the caller computes both.
	 */
	public PageResult<T> withTotal(long total) {
		this.total = total;
		return this;
	}

	public PageResult<T> withTotalPages(int totalPages) {
		this.totalPages = totalPages;
		return this;
	}

	public long getTotal() {
		return total;
	}

	public int getTotalPages() {
		return totalPages;
	}
}
