/*
 * Checks the ValidUtils plain value checks, the field checks that name a field by a readable
 * label, and how labels are looked up. It also checks how messages are drawn from binding results
 * and Bean Validation violations. OrderDTO and ItemVO carry the labels: ApiModel and
 * ApiModelProperty first, then ExcelField, otherwise the field name, translated for the current
 * Spring locale. Field checks and binding results prefix their messages with [v] and put the label
 * directly before the text.
 */
package com.calvatro.project.util;

import com.calvatro.db.mybatis.Filter;
import com.calvatro.db.mybatis.QueryParam;
import com.calvatro.project.exception.VisibleException;
import com.calvatro.util.excel.ext.ExcelField;
import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;
import org.junit.After;
import org.junit.Test;
import org.springframework.context.i18n.LocaleContextHolder;
import org.springframework.validation.BeanPropertyBindingResult;
import org.springframework.validation.FieldError;
import org.springframework.validation.beanvalidation.SpringValidatorAdapter;
import org.springframework.web.bind.MethodArgumentNotValidException;

import javax.validation.ConstraintViolationException;
import javax.validation.Valid;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.constraints.NotNull;
import java.util.Arrays;
import java.util.Collections;
import java.util.Locale;

import static com.calvatro.project.util.ValidUtils.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

public class ValidUtilsTest {

    /**
     * One default Bean Validation validator shared by the tests.
     */
    private static final Validator VALIDATOR = Validation.buildDefaultValidatorFactory().getValidator();

    @ApiModel("Order model")
    public static class OrderDTO {
        @ApiModelProperty("Name")
        @NotNull(message = "{code.validate.error}")
        private String name;
        @ApiModelProperty("Items")
        @Valid
        private ItemVO[] items = {new ItemVO()};
        /**
         * Code has only an ExcelField label, which is used because no ApiModelProperty is present.
         */
        @ExcelField("Code")
        private String code;
        /**
         * Starts at 0, which fieldNotZero rejects and fieldNotNull accepts.
         */
        private Long count = 0L;
        /**
         * No label annotation, so messages use the field name tags.
         */
        private Object[] tags;

        public String getName() { return name; }
        public ItemVO[] getItems() { return items; }
        public Long getCount() { return count; }
        public Object[] getTags() { return tags; }
    }

    public static class ItemVO {
        @ApiModelProperty("Item title")
        @NotNull(message = "{code.validate.error}")
        private String title;

        public String getTitle() { return title; }
    }

    /**
     * Resets the thread's locale so French from one test does not reach another.
     */
    @After
    public void reset() {
        LocaleContextHolder.resetLocaleContext();
    }

    /**
     * Passes only when r throws a VisibleException with exactly msg. Returning normally fails.
     */
    private static void fails(String msg, Runnable r) {
        try {
            r.run();
            fail();
        } catch (VisibleException e) {
            assertEquals(msg, e.getMessage());
        }
    }

    @Test
    public void assertNumberDigits() {
        // The arguments are the digits allowed before and after the point, and 999.99 uses all of
        // both.
        assertNumber("999.99", 3, 2);
        // Blank input passes.
        assertNumber(" ", 1, 1);
        fails("The integer part may have at most 3 digits", () -> assertNumber("1000", 3, 2));
        fails("The decimal part may have at most 2 digits", () -> assertNumber("1.123", 3, 2));
        // 1.001 still fails because the digits are counted as written, not by value.
        fails("The decimal part may have at most 2 digits", () -> assertNumber("1.001", 3, 2));
        // Each breaks the format: two points, a sign, no integer part, and a non-digit.
        for (String bad : new String[]{"1.2.3", "-1", ".5", "1.x"}) {
            fails(bad + " is not a valid number", () -> assertNumber(bad, 3, 2));
        }
    }

    @Test
    public void notNullBlankEmpty() {
        // Zero is not null.
        notNull(0);
        // A single space passes notBlank, while the empty string below fails.
        notBlank(" ");
        notEmpty(new Object[]{1});
        notEmpty(Arrays.asList(1));
        // An empty string counts as missing for notNull.
        fails("Parameter is required", () -> notNull(""));
        fails("Parameter must not be empty", () -> notBlank(""));
        fails("Parameter must not be empty", () -> notEmpty(new Object[0]));
        fails("Parameter must not be empty", () -> notEmpty(Collections.emptyList()));
        // A filter with only the OR operator and no field does not count as a condition.
        QueryParam q = new QueryParam().addFilter(new Filter(null, Filter.Operator.OR, null));
        fails("Query conditions must not be empty", () -> filterNotEmpty(q));
        // Adding eq gives a real condition, so the check passes.
        filterNotEmpty(q.eq("a", 1));
    }

    @Test
    public void fieldChecksUseLabelsAndPrefix() {
        // Under French the labels are translated, but the message text stays English.
        LocaleContextHolder.setLocale(Locale.FRENCH);
        OrderDTO o = new OrderDTO();
        fails("[v]Commande is required", () -> entityNotNull(null, OrderDTO.class));
        // count is 0, not null, so only name is reported, by its French label Nom.
        fails("[v]Nom is required", () -> fieldNotNull(o, "count", "name"));
        // count has no label, so its field name appears.
        fails("[v]count must not be empty", () -> fieldNotZero(o, "count"));
        fails("[v]tags must not be empty", () -> fieldNotEmpty(o, "tags"));
        o.name = "n";
        o.count = 2L;
        fieldNotNull(o, "count", "name");
        fieldNotZero(o, "count");
    }

    @Test
    public void labelLookupOrder() {
        // The ApiModel value labels the class.
        assertEquals("Order model", getClassI18n(OrderDTO.class));
        assertEquals("Name", getFieldI18n(OrderDTO.class, "name"));
        assertEquals("Code", getFieldI18n(OrderDTO.class, "code"));
        // count has no annotation and falls back to its field name.
        assertEquals("count", getFieldI18n(OrderDTO.class, "count"));
        // Exists messages join the class label and the field label: Order model with this Code
        // does not exist.
        assertEquals("Order model with this Code does not exist", getExistsMsg(OrderDTO.class, "code"));
        LocaleContextHolder.setLocale(Locale.FRENCH);
        assertEquals("Commande", getClassI18n(OrderDTO.class));
        assertEquals("Commande with this Nom already exists", getNotExistsMsg(OrderDTO.class, "name"));
    }

    @Test
    public void extractFromBindingResult() {
        LocaleContextHolder.setLocale(Locale.FRENCH);
        OrderDTO o = new OrderDTO();
        o.name = "n";
        BeanPropertyBindingResult br = new BeanPropertyBindingResult(o, "orderDTO");
        new SpringValidatorAdapter(VALIDATOR).validate(o, br);
        // The nested path keeps its index and labels each step. The {code.validate.error} message
        // resolves to Validation failed and is appended with no space.
        assertEquals("[v]Items[0].Item titleValidation failed", extractErrorMessage(new MethodArgumentNotValidException(null, br)));
        // There is no target object, and the field name alone is enough to find the Nom label.
        br = new BeanPropertyBindingResult(null, "orderDTO");
        br.addError(new FieldError("orderDTO", "name", "must be set"));
        assertEquals("[v]Nommust be set", extractErrorMessage(new MethodArgumentNotValidException(null, br)));
        br = new BeanPropertyBindingResult(o, "orderDTO");
        // A global error has no field, so only its message follows the prefix.
        br.reject("order", "dates out of order");
        assertEquals("[v]dates out of order", extractErrorMessage(new MethodArgumentNotValidException(null, br)));
    }

    @Test
    public void validateAndExtractViolations() {
        OrderDTO o = new OrderDTO();
        o.name = "n";
        try {
            validate(o, VALIDATOR);
            fail();
        } catch (ConstraintViolationException e) {
            // A violation gives the leaf property's label without its path or the [v] prefix,
            // unlike the binding result.
            assertEquals("Item titleValidation failed", extractErrorMessage(e));
        }
        o.name = null;
        // code has no constraint, so validating it passes even with name null.
        validateProperty(o, "code", VALIDATOR);
        try {
            validateProperty(o, "name", VALIDATOR);
            fail();
        } catch (ConstraintViolationException e) {
            assertEquals("NameValidation failed", extractErrorMessage(e));
        }
        // With no violations, the exception's own message is returned.
        assertEquals("plain", extractErrorMessage(new ConstraintViolationException("plain", Collections.emptySet())));
    }
}
