/*
 * Catalogue of response codes, each paired with a message key and optional default format params,
 * read through ICodeMessage by Result and I18nException. Several constants share a code (598, 596,
 * 595, 591, 532), so only the constant or its message key tells them apart. Per-call params go
 * through a per-thread slot, so one shared constant can carry different params on different
 * threads.
 */
package com.calvatro.project.message;

public enum CodeEnum implements ICodeMessage {

	OK("0", "code.ok"),
	NODATA("204","code.nodata"),
	UNAUTHORIZED("401", "code.unauthorized"),
	FORBIDDEN("403", "code.forbidden"),
	ERROR("500", "code.error"),
	SERVICE_ERROR("599","code.service.error"),
	REPEAT_OPERATION("520", "code.repeat.operation"),
	TOKEN_VALIDATE_ERROR("521","token.validate.error"),
	/**
	 * The extra "" gives defaultParams a one-element array, so these keys always get one argument
	 * even when no params were set.
	 */
	NOT_NULL("598","code.notNull",""),
	NOT_EMPTY("598","code.notEmpty",""),
	PARAMETER_NOT_NULL("598","code.parameter.notNull",""),
	PARAMETER_NOT_EMPTY("598","code.parameter.notEmpty",""),
	QUERY_PARAMETER_NOT_EMPTY("598","code.query.parameter.notEmpty",""),

	REPEAT_DATA("598","code.repeat.data"),
	EXIST_DATA("598","code.exists"),
	NOT_EXIST_DATA("598","code.notExists"),
	ID_NOT_EXIST("598","id.not.exist"),
	NUMBER_FORMAT_ERROR("596","code.validate.number.formatError"),
	NUMBER_INTEGER_DIGIT_ERROR("596","code.validate.number.integerDigitError"),
	NUMBER_DECIMAL_DIGIT_ERROR("596","code.validate.number.decimalDigitError"),
	EXISTS("595","code.validate.exists"),
	NOT_EXISTS("595","code.validate.notExists"),

	PARAMTER_TOO_LARGER("593", "code.paramter.too.larger"),
	DATA_CHANGE_ERROR("592","data.change.error"),
	VALIDATE_ERROR("591","code.validate.error"),
	UPLOAD_FILE_SIZE("590","upload.file.size.error"),
	IMAGE_UPLOAD_ERROR("591","image.upload.error"),
	IMAGE_CONVERT_ERROR("591","image.convert.error"),
	IMAGE_TYPE_ERROR("591","image.type.error"),
	IMPORT_TMPL_EMPTY("530", "code.import.nodata"),
	IMPORT_ROW("531", "code.import.row"),
	IMPORT_MAX_ROW("532", "code.import.max.row"),
	IMPORT_ROW_LIMIT("532", "code.import.row.limit"),

	IMPORT_ERROR("533", "code.import.error"),

	IMPORT_INCORRECT_FORMAT("534", "code.import.format.incorrect"),

	IMPORT_FILE_ERROR("535", "code.import.fileError"),
	IMPORT_INCORRECT_TMPL("536", "code.import.template.incorrect");
	
	private String code;
	private String message;
	private Object[] defaultParams;
	/**
	 * One ThreadLocal per constant, holding the params most recently set by withParams on this
	 * thread.
	 */
	private final ThreadLocal<Object[]> params = new ThreadLocal<>();

	CodeEnum(String code, String message) {
		// The cast makes defaultParams null rather than a one-element array holding null.
		this(code, message, (Object[])null);
	}

	CodeEnum(String code, String message, Object... defaultParams) {
		this.code = code;
		this.message = message;
		this.defaultParams = defaultParams;
	}

	@Override
	public String getCode() {
		return code;
	}

	@Override
	public String getMessage() {
		return message;
	}

	/**
	 * Enum constants are single shared instances, so params set here are kept for the current
	 * thread only, until the next getParams (or getI18n) takes them.
	 */
	public CodeEnum withParams(Object... params) {
		this.params.set(params);
		return this;
	}

	@Override
	public Object[] getParams() {
		// Reads and then clears the pending params, so they are used once: after
		// NOT_NULL.withParams("name"), the first getParams returns {"name"} and the next returns
		// the default {""}.
		Object[] params = this.params.get();
		this.params.remove();
		return params != null?params:defaultParams;
	}
	
	/**
	 * Each call consumes pending params through getParams, so calling it twice can give different
	 * text.
	 */
	public String getI18n(){
		return Messages.getMsg(getMessage(), getParams());
	}
}
