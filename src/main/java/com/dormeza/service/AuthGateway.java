/*
 * Defines the login, session-check and admin device-request operations that callers get from
 * AuthGatewayFactory. Login and session checks take the client's DeviceIdentity. Every method may
 * throw any checked exception raised by the backing store.
 */
package com.dormeza.service;

import com.dormeza.model.DeviceRequestSummary;
import com.dormeza.model.LoginResult;
import com.dormeza.model.UserSession;

import java.util.List;

public interface AuthGateway {
    LoginResult login(String email, String password, DeviceIdentityService.DeviceIdentity deviceIdentity) throws Exception;
    boolean validateSession(UserSession session, DeviceIdentityService.DeviceIdentity deviceIdentity) throws Exception;
    List<DeviceRequestSummary> listPendingDeviceRequests() throws Exception;
    void approveDeviceRequest(long requestId, int adminUserId) throws Exception;
    void rejectDeviceRequest(long requestId, int adminUserId, String reason) throws Exception;
    void resetUserDeviceBinding(int userId, int adminUserId) throws Exception;
}
