/*
 * A mapper interface for ApiParamMappingPO records that declares nothing beyond BaseMapper, typed
 * with ApiParamMappingPO and Long.
 */
package com.calvatro.project.component.api.mapping.mapper;

import com.calvatro.db.mybatis.BaseMapper;
import com.calvatro.project.component.api.mapping.model.po.ApiParamMappingPO;

public interface ApiParamMappingMapper extends BaseMapper<ApiParamMappingPO, Long> {
}
