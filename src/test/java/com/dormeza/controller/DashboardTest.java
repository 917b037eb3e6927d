/*
 * Logs in as a standard user with the default seeded account, then checks the dashboard header and
 * cards, the report dialog, and the user menu's complaints, profile and logout. The last two tests
 * change the database while the dashboard is open. They wait for the periodic session check to
 * notice: a new server version leads to the update page, and a device binding reset leads back to
 * login.
 */
package com.dormeza.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormeza.ProgramTest;
import com.dormeza.TestDatabase;
import com.dormeza.service.AuthGatewayFactory;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javafx.scene.control.DialogPane;
import javafx.scene.control.Labeled;
import javafx.scene.control.ListView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

class DashboardTest extends ProgramTest {
    private int userId;

    @BeforeEach
    void logInAsOperator() throws Exception {
        userId = TestDatabase.addUser("operator@example.com", false);
        logIn("operator@example.com", "secret");
        waitForTitle("CSP SUPPORT TOOLS - Dashboard");
    }

    @Test
    void headerAndCardsShowTheConfigurationAndTheAccount() throws Exception {
        // The greeting uses the name that addUser took from the email.
        expectToast("Welcome back, operator");
        waitUntil(() -> "CSP SUPPORT TOOLS".equals(text("#softwareTitleLabel")) && "RUNNING".equals(text("#headerStatusLabel")));
        // The version shown is the configuration's latest_version that reset() stored.
        assertEquals("Welcome to CSP Support Tools V0.0.1", text("#welcomeLabel"));
        // The dashboard formats the expiry as "dd MMM yyyy"; the profile dialog shows it
        // differently, as checked further down.
        String expiry = LocalDate.now().plusDays(30).format(DateTimeFormatter.ofPattern("dd MMM yyyy"));
        assertEquals("operator@example.com   |   Subscription Expiry: " + expiry, text("#dashboardMetaLabel"));
        assertEquals(List.of("IWINNAC", "MORPHO", "MANTRA", "SECURE BROWSER"),
                lookup(".card-title").queryAllAs(Labeled.class).stream().map(Labeled::getText).toList());
    }

    @Test
    void reportIsStoredOnlyWithTitleAndDescription() throws Exception {
        clickOn("Report");
        fill(lookup(".dialog-pane .text-field").queryAs(TextField.class), "Scanner offline");
        fill(lookup(".dialog-pane .text-area").queryAs(TextArea.class), "The Morpho scanner is not detected.");
        clickOn("Submit");
        expectToast("Report submitted.");
        // One query checks that the report is linked to the logged-in user's id, name and email,
        // and starts as Pending.
        assertEquals(userId + "|operator|operator@example.com|Pending", TestDatabase.value(
                "SELECT CONCAT_WS('|', user_id, name, email, status) FROM complaints WHERE title = 'Scanner offline'"));

        clickOn("Report");
        fill(lookup(".dialog-pane .text-field").queryAs(TextField.class), "Only a title");
        clickOn("Submit");
        expectToast("Please fill all fields.");
        // A report with no description is refused, so only the first one is stored.
        assertEquals("1", TestDatabase.value("SELECT COUNT(*) FROM complaints"));
    }

    @Test
    void userMenuListsOwnComplaintsShowsProfileAndLogsOut() throws Exception {
        TestDatabase.update("INSERT INTO complaints (user_id, name, email, title, description) VALUES (?, 'operator', 'operator@example.com', 'Mine', 'd')", userId);
        // After the reset this user is the only one, so userId + 1 belongs to no one; the list
        // must filter by user id.
        TestDatabase.update("INSERT INTO complaints (user_id, name, email, title, description) VALUES (?, 'x', 'x@example.com', 'Theirs', 'd')", userId + 1);

        chooseFromUserMenu("My Complaints");
        waitUntil(() -> shown(".dialog-pane .list-view"));
        ListView<?> list = lookup(".dialog-pane .list-view").queryAs(ListView.class);
        assertEquals(1, list.getItems().size());
        // Each item reads "[status] title (…)"; the text in brackets is only required to be
        // non-empty.
        assertTrue(list.getItems().get(0).toString().matches("\\[Pending] Mine \\(.+\\)"), list.getItems().get(0).toString());
        clickOn("Close");

        chooseFromUserMenu("Profile");
        waitUntil(() -> shown(".dialog-pane"));
        String profile = lookup(".dialog-pane").queryAs(DialogPane.class).getContentText();
        // Here the expiry is printed by LocalDate.toString, as yyyy-MM-dd.
        assertEquals("Email: operator@example.com\nExpiry: " + LocalDate.now().plusDays(30) + "\nRole: Standard User", profile);
        clickInDialog("OK");

        chooseFromUserMenu("Logout");
        waitUntil(() -> shown("#loginButton"));
    }

    @Test
    void versionChangeAtTheSessionCheckShowsTheUpdatePage() throws Exception {
        // Changed after login, so only the periodic session check can notice it.
        TestDatabase.update("UPDATE configuration SET latest_version = '0.0.2' WHERE id = 1");

        // 45 seconds covers a full 30-second check interval with room to spare.
        WaitForAsyncUtils.waitFor(45, TimeUnit.SECONDS, () -> "CSP SUPPORT TOOLS - Update Required".equals(stage.getTitle()));
        WaitForAsyncUtils.waitForFxEvents();
        assertEquals("Application Update Required", text(".page-title"));
        clickOn("Go to Login");
        waitUntil(() -> shown("#loginButton"));
    }

    @Test
    void sessionCheckLogsOutWhenTheDeviceBindingIsReset() throws Exception {
        int adminId = TestDatabase.addUser("admin@example.com", true);
        // Resets the binding as the admin would, so the session's stored binding no longer matches
        // the database.
        AuthGatewayFactory.getGateway().resetUserDeviceBinding(userId, adminId);

        // The check logs out to the login screen and then shows why.
        WaitForAsyncUtils.waitFor(45, TimeUnit.SECONDS, () -> lookup("#loginButton").tryQuery().isPresent());
        expectToast("This session is no longer authorized for the approved device.");
    }
}
