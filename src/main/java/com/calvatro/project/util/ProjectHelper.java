package com.calvatro.project.util;

import com.calvatro.project.message.Messages;

import org.springframework.util.StringUtils;

/**
 * Project-wide naming and message helpers.
 */
public abstract class ProjectHelper {

    private static final String[] MODEL_SUFFIXES = {"PO", "VO", "DTO"};

    /**
     * The prefix of validation messages: the text of key "valid.extra.msg", or null when absent.
     */
    public static String getValidExtraMsg() {
        return Messages.getMsg("valid.extra.msg");
    }

    /**
     * Model name of a class simple name or bean object name: a trailing "PO", "VO" or "DTO" is
     * dropped and the first letter upper-cased, so "UserPO", "userDTO" and "User" all give "User".
     */
    public static String getModelName(String name) {
        for (String suffix : MODEL_SUFFIXES) {
            if (name.length() > suffix.length() && name.endsWith(suffix)) {
                name = name.substring(0, name.length() - suffix.length());
                break;
            }
        }
        return StringUtils.capitalize(name);
    }
}
