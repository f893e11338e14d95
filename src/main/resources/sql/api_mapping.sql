-- Tables read by ApiMappingServiceImpl (MySQL; also runs on H2 in MySQL mode).
-- Rows with is_deleted = 1 are ignored.

CREATE TABLE IF NOT EXISTS api_mapping (
  id BIGINT NOT NULL AUTO_INCREMENT,
  from_uri VARCHAR(255) NOT NULL,
  to_uri VARCHAR(255),
  to_method VARCHAR(16),
  is_deleted INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
);

-- type: 0 maps the request, 1 the response; from_type/to_type: json, form, param or parameter
CREATE TABLE IF NOT EXISTS api_param_mapping (
  id BIGINT NOT NULL AUTO_INCREMENT,
  api_mapping_id BIGINT NOT NULL,
  type INT NOT NULL,
  from_type VARCHAR(32) NOT NULL,
  to_type VARCHAR(32) NOT NULL,
  is_deleted INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
);

-- from_path/to_path: names or dotted JSON paths; value types: ApiParamValueType names or aliases
CREATE TABLE IF NOT EXISTS api_param_mapping_item (
  id BIGINT NOT NULL AUTO_INCREMENT,
  api_param_mapping_id BIGINT NOT NULL,
  from_path VARCHAR(255) NOT NULL,
  to_path VARCHAR(255) NOT NULL,
  from_value_type VARCHAR(32) NOT NULL,
  to_value_type VARCHAR(32) NOT NULL,
  sort_value INT NOT NULL DEFAULT 0,
  is_deleted INT NOT NULL DEFAULT 0,
  PRIMARY KEY (id)
);
