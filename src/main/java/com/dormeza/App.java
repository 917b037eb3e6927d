/*
 * Starts the desktop application. main first checks InstallerUtils.isElevated. If the process is
 * not elevated and runs from a native .exe other than java.exe, it relaunches itself through
 * PowerShell Start-Process with RunAs and exits. Otherwise, or if that relaunch throws, it calls
 * launch, and JavaFX then calls start. start loads the login view, adds the stylesheet and icon
 * when they exist, and shows a maximized window. Any startup failure is printed and ends the
 * JavaFX platform.
 */
package com.dormeza;

import com.dormeza.util.InstallerUtils;

import java.io.FileNotFoundException;
import java.net.URL;
import java.util.Arrays;
import java.util.stream.Collectors;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

public class App extends Application {

    // Current app version
    public static final String APP_VERSION = "0.0.1";

    @Override
    public void start(Stage stage) throws Exception {
        try {
            // The path is absolute from the classpath root. A null URL becomes a
            // FileNotFoundException so the outer catch handles it like any other load failure.
            URL fxmlLocation = getClass().getResource("/com/dormeza/login.fxml");
            if (fxmlLocation == null) {
                throw new FileNotFoundException("Could not find login.fxml");
            }
            FXMLLoader loader = new FXMLLoader(fxmlLocation);
            Scene scene = new Scene(loader.load());

            // Apply global stylesheet
            URL cssLocation = getClass().getResource("/com/dormeza/app.css");
            // A missing stylesheet is tolerated, and the scene keeps the default styling.
            if (cssLocation != null) {
                scene.getStylesheets().add(cssLocation.toExternalForm());
            }

            // Set App Icon
            try {
                // Icon problems are caught right here, so a bad or missing image never stops the
                // window from opening.
                URL iconUrl = getClass().getResource("/img/logo.png");
                if (iconUrl != null) {
                    Image icon = new Image(iconUrl.toExternalForm());
                    stage.getIcons().add(icon);
                }
            } catch (Exception e) {
                System.err.println("Could not load application icon: " + e.getMessage());
            }

            stage.setTitle("CSP SUPPORT TOOLS - Secure Workspace");
            stage.setMaximized(true);
            stage.setScene(scene);
            stage.show();
        } catch (Exception e) {
            e.printStackTrace();
            System.err.println("FATAL ERROR during startup: " + e.getMessage());
            // No window was shown, so nothing would ever end the program.
            Platform.exit();
        }
    }

    public static void main(String[] args) {
        if (!InstallerUtils.isElevated()) {
            // command() is empty when the platform does not report the executable path, and the
            // relaunch is then skipped.
            String currentCmd = ProcessHandle.current().info().command().orElse("");
            // Make sure we are running from a native .exe, not the java launcher
            if (!currentCmd.isEmpty() && currentCmd.toLowerCase().endsWith(".exe") && !currentCmd.toLowerCase().contains("java.exe")) {
                // Quoting example: the argument O'Neil becomes 'O''Neil', and two arguments a and
                // b become -ArgumentList 'a','b'.
                try {
                    // Single quotes are doubled to stay inside the PowerShell string literal
                    new ProcessBuilder(
                        "powershell.exe", "-NoProfile", "-Command",
                        "Start-Process -FilePath '" + currentCmd.replace("'", "''") + "' -Verb RunAs"
                            + (args.length == 0 ? "" : " -ArgumentList " + Arrays.stream(args)
                                .map(a -> "'" + a.replace("'", "''") + "'").collect(Collectors.joining(",")))
                    ).start();
                    // Exits as soon as PowerShell has been started, without waiting for the
                    // elevated copy, so only that copy goes on to show a window.
                    System.exit(0);
                    return;
                } catch (Exception e) {
                    // Fall through and launch without elevation
                }
            }
        }
        // Reached when the process is already elevated, is not a native .exe, or the relaunch
        // threw.
        launch(args);
    }
}
