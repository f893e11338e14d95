-- Tables of ApiErrorNotifyMapper (MySQL; H2 in MySQL mode also loads it).

-- One rule: which API-log table and columns to scan for errors, how to match them, whom to notify.
CREATE TABLE api_error_notify_config (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    table_name VARCHAR(64) NOT NULL COMMENT 'API-log table',
    request_url_column VARCHAR(64) NOT NULL COMMENT 'its request URL column',
    request_result_column VARCHAR(64) NOT NULL COMMENT 'its result column',
    create_time_column VARCHAR(64) NOT NULL COMMENT 'its create time column',
    record_date_column VARCHAR(64) COMMENT 'optional date column, must be today',
    request_url_suffix VARCHAR(255) NOT NULL COMMENT 'the request URL ends with it',
    target_field_before_str VARCHAR(255) NOT NULL COMMENT 'the target value follows it in the result',
    target_field_after_str VARCHAR(255) NOT NULL COMMENT 'and ends before it',
    target_value VARCHAR(255) NOT NULL COMMENT 'compared with the target value',
    target_value_operator VARCHAR(8) NOT NULL COMMENT '=, !=, <>, >, >=, < or <=',
    extra_filter_expression VARCHAR(1000) COMMENT 'optional SQL condition on the API-log table',
    notify_sms VARCHAR(255),
    notify_email VARCHAR(1000) COMMENT 'addresses separated by ; or ,',
    is_deleted TINYINT NOT NULL DEFAULT 0
);

-- When each config last notified.
CREATE TABLE api_error_notify_record (
    id BIGINT NOT NULL AUTO_INCREMENT PRIMARY KEY,
    config_id BIGINT NOT NULL UNIQUE,
    last_notify_time DATETIME(3) NOT NULL
);
