/*
 * Renames the keys of a fastjson object tree according to a list of JsonMappingItem rules, keeping
 * the tree's shape. doMapping walks each key, builds its dotted source path from the parent path,
 * finds the rule whose fromPath equals that path, and renames the key to the last segment of the
 * rule's toPath. Nested objects, and objects inside arrays, are handled recursively. Scalar values
 * with a matching rule are converted when the rule names a target class. Keys with no rule are
 * copied unchanged.
 */
package com.calvatro.project.component.api.mapping.util;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.google.common.collect.Lists;
import com.calvatro.util.value.ValueUtils;

import java.math.BigDecimal;
import java.util.List;

public abstract class JsonMapping {

    /**
     * Demonstrates renaming a to x, b to y and c to z, with the c strings converted to BigDecimal
     * through ValueUtils.
     */
    public static void main(String[] args) {
        String json = "{\"a\":[{\"b\":{\"c\":\"123\"}},{\"b\":{\"c\":\"456\"}}]}";
        System.out.println(json);
        List<JsonMappingItem> items = Lists.newArrayList();
        items.add(new JsonMappingItem("a","x"));
        items.add(new JsonMappingItem("a.b","x.y"));
        items.add(new JsonMappingItem("a.b.c","x.y.z", String.class, BigDecimal.class));
        JSONObject rslt = mappingJsonObject(JSON.parseObject(json), items);

        System.out.println(rslt);
    }

    /**
     * Each element is mapped independently with the same rules, starting from the top-level path.
     */
    public static JSONArray mappingJsonArray(JSONArray array, List<JsonMappingItem> items) {
        JSONArray rslt = new JSONArray();
        for (int i = 0; i < array.size(); i++) {
            JSONObject json = array.getJSONObject(i);
            rslt.add(mappingJsonObject(json, items));
        }
        return rslt;
    }

    public static JSONObject mappingJsonObject(JSONObject json, List<JsonMappingItem> items) {
        return doMapping(json, null, items);
    }

    /**
     * Returns the text after the last dot; "x.y.z" recurses to "y.z" and then returns "z", while a
     * path with no dot is returned whole.
     */
    private static String getPathLeaf(String path) {
        int idx = path.indexOf(".");
        if (idx == -1) return path;
        return getPathLeaf(path.substring(idx + 1));
    }

    /**
     * Recursively renames keys by their dotted path, e.g. path "a.b.c" in
     * {"a":{"b":{"c":123}}}
     */
    private static JSONObject doMapping(JSONObject json, String parentPath, List<JsonMappingItem> items) {
        JSONObject rslt = new JSONObject();
        // If two source keys rename to the same leaf, the later put replaces the earlier one in
        // the result.
        for (String key : json.keySet()) {
            Object obj = json.get(key);
            // Parent "a" with key "b" gives path "a.b"; at the top level the key alone is the
            // path.
            String parentKey = parentPath != null ? parentPath + "." : "";
            String path = parentKey + key;
            String toKey = key;

            JsonMappingItem item = getItem(path, items);
            if (item != null) {
                // Only the leaf is used, so "x.y.z" yields key "z" at the current depth; the
                // parent segments of toPath do not move the value.
                toKey = getPathLeaf(item.getToPath());
            }

            if (obj instanceof JSONObject) {
                // A matching rule on an object or array only renames its key; convertValue applies
                // to scalars alone.
                JSONObject newJson = doMapping((JSONObject) obj, path, items);
                rslt.put(toKey, newJson);
            } else if (obj instanceof JSONArray) {
                JSONArray array = (JSONArray) obj;
                JSONArray newArray = new JSONArray();
                // Elements inherit the array's path with no index, so a rule for "a.b" applies to
                // every element under array "a".
                for (Object element : array) {
                    // Plain values and nested arrays are copied as they are.
                    newArray.add(element instanceof JSONObject ? doMapping((JSONObject) element, path, items) : element);
                }
                rslt.put(toKey, newArray);
            } else {
                if (item != null) {
                    rslt.put(toKey, convertValue(obj, item));
                } else {
                    rslt.put(toKey, obj);
                }
            }
        }

        return rslt;
    }

    /**
     * The conversion target comes from toValueType alone; when it is null, the value passes
     * through unchanged.
     */
    private static Object convertValue(Object obj, JsonMappingItem item) {
        if (item.getToValueType() != null) {
            return ValueUtils.convert(obj, item.getToValueType());
        }
        return obj;
    }

    /**
     * The first rule with an equal fromPath wins, and a null rule list means no renaming.
     */
    private static JsonMappingItem getItem(String fromPath, List<JsonMappingItem> items) {
        if (items == null) return null;
        for (JsonMappingItem item : items) {
            if (item.getFromPath().equals(fromPath)) return item;
        }
        return null;
    }
}
