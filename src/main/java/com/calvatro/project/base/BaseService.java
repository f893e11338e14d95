/*
 * Generic service base that turns caller objects of the edit type U into entities E, writes them
 * through the mapper and runs overridable hooks around each write. Every add, update and delete
 * flow follows one order: a before-hook converts or prepares, a do-method builds a mapper param
 * (passed through filterDefault) and runs it, an after-hook runs, then the dictionary cache is
 * evicted and entity events are published. The constructor resolves idClass and updateClass by
 * reflection, and batch flows later use them to build typed id arrays and to copy generated ids
 * back onto U. Exceptions caught in each flow are rethrown through ExceptionUtils.wrap2Runtime.
 */
package com.calvatro.project.base;

import com.google.common.collect.Lists;
import com.calvatro.db.mybatis.BaseJdbcInsertMapper;
import com.calvatro.db.mybatis.BaseJdbcUpdateMapper;
import com.calvatro.db.mybatis.BaseMapper;
import com.calvatro.db.mybatis.BatchInsertParam;
import com.calvatro.db.mybatis.BatchUpdateParam;
import com.calvatro.db.mybatis.InsertParam;
import com.calvatro.db.mybatis.QueryParam;
import com.calvatro.db.mybatis.UpdateFieldParam;
import com.calvatro.db.mybatis.UpdateParam;
import com.calvatro.db.mybatis.WhereParam;
import com.calvatro.db.mybatis.base.IBaseId;
import com.calvatro.db.query.IPage;
import com.calvatro.project.component.dict.DictManager;
import com.calvatro.project.component.dict.IDict;
import com.calvatro.project.event.EntityEvent;
import com.calvatro.project.event.EventType;
import com.calvatro.project.util.ValidUtils;
import com.calvatro.util.exception.ExceptionUtils;
import com.calvatro.util.reflect.ReflectUtils;
import com.calvatro.util.spring.SpringApplicationContext;
import com.calvatro.util.value.ValueUtils;

import java.io.Serializable;
import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.springframework.beans.BeanUtils;
import org.springframework.util.Assert;

/**
 * 实现IBaseService接口的Service层基类
 *
 * @param <ID>
 * @param <E>
 * @param <U>
 * @param <L>
 * @param <PQ>
 * @param <Q>
 * @param <Mapper>
 */
public abstract class BaseService<ID extends Serializable, E extends IBaseId<ID> & IEntity, U, L extends IEntity, PQ extends IPage, Q, Mapper extends BaseMapper<E, ID>>
        extends AbstractService<ID, E, L, PQ, Q, Mapper>
        implements IBaseService<ID, E, U, L, PQ, Q> {
    /**
     * Passed to filterDefault by the update flows, and QUERY_MODE_DELETE by
     * deletesWithTx(WhereParam), so the default filter can tell which kind of write a param
     * belongs to.
     */
    public static final int QUERY_MODE_UPDATE = 8;
    public static final int QUERY_MODE_DELETE = 16;

    /**
     * 是否启用发布事件
     */
    private boolean enablePublishEvent;

    /**
     * Used to create the typed ID[] returned by batchAddWithTx and to convert raw id values in
     * deletesWithTx(WhereParam).
     */
    protected Class<ID> idClass;
    /**
     * Checked in batchAddWithTx: generated ids are copied onto U elements only when this type
     * implements IBaseId, since otherwise the cast would fail.
     */
    protected Class<? extends U> updateClass;

    /**
     * Calls overridable methods from the constructor, so overrides of getIdField,
     * getUpdateClassGenericTypeIndex, getIdClassGenericTypeIndex and isEnablePublishEvent run
     * before the subclass's own fields are initialized and must not read them.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public BaseService() {
        //初始化以下类型
        this.initUpdateClass();
        try {
            // The id type is taken from the entity's declared field named by getIdField, so it
            // follows the entity even when the ID type argument is generic.
            Field idField = ReflectUtils.getDeclaredField(entityClass, this.getIdField(), true);
            idClass = (Class<ID>) idField.getType();
        } catch (NoSuchFieldException e) {
            // Fallback when the entity has no such field: the type argument at
            // getIdClassGenericTypeIndex, by default position 0, i.e. ID.
            idClass = ReflectUtils.getSuperClassGenericType(getClass(), getIdClassGenericTypeIndex());
        }
        //初始化以上类型后
        //再次判断 isEnablePublishEvent
        enablePublishEvent = this.isEnablePublishEvent();
    }

    @SuppressWarnings("unchecked")
    protected void initUpdateClass() {
        // Resolves against the type arguments the concrete subclass gives its superclass; position
        // 2 is U in the default parameter order.
        this.updateClass = ReflectUtils.getSuperClassGenericType(this.getClass(), getUpdateClassGenericTypeIndex());
    }

    /**
     * 获取ID的类型
     * 默认使用第1个类型，如果不同，请覆盖此方法，返回指定的位置
     *
     * @return
     */
    protected int getIdClassGenericTypeIndex() {
        // Positions count from zero over this class's type parameters: 0 ID, 1 E, 2 U, 3 L.
        return 0;
    }

    /**
     * 获取实体E类型
     * 默认使用第2个类型，如果不同，请覆盖此方法，返回指定的位置
     *
     * @return
     */
    @Override
    protected int getEntityClassGenericTypeIndex() {
        return 1;
    }

    /**
     * 获取编辑类型U的类型
     * 默认使用第3个类型，如果不同，请覆盖此方法，返回指定的位置
     *
     * @return
     */
    protected int getUpdateClassGenericTypeIndex() {
        return 2;
    }

    /**
     * 获取详情类型L的类型
     * 默认使用第4个类型，如果不同，请覆盖此方法，返回指定的位置
     *
     * @return
     */
    @Override
    protected int getResultClassGenericTypeIndex() {
        return 3;
    }

    /**
     * 是否同时发布增改删事件
     *
     * @return true 启用，false 不启用
     */
    protected boolean isEnablePublishEvent() {
        // Read only once, in the constructor; changing what this returns after construction has no
        // effect.
        return true;
    }

    @Override
    public ID addWithTx(U u) {
        try {
            E po = this.beforeAdd(u);
            this.doAdd(po);
            // Copies the entity's id back onto the caller's object when beforeAdd produced a
            // different object and U can hold an id, so the caller sees the new id either way.
            if (u != po && u instanceof IBaseId) {
                ((IBaseId<ID>) u).setId(po.getId());
            }
            this.afterAdd(po, u);
            this.publishEvent(po, EventType.ADD);
            this.tryEvictCache();
            return po.getId();
        } catch (Exception e) {
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    @Override
    public int updateWithTx(U u) {
        try {
            E po = this.beforeUpdate(u);
            int affectedRows = this.doUpdate(po, u, null);
            this.afterUpdate(po, u);
            if (affectedRows > 0) {
                this.tryEvictCache();
                this.publishEvent(po, EventType.UPDATE);
            }
            return affectedRows;
        } catch (Exception e) {
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    @Override
    public int updateWithTx(U u, UpdateParamBuilder builder) {
        try {
            E po = this.beforeUpdate(u);
            int affectedRows = this.doUpdate(po, u, builder);
            this.afterUpdate(po, u);
            if (affectedRows > 0) {
                this.tryEvictCache();
                this.publishEvent(po, EventType.UPDATE);
            }
            return affectedRows;
        } catch (Exception e) {
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    @Override
    public int updateFieldsByIdWithTx(U entity, String updateField, String... moreFields) {
        // Same as updateFieldsWithTx with the match condition on the id field.
        return this.updateFieldsWithTx(entity, this.getIdField(), updateField, moreFields);
    }

    @Override
    public int updateFieldsWithTx(U entity, String eqField, String updateField, String... moreFields) {
        // Only the first field is required; moreFields may be null or empty.
        this.notNull(updateField);
        try {
            E po = this.beforeUpdate(entity);
            // Puts updateField first, then moreFields: for "name" with ["age","sex"] the result is
            // ["name","age","sex"]; with null moreFields it is just ["name"].
            String[] updateFields = new String[1];
            if (moreFields != null) {
                updateFields = new String[moreFields.length + 1];
                System.arraycopy(moreFields, 0, updateFields, 1, moreFields.length);
            }
            updateFields[0] = updateField;
            // The callback makes the update match rows whose eqField equals the entity's value for
            // that field.
            int affectedRows = this.doUpdateFields(po, entity, updateFields, param -> param.eqField(eqField));
            this.afterUpdate(po, entity);
            if (affectedRows > 0) {
                this.tryEvictCache();
                this.publishEvent(po, EventType.UPDATE);
            }
            return affectedRows;
        } catch (Exception e) {
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    @Override
    public int updateFieldsWithTx(U entity, Consumer<UpdateParam> paramCallback, String... updateFields) {
        try {
            E po = this.beforeUpdate(entity);
            int affectedRows = this.doUpdateFields(po, entity, updateFields, paramCallback);
            this.afterUpdate(po, entity);
            if (affectedRows > 0) {
                this.tryEvictCache();
                this.publishEvent(po, EventType.UPDATE);
            }
            return affectedRows;
        } catch (Exception e) {
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public ID[] batchAddWithTx(List<? extends U> list) {
        try {
            List<E> addList = this.beforeBatchAdd(list);
            // Chunks of 500 elements: 1203 entities give chunks of 500, 500 and 203.
            List<List<E>> listList = Lists.partition(addList, 500);
            // Sized to the whole list and created with idClass, so the returned array is a real
            // ID[] at runtime; slots stay null for chunks whose insert returns no ids.
            ID[] ids = (ID[]) Array.newInstance(idClass, addList.size());
            int start = 0;
            for (List<E> subList : listList) {
                BatchInsertParam param = new BatchInsertParam(subList);
                ID[] batchIds = this.doBatchAdd(param, subList, list);
                // doBatchAdd returns null on the non-JDBC path; then nothing is copied and start
                // does not advance.
                if (batchIds != null) {
                    System.arraycopy(batchIds, 0, ids, start, batchIds.length);
                    start += batchIds.length;
                }
            }
            // ids is never null here; the check only skips assignment when the list was empty.
            if (ids != null && ids.length > 0) {
                //给add的po赋值id
                for (int i = 0; i < addList.size(); i++) {
                    E e = addList.get(i);
                    //只给id没设置的元素赋值
                    if (e.getId() == null) {
                        e.setId(ids[i]);
                    }
                }
                //如果能给u赋值id
                if (list != addList && list.size() == addList.size() && IBaseId.class.isAssignableFrom(this.updateClass)) {
                    for (int i = 0; i < list.size(); i++) {
                        IBaseId<ID> uu = (IBaseId<ID>) list.get(i);
                        if (uu.getId() == null) {
                            uu.setId(ids[i]);
                        }
                    }
                }
            }
            this.afterBatchAdd(addList, list);
            this.tryEvictCache();
            // Events are published one per entity, only after every chunk has been inserted and
            // the cache evicted.
            if (enablePublishEvent) {
                for (E entity : addList) {
                    this.publishEvent(entity, EventType.ADD);
                }
            }
            return ids;
        } catch (Exception e) {
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    @Override
    public void batchUpdateWithTx(List<? extends U> list) {
        // A null builder makes each chunk use the default id-matched BatchUpdateParam.
        this.batchUpdateWithTx(list, null);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void batchUpdateWithTx(List<? extends U> list, BatchUpdateParamBuilder builder) {
        try {
            // Each chunk of 500 runs its own before-hook, update, after-hook, cache eviction and
            // events, so hooks see at most 500 elements at a time, unlike batchAddWithTx.
            for (List<? extends U> subList : Lists.partition(list, 500)) {
                List<E> updateList = this.beforeBatchUpdate(subList);
                this.doBatchUpdate(updateList, builder);
                this.afterBatchUpdate(updateList, subList);
                this.tryEvictCache();
                if (enablePublishEvent) {
                    for (E entity : updateList) {
                        this.publishEvent(entity, EventType.UPDATE);
                    }
                }
            }
        } catch (Exception e) {
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    @Override
    public void batchUpdateFieldsByIdWithTx(List<? extends U> list, String updateField, String... moreFields) {
        // Same as batchUpdateFieldsWithTx with the match condition on the id field.
        this.batchUpdateFieldsWithTx(list, this.getIdField(), updateField, moreFields);
    }

    @Override
    public void batchUpdateFieldsWithTx(List<? extends U> list, String eqField, String updateField, String... moreFields) {
        // Builds the field array as in updateFieldsWithTx: updateField first, then moreFields.
        String[] updateFields = new String[1];
        if (moreFields != null) {
            updateFields = new String[moreFields.length + 1];
            System.arraycopy(moreFields, 0, updateFields, 1, moreFields.length);
        }
        updateFields[0] = updateField;
        this.batchUpdateFieldsWithTx(list, param -> param.eqField(eqField), updateFields);
    }

    @Override
    public void batchUpdateFieldsWithTx(List<? extends U> list, Consumer<BatchUpdateParam> paramCallback, String... updateFields) {
        try {
            List<E> updateList = this.beforeBatchUpdate(list);
            this.doBatchUpdateFields(updateList, updateFields, paramCallback);
            this.afterBatchUpdate(updateList, list);
            this.tryEvictCache();
            if (enablePublishEvent) {
                for (E entity : updateList) {
                    this.publishEvent(entity, EventType.UPDATE);
                }
            }
        } catch (Exception e) {
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void deleteWithTx(ID id) {
        notNull(id);
        try {
            // Needs an accessible no-arg constructor on the entity class; a failure here is
            // wrapped and rethrown.
            E po = entityClass.newInstance();
            po.setId(id);
            this.beforeDelete(po);
            this.doDelete(id, po);
            this.afterDelete(po);
            this.tryEvictCache();
            this.publishEvent(po, EventType.DELETE);
        } catch (Exception e) {
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void deletesWithTx(ID[] ids) {
        this.validateDeleteParams(ids);
        try {
            List<E> list = Lists.newArrayListWithExpectedSize(ids.length);
            for (ID id : ids) {
                E po = entityClass.newInstance();
                po.setId(id);
                list.add(po);
            }
            List<List<E>> listList = Lists.partition(list, 500);
            int index = 0;
            for (List<E> subList : listList) {
                this.beforeDeletes(subList);
                this.doDeletes(subList);
                // Passes the ids matching this chunk: for 1200 ids the slices are 0–500, 500–1000
                // and 1000–1200.
                this.afterDeletes(subList, Arrays.copyOfRange(ids, index, index + subList.size()));
                this.tryEvictCache();
                index += subList.size();
            }
            // DELETE events go out only after every chunk has been deleted.
            if (enablePublishEvent) {
                for (E po : list) {
                    this.publishEvent(po, EventType.DELETE);
                }
            }
        } catch (Exception e) {
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    /**
     * 更新字段
     *
     * @param param 参数
     */
    @SuppressWarnings("unchecked")
    @Override
    public int updateFieldsByParamWithTx(UpdateFieldParam param) {
        // Applied before the id lookup so the lookup and the update run with the same filtered
        // conditions.
        this.filterDefault(param, QUERY_MODE_UPDATE);
        //更新前取匹配的id，更新可能改变条件中的字段
        Object[] ids = this.getMapper().listForMap(new QueryParam(this.getIdField()).fromFilterParam(param)).stream().map(t -> t.get(this.getIdField())).toArray();
        int affectedRows = this.getMapper().updateField(param);
        if (affectedRows > 0) {
            this.tryEvictCache();
            //按id取更新的数据，用于发布事件
            List<E> list = this.getMapper().list(new QueryParam().select(this.getIdField()).selects(param.getFields().toArray(new String[0])).in(this.getIdField(), ids));
            try {
                for (E po : list) {
                    if (enablePublishEvent) {
                        this.publishEvent(po, EventType.UPDATE);
                    }
                    // afterUpdate gets a null U here, so overrides must accept a null second
                    // argument.
                    this.afterUpdate(po, null);
                }
            } catch (Exception e) {
                throw ExceptionUtils.wrap2Runtime(e);
            }
        }
        return affectedRows;
    }

    @SuppressWarnings("unchecked")
    @Override
    public void deletesWithTx(WhereParam where) {
        // Selects only the id column for the rows the where condition matches.
        QueryParam q = new QueryParam(this.getIdField()).fromFilterParam(where);
        this.filterDefault(q, QUERY_MODE_DELETE);
        List<Map<String, Object>> idMaps = this.getMapper().listForMap(q);
        // No match means nothing is deleted and validateDeleteParams, which would reject an empty
        // array, is never reached.
        if (!idMaps.isEmpty()) {
            Object[] ids = idMaps.stream().map(t -> t.get(this.getIdField())).toArray();
            // Converts raw column values to idClass and delegates, so chunking, hooks and events
            // apply as for an explicit id array.
            this.deletesWithTx(ValueUtils.convertArray(ids, idClass));
        }
    }

    /**
     * 获取id字段的名称
     *
     * @return
     */
    protected String getIdField() {
        // Also read by the constructor to find the id field, so an override must return a
        // constant.
        return "id";
    }

    /**
     * 更新时，是否跳过null字段，默认为true
     *
     * @return
     */
    protected boolean getSkipNullFieldsOnUpdate() {
        // Used by updateWithTx through doUpdate when no builder is given.
        return true;
    }

    /**
     * 更新字段时，是否跳过null字段，默认为false
     *
     * @return
     */
    protected boolean getSkipNullFieldsOnUpdateField() {
        return false;
    }

    /**
     * 批量更新实体时，是否跳过null字段，默认为false
     *
     * @return
     */
    protected boolean getSkipNullFieldsOnBatchUpdate() {
        // The batch JDBC paths are taken only when nulls are not skipped, so returning true here
        // routes batch updates to the mapper's batchUpdate instead.
        return false;
    }

    /**
     * 批量更新字段时，是否跳过null字段，默认为false
     *
     * @return
     */
    protected boolean getSkipNullFieldsOnBatchUpdateField() {
        return false;
    }

    /**
     * 是否通过jdbc来批量插入数据，如果实体包含oracle的blob字段，设置为false，通过常规插入.默认为true
     *
     * @return
     */
    protected boolean byJdbcOnBatchAdd() {
        // Both this and a mapper implementing BaseJdbcInsertMapper are needed for the JDBC path,
        // which is the only one that returns generated ids.
        return true;
    }

    /**
     * 是否通过jdbc来批量更新数据，如果实体包含oracle的blob字段，设置为false，通过常规更新.默认为true
     *
     * @return
     */
    protected boolean byJdbcOnBatchUpdate() {
        return true;
    }

    /**
     * 是否通过jdbc来批量更新数据，如果实体包含oracle的blob字段，设置为false，通过常规更新.默认为true
     *
     * @return
     */
    protected boolean byJdbcOnBatchUpdateField() {
        return true;
    }

    /**
     * 当前Service如果是字典，则清空该类型字典的缓存
     */
    protected void tryEvictCache() {
        // Runs after each successful write flow so a dictionary service drops its cached entries
        // by dictionary type.
        if (this instanceof IDict) {
            //当前类是字典的，清除缓存
            IDict<?, ?> dict = (IDict<?, ?>) this;
            DictManager.evictCache(dict.getDictType());
        }
    }

    /**
     * 发布普通实体事件
     *
     * @param po
     * @param type
     */
    protected void publishEvent(E po, EventType type) {
        // Checked again here so direct calls from subclasses also respect the flag read in the
        // constructor.
        if (this.enablePublishEvent) {
            SpringApplicationContext.publishEvent(new EntityEvent(po, type));
        }
    }

    protected void doAdd(E po) {
        // Any generated id is expected on po after this call, since addWithTx reads po.getId()
        // next.
        InsertParam param = new InsertParam(po);
        this.getMapper().add(param);
    }

    /**
     * 批量更新
     *
     * @param updateList
     * @param builder
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void doBatchUpdate(List<E> updateList, BatchUpdateParamBuilder builder) {
        // A builder receives the whole list and filterDefault is still applied to its result;
        // otherwise rows match on the id field.
        BatchUpdateParam param = builder != null ? builder.build(updateList) : new BatchUpdateParam(updateList, this.getSkipNullFieldsOnBatchUpdate()).eqField(this.getIdField());
        this.filterDefault(param, QUERY_MODE_UPDATE);
        // JDBC batch update is used only when nulls are not skipped, the switch allows it and the
        // mapper implements BaseJdbcUpdateMapper; any other case goes to the generic batchUpdate.
        if (!param.isSkipNullFields() && this.byJdbcOnBatchUpdate() && this.getMapper() instanceof BaseJdbcUpdateMapper) {
            ((BaseJdbcUpdateMapper) this.getMapper()).batchUpdateByJdbc(param);
        } else {
            this.getMapper().batchUpdate(param);
        }
    }

    /**
     * 批量更新字段
     *
     * @param updateList
     * @param updateFields
     * @param paramCallback
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected void doBatchUpdateFields(List<E> updateList, String[] updateFields, Consumer<BatchUpdateParam> paramCallback) {
        // The field list is set first so the callback can add match conditions, and filterDefault
        // then runs last on the finished param.
        BatchUpdateParam param = new BatchUpdateParam(updateList, this.getSkipNullFieldsOnBatchUpdateField()).withUpdateFields(updateFields);
        // Must not be null: it is called without a check.
        paramCallback.accept(param);
        this.filterDefault(param, QUERY_MODE_UPDATE);
        if (!param.isSkipNullFields() && this.byJdbcOnBatchUpdateField() && this.getMapper() instanceof BaseJdbcUpdateMapper) {
            ((BaseJdbcUpdateMapper) this.getMapper()).batchUpdateByJdbc(param);
        } else {
            this.getMapper().batchUpdate(param);
        }
    }

    /**
     * 更新实体
     *
     * @param po
     * @param u
     * @param builder
     * @return
     */
    protected int doUpdate(E po, U u, UpdateParamBuilder builder) {
        // A builder gets only po, not u; the default matches on the id field.
        UpdateParam param = builder != null ? builder.build(po) : this.createUpdateParam(po, u, this.getSkipNullFieldsOnUpdate()).eqField(this.getIdField());
        this.filterDefault(param, QUERY_MODE_UPDATE);
        return this.getMapper().update(param);
    }

    /**
     * 更新字段
     *
     * @param po
     * @param u
     * @param updateFields
     * @param paramCallback
     * @return
     */
    protected int doUpdateFields(E po, U u, String[] updateFields, Consumer<UpdateParam> paramCallback) {
        // Goes through createUpdateParam so subclass overrides apply, then the callback adds
        // conditions before filterDefault.
        UpdateParam param = this.createUpdateParam(po, u, this.getSkipNullFieldsOnUpdateField());
        param.withUpdateFields(updateFields);
        paramCallback.accept(param);
        this.filterDefault(param, QUERY_MODE_UPDATE);
        return this.getMapper().update(param);
    }

    /**
     * 按po类型删除实体
     *
     * @param id
     * @param po
     */
    protected abstract void doDelete(ID id, E po);

    /**
     * 按po类型批量删除实体
     *
     * @param poList
     */
    protected abstract void doDeletes(List<E> poList);

    /**
     * 创建更新参数
     *
     * @param po
     * @param entity
     * @param skipNullFields
     * @return
     */
    protected UpdateParam createUpdateParam(E po, U entity, boolean skipNullFields) {
        // The default ignores the U object; overrides can use it to shape the param.
        return new UpdateParam(po, skipNullFields);
    }

    /**
     * 新增前，执行该方法
     * 常用于数据校验，数据转换等预处理，不常用于数据的清洗
     *
     * @param u 实体U
     */
    protected E beforeAdd(U u) throws Exception {
        // Returns u itself when it is already of the entity class, which addWithTx checks by
        // identity.
        return this.toEntity(u);
    }

    /**
     * 新增后，执行该方法
     *
     * @param po 实体E
     * @param u  实体U
     */
    protected void afterAdd(E po, U u) throws Exception {
    }

    /**
     * 批量新增前，执行该方法
     * 常用于数据校验，数据转换等预处理，不常用于数据的清洗
     *
     * @param list 实体U
     */
    protected List<E> beforeBatchAdd(List<? extends U> list) throws Exception {
        // Returns the original list when U and E are the same type, which batchAddWithTx detects
        // by identity.
        return this.getPOList(list);
    }

    /**
     * 批量添加时，实际执行的添加方法
     *
     * @param param
     * @param addList
     * @param ulist
     * @return
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected ID[] doBatchAdd(BatchInsertParam param, List<? extends E> addList, List<? extends U> ulist) {
        // Only the JDBC path returns generated ids, in chunk order.
        if (this.byJdbcOnBatchAdd() && this.getMapper() instanceof BaseJdbcInsertMapper) {
            return (ID[]) ((BaseJdbcInsertMapper) this.getMapper()).batchAddByJdbc(param);
        } else {
            this.getMapper().batchAdd(param);
        }
        // A null result tells batchAddWithTx that no ids are known for this chunk.
        return null;
    }

    /**
     * 批量添加后，执行该方法
     *
     * @param elist
     * @param ulist
     * @throws Exception
     */
    protected void afterBatchAdd(List<? extends E> elist, List<? extends U> ulist) throws Exception {
    }

    /**
     * 批量更新前，执行该方法
     * 常用于数据校验，数据转换等预处理，不常用于数据的清洗
     *
     * @param list 实体U
     */
    protected List<E> beforeBatchUpdate(List<? extends U> list) throws Exception {
        // Called per chunk of at most 500 by batchUpdateWithTx, but with the whole list by
        // batchUpdateFieldsWithTx.
        return this.getPOList(list);
    }

    /**
     * 批量更新后，执行该方法
     *
     * @param elist
     * @param ulist
     */
    protected void afterBatchUpdate(List<? extends E> elist, List<? extends U> ulist) throws Exception {
    }

    /**
     * 更新前，执行该方法
     * 常用于数据校验，数据转换等预处理，不常用于数据的清洗
     *
     * @param u 实体U
     */
    protected E beforeUpdate(U u) throws Exception {
        // The same conversion as beforeAdd, used by every single-entity update flow.
        return this.toEntity(u);
    }

    /**
     * 更新后，执行该方法
     *
     * @param po 实体E
     * @param u  实体U
     */
    protected void afterUpdate(E po, U u) throws Exception {
    }

    /**
     * 删除实体前，会执行该方法
     *
     * @param po 实体E对象
     */
    protected void beforeDelete(E po) throws Exception {
    }

    /**
     * 删除实体后，会执行该方法
     *
     * @param po 实体E对象
     */
    protected void afterDelete(E po) throws Exception {
    }

    /**
     * 批量删除实体前，会执行该方法
     *
     * @param poList 实体E对象
     */
    protected void beforeDeletes(List<E> poList) throws Exception {
    }

    /**
     * 批量删除实体后，会执行该方法
     *
     * @param poList 实体E对象
     * @param ids    删除的id
     */
    protected void afterDeletes(List<E> poList, ID[] ids) throws Exception {
    }

    /**
     * 将对象转为E类型
     * <p>子类可覆盖该方法，以转换对象中需要自动处理的数据</p>
     *
     * @param u 待转换的对象
     * @return
     */
    @SuppressWarnings("unchecked")
    @Override
    public <T> E toEntity(T u) {
        try {
            // Exact class match only: the object is returned as is, and callers rely on that
            // identity; a subclass of the entity falls through to conversion, and a null u fails
            // here and is rethrown wrapped.
            if (entityClass.equals(u.getClass())) {
                return (E) u;
            }
            if (u instanceof IEntity) {
                // An IEntity converts itself; only non-entity objects go through bean property
                // copying.
                return ((IEntity) u).convertTo(entityClass);
            } else {
                E e = entityClass.newInstance();
                // Copies properties by matching name onto a new entity; properties absent from u
                // keep the entity's defaults.
                BeanUtils.copyProperties(u, e);
                return e;
            }
        } catch (Exception e) {
            throw ExceptionUtils.wrap2Runtime(e);
        }
    }

    @SuppressWarnings("unchecked")
    private List<E> getPOList(List<? extends U> list) {
        // An empty input list yields a new empty list, not the input.
        List<E> l = Lists.newArrayList();
        if (list.size() > 0) {
            for (U u : list) {
                E e = this.toEntity(u);
                //转换结果与原对象相同，说明U与E是同一类型，直接使用原list
                if (e == u) {
                    //强制转换一下，U跟E本质是同一类型
                    return (List<E>) list;
                }
                l.add(e);
            }
        }
        return l;
    }

    /**
     * Subclasses can override to add checks; the default only rejects a null or empty array
     * through notEmpty.
     */
    protected void validateDeleteParams(Object[] ids) {
        this.notEmpty(ids);
    }

    /**
     * These helpers forward unchanged to the matching ValidUtils check, so what happens on failure
     * is decided there.
     */
    protected void notNull(Object obj) {
        ValidUtils.notNull(obj);
    }

    protected void notEmpty(Object[] obj) {
        ValidUtils.notEmpty(obj);
    }

    protected void notEmpty(Collection<?> obj) {
        ValidUtils.notEmpty(obj);
    }

    protected void entityNotNull(Object entity, Class<?> entityClass) {
        ValidUtils.entityNotNull(entity, entityClass);
    }

    /**
     * 校验实体对象的指定字段均不为null
     *
     * @param obj    实体对象
     * @param fields 字段名称列表
     * @see #notNull
     */
    protected void fieldNotNull(Object obj, String... fields) {
        // Spring's Assert.notEmpty throws IllegalArgumentException with this message when fields
        // is null or has no elements.
        Assert.notEmpty(fields, "Parameter fields is required");
        // Fields are checked in order and the first failing one stops the loop.
        for (int i = 0; i < fields.length; i++) {
            ValidUtils.fieldNotNull(obj, fields[i]);
        }
    }

    /**
     * 校验实体对象的指定字段不为null
     *
     * @param obj   实体对象
     * @param field 字段名称
     * @see #notNull
     */
    protected void fieldNotNull(Object obj, String field) {
        ValidUtils.fieldNotNull(obj, field);
    }

    protected void fieldNotNull(Class<?> objClass, String field, Object value) {
        ValidUtils.fieldNotNull(objClass, field, value);
    }

    protected void fieldNotEmpty(Object obj, String field) {
        ValidUtils.fieldNotEmpty(obj, field);
    }

    protected void fieldNotEmpty(Class<?> objClass, String field, Object[] values) {
        ValidUtils.fieldNotEmpty(objClass, field, values);
    }

    protected void fieldNotZero(Object obj, String field) {
        ValidUtils.fieldNotZero(obj, field);
    }

    protected void fieldNotZero(Class<?> objClass, String field, Number value) {
        ValidUtils.fieldNotZero(objClass, field, value);
    }
}
