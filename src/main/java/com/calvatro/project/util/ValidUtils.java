/*
 * Static checks that stop a request by throwing VisibleException with a localized message prefixed
 * by ProjectHelper's extra validation text. They cover numeric digit limits, null or empty values
 * (read directly or through a getter by property name), and turning Bean Validation and Spring
 * binding errors into readable strings. Field labels come from the message bundle first, then from
 * @ApiModelProperty or @ExcelField, then from the raw name. Existence checks go through
 * ExistValidateBuilder, whose build() returns the ExistValidate it has been filling. Its assert
 * methods derive values if needed, find the entity's mapper bean in the Spring context by name and
 * run a distinct IN query.
 */
package com.calvatro.project.util;

import com.google.common.collect.Lists;
import com.calvatro.db.mybatis.AbstractQueryFilterParam;
import com.calvatro.db.mybatis.BaseMapper;
import com.calvatro.db.mybatis.EntityQueryParam;
import com.calvatro.db.mybatis.Filter;
import com.calvatro.project.exception.VisibleException;
import com.calvatro.project.message.CodeEnum;
import com.calvatro.project.message.ICodeMessage;
import com.calvatro.project.message.Messages;
import com.calvatro.util.ArrayUtils;
import com.calvatro.util.excel.ext.ExcelField;
import com.calvatro.util.reflect.ReflectUtils;
import com.calvatro.util.spring.SpringApplicationContext;
import com.calvatro.util.value.ValueUtils;

import io.swagger.annotations.ApiModel;
import io.swagger.annotations.ApiModelProperty;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;

import javax.validation.ConstraintViolation;
import javax.validation.ConstraintViolationException;
import javax.validation.Path;

import org.springframework.beans.BeanUtils;
import org.springframework.beans.factory.NoSuchBeanDefinitionException;
import org.springframework.util.Assert;
import org.springframework.util.StringUtils;
import org.springframework.validation.FieldError;
import org.springframework.web.bind.MethodArgumentNotValidException;

public abstract class ValidUtils {

    /**
     * 验证数字类型的最大整数位数与最大小数位数
     *
     * @param text
     * @param maxIntegerDigit
     * @param maxDecimalDigit
     */
    public static void assertNumber(String text, int maxIntegerDigit, int maxDecimalDigit) {
        // All three flags start true, so null or blank text passes without any exception; each
        // later branch can only clear a flag.
        boolean numberFormatPass = true, integerDigitPass = true, decimalDigitPass = true;
        if (StringUtils.hasText(text)) {
            // The text is split on a literal dot: "12.3.4" gives three parts and fails the format
            // check, ".5" gives an empty integer part that fails the digit pattern, and "12."
            // becomes just ["12"] because split drops trailing empty parts. A leading sign such as
            // "-3" fails the \d+ pattern.
            String[] spt = text.split("[.]");
            if (spt.length > 2) {
                numberFormatPass = false;
            }
            if (numberFormatPass) {
                if (spt[0].matches("\\d+")) {
                    // The integer part must stay below 10 to the power maxIntegerDigit: with a
                    // maximum of 3, "999" passes and "1000" fails. Leading zeros don't count,
                    // since "0005" is compared as 5.
                    if (new BigInteger(spt[0]).compareTo(BigInteger.TEN.pow(maxIntegerDigit)) >= 0) {
                        integerDigitPass = false;
                    }
                } else {
                    numberFormatPass = false;
                }
            }
            if (numberFormatPass && integerDigitPass) {
                if (spt.length > 1) {
                    if (spt[1].matches("\\d+")) {
                        // Counts the fraction digits. With max 2, "1.05" passes, while "1.123" and
                        // "1.001" have 3 digits and fail.
                        if (spt[1].length() > maxDecimalDigit) {
                            decimalDigitPass = false;
                        }
                    } else {
                        numberFormatPass = false;
                    }
                }
            }
        }
        // Only one error is thrown, checked in this order: integer digits, then fraction digits,
        // then format.
        if (!integerDigitPass) {
            throw new VisibleException(getValidExtraMsg() + Messages.getMsg(CodeEnum.NUMBER_INTEGER_DIGIT_ERROR.getMessage(), maxIntegerDigit));
        }
        if (!decimalDigitPass) {
            throw new VisibleException(getValidExtraMsg() + Messages.getMsg(CodeEnum.NUMBER_DECIMAL_DIGIT_ERROR.getMessage(), maxDecimalDigit));
        }
        if (!numberFormatPass) {
            throw new VisibleException(getValidExtraMsg() + Messages.getMsg(CodeEnum.NUMBER_FORMAT_ERROR.getMessage(), text));
        }
    }

    /**
     * 提取校验信息
     *
     * @param e
     * @return
     */
    public static String extractErrorMessage(MethodArgumentNotValidException e) {
        // Only the first field error is reported; without one, the first global error, unlabelled.
        FieldError fe = e.getBindingResult().getFieldError();
        // When there is no field error, the message of the first global error is used, and no
        // field label is added.
        String errmsg = fe != null ? fe.getDefaultMessage() : e.getBindingResult().getGlobalError().getDefaultMessage();
        // A message wrapped in braces is treated as a bundle key: "{key}" is looked up as "key".
        if (errmsg != null && errmsg.startsWith("{") && errmsg.endsWith("}")) {
            // 国际化
            errmsg = Messages.getMsg(errmsg.substring(1, errmsg.length() - 1));
        }
        // 属性国际化
        String fieldI18n = fe != null ? getFieldI18n(e.getBindingResult().getTarget(), fe) : "";
        // Prefix, field label and message are concatenated with no separator between them.
        return getValidExtraMsg() + fieldI18n + errmsg;
    }

    /**
     * Violations without a leaf bean yield null and are dropped; if none remain, the exception's
     * own message is returned instead.
     */
    public static String extractErrorMessage(ConstraintViolationException e) {
        Set<ConstraintViolation<?>> violations = e.getConstraintViolations();
        List<String> msgs = Lists.newArrayListWithExpectedSize(violations.size());
        if (!violations.isEmpty()) {
            for (ConstraintViolation<?> violation : violations) {
                String msg = doExtractErrorMessage(violation);
                if (msg != null) {
                    msgs.add(msg);
                }
            }
        }
        if (!msgs.isEmpty()) {
            // Messages are joined with ", " in the set's iteration order, which this code doesn't
            // define.
            return ArrayUtils.join(msgs.toArray(new String[msgs.size()]), ", ");
        } else {
            return e.getMessage();
        }
    }

    /**
     * The same per-violation conversion as above, but the messages come back as a list, which is
     * empty when no violation has a leaf bean.
     */
    public static <T> List<String> extractErrorMessage(Set<ConstraintViolation<T>> violations) {
        List<String> msgs = Lists.newArrayListWithExpectedSize(violations.size());
        if (!violations.isEmpty()) {
            for (ConstraintViolation<?> violation : violations) {
                String msg = doExtractErrorMessage(violation);
                if (msg != null) {
                    msgs.add(msg);
                }
            }
        }
        return msgs;
    }

    private static String doExtractErrorMessage(ConstraintViolation<?> violation) {
        /*
         * 3個重要參數：
         * leafBean 验证失败的类所在的Bean
         * invalidValue 验证失败的类属性值
         * propertyPath 验证失败的类属性在其类中的路径：'类名.属性名'
         */
        Object bean = violation.getLeafBean();
        // Without a leaf bean, no field label can be resolved, so the violation is skipped by
        // returning null.
        if (bean != null) {
            String fieldI18n = getFieldI18n(violation, bean);
            String errmsg = violation.getMessage();
            // Braced messages are resolved as bundle keys, the same as in the Spring binding case.
            if (errmsg != null && errmsg.startsWith("{") && errmsg.endsWith("}")) {
                // 国际化
                errmsg = Messages.getMsg(errmsg.substring(1, errmsg.length() - 1));
            }
            // The label is placed directly before the message, both after the extra validation
            // prefix.
            return getValidExtraMsg() + fieldI18n + errmsg;
        } else {
            return null;
        }
    }

    /**
     * 校验对象不能为null
     *
     * @param obj
     */
    public static void notNull(Object obj) {
        // Uses PARAMETER_NOT_NULL as the default message code.
        notNull(obj, CodeEnum.PARAMETER_NOT_NULL);
    }

    public static void notNull(Object obj, ICodeMessage codeMsg) {
        // isNull also treats an empty String as missing.
        if (isNull(obj)) {
            throwError(Messages.getMsg(codeMsg.getMessage(), codeMsg.getParams()));
        }
    }

    /**
     * 字符串不能为空
     *
     * @param obj
     */
    public static void notBlank(CharSequence obj) {
        notBlank(obj, CodeEnum.PARAMETER_NOT_EMPTY);
    }

    public static void notBlank(CharSequence obj, ICodeMessage codeMsg) {
        // Only the length is checked, so a string of spaces passes.
        if (obj == null || obj.length() <= 0) {
            throwError(Messages.getMsg(codeMsg.getMessage(), codeMsg.getParams()));
        }
    }

    /**
     * 校验对象数组不能为空
     *
     * @param obj
     */
    public static void notEmpty(Object[] obj) {
        // The message has no parameters, so it can't name the offending argument.
        if (isEmpty(obj)) {
            throwError(Messages.getMsg(CodeEnum.PARAMETER_NOT_EMPTY.getMessage()));
        }
    }

    /**
     * 校验集合不能为空
     *
     * @param coll
     */
    public static void notEmpty(Collection<?> coll) {
        if (isEmpty(coll)) {
            throwError(Messages.getMsg(CodeEnum.PARAMETER_NOT_EMPTY.getMessage()));
        }
    }

    public static void filterNotEmpty(AbstractQueryFilterParam<?> param) {
        // A null filter list and an empty one both count as empty.
        boolean isEmpty = param.getFilters() == null || param.getFilters().isEmpty();
        if (!isEmpty) {
            int size = 0;
            for (Filter filter : param.getFilters()) {
                // Logic filters are not counted, so a list that holds only logic filters still
                // counts as empty.
                if (!filter.isLogic()) {
                    size++;
                }
            }
            isEmpty = (size == 0);
        }
        if (isEmpty) {
            throwError(Messages.getMsg(CodeEnum.QUERY_PARAMETER_NOT_EMPTY.getMessage()));
        }
    }

    /**
     * 验证对象是否为空
     *
     * @param entity
     * @param entityClass
     */
    public static void entityNotNull(Object entity, Class<?> entityClass) {
        if (entity == null) {
            // The message is the NOT_NULL text filled with the class label from getClassI18n.
            String msg = CodeEnum.NOT_NULL.withParams(getClassI18n(entityClass)).getI18n();
            throwError(msg);
        }
    }

    /**
     * 验证当前对象的字段是否不为空
     *
     * @param obj
     * @param fields
     */
    public static void fieldNotNull(Object obj, String... fields) {
        // Assert.notEmpty throws IllegalArgumentException for a null or empty array; the loop then
        // stops at the first missing field.
        Assert.notEmpty(fields, "Parameter fields is required");
        for (int i = 0; i < fields.length; i++) {
            fieldNotNull(obj, fields[i]);
        }
    }

    /**
     * 验证对象的字段是否不为空
     *
     * @param obj
     * @param field
     */
    public static void fieldNotNull(Object obj, String field) {
        // The value is read through the getter for the property name; the label is resolved
        // against the runtime class of obj.
        Object value = ReflectUtils.callGetMethod(obj, field);
        fieldNotNull(obj.getClass(), field, value);
    }

    /**
     * 验证字段是否不为空
     *
     * @param objClass
     * @param field
     * @param value
     */
    public static void fieldNotNull(Class<?> objClass, String field, Object value) {
        // An empty String counts as missing here, the same as null.
        if (isNull(value)) {
            String fieldI18n = getFieldI18n(objClass, field);
            String msg = CodeEnum.NOT_NULL.withParams(fieldI18n).getI18n();
            throwError(msg);
        }
    }

    /**
     * 验证当前对象的字段是非空数组
     *
     * @param obj
     * @param field
     */
    public static void fieldNotEmpty(Object obj, String field) {
        // The getter must return an Object array; a primitive array such as int[] or any other
        // type fails this cast.
        Object[] values = (Object[]) ReflectUtils.callGetMethod(obj, field);
        fieldNotEmpty(obj.getClass(), field, values);
    }

    /**
     * 验证当前对象的字段是非空数组
     *
     * @param objClass
     * @param field
     * @param values
     */
    public static void fieldNotEmpty(Class<?> objClass, String field, Object[] values) {
        // Null and zero-length arrays both count as empty.
        if (isEmpty(values)) {
            String fieldI18n = getFieldI18n(objClass, field);
            String msg = CodeEnum.NOT_EMPTY.withParams(fieldI18n).getI18n();
            throwError(msg);
        }
    }

    /**
     * 验证当前对象的字段是否不为0
     *
     * @param obj
     * @param field
     */
    public static void fieldNotZero(Object obj, String field) {
        // The getter must return a Number subtype, or the cast fails.
        Number value = (Number) ReflectUtils.callGetMethod(obj, field);
        fieldNotZero(obj.getClass(), field, value);
    }

    /**
     * 验证当前字段是否不为0
     *
     * @param objClass
     * @param field
     * @param value
     */
    public static void fieldNotZero(Class<?> objClass, String field, Number value) {
        // The null check comes first, so the getClass call below can't see null.
        fieldNotNull(objClass, field, value);
        // Zero is converted to the value's own class because Number equals is type-sensitive: Long
        // 0L does not equal Integer 0.
        Number zero = ValueUtils.convert(0, value.getClass());
        if (value.equals(zero)) {
            String fieldI18n = getFieldI18n(objClass, field);
            // A zero value is reported with the NOT_EMPTY message, not a separate code.
            String msg = CodeEnum.NOT_EMPTY.withParams(fieldI18n).getI18n();
            throwError(msg);
        }
    }

    public static boolean isInstance(Object value, Class<?> type) {
        // A null value always gives false; otherwise the value's runtime class must be type or a
        // subtype of it.
        return (value != null && type.isAssignableFrom(value.getClass()));
    }

    /**
     * Only null and the empty String count as null; empty collections, arrays and blank strings do
     * not.
     */
    public static boolean isNull(Object value) {
        if (value == null) {
            return true;
        }
        if (value instanceof String) {
            if (StringUtils.isEmpty((String) value)) {
                return true;
            }
        }
        return false;
    }

    public static boolean isEmpty(Collection<?> coll) {
        return coll == null || coll.size() == 0;
    }

    public static boolean isEmpty(Object[] values) {
        return values == null || values.length == 0;
    }

    public static void validate(Object bean, javax.validation.Validator validator) {
        // Throwing the raw violation set lets extractErrorMessage(ConstraintViolationException)
        // format it later.
        Set<ConstraintViolation<Object>> violations = validator.validate(bean);
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException(violations);
        }
    }

    public static void validateProperty(Object bean, String property, javax.validation.Validator validator) {
        // Only constraints on the named property are checked.
        Set<ConstraintViolation<Object>> violations = validator.validateProperty(bean, property);
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException(violations);
        }
    }

    private static String getValidExtraMsg() {
        // A null extra message becomes "" so callers can concatenate the prefix without a null
        // check.
        String extraErrMsg = ProjectHelper.getValidExtraMsg();
        if (extraErrMsg == null) {
            return "";
        } else {
            return extraErrMsg;
        }
    }

    public static void throwError(String errmsg) {
        throw new VisibleException(getValidExtraMsg() + errmsg);
    }

    public static void throwErrorWithData(String errmsg, Object data) {
        throw new VisibleException(getValidExtraMsg() + errmsg, data);
    }

    public static String getClassI18n(Class<?> objClass) {
        // Looks up the bundle key derived from the simple class name, then falls back to
        // @ApiModel; returns null when neither gives a value.
        String code = ProjectHelper.getModelName(objClass.getSimpleName());
        String i18n = Messages.getMsg(code, null);
        if (i18n == null) {
            ApiModel am = objClass.getAnnotation(ApiModel.class);
            if (am != null) {
                i18n = am.value();
            }
        }
        return i18n;
    }

    /**
     * Walks a dotted binding path and labels each segment against the type reached so far. For
     * "items[0].name", "items" is labelled on the target class and "[0]" is kept as written. The
     * element type of the list or array then becomes the class used to label "name", and the parts
     * are joined with dots.
     */
    private static String getFieldI18n(Object target, FieldError fe) {
        String fieldName = fe.getField();
        if (target != null) {
            StringBuilder msg = new StringBuilder();
            Class<?> propClazz = target.getClass();
            for (String item : fieldName.split("[.]")) {
                if (msg.length() > 0) {
                    msg.append(".");
                }
                // Once a lookup has left no type, the remaining segments are appended as written.
                if (propClazz == null) {
                    msg.append(item);
                } else if (item.contains("[") && item.endsWith("]")) {
                    // 集合或数组元素，取下标前的属性名
                    String prop = item.substring(0, item.indexOf("["));
                    msg.append(getFieldI18n(propClazz, prop)).append(item.substring(item.indexOf("[")));
                    // If the declared field can't be read, or is neither a Collection with a
                    // concrete element class nor an array, the type stays unchanged. Reflection
                    // errors are swallowed so the label is still produced.
                    try {
                        Field field = ReflectUtils.getDeclaredField(propClazz, prop, true);
                        Class<?> type = field.getType();
                        Type genericType = field.getGenericType();
                        if (Collection.class.isAssignableFrom(type) && genericType != null) {
                            if (genericType instanceof ParameterizedType) {
                                ParameterizedType pt = (ParameterizedType) genericType;
                                Type elementType = pt.getActualTypeArguments()[0];
                                if (elementType instanceof Class) {
                                    propClazz = (Class<?>) elementType;
                                }
                            }
                        } else if (type.isArray()) {
                            propClazz = type.getComponentType();
                        }
                    } catch (Exception e) {
                        // ignore
                    }
                } else {
                    msg.append(getFieldI18n(propClazz, item));
                    // The next segment is resolved against this property's type, found through the
                    // bean properties of the current class.
                    propClazz = BeanUtils.findPropertyType(item, new Class[]{propClazz});
                }
            }
            return msg.toString();
        } else {
            // Without a target object, one bundle key is built from the model name and the whole
            // field path, and no per-segment fallback is tried.
            String modelName = ProjectHelper.getModelName(fe.getObjectName());
            return Messages.getMsg(modelName + "." + fe.getField());
        }
    }

    private static String getFieldI18n(ConstraintViolation<?> violation, Object bean) {
        Path path = violation.getPropertyPath();
        String pathStr = path.toString();
        // Only the last path segment is used: "address.city" becomes "city", resolved against the
        // leaf bean's class.
        String field = pathStr.substring(pathStr.lastIndexOf(".") + 1);
        return getFieldI18n(bean.getClass(), field);
    }

    /**
     * 获取属性国际化名称
     *
     * @param objClass
     * @param fieldName
     * @return
     */
    public static String getFieldI18n(Class<?> objClass, String fieldName) {
        // Lookup order: the bundle key "<model>.<field>", then @ApiModelProperty, then
        // @ExcelField, then the raw field name, so the result is never null.
        String code = ProjectHelper.getModelName(objClass.getSimpleName()) + "." + fieldName;
        String fieldI18n = Messages.getMsg(code, null);
        if (fieldI18n == null) {
            try {
                // The declared field is looked up with the last argument set to true; any
                // exception here is swallowed so the label falls back to the field name.
                Field field = ReflectUtils.getDeclaredField(objClass, fieldName, true);
                if (field != null) {
                    ApiModelProperty amp = field.getAnnotation(ApiModelProperty.class);
                    if (amp != null) {
                        fieldI18n = amp.value();
                    } else {
                        ExcelField ef = field.getAnnotation(ExcelField.class);
                        if (ef != null) {
                            fieldI18n = ef.value();
                        }
                    }
                }
            } catch (Exception e) {
                // ignore
            }
        }
        return fieldI18n != null ? fieldI18n : fieldName;
    }

    /**
     * 实例验证器构造
     *
     * @return
     */
    public static ExistValidateBuilder existValidateBuilder() {
        // The builder starts with every setting unset; objClass or objs must be set before an
        // assert, because init needs one of them.
        return new ExistValidateBuilder();
    }

    public static ExistValidateBuilder existValidateBuilder(Object obj, String field) {
        ExistValidateBuilder builder = new ExistValidateBuilder();
        // A single object is wrapped in objs; its getter value is read later, during init.
        builder.obj(obj).validField(field);
        return builder;
    }

    public static ExistValidateBuilder existValidateBuilder(Class<?> objClass, String field) {
        ExistValidateBuilder builder = new ExistValidateBuilder();
        builder.objClass(objClass).validField(field);
        return builder;
    }

    /**
     * 判断实例属性和值查询是否存在
     */
    public static void assertExists(Object obj, String field) {
        // The value is read now through the getter; objClass is the runtime class of obj.
        assertExists(obj.getClass(), field, ReflectUtils.callGetMethod(obj, field), null);
    }

    public static void assertExists(Object obj, String field, Filter[] extraFilters) {
        assertExists(obj.getClass(), field, ReflectUtils.callGetMethod(obj, field), extraFilters);
    }

    public static void assertExists(Class<?> objClass, String field, Object value) {
        // A single value gives an expected count of 1, so exactly one distinct row must match.
        existValidateBuilder(objClass, field).value(value).build().assertExists();
    }

    public static void assertExistsWithMsg(String msg, Class<?> objClass, String field, Object value) {
        existValidateBuilder(objClass, field).value(value).msg(msg).build().assertExists();
    }

    public static void assertExists(Class<?> objClass, String field, Object value, Filter[] extraFilters) {
        existValidateBuilder(objClass, field).value(value).filters(extraFilters).build().assertExists();
    }

    public static void assertExistsWithMsg(String msg, Class<?> objClass, String field, Object value, Filter[] extraFilters) {
        existValidateBuilder(objClass, field).value(value).msg(msg).filters(extraFilters).build().assertExists();
    }

    /**
     * 判断实例批量属性和值查询是否存在
     */
    public static void assertMultiExists(Object[] objs, String field) {
        assertMultiExists(objs, field, null);
    }

    public static void assertMultiExists(Object[] objs, String field, Filter[] extraFilters) {
        // Unlike the Class-based overloads, a null or empty object array returns without querying.
        if (objs == null || objs.length == 0) {
            return;
        }
        // objClass is not set here, so init takes it from the first object.
        existValidateBuilder().objs(objs).validField(field).filters(extraFilters).build().assertExists();
    }

    public static void assertMultiExists(Class<?> objClass, String field, Object[] values) {
        // With a null values array there is no IN filter and no expected count, so any matching
        // row satisfies the check.
        existValidateBuilder(objClass, field).values(values).build().assertExists();
    }

    public static void assertMultiExists(Class<?> objClass, String field, Object[] values, Filter[] extraFilters) {
        existValidateBuilder(objClass, field).values(values).filters(extraFilters).build().assertExists();
    }

    /**
     * 判断实例属性和值查询是否不存在
     */
    public static void assertNotExists(Object obj, String field) {
        assertNotExists(obj.getClass(), field, ReflectUtils.callGetMethod(obj, field), null);
    }

    public static void assertNotExists(Object obj, String field, Filter[] extraFilters) {
        assertNotExists(obj.getClass(), field, ReflectUtils.callGetMethod(obj, field), extraFilters);
    }

    public static void assertNotExists(Class<?> objClass, String field, Object value) {
        existValidateBuilder(objClass, field).value(value).build().assertNotExists();
    }

    public static void assertNotExistsWithMsg(String msg, Class<?> objClass, String field, Object value) {
        existValidateBuilder(objClass, field).value(value).msg(msg).build().assertNotExists();
    }

    public static void assertNotExists(Class<?> objClass, String field, Object value, Filter[] extraFilters) {
        existValidateBuilder(objClass, field).value(value).filters(extraFilters).build().assertNotExists();
    }

    public static void assertNotExistsWithMsg(String msg, Class<?> objClass, String field, Object value, Filter[] extraFilters) {
        existValidateBuilder(objClass, field).value(value).msg(msg).filters(extraFilters).build().assertNotExists();
    }

    /**
     * 判断实例批量属性和值查询是否不存在
     */
    public static void assertMultiNotExists(Object[] objs, String field) {
        assertMultiNotExists(objs, field, null);
    }

    public static void assertMultiNotExists(Object[] objs, String field, Filter[] extraFilters) {
        if (objs == null || objs.length == 0) {
            return;
        }
        // Fails as soon as any object's field value is found in the table.
        existValidateBuilder().objs(objs).validField(field).filters(extraFilters).build().assertNotExists();
    }

    public static void assertMultiNotExists(Class<?> objClass, String field, Object[] values) {
        // With null values the query is unfiltered by value, so any existing row makes this fail.
        existValidateBuilder(objClass, field).values(values).build().assertNotExists();
    }

    public static void assertMultiNotExistsWithMsg(String msg, Class<?> objClass, String field, Object[] values) {
        existValidateBuilder(objClass, field).values(values).msg(msg).build().assertNotExists();
    }

    public static void assertMultiNotExists(Class<?> objClass, String field, Object[] values, Filter[] extraFilters) {
        existValidateBuilder(objClass, field).values(values).filters(extraFilters).build().assertNotExists();
    }

    /**
     * Both labels come from the same class: the model through getClassI18n and the field through
     * getFieldI18n.
     */
    public static String getNotExistsMsg(Class<?> objClass, String field) {
        String modelName = getClassI18n(objClass);
        String fieldName = getFieldI18n(objClass, field);
        return getNotExistsMsg(modelName, fieldName);
    }

    public static String getNotExistsMsg(String modelMsg, String fieldMsg) {
        // The parameters are passed as field label first, then model label.
        return Messages.getMsg(CodeEnum.NOT_EXISTS.getMessage(), new String[]{fieldMsg, modelMsg});
    }

    /**
     * doAssertExistCount uses this message when the expected rows are missing.
     */
    public static String getExistsMsg(Class<?> objClass, String field) {
        String modelName = getClassI18n(objClass);
        String fieldName = getFieldI18n(objClass, field);
        return getExistsMsg(modelName, fieldName);
    }

    public static String getExistsMsg(String modelMsg, String fieldMsg) {
        // Same parameter order as the NOT_EXISTS message: field, then model.
        return Messages.getMsg(CodeEnum.EXISTS.getMessage(), new String[]{fieldMsg, modelMsg});
    }

    /**
     * Holds one existence query, filled in by ExistValidateBuilder through direct field writes.
     * init and the assert methods store the values and messages they derive, so later calls on the
     * same instance reuse them.
     */
    public static class ExistValidate {

        /**
         * Used to find the mapper bean and to label messages; when unset, init takes the class of
         * the first object.
         */
        private Class<?> objClass;
        private Object[] objs;
        private String msg;
        private String validField;
        /**
         * An extra column added to the select; in assertNotExists its value from the first row is
         * attached to the error.
         */
        private String dataField;
        /**
         * The values matched with IN on validField; given directly or read from objs by init.
         */
        private Object[] values;
        private List<Filter> filters;
        /**
         * Runs last on the built query, so it can change or add to anything set before it.
         */
        private Consumer<EntityQueryParam> paramCallback;

        /**
         * 是否存在, 抛出异常
         */
        public void assertExists() {
            init();
            if (values != null) {
                // Duplicates are collapsed before counting: values [5, 5, 7] expect 2 distinct
                // rows, matching the distinct query.
                int count = new HashSet<Object>(Arrays.asList(values)).size();
                doAssertExistCount(count);
            } else {
                // A count of 0 turns off the exact-size check, so only a non-empty result is
                // required.
                doAssertExistCount(0);
            }
        }

        /**
         * 根据期望的数量判断是否存在, 抛出异常
         */
        public void assertExists(int count) {
            // A count of zero or less means only that at least one row must match.
            init();
            doAssertExistCount(count);
        }

        /**
         * 是否不存在, 抛出异常
         */
        public void assertNotExists() {
            init();
            List<Map<String, Object>> rsltList = listExists();
            if (rsltList.size() > 0) {
                // The first row's dataField value is returned to the caller as a one-entry map
                // with the error.
                Object data = rsltList.get(0).get(dataField);
                if (msg == null) {
                    // The default message is stored in msg, so later calls on this instance reuse
                    // it.
                    msg = getNotExistsMsg(objClass, validField);
                }
                if (data != null) {
                    Map<String, Object> map = new HashMap<>();
                    map.put(dataField, data);
                    ValidUtils.throwErrorWithData(msg, map);
                } else {
                    ValidUtils.throwError(msg);
                }
            }
        }

        private void doAssertExistCount(int count) {
            List<Map<String, Object>> rsltList = listExists();
            // Example: with count 2, two rows pass and one row fails; with count 0, any non-empty
            // result passes.
            boolean expectSize = count > 0 ? (rsltList.size() == count) : true;
            if (rsltList.size() == 0 || !expectSize) {
                if (msg == null) {
                    msg = getExistsMsg(objClass, validField);
                }
                ValidUtils.throwError(msg);
            }
        }

        // 初始化数据
        private void init() {
            if (objClass == null) {
                // Needs a non-empty objs array when no class was set.
                objClass = objs[0].getClass();
            }
            // Explicit values take precedence; otherwise the getter is called once per object,
            // keeping the objects' order.
            if (values == null && objs != null && objs.length > 0) {
                values = new Object[objs.length];
                int idx = 0;
                for (Object obj : objs) {
                    values[idx++] = ReflectUtils.callGetMethod(obj, validField);
                }
            }
        }

        private List<Map<String, Object>> listExists() {
            String model = ProjectHelper.getModelName(objClass.getSimpleName());
            BaseMapper<?, ?> mapper = null;
            try {
                // The mapper bean is found by name: for a model "OrderItem", "orderItemMapper" is
                // tried first, then "OrderItemMapper".
                mapper = (BaseMapper<?, ?>) SpringApplicationContext.getBean(StringUtils.uncapitalize(model) + "Mapper");
            } catch (NoSuchBeanDefinitionException e) {
                mapper = (BaseMapper<?, ?>) SpringApplicationContext.getBean(model + "Mapper");
            }
            // The queried entity class comes from the first generic argument of the mapper's
            // interface, not from objClass.
            Class<?> entityClass = ReflectUtils.getInterfaceGenericType(mapper.getClass(), null, 0);
            List<String> selectFields= Lists.newArrayList();
            if (validField != null){
                selectFields.add(validField);
            }
            if (dataField != null){
                selectFields.add(dataField);
            }
            // 动态查询实体
            EntityQueryParam q = new EntityQueryParam((Class<Object>) entityClass).distinct().withSkipNullValueFilter(false);
            if (!selectFields.isEmpty()){
                // Only validField and dataField are selected when set, which keeps the distinct
                // row count tied to those columns.
                q.selects(selectFields.toArray(new String[selectFields.size()]));
            }
            if (values != null) {
                // With no values there is no IN filter, so the query matches any row that meets
                // the other filters.
                q.in(validField, values);
            }
            if (filters != null && filters.size() > 0) {
                for (Filter filter : filters) {
                    q.addFilter(filter);
                }
            }
            if (paramCallback != null) {
                paramCallback.accept(q);
            }
            return mapper.listForMap(q);
        }

    }

    public static class ExistValidateBuilder {

        /**
         * A single ExistValidate is shared: build returns this same instance, so builder calls
         * made after build still change it.
         */
        private ExistValidate validate = new ExistValidate();

        public ExistValidateBuilder objClass(Class<?> objClass) {
            validate.objClass = objClass;
            return this;
        }

        public ExistValidateBuilder objs(Object[] objs) {
            validate.objs = objs;
            return this;
        }

        public ExistValidateBuilder obj(Object obj) {
            validate.objs = new Object[]{obj};
            return this;
        }

        public ExistValidateBuilder msg(String msg) {
            validate.msg = msg;
            return this;
        }

        public ExistValidateBuilder validField(String validField) {
            validate.validField = validField;
            return this;
        }

        public ExistValidateBuilder dataField(String dataField) {
            validate.dataField = dataField;
            return this;
        }

        public ExistValidateBuilder values(Object[] values) {
            validate.values = values;
            return this;
        }

        public ExistValidateBuilder value(Object value) {
            validate.values = new Object[]{value};
            return this;
        }

        public ExistValidateBuilder paramCallback(Consumer<EntityQueryParam> paramCallback) {
            validate.paramCallback = paramCallback;
            return this;
        }

        public ExistValidateBuilder filters(Filter[] filters) {
            // Null or empty arrays are ignored; filters from repeated calls accumulate.
            if (!ArrayUtils.isEmpty(filters)) {
                if (validate.filters == null) {
                    validate.filters = Lists.newArrayList();
                }
                validate.filters.addAll(Arrays.asList(filters));
            }
            return this;
        }

        public ExistValidateBuilder filter(Filter filter) {
            // The list is created lazily; filter always appends its argument, even when it is
            // null.
            if (validate.filters == null) {
                validate.filters = Lists.newArrayList();
            }
            validate.filters.add(filter);
            return this;
        }

        public ExistValidate build() {
            return validate;
        }
    }
}
