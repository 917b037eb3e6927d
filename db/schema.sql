-- MariaDB schema for CSP SUPPORT TOOLS: the tables and columns that the controllers and services
-- read and write. No foreign keys, so an administrator can delete a user who has devices or reports.

CREATE TABLE IF NOT EXISTS users (
    id INT AUTO_INCREMENT PRIMARY KEY,
    name VARCHAR(255),
    email VARCHAR(255) NOT NULL UNIQUE,
    phone VARCHAR(50),
    kocode VARCHAR(100),
    password VARCHAR(255) NOT NULL,
    expiry_date DATE NOT NULL,
    approved BOOLEAN NOT NULL DEFAULT FALSE,
    is_admin BOOLEAN NOT NULL DEFAULT FALSE,
    approved_device_id BIGINT NULL,
    device_binding_status VARCHAR(32) NOT NULL DEFAULT 'UNBOUND',
    device_binding_version BIGINT NOT NULL DEFAULT 0,
    device_bound_at TIMESTAMP NULL,
    device_last_changed_at TIMESTAMP NULL,
    device_reset_by INT NULL,
    device_reset_at TIMESTAMP NULL
);

CREATE TABLE IF NOT EXISTS configuration (
    id INT PRIMARY KEY,
    software_name VARCHAR(255),
    developer_name VARCHAR(255),
    server_status VARCHAR(50),
    latest_version VARCHAR(50),
    maintenance_mode BOOLEAN NOT NULL DEFAULT FALSE
);

INSERT IGNORE INTO configuration (id, software_name, developer_name, server_status, latest_version, maintenance_mode)
VALUES (1, 'CSP Support Tools', 'Dormeza', 'Running', '0.0.1', FALSE);

CREATE TABLE IF NOT EXISTS complaints (
    id INT AUTO_INCREMENT PRIMARY KEY,
    user_id INT NOT NULL,
    name VARCHAR(255),
    email VARCHAR(255),
    title VARCHAR(255) NOT NULL,
    description TEXT NOT NULL,
    status VARCHAR(32) NOT NULL DEFAULT 'Pending',
    created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);

CREATE TABLE IF NOT EXISTS user_devices (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id INT NOT NULL,
    device_public_id VARCHAR(64) NOT NULL,
    device_secret_hash VARCHAR(128),
    hardware_fingerprint_hash VARCHAR(128),
    device_name VARCHAR(255),
    os_version VARCHAR(255),
    status VARCHAR(32) NOT NULL,
    first_seen_at TIMESTAMP NULL,
    last_seen_at TIMESTAMP NULL,
    approved_at TIMESTAMP NULL,
    approved_by_user_id INT NULL,
    revoked_at TIMESTAMP NULL,
    rejected_by_user_id INT NULL,
    rejection_reason VARCHAR(255),
    updated_at TIMESTAMP NULL,
    INDEX idx_user_devices_public_id (device_public_id)
);

CREATE TABLE IF NOT EXISTS device_change_requests (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id INT NOT NULL,
    current_device_id BIGINT NULL,
    requested_device_id BIGINT NOT NULL,
    status VARCHAR(32) NOT NULL,
    is_open BOOLEAN NOT NULL DEFAULT TRUE,
    request_reason VARCHAR(255),
    requested_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP,
    expires_at TIMESTAMP NULL,
    created_app_version VARCHAR(50),
    reviewed_at TIMESTAMP NULL,
    reviewed_by_user_id INT NULL,
    admin_notes VARCHAR(255)
);

CREATE TABLE IF NOT EXISTS security_audit_logs (
    id BIGINT AUTO_INCREMENT PRIMARY KEY,
    user_id INT NULL,
    actor_user_id INT NULL,
    action_type VARCHAR(64) NOT NULL,
    action_details TEXT,
    created_at TIMESTAMP NOT NULL DEFAULT CURRENT_TIMESTAMP
);
