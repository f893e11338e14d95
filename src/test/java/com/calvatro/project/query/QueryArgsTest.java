/*
 * Checks how QueryArgs builds filters, select fields, join fields and sorts, and how it reads
 * typed values. It also checks validation against allowed names, splitting comma lists, and the
 * rejection of names that are not plain field names. Rejection is checked both from code and from
 * JSON.
 */
package com.calvatro.project.query;

import static org.junit.Assert.*;

import com.calvatro.db.mybatis.Sort;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.common.collect.ImmutableMap;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

public class QueryArgsTest {

    /**
     * Its fields are the names that checkSelectFields(Vo.class) compares against; tags is one of
     * them, yet selecting it alone is rejected.
     */
    static class Vo {
        Long id;
        String name;
        String[] tags;
    }

    @Test
    public void argsAndChecks() {
        QueryArgs args = new QueryArgs().with("id", "7").withSelectFields("id", "name").withJoinFields("t.role");
        args.setFilters(ImmutableMap.of("name", "a"));
        args.withSort(new Sort("id", false));
        args.setSorts(Collections.singletonList(new Sort("name", true)));
        assertEquals("7", args.get("id"));
        // The stored "7" comes back converted to a Long, while a missing key gives null instead of
        // throwing.
        assertEquals(Long.valueOf(7), args.get("id", Long.class));
        assertNull(args.get("age", Long.class));
        // setFilters and setSorts added to what with and withSort had set, giving two of each.
        assertEquals(2, args.getFilters().size());
        assertEquals(2, args.getSorts().size());
        // A join field matches only as the full "t.role" text.
        assertTrue(args.hasJoinField("t.role") && !args.hasJoinField("role"));
        // Each action must throw IllegalArgumentException. fail() raises an AssertionError, which
        // the catch does not take, so any action that returns normally fails the test.
        // checkFilterFields("id") and checkSortFields("id") fail because name is also in use.
        // requiredFilterFields fails because age has no value.
        for (Runnable bad : Arrays.<Runnable>asList(() -> args.with("id;drop", 1), () -> args.withSelectFields("a b"),
                () -> args.withSort(new Sort("x)", true)), () -> args.checkSelectFields(Object.class),
                () -> args.withSelectFields("tags").checkSelectFields(Vo.class), () -> args.checkFilterFields("id"),
                () -> args.checkSortFields("id"), () -> args.requiredFilterFields("id", "age"))) {
            try {
                bad.run();
                fail();
            } catch (IllegalArgumentException e) {
                // rejected
            }
        }
        args.withSelectFields("id", "name").checkSelectFields(Vo.class);
        // Allowed names may include ones with no filter, such as x.
        args.checkFilterFields("id", "name", "x");
        args.checkSortFields("id", "name");
        args.requiredFilterFields("id", "name");
        // Splits on both the ASCII comma and the full-width comma and trims the spaces: "1, 2，3"
        // becomes "1", "2", "3".
        args.with("ids", "1, 2，3").withSplit2Array("ids");
        assertArrayEquals(new String[] { "1", "2", "3" }, (String[]) args.get("ids"));
        // A null value stays null instead of becoming an empty array.
        assertNull(args.with("ids", null).withSplit2Array("ids").get("ids"));
    }

    @Test
    public void jsonDefaultsAndRejectedKeys() throws Exception {
        // A JSON object with no page gives page 1.
        assertEquals(1, new ObjectMapper().readValue("{}", PageQueryArgs.class).getPage());
        try {
            new ObjectMapper().readValue("{\"filters\":{\"1=1 or\":1}}", QueryArgs.class);
            fail();
        } catch (Exception e) {
            // Jackson wraps the IllegalArgumentException raised for the key "1=1 or", so the test
            // checks the cause.
            assertTrue(e.getCause() instanceof IllegalArgumentException);
        }
    }
}
