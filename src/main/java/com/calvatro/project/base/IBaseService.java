/*
 * Declares the transactional write side of a service on top of IService: add, update, batch update
 * and delete, taking input objects of type U and ids of type ID. Update variants differ in how the
 * write is narrowed: by explicit field names, by an eqField, by a builder, or by a callback that
 * edits the UpdateParam or BatchUpdateParam.
 */
package com.calvatro.project.base;

import com.calvatro.db.mybatis.BatchUpdateParam;
import com.calvatro.db.mybatis.UpdateFieldParam;
import com.calvatro.db.mybatis.UpdateParam;
import com.calvatro.db.mybatis.WhereParam;
import com.calvatro.db.mybatis.base.IBaseId;
import com.calvatro.db.query.IPage;

import java.io.Serializable;
import java.util.List;
import java.util.function.Consumer;

public interface IBaseService<ID extends Serializable, E extends IBaseId<ID>, U, L, PQ extends IPage, Q> extends IService<ID, E, L, PQ, Q> {

    public ID addWithTx(U u);

    /**
     * Returns one ID per added element, as an array.
     */
    public ID[] batchAddWithTx(List<? extends U> list);

    public int updateWithTx(U u);

    public int updateWithTx(U u, UpdateParamBuilder builder);

    public int updateFieldsByIdWithTx(U t, String updateField, String... moreFields);

    public int updateFieldsWithTx(U t, String eqField, String updateField, String... moreFields);

    public int updateFieldsWithTx(U t, Consumer<UpdateParam> paramCallback, String... updateFields);

    public void batchUpdateWithTx(List<? extends U> list);

    /**
     * The builder's build method turns its stored options into the BatchUpdateParam for this list.
     */
    public void batchUpdateWithTx(List<? extends U> list, BatchUpdateParamBuilder builder);

    public void batchUpdateFieldsByIdWithTx(List<? extends U> list, String updateField, String... moreFields);

    public void batchUpdateFieldsWithTx(List<? extends U> list, String eqField, String updateField, String... moreFields);
    public void batchUpdateFieldsWithTx(List<? extends U> list, Consumer<BatchUpdateParam> paramCallback, String... updateFields);

    public void deleteWithTx(ID id);

    public void deletesWithTx(ID[] ids);

    public int updateFieldsByParamWithTx(UpdateFieldParam param);

    public void deletesWithTx(WhereParam where);

    /**
     * Generic in T, so any input type can be converted to entity type E, not only U.
     */
    public <T> E toEntity(T u);
}
