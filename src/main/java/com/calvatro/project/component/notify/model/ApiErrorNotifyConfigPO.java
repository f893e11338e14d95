/*
 * Holds one API error notification config as plain properties with getters and setters.
 * ApiErrorNotifyServiceImpl passes the whole object to ApiErrorNotifyMapper.countError, so that
 * query reads these properties, and it also converts the object with BeanUtils.bean2Map into the
 * map that fills the email template. lastNotifyTime is set by the service from the config's
 * notification record before counting.
 */
package com.calvatro.project.component.notify.model;

import com.calvatro.db.annotation.Transient;

import java.util.Date;

public class ApiErrorNotifyConfigPO {
    /**
     * Used as configId both to look up this config's last notification record and to create a new
     * one.
     */
    private Long id;
    private String tableName;
    private String requestUrlColumn;
    private String requestResultColumn;
    private String createTimeColumn;
    private String recordDateColumn;
    private String requestUrlSuffix;
    private String targetFieldBeforeStr;
    private String targetFieldAfterStr;
    private String targetValue;
    private String targetValueOperator;
    private String extraFilterExpression;
    private String notifySms;
    /**
     * Recipient list: the service sends mail only when it has non-whitespace text and splits it on
     * ';' or ',', so "a;b,c" gives three recipients.
     */
    private String notifyEmail;
    private Integer isDeleted;

    @Transient
    private Date lastNotifyTime;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getTableName() {
        return tableName;
    }

    public void setTableName(String tableName) {
        this.tableName = tableName;
    }

    public String getRequestUrlColumn() {
        return requestUrlColumn;
    }

    public void setRequestUrlColumn(String requestUrlColumn) {
        this.requestUrlColumn = requestUrlColumn;
    }

    public String getRequestResultColumn() {
        return requestResultColumn;
    }

    public void setRequestResultColumn(String requestResultColumn) {
        this.requestResultColumn = requestResultColumn;
    }

    public String getCreateTimeColumn() {
        return createTimeColumn;
    }

    public void setCreateTimeColumn(String createTimeColumn) {
        this.createTimeColumn = createTimeColumn;
    }

    public String getRecordDateColumn() {
        return recordDateColumn;
    }

    public void setRecordDateColumn(String recordDateColumn) {
        this.recordDateColumn = recordDateColumn;
    }

    public String getRequestUrlSuffix() {
        return requestUrlSuffix;
    }

    public void setRequestUrlSuffix(String requestUrlSuffix) {
        this.requestUrlSuffix = requestUrlSuffix;
    }

    public String getTargetFieldBeforeStr() {
        return targetFieldBeforeStr;
    }

    public void setTargetFieldBeforeStr(String targetFieldBeforeStr) {
        this.targetFieldBeforeStr = targetFieldBeforeStr;
    }

    public String getTargetFieldAfterStr() {
        return targetFieldAfterStr;
    }

    public void setTargetFieldAfterStr(String targetFieldAfterStr) {
        this.targetFieldAfterStr = targetFieldAfterStr;
    }

    public String getTargetValue() {
        return targetValue;
    }

    public void setTargetValue(String targetValue) {
        this.targetValue = targetValue;
    }

    public String getTargetValueOperator() {
        return targetValueOperator;
    }

    public void setTargetValueOperator(String targetValueOperator) {
        this.targetValueOperator = targetValueOperator;
    }

    public String getExtraFilterExpression() {
        return extraFilterExpression;
    }

    public void setExtraFilterExpression(String extraFilterExpression) {
        this.extraFilterExpression = extraFilterExpression;
    }

    public String getNotifySms() {
        return notifySms;
    }

    public void setNotifySms(String notifySms) {
        this.notifySms = notifySms;
    }

    public String getNotifyEmail() {
        return notifyEmail;
    }

    public void setNotifyEmail(String notifyEmail) {
        this.notifyEmail = notifyEmail;
    }

    public Integer getIsDeleted() {
        return isDeleted;
    }

    public void setIsDeleted(Integer isDeleted) {
        this.isDeleted = isDeleted;
    }

    public Date getLastNotifyTime() {
        return lastNotifyTime;
    }

    /**
     * Called by the service before countError, so the count query sees the earlier notification
     * time of the same day.
     */
    public void setLastNotifyTime(Date lastNotifyTime) {
        this.lastNotifyTime = lastNotifyTime;
    }
}
