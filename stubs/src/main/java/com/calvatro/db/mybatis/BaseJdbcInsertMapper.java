package com.calvatro.db.mybatis;

import java.lang.reflect.Array;
import java.util.List;

import org.springframework.core.ResolvableType;

import com.calvatro.db.mybatis.base.IBaseId;

/**
 * Stand-in for the maker's com.calvatro.db library: a batch insert that returns the generated
 * ids; here each entity goes through the BaseMapper's add of the same mapper.
 */
public interface BaseJdbcInsertMapper<ID> {

	/** The generated ids in insert order, as an array of the id class (e.g. Long[]). */
	@SuppressWarnings("unchecked")
	default ID[] batchAddByJdbc(BatchInsertParam param) {
		List<?> list = param.getList();
		Class<?> idClass = ResolvableType.forClass(getClass()).as(BaseJdbcInsertMapper.class).resolveGeneric(0);
		ID[] ids = (ID[]) Array.newInstance(idClass, list.size());
		for (int i = 0; i < ids.length; i++) {
			((BaseMapper<?, ?>) this).add(new InsertParam(list.get(i)));
			ids[i] = ((IBaseId<ID>) list.get(i)).getId();
		}
		return ids;
	}
}
