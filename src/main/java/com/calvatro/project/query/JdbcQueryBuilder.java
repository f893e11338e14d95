/*
 * Turns the builder's query arguments into JDBC query objects. Each build method creates a Query,
 * XQuery or PQuery and wraps it in a JdbcQueryArgsVisitor. It then passes that visitor to the
 * superclass's sort walk and then its filter walk, so each callback appends clauses to that one
 * query. The bracket callbacks open a group, send each of its filters back through addFilter, and
 * close the group.
 */
package com.calvatro.project.query;

import com.calvatro.db.jdbc.PQuery;
import com.calvatro.db.jdbc.Query;
import com.calvatro.db.jdbc.XQuery;
import com.calvatro.db.jdbc.dialect.IDBDialect;
import com.calvatro.db.mybatis.Filter;
import com.calvatro.db.query.PageUtils;
import com.calvatro.util.ArrayUtils;

import java.util.Collection;

import org.springframework.util.Assert;

/**
 * jdbc 模式的条件原
 */
public class JdbcQueryBuilder extends AbstractQueryBuilder<JdbcQueryBuilder> {

    public JdbcQueryBuilder(QueryArgs args, String... includeKeys) {
        super(args, includeKeys);
    }


    public Query buildQuery() {
        Query query = new Query();
        QueryArgsVisitor visitor = new JdbcQueryArgsVisitor(query);

        super.visitorSorts(visitor);
        super.visitorFilters(visitor);
        return query;
    }

    public XQuery buildXQuery(IDBDialect dbDialect) {
        XQuery query = new XQuery(dbDialect);
        QueryArgsVisitor visitor = new JdbcQueryArgsVisitor(query);
        super.visitorSorts(visitor);
        super.visitorFilters(visitor);
        return query;
    }

    public PQuery buildPQuery(IDBDialect dbDialect) {

        // The cast throws ClassCastException unless the builder was created with PageQueryArgs, so
        // this method is only usable for paged arguments.
        PageQueryArgs pageQueryArgs = (PageQueryArgs) this.args;

        // PageUtils turns the page number and limit into the start offset that setPage takes
        // together with the limit.
        int start = PageUtils.page2Start(pageQueryArgs.getPage(), pageQueryArgs.getLimit());

        PQuery query = new PQuery(dbDialect).setPage(start, pageQueryArgs.getLimit());
        QueryArgsVisitor visitor = new JdbcQueryArgsVisitor(query);

        super.visitorSorts(visitor);
        super.visitorFilters(visitor);
        return query;
    }

    static class JdbcQueryArgsVisitor implements QueryArgsVisitor {

        /**
         * The one query that every callback writes into; a new visitor is made per build call, so
         * clauses from separate builds never mix.
         */
        private Query query;

        public JdbcQueryArgsVisitor(Query query) {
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
            // The value is concatenated with a trailing % wildcard, so a null value becomes the
            // string "null%".
            query.like(name, value + "%");
        }

        @Override
        public void orBracket(Filter[] filters) {
            // The order emitted is leftBracket, or, the group's filters, rightBracket, then and;
            // the and call follows the group so the next clause is not attached with or.
            query.leftBracket();
            query.or();
            for(Filter f : filters) {
                addFilter(f);
            }
            query.rightBracket();
            query.and();
        }

        @Override
        public void andBracket(Filter[] filters) {
            // Unlike orBracket, no or or and call is emitted around this group.
            query.leftBracket();
            for(Filter f : filters) {
                addFilter(f);
            }
            query.rightBracket();
        }

        @Override
        public void addFilter(Filter filter) {
            // Each operator maps to one Query method; any operator not listed falls back to
            // equality on left and right.
            switch (filter.getOperator()){
                case EQ:
                    query.eq(filter.getLeft(),filter.getRight());
                    break;
                case NEQ:
                    query.neq(filter.getLeft(),filter.getRight());
                    break;
                case LTE:
                    query.lte(filter.getLeft(),filter.getRight());
                    break;
                case GTE:
                    query.gte(filter.getLeft(),filter.getRight());
                    break;
                case LT:
                    query.lt(filter.getLeft(),filter.getRight());
                    break;
                case GT:
                    query.gt(filter.getLeft(),filter.getRight());
                    break;
                case IN:
                    query.in(filter.getLeft(), toArray(filter.getRight()));
                    break;
                case NOTIN:
                    query.nin(filter.getLeft(), toArray(filter.getRight()));
                    break;
                case NOTNULL:
                    query.nvl(filter.getLeft());
                    break;
                case NULL:
                    query.nnvl(filter.getLeft());
                    break;
                case LIKE:
                    query.like(filter.getLeft(),filter.getRight());
                    break;
                case NOTLIKE:
                    query.nlike(filter.getLeft(),filter.getRight());
                    break;
                case BT:
                    // Assert throws IllegalArgumentException when right is null or not an array. A
                    // primitive array such as int[] passes the check but fails the Object[] cast,
                    // and fewer than two elements gives ArrayIndexOutOfBoundsException. For {10,
                    // 20} the call is bt(left, 10, 20), and extra elements are ignored.
                    Assert.isTrue(filter.getRight() != null && filter.getRight().getClass().isArray(),"Between value must be not null and must be array type");
                    Object[] array = (Object[]) filter.getRight();
                    query.bt(filter.getLeft(),array[0],array[1]);
                    break;
                default:
                    query.eq(filter.getLeft(),filter.getRight());
                    break;

            }
        }

        /**
         * An Object array is returned as is and a Collection is copied via ArrayUtils. Any other
         * value is wrapped, so "a" becomes {"a"}. A null value throws NullPointerException at
         * getClass.
         */
        private Object[] toArray(Object value){
            if(value.getClass().isArray()){
                 return (Object[]) value;
            }
            if(Collection.class.isAssignableFrom(value.getClass())){
                return ArrayUtils.ofCollection((Collection)value);
            }

            return new Object[]{value};
        }
    }
}
