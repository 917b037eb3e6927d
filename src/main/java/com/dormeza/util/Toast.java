/*
 * Shows short notification popups over a JavaFX stage, stacked at its bottom-right corner. show
 * builds a styled popup on the FX thread, adds it to the shared ACTIVE_TOASTS list and restacks
 * them all. Each toast fades and slides in, stays for four seconds or until clicked, then fades
 * out, hides, leaves the list and triggers another restack. The list is only touched in runLater
 * callbacks and animation handlers, so it is read and changed on the FX application thread.
 */
package com.dormeza.util;

import com.dormeza.App;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import javafx.animation.FadeTransition;
import javafx.animation.ParallelTransition;
import javafx.animation.PauseTransition;
import javafx.animation.TranslateTransition;
import javafx.application.Platform;
import javafx.geometry.Insets;
import javafx.geometry.Pos;
import javafx.scene.control.Label;
import javafx.scene.layout.HBox;
import javafx.scene.layout.StackPane;
import javafx.stage.Popup;
import javafx.stage.Stage;
import javafx.util.Duration;

public class Toast {

    public enum ToastType {
        SUCCESS,
        ERROR,
        INFO
    }

    /**
     * Entries are kept in creation order, oldest first, and repositionToasts places the last one
     * lowest; hidden popups are dropped before each layout pass.
     */
    private static final List<ToastEntry> ACTIVE_TOASTS = new ArrayList<>();
    private static final double GAP = 14;
    private static final double RIGHT_MARGIN = 24;
    private static final double BOTTOM_MARGIN = 24;

    /**
     * A null stage or a null or blank message is silently ignored. The work is posted with
     * runLater, so show may be called from any thread and returns before the toast appears.
     */
    public static void show(Stage stage, String message, ToastType type) {
        if (stage == null || message == null || message.isBlank()) {
            return;
        }

        Platform.runLater(() -> {
            Popup popup = new Popup();
            popup.setAutoFix(true);
            popup.setAutoHide(false);
            popup.setHideOnEscape(false);

            Label badge = new Label(resolveBadge(type));
            badge.getStyleClass().add("toast-badge");

            Label label = new Label(message);
            label.setWrapText(true);
            label.setMaxWidth(320);
            label.getStyleClass().add("toast-text");

            HBox row = new HBox(12, badge, label);
            row.setAlignment(Pos.CENTER_LEFT);

            StackPane container = new StackPane(row);
            container.setPadding(new Insets(14, 16, 14, 16));
            container.getStyleClass().addAll("toast-card", resolveTypeStyle(type));
            container.getStylesheets().add(App.class.getResource("/com/dormeza/app.css").toExternalForm());
            // Starting transparent and 16 pixels lower matches the entrance animations' from
            // values, so the toast does not flash at full opacity before they begin.
            container.setOpacity(0);
            container.setTranslateY(16);

            popup.getContent().add(container);
            // Showing the popup before the layout pass gives the container a scene, which the
            // applyCss and size queries in repositionToasts work against.
            popup.show(stage);
            ToastEntry entry = new ToastEntry(popup, container);
            ACTIVE_TOASTS.add(entry);
            cleanupHiddenToasts();
            repositionToasts(stage);

            FadeTransition fadeIn = new FadeTransition(Duration.millis(180), container);
            fadeIn.setFromValue(0);
            fadeIn.setToValue(1);

            TranslateTransition slideIn = new TranslateTransition(Duration.millis(180), container);
            slideIn.setFromY(16);
            slideIn.setToY(0);

            PauseTransition stay = new PauseTransition(Duration.seconds(4));

            FadeTransition fadeOut = new FadeTransition(Duration.millis(220), container);
            fadeOut.setFromValue(1);
            fadeOut.setToValue(0);

            TranslateTransition slideOut = new TranslateTransition(Duration.millis(220), container);
            slideOut.setFromY(0);
            slideOut.setToY(10);

            ParallelTransition hide = new ParallelTransition(fadeOut, slideOut);
            hide.setOnFinished(event -> {
                popup.hide();
                ACTIVE_TOASTS.remove(entry);
                repositionToasts(stage);
            });

            // Clicking a toast dismisses it immediately
            container.setOnMouseClicked(event -> {
                // Stopping stay keeps its finish handler from starting hide a second time.
                stay.stop();
                hide.playFromStart();
            });

            stay.setOnFinished(event -> hide.playFromStart());
            // The onFinished chain gives the order entrance (180 ms), pause (4 s), exit (220 ms).
            fadeIn.setOnFinished(event -> stay.playFromStart());

            new ParallelTransition(fadeIn, slideIn).playFromStart();
        });
    }

    // Stacks toasts upward from the bottom-right corner, newest at the bottom
    private static void repositionToasts(Stage stage) {
        cleanupHiddenToasts();

        // Each toast is measured to its bottom edge. For example, with two toasts of height 60,
        // the newest sits 24 above the stage bottom and the older one sits 24 + 60 + 14 = 98 above
        // it.
        double offsetFromBottom = BOTTOM_MARGIN;
        for (int i = ACTIVE_TOASTS.size() - 1; i >= 0; i--) {
            ToastEntry entry = ACTIVE_TOASTS.get(i);
            StackPane container = entry.container;
            Popup popup = entry.popup;

            container.applyCss();
            container.autosize();

            double width = container.prefWidth(-1);
            // Before the container has a usable preferred width, the width falls back to at least
            // 340 pixels, and the height falls back to 72 below.
            if (width <= 0) {
                width = Math.max(container.getWidth(), 340);
            }
            double height = Math.max(container.prefHeight(width), container.getHeight());
            if (height <= 0) {
                height = 72;
            }

            popup.setX(stage.getX() + stage.getWidth() - width - RIGHT_MARGIN);
            popup.setY(stage.getY() + stage.getHeight() - offsetFromBottom - height);

            offsetFromBottom += height + GAP;
        }
    }

    /**
     * Removes entries whose popup is no longer showing; the iterator's remove allows deletion
     * during the loop.
     */
    private static void cleanupHiddenToasts() {
        Iterator<ToastEntry> iterator = ACTIVE_TOASTS.iterator();
        while (iterator.hasNext()) {
            ToastEntry entry = iterator.next();
            if (!entry.popup.isShowing()) {
                iterator.remove();
            }
        }
    }

    /**
     * INFO takes the default branch, as it does in resolveTypeStyle.
     */
    private static String resolveBadge(ToastType type) {
        return switch (type) {
            case SUCCESS -> "OK";
            case ERROR -> "!";
            default -> "i";
        };
    }

    private static String resolveTypeStyle(ToastType type) {
        return switch (type) {
            case SUCCESS -> "toast-success";
            case ERROR -> "toast-error";
            default -> "toast-info";
        };
    }

    /**
     * Pairs a popup with the node it shows, so the layout pass can measure the node and then move
     * the popup.
     */
    private static class ToastEntry {
        private final Popup popup;
        private final StackPane container;

        private ToastEntry(Popup popup, StackPane container) {
            this.popup = popup;
            this.container = container;
        }
    }
}
