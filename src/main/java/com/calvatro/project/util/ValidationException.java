/*
 * Visible exception carrying only a message, passed to the parent message constructor.
 */
package com.calvatro.project.util;

import com.calvatro.project.exception.VisibleException;

public class ValidationException extends VisibleException {

    private static final long serialVersionUID = 1L;

    public ValidationException(String message) {
        super(message);
    }

}
