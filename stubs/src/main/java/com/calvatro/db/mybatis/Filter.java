package com.calvatro.db.mybatis;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.Locale;

/**
 * Stand-in for the maker's com.calvatro.db library: one where condition "left op right", or a
 * logic marker. A param's filter list is flat and is read in order: the connector starts as AND;
 * an OR or AND marker sets it for what follows; every condition or LEFT_BRACKET is preceded by
 * the connector unless it comes first or right after LEFT_BRACKET; RIGHT_BRACKET closes.
 * right is null for NULL/NOTNULL, an Object[] for IN/NOTIN, an Object[2] for BT.
 */
public class Filter {

	private final String left;
	private final Operator operator;
	private final Object right;

	/** A null operator means EQ; a collection for BT becomes an array. */
	public Filter(String left, Operator operator, Object right) {
		this.left = left;
		this.operator = operator == null ? Operator.EQ : operator;
		this.right = this.operator == Operator.BT && right instanceof Collection ? ((Collection<?>) right).toArray() : right;
	}

	public static Filter in(String left, Object[] values) {
		return new Filter(left, Operator.IN, values);
	}

	public static Filter in(String left, Collection<?> values) {
		return new Filter(left, Operator.IN, values.toArray());
	}

	public static Filter notIn(String left, Object[] values) {
		return new Filter(left, Operator.NOTIN, values);
	}

	public static Filter notIn(String left, Collection<?> values) {
		return new Filter(left, Operator.NOTIN, values.toArray());
	}

	/** The field name. */
	public String getLeft() {
		return left;
	}

	public Operator getOperator() {
		return operator;
	}

	/** The value. */
	public Object getRight() {
		return right;
	}

	/** True for the bracket and connector markers, which are no conditions. */
	public boolean isLogic() {
		return operator.isCombinator() || operator == Operator.LEFT_BRACKET || operator == Operator.RIGHT_BRACKET;
	}

	public enum Operator {
		EQ, NEQ, LT, LTE, GT, GTE, IN, NOTIN, NULL, NOTNULL, LIKE, NOTLIKE, BT, OR, AND, LEFT_BRACKET, RIGHT_BRACKET;

		/** True for OR and AND. */
		public boolean isCombinator() {
			return this == OR || this == AND;
		}
	}

	/** The value types of a filter, by lower-case name. */
	public enum DataType {
		STRING(String.class), INT(Integer.class), LONG(Long.class), DOUBLE(Double.class), DECIMAL(BigDecimal.class), BOOLEAN(Boolean.class), DATE(Date.class);

		private final Class<?> typeClass;

		DataType(Class<?> typeClass) {
			this.typeClass = typeClass;
		}

		public Class<?> getTypeClass() {
			return typeClass;
		}

		/** Case-insensitive by name, e.g. "string"; an unknown name throws IllegalArgumentException. */
		public static DataType fromString(String name) {
			return valueOf(name.toUpperCase(Locale.ROOT));
		}
	}
}
