/*
 * Checks the SQL text and bound parameters that JdbcQueryBuilder produces: a plain WHERE with
 * ORDER BY, the dialect variant, and a paged query ending in LIMIT and OFFSET. It also covers
 * every operator and the AND and OR groups. Each ? in the text lines up in order with an entry in
 * getParams.
 */
package com.calvatro.project.query;

import static com.calvatro.project.query.QueryParamBuilderTest.args;
import static org.junit.Assert.*;

import com.calvatro.db.jdbc.PQuery;
import com.calvatro.db.jdbc.Query;
import com.calvatro.db.jdbc.dialect.IDBDialect;
import com.calvatro.db.mybatis.Filter.Operator;
import com.calvatro.db.mybatis.Sort;
import com.calvatro.project.query.AbstractQueryBuilder.LikeMode;
import com.calvatro.project.query.AbstractQueryBuilder.QueryFilterConfig;

import java.util.Arrays;

import org.junit.Test;

public class JdbcQueryBuilderTest {

    /**
     * Overrides nothing, so the builder runs on the interface's default methods, which render
     * paging as LIMIT ? OFFSET ?.
     */
    private final IDBDialect dialect = new IDBDialect() {
    };

    @Test
    public void buildsQueries() {
        QueryArgs args = args("status", 1).withSort(new Sort("id", false));
        Query q = new JdbcQueryBuilder(args).buildQuery();
        assertEquals("WHERE status = ? ORDER BY id DESC", q.toString());
        assertEquals(Arrays.asList(1), q.getParams());
        // Without paging, buildXQuery with this dialect renders the same text as buildQuery.
        assertEquals(q.toString(), new JdbcQueryBuilder(args).buildXQuery(dialect).toString());
        PageQueryArgs page = new PageQueryArgs();
        page.setPage(3);
        page.setLimit(5);
        // userName gets a LIKE with a trailing % by default; the same key-based rule appears in
        // QueryParamBuilderTest.
        PQuery p = new JdbcQueryBuilder(page.with("userName", "bo")).buildPQuery(dialect);
        assertEquals("WHERE userName LIKE ? LIMIT ? OFFSET ?", p.toString());
        // Page 3 with limit 5 gives offset (3 - 1) * 5 = 10, bound after the limit.
        assertEquals(Arrays.asList("bo%", 5, 10), p.getParams());
    }

    @Test
    public void rendersEveryOperator() {
        QueryArgs args = args("a", 1, "b", 2, "c", 3, "d", Arrays.asList(4, 5), "e", null, "f", "x", "g", "y",
                "payTime", Arrays.asList("2024-01-01", "2024-01-09"));
        // Key a is configured twice, yet its NEQ filter still renders. In the OR group, the member
        // reading key x finds no value and drops out, leaving (y <= ?) bound to b's value 2. The
        // AND group renders c >= ? with c's value 3. payTime has no config but renders BETWEEN
        // from its two-element list.
        Query q = new JdbcQueryBuilder(args).withFilterConfig("a", Operator.NEQ).withFilterConfig("b", Operator.LT)
                .withFilterConfig("c", Operator.GT).withFilterConfig("d", Operator.NOTIN).withFilterConfig("e", Operator.NULL)
                .withFilterConfig("f", Operator.NOTNULL).withFilterConfig("g", QueryFilterConfig.notLike(LikeMode.Prefix))
                .withFilterConfig("a", QueryFilterConfig.or(QueryFilterConfig.create("x", "x", Operator.EQ),
                        QueryFilterConfig.create("b", "y", Operator.LTE)))
                .withFilterConfig(QueryFilterConfig.and(QueryFilterConfig.create("c", Operator.GTE))).buildQuery();
        assertEquals("WHERE a <> ? AND b < ? AND c > ? AND d NOT IN (?, ?) AND e IS NULL AND f IS NOT NULL AND g NOT LIKE ?"
                + " AND (y <= ?) AND (c >= ?) AND payTime BETWEEN ? AND ?", q.toString());
        // e's null value and f's value "x" bind nothing, since IS NULL and IS NOT NULL take no
        // parameter.
        assertEquals(Arrays.asList(1, 2, 3, 4, 5, "y%", 2, 3, "2024-01-01", "2024-01-09"), q.getParams());
    }
}
