package com.calvatro.project.component.api.mapping.model.po;

import com.calvatro.db.mybatis.base.IBaseId;

/**
 * Row of table api_param_mapping; type 0 is the inbound mapping, 1 the outbound one.
 */
public class ApiParamMappingPO implements IBaseId<Long> {
	private Long id;
	private Long apiMappingId;
	private Integer type;
	private String fromType;
	private String toType;
	private Integer isDeleted;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Long getApiMappingId() {
		return apiMappingId;
	}

	public void setApiMappingId(Long apiMappingId) {
		this.apiMappingId = apiMappingId;
	}

	public Integer getType() {
		return type;
	}

	public void setType(Integer type) {
		this.type = type;
	}

	public String getFromType() {
		return fromType;
	}

	public void setFromType(String fromType) {
		this.fromType = fromType;
	}

	public String getToType() {
		return toType;
	}

	public void setToType(String toType) {
		this.toType = toType;
	}

	public Integer getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(Integer isDeleted) {
		this.isDeleted = isDeleted;
	}
}
