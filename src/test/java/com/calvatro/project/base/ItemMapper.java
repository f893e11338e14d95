/*
 * Gives the tests the item mapper: generic CRUD from BaseMapper, plus the JDBC insert and update
 * mappers and one annotated delete by id.
 */
package com.calvatro.project.base;

import com.calvatro.db.mybatis.BaseJdbcInsertMapper;
import com.calvatro.db.mybatis.BaseJdbcUpdateMapper;
import com.calvatro.db.mybatis.BaseMapper;

import org.apache.ibatis.annotations.Delete;

public interface ItemMapper extends BaseMapper<ItemPO, Long>, BaseJdbcInsertMapper<Long>, BaseJdbcUpdateMapper {
    /**
     * MyBatis binds #{id} to the single Long argument.
     */
    @Delete("DELETE FROM item WHERE id = #{id}")
    int delete(Long id);
}
