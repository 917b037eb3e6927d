/*
 * Drives the registration form. register requires all five fields. A background Task then checks
 * the app version, hashes the password, and in one transaction inserts an unapproved user with a
 * 30-day expiry and binds the current device. Success shows a toast and returns to the login view.
 * Failure re-enables the button and turns duplicate-entry errors into a short message.
 * navigateToLogin reloads the login view in the same window.
 */
package com.dormeza.controller;

import com.dormeza.App;
import com.dormeza.service.DeviceBindingService;
import com.dormeza.service.DeviceIdentityService;
import com.dormeza.util.DBConnection;
import com.dormeza.util.Toast;

import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.time.LocalDate;

import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.mindrot.jbcrypt.BCrypt;

public class RegistrationController {

    @FXML
    private TextField nameField;

    @FXML
    private TextField emailField;

    @FXML
    private TextField phoneField;

    @FXML
    private TextField kocodeField;

    @FXML
    private PasswordField passwordField;

    @FXML
    private Button registerButton;

    @FXML
    public void register(ActionEvent event) {
        String name = nameField.getText().trim();
        String email = emailField.getText().trim();
        String phone = phoneField.getText().trim();
        String kocode = kocodeField.getText().trim();
        // The password is not trimmed, unlike the other fields.
        String password = passwordField.getText();

        if (name.isEmpty() || email.isEmpty() || phone.isEmpty() || kocode.isEmpty() || password.isEmpty()) {
            showToast("All fields are required.", Toast.ToastType.ERROR);
            return;
        }

        // Disabled until the Task fails, so the form cannot be submitted twice while a
        // registration is in flight.
        registerButton.setDisable(true);

        Task<Void> registerTask = new Task<>() {
            @Override
            protected Void call() throws Exception {
                // Version check before allowing registration
                String dbVersion = null;
                // The version check uses its own connection. Any failure leaves dbVersion null,
                // and registration continues.
                try (Connection connection = DBConnection.connect();
                     Statement stmt = connection.createStatement()) {
                    ResultSet rs = stmt.executeQuery("SELECT latest_version FROM configuration WHERE id = 1");
                    if (rs.next()) {
                        dbVersion = rs.getString("latest_version");
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }

                // Example: local 0.0.1 against server 0.0.3 throws "Registration Blocked: ...",
                // and onFailed shows that text.
                if (dbVersion != null && !dbVersion.equals(App.APP_VERSION)) {
                    throw new SQLException("Registration Blocked: App version (V" + App.APP_VERSION + ") does not match server version (V" + dbVersion + "). Please update.");
                }

                // The identity is fetched before the transaction starts, so whatever that call
                // does is not undone by the rollback.
                DeviceIdentityService.DeviceIdentity identity = DeviceIdentityService.getOrCreateIdentity();
                try (Connection connection = DBConnection.connect()) {
                    if (connection == null) {
                        throw new SQLException("Could not connect to database.");
                    }
                    // With auto-commit off, the user insert and the device binding are committed
                    // together or rolled back together.
                    connection.setAutoCommit(false);
                    // BCrypt.gensalt creates a random salt that hashpw stores inside the hash. The
                    // expiry date is today's local date plus 30 days.
                    try {
                        // Hash the password with BCrypt
                        String hashedPassword = BCrypt.hashpw(password, BCrypt.gensalt());
                        // Calculate expiry date: now + 30 days
                        LocalDate expiryDate = LocalDate.now().plusDays(30);

                        String sql = "INSERT INTO users (name, email, password, phone, kocode, approved, expiry_date) VALUES (?, ?, ?, ?, ?, ?, ?)";
                        // The -1 never reaches the binding call, because a missing generated key
                        // throws first.
                        int userId = -1;
                        try (var statement = connection.prepareStatement(sql, PreparedStatement.RETURN_GENERATED_KEYS)) {
                            statement.setString(1, name);
                            statement.setString(2, email);
                            statement.setString(3, hashedPassword);
                            statement.setString(4, phone);
                            statement.setString(5, kocode);
                            statement.setBoolean(6, false); // will be pending admin approval
                            statement.setDate(7, Date.valueOf(expiryDate)); // expiry date
                            
                            statement.executeUpdate();
                            try (ResultSet keys = statement.getGeneratedKeys()) {
                                if (keys.next()) {
                                    userId = keys.getInt(1);
                                } else {
                                    throw new SQLException("Registration failed, no ID obtained.");
                                }
                            }
                        }
                        // Bind current device to the newly registered user
                        DeviceBindingService.bindDeviceDuringRegistration(connection, userId, identity);
                        // The commit happens only after both the insert and the binding have
                        // succeeded.
                        connection.commit();
                    } catch (Exception ex) {
                        // The rollback removes the inserted row, and the original exception is
                        // rethrown so onFailed sees its message.
                        connection.rollback();
                        throw ex;
                    } finally {
                        // Auto-commit is restored before try-with-resources closes the connection.
                        connection.setAutoCommit(true);
                    }
                }
                // Task<Void> must return null.
                return null;
            }
        };

        registerTask.setOnSucceeded(e -> {
            showToast("Registration successful! Please wait for admin approval.", Toast.ToastType.SUCCESS);
            // The null event is accepted because navigateToLogin never reads its parameter.
            navigateToLogin(null);
        });

        registerTask.setOnFailed(e -> {
            registerButton.setDisable(false);
            Throwable ex = registerTask.getException();
            String msg = ex.getMessage();
            // Any message containing "Duplicate entry" is reported as an already registered email,
            // whichever constraint raised it.
            if (msg != null && msg.contains("Duplicate entry")) {
                msg = "Email already registered.";
            }
            showToast(msg != null ? msg : "Registration failed.", Toast.ToastType.ERROR);
            ex.printStackTrace();
        });

        new Thread(registerTask).start();
    }

    @FXML
    public void navigateToLogin(ActionEvent event) {
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/dormeza/login.fxml"));
            Parent root = loader.load();
            // The window is found through nameField, which belongs to the registration scene being
            // replaced.
            Stage stage = (Stage) nameField.getScene().getWindow();
            Scene scene = new Scene(root);
            scene.getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
            stage.setTitle("CSP SUPPORT TOOLS - Secure Login");
            stage.setScene(scene);
            stage.show();
        } catch (Exception ex) {
            showToast("Error loading login page.", Toast.ToastType.ERROR);
            ex.printStackTrace();
        }
    }

    private void showToast(String message, Toast.ToastType type) {
        // The toast is shown on the window that holds nameField, so the form must still be
        // displayed.
        Stage stage = (Stage) nameField.getScene().getWindow();
        Toast.show(stage, message, type);
    }
}
