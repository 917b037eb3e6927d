/*
 * Checks the dashboard's card buttons by clicking them and then reading the toasts, the progress
 * overlay, and the files the actions leave under the home directory. Before each test the whole
 * home directory is deleted and a standard user logs in, so no module or shortcut is left from an
 * earlier test. One test calls InstallerUtils.runElevated directly with a command that writes a
 * great deal of output.
 */
package com.dormeza.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dormeza.ProgramTest;
import com.dormeza.TestDatabase;
import com.dormeza.util.InstallerUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;

import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.Labeled;
import javafx.scene.control.ProgressBar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * The dashboard's service buttons, run against the Windows host stand-ins in stubs/.
 */
class ServiceActionsTest extends ProgramTest {
    /**
     * Path.of throws if HOME is unset.
     */
    private final Path home = Path.of(System.getenv("HOME"));

    @BeforeEach
    void logInWithNothingInstalled() throws Exception {
        // Deletes everything under HOME, so each test starts with nothing installed and no desktop
        // shortcut.
        InstallerUtils.deleteDirectory(home);
        TestDatabase.addUser("operator@example.com", false);
        logIn("operator@example.com", "secret");
        waitForTitle("CSP SUPPORT TOOLS - Dashboard");
    }

    @Test
    void installShowsProgressThenSuccess() throws Exception {
        run("IWINNAC", "Install Service");
        expectToast("iWinNac installed successfully.");
        // When the action ends the overlay hides, but its label and bar keep their final state.
        waitUntil(() -> !shown("#progressOverlay"));
        assertEquals("iWinNac installed successfully.", text("#progressStatusLabel"));
        // The bar ends full.
        assertEquals(1.0, lookup("#taskProgressBar").queryAs(ProgressBar.class).getProgress());
        // An install leaves a directory named after the module under HOME.
        assertTrue(Files.exists(home.resolve(".dormeza-stub-services/iWinNac")));
    }

    @Test
    void refreshNeedsTheModuleInstalled() throws Exception {
        // Refresh before installing ends in the exit code shown in the toast.
        run("MORPHO", "Refresh");
        expectToast("Refresh failed. Morpho refresh failed with exit code 1");

        run("MORPHO", "Install Service");
        expectToast("Morpho installed successfully.");
        run("MORPHO", "Refresh");
        expectToast("Morpho refreshed successfully.");
    }

    @Test
    void uninstallRemovesAnInstalledModule() throws Exception {
        run("MANTRA", "Install Service");
        expectToast("Mantra installed successfully.");
        run("MANTRA", "Uninstall");
        expectToast("Mantra removed successfully.");
        // Uninstalling removes the directory the install created.
        assertFalse(Files.exists(home.resolve(".dormeza-stub-services/Mantra")));
    }

    /**
     * Passes only if runElevated returns exit code 0 within 20 seconds for a command with very
     * large output; otherwise the timeout fails the test.
     */
    @Test
    void aVerboseInstallerStillEnds() {
        // seq writes far more than a pipe holds.
        assertEquals(0, assertTimeoutPreemptively(Duration.ofSeconds(20), () -> InstallerUtils.runElevated("seq", "200000", ".")));
    }

    @Test
    void timezoneRunsTheBundledUtility() throws Exception {
        run("SECURE BROWSER", "Timezone");
        expectToast("Timezone synchronized successfully.");
    }

    @Test
    void addToDesktopWritesAShortcutToChrome() throws Exception {
        run("SECURE BROWSER", "Add to Desktop");
        expectToast("Shortcut created on Desktop.");
        String shortcut = Files.readString(home.resolve("Desktop/Secure Browser.lnk"));
        // The .lnk file is read as text. Its TargetPath must be chrome.exe resolved against the
        // working directory, which is where the Chrome path lookup finds it.
        assertTrue(shortcut.contains("TargetPath=" + Path.of("chrome.exe").toAbsolutePath()), shortcut);
    }

    /** Clicks a button of the card with this title, once the previous action has ended. */
    private void run(String card, String button) throws Exception {
        // Cards are told apart only by their title label.
        Node cardNode = lookup(".dash-card").match((Node n) -> from(n).lookup(".card-title").queryAllAs(Labeled.class)
                .stream().anyMatch(l -> card.equals(l.getText()))).query();
        Button target = from(cardNode).lookup(button).queryButton();
        // Buttons stay disabled while an earlier action runs, so the click waits until this one is
        // enabled.
        waitUntil(() -> !target.isDisabled());
        clickOn(target);
    }
}
