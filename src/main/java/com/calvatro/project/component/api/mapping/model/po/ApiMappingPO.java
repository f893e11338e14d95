package com.calvatro.project.component.api.mapping.model.po;

import com.calvatro.db.mybatis.base.IBaseId;

/**
 * Row of table api_mapping.
 */
public class ApiMappingPO implements IBaseId<Long> {
	private Long id;
	private String fromUri;
	private String toUri;
	private String toMethod;
	private Integer isDeleted;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public String getFromUri() {
		return fromUri;
	}

	public void setFromUri(String fromUri) {
		this.fromUri = fromUri;
	}

	public String getToUri() {
		return toUri;
	}

	public void setToUri(String toUri) {
		this.toUri = toUri;
	}

	public String getToMethod() {
		return toMethod;
	}

	public void setToMethod(String toMethod) {
		this.toMethod = toMethod;
	}

	public Integer getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(Integer isDeleted) {
		this.isDeleted = isDeleted;
	}
}
