package mp3tag.dialogHandler;

import java.util.Optional;

import javafx.scene.control.Alert;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.TextArea;

import mp3tag.Controller;
import mp3tag.utils.Converter;

/**
 * Dialogs of the program that ask for more than a button.
 */
public class StaticDialogHandler {

    /**
     * Lets the user edit a lyric.
     *
     * @return the text on OK, empty on cancel
     */
    public static Optional<String> createSongtextDialog(String title, String header, String content, String lyric) {
        Dialog<String> dialog = new Dialog<>();
        dialog.setTitle(title);
        dialog.setHeaderText(header + "\n" + content);
        TextArea textArea = new TextArea(lyric);
        textArea.setPrefSize(500, 400);
        dialog.getDialogPane().setContent(textArea);
        dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        StaticAlertHandler.addTheme(dialog);
        // OK returns the edited text. Cancel or closing converts to null, which showAndWait turns
        // into an empty Optional.
        dialog.setResultConverter(button -> button == ButtonType.OK ? textArea.getText() : null);
        return dialog.showAndWait();
    }

    /**
     * Lists the names that a save format may use.
     */
    public static void createSaveFormatHelpDialog() {
        // Each key set becomes one line with a $ before every name: keys title and artist give
        // "$title, $artist". An empty key set gives a lone "$".
        StaticAlertHandler.createAlert(Alert.AlertType.INFORMATION, Controller.resourceBundle.getString("saveFormatHelp.title"),
                Controller.resourceBundle.getString("saveFormatHelp.header"), new String[]{
                        Controller.resourceBundle.getString("saveFormatHelp.content"),
                        "$" + String.join(", $", Converter.velocityParameter.keySet()),
                        "$" + String.join(", $", Converter.velocityParameterID3V2.keySet())});
    }
}
