package com.calvatro.project.util;

import com.alibaba.fastjson.JSON;
import com.calvatro.project.util.function.SafeFunction;
import com.calvatro.util.date.DateFormat;
import com.calvatro.util.warp.Tuple2;
import com.calvatro.util.warp.Tuple3;

import java.beans.FeatureDescriptor;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiFunction;
import java.util.function.Consumer;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang3.StringUtils;
import org.springframework.beans.BeanUtils;
import org.springframework.util.AntPathMatcher;
import org.springframework.util.PathMatcher;

/**
 * 用于Java 8特性优化的POJO对象操作接口
 *
 */
public class BeanUtilsV8 {

    private BeanUtilsV8() {
    }

    /** Spring path matcher，used for match ant path. */
    private static final PathMatcher PATH_MATCHER = new AntPathMatcher();

    /** Cache from class to its properties: read method, write method and property type. */
    private static final ConcurrentHashMap<Class<?>, Map<String, Tuple3<Method, Method, Class<?>>>> MAP = new ConcurrentHashMap<>();

    /** Get the properties of the given entity class.
     * @param klass the entity class
     *
     * @return the map of properties, can not be null
     */
    private static Map<String, Tuple3<Method, Method, Class<?>>> propertiesOf(Class<?> klass) {
        Objects.requireNonNull(klass);
        // Descriptors are read once per class and then kept. Nothing in this class ever removes an
        // entry.
        return MAP.computeIfAbsent(klass, c -> {
            return Stream.of(BeanUtils.getPropertyDescriptors(c))
                    .collect(Collectors.toMap(FeatureDescriptor::getName, p -> new Tuple3<Method, Method, Class<?>>(p.getReadMethod(), p.getWriteMethod(), p.getPropertyType())));
        });
    }

    /** Get a list of matched properties from given POJO entity.
     * @param entityType the entity clazz
     * @param propertyPatterns the properties to be search, support ant path.
     *
     * @return the matched properties, can not be null
     */
    public static String[] properties(Class<?> entityType, String... propertyPatterns) {
        // The result always starts with "id", even when the type has no such property. After it
        // come the properties that have both getter and setter and match any ant pattern, in map
        // order; for example, "*Name" matches "userName".
        Objects.requireNonNull(entityType);
        Objects.requireNonNull(propertyPatterns);
        Set<String> ret = new LinkedHashSet<>();
        ret.add("id");
        ret.addAll(
            propertiesOf(entityType).entrySet().stream()
                .filter(e -> e.getValue()._0 != null && e.getValue()._1 != null)
                .map(Map.Entry::getKey)
                .filter(p -> Stream.of(propertyPatterns).anyMatch(f -> PATH_MATCHER.match(f, p)))
                .collect(Collectors.toList()));
        return ret.toArray(new String[0]);
    }

    /** Get value of the specified property of entity.
     * @param entity given POJO entity
     * @param property the property name
     * @return the value
     */
    public static Object get(Object entity, String property) {
        if (entity instanceof Map) {
            return ((Map<?, ?>) entity).get(property);
        }
        // A null entity throws here. An unknown property, or one without a getter, yields null.
        final Tuple3<Method, Method, Class<?>> pds = propertiesOf(entity.getClass()).get(property);
        return pds == null ? null
                           : pds._0 == null ? null
                                           : SafeFunction.function(e -> pds._0.invoke(e)).apply(entity);
    }

    /** Remove the specified properties from given POJO.
     * @param entity the POJO entity
     * @param wipeProperties the properties to be removed
     */
    public static void wipe(Object entity, String... wipeProperties) {
        // Map entries with these keys are removed; POJO properties are set to null.
        wipe(entity, Set::contains, wipeProperties);
    }

    /** Remove properties from given POJO excepts the specified properties.
     * @param entity the POJO entity
     * @param retainProperties the properties to be left
     */
    public static void wipeExcept(Object entity, String... retainProperties) {
        // With no names to retain, every nullable property or map entry is cleared.
        wipe(entity, (set, e) -> !set.contains(e), retainProperties);
    }

    /** Internal general entity wipe with predicate {@see BiFunction}.
     * @param entity the POJO entity
     * @param propertyFilter the predicate
     * @param properties the POJO properties
     */
    private static void wipe(Object entity, BiFunction<Set<String>, String, Boolean> propertyFilter, String[] properties) {
        Objects.requireNonNull(entity);
        // Blank names are dropped before matching.
        Set<String> propertySet = Stream.of(properties).filter(StringUtils::isNotBlank).collect(Collectors.toSet());
        if (entity instanceof Map) {
            ((Map<?, ?>) entity).keySet().removeAll(((Map<?, ?>) entity).keySet().stream()
                    .filter(k -> propertyFilter.apply(propertySet, k.toString()))
                    .collect(Collectors.toList()));
        } else {
            // Primitive properties are skipped because their setter can't take null, and read-only
            // ones are skipped by the null setter check. The argument is new Object[] {null} so
            // that invoke receives one null argument, not a null varargs array.
            propertiesOf(entity.getClass())
                    .entrySet().stream()
                    .filter(e -> propertyFilter.apply(propertySet, e.getKey()))
                    .filter(e -> e.getValue().getC() != null && !e.getValue().getC().isPrimitive())
                    .map(Map.Entry::getValue)
                    .map(Tuple3::getB)
                    .filter(Objects::nonNull)
                    .forEach(SafeFunction.consumer(m -> m.invoke(entity, new Object[] {null})));
        }
    }

    @Deprecated
    public static Map<String, Optional<Object>> toOptionalMap(Object entity) {
        if (entity == null) {
            return null;
        }
        // Values are wrapped in Optional because Collectors.toMap rejects null values. "class" is
        // excluded because every object exposes getClass.
        return propertiesOf(entity.getClass()).entrySet().stream()
                .filter(e -> e.getValue().getA() != null)
                .filter(e -> !"class".equals(e.getKey()))
                .map(SafeFunction.function(e -> new Tuple2<String, Optional<Object>>(e.getKey(), Optional.ofNullable(e.getValue().getA().invoke(entity)))))
                .collect(Collectors.toMap(Tuple2::getA, Tuple2::getB));
    }

    /** Convert given POJO entity to string-object map, return null if entity is null.
     * @param entity the POJO entity to be converted
     * @return the converted map
     */
    @Deprecated
    public static Map<String, Object> toMap(Object entity) {
        if (entity == null) {
            return null;
        }
        if (entity instanceof Map) {
            // For a Map, null values are dropped and keys are turned into strings. When two keys
            // have the same string form, the later one wins.
            return (Map) ((Map<?, ?>) entity)
                       .entrySet().stream()
                       .filter(e -> e.getValue() != null)
                       .collect(Collectors.toMap(e -> e.getKey().toString(), Map.Entry::getValue, (a, b) -> b));
        }

        // Null values are filtered out because Collectors.toMap throws on them.
        return propertiesOf(entity.getClass()).entrySet().stream()
                .filter(e -> e.getValue().getA() != null)
                .filter(e -> !"class".equals(e.getKey()))
                .map(SafeFunction.function(e -> new Tuple2<String, Object>(e.getKey(), e.getValue().getA().invoke(entity))))
                .filter(t2 -> t2.getB() != null)
                .collect(Collectors.toMap(Tuple2::getA, Tuple2::getB));
    }

    /** Join two list of POJO with property1, property2 by linked `1:1`.
     * @param list1
     * @param key1
     * @param list2
     * @param key2
     *
     * @return join arrayList
     */
    public static <A, B> List<Map<String, Object>> join1To1(List<A> list1, String key1, List<B> list2, String key2) {
        Stream.of(list1, list2).forEach(Validator.fieldNotNull());
        Stream.of(key1, key2).forEach(Validator.stringNotBlank());
        // An empty list1 returns an immutable empty list without reading list2.
        if (list1.isEmpty()) {
            return Collections.emptyList();
        }

        // Elements of list2 whose key is null are dropped, and for duplicate keys the last element
        // wins.
        Map<Object, Map<String, Object>> map2 =
            list2.stream()
                .filter(Objects::nonNull)
                .filter(e -> BeanUtilsV8.get(e, key2) != null)
                .collect(Collectors.toMap(e -> BeanUtilsV8.get(e, key2), BeanUtilsV8::toMap, (a, b) -> b));

        return list1.stream()
                .filter(Objects::nonNull)
                .map(BeanUtilsV8::toMap)
                .map(e1 -> {
                    Object ek1 = BeanUtilsV8.get(e1, key1);
                    if (ek1 != null) {
                        // putIfAbsent keeps the list1 value when both sides have the same property
                        // name. Rows without a match are returned unchanged.
                        map2.getOrDefault(ek1, Collections.emptyMap()).forEach((k, v) -> e1.putIfAbsent(k, v));
                    }
                    return e1;
                }).collect(Collectors.toList());
    }

    /** Join two list of POJO with property1, property2 by linked `1:N`, store the matched entity list in `keyList` property.
     * @param list1
     * @param key1
     * @param list2
     * @param key2
     * @param keyList the store key
     *
     * @return join arrayList
     */
    public static <A, B> List<Map<String, Object>> joinOneToNn(List<A> list1, String key1, List<B> list2, String key2,
                                                               String keyList) {
        Stream.of(list1, list2).forEach(Validator.fieldNotNull());
        Stream.of(key1, key2).forEach(Validator.stringNotBlank());
        if (list1.isEmpty()) {
            return Collections.emptyList();
        }

        // groupingBy keeps the order of list2 inside each group.
        Map<Object, List<Map<String, Object>>> map2 =
            list2.stream()
                .filter(Objects::nonNull)
                .filter(e -> BeanUtilsV8.get(e, key2) != null)
                .collect(Collectors.groupingBy(e -> BeanUtilsV8.get(e, key2), Collectors.mapping(BeanUtilsV8::toMap, Collectors.toList())));

        return list1.stream()
            .filter(Objects::nonNull)
            .map(BeanUtilsV8::toMap)
            .map(e1 -> {
                Object      ek1    = BeanUtilsV8.get(e1, key1);
                List<Map<String, Object>> e2List = ek1 != null ? map2.get(ek1) : null;
                // Rows without a match get no keyList entry rather than an empty list. An existing
                // value under keyList is overwritten.
                if (e2List != null) {
                    e1.put(keyList, e2List);
                }
                return e1;
            }).collect(Collectors.toList());
    }

    /** Read lines from inputStream(from tsv file) into new POJO entities, passed to the consumer in batches.
     *  ! Only title line need to match.
     * @param type POJO entity type
     * @param inputStream input stream
     * @param batchSize batch size
     * @param batchConsumer consumer for batch
     * @param <T> the entity type
     */
    public static <T> void readTsv(Class<T> type, InputStream inputStream, int batchSize, Consumer<List<T>> batchConsumer) throws IOException {
        Objects.requireNonNull(type);
        Objects.requireNonNull(inputStream);
        Objects.requireNonNull(batchConsumer);
        // Zero or a negative batch size falls back to 10000 rows.
        if (batchSize <= 0) {
            batchSize = 10000;
        }
        // Input is read as UTF-8. The finally block always sends one empty list last: after the
        // final batch, after a failure, and when there is no header line.
        try (BufferedReader br = new BufferedReader(new InputStreamReader(inputStream, "utf-8"))) {

            // 1. 第一行为属性行
            String headLine = br.readLine();
            if (headLine == null) {
                return;
            }
            String[] columns = headLine.split("\t");

            // 已找到的Method
            Method[] setters= new Method[columns.length];
            Function<String, ? extends Object> [] parser = new Function[columns.length];
            final Map<String, Tuple3<Method, Method, Class<?>>> properties = propertiesOf(type);
            // Header names without a writable property get no setter, and their column is ignored.
            for (int i=0;i<columns.length; i++) {
                Tuple3<Method, Method, Class<?>> define = properties.get(columns[i]);
                if (define == null || define.getB() == null) {
                    continue;
                }

                setters[i] = define.getB();
                // Checks run in this order and the first type the property can hold wins, so an
                // Object-typed property is parsed as Long.
                if (define.getC().isAssignableFrom(Long.class)) {
                    parser[i] = Long::valueOf;
                } else if (define.getC().isAssignableFrom(Integer.class)) {
                    parser[i] = Integer::valueOf;
                } else if (define.getC().isAssignableFrom(Double.class)) {
                    parser[i] = Double::valueOf;
                } else if (define.getC().isAssignableFrom(Float.class)) {
                    parser[i] = Float::valueOf;
                } else if (define.getC().isAssignableFrom(Boolean.class)) {
                    parser[i] = Boolean::valueOf;
                } else if (define.getC().isAssignableFrom(String.class)) {
                    parser[i] = Function.identity();
                } else if (define.getC().isAssignableFrom(BigDecimal.class)) {
                    parser[i] = s -> new BigDecimal(s);
                } else if (define.getC().isAssignableFrom(Date.class)) {
                    parser[i] = s -> DateFormat.tryParse(s);
                } else if (define.getC().isAssignableFrom(List.class)) {
                    // The cell becomes a one-element JSON string array; for example, abc is parsed
                    // from ["abc"].
                    parser[i] = s -> JSON.parseObject("[" + JSON.toJSONString(s) + "]" , define.getC());
                } else {
                    // Other types receive the cell as a JSON string literal; for example, abc is
                    // parsed from "abc".
                    parser[i] = s -> JSON.parseObject(JSON.toJSONString(s) , define.getC());
                }
            }

            // 2. 剩余行为内容行
            try {
                List<T> batch = new ArrayList<>(batchSize);
                for (String line = br.readLine(); line != null; line = br.readLine()) {
                    // String.split drops trailing empty fields, so a line can give fewer values
                    // than there are columns. The length check below covers this.
                    String[] values = line.split("\t");
                    // The type needs an accessible no-arg constructor.
                    T obj = type.newInstance();
                    try {
                        for (int i = 0; i < columns.length; i++) {
                            // A missing or blank cell, or the literal "null", leaves the property
                            // at its default.
                            if (i >= values.length || StringUtils.isBlank(values[i]) || setters[i] == null || "null".equalsIgnoreCase(values[i])) {
                                continue;
                            }
                            setters[i].invoke(obj, parser[i].apply(values[i]));
                        }
                    } catch (Exception e) {
                        // Errors within a row carry the raw line text.
                        throw new RuntimeException(String.format("行内容：“%s”解析错误。", line), e);
                    }
                    batch.add(obj);
                    if(batch.size() >= batchSize) {
                        batchConsumer.accept(batch);
                        // A new list is made for each batch, so the consumer may keep the list it
                        // received.
                        batch = new ArrayList<>(batchSize);
                    }
                }
                if (!batch.isEmpty()) {
                    batchConsumer.accept(batch);
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        } finally {
            batchConsumer.accept(Collections.emptyList());
        }
    }

    /**
     * Operands that are instances of type are converted before comparing; other operands are
     * compared as they are. For example, equals(1L, "1", Long.class, String::valueOf) is true.
     */
    public static <T> boolean equals(Object a, Object b, Class<T> type, Function<T, ?> convertor) {
        Objects.requireNonNull(type);
        Objects.requireNonNull(convertor);
        return
            Objects.equals(
                a != null && type.isInstance(a) ? convertor.apply((T) a) : a,
                b != null && type.isInstance(b) ? convertor.apply((T) b) : b
            );
    }
}
