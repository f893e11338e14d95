/*
 * Checks BeanUtilsV8 on a plain bean and on maps. The helpers cover property listing with a
 * pattern, get, toMap and toOptionalMap, wipe and wipeExcept, and typed equals. They also join
 * beans with map rows one-to-one and one-to-many, and read TSV into beans in batches of a given
 * size.
 */
package com.calvatro.project.util;

import org.junit.Test;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

public class BeanUtilsV8Test {

    /**
     * age starts at 3 and, as a primitive, is never null. label has a getter but no field or
     * setter.
     */
    public static class User {
        private Long id;
        private String name;
        private int age = 3;
        private Date day;
        private List<String> tags;

        public Long getId() { return id; }
        public void setId(Long id) { this.id = id; }
        public String getName() { return name; }
        public void setName(String name) { this.name = name; }
        public int getAge() { return age; }
        public void setAge(int age) { this.age = age; }
        public Date getDay() { return day; }
        public void setDay(Date day) { this.day = day; }
        public List<String> getTags() { return tags; }
        public void setTags(List<String> tags) { this.tags = tags; }
        public String getLabel() { return "L"; }
    }

    private static User user(long id, String name) {
        User u = new User();
        u.id = id;
        u.name = name;
        return u;
    }

    private static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new HashMap<>();
        for (int i = 0; i < kv.length; i += 2) {
            m.put((String) kv[i], kv[i + 1]);
        }
        return m;
    }

    @Test
    public void propertiesGetWipeAndMaps() {
        // The result holds the five field-backed properties with id first; the getter-only label
        // is not among them.
        String[] props = BeanUtilsV8.properties(User.class, "*a*");
        assertEquals("id", props[0]);
        assertEquals(new HashSet<>(Arrays.asList("id", "name", "age", "day", "tags")), new HashSet<>(Arrays.asList(props)));
        User u = user(1, "Ann");
        assertEquals("Ann", BeanUtilsV8.get(u, "name"));
        // An unknown property gives null instead of throwing.
        assertNull(BeanUtilsV8.get(u, "nope"));
        // On a Map, get reads the value by key.
        assertEquals(2, BeanUtilsV8.get(map("k", 2), "k"));
        // toMap leaves out the null day and tags but includes the computed label and the primitive
        // age.
        assertEquals(map("id", 1L, "name", "Ann", "age", 3, "label", "L"), BeanUtilsV8.toMap(u));
        // toOptionalMap turns a null property into Optional.empty instead of leaving the key out.
        assertEquals(Optional.empty(), BeanUtilsV8.toOptionalMap(u).get("day"));
        // name becomes null, while age still reads 3 afterwards.
        BeanUtilsV8.wipe(u, "name", "age");
        assertEquals(map("id", 1L, "age", 3, "label", "L"), BeanUtilsV8.toMap(u));
        // Everything except name is cleared, so id is now null too; age stays 3 and label has no
        // setter.
        BeanUtilsV8.wipeExcept(u, "name");
        assertEquals(map("age", 3, "label", "L"), BeanUtilsV8.toMap(u));
        Map<String, Object> m = map("a", 1, "b", 2);
        // On a map, wipeExcept removes every key except the ones named.
        BeanUtilsV8.wipeExcept(m, "a");
        assertEquals(map("a", 1), m);
        // A Long matches the String "1" here, while the Integer 1 does not match the Long 1L.
        assertTrue(BeanUtilsV8.equals(1L, "1", Long.class, String::valueOf));
        assertFalse(BeanUtilsV8.equals(1L, 1, Long.class, String::valueOf));
    }

    @Test
    public void joins() {
        List<User> users = Arrays.asList(user(1, "Ann"), null, user(2, "Bo"));
        List<Map<String, Object>> rows = Arrays.asList(map("uid", 1L, "name", "x", "city", "c"), map("uid", 1L, "city", "d"), map("uid", null));
        // The null bean is skipped, giving two rows. User 1 matches both rows with uid 1, and the
        // later one (city d, no name) is merged, so the name stays Ann. The row with a null uid
        // matches nothing, and user 2 gets its own map.
        List<Map<String, Object>> joined = BeanUtilsV8.join1To1(users, "id", rows, "uid");
        assertEquals(2, joined.size());
        assertEquals(map("id", 1L, "name", "Ann", "age", 3, "label", "L", "uid", 1L, "city", "d"), joined.get(0));
        assertEquals(BeanUtilsV8.toMap(users.get(2)), joined.get(1));
        // Every matching row is collected under "rows"; a bean with no match gets no "rows" key.
        joined = BeanUtilsV8.joinOneToNn(users, "id", rows, "uid", "rows");
        assertEquals(rows.subList(0, 2), joined.get(0).get("rows"));
        assertFalse(joined.get(1).containsKey("rows"));
    }

    @Test
    public void readTsvInBatches() throws Exception {
        // The header's unknown column nope is ignored. Row 1's tags value t"1\ is read literally,
        // quote and backslash included, as a one-element list. Row 2 has the text null for name
        // and an empty day, and row 3 is short.
        String tsv = "id\tname\tday\ttags\tnope\n1\tAnn\t2024-05-06 07:08:09\tt\"1\\\tz\n2\tnull\t\t\n3\tBo\n";
        List<List<User>> batches = new ArrayList<>();
        BeanUtilsV8.readTsv(User.class, new ByteArrayInputStream(tsv.getBytes(StandardCharsets.UTF_8)), 2, batches::add);
        // With batch size 2, three rows arrive as batches of 2 and 1, followed by a final empty
        // batch.
        assertEquals(Arrays.asList(2, 1, 0), Arrays.asList(batches.get(0).size(), batches.get(1).size(), batches.get(2).size()));
        User u = batches.get(0).get(0);
        // The day value is parsed with the local time zone, the same zone SimpleDateFormat uses
        // here.
        assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2024-05-06 07:08:09").getTime(), u.day.getTime());
        assertEquals(Arrays.asList("t\"1\\"), u.tags);
        assertNull(batches.get(0).get(1).name);
        try {
            // "x" cannot become a Long, so a RuntimeException is thrown; its cause's message
            // quotes the bad value in curly quotes.
            BeanUtilsV8.readTsv(User.class, new ByteArrayInputStream("id\nx".getBytes(StandardCharsets.UTF_8)), 0, batches::add);
            fail();
        } catch (RuntimeException e) {
            assertTrue(e.getCause().getMessage().contains("“x”"));
        }
    }
}
