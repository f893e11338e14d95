/*
 * Exposes QueryParamBuilder's build methods under convertTo and convertToEntity names. Each one
 * delegates with the same arguments and adds no state of its own. QueryArgs.getConverter creates
 * and caches an instance of this type.
 */
package com.calvatro.project.query;

import com.calvatro.db.mybatis.AbstractQueryFilterParam;
import com.calvatro.db.mybatis.EntityQueryParam;
import com.calvatro.db.mybatis.QueryParam;

public class QueryParamConverter extends QueryParamBuilder {

    public QueryParamConverter(QueryArgs args, String... includeKeys) {
        super(args, includeKeys);
    }

    public EntityQueryParam convertToEntity(Class<?> entityClass) {
        return super.buildEntityQueryParam(entityClass);
    }

    /**
     * Keeps the parent's early null return when emptyFilterToNull applies.
     */
    public EntityQueryParam convertToEntity(Class<?> entityClass, String prefix) {
        return super.buildEntityQueryParam(entityClass, prefix);
    }

    public QueryParam convertTo() {
        return super.buildQueryParam();
    }

    public QueryParam convertTo(Class<?> entityClass) {
        return super.buildQueryParam(entityClass);
    }

    public <T extends AbstractQueryFilterParam<?>> T convertTo(T param) {
        return super.buildParam(param);
    }
}
