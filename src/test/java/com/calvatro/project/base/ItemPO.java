/*
 * Serves as the item table entity and, through the empty nested subclass Item, as the type the
 * service returns and accepts; the tests tell the two apart by getClass(). note is marked
 * @Transient, so it maps to no column.
 */
package com.calvatro.project.base;

import com.calvatro.db.annotation.Transient;
import com.calvatro.db.mybatis.base.IBaseId;

import java.util.Date;
import java.util.List;

/** Table item; Item is its result and edit type. */
public class ItemPO implements IBaseId<Long>, IEntity {
    private Long id;
    private String name;
    private Integer qty;
    private Date createTime;
    @Transient
    private String note;
    private List<String> tags;

    public Long getId() { return id; }
    public void setId(Long id) { this.id = id; }
    public String getName() { return name; }
    public void setName(String name) { this.name = name; }
    public Integer getQty() { return qty; }
    public void setQty(Integer qty) { this.qty = qty; }
    public Date getCreateTime() { return createTime; }
    public void setCreateTime(Date createTime) { this.createTime = createTime; }
    public String getNote() { return note; }
    public void setNote(String note) { this.note = note; }
    public List<String> getTags() { return tags; }
    public void setTags(List<String> tags) { this.tags = tags; }

    /**
     * Item adds no fields, so it maps every column that ItemPO does; the ApiModel annotation names
     * the model Item.
     */
    @io.swagger.annotations.ApiModel("Item")
    public static class Item extends ItemPO {
    }
}
