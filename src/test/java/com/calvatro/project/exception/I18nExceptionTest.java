/*
 * Checks that I18nException resolves its message from a CodeEnum or a code string, filling the {0}
 * placeholder from withParams.
 */
package com.calvatro.project.exception;

import com.calvatro.project.message.CodeEnum;
import org.junit.Test;

import static org.junit.Assert.assertEquals;

public class I18nExceptionTest {

    @Test
    public void messageResolvedWithParams() {
        I18nException e = new I18nException(CodeEnum.NUMBER_FORMAT_ERROR, "row 2");
        assertEquals("x1 is not a valid number", e.withParams("x1").getMessage());
        assertEquals("Validation failed", new I18nException("code.validate.error").getMessage());
    }
}
