/*
 * A mapper interface for ApiParamMappingItemPO records that inherits everything from BaseMapper,
 * typed with Long as the second parameter.
 */
package com.calvatro.project.component.api.mapping.mapper;

import com.calvatro.db.mybatis.BaseMapper;
import com.calvatro.project.component.api.mapping.model.po.ApiParamMappingItemPO;

public interface ApiParamMappingItemMapper extends BaseMapper<ApiParamMappingItemPO, Long> {
}
