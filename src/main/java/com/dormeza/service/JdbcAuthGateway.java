/*
 * Implements AuthGateway over JDBC. Each method opens its own connection from DBConnection and
 * closes it with try-with-resources, so no connection is shared between calls. Login, session
 * checks and the approve, reject and reset actions hand that connection to DeviceBindingService.
 * Only the pending-request listing runs its own SQL and maps the rows into DeviceRequestSummary
 * objects.
 */
package com.dormeza.service;

import com.dormeza.model.DeviceRequestSummary;
import com.dormeza.model.LoginResult;
import com.dormeza.model.UserSession;
import com.dormeza.util.DBConnection;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

public class JdbcAuthGateway implements AuthGateway {
    @Override
    public LoginResult login(String email, String password, DeviceIdentityService.DeviceIdentity deviceIdentity) throws Exception {
        // A null connection becomes an exception here. Failures from authenticate propagate as
        // exceptions too, so any LoginResult this method returns is a success.
        try (Connection connection = DBConnection.connect()) {
            if (connection == null) {
                throw new IllegalStateException("Could not connect to database.");
            }
            UserSession session = DeviceBindingService.authenticate(connection, email, password, deviceIdentity);
            return new LoginResult(true, "Login successful.", session);
        }
    }

    @Override
    public boolean validateSession(UserSession session, DeviceIdentityService.DeviceIdentity deviceIdentity) throws Exception {
        // Unlike login, an unreachable database makes the session count as invalid instead of
        // throwing.
        try (Connection connection = DBConnection.connect()) {
            if (connection == null) {
                return false;
            }
            return DeviceBindingService.isSessionStillValid(connection, session, deviceIdentity);
        }
    }

    @Override
    public List<DeviceRequestSummary> listPendingDeviceRequests() throws Exception {
        List<DeviceRequestSummary> requests = new ArrayList<>();
        // Lists open PENDING requests, oldest first. The LEFT JOIN keeps requests that have no
        // current device, leaving their approved id null. The inner joins drop any request whose
        // user or requested device row is missing.
        String sql = "SELECT dcr.id, u.name, u.email, dcr.request_reason, dcr.requested_at, "
                + "approved.device_public_id AS approved_device_public_id, "
                + "requested.device_public_id AS requested_device_public_id "
                + "FROM device_change_requests dcr "
                + "JOIN users u ON u.id = dcr.user_id "
                + "LEFT JOIN user_devices approved ON approved.id = dcr.current_device_id "
                + "JOIN user_devices requested ON requested.id = dcr.requested_device_id "
                + "WHERE dcr.status = 'PENDING' AND dcr.is_open = TRUE "
                + "ORDER BY dcr.requested_at ASC";

        try (Connection connection = DBConnection.connect();
             Statement statement = connection.createStatement();
             ResultSet rs = statement.executeQuery(sql)) {
            while (rs.next()) {
                // Device ids and the reason fall back to fixed labels when null or blank.
                // requested_at is rendered with Timestamp.toString.
                requests.add(new DeviceRequestSummary(
                        rs.getLong("id"),
                        rs.getString("name") + " (" + rs.getString("email") + ")",
                        valueOrFallback(rs.getString("approved_device_public_id"), "Not bound"),
                        valueOrFallback(rs.getString("requested_device_public_id"), "Unknown"),
                        valueOrFallback(rs.getString("request_reason"), "Device mismatch"),
                        rs.getTimestamp("requested_at").toString()
                ));
            }
        }

        return requests;
    }

    @Override
    public void approveDeviceRequest(long requestId, int adminUserId) throws Exception {
        // Approve, reject and reset pass the connection straight on, and each closes it afterwards
        // whatever the outcome.
        try (Connection connection = DBConnection.connect()) {
            DeviceBindingService.approveDeviceChangeRequest(connection, requestId, adminUserId);
        }
    }

    @Override
    public void rejectDeviceRequest(long requestId, int adminUserId, String reason) throws Exception {
        try (Connection connection = DBConnection.connect()) {
            DeviceBindingService.rejectDeviceChangeRequest(connection, requestId, adminUserId, reason);
        }
    }

    @Override
    public void resetUserDeviceBinding(int userId, int adminUserId) throws Exception {
        try (Connection connection = DBConnection.connect()) {
            DeviceBindingService.resetUserDeviceBinding(connection, userId, adminUserId);
        }
    }

    /**
     * Treats null and blank alike, so "  " also gives the fallback.
     */
    private String valueOrFallback(String value, String fallback) {
        return value == null || value.isBlank() ? fallback : value;
    }
}
