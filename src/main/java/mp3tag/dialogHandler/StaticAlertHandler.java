package mp3tag.dialogHandler;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

import mp3tag.property.PropertyFileHandler;

/**
 * Alerts of the program, styled with the chosen theme.
 */
public class StaticAlertHandler {

    public static void createAlert(Alert.AlertType type, String title, String content) {
        // With a null header no header text is shown. The one content becomes a one-element array,
        // so it shows as a single line.
        createAlert(type, title, null, new String[]{content});
    }

    /**
     * Shows the contents one below the other and waits until the alert is closed.
     */
    public static void createAlert(Alert.AlertType type, String title, String header, String[] contents) {
        Alert alert = new Alert(type, String.join("\n", contents));
        alert.setTitle(title);
        alert.setHeaderText(header);
        addTheme(alert);
        alert.showAndWait();
    }

    /**
     * Runs the action of the button that the user presses. Without a second button a close button
     * is offered. With showWithoutWaiting false the call returns only after the answer.
     */
    public static void createAlertWithButtons(Alert.AlertType type, String title, String content, ButtonType button1, Runnable action1,
                                              ButtonType button2, Runnable action2, boolean showWithoutWaiting) {
        // CLOSE takes the place of a missing second button, so the alert always offers two
        // buttons.
        Alert alert = new Alert(type, content, button1, button2 == null ? ButtonType.CLOSE : button2);
        alert.setTitle(title);
        addTheme(alert);
        if (showWithoutWaiting) {
            // Without waiting, the action runs when the alert is hidden, using the result the
            // alert holds at that moment.
            alert.setOnHidden(event -> runAction(alert.getResult(), button1, action1, button2, action2));
            alert.show();
        } else {
            Optional<ButtonType> result = alert.showAndWait();
            // Closing without a button gives an empty Optional, mapped to null, which runs no
            // action.
            runAction(result.orElse(null), button1, action1, button2, action2);
        }
    }

    private static void runAction(ButtonType result, ButtonType button1, Runnable action1, ButtonType button2, Runnable action2) {
        // ButtonTypes are compared by identity, so button1 must be the same instance that was
        // given to the alert.
        if (result == button1 && action1 != null) {
            action1.run();
        } else if (result != null && result == button2 && action2 != null) {
            action2.run();
        }
    }

    /**
     * Styles the dialog with the chosen theme.
     */
    public static void addTheme(Dialog<?> dialog) {
        // Without a Theme property theme.css is used. The stylesheet is looked up under fxml/.
        dialog.getDialogPane().getStylesheets().add("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "theme.css"));
        dialog.getDialogPane().getStyleClass().add("myDialog");
    }
}
