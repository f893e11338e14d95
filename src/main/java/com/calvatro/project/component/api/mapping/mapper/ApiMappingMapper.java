/*
 * A MyBatis mapper interface that adds no methods of its own to BaseMapper, typed with
 * ApiMappingPO and Long.
 */
package com.calvatro.project.component.api.mapping.mapper;

import com.calvatro.db.mybatis.BaseMapper;
import com.calvatro.project.component.api.mapping.model.po.ApiMappingPO;

public interface ApiMappingMapper extends BaseMapper<ApiMappingPO, Long> {
}
