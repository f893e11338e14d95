package com.calvatro.db.mybatis;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.ibatis.builder.annotation.ProviderContext;
import org.springframework.beans.BeanUtils;
import org.springframework.beans.BeanWrapper;
import org.springframework.beans.MutablePropertyValues;
import org.springframework.beans.PropertyAccessorFactory;
import org.springframework.core.GenericTypeResolver;
import org.springframework.core.convert.support.DefaultConversionService;

import com.calvatro.db.Reflections;
import com.calvatro.db.annotation.Transient;
import com.calvatro.db.query.QueryHelper;

/**
 * Stand-in for the maker's com.calvatro.db library: the SQL of the mapper interfaces' provider
 * annotations. Table = the entity class's simple name less a trailing "PO", in snake case (the
 * param's entity class, else the mapper's E); column = the property in snake case, selected
 * AS "property". Every value is bound as a #{...} parameter.
 */
public class SqlProvider {

	public String select(AbstractQueryFilterParam<?> param, ProviderContext ctx) {
		Class<?> entity = entityClass(param, ctx);
		String prefix = param instanceof EntityQueryParam ? ((EntityQueryParam) param).getPrefix() : null;
		List<String> fields = param.getSelectFields().isEmpty() ? columns(entity) : param.getSelectFields();
		StringBuilder sql = new StringBuilder(param.isDistinct() ? "SELECT DISTINCT " : "SELECT ");
		for (int i = 0; i < fields.size(); i++) {
			String f = fields.get(i);
			sql.append(i > 0 ? ", " : "").append(column(f, prefix)).append(" AS \"").append(f.substring(f.indexOf('.') + 1)).append('"');
		}
		sql.append(" FROM ").append(table(entity)).append(prefix != null ? " " + prefix : "");
		where(sql, param, prefix, false);
		for (int i = 0; i < param.getSorts().size(); i++) {
			Sort s = param.getSorts().get(i);
			sql.append(i > 0 ? ", " : " ORDER BY ").append(column(s.getField(), prefix)).append(s.isAsc() ? " ASC" : " DESC");
		}
		return sql.toString();
	}

	public String getForString(QueryParam param, ProviderContext ctx) {
		return select(param, ctx) + " LIMIT 1";
	}

	public String count(QueryParam param, ProviderContext ctx) {
		if (param.isDistinct()) {
			return "SELECT COUNT(*) FROM (" + select(param, ctx) + ") t";
		}
		StringBuilder sql = new StringBuilder("SELECT COUNT(*) FROM ").append(table(entityClass(param, ctx)));
		return where(sql, param, null, false).toString();
	}

	/** Inserts the entity's non-null properties. */
	public String add(InsertParam param, ProviderContext ctx) {
		return insert(ctx, Collections.singletonList(param.getEntity()), "entity");
	}

	/** One multi-row INSERT of the properties that are non-null in any row. */
	public String batchAdd(BatchInsertParam param, ProviderContext ctx) {
		return insert(ctx, param.getList(), null);
	}

	private String insert(ProviderContext ctx, List<?> rows, String name) {
		Class<?> entity = entityClass(null, ctx);
		List<String> props = new ArrayList<>();
		for (String p : columns(entity)) {
			for (Object row : rows) {
				if (PropertyAccessorFactory.forBeanPropertyAccess(row).getPropertyValue(p) != null) {
					props.add(p);
					break;
				}
			}
		}
		StringBuilder sql = new StringBuilder("INSERT INTO ").append(table(entity)).append(" (");
		for (int i = 0; i < props.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(column(props.get(i), null));
		}
		sql.append(") VALUES ");
		for (int r = 0; r < rows.size(); r++) {
			sql.append(r > 0 ? ", (" : "(");
			for (int i = 0; i < props.size(); i++) {
				sql.append(i > 0 ? ", " : "").append("#{").append(name != null ? name : "list[" + r + "]").append('.').append(props.get(i)).append('}');
			}
			sql.append(')');
		}
		return sql.toString();
	}

	/**
	 * SET the update fields (all columns when none) less the id, the excluded and eq fields, and with
	 * skipNullFields less the null ones; WHERE the eq fields equal the entity's values, and the
	 * filters. Nothing to set matches no row.
	 */
	public String update(UpdateParam param, ProviderContext ctx) {
		Class<?> entity = entityClass(param, ctx);
		BeanWrapper bw = PropertyAccessorFactory.forBeanPropertyAccess(param.getEntity());
		List<String> set = new ArrayList<>(param.getUpdateFields().isEmpty() ? columns(entity) : param.getUpdateFields());
		set.removeAll(param.getExcludeFields());
		set.removeAll(param.getEqFields());
		set.remove("id");
		set.removeIf(f -> param.isSkipNullFields() && bw.getPropertyValue(f) == null);
		StringBuilder sql = new StringBuilder("UPDATE ").append(table(entity)).append(" SET ");
		if (set.isEmpty()) {
			String c = column(param.getEqFields().get(0), null);
			return sql.append(c).append(" = ").append(c).append(" WHERE 1 = 0").toString();
		}
		for (int i = 0; i < set.size(); i++) {
			sql.append(i > 0 ? ", " : "").append(column(set.get(i), null)).append(" = #{entity.").append(set.get(i)).append('}');
		}
		sql.append(" WHERE ");
		for (int i = 0; i < param.getEqFields().size(); i++) {
			String f = param.getEqFields().get(i);
			sql.append(i > 0 ? " AND " : "").append(column(f, null)).append(" = #{entity.").append(f).append('}');
		}
		return where(sql, param, null, true).toString();
	}

	/** SET each field to its value, on the rows matching the filters. */
	public String updateField(UpdateFieldParam param, ProviderContext ctx) {
		StringBuilder sql = new StringBuilder("UPDATE ").append(table(entityClass(param, ctx))).append(" SET ");
		int i = 0;
		for (String f : param.getFields()) {
			sql.append(i++ > 0 ? ", " : "").append(column(f, null)).append(" = #{values.").append(f).append('}');
		}
		return where(sql, param, null, false).toString();
	}

	/** Appends the filters (see {@link Filter}), after " WHERE " or, with and, after " AND ". */
	private StringBuilder where(StringBuilder sql, AbstractFilterParam<?> param, String prefix, boolean and) {
		List<Filter> filters = param.getFilters();
		if (filters.isEmpty()) {
			return sql;
		}
		sql.append(and ? " AND (" : " WHERE (");
		String connector = " AND ";
		for (int i = 0; i < filters.size(); i++) {
			Filter f = filters.get(i);
			Filter.Operator op = f.getOperator();
			if (op.isCombinator()) {
				connector = " " + op + " ";
				continue;
			}
			if (op == Filter.Operator.RIGHT_BRACKET) {
				sql.append(')');
				continue;
			}
			if (sql.charAt(sql.length() - 1) != '(') {
				sql.append(connector);
			}
			if (op == Filter.Operator.LEFT_BRACKET) {
				sql.append('(');
				continue;
			}
			String col = column(f.getLeft(), prefix);
			String value = "#{filters[" + i + "].right";
			if (f.getRight() == null && (op == Filter.Operator.EQ || op == Filter.Operator.NEQ)) {
				op = op == Filter.Operator.EQ ? Filter.Operator.NULL : Filter.Operator.NOTNULL;
			}
			switch (op) {
				case NULL:
					sql.append(col).append(" IS NULL");
					break;
				case NOTNULL:
					sql.append(col).append(" IS NOT NULL");
					break;
				case IN:
				case NOTIN:
					Object[] values = (Object[]) f.getRight();
					if (values.length == 0) {
						sql.append(op == Filter.Operator.IN ? "1 = 0" : "1 = 1");
						break;
					}
					sql.append(col).append(op == Filter.Operator.IN ? " IN (" : " NOT IN (");
					for (int v = 0; v < values.length; v++) {
						sql.append(v > 0 ? ", " : "").append(value).append('[').append(v).append("]}");
					}
					sql.append(')');
					break;
				case BT:
					sql.append(col).append(" BETWEEN ").append(value).append("[0]} AND ").append(value).append("[1]}");
					break;
				default:
					sql.append(col).append(' ').append(sign(op)).append(' ').append(value).append('}');
			}
		}
		return sql.append(')');
	}

	private static String sign(Filter.Operator op) {
		switch (op) {
			case NEQ: return "<>";
			case LT: return "<";
			case LTE: return "<=";
			case GT: return ">";
			case GTE: return ">=";
			case LIKE: return "LIKE";
			case NOTLIKE: return "NOT LIKE";
			default: return "=";
		}
	}

	/** The param's entity class, else the mapper's E. */
	private static Class<?> entityClass(AbstractFilterParam<?> param, ProviderContext ctx) {
		if (param != null && param.getEntityClass() != null) {
			return param.getEntityClass();
		}
		return GenericTypeResolver.resolveTypeArguments(ctx.getMapperType(), BaseSelectMapper.class)[0];
	}

	/** The property names of the stored columns: no @Transient, static or collection fields. */
	private static List<String> columns(Class<?> entity) {
		Set<String> names = new LinkedHashSet<>();
		for (Field f : Reflections.getDeclaredFields(entity, f -> !f.isSynthetic()
				&& !f.isAnnotationPresent(Transient.class) && !Collection.class.isAssignableFrom(f.getType()))) {
			names.add(f.getName());
		}
		return new ArrayList<>(names);
	}

	private static String table(Class<?> entity) {
		return snake(entity.getSimpleName().replaceFirst("PO$", ""));
	}

	/** "alias.name" keeps its alias; else prefix, when given, qualifies the column. */
	private static String column(String field, String prefix) {
		QueryHelper.checkField(field);
		int dot = field.indexOf('.');
		String col = snake(field.substring(dot + 1));
		return dot > 0 ? field.substring(0, dot + 1) + col : prefix != null ? prefix + "." + col : col;
	}

	private static String snake(String name) {
		return name.replaceAll("([a-z0-9])([A-Z])", "$1_$2").toLowerCase();
	}

	/**
	 * Replaces each row map (null when all its columns are null) by a bean of type, in place, so
	 * that a PageHelper Page stays a Page.
	 */
	@SuppressWarnings({"unchecked", "rawtypes"})
	static <T> List<T> toBeans(List<Map<String, Object>> rows, Class<?> type) {
		List list = rows;
		for (int i = 0; i < list.size(); i++) {
			BeanWrapper bw = PropertyAccessorFactory.forBeanPropertyAccess(BeanUtils.instantiateClass(type));
			bw.setConversionService(DefaultConversionService.getSharedInstance());
			bw.setPropertyValues(new MutablePropertyValues(rows.get(i)), true);
			list.set(i, bw.getWrappedInstance());
		}
		return list;
	}
}
