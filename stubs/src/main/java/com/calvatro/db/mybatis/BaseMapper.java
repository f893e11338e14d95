package com.calvatro.db.mybatis;

import java.util.List;
import java.util.Map;

import org.apache.ibatis.annotations.InsertProvider;
import org.apache.ibatis.annotations.Options;
import org.apache.ibatis.annotations.SelectProvider;
import org.apache.ibatis.annotations.UpdateProvider;

/** Stand-in for the maker's com.calvatro.db library: the read and write statements of a MyBatis mapper on entity E. */
public interface BaseMapper<E, ID> extends BaseSelectMapper<E> {

	@SelectProvider(type = SqlProvider.class, method = "select")
	List<E> list(QueryParam param);

	/** The matching rows as maps keyed by property name. */
	@SelectProvider(type = SqlProvider.class, method = "select")
	List<Map<String, Object>> listForMap(AbstractQueryFilterParam<?> param);

	/** The single selected column of the first matching row, or null. */
	@SelectProvider(type = SqlProvider.class, method = "getForString")
	String getForString(QueryParam param);

	/** Inserts the entity's non-null properties; the generated id is set on the entity. */
	@InsertProvider(type = SqlProvider.class, method = "add")
	@Options(useGeneratedKeys = true, keyProperty = "entity.id")
	int add(InsertParam param);

	@InsertProvider(type = SqlProvider.class, method = "batchAdd")
	int batchAdd(BatchInsertParam param);

	/** The number of rows changed. */
	@UpdateProvider(type = SqlProvider.class, method = "update")
	int update(UpdateParam param);

	/** Runs update for each entity with the same options; the number of rows changed. */
	default int batchUpdate(BatchUpdateParam param) {
		int rows = 0;
		for (Object entity : param.getList()) {
			UpdateParam p = new UpdateParam(entity, param.isSkipNullFields()).fromFilterParam(param);
			p.withUpdateFields(param.getUpdateFields().toArray(new String[0]));
			p.excludeFields(param.getExcludeFields().toArray(new String[0]));
			param.getEqFields().forEach(p::eqField);
			rows += update(p);
		}
		return rows;
	}

	/** The number of rows changed. */
	@UpdateProvider(type = SqlProvider.class, method = "updateField")
	int updateField(UpdateFieldParam param);
}
