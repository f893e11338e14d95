/*
 * Plain persisted record holding an id, a configId and a lastNotifyTime, each nullable and freely
 * settable, with no logic of its own.
 */
package com.calvatro.project.component.notify.model;

import java.util.Date;

/**
 * When the config with configId last sent a notification.
 */
public class ApiErrorNotifyRecordPO {
    private Long id;
    private Long configId;
    private Date lastNotifyTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Long getConfigId() {
        return configId;
    }

    public void setConfigId(Long configId) {
        this.configId = configId;
    }

    public Date getLastNotifyTime() {
        // The stored Date is returned as the same instance, so changing it changes the record.
        return lastNotifyTime;
    }

    public void setLastNotifyTime(Date lastNotifyTime) {
        this.lastNotifyTime = lastNotifyTime;
    }
}
