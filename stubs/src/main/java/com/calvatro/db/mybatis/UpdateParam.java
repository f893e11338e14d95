package com.calvatro.db.mybatis;

/** Stand-in for the maker's com.calvatro.db library: updates one entity (see AbstractUpdateParam). */
public class UpdateParam extends AbstractUpdateParam<UpdateParam> {

	private final Object entity;

	public UpdateParam(Object entity, boolean skipNullFields) {
		super(skipNullFields);
		this.entity = entity;
	}

	public Object getEntity() {
		return entity;
	}
}
