package com.calvatro.project.component.api.mapping.model.po;

/**
 * Row of table api_param_mapping_item (see sql/api_mapping.sql); the mapper takes its table name from this class.
 */
public class ApiParamMappingItemPO {
}
