/*
 * Checks how DaoUtils regroups query rows, each a column-to-value map, into maps keyed by one
 * column. A later row with the same key replaces the earlier one, null rows are skipped, and the
 * list form keeps every value.
 */
package com.calvatro.project.util;

import org.junit.Test;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class DaoUtilsTest {

    private static Map<String, Object> row(int id, String name, String code) {
        Map<String, Object> m = new HashMap<>();
        m.put("ID", id);
        m.put("NAME", name);
        m.put("CODE", code);
        return m;
    }

    @Test
    public void listOfMapsConversions() {
        // Two rows share ID 1 to test overwriting, one row is null, and the last row has a null
        // CODE.
        List<Map<String, Object>> rows = Arrays.asList(row(1, "GG", "code1"), row(1, "GG", "code2"), null, row(2, "BB", null));
        String[] keys = {"NAME", "CODE"};
        Map<Integer, String> names = DaoUtils.listMapToMap(rows, "ID", "NAME");
        assertEquals("{1=GG, 2=BB}", names.toString());
        Map<Integer, Object[]> arrays = DaoUtils.listMapToMap(rows, "ID", keys);
        // Values come in the order of keys and are taken from the last row with ID 1.
        assertArrayEquals(new Object[]{"GG", "code2"}, arrays.get(1));
        Map<Integer, Map<String, Object>> maps = DaoUtils.listMapToMapMap(rows, "ID", keys);
        Map<String, Object> bb = row(2, "BB", null);
        bb.remove("ID");
        // Only the requested keys are copied, null values included, so ID is removed from the
        // expected map.
        assertEquals(bb, maps.get(2));
        assertEquals("{1=[code1, code2], 2=[null]}", DaoUtils.listMapToMapList(rows, "ID", "CODE", false).toString());
        // With true, null values are dropped, and ID 2, left with no values, is absent.
        assertEquals("{1=[code1, code2]}", DaoUtils.listMapToMapList(rows, "ID", "CODE", true).toString());
    }
}
