package mp3tag.utils;

import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;

/**
 * Small helpers for JavaFX dialogs.
 */
public class FXUtils {

    /**
     * Shows the dialog's button of that type as a plain button, not as the accented default one.
     */
    public static void addNormalStyleToButton(Dialog<?> dialog, ButtonType buttonType) {
        // The dialog must already hold a button of this type, since lookupButton finds only added
        // buttons.
        dialog.getDialogPane().lookupButton(buttonType).getStyleClass().add("normal-button");
    }
}
