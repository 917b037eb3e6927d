/*
 * Drives the login screen. login checks the fields, then runs a background Task that authenticates
 * through the AuthGateway with this device's identity. For non-admin users the Task also compares
 * the server version and reads the maintenance flag from the configuration table. Back on the FX
 * thread, success leads to the maintenance page or to the admin or user dashboard. Failure
 * re-enables the button and shows the exception message as a toast. Every scene change reuses the
 * window that holds emailField.
 */
package com.dormeza.controller;

import com.dormeza.App;
import com.dormeza.model.LoginResult;
import com.dormeza.model.UserSession;
import com.dormeza.service.AuthGateway;
import com.dormeza.service.AuthGatewayFactory;
import com.dormeza.service.DeviceIdentityService;
import com.dormeza.util.DBConnection;
import com.dormeza.util.Toast;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Pos;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

public class LoginController {

    /**
     * The factory chooses the gateway once, when this controller is created, and every login
     * attempt reuses it.
     */
    private final AuthGateway authGateway = AuthGatewayFactory.getGateway();

    @FXML
    private TextField emailField;

    @FXML
    private PasswordField passwordField;

    @FXML
    private Button loginButton;

    @FXML
    public void login(ActionEvent event) {
        // Only the email is trimmed; the password is used exactly as typed, so spaces in it count.
        String email = emailField.getText().trim();
        String password = passwordField.getText();

        if (email.isEmpty() || password.isEmpty()) {
            showToast("Please enter both email and password.", Toast.ToastType.ERROR);
            return;
        }

        // The button stays disabled while the Task runs. It is re-enabled only by onFailed or by a
        // dashboard load error.
        loginButton.setDisable(true);
        // A one-element array lets the anonymous Task write a value that the onSucceeded lambda
        // reads later. The write happens on the worker thread before the Task completes.
        var maintenanceMode = new boolean[1];

        Task<UserSession> loginTask = new Task<>() {
            @Override
            protected UserSession call() throws Exception {
                DeviceIdentityService.DeviceIdentity identity = DeviceIdentityService.getOrCreateIdentity();
                LoginResult result = authGateway.login(email, password, identity);
                // Failures are thrown as SQLException so onFailed can show the gateway's message,
                // or a generic one when that message is null.
                if (!result.isSuccess() || result.getSession() == null) {
                    throw new SQLException(result.getMessage() != null ? result.getMessage() : "Login failed.");
                }
                UserSession session = result.getSession();
                // Admins skip the version check and are never sent to the maintenance page.
                if (!session.isAdmin()) {
                    String dbVersion = null;
                    try (Connection connection = DBConnection.connect();
                         Statement stmt = connection.createStatement()) {
                        ResultSet rs = stmt.executeQuery("SELECT latest_version FROM configuration WHERE id = 1");
                        if (rs.next()) {
                            dbVersion = rs.getString("latest_version");
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                    }

                    // If the query fails or row id 1 is missing, dbVersion stays null and the
                    // check is skipped. Example: local 0.0.1 against server 0.0.2 throws "Update
                    // Required! App version (V0.0.1) does not match server version (V0.0.2)...".
                    if (dbVersion != null && !dbVersion.equals(App.APP_VERSION)) {
                        throw new SQLException("Update Required! App version (V" + App.APP_VERSION + ") does not match server version (V" + dbVersion + "). Please update.");
                    }
                }

                // The flag is read for admins too, but only non-admins act on it.
                maintenanceMode[0] = isMaintenanceModeOn();
                return session;
            }
        };

        // setOnSucceeded runs on the FX thread, so the scene changes below are allowed.
        loginTask.setOnSucceeded(e -> {
            UserSession session = loginTask.getValue();
            if (!session.isAdmin() && maintenanceMode[0]) {
                showMaintenancePage();
            } else {
                navigateToDashboard(session);
            }
        });

        loginTask.setOnFailed(e -> {
            loginButton.setDisable(false);
            Throwable ex = loginTask.getException();
            showToast(ex.getMessage() != null ? ex.getMessage() : "Login failed.", Toast.ToastType.ERROR);
            ex.printStackTrace();
        });

        new Thread(loginTask).start();
    }

    /**
     * Returns true only when row id 1 exists and its flag is set. A missing row, a failed
     * connection or a failed query all return false.
     */
    private boolean isMaintenanceModeOn() {
        try (Connection connection = DBConnection.connect();
             Statement stmt = connection.createStatement()) {
            ResultSet rs = stmt.executeQuery("SELECT maintenance_mode FROM configuration WHERE id = 1");
            if (rs.next()) {
                return rs.getBoolean("maintenance_mode");
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    /**
     * Replaces the login scene with a fixed 700 by 500 message. It offers no control to leave the
     * page.
     */
    private void showMaintenancePage() {
        VBox root = new VBox(20);
        root.setAlignment(Pos.CENTER);
        root.getStyleClass().addAll("content-pane", "dashboard-root");
        root.setStyle("-fx-padding: 50;");

        Label title = new Label("System Maintenance");
        title.getStyleClass().add("page-title");

        Label message = new Label("The application is currently being maintained. Standard services will resume shortly.");
        message.getStyleClass().add("page-subtitle");

        root.getChildren().addAll(title, message);

        Scene scene = new Scene(root, 700, 500);
        scene.getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
        // The window is taken from emailField, so this runs only while the login scene is still
        // attached.
        Stage stage = (Stage) emailField.getScene().getWindow();
        stage.setTitle("CSP SUPPORT TOOLS - System Maintenance");
        stage.setScene(scene);
        stage.show();
    }

    @FXML
    public void navigateToRegister(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/dormeza/registration.fxml"));
            Parent root = loader.load();
            Stage stage = (Stage) emailField.getScene().getWindow();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
            stage.setTitle("CSP SUPPORT TOOLS - Registration");
            stage.setScene(scene);
            stage.show();
        } catch (Exception ex) {
            showToast("Error loading registration page.", Toast.ToastType.ERROR);
            ex.printStackTrace();
        }
    }

    private void navigateToDashboard(UserSession session) {
        try {
            // The admin flag picks both the FXML file and the controller type. If the FXML
            // declares a different controller, the cast fails and the catch below reports it.
            String fxmlPath = session.isAdmin() ? "/com/dormeza/admin_panel.fxml" : "/com/dormeza/dashboard.fxml";
            FXMLLoader loader = new FXMLLoader(getClass().getResource(fxmlPath));
            Parent root = loader.load();

            if (session.isAdmin()) {
                AdminPanelController controller = loader.getController();
                controller.initializeAdmin(session);
            } else {
                DashboardController controller = loader.getController();
                // The greeting is built from the display name, for example "Welcome back, Sam".
                controller.initializeDashboard(session, "Welcome back, " + session.getDisplayName());
            }
            
            Stage stage = (Stage) emailField.getScene().getWindow();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
            
            stage.setTitle(session.isAdmin() ? "CSP SUPPORT TOOLS - Admin Console" : "CSP SUPPORT TOOLS - Dashboard");
            stage.setScene(scene);
            // The dashboards open maximized, but the maintenance and registration scenes are not
            // maximized explicitly.
            stage.setMaximized(true);
            stage.show();
        } catch (Exception ex) {
            // Re-enabled here because onFailed does not run for errors that occur after the Task
            // has succeeded.
            loginButton.setDisable(false);
            showToast("Error loading portal: " + ex.getMessage(), Toast.ToastType.ERROR);
            ex.printStackTrace();
        }
    }

    private void showToast(String message, Toast.ToastType type) {
        // The toast is shown on the window that holds emailField, so the field must be in a
        // visible scene.
        Stage stage = (Stage) emailField.getScene().getWindow();
        Toast.show(stage, message, type);
    }
}
