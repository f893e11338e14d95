/*
 * Goes through every notification config, counts matching API errors, emails the configured
 * recipients when any are found and stores the notification time. When a config was already
 * notified today, that earlier time is copied onto the config before counting so countError can
 * use it. The returned value sums the error counts of the configs that had errors.
 */
package com.calvatro.project.component.notify.service.impl;

import com.calvatro.project.component.notify.mapper.ApiErrorNotifyMapper;
import com.calvatro.project.component.notify.model.ApiErrorNotifyConfigPO;
import com.calvatro.project.component.notify.model.ApiErrorNotifyRecordPO;
import com.calvatro.project.component.notify.service.ApiErrorNotifyService;
import com.calvatro.project.util.MailSender;
import com.calvatro.util.BeanUtils;
import com.calvatro.util.date.DateUtils;
import com.calvatro.util.string.StringPlaceHolderUtils;

import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Service;
import org.springframework.util.StringUtils;

@Service
public class ApiErrorNotifyServiceImpl implements ApiErrorNotifyService {

    private Logger logger = LoggerFactory.getLogger(getClass());

    @Resource
    private ApiErrorNotifyMapper mapper;
    @Resource
    private MailSender mailSender;
    @Value("${api.error.notify.email.subject}")
    private String apiErrorNotifyEmailSubject;

    @Value("${api.error.notify.email.tmpl}")
    private String apiErrorNotifyEmailTmpl;

    @Override
    public int notifyApiError() {
        int count = 0;
        Date now = new Date();
        List<ApiErrorNotifyConfigPO> list = mapper.listConfig();
        for (ApiErrorNotifyConfigPO po : list) {
            ApiErrorNotifyRecordPO record = mapper.getLastNotifyRecord(po.getId());
            if (record != null && record.getLastNotifyTime() != null) {
                // A record at 09:00 today is after the day's start and is copied; one from 23:00
                // yesterday is not, so the config keeps its own lastNotifyTime.
                if (record.getLastNotifyTime().compareTo(DateUtils.getDayBegin(now)) > 0) {
                    // 本日已通知过时，把上次通知时间带入配置供错误统计使用
                    po.setLastNotifyTime(record.getLastNotifyTime());
                }
            }
            int errorCount = mapper.countError(po);
            if (errorCount > 0) {
                // Only configs with a positive count add to the total, get notified and have their
                // record written.
                count += errorCount;
                doNotify(po, record, errorCount, now);
            }
        }
        return count;
    }

    private void doNotify(ApiErrorNotifyConfigPO po, ApiErrorNotifyRecordPO record, int errorCount, Date notifyTime) {
        // A new HashMap is built so errorCount can be added without changing the map bean2Map
        // returned.
        Map<String, Object> map = new HashMap<>(BeanUtils.bean2Map(po));
        map.put("errorCount", errorCount);
        String email = po.getNotifyEmail();
        if (StringUtils.hasText(email)) {
            doNotifyForEmail(map, email.split("[;,]"));
        }
        // The record time is written even when no email was sent or sending failed, because mail
        // errors are caught and logged in doNotifyForEmail.
        if (record == null) {
            record = new ApiErrorNotifyRecordPO();
            record.setConfigId(po.getId());
            record.setLastNotifyTime(notifyTime);
            mapper.insertLastNotifyRecord(record);
        } else {
            record.setLastNotifyTime(notifyTime);
            mapper.updateLastNotifyRecordTime(record);
        }
    }

    private void doNotifyForEmail(Map<String, Object> map, String[] emails) {
        try {
            String msg = StringPlaceHolderUtils.replace(this.apiErrorNotifyEmailTmpl, map);
            mailSender.sendMail(this.apiErrorNotifyEmailSubject, msg, Arrays.asList(emails));
        } catch (Exception e) {
            logger.error("发送API调用错误通知邮件时发生异常", e);
        }
    }
}
