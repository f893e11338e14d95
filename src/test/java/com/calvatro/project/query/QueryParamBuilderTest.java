/*
 * Checks how QueryParamBuilder and QueryParamConverter turn QueryArgs into QueryParam and
 * EntityQueryParam. The default rules pick an operator from the key name and the value's type.
 * Builder options rename, ignore, include, split or skip keys and sorts. Explicit filter configs
 * set the operator, data type, target field and AND or OR groups, and the IN list has a size
 * limit. The helpers below flatten filters into a sorted map and build args and dates for
 * comparison.
 */
package com.calvatro.project.query;

import static org.junit.Assert.*;

import com.calvatro.db.mybatis.AbstractFilterParam;
import com.calvatro.db.mybatis.EntityQueryParam;
import com.calvatro.db.mybatis.Filter;
import com.calvatro.db.mybatis.Filter.DataType;
import com.calvatro.db.mybatis.Filter.Operator;
import com.calvatro.db.mybatis.QueryParam;
import com.calvatro.db.mybatis.Sort;
import com.calvatro.project.query.AbstractQueryBuilder.LikeMode;
import com.calvatro.project.query.AbstractQueryBuilder.QueryFilterConfig;
import com.calvatro.project.util.DefaultDataTypeResolver;
import com.calvatro.util.date.DateFormat;

import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.Test;

public class QueryParamBuilderTest {

    /** "field OPERATOR" to value, arrays as lists. */
    static Map<String, Object> filters(AbstractFilterParam<?> p) {
        // A TreeMap makes toString list the filters alphabetically, whatever order the builder
        // added them in.
        Map<String, Object> m = new TreeMap<>();
        for (Filter f : p.getFilters()) {
            Object r = f.getRight();
            // Arrays become lists so that equals compares contents and toString shows elements.
            m.put(f.getLeft() + " " + f.getOperator(), r instanceof Object[] ? Arrays.asList((Object[]) r) : r);
        }
        return m;
    }

    /**
     * Takes keys and values in alternating pairs, each key a String.
     */
    static QueryArgs args(Object... kv) {
        QueryArgs args = new QueryArgs();
        for (int i = 0; i < kv.length; i += 2) {
            args.with((String) kv[i], kv[i + 1]);
        }
        return args;
    }

    static Object date(String s) {
        // Expected dates are parsed with the millisecond pattern, so start- and end-of-day bounds
        // compare exactly.
        return DateFormat.DATETIME_MS.parse(s);
    }

    @Test
    public void buildsParams() {
        QueryArgs args = args("status", 1).withSelectFields("id", "name").withSort(new Sort("id", false));
        QueryParam q = args.getBuilder().buildQueryParam();
        assertEquals(Arrays.asList("id", "name"), q.getSelectFields());
        assertEquals("{status EQ=1}", filters(q).toString());
        assertFalse(q.getSorts().get(0).isAsc());
        assertEquals(String.class, args.getBuilder().buildQueryParam(String.class).getEntityClass());
        // The converter sets the prefix "t" and the result class while keeping the same filters.
        EntityQueryParam e = new QueryParamConverter(args).convertToEntity(String.class, "t");
        assertEquals("t", e.getPrefix());
        assertEquals(String.class, e.getResultClass());
        assertEquals("{status EQ=1}", filters(e).toString());
        QueryParamConverter c = new QueryParamConverter(args);
        // With select fields skipped, converting into an existing QueryParam("x") leaves its
        // select list empty.
        c.withSkipSelectFields();
        assertTrue(c.convertTo(new QueryParam("x")).getSelectFields().isEmpty());
        assertEquals(1, new QueryParamConverter(args).convertTo().getFilters().size());
        assertEquals(1, new QueryParamConverter(args).convertToEntity(String.class).getFilters().size());
    }

    /**
     * Traces each default rule. userName gives LIKE with a trailing %, a scalar status gives EQ,
     * and lists and arrays (including int[]) give IN. A start or begin prefix gives GTE and an end
     * prefix gives LTE, both on the stripped name: startTime becomes time. A date-only value
     * widens to 00:00:00.000 for GTE and 23:59:59.999 for LTE, while a value with a time is kept.
     * A two-element list on payTime gives BT. The empty string and the null are dropped, leaving
     * 11 filters.
     */
    @Test
    public void defaultRules() {
        QueryArgs args = args("userName", "bob", "status", 2, "ids", Arrays.asList(1, 2, 3), "codes", new String[] { "a" },
                "startTime", "2024-01-02", "endTime", "2024-01-03", "beginDate", "2024-01-02 08:30:00",
                "endUpdateTime", "2024-01-05 10:00", "createTime", "2024-01-04", "payTime", Arrays.asList("2024-01-01", "2024-01-09"),
                "blank", "", "none", null, "nums", new int[] { 4, 5 });
        Map<String, Object> m = filters(new QueryParamBuilder(args).buildQueryParam());
        assertEquals("bob%", m.get("userName LIKE"));
        assertEquals(2, m.get("status EQ"));
        assertEquals(Arrays.asList(1, 2, 3), m.get("ids IN"));
        assertEquals(Arrays.asList("a"), m.get("codes IN"));
        assertEquals(date("2024-01-02 00:00:00.000"), m.get("time GTE"));
        assertEquals(date("2024-01-03 23:59:59.999"), m.get("time LTE"));
        assertEquals(date("2024-01-02 08:30:00.000"), m.get("date GTE"));
        assertEquals(date("2024-01-05 10:00:00.000"), m.get("updateTime LTE"));
        assertEquals(date("2024-01-04 00:00:00.000"), m.get("createTime EQ"));
        assertEquals(Arrays.asList("2024-01-01", "2024-01-09"), m.get("payTime BT"));
        assertEquals(Arrays.asList(4, 5), m.get("nums IN"));
        assertEquals(11, m.size());
        // LikeMode.All puts % on both sides of the value, and Suffix puts one only in front.
        m = filters(new QueryParamBuilder(args("userName", "bob")).withLikeMode(LikeMode.All).buildQueryParam());
        assertEquals("%bob%", m.get("userName LIKE"));
        m = filters(new QueryParamBuilder(args("userName", "bob")).withLikeMode(LikeMode.Suffix).buildQueryParam());
        assertEquals("%bob", m.get("userName LIKE"));
    }

    @Test
    public void builderOptions() {
        QueryArgs args = args("ids", "1,2，3", "name", "x", "type", "", "b", 1).withSort(new Sort("name", true));
        // ids is split on both comma kinds, name is renamed to title, and b is ignored; type's
        // empty string is skipped by default.
        QueryParamBuilder b = new QueryParamBuilder(args).with2Array(new String[] { "ids" }).rename("name", "title").ignore("b");
        QueryParam q = b.buildQueryParam();
        assertEquals("{ids IN=[1, 2, 3], title LIKE=x%}", filters(q).toString());
        // The rename applies to the sort as well as to the filter.
        assertEquals("title", q.getSorts().get(0).getField());
        // The include list limits keys to b, type and gone; gone has no value, so it adds nothing.
        // With empty strings kept, type gives EQ with "". b appears because the include list names
        // it.
        assertEquals("{b EQ=1, type EQ=}", filters(b.clone().withSkipEmptyString(false).withIncludeKeys("b", "type", "gone")
                .buildQueryParam()).toString());
        // Removing b from the include list given to getBuilder leaves only name.
        assertEquals("{name LIKE=x%}", filters(args.getBuilder("name", "b").removeIncludeKeys("b").buildQueryParam()).toString());
        // Removing a key from a builder that has no include list leaves that key's filter in
        // place.
        assertEquals("{b EQ=1}", filters(new QueryParamBuilder(args("b", 1)).removeIncludeKeys("b").buildQueryParam()).toString());
        // Changes made on clones did not reach b, which still builds two filters.
        assertEquals(2, b.buildQueryParam().getFilters().size());
        assertTrue(b.clone().withSkipSorts().buildQueryParam().getSorts().isEmpty());
        // When every value is dropped, withEmptyFilterToNull makes the build return null instead
        // of an empty param; the converter does the same.
        assertNull(new QueryParamBuilder(args("x", "")).withEmptyFilterToNull().buildQueryParam());
        QueryParamConverter c = new QueryParamConverter(args("x", ""));
        c.withEmptyFilterToNull();
        assertNull(c.convertToEntity(String.class, "t"));
        assertNotNull(b.clone().withEmptyFilterToNull().buildQueryParam());
    }

    @Test
    public void filterConfigs() {
        QueryArgs args = args("a", "1", "b", "2", "c", "3", "d", "4", "e", "5", "f", "6", "g", null, "h", "y", "k", Arrays.asList("7"));
        // The data types convert values: "2" becomes Integer 2 and "4" becomes 4.0. Key e is
        // written to field ee, and withLikeKeys puts % on both sides of f. g's NULL keeps a filter
        // despite its null value, h's NOTNULL drops its value y, and k gets NOTIN [7].
        QueryParamBuilder b = new QueryParamBuilder(args).withFilterConfig("a", Operator.GT).withFilterConfig("b", DataType.INT)
                .withFilterConfig("c", Operator.NEQ, DataType.LONG).withFilterConfig("d", QueryFilterConfig.create(Operator.LT, DataType.DOUBLE))
                .withFilterConfig(QueryFilterConfig.create("e", "ee", Operator.LTE)).withLikeKeys("f")
                .withFilterConfig("g", Operator.NULL).withFilterConfig("h", Operator.NOTNULL).withFilterConfig("k", Operator.NOTIN);
        assertEquals("{a GT=1, b EQ=2, c NEQ=3, d LT=4.0, ee LTE=5, f LIKE=%6%, g NULL=null, h NOTNULL=null, k NOTIN=[7]}",
                filters(b.buildQueryParam()).toString());
        assertEquals(Integer.valueOf(2), filters(b.buildQueryParam()).get("b EQ"));
        assertEquals("{f LIKE=6%}", filters(new QueryParamBuilder(args).withIncludeKeys("f").withLikePrefixKeys("f").buildQueryParam()).toString());
        assertEquals("{f LIKE=%6}", filters(new QueryParamBuilder(args).withIncludeKeys("f").withLikeSuffixKeys("f").buildQueryParam()).toString());
        // The member created with a null key takes a's value "1" as x; the other takes b's "2" as
        // y.
        QueryParam q = new QueryParamBuilder(args).withIncludeKeys("a", "b").withFilterConfig("a",
                QueryFilterConfig.or(QueryFilterConfig.create(null, "x", Operator.EQ), QueryFilterConfig.create("b", "y", Operator.EQ))).buildQueryParam();
        // The group is wrapped in LEFT_BRACKET and RIGHT_BRACKET after its OR marker and is
        // followed by AND. There is no separate filter for b.
        assertEquals("[LEFT_BRACKET, OR, x EQ 1, y EQ 2, RIGHT_BRACKET, AND]", Arrays.toString(q.getFilters().stream()
                .map(f -> f.isLogic() ? f.getOperator() : f.getLeft() + " " + f.getOperator() + " " + f.getRight()).toArray()));
        q = new QueryParamBuilder(args).withIncludeKeys("c")
                .withFilterConfig(QueryFilterConfig.and(QueryFilterConfig.create("c", Operator.GTE))).buildQueryParam();
        assertEquals("[LEFT_BRACKET, AND, GTE, RIGHT_BRACKET, AND]", Arrays.toString(q.getFilters().stream().map(Filter::getOperator).toArray()));
        // An empty list with IN produces no filter at all.
        assertEquals(0, new QueryParamBuilder(args("k", Collections.emptyList())).withFilterConfig("k", Operator.IN).buildQueryParam().getFilters().size());
        try {
            // One element over MAX_IN_SIZE is rejected; the elements are all null, so only the
            // length matters here.
            new QueryParamBuilder(args("ids", new Integer[AbstractQueryBuilder.MAX_IN_SIZE + 1])).buildQueryParam();
            fail();
        } catch (IllegalArgumentException e) {
            // too many
        }
        // The type name "Long" resolves to Long.class, and null resolves to String.class.
        assertEquals(Long.class, new DefaultDataTypeResolver().resolve("Long"));
        assertEquals(String.class, new DefaultDataTypeResolver().resolve(null));
    }
}
