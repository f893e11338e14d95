/*
 * MyBatis mapper for API error notifications: loads the configs, counts errors for one config, and
 * reads or writes each config's last notification record.
 */
package com.calvatro.project.component.notify.mapper;

import com.calvatro.project.component.notify.model.ApiErrorNotifyConfigPO;
import com.calvatro.project.component.notify.model.ApiErrorNotifyRecordPO;

import java.util.List;

import org.apache.ibatis.annotations.Param;

public interface ApiErrorNotifyMapper {

    List<ApiErrorNotifyConfigPO> listConfig();

    /**
     * 获取编号为configId配置的通知最后通知时间
     * @param configId
     * @return
     */
    ApiErrorNotifyRecordPO getLastNotifyRecord(@Param("configId") Long configId);

    /**
     * 根据配置获取API调用异常数量
     * @param po
     * @return
     */
    int countError(ApiErrorNotifyConfigPO po);

    /**
     * Used by the service when getLastNotifyRecord returned null; otherwise
     * updateLastNotifyRecordTime is called.
     */
    void insertLastNotifyRecord(ApiErrorNotifyRecordPO po);

    void updateLastNotifyRecordTime(ApiErrorNotifyRecordPO po);
}
