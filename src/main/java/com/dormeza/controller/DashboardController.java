/*
 * Drives the main signed-in window: it shows the session's details, a card per service module, and
 * a user menu, and keeps the session checked in the background. Work that touches the database,
 * the auth gateway or the installers runs on short-lived daemon threads, and each result is handed
 * back to the JavaFX thread through Platform.runLater before any control is changed. Install,
 * refresh, uninstall and timezone actions share one gate (serviceActionRunning), the progress
 * overlay and the list of action buttons, so only one action runs at a time. A 30-second timeline
 * checks the app version and device authorization, and on failure swaps the scene to an update
 * page or back to login.
 */
package com.dormeza.controller;

import com.dormeza.App;
import com.dormeza.model.UserSession;
import com.dormeza.service.AuthGateway;
import com.dormeza.service.AuthGatewayFactory;
import com.dormeza.service.DeviceIdentityService;
import com.dormeza.service.IWinNacInstaller;
import com.dormeza.service.MantraInstaller;
import com.dormeza.service.MorphoInstaller;
import com.dormeza.util.BrowserUtility;
import com.dormeza.util.DBConnection;
import com.dormeza.util.InstallerUtils;
import com.dormeza.util.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuButton;
import javafx.scene.control.MenuItem;
import javafx.scene.control.ProgressBar;
import javafx.scene.control.ProgressIndicator;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.util.Duration;

public class DashboardController {
    /**
     * Renders the subscription expiry as a two-digit day, short month name and year ("uuuu" is the
     * proleptic year, not the week-based year).
     */
    private static final DateTimeFormatter DATE_FORMAT = DateTimeFormatter.ofPattern("dd MMM uuuu");
    /**
     * Constructor arguments are display name first, then id; the id must equal a case label in
     * handleInstall, handleRefresh and handleUninstall, or the action fails with "Unknown module".
     */
    private static final List<AppModuleDefinition> MODULES = List.of(
        new AppModuleDefinition("iWinNac", "iwinnac", "/img/iWinNac.png", "Advanced networking utility for secure CSP connectivity and NAC verification service."),
        new AppModuleDefinition("Morpho", "morpho", "/img/Morpho.png", "Essential biometric driver suite for Morpho fingerprint scanners. Includes RD service management."),
        new AppModuleDefinition("Mantra", "mantra", "/img/Mantra.png", "Certified MFS100 biometric drivers and diagnostic tools. Ensures seamless authentication.")
    );

    /**
     * Most methods null-check these injected controls before using them, so a layout that omits
     * one leaves that feature blank instead of throwing.
     */
    @FXML private Label welcomeLabel;
    @FXML private TilePane toolsContainer;
    @FXML private Label softwareTitleLabel;
    @FXML private Label headerStatusLabel;
    @FXML private Label dashboardMetaLabel;
    @FXML private MenuButton userMenuButton;
    @FXML private StackPane logoContainer;
    @FXML private VBox progressOverlay;
    @FXML private Label progressStatusLabel;
    @FXML private ProgressBar taskProgressBar;
    @FXML private ProgressIndicator taskProgressIndicator;

    /**
     * Holds every action button from the current cards (three per module plus two on the browser
     * card, 11 with the three modules listed) so that runServiceTask can disable and re-enable
     * them together; renderServiceWorkspace clears it before rebuilding.
     */
    private final List<Button> serviceActionButtons = new ArrayList<>();
    private final AuthGateway authGateway = AuthGatewayFactory.getGateway();
    private UserSession activeSession;
    /**
     * Volatile because the worker thread clears it in its finally block while the FX thread reads
     * it on the next button press.
     */
    private volatile boolean serviceActionRunning;
    /**
     * At most one timeline exists at a time; start and stop both go through stopSessionValidation
     * so an old timer cannot keep firing.
     */
    private Timeline sessionValidationTimeline;

    /**
     * Must be called after FXML injection; it stores the session that every later check, complaint
     * query and profile view reads.
     */
    public void initializeDashboard(UserSession userSession, String startupMessage) {
        this.activeSession = userSession;
        if (softwareTitleLabel != null) {
            // Placeholder titles shown until the background config fetch replaces them; if the
            // fetch fails or finds no row, these stay.
            softwareTitleLabel.setText("CSP SERVICE WORKSPACE");
        }
        if (welcomeLabel != null) {
            welcomeLabel.setText("Welcome to CSP SUPPORT TOOLS");
        }

        // Reads the name and required version off the FX thread; any exception is swallowed, so a
        // missing database leaves the placeholders and still shows the dashboard.
        Thread configFetcher = new Thread(() -> {
            try (Connection conn = DBConnection.connect(); Statement stmt = conn.createStatement()) {
                ResultSet rs = stmt.executeQuery("SELECT software_name, latest_version FROM configuration WHERE id = 1");
                if (rs.next()) {
                    String appName = rs.getString("software_name");
                    String appVersion = rs.getString("latest_version");
                    Platform.runLater(() -> {
                        // Non-admin users must run the version the database expects
                        if (!userSession.isAdmin() && appVersion != null && !appVersion.equals(App.APP_VERSION)) {
                            // Returning here skips the title updates, because the update page is
                            // about to replace the whole scene.
                            showUpdateRequiredPage(appVersion);
                            return;
                        }
                        if (softwareTitleLabel != null) {
                            softwareTitleLabel.setText(appName.toUpperCase());
                        }
                        if (welcomeLabel != null) {
                            welcomeLabel.setText("Welcome to " + appName + " " + (appVersion != null ? "V" + appVersion : ""));
                        }
                    });
                }
            } catch (Exception ignored) {
            }
        }, "config-fetcher");
        configFetcher.setDaemon(true);
        configFetcher.start();

        if (userMenuButton != null) {
            userMenuButton.setText(userSession.getDisplayName());
            // Cleared first so that a repeated call does not add the menu items twice.
            userMenuButton.getItems().clear();
            if (userSession.isAdmin()) {
                MenuItem adminItem = new MenuItem("Approve Users");
                adminItem.setOnAction(e -> showApprovalDialog());
                userMenuButton.getItems().add(adminItem);
            }
            MenuItem complaintsItem = new MenuItem("My Complaints");
            complaintsItem.setOnAction(e -> showComplaintsDialog());
            userMenuButton.getItems().add(complaintsItem);
            userMenuButton.getItems().add(new SeparatorMenuItem());
            MenuItem profileItem = new MenuItem("Profile");
            profileItem.setOnAction(e -> showProfile());
            MenuItem logoutItem = new MenuItem("Logout");
            logoutItem.setOnAction(e -> logout());
            userMenuButton.getItems().addAll(profileItem, logoutItem);
        }

        if (dashboardMetaLabel != null) {
            // Uses getExpiryDate through DATE_FORMAT, unlike showProfile, which prints the raw
            // value.
            dashboardMetaLabel.setText(userSession.getEmail() + "   |   Subscription Expiry: " + DATE_FORMAT.format(userSession.getExpiryDate()));
        }

        setupLogo();
        renderServiceWorkspace();
        updateServerStatus();
        // Order matters only in that the cards must exist before any service action can run; the
        // status fetch and validation timer start their own threads and return at once.
        startSessionValidation();

        if (startupMessage != null && !startupMessage.isEmpty()) {
            // Deferred to a later FX pulse; showToast does nothing while the title label has no
            // scene, so the toast appears only once the dashboard is attached to a window.
            Platform.runLater(() -> showToast(startupMessage, Toast.ToastType.SUCCESS));
        }
    }

    private void startSessionValidation() {
        // Stops any earlier timer first, so calling initializeDashboard again does not leave two
        // timers running.
        stopSessionValidation();
        // The first check fires 30 seconds after start, not at once, and each check repeats every
        // 30 seconds until stopped.
        sessionValidationTimeline = new Timeline(new KeyFrame(Duration.seconds(30), event -> validateActiveSession()));
        sessionValidationTimeline.setCycleCount(Timeline.INDEFINITE);
        sessionValidationTimeline.play();
    }

    private void stopSessionValidation() {
        if (sessionValidationTimeline != null) {
            sessionValidationTimeline.stop();
            sessionValidationTimeline = null;
        }
    }

    /**
     * Runs on the FX thread when the timeline fires, but moves all database and gateway calls to a
     * new daemon thread so the UI does not freeze.
     */
    private void validateActiveSession() {
        if (activeSession == null) {
            return;
        }
        Thread worker = new Thread(() -> {
            try {
                // Admins skip the version check and go straight to the device check, matching the
                // rule applied in initializeDashboard.
                if (!activeSession.isAdmin()) {
                    try (Connection conn = DBConnection.connect()) {
                        try (Statement stmt = conn.createStatement()) {
                            ResultSet rs = stmt.executeQuery("SELECT latest_version FROM configuration WHERE id = 1");
                            if (rs.next()) {
                                String appVersion = rs.getString("latest_version");
                                if (appVersion != null && !appVersion.equals(App.APP_VERSION)) {
                                    Platform.runLater(() -> {
                                        showToast("App version mismatch detected. Update required.", Toast.ToastType.ERROR);
                                        showUpdateRequiredPage(appVersion);
                                    });
                                    // Exits the worker lambda, so a version mismatch never reaches
                                    // the device authorization call below.
                                    return;
                                }
                            }
                        }
                    }
                }

                DeviceIdentityService.DeviceIdentity identity = DeviceIdentityService.getOrCreateIdentity();
                // A false result logs the user out; an exception (for example an unreachable
                // server) is swallowed by the catch below, so the session stays open and the next
                // tick tries again.
                boolean valid = authGateway.validateSession(activeSession, identity);
                if (!valid) {
                    Platform.runLater(() -> {
                        showToast("This session is no longer authorized for the approved device.", Toast.ToastType.ERROR);
                        logout();
                    });
                }
            } catch (Exception ignored) {
            }
        }, "session-validation");
        worker.setDaemon(true);
        worker.start();
    }

    private void updateServerStatus() {
        if (headerStatusLabel == null) {
            return;
        }
        // Shows a provisional state at once; if the query returns no row, the label stays at
        // CHECKING... because neither branch below runs.
        headerStatusLabel.setText("CHECKING...");
        headerStatusLabel.setStyle(resolveStatusStyle("checking"));

        Thread serverStatusFetcher = new Thread(() -> {
            try (Connection conn = DBConnection.connect(); Statement stmt = conn.createStatement()) {
                ResultSet rs = stmt.executeQuery("SELECT server_status FROM configuration WHERE id = 1");
                if (rs.next()) {
                    String status = rs.getString("server_status");
                    Platform.runLater(() -> {
                        // The stored value is shown uppercased, and resolveStatusStyle matches it
                        // case-insensitively, so "Running" or "RUNNING" both get the running
                        // style.
                        headerStatusLabel.setText(status.toUpperCase());
                        headerStatusLabel.setStyle(resolveStatusStyle(status));
                    });
                }
            } catch (Exception e) {
                // Any connection or query failure falls back to UNKNOWN, which resolveStatusStyle
                // gives the same style as every other unrecognized status.
                Platform.runLater(() -> {
                    headerStatusLabel.setText("UNKNOWN");
                    headerStatusLabel.setStyle(resolveStatusStyle("unknown"));
                });
            }
        }, "server-status-fetcher");
        serverStatusFetcher.setDaemon(true);
        serverStatusFetcher.start();
    }

    private void renderServiceWorkspace() {
        if (toolsContainer == null) {
            return;
        }
        // Both lists are cleared together so the button registry matches the cards on screen after
        // a rebuild.
        serviceActionButtons.clear();
        toolsContainer.getChildren().clear();
        // Use TilePane to wrap cards automatically
        toolsContainer.setHgap(20);
        toolsContainer.setVgap(20);
        for (AppModuleDefinition module : MODULES) {
            toolsContainer.getChildren().add(buildModuleCard(module));
        }
        toolsContainer.getChildren().add(buildBrowserUtilityCard());
    }

    private VBox buildModuleCard(AppModuleDefinition def) {
        VBox card = new VBox(12);
        card.getStyleClass().addAll("dash-card", "surface-card");
        card.setPrefWidth(280);
        card.setMinHeight(300);
        card.setAlignment(Pos.TOP_CENTER);
        card.setPadding(new Insets(20));

        // A missing resource returns null rather than throwing, so the else branch throws to route
        // that case into the same fallback as a failed image load.
        try (InputStream is = getClass().getResourceAsStream(def.iconPath)) {
            if (is != null) {
                Image icon = new Image(is);
                ImageView iconView = new ImageView(icon);
                iconView.setFitHeight(48);
                iconView.setPreserveRatio(true);
                card.getChildren().add(iconView);
            } else {
                throw new IllegalStateException("Icon missing");
            }
        } catch (Exception e) {
            // Fallback icon: the first character of the display name on a colored 48-pixel circle.
            Label placeholderText = new Label(def.displayName.substring(0, 1));
            placeholderText.setStyle("-fx-font-size: 24px; -fx-font-weight: 800; -fx-text-fill: white;");
            StackPane placeholder = new StackPane(placeholderText);
            placeholder.setPrefSize(48, 48);
            placeholder.setStyle("-fx-background-color: #2f6fdd; -fx-background-radius: 24;");
            card.getChildren().add(placeholder);
        }

        Label titleLabel = new Label(def.displayName.toUpperCase());
        titleLabel.getStyleClass().add("card-title");

        Label descLabel = new Label(def.description);
        descLabel.setWrapText(true);
        descLabel.setTextAlignment(TextAlignment.CENTER);
        descLabel.getStyleClass().add("card-copy");
        descLabel.setMinHeight(50);

        VBox bodyArea = new VBox(8);
        bodyArea.setAlignment(Pos.CENTER);
        
        Button primaryBtn = new Button("Install Service");
        primaryBtn.setMaxWidth(Double.MAX_VALUE);
        primaryBtn.getStyleClass().add("btn-primary");
        // Each button captures the module id, not the definition, and dispatches through the
        // matching handle method.
        primaryBtn.setOnAction(e -> handleInstall(def.id));

        Button refreshBtn = new Button("Refresh");
        refreshBtn.setMaxWidth(Double.MAX_VALUE);
        refreshBtn.getStyleClass().add("btn-secondary");
        refreshBtn.setOnAction(e -> handleRefresh(def.id));

        Button uninstallBtn = new Button("Uninstall");
        uninstallBtn.setMaxWidth(Double.MAX_VALUE);
        uninstallBtn.getStyleClass().add("btn-danger");
        uninstallBtn.setOnAction(e -> handleUninstall(def.id));

        // Registered so runServiceTask can disable all three while any service action is running.
        serviceActionButtons.add(primaryBtn);
        serviceActionButtons.add(refreshBtn);
        serviceActionButtons.add(uninstallBtn);

        bodyArea.getChildren().addAll(primaryBtn, refreshBtn, uninstallBtn);

        card.getChildren().addAll(titleLabel, descLabel, bodyArea);
        return card;
    }

    private VBox buildBrowserUtilityCard() {
        VBox card = new VBox(12);
        card.getStyleClass().addAll("dash-card", "surface-card");
        card.setPrefWidth(280);
        card.setMinHeight(300);
        card.setAlignment(Pos.TOP_CENTER);
        card.setPadding(new Insets(20));

        Label iconLbl = new Label("B");
        iconLbl.setStyle("-fx-font-size: 28px; -fx-font-weight: 800; -fx-text-fill: white; -fx-background-color: #2f6fdd; -fx-background-radius: 24; -fx-alignment: center;");
        iconLbl.setPrefSize(48, 48);

        Label browserTitle = new Label("SECURE BROWSER");
        browserTitle.getStyleClass().add("card-title");

        Label descLabel = new Label("Optimized secure browser settings for CSP portals. Java configuration utility.");
        descLabel.setWrapText(true);
        descLabel.setTextAlignment(TextAlignment.CENTER);
        descLabel.getStyleClass().add("card-copy");
        descLabel.setMinHeight(50);

        Button copyDesktopBtn = new Button("Add to Desktop");
        copyDesktopBtn.setMaxWidth(Double.MAX_VALUE);
        copyDesktopBtn.getStyleClass().add("btn-primary");
        // Runs directly on the FX thread, not through runServiceTask, so the running flag does not
        // guard it; it is only blocked while the buttons are disabled.
        copyDesktopBtn.setOnAction(e -> {
            try {
                BrowserUtility.addDesktopShortcut();
                showToast("Shortcut created on Desktop.", Toast.ToastType.SUCCESS);
            } catch (Exception ex) {
                showToast("Failed to create shortcut.", Toast.ToastType.ERROR);
            }
        });

        Button timezoneBtn = new Button("Timezone");
        timezoneBtn.setMaxWidth(Double.MAX_VALUE);
        timezoneBtn.getStyleClass().add("btn-secondary");
        // Goes through runServiceTask, so it shares the single-action gate and the overlay with
        // the module actions.
        timezoneBtn.setOnAction(e -> runServiceTask(() -> {
            Path timezoneExe = InstallerUtils.resolveResourcePath("exes/timezone/bin/timezone.exe");
            if (!Files.exists(timezoneExe)) {
                // The message of this exception is appended to the failure text, giving "Timezone
                // configuration failed. Timezone utility not found.".
                throw new IOException("Timezone utility not found.");
            }
            Platform.runLater(() -> {
                if (progressStatusLabel != null) progressStatusLabel.setText("Configuring Timezone...");
                // A negative progress value puts the JavaFX progress bar into indeterminate mode,
                // since this tool reports no steps.
                if (taskProgressBar != null) taskProgressBar.setProgress(-1);
            });
            // The tool runs with its own folder as the working directory; a non-zero exit code,
            // say 5, becomes the toast "Timezone configuration failed. Utility failed with exit
            // code: 5".
            int exitCode = InstallerUtils.runElevated(timezoneExe.toString(), timezoneExe.getParent().toString());
            if (exitCode != 0) {
                throw new IOException("Utility failed with exit code: " + exitCode);
            }
            Platform.runLater(() -> showToast("Timezone synchronized successfully.", Toast.ToastType.SUCCESS));
        }, "Timezone configuration failed."));

        // Registered so that these two are also disabled while a service action runs.
        serviceActionButtons.add(copyDesktopBtn);
        serviceActionButtons.add(timezoneBtn);

        card.getChildren().addAll(iconLbl, browserTitle, descLabel, copyDesktopBtn, timezoneBtn);
        return card;
    }

    /**
     * The switch runs on the worker thread inside runServiceTask; an unknown id throws, and the
     * thrown message reaches the user through the failure toast.
     */
    private void handleInstall(String moduleId) {
        runServiceTask(() -> {
            // Built per action so each installer reports through the shared progress label and
            // bar.
            InstallerUtils.ProgressCallback callback = buildProgressCallback();
            switch (moduleId) {
                case "iwinnac" -> IWinNacInstaller.install(callback);
                case "morpho" -> MorphoInstaller.install(callback);
                case "mantra" -> MantraInstaller.install(callback);
                default -> throw new IllegalArgumentException("Unknown module: " + moduleId);
            }
        }, "Installation failed.");
    }

    /**
     * Same dispatch as handleInstall with the refresh entry points; any exception becomes "Refresh
     * failed." plus its message.
     */
    private void handleRefresh(String moduleId) {
        runServiceTask(() -> {
            InstallerUtils.ProgressCallback callback = buildProgressCallback();
            switch (moduleId) {
                case "iwinnac" -> IWinNacInstaller.refresh(callback);
                case "morpho" -> MorphoInstaller.refresh(callback);
                case "mantra" -> MantraInstaller.refresh(callback);
                default -> throw new IllegalArgumentException("Unknown module: " + moduleId);
            }
        }, "Refresh failed.");
    }

    /**
     * Same dispatch as handleInstall with the uninstall entry points; any exception becomes
     * "Uninstall failed." plus its message.
     */
    private void handleUninstall(String moduleId) {
        runServiceTask(() -> {
            InstallerUtils.ProgressCallback callback = buildProgressCallback();
            switch (moduleId) {
                case "iwinnac" -> IWinNacInstaller.uninstall(callback);
                case "morpho" -> MorphoInstaller.uninstall(callback);
                case "mantra" -> MantraInstaller.uninstall(callback);
                default -> throw new IllegalArgumentException("Unknown module: " + moduleId);
            }
        }, "Uninstall failed.");
    }

    /**
     * Installers call this from the worker thread, so each update is posted to the FX thread
     * before it touches the controls.
     */
    private InstallerUtils.ProgressCallback buildProgressCallback() {
        return (msg, pct) -> Platform.runLater(() -> {
            if (progressStatusLabel != null) progressStatusLabel.setText(msg);
            // Maps a percentage to the bar's 0..1 range, e.g. 45 becomes 0.45.
            if (taskProgressBar != null) taskProgressBar.setProgress(pct / 100.0);
            // A value of 100 or more also shows the message as a success toast, so the installer's
            // final message doubles as the completion notice.
            if (pct >= 100) {
                showToast(msg, Toast.ToastType.SUCCESS);
            }
        });
    }

    /**
     * Called on the FX thread from button handlers, so the check and set of the flag below happen
     * on one thread and two presses cannot both pass.
     */
    private void runServiceTask(CheckedAction action, String failureMessage) {
        if (serviceActionRunning) {
            // A second request is refused rather than queued.
            showToast("Another service action is already running.", Toast.ToastType.INFO);
            return;
        }
        serviceActionRunning = true;
        setServiceActionsDisabled(true);
        if (progressOverlay != null) {
            progressOverlay.setVisible(true);
            progressOverlay.setManaged(true);
        }

        Thread worker = new Thread(() -> {
            try {
                action.run();
            } catch (Exception e) {
                String detail = e.getMessage();
                // Appends the exception's message after a space when it has text, e.g.
                // "Installation failed." plus "Access denied" gives "Installation failed. Access
                // denied"; a null or blank message leaves the base text alone.
                String message = failureMessage + (detail != null && !detail.isBlank() ? " " + detail : "");
                Platform.runLater(() -> showToast(message, Toast.ToastType.ERROR));
            } finally {
                // Cleared in finally so a failed action still frees the gate; the flag drops
                // before the buttons are re-enabled on the FX thread.
                serviceActionRunning = false;
                Platform.runLater(() -> {
                    setServiceActionsDisabled(false);
                    if (progressOverlay != null) {
                        progressOverlay.setVisible(false);
                        progressOverlay.setManaged(false);
                    }
                });
            }
        }, "service-action-worker");
        worker.setDaemon(true);
        worker.start();
    }

    /**
     * Touches only buttons in the current registry; buttons from cards removed by an earlier
     * rebuild are no longer listed.
     */
    private void setServiceActionsDisabled(boolean disabled) {
        for (Button button : serviceActionButtons) {
            button.setDisable(disabled);
        }
    }

    /**
     * Reached only from the admin-only menu item; its queries run on the FX thread, so the dialog
     * opens after the pending list has loaded.
     */
    private void showApprovalDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.getDialogPane().getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
        dialog.setTitle("Admin - Approve Users");
        dialog.setHeaderText("Pending User Registrations");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.CLOSE);

        VBox container = new VBox(10);
        container.setPrefWidth(500);
        container.setPadding(new Insets(20));
        
        ListView<UserApprovalItem> list = new ListView<>();
        // Filled before the dialog is shown; a load failure shows an error toast and leaves the
        // list empty.
        refreshApprovalList(list);
        
        Button approveBtn = new Button("Approve Selected");
        approveBtn.getStyleClass().add("btn-primary");
        approveBtn.setOnAction(e -> {
            UserApprovalItem selected = list.getSelectionModel().getSelectedItem();
            if (selected != null) {
                // Matches by email, then reloads the list; the approved row drops out because the
                // query selects only unapproved users.
                approveUser(selected.email);
                refreshApprovalList(list);
            }
        });
        
        container.getChildren().addAll(list, approveBtn);
        dialog.getDialogPane().setContent(container);
        dialog.showAndWait();
    }

    /**
     * The list shows each row through UserApprovalItem.toString, as name and email; phone and the
     * last column are read but not displayed.
     */
    private void refreshApprovalList(ListView<UserApprovalItem> list) {
        list.getItems().clear();
        try (Connection conn = DBConnection.connect(); Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery("SELECT name, email, phone, kocode FROM users WHERE approved = FALSE");
            while (rs.next()) {
                list.getItems().add(new UserApprovalItem(rs.getString("name"), rs.getString("email"), rs.getString("phone"), rs.getString("kocode")));
            }
        } catch (Exception e) { e.printStackTrace(); showToast("Failed to load pending users.", Toast.ToastType.ERROR); }
    }

    private void approveUser(String email) {
        // The email is bound as a parameter, not joined into the SQL text.
        try (Connection conn = DBConnection.connect(); PreparedStatement ps = conn.prepareStatement("UPDATE users SET approved = TRUE WHERE email = ?")) {
            ps.setString(1, email);
            ps.executeUpdate();
            // The updated row count is not read here, so this toast follows any update that does
            // not throw.
            showToast("User approved.", Toast.ToastType.SUCCESS);
        } catch (Exception e) { e.printStackTrace(); showToast("Failed to approve user.", Toast.ToastType.ERROR); }
    }

    @FXML
    private void openReportDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.getDialogPane().getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
        dialog.setTitle("Submit Report");
        dialog.setHeaderText("Provide details for your technical report.");
        ButtonType submitButton = new ButtonType("Submit", ButtonBar.ButtonData.OK_DONE);
        dialog.getDialogPane().getButtonTypes().addAll(submitButton, ButtonType.CANCEL);
        VBox content = new VBox(10);
        content.setPadding(new Insets(20));
        TextField titleField = new TextField();
        titleField.setPromptText("Enter report title");
        TextArea descriptionArea = new TextArea();
        descriptionArea.setPromptText("Describe the problem...");
        descriptionArea.setPrefRowCount(5);
        content.getChildren().addAll(new Label("Title:"), titleField, new Label("Description:"), descriptionArea);
        dialog.getDialogPane().setContent(content);

        // showAndWait yields the chosen button, or empty when the dialog is closed; only the
        // Submit button leads to a save.
        dialog.showAndWait().ifPresent(result -> {
            if (result == submitButton) {
                String title = titleField.getText().trim();
                String description = descriptionArea.getText().trim();
                // Input is trimmed first, so a title or description of only spaces counts as empty
                // and nothing is saved.
                if (title.isEmpty() || description.isEmpty()) {
                    showToast("Please fill all fields.", Toast.ToastType.ERROR);
                    return;
                }
                saveComplaint(title, description);
            }
        });
    }

    /**
     * Stores the title and description under the current session's id, name and email; the success
     * toast appears only when at least one row was inserted.
     */
    private void saveComplaint(String title, String description) {
        try (Connection conn = DBConnection.connect();
             PreparedStatement stmt = conn.prepareStatement("INSERT INTO complaints (user_id, name, email, title, description) VALUES (?, ?, ?, ?, ?)")) {
            stmt.setInt(1, activeSession.getId());
            stmt.setString(2, activeSession.getName());
            stmt.setString(3, activeSession.getEmail());
            stmt.setString(4, title);
            stmt.setString(5, description);
            if (stmt.executeUpdate() > 0) {
                showToast("Report submitted.", Toast.ToastType.SUCCESS);
            }
        } catch (Exception e) {
            showToast("Failed to submit.", Toast.ToastType.ERROR);
        }
    }

    /**
     * Entries are loaded once when the dialog opens and do not refresh while it stays open.
     */
    private void showComplaintsDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.getDialogPane().getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
        dialog.setTitle("My Complaints");
        dialog.setHeaderText("Status of your technical reports");
        VBox container = new VBox(10);
        container.setPrefWidth(500);
        container.setPadding(new Insets(20));
        ListView<String> listView = new ListView<>();
        refreshMyComplaints(listView);
        container.getChildren().addAll(new Label("Your previous reports:"), listView);
        dialog.getDialogPane().setContent(container);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        dialog.showAndWait();
    }

    /**
     * Newest first; each entry reads like "[status] title (timestamp)". A failure prints the trace
     * and leaves the list empty with no toast.
     */
    private void refreshMyComplaints(ListView<String> listView) {
        listView.getItems().clear();
        try (Connection conn = DBConnection.connect();
             PreparedStatement stmt = conn.prepareStatement("SELECT title, status, created_at FROM complaints WHERE user_id = ? ORDER BY created_at DESC")) {
            stmt.setInt(1, activeSession.getId());
            ResultSet rs = stmt.executeQuery();
            while (rs.next()) {
                listView.getItems().add("[" + rs.getString("status") + "] " + rs.getString("title") + " (" + rs.getTimestamp("created_at") + ")");
            }
        } catch (Exception e) { e.printStackTrace(); }
    }

    @FXML
    private void showProfile() {
        // Does nothing before initializeDashboard has stored a session.
        if (activeSession == null) return;
        Alert alert = new Alert(Alert.AlertType.INFORMATION);
        alert.setTitle("Account Information");
        alert.setHeaderText(activeSession.getDisplayName());
        // Prints the expiry through its own toString, not through DATE_FORMAT, so its format can
        // differ from the header line.
        alert.setContentText("Email: " + activeSession.getEmail() + "\n" + "Expiry: " + activeSession.getExpiryDate() + "\n" + "Role: " + (activeSession.isAdmin() ? "Administrator" : "Standard User"));
        alert.showAndWait();
    }

    @FXML
    public void logout() {
        // Finds the stage through the title label's scene, so this overload works only while the
        // dashboard scene is still on the window.
        logout((Stage) softwareTitleLabel.getScene().getWindow());
    }

    // The update page has replaced the dashboard's scene, so its button hands in the stage itself.
    private void logout(Stage stage) {
        // Stopped before the scene changes so no further checks run against a session that has
        // ended.
        stopSessionValidation();
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/dormeza/login.fxml"));
            // A load failure is only printed, leaving the current scene in place.
            Scene scene = new Scene(loader.load());
            scene.getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
            stage.setScene(scene);
            stage.show();
        } catch (IOException e) { e.printStackTrace(); }
    }

    private void showUpdateRequiredPage(String requiredVersion) {
        // Stopped first so the timer cannot trigger a second update page or a logout on a scene
        // that has been replaced.
        stopSessionValidation();
        // Posted to the FX thread even when called from it, so the swap happens on a later pulse
        // after the current handler finishes.
        Platform.runLater(() -> {
            try {
                // If the dashboard is not attached to a window there is no stage to swap, so the
                // call does nothing.
                if (softwareTitleLabel == null || softwareTitleLabel.getScene() == null || softwareTitleLabel.getScene().getWindow() == null) {
                    return;
                }
                VBox root = new VBox(20);
                root.setAlignment(Pos.CENTER);
                root.getStyleClass().addAll("content-pane", "dashboard-root");
                root.setStyle("-fx-padding: 50;");
                Label title = new Label("Application Update Required");
                title.getStyleClass().add("page-title");
                title.setStyle("-fx-text-fill: #ffc1ca;");
                Label message = new Label("Your application version (V" + App.APP_VERSION + ") is out of date.\n" + "The database requires version V" + requiredVersion + ".\n\n" + "Please update your application to continue using standard services.");
                message.getStyleClass().add("page-subtitle");
                message.setStyle("-fx-text-alignment: center; -fx-line-spacing: 5;");
                Button logoutBtn = new Button("Go to Login");
                logoutBtn.getStyleClass().add("btn-secondary");
                logoutBtn.setOnAction(e -> logout((Stage) logoutBtn.getScene().getWindow()));
                root.getChildren().addAll(title, message, logoutBtn);
                // Fixed 700 by 500 scene; the stylesheet is added only if the resource exists, so
                // a missing file does not stop the page.
                Scene scene = new Scene(root, 700, 500);
                if (App.class.getResource("/com/dormeza/app.css") != null) {
                    scene.getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
                }
                Stage stage = (Stage) softwareTitleLabel.getScene().getWindow();
                stage.setTitle("CSP SUPPORT TOOLS - Update Required");
                stage.setScene(scene);
                stage.show();
            } catch (Exception e) { e.printStackTrace(); }
        });
    }

    /**
     * setAll replaces the container's children, so a repeated call does not stack logos; a missing
     * or unreadable image falls back to a text label.
     */
    private void setupLogo() {
        if (logoContainer == null) return;
        try (InputStream is = getClass().getResourceAsStream("/img/logo.png")) {
            if (is != null) {
                Image logo = new Image(is);
                ImageView logoView = new ImageView(logo);
                logoView.setFitHeight(32);
                logoView.setPreserveRatio(true);
                logoContainer.getChildren().setAll(logoView);
            } else {
                throw new IllegalStateException("Logo missing");
            }
        } catch (Exception e) {
            Label fallback = new Label("P");
            fallback.setStyle("-fx-font-weight: 800; -fx-text-fill: white;");
            logoContainer.getChildren().setAll(fallback);
        }
    }

    /**
     * Only "running" and "maintenance" get their own colors, compared case-insensitively;
     * everything else, including "checking" and "unknown", gets the third style.
     */
    private String resolveStatusStyle(String status) {
        if ("running".equalsIgnoreCase(status)) return "-fx-text-fill: #91f0c3; -fx-font-weight: 800;";
        if ("maintenance".equalsIgnoreCase(status)) return "-fx-text-fill: #ffd18b; -fx-font-weight: 800;";
        return "-fx-text-fill: #ffc1ca; -fx-font-weight: 800;";
    }

    /**
     * Toasts attach to the stage holding the title label; with no scene attached the message is
     * dropped without any error.
     */
    private void showToast(String message, Toast.ToastType type) {
        if (softwareTitleLabel != null && softwareTitleLabel.getScene() != null) {
            Stage stage = (Stage) softwareTitleLabel.getScene().getWindow();
            Toast.show(stage, message, type);
        }
    }

    /**
     * Fields are assigned in the constructor's own argument order, which puts the display name
     * before the id.
     */
    private static class AppModuleDefinition {
        String id, displayName, iconPath, description;
        AppModuleDefinition(String displayName, String id, String iconPath, String description) {
            this.displayName = displayName;
            this.id = id;
            this.iconPath = iconPath;
            this.description = description;
        }
    }

    /**
     * toString is what the ListView's default cells display, giving text like "name (email)".
     */
    private static class UserApprovalItem {
        String name, email, phone, kocode;
        UserApprovalItem(String name, String email, String phone, String kocode) {
            this.name = name; this.email = email; this.phone = phone; this.kocode = kocode;
        }
        @Override public String toString() { return name + " (" + email + ")"; }
    }

    /**
     * Allows action lambdas to throw checked exceptions such as IOException, which runServiceTask
     * catches and turns into a failure toast.
     */
    @FunctionalInterface
    private interface CheckedAction {
        void run() throws Exception;
    }
}
