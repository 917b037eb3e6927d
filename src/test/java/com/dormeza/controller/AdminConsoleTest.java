/*
 * Drives the admin console after logging in as an administrator, alongside three other accounts:
 * one approved and expiring in 10 days, one that expired 3 days ago, and one not yet approved. The
 * tests seed rows and check results through TestDatabase, and act through the console's buttons
 * and dialogs. Device bindings and change requests are set up by calling the gateway's login
 * directly with made-up DeviceIdentity values, so the console has requests and bindings to work
 * on.
 */
package com.dormeza.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormeza.ProgramTest;
import com.dormeza.TestDatabase;
import com.dormeza.service.AuthGatewayFactory;
import com.dormeza.service.DeviceIdentityService.DeviceIdentity;

import java.time.LocalDate;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Labeled;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mindrot.jbcrypt.BCrypt;

class AdminConsoleTest extends ProgramTest {
    private int adminId;

    @BeforeEach
    void logInAsAdministrator() throws Exception {
        // Added first and in this order, so after the reset the ids run 1 to 4; the complaint
        // seeds below use 2 and 3 for the next two users.
        adminId = TestDatabase.addUser("admin@example.com", true);
        TestDatabase.addUser("alice@example.com", "secret", false, true, false, LocalDate.now().plusDays(10));
        TestDatabase.addUser("bob@example.com", "secret", false, true, false, LocalDate.now().minusDays(3));
        TestDatabase.addUser("carol@example.com", "secret", false, false, false, LocalDate.now().plusDays(100));
        logIn("admin@example.com", "secret");
        waitForTitle("CSP SUPPORT TOOLS - Admin Console");
    }

    @Test
    void overviewCountsAccountsAndReports() throws Exception {
        // Inserts two Pending complaints and one Resolved, for the users with ids 2 and 3.
        TestDatabase.update("INSERT INTO complaints (user_id, name, email, title, description, status) VALUES "
                + "(2, 'alice', 'alice@example.com', 'a', 'd', 'Pending'), (3, 'bob', 'bob@example.com', 'b', 'd', 'Pending'), "
                + "(2, 'alice', 'alice@example.com', 'c', 'd', 'Resolved')");
        clickOn("#btnDashboard");

        // The metric labels are read in screen order; four users were added in all, and the other
        // three values are compared against the seeded accounts and complaints.
        assertEquals(List.of("4", "1", "1", "2"), lookup(".metric-value").queryAllAs(Labeled.class).stream().map(Labeled::getText).toList());
        // Polled, because the header labels may not be filled in yet; they show the configuration
        // values reset() stored, in upper case.
        waitUntil(() -> "CSP SUPPORT TOOLS".equals(text("#adminSoftwareTitleLabel")) && "RUNNING".equals(text("#adminHeaderStatusLabel")));
    }

    @Test
    void usersAreFilteredByTextAndExpiry() throws Exception {
        clickOn("#btnUsers");
        // Names come from the emails' local parts, set by addUser.
        assertEquals(List.of("admin", "alice", "bob", "carol"), shownUsers());

        // "CAROL@" matches only that account's email, so the search ignores case and looks at the
        // email.
        fill(".search-field", "CAROL@");
        assertEquals(List.of("carol"), shownUsers());
        // Cleared, so the expiry choices below are checked without a text filter.
        fill(".search-field", "");

        ComboBox<?> expiry = lookup(".combo-box").queryAs(ComboBox.class);
        chooseExpiry(expiry, "Expired");
        // Only the account that expired three days ago is in the past.
        assertEquals(List.of("bob"), shownUsers());
        chooseExpiry(expiry, "Expiring Soon (30 days)");
        // Only the account at +10 days counts; the admin's expiry at exactly +30 days is left out,
        // so the window stops short of 30 days.
        assertEquals(List.of("alice"), shownUsers());
        chooseExpiry(expiry, "Active");
        // Every account not yet expired is listed, including the unapproved one and the one
        // expiring soon.
        assertEquals(List.of("admin", "alice", "carol"), shownUsers());
    }

    private void chooseExpiry(ComboBox<?> expiry, String choice) {
        // The second click picks the choice by its text in the combo box's open list.
        clickOn(expiry).clickOn(choice);
    }

    @Test
    void newEditAndDeleteChangeTheUsersTable() throws Exception {
        clickOn("#btnUsers");
        // Without a password typed in, no account is made.
        newUser("");
        // With no password, the console shows a toast and inserts no row, as the next assertion
        // checks.
        expectToast("Enter a password for the new user");
        assertNull(TestDatabase.value("SELECT id FROM users WHERE email = 'dave@example.com'"));

        newUser("dave-pass");
        expectToast("User profile updated successfully");
        String hash = TestDatabase.value("SELECT password FROM users WHERE email = 'dave@example.com'");
        assertTrue(BCrypt.checkpw("dave-pass", hash));
        // A new user gets an expiry one year from today. LocalDate.toString and the DATE column's
        // text are both yyyy-MM-dd, so they compare as equal.
        assertEquals(LocalDate.now().plusYears(1).toString(), TestDatabase.value("SELECT expiry_date FROM users WHERE email = 'dave@example.com'"));

        clickOn(rowButton("dave@example.com", "Edit"));
        // The first text field in the edit dialog holds the name.
        fill(lookup(".dialog-pane .text-field").queryAllAs(TextField.class).stream().findFirst().orElseThrow(), "David");
        clickInDialog("OK");
        // Polled, since the save may not have reached the database when the click returns.
        waitUntil(() -> "David".equals(TestDatabase.value("SELECT name FROM users WHERE email = 'dave@example.com'")));
        // Editing without a new password leaves the stored hash as it was.
        assertEquals(hash, TestDatabase.value("SELECT password FROM users WHERE email = 'dave@example.com'"));

        clickOn(rowButton("dave@example.com", "Delete"));
        clickInDialog("Yes");
        // The table shows the edited name, so removal is checked against "David".
        waitUntil(() -> !shownUsers().contains("David"));
        assertNull(TestDatabase.value("SELECT id FROM users WHERE email = 'dave@example.com'"));
    }

    private void newUser(String password) {
        clickOn("New User");
        // The dialog's fields, in order: name, email, phone, code and password.
        List<TextField> fields = lookup(".dialog-pane .text-field").queryAllAs(TextField.class).stream().toList();
        fill(fields.get(0), "Dave");
        fill(fields.get(1), "dave@example.com");
        fill(fields.get(2), "9111111111");
        fill(fields.get(3), "KO9");
        fill(fields.get(4), password);
        clickInDialog("OK");
    }

    @Test
    void resetDeviceRequiresARebind() throws Exception {
        // Binds a device to the account through the gateway, so Reset Device has a binding to
        // clear.
        AuthGatewayFactory.getGateway().login("alice@example.com", "secret", device("alice-pc"));
        clickOn("#btnUsers");

        // Each action button sits in its user's row; rowButton finds it by the row's email.
        clickOn(rowButton("alice@example.com", "Reset Device"));
        clickInDialog("Yes");

        expectToast("Device binding reset.");
        // A reset leaves the account waiting to be bound again, not unbound.
        assertEquals("RESET_REQUIRED", TestDatabase.value("SELECT device_binding_status FROM users WHERE email = 'alice@example.com'"));
    }

    @Test
    void deviceRequestsAreApprovedRejectedAndRefreshed() throws Exception {
        requestSecondDevice("alice@example.com");
        // Bob's account has expired; renewed, he can ask for a second device.
        TestDatabase.update("UPDATE users SET expiry_date = ? WHERE email = 'bob@example.com'", LocalDate.now().plusDays(5));
        requestSecondDevice("bob@example.com");
        // The requests dialog opens from the Users page.
        clickOn("#btnUsers").clickOn("Device Requests");
        TableView<?> requests = lookup(".dialog-pane .table-view").queryAs(TableView.class);
        // One request for each of the two accounts.
        assertEquals(2, requests.getItems().size());

        // Rows are labelled "name (email)"; a row is selected before Approve acts on it.
        clickOn("alice (alice@example.com)").clickOn("Approve");
        expectToast("Device request approved.");
        // Approval makes the device from the refused login the account's approved device.
        assertEquals("alice@example.com-new", TestDatabase.value("SELECT d.device_public_id FROM users u JOIN user_devices d "
                + "ON d.id = u.approved_device_id WHERE u.email = 'alice@example.com'"));

        clickOn("bob (bob@example.com)").clickOn("Reject");
        expectToast("Device request rejected.");
        // The dialog lists only pending requests, so one approval and one rejection leave it
        // empty.
        assertEquals(0, lookup(".dialog-pane .table-view").queryAs(TableView.class).getItems().size());

        requestSecondDevice("alice@example.com");
        clickOn("Refresh");
        // After Refresh the dialog lists the request these new logins opened.
        assertEquals(1, lookup(".dialog-pane .table-view").queryAs(TableView.class).getItems().size());
        clickOn("Close");
    }

    /** Binds the user's first device, then logs in from another one, which opens a request. */
    private void requestSecondDevice(String email) {
        try {
            // The first login binds a device with the "-old" id, and the second, from a different
            // id, is refused.
            AuthGatewayFactory.getGateway().login(email, "secret", device(email + "-old"));
            AuthGatewayFactory.getGateway().login(email, "secret", device(email + "-new"));
        } catch (Exception expected) {
            // The refusal is the point: it leaves the change request behind.
        }
    }

    private DeviceIdentity device(String id) {
        // The first argument is the public id that user_devices stores, as the approval check
        // reads it back. The other values are built from the same id, so each made-up device
        // differs from every other in all its parts.
        return new DeviceIdentity(id, id + "-secret", id + "-fingerprint", id, "Windows 11");
    }

    @Test
    void reportsAreViewedAndResolved() throws Exception {
        // No status is given, so the row gets the table's default; the console's Resolve acts on
        // it.
        TestDatabase.update("INSERT INTO complaints (user_id, name, email, title, description) VALUES (2, 'alice', 'alice@example.com', 'No network', 'NAC check fails')");
        clickOn("#btnComplaints");
        assertEquals(1, lookup(".table-view").queryAs(TableView.class).getItems().size());

        clickOn("View");
        // The details dialog is open once its text area shows.
        waitUntil(() -> shown(".dialog-pane .text-area"));
        // The sender line joins the complaint's name and email.
        assertEquals("From: alice (alice@example.com)", lookup(".dialog-pane .label").queryAllAs(Labeled.class).stream()
                .map(Labeled::getText).filter(t -> t.startsWith("From:")).findFirst().orElseThrow());
        clickOn("Close");

        clickOn("Resolve");
        expectToast("Complaint marked as resolved");
        assertEquals("Resolved", TestDatabase.value("SELECT status FROM complaints"));
        Button resolve = lookup("Resolve").queryButton();
        // Once the complaint is resolved, its Resolve button is disabled; this is polled, as the
        // table may refresh later.
        waitUntil(resolve::isDisabled);
    }

    @Test
    void settingsLoadApplyAndShowTheAudit() throws Exception {
        // An audit row with no user and no actor, which the audit table shows as "System".
        TestDatabase.update("INSERT INTO security_audit_logs (user_id, actor_user_id, action_type, action_details) VALUES (NULL, NULL, 'SYSTEM_NOTE', 'x')");
        clickOn("#btnSettings");
        // The settings page's first text field holds the software name loaded from configuration.
        TextField name = lookup(".text-field").queryAllAs(TextField.class).stream().findFirst().orElseThrow();
        assertEquals("CSP Support Tools", name.getText());

        fill(name, "Field Desk");
        clickOn(lookup(".combo-box").queryAs(ComboBox.class)).clickOn("Maintenance");
        clickOn("Apply System Changes");
        expectToast("System configuration updated");
        // CONCAT_WS joins both columns, so one query checks both saved values.
        assertEquals("Field Desk|Maintenance", TestDatabase.value("SELECT CONCAT_WS('|', software_name, server_status) FROM configuration WHERE id = 1"));
        // Applying the change also updates the console header at once, in upper case.
        assertEquals("FIELD DESK", text("#adminSoftwareTitleLabel"));
        assertEquals("MAINTENANCE", text("#adminHeaderStatusLabel"));

        clickOn("View Security Audit");
        @SuppressWarnings("unchecked")
        TableView<AdminPanelController.AuditLogRecord> audit = lookup(".dialog-pane .table-view").queryAs(TableView.class);
        // The admin's own login is logged as LOGIN_ADMIN, with the admin as both the user and the
        // actor.
        assertTrue(audit.getItems().stream().anyMatch(r -> "LOGIN_ADMIN".equals(r.actionType)
                && "admin@example.com".equals(r.userDisplay) && "admin@example.com".equals(r.actorDisplay)));
        assertTrue(audit.getItems().stream().anyMatch(r -> "SYSTEM_NOTE".equals(r.actionType)
                && "System".equals(r.userDisplay) && "System".equals(r.actorDisplay)));
        clickOn("Close");
    }

    @Test
    void logoutReturnsToLogin() throws Exception {
        clickOn("Logout");
        waitForTitle("CSP SUPPORT TOOLS - Secure Login");
        assertTrue(shown("#loginButton"));
    }

    @SuppressWarnings("unchecked")
    private List<String> shownUsers() {
        // Reads the table's items rather than its cells, so rows scrolled out of view are counted
        // too.
        return ((TableView<AdminPanelController.UserRecord>) lookup(".table-view").queryAs(TableView.class))
                .getItems().stream().map(u -> u.name).toList();
    }

    private Button rowButton(String email, String button) {
        // Cells are reused and empty rows have a null item, so the row is matched by the email of
        // the record it shows.
        Node row = lookup(".table-row-cell").match((TableRow<AdminPanelController.UserRecord> r) -> r.getItem() != null
                && email.equals(r.getItem().email)).query();
        return from(row).lookup(button).queryButton();
    }
}
