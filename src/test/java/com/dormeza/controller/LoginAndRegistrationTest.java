/*
 * Starts at the login screen and checks its look, each reason a login can be refused, maintenance
 * mode, and registration. Accounts and the server version are set up through TestDatabase and the
 * gateway. Each refusal is checked by its toast and by the login button being enabled again.
 * Registration is checked in the database: the new user is unapproved and already bound to this
 * machine's device identity.
 */
package com.dormeza.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormeza.ProgramTest;
import com.dormeza.TestDatabase;
import com.dormeza.service.AuthGatewayFactory;
import com.dormeza.service.DeviceIdentityService;

import java.time.LocalDate;

import javafx.scene.control.Button;

import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

class LoginAndRegistrationTest extends ProgramTest {

    @Test
    void startShowsTheStyledLoginScreen() {
        // The first screen's title differs from the "Secure Login" title shown after coming back
        // from registration.
        assertEquals("CSP SUPPORT TOOLS - Secure Workspace", stage.getTitle());
        assertTrue(stage.getScene().getStylesheets().get(0).endsWith("/com/dormeza/app.css"));
        assertTrue(shown("#loginButton"));
    }

    @Test
    void refusedLoginsShowWhyAndGiveTheButtonBack() throws Exception {
        TestDatabase.addUser("known@example.com", false);
        TestDatabase.addUser("waiting@example.com", "secret", false, false, false, LocalDate.now().plusDays(30));
        TestDatabase.addUser("old@example.com", "secret", false, true, false, LocalDate.now().minusDays(1));
        TestDatabase.addUser("elsewhere@example.com", false);
        // Binds this account to another device, so the program's own device identity is refused.
        AuthGatewayFactory.getGateway().login("elsewhere@example.com", "secret",
                new DeviceIdentityService.DeviceIdentity("office-pc", "s", "f", "office", "Windows 10"));

        // An empty password is refused before any lookup, even for a known account.
        refused("known@example.com", "", "Please enter both email and password.");
        refused("nobody@example.com", "secret", "Invalid email or password.");
        // A wrong password gets the same message as an unknown email.
        refused("known@example.com", "wrong", "Invalid email or password.");
        refused("waiting@example.com", "secret", "Account pending approval.");
        refused("old@example.com", "secret", "Account Expired");
        // The refusal also opens a device change request.
        refused("elsewhere@example.com", "secret", "This account is already active on another approved device. "
                + "A device change request has been created for admin approval.");
        assertEquals(1, AuthGatewayFactory.getGateway().listPendingDeviceRequests().size());

        // The version is checked with a valid account, and the refusal keeps the first screen's
        // title.
        TestDatabase.update("UPDATE configuration SET latest_version = '0.0.2' WHERE id = 1");
        refused("known@example.com", "secret",
                "Update Required! App version (V0.0.1) does not match server version (V0.0.2). Please update.");
        assertEquals("CSP SUPPORT TOOLS - Secure Workspace", stage.getTitle());
    }

    private void refused(String email, String password, String message) throws Exception {
        logIn(email, password);
        expectToast(message);
        Button login = lookup("#loginButton").queryButton();
        // The button is disabled while a login runs and must be enabled again after a refusal.
        waitUntil(() -> !login.isDisabled());
        // Clears the toast, so the next refusal's expectToast cannot match this one.
        dismissToasts();
    }

    @Test
    void maintenanceModeShowsTheMaintenancePage() throws Exception {
        TestDatabase.addUser("user@example.com", false);
        TestDatabase.update("UPDATE configuration SET maintenance_mode = TRUE WHERE id = 1");

        // The credentials are valid; maintenance mode leads to its own page instead of a
        // dashboard.
        logIn("user@example.com", "secret");

        waitForTitle("CSP SUPPORT TOOLS - System Maintenance");
        assertTrue(shown(".page-title"));
        assertEquals("System Maintenance", text(".page-title"));
    }

    @Test
    void registrationStoresAnUnapprovedBoundUser() throws Exception {
        clickOn("New here? Create an account");
        waitForTitle("CSP SUPPORT TOOLS - Registration");

        // An empty form is refused before anything is stored.
        clickOn("#registerButton");
        expectToast("All fields are required.");

        register("new@example.com");
        expectToast("Registration successful! Please wait for admin approval.");
        waitForTitle("CSP SUPPORT TOOLS - Secure Login");
        // approved is read as text, so false compares as "0".
        assertEquals("0", TestDatabase.value("SELECT approved FROM users WHERE email = 'new@example.com'"));
        // New accounts expire 30 days after the day they register.
        assertEquals(LocalDate.now().plusDays(30).toString(), TestDatabase.value("SELECT expiry_date FROM users WHERE email = 'new@example.com'"));
        assertTrue(BCrypt.checkpw("pass123", TestDatabase.value("SELECT password FROM users WHERE email = 'new@example.com'")));
        // Registration binds the device at once: status BOUND, binding version 1, and an APPROVED
        // device row.
        assertEquals("BOUND", TestDatabase.value("SELECT device_binding_status FROM users WHERE email = 'new@example.com'"));
        assertEquals("1", TestDatabase.value("SELECT device_binding_version FROM users WHERE email = 'new@example.com'"));
        // The device public id comes from getOrCreateIdentity, the same identity the screens used.
        assertEquals("APPROVED", TestDatabase.value("SELECT d.status FROM user_devices d JOIN users u ON u.approved_device_id = d.id "
                + "WHERE u.email = 'new@example.com' AND d.device_public_id = ?", DeviceIdentityService.getOrCreateIdentity().getPublicId()));
        // value reads only the first row, which is the registration's audit entry.
        assertEquals("DEVICE_REGISTER_BOUND", TestDatabase.value("SELECT action_type FROM security_audit_logs"));

        clickOn("New here? Create an account");
        waitForTitle("CSP SUPPORT TOOLS - Registration");
        register("new@example.com");
        expectToast("Email already registered.");
        // A second registration with the same email is refused, so there is still one user.
        assertEquals("1", TestDatabase.value("SELECT COUNT(*) FROM users"));

        clickOn("Back to login");
        waitForTitle("CSP SUPPORT TOOLS - Secure Login");
        // Back on the login screen, the registration form's button is no longer shown.
        assertFalse(shown("#registerButton"));
    }

    private void register(String email) {
        fill("#nameField", "New Operator");
        fill("#emailField", email);
        fill("#phoneField", "9876543210");
        fill("#kocodeField", "KO42");
        fill("#passwordField", "pass123");
        clickOn("#registerButton");
    }
}
