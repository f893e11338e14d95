/*
 * A test service over ItemMapper that deletes rows one id at a time through the mapper and records
 * the size of each batch insert before handing it to BaseService. The JDBC-choice hooks that
 * BaseService asks all answer with the one jdbc flag. It also serves as a dictionary of type ITEM,
 * whose cache type is TestCacheType.DICT.
 */
package com.calvatro.project.base;

import com.calvatro.project.base.ItemPO.Item;
import com.calvatro.project.component.cache.ICacheType;
import com.calvatro.project.component.cache.TestCacheType;
import com.calvatro.project.component.dict.DictKey;
import com.calvatro.project.component.dict.IDict;
import com.calvatro.project.component.dict.IDictType;
import com.calvatro.project.query.PageQueryArgs;
import com.calvatro.project.query.QueryArgs;

import java.util.List;
import java.util.Map;

import org.springframework.beans.factory.annotation.Autowired;

/** A dictionary service over ItemMapper; jdbc switches the JDBC batch paths. */
public class ItemService extends BaseService<Long, ItemPO, Item, Item, PageQueryArgs, QueryArgs, ItemMapper>
        implements IDict<DictKey, Object> {
    @Autowired
    ItemMapper mapper;
    /**
     * Returned by all three byJdbcOn hooks, so setting it switches batch add, batch update and
     * field update together.
     */
    boolean jdbc = true;
    /**
     * One entry per doBatchAdd call, in call order, holding the size of the list added in that
     * call.
     */
    final List<Integer> chunks = new java.util.ArrayList<>();

    protected ItemMapper getMapper() { return mapper; }
    protected void doDelete(Long id, ItemPO po) { mapper.delete(id); }
    /**
     * Issues one mapper delete per row, so a list of n rows costs n statements.
     */
    protected void doDeletes(List<ItemPO> list) { list.forEach(e -> mapper.delete(e.getId())); }
    protected Long[] doBatchAdd(com.calvatro.db.mybatis.BatchInsertParam param, List<? extends ItemPO> add, List<? extends Item> u) {
        // Recorded before delegating, so the size is kept even if the insert in super fails.
        chunks.add(add.size());
        return super.doBatchAdd(param, add, u);
    }
    protected boolean byJdbcOnBatchAdd() { return jdbc; }
    protected boolean byJdbcOnBatchUpdate() { return jdbc; }
    protected boolean byJdbcOnBatchUpdateField() { return jdbc; }
    public Map<DictKey, Object> getDictMap() { return null; }
    public IDictType getDictType() { return Dict.ITEM; }

    enum Dict implements IDictType {
        ITEM;
        public ICacheType getCacheType() { return TestCacheType.DICT; }
    }
}
