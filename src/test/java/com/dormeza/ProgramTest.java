package com.dormeza;

import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import javafx.application.Application;
import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.Labeled;
import javafx.scene.control.MenuButton;
import javafx.scene.control.TextInputControl;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.stage.Window;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

/**
 * Starts the program as App does, on an empty test database, and drives it through its screens.
 */
public abstract class ProgramTest extends FxRobot {
    protected Stage stage;
    private Application program;

    @BeforeEach
    void startProgram() throws Exception {
        // The reset runs before the program starts, so App's first queries see empty tables and
        // the default configuration row.
        TestDatabase.reset();
        // The primary stage is registered before App starts, so App runs on the stage the tests
        // inspect.
        stage = FxToolkit.registerPrimaryStage();
        program = FxToolkit.setupApplication(App.class);
    }

    // Leaves as a user does, so that the screen's 30-second session check ends with the test.
    @AfterEach
    void closeProgram() throws Exception {
        // The user dashboard logs out through its menu, and the screen with contentArea through a
        // Logout button. The login screen needs neither.
        if (lookup("#userMenuButton").tryQuery().isPresent()) {
            chooseFromUserMenu("Logout");
        } else if (lookup("#contentArea").tryQuery().isPresent()) {
            clickOn("Logout");
        }
        // Lets the logout finish before the application and its stages are torn down.
        WaitForAsyncUtils.waitForFxEvents();
        FxToolkit.cleanupApplication(program);
        FxToolkit.cleanupStages();
    }

    /**
     * Opens the menu and fires the item: under Xvfb, mouse clicks stop reaching the menu's items
     * once a dialog opened from the menu has closed.
     */
    protected void chooseFromUserMenu(String item) {
        MenuButton menu = lookup("#userMenuButton").queryAs(MenuButton.class);
        clickOn(menu);
        // Not through interact(), which would wait out the dialog that the item opens.
        Platform.runLater(() -> {
            menu.hide();
            // orElseThrow fails the test when no item has exactly this text.
            menu.getItems().stream().filter(i -> item.equals(i.getText())).findFirst().orElseThrow().fire();
        });
    }

    /** Clicks a dialog's button: a plain clickOn("OK") may hit a success toast's "OK" badge. */
    protected void clickInDialog(String button) {
        clickOn(from(lookup(".dialog-pane").queryAll()).lookup(button).queryButton());
    }

    protected void fill(String query, String text) {
        fill(lookup(query).queryAs(TextInputControl.class), text);
    }

    protected void fill(TextInputControl field, String text) {
        // Sets the text on the FX thread without typing, so no key events fire.
        interact(() -> field.setText(text));
    }

    protected void logIn(String email, String password) {
        fill("#emailField", email);
        fill("#passwordField", password);
        clickOn("#loginButton");
    }

    protected String text(String query) {
        return lookup(query).queryAs(Labeled.class).getText();
    }

    /** Waits for a toast, a Popup whose label has the style class toast-text, with this text. */
    protected void expectToast(String text) throws Exception {
        // The text must match exactly, and an older toast with it also counts, so call
        // dismissToasts between checks.
        waitUntil(() -> lookup(".toast-text").queryAllAs(Labeled.class).stream().anyMatch(l -> text.equals(l.getText())));
    }

    /** Hides the toasts on screen, so that the next expectToast sees only new ones. */
    protected void dismissToasts() {
        // Copied first because hiding a window changes the live window list being streamed.
        interact(() -> List.copyOf(Window.getWindows()).stream().filter(w -> w instanceof Popup).forEach(Window::hide));
    }

    protected void waitForTitle(String title) throws Exception {
        waitUntil(() -> title.equals(stage.getTitle()));
    }

    protected void waitUntil(Callable<Boolean> condition) throws Exception {
        // Fails after 15 seconds, then drains pending FX events so the next query sees a settled
        // scene.
        WaitForAsyncUtils.waitFor(15, TimeUnit.SECONDS, condition);
        WaitForAsyncUtils.waitForFxEvents();
    }

    protected boolean shown(String query) {
        // False when nothing matches, instead of throwing.
        return lookup(query).tryQuery().map(Node::isVisible).orElse(false);
    }
}
