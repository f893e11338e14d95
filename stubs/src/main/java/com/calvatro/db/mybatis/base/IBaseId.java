package com.calvatro.db.mybatis.base;

/** Stand-in for the maker's com.calvatro.db library: an entity with an id. */
public interface IBaseId<ID> {

	ID getId();

	void setId(ID id);
}
