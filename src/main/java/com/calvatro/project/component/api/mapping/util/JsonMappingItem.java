/*
 * A single rename rule for JsonMapping: a dotted source path, a dotted target path, and optional
 * value classes. JsonMapping matches fromPath exactly, uses only the last segment of toPath as the
 * new key, and converts scalar values when toValueType is set.
 */
package com.calvatro.project.component.api.mapping.util;

public class JsonMappingItem {
    private String fromPath;
    private String toPath;
    private Class<?> fromValueType;
    private Class<?> toValueType;

    public JsonMappingItem() {

    }

    /**
     * Leaves both value classes null, so JsonMapping copies the matched value without converting
     * it.
     */
    public JsonMappingItem(String from, String to) {
        this.fromPath = from;
        this.toPath = to;
    }

    /**
     * With toValueType set, a matched scalar is passed to ValueUtils.convert; for example, String
     * to BigDecimal turns "123" into a BigDecimal.
     */
    public JsonMappingItem(String from, String to, Class<?> fromValueType, Class<?> toValueType) {
        this.fromPath = from;
        this.toPath = to;
        this.fromValueType = fromValueType;
        this.toValueType = toValueType;
    }

    public String getFromPath() {
        return fromPath;
    }

    public void setFromPath(String fromPath) {
        this.fromPath = fromPath;
    }

    public String getToPath() {
        return toPath;
    }

    public void setToPath(String toPath) {
        this.toPath = toPath;
    }

    public Class<?> getFromValueType() {
        return fromValueType;
    }

    public void setFromValueType(Class<?> fromValueType) {
        this.fromValueType = fromValueType;
    }

    public Class<?> getToValueType() {
        return toValueType;
    }

    public void setToValueType(Class<?> toValueType) {
        this.toValueType = toValueType;
    }

    @Override
    public String toString() {
        return "fromPath:" + fromPath + ",toPath:" + toPath + ",fromType:" + fromValueType + ",toType:" + toValueType;
    }
}
