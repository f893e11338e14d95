/*
 * Holds one mapping rule as four strings with plain getters and setters. Nothing is checked, so
 * any field may be null. toString shows only the two paths, e.g. "a.b->c", so log lines built from
 * it never show the value types.
 */
package com.calvatro.project.component.api.mapping.model.vo;

/**
 * Pairs a source path with a target path; value types are ApiParamValueType names or aliases.
 */
public class ApiParamMappingItem {
    private String fromPath;
    private String toPath;
    private String fromValueType;
    private String toValueType;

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

    public String getFromValueType() {
        return fromValueType;
    }

    public void setFromValueType(String fromValueType) {
        this.fromValueType = fromValueType;
    }

    public String getToValueType() {
        return toValueType;
    }

    public void setToValueType(String toValueType) {
        this.toValueType = toValueType;
    }

    @Override
    public String toString() {
        // A null path prints as the text "null", e.g. "null->c".
        return fromPath + "->" + toPath;
    }
}
