package com.calvatro.project.util;

import com.calvatro.project.exception.VisibleException;
import com.calvatro.project.message.CodeEnum;
import com.calvatro.project.message.Messages;

import java.util.function.Consumer;

import org.springframework.util.StringUtils;

/**
 * Argument checks as consumers; each throws VisibleException with the bundle message.
 */
public abstract class Validator {

    /**
     * Rejects null.
     */
    public static <T> Consumer<T> fieldNotNull() {
        return value -> {
            if (value == null) {
                throw new VisibleException(Messages.getMsg(CodeEnum.PARAMETER_NOT_NULL.getMessage()));
            }
        };
    }

    /**
     * Rejects null, empty and whitespace-only strings.
     */
    public static Consumer<String> stringNotBlank() {
        return value -> {
            if (!StringUtils.hasText(value)) {
                throw new VisibleException(Messages.getMsg(CodeEnum.PARAMETER_NOT_EMPTY.getMessage()));
            }
        };
    }
}
