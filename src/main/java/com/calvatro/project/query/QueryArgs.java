/*
 * Holds a query request's sort list, filter map, join field names and select field names, with
 * fluent with-methods that return the same instance cast to the caller's subtype. Every name
 * entering selects, joins, sorts or filters passes through QueryHelper.checkField first, and the
 * setters reach the collections through those same paths. The check methods compare the collected
 * names against a VO class or an allowed list and throw IllegalArgumentException on a mismatch.
 * getConverter, toBuilder and getBuilder all return one cached QueryParamConverter built over this
 * instance.
 */
package com.calvatro.project.query;

import com.alibaba.fastjson.JSON;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.calvatro.db.Reflections;
import com.calvatro.db.mybatis.Sort;
import com.calvatro.db.query.QueryHelper;
import com.calvatro.util.value.ValueUtils;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.springframework.util.Assert;

/**
 * Query argument for all
 *
 */
@ApiModel("查询入参")
public class QueryArgs {

    @ApiModelProperty("排序列表")
    private List<Sort> sorts = Lists.newArrayList();

    @ApiModelProperty(value = "过滤列表", dataType = "Map<String, Object>")
    private Map<String, Object> filters = Maps.newHashMap();

    @ApiModelProperty(hidden = true)
    private String[] joinFields;

    @ApiModelProperty(hidden = true)
    private String[] selectFields;

    @Deprecated
    private transient QueryParamConverter converter;

    /**
     * The unchecked cast lets a subclass keep its own type while chaining calls.
     */
    public <T extends QueryArgs> T withSelectFields(String... selectFields) {
        setSelectFields(selectFields);
        return (T) this;
    }

    public void setSelectFields(String[] selectFields) {
        if (selectFields != null) {
            for (String selectField : selectFields) {
                QueryHelper.checkField(selectField);
            }
        }
        this.selectFields = selectFields;
    }

    public String[] getSelectFields() {
        return selectFields;
    }

    public <T extends QueryArgs> T withJoinFields(String... joinFields) {
        setJoinFields(joinFields);
        return (T) this;
    }

    public void setJoinFields(String[] joinFields) {
        if (joinFields != null) {
            for (String joinField : joinFields) {
                QueryHelper.checkField(joinField);
            }
        }
        this.joinFields = joinFields;
    }

    public boolean hasJoinField(String field) {
        if (joinFields == null) {
            return false;
        }
        for (String f : joinFields) {
            if (f.equals(field)) {
                return true;
            }
        }
        return false;
    }

    public boolean hasAnyJoinField() {
        return joinFields != null && joinFields.length > 0;
    }

    public List<Sort> getSorts() {
        return sorts;
    }

    /**
     * Appends each sort through withSort instead of replacing the list, so two calls keep both
     * sets; a null argument changes nothing.
     */
    public void setSorts(List<Sort> sorts) {
        if (sorts != null) {
            for (Sort sort : sorts) {
                withSort(sort);
            }
        }
    }

    /**
     * Assert rejects a null sort or a null field with IllegalArgumentException before the name is
     * checked; the null branch recreates the list if the field is null.
     */
    public <T extends QueryArgs> T withSort(Sort sort) {
        Assert.notNull(sort, "Parameter sort is required");
        Assert.notNull(sort.getField(), "Parameter sort.field is required");
        if (sorts == null) {
            sorts = Lists.newArrayList();
        }
        QueryHelper.checkField(sort.getField());
        sorts.add(sort);
        return (T) this;
    }

    public Map<String, Object> getFilters() {
        return filters;
    }

    /**
     * Merges into the current map through with, so keys absent from the argument stay and a
     * duplicate key takes the new value.
     */
    public void setFilters(Map<String, Object> filters) {
        if (filters != null) {
            for (String key : filters.keySet()) {
                with(key, filters.get(key));
            }
        }
    }

    public boolean hasFilter(String key) {
        return filters.containsKey(key);
    }


    /**
     * A null value is stored as a present key, so hasFilter and the check methods count it while
     * get returns null.
     */
    public <T extends QueryArgs> T with(String key, Object value) {
        QueryHelper.checkField(key);
        filters.put(key, value);
        return (T) this;
    }

    /**
     * Collects the voClass field names that are neither arrays nor collections, and throws if any
     * select field falls outside them. Example: fields id, name and tags (a List) accept {id,
     * name} but reject {name, tags}.
     */
    public final void checkSelectFields(Class<?> voClass) {
        if (selectFields == null) {
            return;
        }

        Field[] fields = Reflections.getDeclaredFields(voClass, null);
        List<String> fieldList = Lists.newArrayListWithExpectedSize(fields.length);
        for (Field f : fields) {
            if (f.getType().isArray() || Collection.class.isAssignableFrom(f.getType())) {
                continue;
            }
            fieldList.add(f.getName());
        }

        if (!fieldList.containsAll(Arrays.asList(selectFields))) {
            throw new IllegalArgumentException("Select fields is illegal");
        }
    }

    /**
     * With no filters this passes even when fields is empty; otherwise every filter key must be
     * listed. Example: filters {name, age} with fields (name) throws because of age.
     */
    public final void checkFilterFields(String... fields) {
        if (getFilters().isEmpty()) {
            return;
        }

        Assert.notEmpty(fields, "Parameter fields is required");

        List<String> fieldList = Arrays.asList(fields);
        if (!fieldList.containsAll(getFilters().keySet())) {
            throw new IllegalArgumentException("Filter fields is illegal");
        }
    }

    public final void checkSortFields(String... fields) {
        List<Sort> sorts = getSorts();
        if (sorts == null || sorts.isEmpty()) {
            return;
        }

        Assert.notEmpty(fields, "Parameter fields is required");

        List<String> fieldList = Arrays.asList(fields);

        for (Sort sort : sorts) {
            if (!fieldList.contains(sort.getField())) {
                throw new IllegalArgumentException("Sort field " + sort.getField() + " is illegal");
            }
        }
    }

    /**
     * removeAll keeps the required names missing from the filter keys. Example: fields (a, b) with
     * filters {a} throws, listing [b].
     */
    public final void requiredFilterFields(String... fields) {
        Assert.notEmpty(fields, "Parameter fields is required");

        List<String> fieldList = Arrays.asList(fields);
        Collection<String> notPresents = CollectionUtils.removeAll(fieldList, getFilters().keySet());
        if (!notPresents.isEmpty()) {
            throw new IllegalArgumentException("Filter fields is required: " + notPresents);
        }
    }

    public Object get(String key) {
        return filters.get(key);
    }

    /**
     * A missing or null value returns null without calling convert, which subclasses may override.
     */
    public <T> T get(String key, Class<T> typeClass) {
        Object value = filters.get(key);
        if(value == null){
            return null;
        }
        return convert(value, typeClass);
    }

    protected <T> T convert(Object obj, Class<T> typeClass) {
        return ValueUtils.convert(obj, typeClass);
    }

    /**
     * Converts the value to String, splits it on an ASCII or full-width comma, trims each piece
     * and stores the String array under the same key. Example: "a, b，c" becomes [a, b, c].
     */
    public <T extends QueryArgs> T withSplit2Array(String key){
        if(get(key) != null){
            String[] items = get(key, String.class).split("[,，]");
            for(int i=0;i<items.length;i++){
                items[i] = items[i].trim();
            }
            with(key, items);
        }
        return (T)this;
    }

    @JsonIgnore
    @Deprecated
    public QueryParamConverter getConverter(String...includeKeys){
        // Created on the first call and cached; includeKeys take effect only on that call.
        if (converter == null) {
            converter = new QueryParamConverter(this, includeKeys);
        }
        return converter;
    }


    @JsonIgnore
    @Deprecated
    public QueryParamBuilder toBuilder(String...includeKeys) {
        // Applies includeKeys to the shared cached converter rather than to a fresh builder.
        QueryParamBuilder builder = getConverter();
        if (includeKeys != null && includeKeys.length > 0){
            builder.withIncludeKeys(includeKeys);
        }
        return builder;
    }

    @JsonIgnore
    public QueryParamBuilder getBuilder(String...includeKeys) {
        QueryParamBuilder builder = getConverter();
        if (includeKeys != null && includeKeys.length > 0){
            builder.withIncludeKeys(includeKeys);
        }
        return builder;
    }

    @Override
    public String toString() {
        return JSON.toJSONString(this);
    }
}
