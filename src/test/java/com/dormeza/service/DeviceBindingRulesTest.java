/*
 * Tests the device-binding rules behind login by calling the gateway from AuthGatewayFactory and
 * then reading the resulting rows straight from the database through TestDatabase. Each test
 * starts from an empty database and adds its own users. It logs them in on one of two device
 * identities, sometimes acts as an administrator on device change requests, and then checks the
 * stored binding status, version, request state and whether sessions still validate. One
 * non-administrator is held to a single approved device, while administrators are not.
 */
package com.dormeza.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormeza.TestDatabase;
import com.dormeza.model.DeviceRequestSummary;
import com.dormeza.model.UserSession;

import java.time.LocalDate;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The rules that login rests on, through JdbcAuthGateway and DeviceBindingService on MariaDB.
 */
class DeviceBindingRulesTest {
    private final AuthGateway gateway = AuthGatewayFactory.getGateway();
    /**
     * Set again before every test, after the reset, so each test binds to the identity this
     * machine reports.
     */
    private DeviceIdentityService.DeviceIdentity thisDevice;
    /**
     * A fixed second identity whose public id is "other-device"; every test uses it as the device
     * the account is not bound to.
     */
    private final DeviceIdentityService.DeviceIdentity otherDevice =
            new DeviceIdentityService.DeviceIdentity("other-device", "other-secret", "other-fingerprint", "other-pc", "Windows 11");

    @BeforeEach
    void emptyDatabase() throws Exception {
        // Removes users, requests and audit rows left by earlier tests, so ids, counts and
        // single-row queries below see only this test's data.
        TestDatabase.reset();
        thisDevice = DeviceIdentityService.getOrCreateIdentity();
    }

    @Test
    void firstLoginBindsTheDeviceAndTheSessionHolds() throws Exception {
        // The short form of addUser is used with the password secret in every login; false marks a
        // non-administrator.
        int id = TestDatabase.addUser("first@example.com", false);

        UserSession session = gateway.login("first@example.com", "secret", thisDevice).getSession();

        assertEquals("BOUND", TestDatabase.value("SELECT device_binding_status FROM users WHERE id = ?", id));
        // The first binding sets version 1, and the session is expected to carry the same number.
        assertEquals("1", TestDatabase.value("SELECT device_binding_version FROM users WHERE id = ?", id));
        assertEquals(1L, session.getDeviceBindingVersion());
        assertEquals("DEVICE_AUTO_BOUND", TestDatabase.value("SELECT action_type FROM security_audit_logs WHERE user_id = ?", id));
        assertTrue(gateway.validateSession(session, thisDevice));
        // The same session fails on another device, so validation checks the device as well as the
        // session.
        assertFalse(gateway.validateSession(session, otherDevice));
    }

    @Test
    void secondDeviceIsRequestedThenApprovalSwitchesTheDevice() throws Exception {
        int id = TestDatabase.addUser("moved@example.com", false);
        int admin = TestDatabase.addUser("admin@example.com", true);
        UserSession oldSession = gateway.login("moved@example.com", "secret", thisDevice).getSession();

        // A login from an unbound device is refused with this exact text, and the refusal also
        // opens a request for an administrator.
        Exception refused = assertThrows(Exception.class, () -> gateway.login("moved@example.com", "secret", otherDevice));
        assertEquals("This account is already active on another approved device. A device change request has been created for admin approval.",
                refused.getMessage());
        // A second try refreshes the open request instead of adding one.
        assertThrows(Exception.class, () -> gateway.login("moved@example.com", "secret", otherDevice));
        // Exactly one pending request is expected even after two refused attempts, which proves
        // the open request was reused.
        List<DeviceRequestSummary> pending = gateway.listPendingDeviceRequests();
        assertEquals(1, pending.size());
        assertEquals("moved (moved@example.com)", pending.get(0).getUserDisplay());
        // The summary pairs the currently approved device, this machine's public id, with the
        // requested one.
        assertEquals(thisDevice.getPublicId(), pending.get(0).getApprovedDevice());
        assertEquals("other-device", pending.get(0).getRequestedDevice());

        gateway.approveDeviceRequest(pending.get(0).getId(), admin);

        // Approval bumps the binding to version 2, so the old session bound at version 1 no longer
        // validates even on its own device.
        assertFalse(gateway.validateSession(oldSession, thisDevice));
        assertTrue(gateway.listPendingDeviceRequests().isEmpty());
        UserSession moved = gateway.login("moved@example.com", "secret", otherDevice).getSession();
        assertTrue(gateway.validateSession(moved, otherDevice));
        // After the switch, the formerly approved device is refused like any other unbound device.
        assertThrows(Exception.class, () -> gateway.login("moved@example.com", "secret", thisDevice));
        // The request was closed by the approval, so a second approval is refused.
        assertThrows(Exception.class, () -> gateway.approveDeviceRequest(pending.get(0).getId(), admin));
        assertEquals("2", TestDatabase.value("SELECT device_binding_version FROM users WHERE id = ?", id));
    }

    @Test
    void rejectionClosesTheRequestAndKeepsTheBinding() throws Exception {
        TestDatabase.addUser("kept@example.com", false);
        int admin = TestDatabase.addUser("admin@example.com", true);
        UserSession session = gateway.login("kept@example.com", "secret", thisDevice).getSession();
        assertThrows(Exception.class, () -> gateway.login("kept@example.com", "secret", otherDevice));
        // This is the only pending request, because the database was reset and one refused login
        // created it.
        long requestId = gateway.listPendingDeviceRequests().get(0).getId();

        gateway.rejectDeviceRequest(requestId, admin, "Not this one");

        assertTrue(gateway.listPendingDeviceRequests().isEmpty());
        assertEquals("REJECTED", TestDatabase.value("SELECT status FROM device_change_requests WHERE id = ?", requestId));
        // Rejection marks the row REJECTED and also clears is_open, which is what drops it from
        // the pending list.
        assertEquals("0", TestDatabase.value("SELECT is_open FROM device_change_requests WHERE id = ?", requestId));
        // The existing binding and its session are unchanged by a rejection.
        assertTrue(gateway.validateSession(session, thisDevice));
    }

    @Test
    void resetMakesTheNextLoginBindTheDeviceInUse() throws Exception {
        int id = TestDatabase.addUser("reset@example.com", false);
        int admin = TestDatabase.addUser("admin@example.com", true);
        UserSession session = gateway.login("reset@example.com", "secret", thisDevice).getSession();
        assertThrows(Exception.class, () -> gateway.login("reset@example.com", "secret", otherDevice));

        gateway.resetUserDeviceBinding(id, admin);

        // A reset does not pick a device. It leaves the status RESET_REQUIRED so that the next
        // successful login binds whatever device it uses.
        assertEquals("RESET_REQUIRED", TestDatabase.value("SELECT device_binding_status FROM users WHERE id = ?", id));
        // The open request made by the refused login is cancelled rather than left pending.
        assertEquals("CANCELLED", TestDatabase.value("SELECT status FROM device_change_requests WHERE user_id = ?", id));
        // Sessions made under the old binding stop validating right away.
        assertFalse(gateway.validateSession(session, thisDevice));
        UserSession rebound = gateway.login("reset@example.com", "secret", otherDevice).getSession();
        assertTrue(gateway.validateSession(rebound, otherDevice));
        assertEquals("BOUND", TestDatabase.value("SELECT device_binding_status FROM users WHERE id = ?", id));
    }

    @Test
    void aRefusedDeviceLeavesTheApprovedOnesAlone() throws Exception {
        TestDatabase.addUser("owner@example.com", false);
        TestDatabase.addUser("guest@example.com", false);
        gateway.login("owner@example.com", "secret", thisDevice);
        gateway.login("guest@example.com", "secret", otherDevice);

        // The guest on the owner's device, then the guest's own device id with another secret.
        assertThrows(Exception.class, () -> gateway.login("guest@example.com", "secret", thisDevice));
        // Same public id as the guest's bound device but a different secret, so a matching id
        // alone is not enough to pass.
        assertThrows(Exception.class, () -> gateway.login("guest@example.com", "secret",
                new DeviceIdentityService.DeviceIdentity("other-device", "copied-secret", "other-fingerprint", "copy", "Windows 11")));

        // Neither refusal disturbed the existing bindings; both users still log in and validate on
        // their own devices.
        assertTrue(gateway.validateSession(gateway.login("owner@example.com", "secret", thisDevice).getSession(), thisDevice));
        assertTrue(gateway.validateSession(gateway.login("guest@example.com", "secret", otherDevice).getSession(), otherDevice));
    }

    @Test
    void administratorsLogInFromAnyDevice() throws Exception {
        TestDatabase.addUser("admin@example.com", true);

        UserSession first = gateway.login("admin@example.com", "secret", thisDevice).getSession();
        UserSession second = gateway.login("admin@example.com", "secret", otherDevice).getSession();

        assertTrue(second.isAdmin());
        // An administrator session stays valid even when checked against a device other than the
        // one it logged in on.
        assertTrue(gateway.validateSession(first, otherDevice));
        // Administrator logins on a second device create no device change request.
        assertTrue(gateway.listPendingDeviceRequests().isEmpty());
    }

    @Test
    void refusedLoginsSayWhy() throws Exception {
        TestDatabase.addUser("known@example.com", false);
        // The long form takes an explicit password, three flags and a date. These two users are
        // expected to be refused as pending and as expired.
        TestDatabase.addUser("waiting@example.com", "secret", false, false, false, LocalDate.now().plusDays(30));
        TestDatabase.addUser("old@example.com", "secret", false, true, false, LocalDate.now().minusDays(2));

        assertEquals("Invalid email or password.", loginError("known@example.com", "wrong"));
        assertEquals("Invalid email or password.", loginError("nobody@example.com", "secret"));
        assertEquals("Account pending approval.", loginError("waiting@example.com", "secret"));
        assertEquals("Account Expired", loginError("old@example.com", "secret"));
        // The expired account is refused before any binding happens, so its status stays UNBOUND.
        assertEquals("UNBOUND", TestDatabase.value("SELECT device_binding_status FROM users WHERE email = 'old@example.com'"));
    }

    @Test
    void plainTextPasswordIsRehashedOnLogin() throws Exception {
        // The password is stored as given, not as a bcrypt hash.
        int id = TestDatabase.addUser("legacy@example.com", "plain-pass", true, true, false, LocalDate.now().plusDays(5));

        gateway.login("legacy@example.com", "plain-pass", thisDevice);

        String stored = TestDatabase.value("SELECT password FROM users WHERE id = ?", id);
        // A successful login replaces the stored plain text with a bcrypt hash, identified here by
        // the $2a$ prefix.
        assertTrue(stored.startsWith("$2a$"));
        assertEquals("legacy", gateway.login("legacy@example.com", "plain-pass", thisDevice).getSession().getName());
        // The stored hash typed in as the password is refused, so it is compared as a hash and
        // never as a literal.
        assertEquals("Invalid email or password.", loginError("legacy@example.com", stored));
    }

    private String loginError(String email, String password) {
        // Always tries thisDevice and returns the message of the exception the login is required
        // to throw.
        return assertThrows(Exception.class, () -> gateway.login(email, password, thisDevice)).getMessage();
    }
}
