package com.calvatro.project.util;

import com.google.common.collect.Maps;

import java.util.List;
import java.util.Map;

import org.apache.curator.shaded.com.google.common.collect.Lists;

/**
 * 持久层辅助方法类
 */
public class DaoUtils {

    /**
     * Static helpers only.
     */
    private DaoUtils() {}

    /**
     * 将list<map>转换成一维map。转换表把该rowMap中来自<code>keyKey</code>字段的值作为Map的key,来自<code>valueKey</code>的值作为Map的value<br>
     * 例：<br>
     * ID	NAME	CODE<br>
     * 1	GG	code1<br>
     * 1	GG	code2<br>
     * 2	BB	code3<br>
     * 存入名叫name的list，转换成keyKey为ID, valueKey为NAME的Map时输出为：<br>
     * {(1,GG),(2,BB)}
     * <p>
     * converts list<code>rowMap</code>to one dimension <code>Map</code>.The value in <code>keyKey</code> is as the key
     * ,and <code>valueKey</code> is as the value in a <code>Map</code> instance.<br>
     * Such as:<br>
     * ID	NAME	CODE<br>
     * 1	GG	code1<br>
     * 1	GG	code2<br>
     * 2	BB	code3<br>
     * push to the list named "name",will be transformed to a map with keyKey=ID,valueKey=NAME<br>
     * as :<br>
     * {(1,GG),(2,BB)}<br>
     * <p>
     * 例如sql语句：select id as key,number as value from xxx <br>
     * select id as key,name as value from xxx
     *
     * @param list
     * @param keyKey
     * @param valueKey
     * @return
     */
    public static <K, V> Map<K, V> listMapToMap(List<Map<String, Object>> list, String keyKey, String valueKey) {
        // Null rows are skipped. A later row with the same key replaces the earlier one, so the
        // last row wins. A row without keyKey is stored under a null key. The casts are unchecked,
        // so a type mismatch shows up only where the caller reads the map.
        Map<K, V> rslt = Maps.newHashMap();
        for (Map<String, Object> rowMap : list) {
            if (rowMap != null) {
                rslt.put((K) rowMap.get(keyKey), (V) rowMap.get(valueKey));
            }
        }
        return rslt;
    }

    /**
     * 将list<map>转换成一维Map，<code>rowMap</code>中来自<code>mapKey</code>字段的值作为Map的key,
     * 来自<code>valueKeys</code>里各字段的值作为Map的value数组<br>
     * 例：<br>
     * ID	NAME	CODE<br>
     * 1	GG	code1<br>
     * 1	GG	code2<br>
     * 2	BB	code3<br>
     * 存入名叫name的list，转换成mapKey为ID, valueKeys为NAME,CODE的Map时输出为：<br>
     * {(1,[GG,code2]),(2,[BB,code3])}
     * <p>
     * build a new hashmap from the list<code>rowMap</code>.The value matched <code>mapKey</code> as the key,and the <code>valueKeys</code>
     * as the value array.
     * Such as:<br>
     * ID	NAME	CODE<br>
     * 1	GG	code1<br>
     * 1	GG	code2<br>
     * 2	BB	code3<br>
     * push to the list named "name",will be transformed to a map with mapKey=ID,valueKeys=[NAME,CODE]<br>
     * as :<br>
     * {(1,[GG,code2]),(2,[BB,code3])}<br>
     *
     * @param list
     * @param mapKey
     * @param valueKeys
     * @return
     */
    public static <K> Map<K, Object[]> listMapToMap(List<Map<String, Object>> list, String mapKey, String[] valueKeys) {
        // The array holds the values in the order of valueKeys, with null for fields absent from
        // the row. As above, the last row for a key wins and null rows are skipped.
        Map<K, Object[]> rslt = Maps.newHashMap();
        for (Map<String, Object> rowMap : list) {
            if (rowMap != null) {
                K key = (K) rowMap.get(mapKey);
                Object[] values = new Object[valueKeys.length];
                int idx = 0;
                for (String valueKey : valueKeys) {
                    values[idx] = rowMap.get(valueKey);
                    idx++;
                }
                rslt.put(key, values);
            }
        }
        return rslt;
    }

    /**
     * 将list<map>转换成MapMap，<code>rowMap</code>中来自<code>mapKey</code>字段的值作为Map的key,
     * 来自<code>valueKeys</code>里各字段名作为另一个<code>值-Map</code>的key，该Map的值即为该行中此字段取到的值。<br>
     * 例：<br>
     * ID	NAME	CODE<br>
     * 1	GG	code1<br>
     * 1	GG	code2<br>
     * 2	BB	code3<br>
     * 存入名叫name的list，转换成mapKey为ID, valueKeys为NAME和CODE的MapMap时输出为：<br>
     * {(1,{(NAME,GG),(CODE,code2)}),(2,{(NAME,BB),(CODE,code3)})}
     * <p>
     * build a new hashmap-hashmap from the list<code>rowMap</code>.The value matched <code>mapKey</code> as the key,and the <code>valueKeys</code>
     * are the keys of another hashmap holding the values in this row.
     * Such as:<br>
     * ID	NAME	CODE<br>
     * 1	GG	code1<br>
     * 1	GG	code2<br>
     * 2	BB	code3<br>
     * push to the list named"name",will be trasformed to a map with mapKey=ID,and the valueKeys=[NAME,CODE]<br>
     * as :<br>
     * {(1,{(NAME,GG),(CODE,code2)}),(2,{(NAME,BB),(CODE,code3)})}<br>
     *
     * @param list
     * @param mapKey
     * @param valueKeys
     * @return
     */
    public static <K> Map<K, Map<String, Object>> listMapToMapMap(List<Map<String, Object>> list, String mapKey, String[] valueKeys) {
        // The inner map always has every name in valueKeys, with null where the row lacks that
        // field. A later row with the same key replaces the whole inner map.
        Map<K, Map<String, Object>> rslt = Maps.newHashMap();
        for (Map<String, Object> rowMap : list) {
            if (rowMap != null) {
                K key = (K) rowMap.get(mapKey);
                Map<String, Object> values = Maps.newHashMapWithExpectedSize(valueKeys.length);
                for (String valueKey : valueKeys) {
                    values.put(valueKey, rowMap.get(valueKey));
                }
                rslt.put(key, values);
            }
        }

        return rslt;
    }

    /**
     * 将list<map>转换成MapList，<code>rowMap</code>中来自<code>mapKey</code>字段的值作为Map的key,
     * 来自<code>valueKey</code>的字段的值作为该key对应的<code>值-List</code>中的值。<br>
     * 例：<br>
     * ID	NAME	CODE<br>
     * 1	GG	code1<br>
     * 1	GG	code2<br>
     * 2	BB	code3<br>
     * 存入名叫name的list，转换成mapKey为ID, valueKey为CODE的MapList时输出为：<br>
     * {(1,code1,code2),(2,code3)}
     *
     * @param list
     * @param mapKey
     * @param valueKey
     * @param skipNullValue
     * @return
     */
    public static <K, V> Map<K, List<V>> listMapToMapList(List<Map<String, Object>> list, String mapKey, String valueKey, boolean skipNullValue) {
        // Values are added in row order and duplicates are kept. Null values are kept unless
        // skipNullValue is set. Such a skipped row does not create an entry for its key, so a key
        // whose values are all null is absent from the result.
        Map<K, List<V>> rslt = Maps.newHashMap();
        for (Map<String, Object> rowMap : list) {
            if (rowMap != null) {
                K key = (K) rowMap.get(mapKey);
                V v = (V) rowMap.get(valueKey);
                if (v == null && skipNullValue) {
                    continue;
                }
                List<V> values = rslt.get(key);
                if (values == null) {
                    values = Lists.newArrayList();
                    rslt.put(key, values);
                }
                values.add(v);
            }
        }

        return rslt;
    }
}
