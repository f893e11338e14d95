/*
 * Describes one conversion between two parameter formats: fromType and toType hold format strings,
 * and items pairs source paths with target paths. The lookup methods scan items in list order and
 * return the first match, or null when the list is unset or nothing matches. The static predicates
 * classify a format string, and the isX2Y methods combine them to tell which way data is being
 * converted. ApiMappingServiceImpl fills items sorted by sortValue, so on duplicate paths the
 * lowest sortValue wins.
 */
package com.calvatro.project.component.api.mapping.model.vo;

import com.calvatro.db.annotation.Transient;

import java.util.List;

public class ApiParamMapping{
    private Long id;
    private String fromType;
    private String toType;
    @Transient
    private List<ApiParamMappingItem> items;

    /**
     * Comparison is case-sensitive, so "JSON" is not a json type, and a null argument gives false.
     */
    public static boolean isJsonType(String paramType) {
        return "json".equals(paramType);
    }
    public static boolean isFormType(String paramType) {
        return "form".equals(paramType);
    }
    /**
     * Both spellings count, so "param" and "parameter" are treated alike everywhere these
     * predicates are used.
     */
    public static boolean isParameterType(String paramType) {
        return "parameter".equals(paramType) || "param".equals(paramType);
    }

    public Long getId(){
        return id;
    }

    public void setId(Long value){
        this.id = value;
    }
    public String getFromType(){
        return fromType;
    }

    public void setFromType(String value){
        this.fromType = value;
    }
    public String getToType(){
        return toType;
    }

    public void setToType(String value){
        this.toType = value;
    }

    public List<ApiParamMappingItem> getItems() {
        return items;
    }

    public void setItems(List<ApiParamMappingItem> items) {
        this.items = items;
    }

    /**
     * The argument is passed to equals on the item's side, so a null toPath matches nothing and
     * returns null.
     */
    public ApiParamMappingItem getItemOfToPath(String toPath) {
        if (items == null) return null;
        for (ApiParamMappingItem item : items) {
            if (item.getToPath().equals(toPath)) return item;
        }
        return null;
    }

    public ApiParamMappingItem getItemOfFromPath(String fromPath) {
        if (items == null) return null;
        for (ApiParamMappingItem item : items) {
            if (item.getFromPath().equals(fromPath)) return item;
        }
        return null;
    }

    /**
     * Gives the same answer as getItemOfFromPath(fromKey).getToPath() without the null check; for
     * example, an item a->x makes getToKey("a") return "x".
     */
    public String getToKey(String fromKey) {
        if (items == null) return null;
        for (ApiParamMappingItem item : items) {
            if (item.getFromPath().equals(fromKey)) {
                return item.getToPath();
            }
        }
        return null;
    }

    public String getFromKey(String toKey) {
        if (items == null) return null;
        for (ApiParamMappingItem item : items) {
            if (item.getToPath().equals(toKey)) {
                return item.getFromPath();
            }
        }
        return null;
    }

    @Override
    public String toString() {
        return fromType + "->" + toType + ": " + items;
    }

    public boolean isJson2Json() {
        return isJsonType(fromType) && isJsonType(toType);
    }

    /**
     * Form and parameter formats are interchangeable on either side; for example, fromType "form"
     * with toType "param" gives true.
     */
    public boolean isParam2Param() {
        return (isFormType(fromType) || isParameterType(fromType)) && (isFormType(toType) || isParameterType(toType));
    }

    public boolean isJson2Param() {
        return isJsonType(fromType) && (isFormType(toType) || isParameterType(toType));
    }

    public boolean isParam2Json() {
        return (isFormType(fromType) || isParameterType(fromType)) && isJsonType(toType);
    }


}
