/*
 * Turns a QueryArgs into a mybatis query parameter. buildParam sets the select list, then walks
 * the args' sorts and filters through a visitor that forwards each callback onto the parameter.
 * The inherited skipSelectFields, skipSorts and emptyFilterToNull flags decide which of these
 * steps run. The public build methods differ only in which parameter object they start from.
 */
package com.calvatro.project.query;

import com.calvatro.db.mybatis.AbstractQueryFilterParam;
import com.calvatro.db.mybatis.EntityQueryParam;
import com.calvatro.db.mybatis.Filter;
import com.calvatro.db.mybatis.QueryParam;

import org.springframework.util.Assert;
import org.springframework.util.CollectionUtils;

public class QueryParamBuilder extends AbstractQueryBuilder<QueryParamBuilder> {

    public QueryParamBuilder(QueryArgs args, String... includeKeys) {
        super(args, includeKeys);
    }

    public EntityQueryParam buildEntityQueryParam(Class<?> entityClass) {
        return buildParam(new EntityQueryParam(entityClass));
    }

    /**
     * Runs a throwaway QueryParam build only to return null early when emptyFilterToNull finds no
     * filters; otherwise the args are visited a second time into the prefixed EntityQueryParam.
     */
    public EntityQueryParam buildEntityQueryParam(Class<?> entityClass, String prefix) {
        Assert.notNull(entityClass, "Parameter entityClass is required");
        QueryParam param = buildQueryParam(entityClass);
        if (param == null) {
            return null;
        }
        return buildParam(new EntityQueryParam(entityClass, prefix));
    }

    public QueryParam buildQueryParam() {
        return buildParam(new QueryParam());
    }

    public QueryParam buildQueryParam(Class<?> entityClass) {
        return buildParam(new QueryParam().withEntityClass(entityClass));
    }

    /**
     * Explicit select fields are used unless skipSelectFields is set or none were given, in which
     * case all columns are selected. Filters are always visited. With emptyFilterToNull, a
     * parameter left with no filters yields null instead of an unfiltered query.
     */
    public <T extends AbstractQueryFilterParam<?>> T buildParam(T queryParam) {
        if (!skipSelectFields && args.getSelectFields() != null) {
            queryParam.selects(args.getSelectFields());
        } else {
            queryParam.selectAll();
        }
        QueryArgsVisitor visitor = new QueryParamArgsVisitor(queryParam);
        if (!skipSorts) {
            super.visitorSorts(visitor);
        }
        super.visitorFilters(visitor);

        if (emptyFilterToNull) {
            if (CollectionUtils.isEmpty(queryParam.getFilters())) {
                return null;
            }
        }
        return queryParam;
    }

    /**
     * Adapts the visitor callbacks to the wrapped parameter's own methods, passing each name,
     * value or filter array through unchanged.
     */
    static class QueryParamArgsVisitor implements QueryArgsVisitor {
        private AbstractQueryFilterParam<?> query;

        public QueryParamArgsVisitor(AbstractQueryFilterParam<?> query) {
            this.query = query;
        }

        @Override
        public void asc(String name) {
            query.asc(name);
        }

        @Override
        public void desc(String name) {
            query.desc(name);
        }

        @Override
        public void eq(String name, Object value) {
            query.eq(name, value);
        }

        @Override
        public void gte(String name, Object value) {
            query.gte(name, value);
        }

        @Override
        public void lte(String name, Object value) {
            query.lte(name, value);
        }

        @Override
        public void likePrefix(String name, Object value) {
            query.likePrefix(name, value);
        }

        @Override
        public void orBracket(Filter[] filters) {
            query.orBracket(filters);
        }

        @Override
        public void andBracket(Filter[] filters) {
            query.andBracket(filters);
        }

        @Override
        public void addFilter(Filter filter) {
            query.addFilter(filter);
        }
    }
}
