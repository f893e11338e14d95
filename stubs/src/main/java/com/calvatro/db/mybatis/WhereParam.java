package com.calvatro.db.mybatis;

/** Stand-in for the maker's com.calvatro.db library: where conditions only. */
public class WhereParam extends AbstractFilterParam<WhereParam> {
}
