/*
 * Binds each non-admin account to one approved device and enforces that binding through login,
 * session checks and admin review of change requests, over a JDBC connection to the users,
 * user_devices, device_change_requests and security_audit_logs tables. Login, approval, rejection
 * and reset each switch off auto-commit, lock the rows they change with SELECT ... FOR UPDATE,
 * write an audit row, then commit or roll back and restore the caller's auto-commit setting. A
 * per-user binding version goes up whenever the approved device changes and is copied into the
 * session, so isSessionStillValid rejects sessions issued before the change. Rows are read into
 * the private UserRow, DeviceRow and DeviceRequestRow holders, which the helpers pass around and
 * update in place.
 */
package com.dormeza.service;

import com.dormeza.model.UserSession;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.time.Clock;
import java.time.LocalDate;
import java.time.ZoneOffset;

import org.mindrot.jbcrypt.BCrypt;

public final class DeviceBindingService {
    /**
     * Expiry dates are compared against the calendar date at UTC+05:30 rather than the JVM default
     * zone, so the day an account expires does not shift with the host's time zone.
     */
    private static final ZoneOffset INDIA_OFFSET = ZoneOffset.ofHoursMinutes(5, 30);

    private DeviceBindingService() {
    }

    /**
     * Checks credentials, approval and expiry, then applies the device rules. Admins get in from
     * any device. Unbound users have the presented device bound automatically. Bound users get in
     * only when the presented identity matches the approved device exactly. Every outcome writes
     * an audit row. Failures are reported as plain Exception messages, and the same message is
     * used for an unknown email and a wrong password.
     */
    public static UserSession authenticate(Connection c, String email, String password,
            DeviceIdentityService.DeviceIdentity identity) throws Exception {
        // The caller's auto-commit mode is saved so the finally block can restore it on every
        // path: a normal return, a throw after commit, or a rollback.
        boolean originalAutoCommit = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            // FOR UPDATE locks the user row until commit or rollback, so concurrent logins for the
            // same email run one after the other.
            UserRow user = loadUserForUpdate(c, email);
            if (user == null) {
                throw new Exception("Invalid email or password.");
            }
            // verifyPassword may rewrite the stored password as a BCrypt hash inside this
            // transaction. If the approval or expiry check below throws, the rollback also
            // discards that rewrite and the stored value stays as it was.
            if (!verifyPassword(c, user, password)) {
                throw new Exception("Invalid email or password.");
            }
            if (!user.approved) {
                throw new Exception("Account pending approval.");
            }
            // Only a date strictly before today fails: an account whose expiry date is today still
            // logs in, and it is rejected from the next day on.
            if (user.expiryDate.isBefore(LocalDate.now(Clock.system(INDIA_OFFSET)))) {
                throw new Exception("Account Expired");
            }

            // The lookup is by public id alone, so the row found may belong to another user; the
            // branches below compare its userId before reusing it.
            DeviceRow currentDevice = findDeviceByPublicId(c, identity.getPublicId());
            // Admins skip the binding check. A device row owned by another user is left untouched,
            // yet the admin login still succeeds, and the session carries the unchanged binding
            // version.
            if (user.admin) {
                if (currentDevice == null) {
                    upsertDevice(c, user.id, null, identity, "APPROVED");
                } else if (currentDevice.userId == user.id) {
                    upsertDevice(c, user.id, currentDevice, identity, "APPROVED");
                }
                writeAuditLog(c, user.id, user.id, "LOGIN_ADMIN", "Admin login allowed from device " + identity.getPublicId() + ".");
                c.commit();
                return toSession(user, identity.getPublicId(), user.deviceBindingVersion);
            }

            // Taken on the first login of a user with no device, or after an admin reset, and
            // binds the presented device. The version is raised by one in both the database and
            // the session, so the two agree when isSessionStillValid compares them. For example,
            // version 4 after a reset becomes 5 in both places.
            if (isUserUnbound(user)) {
                DeviceRow approvedDevice = upsertDevice(c, user.id, currentDevice, identity, "APPROVED");
                updateUserApprovedDevice(c, user.id, approvedDevice.id, user.deviceBindingVersion + 1, "BOUND");
                writeAuditLog(c, user.id, user.id, "DEVICE_AUTO_BOUND",
                        "Approved device set to " + approvedDevice.devicePublicId + " on first successful login.");
                c.commit();
                return toSession(user, identity.getPublicId(), user.deviceBindingVersion + 1);
            }

            // Read by id without a lock; the user row is already locked, and that lock is what
            // guards changes to approved_device_id.
            DeviceRow approvedDevice = loadApprovedDevice(c, user.approvedDeviceId);
            // A missing approved device row, or any mismatch in public id, secret hash,
            // fingerprint hash or status, sends the login into the change-request path. The
            // approved row itself is never made the pending one, so the device it stands for
            // still logs in while the request waits.
            if (approvedDevice == null || !isApprovedDeviceMatch(approvedDevice, identity)) {
                // Long.valueOf(...).equals(...) is false when approvedDeviceId is null, so no null
                // is unboxed. When the presented public id hits the approved row itself, for
                // instance with a different secret, null is passed so a fresh PENDING row is
                // inserted instead of overwriting the approved one.
                boolean isApprovedRow = currentDevice != null && Long.valueOf(currentDevice.id).equals(user.approvedDeviceId);
                DeviceRow pendingDevice = upsertDevice(c, user.id, isApprovedRow ? null : currentDevice, identity, "PENDING");
                // Reuses the newest open request for the user if there is one, so repeated blocked
                // logins keep a single open request pointing at the latest pending device.
                createOrRefreshDeviceChangeRequest(c, user, pendingDevice, approvedDevice);
                writeAuditLog(c, user.id, user.id, "DEVICE_CHANGE_REQUESTED",
                        "Blocked login from unapproved device " + pendingDevice.devicePublicId + ".");
                // Persist the pending request before rejecting the login.
                c.commit();
                // Thrown after the commit, so the catch block's rollback has nothing left to undo
                // and the request, pending device and audit row stay saved.
                throw new Exception("This account is already active on another approved device. A device change request has been created for admin approval.");
            }

            // On a match only last-seen data is refreshed; the status and binding version stay as
            // they are.
            touchDevice(c, approvedDevice.id, identity);
            writeAuditLog(c, user.id, user.id, "LOGIN_APPROVED_DEVICE",
                    "Login allowed from approved device " + approvedDevice.devicePublicId + ".");
            c.commit();
            return toSession(user, identity.getPublicId(), user.deviceBindingVersion);
        } catch (Exception ex) {
            c.rollback();
            throw ex;
        } finally {
            c.setAutoCommit(originalAutoCommit);
        }
    }

    /**
     * Re-checks a session against the database without opening a transaction. Admin sessions are
     * judged only on approval, the admin flag and expiry. Other sessions need the stored binding
     * version, the session's device id, the presented device id and the approved device's public
     * id to agree, with that device still APPROVED. Any exception, such as a null expiry_date,
     * yields false rather than propagating.
     */
    public static boolean isSessionStillValid(Connection c, UserSession session,
            DeviceIdentityService.DeviceIdentity identity) {
        if (session.isAdmin()) {
            String sql = "SELECT approved, expiry_date, is_admin FROM users WHERE id = ?";
            try (PreparedStatement ps = c.prepareStatement(sql)) {
                ps.setInt(1, session.getId());
                try (ResultSet rs = ps.executeQuery()) {
                    if (!rs.next()) {
                        return false;
                    }
                    boolean approved = rs.getBoolean("approved");
                    LocalDate expiryDate = rs.getDate("expiry_date").toLocalDate();
                    boolean isAdmin = rs.getBoolean("is_admin");
                    // Uses the same expiry rule as authenticate, so expiring today is still valid;
                    // a user who has lost the admin flag also fails here.
                    return approved && isAdmin && !expiryDate.isBefore(LocalDate.now(Clock.system(INDIA_OFFSET)));
                }
            } catch (Exception e) {
                return false;
            }
        }
        // The LEFT JOIN keeps the user row when approved_device_id is null or points at a missing
        // device. In that case device_public_id and status read as null, and the equals checks
        // below return false.
        String sql = "SELECT u.device_binding_version, u.approved_device_id, d.device_public_id, d.status " +
                "FROM users u LEFT JOIN user_devices d ON d.id = u.approved_device_id WHERE u.id = ?";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, session.getId());
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return false;
                }
                long bindingVersion = rs.getLong("device_binding_version");
                String devicePublicId = rs.getString("device_public_id");
                String status = rs.getString("status");
                // The version check is what ends older sessions. A session issued at version 4
                // fails once an admin approval or reset has raised the stored version to 5, even
                // on the same device.
                return bindingVersion == session.getDeviceBindingVersion()
                        && session.getDevicePublicId() != null
                        && session.getDevicePublicId().equals(devicePublicId)
                        && identity.getPublicId() != null
                        && identity.getPublicId().equals(devicePublicId)
                        && "APPROVED".equalsIgnoreCase(status);
            }
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Switches the user's approved device to the requested one in one transaction. The old
     * approved device is revoked, the requested one is approved, the binding version is raised,
     * this request is closed as APPROVED and every other open request for the user is cancelled.
     * Throws SQLException, with nothing written, when the request is missing, not pending or
     * already closed, or when the user is gone.
     */
    public static void approveDeviceChangeRequest(Connection c, long requestId, int adminUserId) throws SQLException {
        boolean originalAutoCommit = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            // The request row is locked first and the user row second; rejectDeviceChangeRequest
            // locks only the request.
            DeviceRequestRow request = loadRequestForUpdate(c, requestId);
            // Both status and is_open are checked, so a request already reviewed, or cancelled by
            // a reset, cannot be acted on again.
            if (request == null || !"PENDING".equalsIgnoreCase(request.status) || !request.open) {
                throw new SQLException("Request is no longer pending.");
            }
            UserRow user = loadUserByIdForUpdate(c, request.userId);
            if (user == null) {
                throw new SQLException("User not found.");
            }

            // Skipped when the user currently has no approved device, so there is nothing to
            // revoke.
            if (user.approvedDeviceId != null) {
                updateDeviceStatus(c, user.approvedDeviceId, "REVOKED", adminUserId, null);
            }
            updateDeviceStatus(c, request.requestedDeviceId, "APPROVED", adminUserId, null);
            // The raised version invalidates the user's existing sessions through
            // isSessionStillValid, so the user must log in again from the newly approved device.
            updateUserApprovedDevice(c, user.id, request.requestedDeviceId, user.deviceBindingVersion + 1, "BOUND");
            closeRequest(c, request.id, "APPROVED", false, adminUserId, null);
            // Runs after closeRequest and excludes this request by id, so its row keeps the status
            // APPROVED.
            closeOtherOpenRequests(c, user.id, request.id, adminUserId);
            writeAuditLog(c, user.id, adminUserId, "DEVICE_REQUEST_APPROVED",
                    "Approved request " + request.id + " and switched approved device to id " + request.requestedDeviceId + ".");
            c.commit();
        } catch (SQLException ex) {
            c.rollback();
            throw ex;
        } finally {
            c.setAutoCommit(originalAutoCommit);
        }
    }

    /**
     * Marks the requested device REJECTED with the admin and reason, closes the request as
     * REJECTED with the reason as its notes, and writes an audit row. The user's approved device
     * and binding version are not touched, so existing sessions stay valid. A null reason is
     * stored as SQL NULL and shows up as the text null in the audit message.
     */
    public static void rejectDeviceChangeRequest(Connection c, long requestId, int adminUserId, String reason) throws SQLException {
        boolean originalAutoCommit = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            DeviceRequestRow request = loadRequestForUpdate(c, requestId);
            if (request == null || !"PENDING".equalsIgnoreCase(request.status) || !request.open) {
                throw new SQLException("Request is no longer pending.");
            }
            updateDeviceStatus(c, request.requestedDeviceId, "REJECTED", adminUserId, reason);
            closeRequest(c, request.id, "REJECTED", false, adminUserId, reason);
            writeAuditLog(c, request.userId, adminUserId, "DEVICE_REQUEST_REJECTED",
                    "Rejected request " + request.id + ". Reason: " + reason);
            c.commit();
        } catch (SQLException ex) {
            c.rollback();
            throw ex;
        } finally {
            c.setAutoCommit(originalAutoCommit);
        }
    }

    /**
     * Clears the user's approved device so that the next login binds whatever device is presented,
     * through the unbound branch of authenticate. In one transaction the old device is revoked,
     * the binding version is raised to end existing sessions, reset markers are recorded and all
     * open change requests are cancelled. An unknown user id throws and rolls back.
     */
    public static void resetUserDeviceBinding(Connection c, int userId, int adminUserId) throws SQLException {
        boolean originalAutoCommit = c.getAutoCommit();
        c.setAutoCommit(false);
        try {
            UserRow user = loadUserByIdForUpdate(c, userId);
            if (user == null) {
                throw new SQLException("User not found.");
            }
            if (user.approvedDeviceId != null) {
                updateDeviceStatus(c, user.approvedDeviceId, "REVOKED", adminUserId, "Reset by admin");
            }
            // RESET_REQUIRED together with a null approved_device_id is what isUserUnbound looks
            // for. device_bound_at is left alone here, and the COALESCE in
            // updateUserApprovedDevice keeps it at the first bind time.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE users SET approved_device_id = NULL, device_binding_status = 'RESET_REQUIRED', " +
                            "device_binding_version = ?, device_reset_by = ?, device_reset_at = CURRENT_TIMESTAMP, " +
                            "device_last_changed_at = CURRENT_TIMESTAMP WHERE id = ?")) {
                ps.setLong(1, user.deviceBindingVersion + 1);
                ps.setInt(2, adminUserId);
                ps.setInt(3, userId);
                ps.executeUpdate();
            }
            // Cancels every open request for the user and writes no admin notes, unlike
            // closeOtherOpenRequests, which spares one id.
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE device_change_requests SET status = 'CANCELLED', is_open = FALSE, reviewed_at = CURRENT_TIMESTAMP, " +
                            "reviewed_by_user_id = ? WHERE user_id = ? AND is_open = TRUE")) {
                ps.setInt(1, adminUserId);
                ps.setInt(2, userId);
                ps.executeUpdate();
            }
            writeAuditLog(c, userId, adminUserId, "DEVICE_BINDING_RESET",
                    "Admin reset approved device binding for user " + userId + ".");
            c.commit();
        } catch (SQLException ex) {
            c.rollback();
            throw ex;
        } finally {
            c.setAutoCommit(originalAutoCommit);
        }
    }

    /**
     * Binds the registering device as approved and sets the binding version to 1 regardless of its
     * previous value. It neither changes auto-commit nor commits, so its writes land in whatever
     * transaction the caller has open, and any failure is left for the caller to roll back. A
     * device row owned by another user is not reused; a new row is inserted instead.
     */
    public static void bindDeviceDuringRegistration(Connection c, int userId, DeviceIdentityService.DeviceIdentity identity) throws SQLException {
        DeviceRow existing = findDeviceByPublicId(c, identity.getPublicId());
        DeviceRow approvedDevice = upsertDevice(c, userId, existing, identity, "APPROVED");
        updateUserApprovedDevice(c, userId, approvedDevice.id, 1L, "BOUND");
        writeAuditLog(c, userId, userId, "DEVICE_REGISTER_BOUND",
                "Device " + approvedDevice.devicePublicId + " bound during registration.");
    }

    /**
     * Refreshes last-seen data for the local machine's device row when that row belongs to the
     * session user and is APPROVED, then returns the same session object unchanged. Every
     * exception is swallowed, including a failure to get the local identity, so the call never
     * fails but may do nothing. With auto-commit on, the update commits on its own.
     */
    public static UserSession touchApprovedDeviceSession(Connection c, UserSession session) {
        try {
            DeviceIdentityService.DeviceIdentity identity = DeviceIdentityService.getOrCreateIdentity();
            DeviceRow device = findDeviceByPublicId(c, identity.getPublicId());
            if (device != null && device.userId == session.getId() && "APPROVED".equalsIgnoreCase(device.status)) {
                touchDevice(c, device.id, identity);
            }
        } catch (Exception ignored) {
        }
        return session;
    }

    /**
     * Any one of the three conditions counts as unbound, so a non-null approved_device_id with
     * status UNBOUND or RESET_REQUIRED still takes the auto-bind path. The status comparison
     * ignores case.
     */
    private static boolean isUserUnbound(UserRow user) {
        return user.approvedDeviceId == null
                || "UNBOUND".equalsIgnoreCase(user.deviceBindingStatus)
                || "RESET_REQUIRED".equalsIgnoreCase(user.deviceBindingStatus);
    }

    /**
     * The session carries the device public id and binding version that isSessionStillValid later
     * compares.
     */
    private static UserSession toSession(UserRow user, String devicePublicId, long bindingVersion) {
        return new UserSession(user.id, user.email, user.name, user.expiryDate, user.admin, devicePublicId, bindingVersion);
    }

    /**
     * Accepts either a BCrypt hash or a plain stored value. Values starting with the 2a, 2b or 2y
     * BCrypt prefix are checked with BCrypt.checkpw. Anything else, or a prefixed value that
     * BCrypt rejects as malformed with IllegalArgumentException, is compared with String.equals. A
     * successful plain comparison rewrites the column with a new BCrypt hash and updates the
     * in-memory row. A null stored value throws NullPointerException, and authenticate then rolls
     * back and rethrows.
     */
    private static boolean verifyPassword(Connection c, UserRow user, String password) throws SQLException {
        boolean passOk = false;
        boolean migrateToHash = false;
        String storedPass = user.passwordHash;

        // Check BCrypt
        try {
            if (storedPass.startsWith("$2a$") || storedPass.startsWith("$2b$") || storedPass.startsWith("$2y$")) {
                passOk = BCrypt.checkpw(password, storedPass);
            } else {
                passOk = password.equals(storedPass);
                migrateToHash = passOk;
            }
        } catch (IllegalArgumentException e) {
            passOk = password.equals(storedPass);
            migrateToHash = passOk;
        }

        if (migrateToHash) {
            // gensalt() with no argument uses jBCrypt's default cost factor.
            String newHash = BCrypt.hashpw(password, BCrypt.gensalt());
            try (PreparedStatement updateStmt = c.prepareStatement(
                    "UPDATE users SET password=? WHERE id=?")) {
                updateStmt.setString(1, newHash);
                updateStmt.setInt(2, user.id);
                updateStmt.executeUpdate();
            }
            // Keeps the in-memory row in step with the database for the rest of this login.
            user.passwordHash = newHash;
        }
        return passOk;
    }

    /**
     * Returns null when no row has this email; authenticate turns that into the same message as a
     * wrong password.
     */
    private static UserRow loadUserForUpdate(Connection c, String email) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM users WHERE email=? FOR UPDATE")) {
            ps.setString(1, email);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapUser(rs) : null;
            }
        }
    }

    private static UserRow loadUserByIdForUpdate(Connection c, int userId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM users WHERE id=? FOR UPDATE")) {
            ps.setInt(1, userId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapUser(rs) : null;
            }
        }
    }

    /**
     * Reads the columns used by the login and admin flows. A null expiry_date throws
     * NullPointerException here, while a null approved_device_id becomes null through
     * readNullableLong rather than 0.
     */
    private static UserRow mapUser(ResultSet rs) throws SQLException {
        UserRow user = new UserRow();
        user.id = rs.getInt("id");
        user.email = rs.getString("email");
        user.name = rs.getString("name");
        user.passwordHash = rs.getString("password");
        user.approved = rs.getBoolean("approved");
        user.admin = rs.getBoolean("is_admin");
        user.expiryDate = rs.getDate("expiry_date").toLocalDate();
        user.approvedDeviceId = readNullableLong(rs, "approved_device_id");
        user.deviceBindingStatus = rs.getString("device_binding_status");
        user.deviceBindingVersion = rs.getLong("device_binding_version");
        return user;
    }

    /**
     * Several rows can share a public id, because upsertDevice inserts a new row when the existing
     * one belongs to another user; ORDER BY id DESC LIMIT 1 returns the most recently created one.
     */
    private static DeviceRow findDeviceByPublicId(Connection c, String devicePublicId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM user_devices WHERE device_public_id = ? ORDER BY id DESC LIMIT 1")) {
            ps.setString(1, devicePublicId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapDevice(rs) : null;
            }
        }
    }

    /**
     * Returns null both for a null id and for an id with no row, and authenticate treats both as a
     * mismatch.
     */
    private static DeviceRow loadApprovedDevice(Connection c, Long deviceId) throws SQLException {
        if (deviceId == null) {
            return null;
        }
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM user_devices WHERE id = ?")) {
            ps.setLong(1, deviceId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? mapDevice(rs) : null;
            }
        }
    }

    private static DeviceRow mapDevice(ResultSet rs) throws SQLException {
        DeviceRow row = new DeviceRow();
        row.id = rs.getLong("id");
        row.userId = rs.getInt("user_id");
        row.devicePublicId = rs.getString("device_public_id");
        row.deviceSecretHash = rs.getString("device_secret_hash");
        row.fingerprintHash = rs.getString("hardware_fingerprint_hash");
        row.status = rs.getString("status");
        return row;
    }

    /**
     * Inserts a new device row when none exists or the existing one belongs to another user, whose
     * binding must not move; otherwise overwrites the existing row's secret, fingerprint and
     * status. approved_at is set only for APPROVED, which also clears any earlier revocation or
     * rejection marks. The returned row reflects what was written.
     */
    private static DeviceRow upsertDevice(Connection c, int userId, DeviceRow existing, DeviceIdentityService.DeviceIdentity identity, String status) throws SQLException {
        if (existing == null || existing.userId != userId) {
            try (PreparedStatement ps = c.prepareStatement(
                    "INSERT INTO user_devices (user_id, device_public_id, device_secret_hash, hardware_fingerprint_hash, device_name, os_version, status, first_seen_at, last_seen_at, approved_at) " +
                            "VALUES (?, ?, ?, ?, ?, ?, ?, CURRENT_TIMESTAMP, CURRENT_TIMESTAMP, " + ("APPROVED".equals(status) ? "CURRENT_TIMESTAMP" : "NULL") + ")",
                    Statement.RETURN_GENERATED_KEYS)) {
                ps.setInt(1, userId);
                ps.setString(2, identity.getPublicId());
                ps.setString(3, identity.getSecretHash());
                ps.setString(4, identity.getFingerprintHash());
                ps.setString(5, identity.getDeviceName());
                ps.setString(6, identity.getOsName());
                ps.setString(7, status);
                ps.executeUpdate();
                try (ResultSet keys = ps.getGeneratedKeys()) {
                    if (keys.next()) {
                        DeviceRow row = new DeviceRow();
                        row.id = keys.getLong(1);
                        row.userId = userId;
                        row.devicePublicId = identity.getPublicId();
                        row.deviceSecretHash = identity.getSecretHash();
                        row.fingerprintHash = identity.getFingerprintHash();
                        row.status = status;
                        return row;
                    }
                }
            }
            // Reached only when the driver returns no generated key after the insert.
            throw new SQLException("Unable to create device record.");
        }

        String sql = "UPDATE user_devices SET user_id = ?, device_secret_hash = ?, hardware_fingerprint_hash = ?, device_name = ?, os_version = ?, status = ?, " +
                "last_seen_at = CURRENT_TIMESTAMP, updated_at = CURRENT_TIMESTAMP";
        if ("APPROVED".equals(status)) {
            // Only APPROVED clears these fields; a PENDING update leaves earlier revocation and
            // rejection fields as they were.
            sql += ", approved_at = CURRENT_TIMESTAMP, revoked_at = NULL, rejected_by_user_id = NULL, rejection_reason = NULL";
        }
        sql += " WHERE id = ?";
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            ps.setInt(1, userId);
            ps.setString(2, identity.getSecretHash());
            ps.setString(3, identity.getFingerprintHash());
            ps.setString(4, identity.getDeviceName());
            ps.setString(5, identity.getOsName());
            ps.setString(6, status);
            ps.setLong(7, existing.id);
            ps.executeUpdate();
        }
        // The existing row object is updated in place so callers see the new status without
        // reloading.
        existing.deviceSecretHash = identity.getSecretHash();
        existing.fingerprintHash = identity.getFingerprintHash();
        existing.status = status;
        return existing;
    }

    /**
     * Public id, secret hash, fingerprint hash and status must all match. A null stored value on
     * the device row makes the match fail rather than throw.
     */
    private static boolean isApprovedDeviceMatch(DeviceRow approvedDevice, DeviceIdentityService.DeviceIdentity identity) {
        return approvedDevice.devicePublicId != null && approvedDevice.devicePublicId.equals(identity.getPublicId())
                && approvedDevice.deviceSecretHash != null && approvedDevice.deviceSecretHash.equals(identity.getSecretHash())
                && approvedDevice.fingerprintHash != null && approvedDevice.fingerprintHash.equals(identity.getFingerprintHash())
                && "APPROVED".equalsIgnoreCase(approvedDevice.status);
    }

    /**
     * Checks neither status nor owner, so callers do that first. The fingerprint is overwritten
     * with the presented one, which on the authenticate path already equals the stored value.
     */
    private static void touchDevice(Connection c, long deviceId, DeviceIdentityService.DeviceIdentity identity) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE user_devices SET last_seen_at = CURRENT_TIMESTAMP, hardware_fingerprint_hash = ?, device_name = ?, os_version = ?, updated_at = CURRENT_TIMESTAMP WHERE id = ?")) {
            ps.setString(1, identity.getFingerprintHash());
            ps.setString(2, identity.getDeviceName());
            ps.setString(3, identity.getOsName());
            ps.setLong(4, deviceId);
            ps.executeUpdate();
        }
    }

    /**
     * COALESCE keeps the first bind time across later changes, while device_last_changed_at is
     * stamped on every call. Clearing device_reset_by and device_reset_at marks any earlier reset
     * as resolved.
     */
    private static void updateUserApprovedDevice(Connection c, int userId, long approvedDeviceId, long newVersion, String status) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE users SET approved_device_id = ?, device_binding_status = ?, device_binding_version = ?, " +
                        "device_bound_at = COALESCE(device_bound_at, CURRENT_TIMESTAMP), device_last_changed_at = CURRENT_TIMESTAMP, " +
                        "device_reset_by = NULL, device_reset_at = NULL WHERE id = ?")) {
            ps.setLong(1, approvedDeviceId);
            ps.setString(2, status);
            ps.setLong(3, newVersion);
            ps.setInt(4, userId);
            ps.executeUpdate();
        }
    }

    /**
     * Locks and reuses the newest open request, refreshing its requested device, reason, request
     * time and seven-day expiry, while current_device_id keeps the value it had when the request
     * was created. A new request is inserted only when none is open, with current_device_id null
     * if there is no approved device row.
     */
    private static void createOrRefreshDeviceChangeRequest(Connection c, UserRow user, DeviceRow pendingDevice, DeviceRow approvedDevice) throws SQLException {
        Long openRequestId = null;
        try (PreparedStatement ps = c.prepareStatement(
                "SELECT id FROM device_change_requests WHERE user_id = ? AND is_open = TRUE ORDER BY id DESC LIMIT 1 FOR UPDATE")) {
            ps.setInt(1, user.id);
            try (ResultSet rs = ps.executeQuery()) {
                if (rs.next()) {
                    openRequestId = rs.getLong("id");
                }
            }
        }
        if (openRequestId != null) {
            try (PreparedStatement ps = c.prepareStatement(
                    "UPDATE device_change_requests SET requested_device_id = ?, status = 'PENDING', request_reason = ?, " +
                            "requested_at = CURRENT_TIMESTAMP, expires_at = DATE_ADD(CURRENT_TIMESTAMP, INTERVAL 7 DAY), is_open = TRUE WHERE id = ?")) {
                ps.setLong(1, pendingDevice.id);
                ps.setString(2, buildRequestReason(approvedDevice, pendingDevice));
                ps.setLong(3, openRequestId);
                ps.executeUpdate();
            }
            return;
        }
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO device_change_requests (user_id, current_device_id, requested_device_id, status, is_open, request_reason, requested_at, expires_at, created_app_version) " +
                        "VALUES (?, ?, ?, 'PENDING', TRUE, ?, CURRENT_TIMESTAMP, DATE_ADD(CURRENT_TIMESTAMP, INTERVAL 7 DAY), ?)")) {
            ps.setInt(1, user.id);
            if (approvedDevice == null) {
                ps.setNull(2, Types.BIGINT);
            } else {
                ps.setLong(2, approvedDevice.id);
            }
            ps.setLong(3, pendingDevice.id);
            ps.setString(4, buildRequestReason(approvedDevice, pendingDevice));
            // created_app_version records the Java runtime version from the java.version system
            // property, or unknown if that property is unset.
            ps.setString(5, System.getProperty("java.version", "unknown"));
            ps.executeUpdate();
        }
    }

    /**
     * For example, with approved device A and pending device B the text reads: Requested device B
     * does not match approved device A.
     */
    private static String buildRequestReason(DeviceRow approvedDevice, DeviceRow pendingDevice) {
        if (approvedDevice == null) {
            return "Binding requested for new device " + pendingDevice.devicePublicId;
        }
        return "Requested device " + pendingDevice.devicePublicId + " does not match approved device " + approvedDevice.devicePublicId;
    }

    /**
     * Locks the request row until the admin transaction ends, so two admins acting on the same
     * request are serialized and the second one finds it closed.
     */
    private static DeviceRequestRow loadRequestForUpdate(Connection c, long requestId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement("SELECT * FROM device_change_requests WHERE id = ? FOR UPDATE")) {
            ps.setLong(1, requestId);
            try (ResultSet rs = ps.executeQuery()) {
                if (!rs.next()) {
                    return null;
                }
                DeviceRequestRow row = new DeviceRequestRow();
                row.id = rs.getLong("id");
                row.userId = rs.getInt("user_id");
                row.requestedDeviceId = rs.getLong("requested_device_id");
                row.status = rs.getString("status");
                row.open = rs.getBoolean("is_open");
                return row;
            }
        }
    }

    /**
     * Picks one of three statements by status. REVOKED stamps revoked_at. REJECTED records the
     * admin and the reason. Any other status, as used for APPROVED, records the admin as approver
     * and stamps approved_at. adminUserId is ignored for REVOKED, and reason is used only for
     * REJECTED.
     */
    private static void updateDeviceStatus(Connection c, long deviceId, String status, int adminUserId, String reason) throws SQLException {
        String sql = "UPDATE user_devices SET status = ?, updated_at = CURRENT_TIMESTAMP, approved_by_user_id = ?, approved_at = CURRENT_TIMESTAMP WHERE id = ?";
        if ("REVOKED".equals(status)) {
            sql = "UPDATE user_devices SET status = 'REVOKED', revoked_at = CURRENT_TIMESTAMP, updated_at = CURRENT_TIMESTAMP WHERE id = ?";
        } else if ("REJECTED".equals(status)) {
            sql = "UPDATE user_devices SET status = 'REJECTED', rejected_by_user_id = ?, rejection_reason = ?, updated_at = CURRENT_TIMESTAMP WHERE id = ?";
        }
        try (PreparedStatement ps = c.prepareStatement(sql)) {
            // Placeholder positions differ per statement, so this binding branch repeats the same
            // three-way test as the SQL choice above and must stay in step with it.
            if ("REVOKED".equals(status)) {
                ps.setLong(1, deviceId);
            } else if ("REJECTED".equals(status)) {
                ps.setInt(1, adminUserId);
                ps.setString(2, reason);
                ps.setLong(3, deviceId);
            } else {
                ps.setString(1, status);
                ps.setInt(2, adminUserId);
                ps.setLong(3, deviceId);
            }
            ps.executeUpdate();
        }
    }

    /**
     * Every shown caller passes open as false, so the request is closed. The notes go into
     * admin_notes and may be null.
     */
    private static void closeRequest(Connection c, long requestId, String status, boolean open, int adminUserId, String notes) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE device_change_requests SET status = ?, is_open = ?, reviewed_at = CURRENT_TIMESTAMP, " +
                        "reviewed_by_user_id = ?, admin_notes = ? WHERE id = ?")) {
            ps.setString(1, status);
            ps.setBoolean(2, open);
            ps.setInt(3, adminUserId);
            ps.setString(4, notes);
            ps.setLong(5, requestId);
            ps.executeUpdate();
        }
    }

    /**
     * Cancels the user's remaining open requests, skipping approvedRequestId by id, and tags them
     * with a fixed note.
     */
    private static void closeOtherOpenRequests(Connection c, int userId, long approvedRequestId, int adminUserId) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "UPDATE device_change_requests SET status = 'CANCELLED', is_open = FALSE, reviewed_at = CURRENT_TIMESTAMP, " +
                        "reviewed_by_user_id = ?, admin_notes = 'Superseded by another approval' WHERE user_id = ? AND is_open = TRUE AND id <> ?")) {
            ps.setInt(1, adminUserId);
            ps.setInt(2, userId);
            ps.setLong(3, approvedRequestId);
            ps.executeUpdate();
        }
    }

    /**
     * getLong returns 0 for SQL NULL, so wasNull is checked straight after it to tell a stored 0
     * from a missing value.
     */
    private static Long readNullableLong(ResultSet rs, String column) throws SQLException {
        long value = rs.getLong(column);
        return rs.wasNull() ? null : value;
    }

    /**
     * Boxed ids let a null be written as SQL NULL. Shown callers pass the user as their own actor
     * for login events and the admin as actor for review and reset events.
     */
    private static void writeAuditLog(Connection c, Integer userId, Integer actorUserId, String actionType, String actionDetails) throws SQLException {
        try (PreparedStatement ps = c.prepareStatement(
                "INSERT INTO security_audit_logs (user_id, actor_user_id, action_type, action_details) VALUES (?, ?, ?, ?)")) {
            if (userId == null) {
                ps.setNull(1, Types.INTEGER);
            } else {
                ps.setInt(1, userId);
            }
            if (actorUserId == null) {
                ps.setNull(2, Types.INTEGER);
            } else {
                ps.setInt(2, actorUserId);
            }
            ps.setString(3, actionType);
            ps.setString(4, actionDetails);
            ps.executeUpdate();
        }
    }

    /**
     * Mutable holder for one users row. passwordHash is replaced after a rehash, and
     * approvedDeviceId stays boxed so that a missing binding is null.
     */
    private static final class UserRow {
        int id;
        String email;
        String name;
        String passwordHash;
        boolean approved;
        boolean admin;
        LocalDate expiryDate;
        Long approvedDeviceId;
        String deviceBindingStatus;
        long deviceBindingVersion;
    }

    /**
     * Holder for one user_devices row; upsertDevice updates its secret, fingerprint and status in
     * place after writing.
     */
    private static final class DeviceRow {
        long id;
        int userId;
        String devicePublicId;
        String deviceSecretHash;
        String fingerprintHash;
        String status;
    }

    /**
     * Holder for the fields of a device_change_requests row that approval and rejection check and
     * act on.
     */
    private static final class DeviceRequestRow {
        long id;
        int userId;
        long requestedDeviceId;
        String status;
        boolean open;
    }
}
