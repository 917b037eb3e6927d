/*
 * Drives the administrator workspace: once login hands over a session, initializeAdmin stores it,
 * loads the header branding, starts a recurring device-session check and opens the dashboard. Each
 * sidebar handler builds its view in code and passes it to setView, which swaps it into
 * contentArea and highlights the matching button. Users, complaints and the configuration row are
 * read and written with direct JDBC through DBConnection. Device requests, device resets and
 * session checks go through the AuthGateway. Most database reads run on the JavaFX thread; only
 * the branding fetch and the session check use daemon threads, which post their results back with
 * Platform.runLater.
 */
package com.dormeza.controller;

import com.dormeza.App;
import com.dormeza.model.DeviceRequestSummary;
import com.dormeza.model.UserSession;
import com.dormeza.service.AuthGateway;
import com.dormeza.service.AuthGatewayFactory;
import com.dormeza.service.DeviceIdentityService;
import com.dormeza.service.DeviceIdentityService.DeviceIdentity;
import com.dormeza.util.DBConnection;
import com.dormeza.util.Toast;
import com.dormeza.util.Toast.ToastType;

import java.io.IOException;
import java.sql.Connection;
import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.time.LocalDate;

import javafx.animation.KeyFrame;
import javafx.animation.Timeline;
import javafx.application.Platform;
import javafx.beans.property.SimpleStringProperty;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.collections.transformation.FilteredList;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.Node;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.FlowPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.HBox;
import javafx.scene.layout.Priority;
import javafx.scene.layout.Region;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.TilePane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.util.Duration;

import org.mindrot.jbcrypt.BCrypt;

/**
 * Holds the admin session and the validation timeline as its only long-lived state; every view is
 * rebuilt from the database each time it is shown, so no table data is cached between views.
 */
public class AdminPanelController {

    /**
     * Host for the current page; setView replaces its children, and its scene is also used to find
     * the window for toasts and logout.
     */
    @FXML
    private StackPane contentArea;
    @FXML
    private StackPane logoContainer;
    @FXML
    private Label adminSoftwareTitleLabel;
    @FXML
    private Label adminHeaderStatusLabel;
    
    /**
     * These four buttons are the full set whose active style setView clears, so a new sidebar
     * entry must be added there too or it will keep its highlight.
     */
    @FXML private Button btnDashboard;
    @FXML private Button btnUsers;
    @FXML private Button btnComplaints;
    @FXML private Button btnSettings;

    /**
     * Stays null until initializeAdmin runs; validateActiveSession does nothing while it is null,
     * and the approve, reject and reset actions pass its id to the gateway as the acting admin.
     */
    private UserSession adminSession;
    /**
     * Resolved once when the controller is created and shared by the session check, device-request
     * actions and binding resets.
     */
    private final AuthGateway authGateway = AuthGatewayFactory.getGateway();
    /**
     * At most one timeline runs at a time, because startSessionValidation stops any previous one
     * before creating a new one.
     */
    private Timeline sessionValidationTimeline;

    /**
     * The session is stored before the timeline starts, so the first check never sees a null
     * session; branding is requested before the dashboard so the header placeholders appear at
     * once.
     */
    public void initializeAdmin(UserSession session) {
        this.adminSession = session;
        setupBranding();
        startSessionValidation();
        showDashboardView();
    }

    private void startSessionValidation() {
        // Stopping first means calling initializeAdmin again replaces the check instead of adding
        // a second timeline that would also fire every 30 seconds.
        stopSessionValidation();
        // The single key frame sits at 30 seconds, so the first check happens 30 seconds after
        // start, not immediately, and then repeats every 30 seconds.
        sessionValidationTimeline = new Timeline(
                new KeyFrame(Duration.seconds(30), event -> validateActiveSession())
        );
        sessionValidationTimeline.setCycleCount(Timeline.INDEFINITE);
        sessionValidationTimeline.play();
    }

    private void stopSessionValidation() {
        if (sessionValidationTimeline != null) {
            sessionValidationTimeline.stop();
            // Clearing the field makes a later stop call, such as the one in logout, a no-op.
            sessionValidationTimeline = null;
        }
    }

    private void validateActiveSession() {
        if (adminSession == null) {
            return;
        }

        // Timeline handlers run on the JavaFX thread, so the identity lookup and gateway call move
        // to a worker thread to keep the UI responsive while they wait.
        Thread worker = new Thread(() -> {
            try {
                DeviceIdentity identity = DeviceIdentityService.getOrCreateIdentity();
                boolean valid = authGateway.validateSession(adminSession, identity);
                // Only an explicit false from the gateway ends the session; any exception is
                // swallowed by the catch below and leaves the admin logged in until a later check.
                if (!valid) {
                    // The toast and the scene change touch JavaFX nodes, so they are sent back to
                    // the application thread.
                    Platform.runLater(() -> {
                        showToast("This admin session is no longer authorized for the approved device.", ToastType.ERROR);
                        // logout does not read its event argument, so null is enough when it is
                        // called from code.
                        logout(null);
                    });
                }
            } catch (Exception ignored) {
            }
        }, "admin-session-validation");
        // Marked as a daemon so a check still in progress does not keep the JVM alive after the
        // window closes.
        worker.setDaemon(true);
        worker.start();
    }

    private void setupBranding() {
        try {
            // Any exception while loading or wrapping the logo falls through to the catch, which
            // puts a one-letter text label in its place.
            Image logo = new Image(getClass().getResourceAsStream("/img/logo.png"));
            ImageView logoView = new ImageView(logo);
            logoView.setFitHeight(24);
            logoView.setPreserveRatio(true);
            logoContainer.getChildren().setAll(logoView);
        } catch (Exception e) {
            Label fallback = new Label("P");
            fallback.getStyleClass().add("brand-text");
            logoContainer.getChildren().setAll(fallback);
        }

        // Each label is checked for null because the FXML layout may not inject it; every later
        // write to these labels in this method repeats the check.
        if (adminSoftwareTitleLabel != null) {
            adminSoftwareTitleLabel.setText("CSP SERVICE WORKSPACE");
        }

        if (adminHeaderStatusLabel != null) {
            // Placeholder values stay visible until the background fetch returns, and they remain
            // if the fetch finds no row or fails.
            adminHeaderStatusLabel.setText("CHECKING...");
            adminHeaderStatusLabel.setStyle(resolveStatusStyle("checking"));
        }

        // Reads configuration row 1 off the JavaFX thread; the connection and statement are closed
        // by try-with-resources, and errors are ignored, leaving the placeholders in place.
        Thread brandingFetcher = new Thread(() -> {
            try (Connection conn = DBConnection.connect(); Statement stmt = conn.createStatement()) {
                ResultSet rs = stmt.executeQuery("SELECT software_name, server_status FROM configuration WHERE id = 1");
                if (rs.next()) {
                    String appName = rs.getString("software_name");
                    String status = rs.getString("server_status");
                    // The values are captured in effectively final locals so the runLater lambda
                    // can apply them on the JavaFX thread.
                    Platform.runLater(() -> {
                        if (adminSoftwareTitleLabel != null) {
                            adminSoftwareTitleLabel.setText(appName.toUpperCase());
                        }
                        if (adminHeaderStatusLabel != null) {
                            adminHeaderStatusLabel.setText(status.toUpperCase());
                            // The style follows the status text, so "Running" turns the label
                            // green, "Maintenance" amber, and anything else pink.
                            adminHeaderStatusLabel.setStyle(resolveStatusStyle(status));
                        }
                    });
                }
            } catch (Exception ignored) {
            }
        }, "admin-branding-fetcher");
        brandingFetcher.setDaemon(true);
        brandingFetcher.start();
    }

    private void setView(Node node, Button activeBtn) {
        // Every page is wrapped in a transparent scroll pane that fits the available width and
        // height, so a page taller than the window scrolls instead of being clipped.
        ScrollPane scrollPane = new ScrollPane(node);
        scrollPane.setFitToWidth(true);
        scrollPane.setFitToHeight(true);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-border-color: transparent;");
        
        // setAll drops the previous page, so its tables and listeners are no longer displayed and
        // are rebuilt the next time the page is shown.
        contentArea.getChildren().setAll(scrollPane);
        
        // Update sidebar active state
        btnDashboard.getStyleClass().remove("sidebar-btn-active");
        btnUsers.getStyleClass().remove("sidebar-btn-active");
        btnComplaints.getStyleClass().remove("sidebar-btn-active");
        btnSettings.getStyleClass().remove("sidebar-btn-active");
        // Passing null leaves all four sidebar buttons without the active style.
        if (activeBtn != null) {
            activeBtn.getStyleClass().add("sidebar-btn-active");
        }
    }

    @FXML
    public void showDashboardView() {
        // Built fresh on every call, so the counts reflect the database at the moment the
        // dashboard is opened.
        VBox root = new VBox(30);
        root.setPadding(new Insets(30));
        root.getStyleClass().add("content-pane");

        Label title = new Label("System Overview");
        title.getStyleClass().add("page-title");

        TilePane statsPane = new TilePane();
        statsPane.setHgap(25);
        statsPane.setVgap(25);
        statsPane.setPrefColumns(4);
        statsPane.setTileAlignment(Pos.TOP_LEFT);

        // The counters start at zero and keep that value if the connection or any query fails,
        // since the catch only prints the error.
        int totalUsers = 0;
        int pendingUsers = 0;
        int expiredUsers = 0;
        int activeComplaints = 0;

        // One statement serves all four counts; under JDBC, running a new query on the same
        // statement closes its previous result set, which is why rs can simply be reassigned.
        try (Connection conn = DBConnection.connect(); Statement stmt = conn.createStatement()) {
            ResultSet rs = stmt.executeQuery("SELECT COUNT(*) FROM users");
            if(rs.next()) totalUsers = rs.getInt(1);
            rs = stmt.executeQuery("SELECT COUNT(*) FROM users WHERE approved = FALSE");
            if(rs.next()) pendingUsers = rs.getInt(1);
            // The comparison is strict, so an account expiring today is not counted; it is counted
            // from the next day on, using the database's current date.
            rs = stmt.executeQuery("SELECT COUNT(*) FROM users WHERE expiry_date < CURRENT_DATE");
            if(rs.next()) expiredUsers = rs.getInt(1);
            // Only complaints whose status is exactly 'Pending' count as open.
            rs = stmt.executeQuery("SELECT COUNT(*) FROM complaints WHERE status = 'Pending'");
            if(rs.next()) activeComplaints = rs.getInt(1);
        } catch (Exception e) { e.printStackTrace(); }

        statsPane.getChildren().addAll(
            createStatCard("Total Accounts", String.valueOf(totalUsers), "#6ea8ff", "All registered users"),
            createStatCard("Pending Access", String.valueOf(pendingUsers), "#ffd18b", "Awaiting approval"),
            createStatCard("Expired Services", String.valueOf(expiredUsers), "#ffc1ca", "Need renewal"),
            createStatCard("Open Reports", String.valueOf(activeComplaints), "#91f0c3", "Active support queue")
        );

        root.getChildren().addAll(title, statsPane);
        setView(root, btnDashboard);
    }

    /**
     * The colour sets both the left border, made thicker by the 1 1 1 6 widths, and the value
     * text, so each metric card is tinted by one accent.
     */
    private VBox createStatCard(String title, String value, String color, String note) {
        VBox card = new VBox(10);
        card.getStyleClass().addAll("dash-card", "metric-card");
        card.setStyle("-fx-border-color: " + color + "; -fx-border-width: 1 1 1 6;");

        Label lblTitle = new Label(title.toUpperCase());
        lblTitle.getStyleClass().add("metric-title");

        Label lblValue = new Label(value);
        lblValue.getStyleClass().add("metric-value");
        lblValue.setStyle("-fx-text-fill: " + color + ";");

        Label lblNote = new Label(note);
        lblNote.getStyleClass().add("metric-note");

        card.getChildren().addAll(lblTitle, lblValue, lblNote);
        return card;
    }

    @FXML
    public void showUsersView() {
        VBox root = new VBox(25);
        root.setPadding(new Insets(30));
        root.getStyleClass().add("content-pane");

        // Top Header
        FlowPane header = new FlowPane(20, 15);
        header.setAlignment(Pos.CENTER_LEFT);
        
        Label title = new Label("User Directory");
        title.getStyleClass().add("page-title");
        
        TextField searchField = new TextField();
        searchField.setPromptText("Filter users by name or email...");
        searchField.getStyleClass().add("search-field");
        
        // These four strings must match the ones updateFilter compares against; any other value
        // applies no expiry filter.
        ComboBox<String> expiryFilter = new ComboBox<>(FXCollections.observableArrayList("All Users", "Expired", "Expiring Soon (30 days)", "Active"));
        expiryFilter.setValue("All Users");
        expiryFilter.setPrefWidth(220);
        
        Button btnAdd = new Button("New User");
        btnAdd.getStyleClass().add("btn-primary");
        // Passing null opens the form in create mode.
        btnAdd.setOnAction(e -> showUserForm(null));

        Region spacer = new Region();
        HBox.setHgrow(spacer, Priority.ALWAYS);

        Button btnRequests = new Button("Device Requests");
        btnRequests.getStyleClass().add("btn-secondary");
        btnRequests.setOnAction(e -> showDeviceRequestsDialog());

        header.getChildren().addAll(title, searchField, expiryFilter, spacer, btnRequests, btnAdd);

        // Table Setup
        TableView<UserRecord> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(table, Priority.ALWAYS);

        TableColumn<UserRecord, String> nameCol = new TableColumn<>("Full Name");
        // The cell value factories read the package-private record fields directly, one per
        // column.
        nameCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().name));
        nameCol.setMinWidth(150);

        TableColumn<UserRecord, String> emailCol = new TableColumn<>("Email Address");
        emailCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().email));
        emailCol.setMinWidth(200);

        TableColumn<UserRecord, String> koCol = new TableColumn<>("KO Code");
        koCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().kocode));
        koCol.setMinWidth(100);

        TableColumn<UserRecord, String> expiryCol = new TableColumn<>("Expiry Date");
        // LocalDate.toString gives the ISO form, for example 2025-03-01, and fetchUsers always
        // sets this field, so it is not null here.
        expiryCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().expiryDate.toString()));
        expiryCol.setMinWidth(110);

        TableColumn<UserRecord, String> statusCol = new TableColumn<>("Status");
        statusCol.setMinWidth(100);
        // This column has no value factory, so its item is always null; the cell takes the record
        // from its table row instead.
        statusCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                // Cells are reused as the table scrolls, so empty rows and rows without a record
                // must clear the graphic rather than keep an old pill.
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                    return;
                }
                UserRecord record = getTableRow().getItem();
                Label label = new Label(record.approved ? "ACTIVE" : "PENDING");
                label.getStyleClass().addAll("status-pill", record.approved ? "status-resolved" : "status-pending");
                setGraphic(label);
            }
        });

        TableColumn<UserRecord, String> deviceCol = new TableColumn<>("Device Binding");
        deviceCol.setMinWidth(120);
        deviceCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                    return;
                }
                UserRecord record = getTableRow().getItem();
                // A null binding status is shown as UNBOUND; only a status equal to BOUND,
                // ignoring case, gets the resolved style, and every other value looks pending.
                String text = record.deviceBindingStatus == null ? "UNBOUND" : record.deviceBindingStatus;
                Label label = new Label(text.toUpperCase());
                label.getStyleClass().addAll("status-pill", "BOUND".equalsIgnoreCase(text) ? "status-resolved" : "status-pending");
                setGraphic(label);
            }
        });

        TableColumn<UserRecord, Void> actionCol = new TableColumn<>("Actions");
        actionCol.setMinWidth(280);
        // Each cell creates its buttons once and reuses them; the handlers look up the row's
        // record at click time because the same cell can show different users as the table
        // scrolls.
        actionCol.setCellFactory(param -> new TableCell<>() {
            private final Button editBtn = new Button("Edit");
            private final Button resetBtn = new Button("Reset Device");
            private final Button deleteBtn = new Button("Delete");
            private final HBox pane = new HBox(8, editBtn, resetBtn, deleteBtn);
            {
                editBtn.getStyleClass().add("btn-secondary");
                resetBtn.getStyleClass().add("btn-primary");
                deleteBtn.getStyleClass().add("btn-danger");
                editBtn.setOnAction(e -> {
                    UserRecord record = getTableRow().getItem();
                    if (record != null) {
                        showUserForm(record);
                    }
                });
                resetBtn.setOnAction(e -> {
                    UserRecord record = getTableRow().getItem();
                    if (record != null) {
                        resetDeviceBinding(record);
                    }
                });
                deleteBtn.setOnAction(e -> {
                    UserRecord record = getTableRow().getItem();
                    if (record != null) {
                        deleteUser(record);
                    }
                });
            }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                // The buttons are shown on every non-empty row; the click handlers still check for
                // a missing record.
                setGraphic(empty ? null : pane);
            }
        });

        table.getColumns().addAll(nameCol, emailCol, koCol, expiryCol, statusCol, deviceCol, actionCol);
        
        // Fetch & Filter Data
        ObservableList<UserRecord> allUsers = fetchUsers();
        // The starting predicate accepts every row, so the table shows all users until the search
        // text or the filter changes.
        FilteredList<UserRecord> filteredData = new FilteredList<>(allUsers, p -> true);
        
        // Listeners for search and filter
        searchField.textProperty().addListener((observable, oldValue, newValue) -> updateFilter(filteredData, newValue, expiryFilter.getValue()));
        expiryFilter.valueProperty().addListener((observable, oldValue, newValue) -> updateFilter(filteredData, searchField.getText(), newValue));
        
        table.setItems(filteredData);

        root.getChildren().addAll(header, table);
        setView(root, btnUsers);
    }

    private void updateFilter(FilteredList<UserRecord> filteredData, String searchText, String expiryType) {
        filteredData.setPredicate(user -> {
            boolean matchesSearch = searchText == null || searchText.isEmpty() ||
                                    user.name.toLowerCase().contains(searchText.toLowerCase()) ||
                                    user.email.toLowerCase().contains(searchText.toLowerCase());
            
            boolean matchesExpiry = true;
            // Today is taken each time the predicate runs, so the expiry buckets follow the
            // client's local date when the filter is applied.
            LocalDate today = LocalDate.now();
            if ("Expired".equals(expiryType)) {
                matchesExpiry = user.expiryDate.isBefore(today);
            } else if ("Expiring Soon (30 days)".equals(expiryType)) {
                // With today as day 0, an expiry on day 0 or day 29 counts as expiring soon, day
                // 30 does not because isBefore is strict, and day -1 falls under Expired.
                matchesExpiry = !user.expiryDate.isBefore(today) && user.expiryDate.isBefore(today.plusDays(30));
            } else if ("Active".equals(expiryType)) {
                // Active means not yet expired, so an account expiring today is both Active and
                // Expiring Soon.
                matchesExpiry = !user.expiryDate.isBefore(today);
            }
            
            return matchesSearch && matchesExpiry;
        });
    }

    private ObservableList<UserRecord> fetchUsers() {
        ObservableList<UserRecord> users = FXCollections.observableArrayList();
        // Reads every user row in one query; fields are taken by column name, so the table must
        // keep these names.
        try (Connection conn = DBConnection.connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM users")) {
            while (rs.next()) {
                users.add(new UserRecord(
                    rs.getInt("id"), rs.getString("name"), rs.getString("email"),
                    rs.getString("phone"), rs.getString("kocode"),
                    rs.getDate("expiry_date").toLocalDate(),
                    rs.getBoolean("approved"), rs.getBoolean("is_admin"),
                    rs.getString("device_binding_status")
                ));
            }
        } catch (Exception e) { e.printStackTrace(); }
        // If an exception stops the loop, the users gathered so far are still returned, and the
        // error is only printed.
        return users;
    }

    /**
     * A null user opens the dialog in create mode with empty fields; otherwise the fields are
     * filled from the record.
     */
    private void showUserForm(UserRecord user) {
        Dialog<ButtonType> dialog = new Dialog<>();
        // Dialogs open in their own window and do not inherit the main scene's stylesheet, so it
        // is added to each dialog pane.
        dialog.getDialogPane().getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
        dialog.setTitle(user == null ? "Register New User" : "Update User Profile");
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(15); grid.setVgap(15);
        grid.setPadding(new Insets(25));

        TextField nameField = new TextField(user != null ? user.name : "");
        TextField emailField = new TextField(user != null ? user.email : "");
        TextField phoneField = new TextField(user != null ? user.phone : "");
        TextField koField = new TextField(user != null ? user.kocode : "");
        // The password field always starts empty; on an edit, leaving it empty keeps the stored
        // password.
        PasswordField passField = new PasswordField();
        // New accounts default to expiring one year from today.
        DatePicker expiryPicker = new DatePicker(user != null ? user.expiryDate : LocalDate.now().plusYears(1));
        CheckBox approvedCheck = new CheckBox("Approved Account");
        CheckBox adminCheck = new CheckBox("Administrator Access");

        if (user != null) { approvedCheck.setSelected(user.approved); adminCheck.setSelected(user.isAdmin); }

        grid.add(new Label("Full Name:"), 0, 0); grid.add(nameField, 1, 0);
        grid.add(new Label("Email:"), 0, 1); grid.add(emailField, 1, 1);
        grid.add(new Label("Phone:"), 0, 2); grid.add(phoneField, 1, 2);
        grid.add(new Label("KO Code:"), 0, 3);grid.add(koField, 1, 3);
        grid.add(new Label("New Password:"), 0, 4); grid.add(passField, 1, 4);
        grid.add(new Label("Expiry Date:"), 0, 5); grid.add(expiryPicker, 1, 5);
        grid.add(approvedCheck, 1, 6); grid.add(adminCheck, 1, 7);

        ScrollPane scrollPane = new ScrollPane(grid);
        scrollPane.setFitToWidth(true);
        scrollPane.setPrefHeight(500);
        scrollPane.setStyle("-fx-background-color: transparent; -fx-background: transparent; -fx-border-color: transparent;");
        dialog.getDialogPane().setContent(scrollPane);
        dialog.getDialogPane().setPrefWidth(550);

        // showAndWait blocks until the dialog closes; only OK saves, and the user list is then
        // rebuilt whether or not the save succeeded.
        dialog.showAndWait().ifPresent(result -> {
            if (result == ButtonType.OK) {
                saveUser(user, nameField.getText(), emailField.getText(), phoneField.getText(), koField.getText(), passField.getText(), expiryPicker.getValue(), approvedCheck.isSelected(), adminCheck.isSelected());
                showUsersView();
            }
        });
    }

    private void saveUser(UserRecord user, String name, String email, String phone, String kocode, String pass, LocalDate expiry, boolean approved, boolean isAdmin) {
        // A new user gets the password the admin types in; there is no shared default to fall
        // back on.
        if (user == null && pass.isEmpty()) {
            showToast("Enter a password for the new user", ToastType.ERROR);
            return;
        }
        try (Connection conn = DBConnection.connect()) {
            if (user == null) {
                String sql = "INSERT INTO users (name, email, phone, kocode, password, expiry_date, approved, is_admin) VALUES (?, ?, ?, ?, ?, ?, ?, ?)";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    pstmt.setString(1, name); pstmt.setString(2, email); pstmt.setString(3, phone);
                    // The password is stored as a BCrypt hash with a fresh salt, so the same
                    // password entered twice produces different stored values.
                    pstmt.setString(4, kocode); pstmt.setString(5, BCrypt.hashpw(pass, BCrypt.gensalt()));
                    pstmt.setDate(6, Date.valueOf(expiry)); pstmt.setBoolean(7, approved); pstmt.setBoolean(8, isAdmin);
                    pstmt.executeUpdate();
                }
            } else {
                // The password clause is added only when a new password is given; for example, an
                // empty password gives "...is_admin=? WHERE id=?" with eight placeholders.
                String sql = "UPDATE users SET name=?, email=?, phone=?, kocode=?, expiry_date=?, approved=?, is_admin=?" + (pass.isEmpty() ? "" : ", password=?") + " WHERE id=?";
                try (PreparedStatement pstmt = conn.prepareStatement(sql)) {
                    pstmt.setString(1, name); pstmt.setString(2, email); pstmt.setString(3, phone);
                    pstmt.setString(4, kocode); pstmt.setDate(5, Date.valueOf(expiry));
                    pstmt.setBoolean(6, approved); pstmt.setBoolean(7, isAdmin);
                    // Because the optional clause shifts the WHERE placeholder, the id is bound at
                    // index 9 when a password is set and at index 8 when it is not.
                    if (!pass.isEmpty()) { pstmt.setString(8, BCrypt.hashpw(pass, BCrypt.gensalt())); pstmt.setInt(9, user.id); }
                    else { pstmt.setInt(8, user.id); }
                    pstmt.executeUpdate();
                }
            }
            // The same success message is shown for both insert and update.
            showToast("User profile updated successfully", ToastType.SUCCESS);
        } catch (Exception e) { e.printStackTrace(); showToast("Failed to save user details", ToastType.ERROR); }
    }

    private void deleteUser(UserRecord user) {
        // The confirmation offers Yes and No; closing the alert without choosing Yes leaves the
        // user in place.
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION, "Are you sure you want to delete " + user.email + "? This action cannot be undone.", ButtonType.YES, ButtonType.NO);
        alert.showAndWait().ifPresent(response -> {
            if (response == ButtonType.YES) {
                try (Connection conn = DBConnection.connect(); PreparedStatement pstmt = conn.prepareStatement("DELETE FROM users WHERE id = ?")) {
                    // The list is refreshed only when the delete statement runs without an
                    // exception.
                    pstmt.setInt(1, user.id); pstmt.executeUpdate(); showUsersView();
                } catch (Exception e) { e.printStackTrace(); }
            }
        });
    }

    /**
     * The dialog is modal; approving or rejecting acts only on the selected row and then reloads
     * the list, so a handled request disappears from it.
     */
    private void showDeviceRequestsDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.getDialogPane().getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
        dialog.setTitle("Pending Device Requests");
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        VBox root = new VBox(12);
        root.setPadding(new Insets(20));
        root.setPrefWidth(900);

        TableView<DeviceRequestRecord> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<DeviceRequestRecord, String> userCol = new TableColumn<>("User");
        userCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().userDisplay));
        TableColumn<DeviceRequestRecord, String> approvedDeviceCol = new TableColumn<>("Approved Device");
        approvedDeviceCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().approvedDevice));
        TableColumn<DeviceRequestRecord, String> requestedDeviceCol = new TableColumn<>("Requested Device");
        requestedDeviceCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().requestedDevice));
        TableColumn<DeviceRequestRecord, String> requestedAtCol = new TableColumn<>("Requested At");
        requestedAtCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().requestedAt));
        TableColumn<DeviceRequestRecord, String> reasonCol = new TableColumn<>("Reason");
        reasonCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().reason));

        table.getColumns().addAll(userCol, approvedDeviceCol, requestedDeviceCol, requestedAtCol, reasonCol);
        // The list comes from the gateway, not from a direct query, and is fetched again after
        // every action and on Refresh.
        table.setItems(fetchPendingDeviceRequests());

        Button approveBtn = new Button("Approve");
        approveBtn.getStyleClass().add("btn-primary");
        approveBtn.setOnAction(e -> {
            // Without a selected row the Approve button does nothing.
            DeviceRequestRecord selected = table.getSelectionModel().getSelectedItem();
            if (selected != null) {
                approveDeviceRequest(selected.id);
                table.setItems(fetchPendingDeviceRequests());
            }
        });

        Button rejectBtn = new Button("Reject");
        rejectBtn.getStyleClass().add("btn-danger");
        rejectBtn.setOnAction(e -> {
            DeviceRequestRecord selected = table.getSelectionModel().getSelectedItem();
            if (selected != null) {
                rejectDeviceRequest(selected.id);
                table.setItems(fetchPendingDeviceRequests());
            }
        });

        Button refreshBtn = new Button("Refresh");
        refreshBtn.getStyleClass().add("btn-secondary");
        refreshBtn.setOnAction(e -> table.setItems(fetchPendingDeviceRequests()));

        HBox actions = new HBox(10, approveBtn, rejectBtn, refreshBtn);
        root.getChildren().addAll(table, actions);
        dialog.getDialogPane().setContent(root);
        dialog.showAndWait();
    }

    /**
     * Gateway summaries are copied into table records; if the gateway throws, the error is printed
     * and an empty or partial list is returned.
     */
    private ObservableList<DeviceRequestRecord> fetchPendingDeviceRequests() {
        ObservableList<DeviceRequestRecord> requests = FXCollections.observableArrayList();
        try {
            for (DeviceRequestSummary summary : authGateway.listPendingDeviceRequests()) {
                requests.add(new DeviceRequestRecord(
                        summary.getId(),
                        summary.getUserDisplay(),
                        summary.getApprovedDevice(),
                        summary.getRequestedDevice(),
                        summary.getReason(),
                        summary.getRequestedAt()
                ));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return requests;
    }

    private void approveDeviceRequest(long requestId) {
        try {
            // The current admin's session id is passed as the actor, so adminSession must be set
            // before this dialog is used.
            authGateway.approveDeviceRequest(requestId, adminSession.getId());
            showToast("Device request approved.", ToastType.SUCCESS);
        } catch (Exception e) {
            e.printStackTrace();
            showToast("Failed to approve device request.", ToastType.ERROR);
        }
    }

    private void rejectDeviceRequest(long requestId) {
        try {
            // Rejections always carry the same fixed reason text.
            authGateway.rejectDeviceRequest(requestId, adminSession.getId(), "Rejected by administrator");
            showToast("Device request rejected.", ToastType.SUCCESS);
        } catch (Exception e) {
            e.printStackTrace();
            showToast("Failed to reject device request.", ToastType.ERROR);
        }
    }

    /**
     * The reset goes through the gateway only after Yes is chosen, and the user list is reloaded
     * afterwards so the Device Binding column shows the new status.
     */
    private void resetDeviceBinding(UserRecord user) {
        Alert alert = new Alert(Alert.AlertType.CONFIRMATION,
                "Reset approved device for " + user.email + "? The next successful login will bind a fresh device.",
                ButtonType.YES, ButtonType.NO);
        alert.showAndWait().ifPresent(response -> {
            if (response != ButtonType.YES) {
                return;
            }
            try {
                authGateway.resetUserDeviceBinding(user.id, adminSession.getId());
                showToast("Device binding reset.", ToastType.SUCCESS);
                showUsersView();
            } catch (Exception e) {
                e.printStackTrace();
                showToast("Failed to reset device binding.", ToastType.ERROR);
            }
        });
    }

    @FXML
    public void showComplaintsView() {
        // The complaints table is rebuilt from the database each time the page is shown, newest
        // first.
        VBox root = new VBox(25);
        root.setPadding(new Insets(30));
        root.getStyleClass().add("content-pane");

        Label title = new Label("Support Reports");
        title.getStyleClass().add("page-title");

        TableView<ComplaintRecord> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);
        VBox.setVgrow(table, Priority.ALWAYS);

        TableColumn<ComplaintRecord, String> userCol = new TableColumn<>("Reporting User");
        userCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().name + " (" + d.getValue().email + ")"));

        TableColumn<ComplaintRecord, String> titleCol = new TableColumn<>("Issue Title");
        titleCol.setCellValueFactory(d -> new SimpleStringProperty(d.getValue().title));

        TableColumn<ComplaintRecord, String> statusCol = new TableColumn<>("Current Status");
        // Like the user status column, this cell has no value factory and reads the complaint from
        // its table row.
        statusCol.setCellFactory(column -> new TableCell<>() {
            @Override
            protected void updateItem(String item, boolean empty) {
                super.updateItem(item, empty);
                if (empty || getTableRow() == null || getTableRow().getItem() == null) {
                    setGraphic(null);
                    return;
                }
                ComplaintRecord record = getTableRow().getItem();
                Label label = new Label(record.status.toUpperCase());
                // Only the exact text "Resolved" gets the resolved style; any other status,
                // including a different case, looks pending.
                label.getStyleClass().addAll("status-pill", "Resolved".equals(record.status) ? "status-resolved" : "status-pending");
                setGraphic(label);
            }
        });

        TableColumn<ComplaintRecord, Void> actionCol = new TableColumn<>("Actions");
        actionCol.setCellFactory(param -> new TableCell<>() {
            private final Button viewBtn = new Button("View");
            private final Button resolveBtn = new Button("Resolve");
            private final HBox pane = new HBox(8, viewBtn, resolveBtn);
            {
                viewBtn.getStyleClass().add("btn-secondary");
                resolveBtn.getStyleClass().add("btn-primary");
                // These handlers find the complaint through the cell's current index into the
                // table's items, which is the row the cell shows when clicked.
                viewBtn.setOnAction(e -> showComplaintDetails(getTableView().getItems().get(getIndex())));
                // After resolving, the whole page is rebuilt so the status pill and buttons show
                // the new state.
                resolveBtn.setOnAction(e -> { resolveComplaint(getTableView().getItems().get(getIndex())); showComplaintsView(); });
            }
            @Override protected void updateItem(Void item, boolean empty) {
                super.updateItem(item, empty);
                if (empty) {
                    setGraphic(null);
                } else {
                    ComplaintRecord record = getTableView().getItems().get(getIndex());
                    // Resolved complaints keep their View button, but Resolve is disabled; the
                    // state is reset on each update because cells are reused.
                    resolveBtn.setDisable("Resolved".equals(record.status));
                    setGraphic(pane);
                }
            }
        });

        table.getColumns().addAll(userCol, titleCol, statusCol, actionCol);
        
        ObservableList<ComplaintRecord> complaints = FXCollections.observableArrayList();
        // Rows are read in descending created_at order, and the timestamp is turned into a string
        // once here for display.
        try (Connection conn = DBConnection.connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM complaints ORDER BY created_at DESC")) {
            while (rs.next()) {
                complaints.add(new ComplaintRecord(rs.getInt("id"), rs.getString("name"), rs.getString("email"), rs.getString("title"), rs.getString("description"), rs.getString("status"), rs.getTimestamp("created_at").toString()));
            }
        } catch (Exception e) { e.printStackTrace(); }
        table.setItems(complaints);

        root.getChildren().addAll(title, table);
        setView(root, btnComplaints);
    }

    /**
     * Shows one complaint read-only in a modal dialog; nothing in it writes back to the database.
     */
    private void showComplaintDetails(ComplaintRecord complaint) {
        Dialog<Void> dialog = new Dialog<>();
        dialog.getDialogPane().getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
        dialog.setTitle("Issue Details: " + complaint.title);
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);
        VBox content = new VBox(15);
        content.setPadding(new Insets(20));
        content.setPrefWidth(500);
        Label lblUser = new Label("From: " + complaint.name + " (" + complaint.email + ")");
        lblUser.setStyle("-fx-font-weight: 800;");
        Label lblDate = new Label("Submitted on: " + complaint.createdAt);
        lblDate.getStyleClass().add("page-subtitle");
        TextArea descArea = new TextArea(complaint.description);
        // The description area is read-only but still selectable, wraps long lines, and asks for
        // about ten rows of height.
        descArea.setEditable(false); descArea.setWrapText(true); descArea.setPrefRowCount(10);
        content.getChildren().addAll(lblUser, lblDate, new Label("Description:"), descArea);
        dialog.getDialogPane().setContent(content);
        dialog.showAndWait();
    }

    private void resolveComplaint(ComplaintRecord complaint) {
        // Sets the status to the fixed text 'Resolved', the same text the status pill and Resolve
        // button compare against; the toast appears only after the update runs.
        try (Connection conn = DBConnection.connect(); PreparedStatement pstmt = conn.prepareStatement("UPDATE complaints SET status = 'Resolved' WHERE id = ?")) {
            pstmt.setInt(1, complaint.id); pstmt.executeUpdate(); showToast("Complaint marked as resolved", ToastType.SUCCESS);
        } catch (Exception e) { e.printStackTrace(); }
    }

    @FXML
    public void showSettingsView() {
        VBox root = new VBox(25);
        root.setPadding(new Insets(30));
        root.getStyleClass().add("content-pane");

        Label title = new Label("Application Control Center");
        title.getStyleClass().add("page-title");

        VBox card = new VBox(30);
        card.getStyleClass().addAll("dash-card", "surface-card"); 
        card.setPadding(new Insets(40)); card.setMaxWidth(820);

        GridPane grid = new GridPane(); grid.setHgap(30); grid.setVgap(20);
        TextField softwareNameField = new TextField(); TextField developerNameField = new TextField();
        ComboBox<String> serverStatusCombo = new ComboBox<>(FXCollections.observableArrayList("Running", "Maintenance", "Down"));
        serverStatusCombo.setMaxWidth(Double.MAX_VALUE); TextField versionField = new TextField();
        CheckBox maintenanceCheck = new CheckBox("Enable Global Maintenance Mode");

        try (Connection conn = DBConnection.connect(); Statement stmt = conn.createStatement(); ResultSet rs = stmt.executeQuery("SELECT * FROM configuration WHERE id = 1")) {
            if (rs.next()) {
                softwareNameField.setText(rs.getString("software_name")); developerNameField.setText(rs.getString("developer_name"));
                serverStatusCombo.setValue(rs.getString("server_status")); versionField.setText(rs.getString("latest_version"));
                maintenanceCheck.setSelected(rs.getBoolean("maintenance_mode"));
            }
        } catch (Exception e) { e.printStackTrace(); }

        grid.add(new Label("SOFTWARE BRAND NAME"), 0, 0); grid.add(softwareNameField, 1, 0);
        grid.add(new Label("DEVELOPER ORGANIZATION"), 0, 1); grid.add(developerNameField, 1, 1);
        grid.add(new Label("INFRASTRUCTURE STATUS"), 0, 2); grid.add(serverStatusCombo, 1, 2);
        grid.add(new Label("BUILD VERSION"), 0, 3); grid.add(versionField, 1, 3);
        grid.add(maintenanceCheck, 1, 4);

        Button btnSave = new Button("Apply System Changes");
        btnSave.getStyleClass().add("btn-primary"); btnSave.setMinWidth(250);
        // The field values are read when the button is clicked, not when the page is built, so
        // edits made on the page are what get saved.
        btnSave.setOnAction(e -> saveConfiguration(softwareNameField.getText(), developerNameField.getText(), serverStatusCombo.getValue(), versionField.getText(), maintenanceCheck.isSelected()));

        Button btnAudit = new Button("View Security Audit");
        btnAudit.getStyleClass().add("btn-secondary");
        btnAudit.setMinWidth(250);
        btnAudit.setOnAction(e -> showSecurityAuditDialog());

        HBox actions = new HBox(12, btnSave, btnAudit);

        card.getChildren().addAll(grid, actions);
        root.getChildren().addAll(title, card);
        setView(root, btnSettings);
    }

    /**
     * Shows the most recent audit entries in a modal, read-only table; the list is loaded once
     * when the dialog opens.
     */
    private void showSecurityAuditDialog() {
        Dialog<ButtonType> dialog = new Dialog<>();
        dialog.getDialogPane().getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
        dialog.setTitle("Security Audit Log");
        dialog.getDialogPane().getButtonTypes().add(ButtonType.CLOSE);

        TableView<AuditLogRecord> table = new TableView<>();
        table.setColumnResizePolicy(TableView.CONSTRAINED_RESIZE_POLICY);

        TableColumn<AuditLogRecord, String> timeCol = new TableColumn<>("Time");
        timeCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().createdAt));
        TableColumn<AuditLogRecord, String> actionCol = new TableColumn<>("Action");
        actionCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().actionType));
        TableColumn<AuditLogRecord, String> userCol = new TableColumn<>("User");
        userCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().userDisplay));
        TableColumn<AuditLogRecord, String> actorCol = new TableColumn<>("Actor");
        actorCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().actorDisplay));
        TableColumn<AuditLogRecord, String> detailsCol = new TableColumn<>("Details");
        detailsCol.setCellValueFactory(data -> new SimpleStringProperty(data.getValue().details));

        table.getColumns().addAll(timeCol, actionCol, userCol, actorCol, detailsCol);
        table.setItems(fetchSecurityAuditLogs());

        VBox root = new VBox(12, table);
        root.setPadding(new Insets(20));
        root.setPrefWidth(980);
        root.setPrefHeight(520);
        dialog.getDialogPane().setContent(root);
        dialog.showAndWait();
    }

    /**
     * The LEFT JOINs keep entries that have no matching user or actor, and a null or blank email
     * is shown as System; only the 200 newest entries are returned.
     */
    private ObservableList<AuditLogRecord> fetchSecurityAuditLogs() {
        ObservableList<AuditLogRecord> logs = FXCollections.observableArrayList();
        String sql = "SELECT sal.action_type, sal.action_details, sal.created_at, u.email AS user_email, actor.email AS actor_email " +
                "FROM security_audit_logs sal " +
                "LEFT JOIN users u ON u.id = sal.user_id " +
                "LEFT JOIN users actor ON actor.id = sal.actor_user_id " +
                "ORDER BY sal.created_at DESC LIMIT 200";
        try (Connection conn = DBConnection.connect();
             Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery(sql)) {
            while (rs.next()) {
                logs.add(new AuditLogRecord(
                        rs.getString("action_type"),
                        valueOrFallback(rs.getString("action_details"), ""),
                        valueOrFallback(rs.getString("user_email"), "System"),
                        valueOrFallback(rs.getString("actor_email"), "System"),
                        rs.getTimestamp("created_at").toString()
                ));
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return logs;
    }

    /**
     * Writes configuration row 1 and then updates the header title and status, so the header
     * changes only when the update succeeds.
     */
    private void saveConfiguration(String soft, String dev, String status, String ver, boolean maint) {
        try (Connection conn = DBConnection.connect(); PreparedStatement pstmt = conn.prepareStatement("UPDATE configuration SET software_name=?, developer_name=?, server_status=?, latest_version=?, maintenance_mode=? WHERE id=1")) {
            pstmt.setString(1, soft); pstmt.setString(2, dev); pstmt.setString(3, status); pstmt.setString(4, ver); pstmt.setBoolean(5, maint);
            pstmt.executeUpdate(); showToast("System configuration updated", ToastType.SUCCESS);
            adminHeaderStatusLabel.setText(status.toUpperCase());
            adminHeaderStatusLabel.setStyle(resolveStatusStyle(status));
            adminSoftwareTitleLabel.setText(soft.toUpperCase());
        } catch (Exception e) { e.printStackTrace(); showToast("Failed to apply configuration", ToastType.ERROR); }
    }

    @FXML
    public void logout(ActionEvent event) {
        stopSessionValidation();
        try {
            FXMLLoader loader = new FXMLLoader(getClass().getResource("/com/dormeza/login.fxml"));
            Scene loginScene = new Scene(loader.load());
            loginScene.getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
            // The login scene replaces the admin scene on the same window, which is found through
            // contentArea, so the panel must be showing for this to work.
            Stage stage = (Stage) contentArea.getScene().getWindow();
            stage.setTitle("CSP SUPPORT TOOLS - Secure Login"); stage.setScene(loginScene); stage.show();
        } catch (IOException e) { e.printStackTrace(); }
    }

    /**
     * The comparison ignores case, so "RUNNING" and "running" give the same green style;
     * "checking", "Down" or null all fall through to the pink style.
     */
    private String resolveStatusStyle(String status) {
        if ("running".equalsIgnoreCase(status)) {
            return "-fx-text-fill: #91f0c3; -fx-font-weight: 800;";
        }
        if ("maintenance".equalsIgnoreCase(status)) {
            return "-fx-text-fill: #ffd18b; -fx-font-weight: 800;";
        }
        return "-fx-text-fill: #ffc1ca; -fx-font-weight: 800;";
    }

    /**
     * Toasts are attached to the window that contains contentArea, so this needs the panel to be
     * part of a showing scene.
     */
    private void showToast(String message, ToastType type) {
        Stage stage = (Stage) contentArea.getScene().getWindow();
        Toast.show(stage, message, type);
    }

    /**
     * Null, empty or whitespace-only values are replaced, so an audit entry whose user email is "
     * " shows "System".
     */
    private String valueOrFallback(String value, String fallback) {
        return value != null && !value.isBlank() ? value : fallback;
    }

    /**
     * A plain holder for one users row, with package-private fields that the table cells and the
     * edit form read directly.
     */
    public static class UserRecord {
        int id; String name, email, phone, kocode; LocalDate expiryDate; boolean approved, isAdmin; String deviceBindingStatus;
        UserRecord(int id, String name, String email, String phone, String kocode, LocalDate expiryDate, boolean approved, boolean isAdmin, String deviceBindingStatus) {
            this.id = id; this.name = name; this.email = email; this.phone = phone;
            this.kocode = kocode; this.expiryDate = expiryDate; this.approved = approved; this.isAdmin = isAdmin;
            this.deviceBindingStatus = deviceBindingStatus;
        }
    }

    /**
     * One complaints row; createdAt holds the timestamp already turned into display text.
     */
    public static class ComplaintRecord {
        int id; String name, email, title, description, status, createdAt;
        ComplaintRecord(int id, String name, String email, String title, String description, String status, String createdAt) {
            this.id = id; this.name = name; this.email = email; this.title = title;
            this.description = description; this.status = status; this.createdAt = createdAt;
        }
    }

    /**
     * A copy of one gateway device-request summary in the form the requests table reads; id is
     * what approve and reject pass back to the gateway.
     */
    public static class DeviceRequestRecord {
        long id;
        String userDisplay;
        String approvedDevice;
        String requestedDevice;
        String reason;
        String requestedAt;

        DeviceRequestRecord(long id, String userDisplay, String approvedDevice, String requestedDevice, String reason, String requestedAt) {
            this.id = id;
            this.userDisplay = userDisplay;
            this.approvedDevice = approvedDevice;
            this.requestedDevice = requestedDevice;
            this.reason = reason;
            this.requestedAt = requestedAt;
        }
    }

    /**
     * One audit entry after joining, with emails already replaced by System where they are
     * missing.
     */
    public static class AuditLogRecord {
        String actionType;
        String details;
        String userDisplay;
        String actorDisplay;
        String createdAt;

        AuditLogRecord(String actionType, String details, String userDisplay, String actorDisplay, String createdAt) {
            this.actionType = actionType;
            this.details = details;
            this.userDisplay = userDisplay;
            this.actorDisplay = actorDisplay;
            this.createdAt = createdAt;
        }
    }
}
