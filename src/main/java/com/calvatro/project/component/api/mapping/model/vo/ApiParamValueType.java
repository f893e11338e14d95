package com.calvatro.project.component.api.mapping.model.vo;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.Date;

/**
 * Maps type names used in mapping configuration to Java classes. from accepts either the exact
 * constant name or one of its lowercase aliases.
 */
public enum ApiParamValueType {
    String(String.class, new String[]{"str", "string"}),
    Integer(Integer.class, new String[]{"int", "integer"}),
    Long(Long.class, new String[]{"long"}),
    Boolean(Boolean.class, new String[]{"boolean"}),
    Double(Double.class, new String[]{"double"}),
    Float(Float.class, new String[]{"float"}),
    Character(Character.class, new String[]{"char","character"}),
    Date(Date.class, new String[]{"date"}),
    BigDecimal(BigDecimal.class, new String[]{"decimal"}),
    BigInteger(BigInteger.class, new String[]{"bigint"});

    private String[] aliases;
    private Class<?> classType;

    ApiParamValueType(Class<?> classType, String[] aliases) {
        this.classType = classType;
        this.aliases = aliases;
    }

    public Class<?> getType() {
        return classType;
    }

    /**
     * Constants are checked in declaration order, name first and then aliases, all case-sensitive.
     * For example, "int" and "Integer" both give Integer, while "INT" or null matches nothing and
     * throws IllegalArgumentException.
     */
    public static ApiParamValueType from(String typeString) {
        for (ApiParamValueType type : values()) {
            if (type.name().equals(typeString)) return type;
            for (String alias : type.aliases) {
                if (alias.equals(typeString)) return type;
            }
        }
        throw new IllegalArgumentException("Unknown ApiParamValueType: " + typeString);
    }
}
