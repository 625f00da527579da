package mp3tag.settings;

import java.io.File;
import java.util.Arrays;
import java.util.function.UnaryOperator;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.control.Tab;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.control.Tooltip;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.TextFlow;
import javafx.stage.DirectoryChooser;
import javafx.stage.Stage;
import javafx.util.Duration;

import mp3tag.Controller;
import mp3tag.IController;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.items.TemporaryFileHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.settings.proxy.ProxyHandler;
import mp3tag.settings.proxy.ProxySettings;
import mp3tag.user.UserController;
import mp3tag.utils.Converter;
import mp3tag.utils.OSValidator;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * Das SettingsDialogController Objekt verwaltet alle Actions im SettingsDialog
 */
public class SettingsDialogController {
    //Initialisierung des Loggers
    private static final Logger logger = Logger.getLogger(SettingsDialogController.class);
    private IPropertyHandler propertyHandler;

    @FXML private TextField volumeValue, settingsDefaultFolder, settingReplacementCharacter, httpProxy, httpProxyPort, httpsProxy, httpsProxyPort, proxyUser, proxyPassword;
    @FXML private ComboBox<String> settingsSaveFormat;
    @FXML private TextFlow settingsSaveFormatLabel;
    @FXML private TextArea settingsFilteredWords;
    /**
     * These checkboxes are created here but replaced by the FXML loader when injected.
     */
    @FXML private CheckBox showAllAlbumCover = new CheckBox(), setVolume = new CheckBox(), sendErrorDataToServer = new CheckBox(), includeSubfolders = new CheckBox(), synchronizeSettings = new CheckBox(), automaticallyLogin = new CheckBox(), expressMode = new CheckBox();
    @FXML private Slider donateSlider;
    @FXML private Button settingsDefaultFolderButton;
    @FXML private Label donateAmount;
    @FXML public Tab userSettingsTab;
    private Stage dialogStage;
    private ComboBox<String> saveFormat;

    /**
     * Methode setzt die Standardeinstellungen in den Einstellungen.
     * Wird einmal beim Start vom SettingsDialog durchgeführt.
     */
    @FXML
    private void initialize() {
        propertyHandler = PropertyFileHandler.getInstance();

        //Eigenschaft aus Einstellungen auslesen
        includeSubfolders.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("includeSubfolders", "false")));

        // Defaults to false when the property is absent.
        expressMode.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("expressModusActivated", "false")));

        //Eigenschaft aus Einstellungen auslesen
        settingsDefaultFolder.setText(propertyHandler.getProperty("DefaultFolder"));

        //Setze den EventHandler für den Button zur Auswahl des Standardordners
        settingsDefaultFolderButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            DirectoryChooser directoryChooser = new DirectoryChooser();
            File startDirectory;
            //Prüfe ob Eigenschaft nicht null und nicht leer ist
            if (StringUtils.isNotEmpty(settingsDefaultFolder.getText())) {
                //Öffne Pfad vom TextField
                startDirectory = new File(settingsDefaultFolder.getText());
            } else {
                //Öffne Heimatverzeichnis vom aktuellen User
                startDirectory = new File(System.getProperty("user.home"));
            }
            //Prüfe ob der Pfad zum jeweiligen Verzeichnis existiert
            if (startDirectory.exists()) {
                // A stored folder that no longer exists leaves the chooser at its default location
                // instead of failing.
                directoryChooser.setInitialDirectory(startDirectory);
            }
            //Öffne Auswahldialog
            File dir = directoryChooser.showDialog(new Stage());
            //Prüfe ob Verzeichnis ausgewählte wurde
            if (dir != null) {
                //Setze Property anhand des Pfades der ausgewählten Verzeichnises
                settingsDefaultFolder.setText(dir.getAbsolutePath());
            }
        });

        // Without logged-in user data the user tab is disabled and its tooltip explains why; the
        // tooltip shows immediately and hides after 500 ms.
        if (!UserController.getInstance().getUserData().isPresent()) {
            userSettingsTab.setDisable(true);
            Tooltip tooltip = new Tooltip(Controller.resourceBundle.getString("userSettings.disable.tooltip"));
            tooltip.setShowDelay(Duration.ZERO);
            tooltip.setHideDelay(new Duration(500));
            userSettingsTab.setTooltip(tooltip);
        } else {
            userSettingsTab.setDisable(false);
        }

        //Eigenschaft aus Einstellungen auslesen
        sendErrorDataToServer.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("sendErrorData", "true")));

        settingReplacementCharacter.setText(propertyHandler.getProperty("filenameReplacementCharacter", "_"));

        settingReplacementCharacter.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                String replaceCharaterField = settingReplacementCharacter.getText();
                //Wenn Feld leer, markiere Feld als fehlerhaft
                if (replaceCharaterField == null || replaceCharaterField.length() == 0) {
                    settingReplacementCharacter.setStyle(IController.INVALID_FIELD_COLOR);
                    settingReplacementCharacter.setTooltip(new Tooltip(Controller.resourceBundle.getString("settingsSaveReplacementCharacter.error.empty")));
                    //Wenn kein zulässiges Zeichen im Feld
                } else if (!TemporaryFileHandler.cleanFilenameString(replaceCharaterField).equals(replaceCharaterField)) {
                    settingReplacementCharacter.setStyle(IController.INVALID_FIELD_COLOR);
                    settingReplacementCharacter.setTooltip(new Tooltip(Controller.resourceBundle.getString("settingsSaveReplacementCharacter.error.invalidCharacter")));
                } else {
                    // The tooltip from an earlier error is not removed here, only the red
                    // background.
                    settingReplacementCharacter.setStyle(IController.DEFAULT_FIELD_COLOR);
                }
            }
        });
        //Eigenschaft aus Einstellungen auslesen
        settingsFilteredWords.setText(String.join(", ", Arrays.asList(propertyHandler.getProperty("FilteredWords", "(Official Video)||Lyrics||[Official Video]||(Official Music Video)||(Official Audio)||(Offizielles Video)||[HQ]||(HQ)").split("\\|\\|"))));
        //Eigenschaft aus Einstellungen auslesen
        showAllAlbumCover.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("ShowAllAlbumCover")));

        if (OSValidator.isWindows()) {
            //Eigenschaft aus Einstellungen auslesen
            setVolume.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("SetVolume")));
            setVolume.setOnAction(event -> {
                boolean selected = setVolume.isSelected();
                //Hänge das Ergebnis um - ist die Checkbox ausgewählt, wird das Textfeld nicht deaktiviert und umgedreht
                volumeValue.setDisable(!selected);
            });

            volumeValue.setText(propertyHandler.getProperty("Volume"));
            numberFormatter(volumeValue);
            // Matches the initial state to the saved checkbox, since the action handler only fires
            // on later clicks.
            volumeValue.setDisable(!setVolume.isSelected());
            volumeValue.focusedProperty().addListener((observable, oldPropertyValue, newPropertyValue) -> {
                //Wenn nicht im Fokus
                if (!newPropertyValue) {
                    //Wenn Lautstärke leer oder nicht in zulässigem Bereich, repariere Wert
                    if (volumeValue.getText().isEmpty() || Integer.parseInt(volumeValue.getText()) < 89 || Integer.parseInt(volumeValue.getText()) > 105) {
                        //Setze Unveränderten Wert aus den Preferenzen
                        volumeValue.setText(propertyHandler.getProperty("Volume"));
                    }
                }
            });
            //Wenn Betriebssystem nicht Windows
        } else {
            // The volume setting is offered only on Windows.
            setVolume.setDisable(true);
            volumeValue.setDisable(true);
        }
        //Setze Spenden Slider auf 15, Vorgabe
        donateSlider.setValue(15);
        //Setze den Wert des Spenden Labels
        setDonateLabel();
        donateSlider.valueProperty().addListener((observable, oldValue, newValue) -> {
            //Erstelle Spenden Label text
            setDonateLabel();
        });

        // Proxy fields are loaded through ProxyHandler and written back through it in
        // saveSettings.
        ProxySettings proxySettings = ProxyHandler.getProxySettingsFromPropertyFile();
        proxyUser.setText(proxySettings.getProxyUser());
        proxyPassword.setText(proxySettings.getProxyPassword());

        httpProxy.setText(proxySettings.getHttpProxy());
        httpProxyPort.setText(proxySettings.getHttpPort());
        httpsProxy.setText(proxySettings.getHttpsProxy());
        httpsProxyPort.setText(proxySettings.getHttpsPort());

        //Eigenschaft aus Einstellungen auslesen
        synchronizeSettings.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("synchronizeSettings")));
        //Eigenschaft aus Einstellungen auslesen
        automaticallyLogin.setSelected(Boolean.parseBoolean(propertyHandler.getProperty("automaticallyLogin")));
    }

    private void setDonateLabel() {
        // The slider value is truncated to an int, so 15.7 shows as 15.
        donateAmount.textProperty().setValue(Controller.resourceBundle.getString("donate.sliderText") + ": " + (int) donateSlider.getValue() + ",- " + Controller.resourceBundle.getString("donate.currency"));
    }

    /**
     * Die Methode setzt auf diesem TextFeld ein Filter, das nur Zahlen darin verwendet werden können.
     *
     * @param tx - Textfeld in dem nur Zahlen erlaubt sind
     */
    private void numberFormatter(TextField tx) {
        UnaryOperator<TextFormatter.Change> filter = change -> {
            String text = change.getText();
            // The filter checks only the inserted text, so deletions (empty text) always pass and
            // the field can become empty; pasted text containing any non-digit is rejected as a
            // whole.
            if (text.matches("[0-9]*")) {
                return change;
            }
            return null;
        };
        tx.setTextFormatter(new TextFormatter<>(filter));
    }

    /**
     * Erhalte Referenz auf den Stage vom Dialog
     *
     * @param dialogStage - Dialog vom Einstellungs-Dialog
     */
    public void setDialogStage(Stage dialogStage) {
        this.dialogStage = dialogStage;
    }

    /**
     * Die Methode wird von JavaFX beim Öffnen durch den Spenden Button aufgerufen, öffnet paypal.me Link mit dem übermittelten Betrag
     */
    @FXML
    private void handleDonateButton() {
        logger.info("Donate button was clicked - goto paypal");
        // The amount is truncated the same way as in the label, so the link matches the displayed
        // value.
        Controller.openExternalWebsite("https://www.paypal.me/ExampleDonations/" + (int) (donateSlider.getValue()));
    }

    /**
     * Die Methode wird einmalig beim Öfnen durchgeführt, und setzt ein Comboboxfeld als Ausgangspounkt und mögliche Eigenschaften.
     *
     * @param saveFormat Das Comboboxfeld aus der Formatseite
     */
    public void setSaveFormatTextField(ComboBox<String> saveFormat) {
        this.saveFormat = saveFormat;
        // propertyHandler is set in initialize, which FXML loading runs first, so this must be
        // called after the dialog is loaded.
        settingsSaveFormat.setValue(propertyHandler.getProperty("SaveFormat"));
        // A format held in SAVE_FORMAT_TMP takes priority over the saved property for the main
        // window's combobox.
        if (Controller.SAVE_FORMAT_TMP == null) {
            ///Ist keine gefunden, das Ergebnis aus der Combobox übergeben
            saveFormat.setValue(settingsSaveFormat.getValue());
        } else {
            //Setzte Speicherformat als Ergebnis ein
            saveFormat.setValue(Controller.SAVE_FORMAT_TMP);
        }
        // The items are added after setting the value, so a stored format not in SAVE_FORMATES is
        // still shown.
        settingsSaveFormat.getItems().addAll(IController.SAVE_FORMATES);
        //Stelle alle auswählbaren ID3 Tags der Metadaten im Hifeinformationen mit dar
        Label values = new Label(String.join(", ", Converter.velocityParameter.keySet()) + ", " + String.join(", ", Converter.velocityParameterID3V2.keySet()));
        //Setze das Maximalenbreite vom Label
        values.setMaxWidth(400);
        //Setze den Umbruch
        values.setWrapText(true);
        //Hänge das Label ein
        settingsSaveFormatLabel.getChildren().add(values);
    }

    /**
     * Beim Klick auf den Save button werden alle Einstellungen gespeichert.
     * Alle getätigte Einstellungen werden in die Eigenschaftendatei geschrieben.
     * Anschließend werden die Einstellungen, falls aktiviert, beim Onlinedienst synchroniesiert.
     * Danach wird der Dialog verlassen.
     *
     * @param actionEvent - Button zum speichern
     */
    public void saveSettings(ActionEvent actionEvent) {
        //Wenn synchroniesieren der Einstellungen zuvor nicht aktiviert war
        if (!Boolean.parseBoolean(propertyHandler.getProperty("synchronizeSettings")) && synchronizeSettings.isSelected())   {
            //Lade die synchronisierten Einstellungen
            propertyHandler.loadSyncedProperties();
        }

        // An empty string is still saved, which clears the default folder.
        if (settingsDefaultFolder.getText() != null) {
            //Eigenschaft in Einstellungen speichern
            propertyHandler.setProperty("DefaultFolder", settingsDefaultFolder.getText());
        }

        propertyHandler.setProperty("includeSubfolders", String.valueOf(includeSubfolders.isSelected()));
        propertyHandler.setProperty("expressModusActivated", Boolean.toString(expressMode.isSelected()));
        propertyHandler.setProperty("sendErrorData", String.valueOf(sendErrorDataToServer.isSelected()));

        String replaceCharaterField = settingReplacementCharacter.getText();

        // Same rules as the focus listener: a value that is empty or changed by
        // cleanFilenameString is silently not saved, and the previous character stays in effect.
        if (replaceCharaterField != null && replaceCharaterField.length() != 0 && TemporaryFileHandler.cleanFilenameString(replaceCharaterField).equals(replaceCharaterField)) {
            propertyHandler.setProperty("filenameReplacementCharacter", replaceCharaterField);
        }

        propertyHandler.setProperty("ShowAllAlbumCover", String.valueOf(showAllAlbumCover.isSelected()));
        // Reverses the ", " join used when loading; a user who separates words with a bare comma
        // or newline gets a single entry containing them.
        propertyHandler.setProperty("FilteredWords", settingsFilteredWords.getText().replace(", ", "||"));
        propertyHandler.setProperty("SetVolume", String.valueOf(setVolume.isSelected()));

        // Runs even when not on Windows, where the field is disabled and stays empty; only values
        // from 89 to 105 inclusive are written, anything else, or an empty field, keeps the stored
        // volume.
        if (!volumeValue.getText().isEmpty() && Integer.parseInt(volumeValue.getText()) >= 89 && Integer.parseInt(volumeValue.getText()) <= 105) {
            propertyHandler.setProperty("Volume", volumeValue.getText());
        }

        propertyHandler.setProperty("SaveFormat", settingsSaveFormat.getValue());
        //Setze Speicherformat als Ergebnis ein
        saveFormat.setValue(settingsSaveFormat.getValue());

        ProxySettings proxySettings = new ProxySettings(proxyUser.getText(), proxyPassword.getText(), httpProxy.getText(), httpProxyPort.getText(), httpsProxy.getText(), httpsProxyPort.getText());

        // Proxy values are passed on as typed, without validation here.
        ProxyHandler.setProxySetting(proxySettings);

        //Speichere das Synchronisieren der Einstellungen über Nutzerkonto
        propertyHandler.setProperty("synchronizeSettings", String.valueOf(synchronizeSettings.isSelected()));
        //Speichere das Anmelden durch Nutzerkonto beim Start
        propertyHandler.setProperty("automaticallyLogin", String.valueOf(automaticallyLogin.isSelected()));
        //Wenn save Settings aktiviert war, synchronisiere Einstellungen
        if (Boolean.parseBoolean(propertyHandler.getProperty("synchronizeSettings", "false"))) {
            //Speichere Einstellungen beim Onlinedienst
            propertyHandler.saveSettingsOnline();
        }
        //Schließe den Dialog
        dialogStage.close();
    }

    /**
     * Schließe den Einstellungsdialog bei Betätigen des Close Buttons
     *
     * @param actionEvent - Klick event
     */
    public void closeDialog(ActionEvent actionEvent) {
        dialogStage.close();
    }

    /**
     * Öffne das Fenster für das Formathilfe Dialog Objekt
     *
     * @param actionEvent - Klick event
     */
    public void openSaveFormatHelp(ActionEvent actionEvent) {
        StaticDialogHandler.createSaveFormatHelpDialog();
    }
}
