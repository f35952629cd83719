CREATE TABLE IF NOT EXISTS jyh_platform_admin (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  phone VARCHAR(32) NOT NULL UNIQUE,
  password_hash VARCHAR(255) NOT NULL,
  must_change_password INT,
  status VARCHAR(16),
  last_login_at DATETIME,
  password_changed_at DATETIME,
  created_at DATETIME,
  updated_at DATETIME
);

CREATE TABLE IF NOT EXISTS jyh_platform_op_log (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  operator VARCHAR(64),
  action VARCHAR(64),
  detail VARCHAR(1000),
  client_ip VARCHAR(64),
  created_at DATETIME
);

CREATE TABLE IF NOT EXISTS jyh_platform_instance (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  instance_no VARCHAR(64) NOT NULL UNIQUE,
  tenant_id BIGINT,
  industry_code VARCHAR(64),
  instance_name VARCHAR(255),
  license_key VARCHAR(64),
  status VARCHAR(32),
  locked INT,
  lock_reason VARCHAR(255),
  machine_code VARCHAR(255),
  domain_name VARCHAR(255),
  server_ip VARCHAR(64),
  wechat_app_id VARCHAR(64),
  app_version VARCHAR(64),
  board_version VARCHAR(64),
  refresh_seq BIGINT,
  pubkey_version INT,
  last_heartbeat_at DATETIME,
  offline_since DATETIME,
  heartbeat_fail_count INT,
  created_at DATETIME,
  updated_at DATETIME
);

CREATE TABLE IF NOT EXISTS jyh_platform_binding (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  instance_id BIGINT NOT NULL,
  tenant_id BIGINT,
  industry_code VARCHAR(64),
  bind_type VARCHAR(32) NOT NULL,
  bind_value VARCHAR(255) NOT NULL,
  created_at DATETIME,
  KEY idx_binding_value (bind_type, bind_value),
  KEY idx_binding_instance (instance_id)
);

CREATE TABLE IF NOT EXISTS jyh_platform_heartbeat_log (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  instance_no VARCHAR(64),
  tenant_id BIGINT,
  result VARCHAR(16),
  members_count INT,
  orders_today INT,
  db_size_mb INT,
  created_at DATETIME,
  KEY idx_heartbeat_instance (instance_no),
  KEY idx_heartbeat_created (created_at)
);

CREATE TABLE IF NOT EXISTS jyh_platform_notice (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  title VARCHAR(255),
  content TEXT,
  level VARCHAR(16),
  target_type VARCHAR(32),
  status VARCHAR(16),
  publish_at DATETIME
);

CREATE TABLE IF NOT EXISTS jyh_board_version (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  industry_code VARCHAR(64),
  version_no VARCHAR(64),
  status VARCHAR(16),
  digest VARCHAR(255),
  signature TEXT,
  file_list_json TEXT,
  forced_upgrade INT,
  upgrade_deadline DATETIME,
  force_reason VARCHAR(500),
  approver VARCHAR(64),
  runtime_version VARCHAR(64),
  runtime_channel VARCHAR(32),
  created_at DATETIME
);

CREATE TABLE IF NOT EXISTS jyh_license_card (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  card_no VARCHAR(64) NOT NULL UNIQUE,
  tenant_id BIGINT,
  industry_code VARCHAR(64),
  tier VARCHAR(32),
  days INT,
  status VARCHAR(16),
  blacklist_reason VARCHAR(255),
  used_at DATETIME,
  created_at DATETIME
);

CREATE TABLE IF NOT EXISTS jyh_tenant (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  tenant_code VARCHAR(64) NOT NULL UNIQUE,
  name VARCHAR(255),
  contact_phone VARCHAR(32),
  login_reset_at DATETIME,
  created_at DATETIME,
  updated_at DATETIME
);

CREATE TABLE IF NOT EXISTS jyh_tenant_subscription (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  tenant_id BIGINT NOT NULL UNIQUE,
  expire_at DATETIME
);

CREATE TABLE IF NOT EXISTS jyh_tenant_industry (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  tenant_id BIGINT NOT NULL,
  industry_code VARCHAR(64) NOT NULL,
  expire_at DATETIME,
  UNIQUE KEY uk_tenant_industry (tenant_id, industry_code)
);

CREATE TABLE IF NOT EXISTS jyh_feature_registry (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  industry_code VARCHAR(64) NOT NULL,
  feature_code VARCHAR(64) NOT NULL,
  name VARCHAR(255),
  UNIQUE KEY uk_feature_registry (industry_code, feature_code)
);

CREATE TABLE IF NOT EXISTS jyh_feature_grant (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  tenant_id BIGINT NOT NULL,
  industry_code VARCHAR(64) NOT NULL,
  feature_code VARCHAR(64) NOT NULL,
  status VARCHAR(8),
  UNIQUE KEY uk_feature_grant (tenant_id, industry_code, feature_code)
);

CREATE TABLE IF NOT EXISTS jyh_feature_grant_log (
  id BIGINT AUTO_INCREMENT PRIMARY KEY,
  tenant_id BIGINT,
  industry_code VARCHAR(64),
  feature_code VARCHAR(64),
  status VARCHAR(8),
  operator VARCHAR(64),
  reason VARCHAR(500),
  created_at DATETIME
);
