package com.calvatro.project.component.api.mapping.model.po;

import com.calvatro.db.mybatis.base.IBaseId;

/**
 * Row of table api_param_mapping_item, ordered by sortValue within its parameter mapping.
 */
public class ApiParamMappingItemPO implements IBaseId<Long> {
	private Long id;
	private Long apiParamMappingId;
	private String fromPath;
	private String toPath;
	private String fromValueType;
	private String toValueType;
	private Integer sortValue;
	private Integer isDeleted;

	@Override
	public Long getId() {
		return id;
	}

	@Override
	public void setId(Long id) {
		this.id = id;
	}

	public Long getApiParamMappingId() {
		return apiParamMappingId;
	}

	public void setApiParamMappingId(Long apiParamMappingId) {
		this.apiParamMappingId = apiParamMappingId;
	}

	public String getFromPath() {
		return fromPath;
	}

	public void setFromPath(String fromPath) {
		this.fromPath = fromPath;
	}

	public String getToPath() {
		return toPath;
	}

	public void setToPath(String toPath) {
		this.toPath = toPath;
	}

	public String getFromValueType() {
		return fromValueType;
	}

	public void setFromValueType(String fromValueType) {
		this.fromValueType = fromValueType;
	}

	public String getToValueType() {
		return toValueType;
	}

	public void setToValueType(String toValueType) {
		this.toValueType = toValueType;
	}

	public Integer getSortValue() {
		return sortValue;
	}

	public void setSortValue(Integer sortValue) {
		this.sortValue = sortValue;
	}

	public Integer getIsDeleted() {
		return isDeleted;
	}

	public void setIsDeleted(Integer isDeleted) {
		this.isDeleted = isDeleted;
	}
}
