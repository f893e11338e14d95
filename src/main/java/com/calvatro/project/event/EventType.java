/*
 * Kinds of entity change (add, update, delete) carried by EntityEvent.
 */
package com.calvatro.project.event;

public enum EventType {
    /**
     * 新增
     */
    ADD,

    /**
     * 更新
     */
    UPDATE,

    /**
     * 删除
     */
    DELETE
}
