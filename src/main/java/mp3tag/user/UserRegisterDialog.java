/*
 * Builds the two JavaFX dialogs used to sign up a user: one collects name, e-mail, username and
 * password, and one takes an eight-character activation number and sends it to the server. The
 * register dialog returns a filled RegisterData only when every validation binding holds and the
 * register button is used. The activation dialog has an event filter on its finish button that
 * blocks closing until the server's response contains an activated key. The private length-limit
 * helper is shared by the eight single-character fields of the activation dialog.
 */
package mp3tag.user;

import com.github.fsmeins.traynotification.notification.NotificationType;

import java.util.Optional;

import javafx.application.Platform;
import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.event.ActionEvent;
import javafx.geometry.Insets;
import javafx.scene.Node;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.Hyperlink;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;
import javafx.scene.text.Font;
import javafx.scene.text.FontWeight;
import javafx.scene.text.Text;
import javafx.scene.text.TextFlow;
import javafx.stage.Stage;

import mp3tag.Controller;
import mp3tag.IController;
import mp3tag.connectionHandler.PutHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.FXUtils;
import mp3tag.utils.ValidationUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Class for handling user register dialog.
 * Dialog contains GUI to get user and password information
 * and a dialog to enter the activation number.
 *
 */
public class UserRegisterDialog {

    private final Logger logger = Logger.getLogger(UserRegisterDialog.class);
    /**
     * Read once when the object is built, defaulting to en, and used only to pick the language of
     * the terms and privacy hyperlinks; a later language change needs a new instance.
     */
    private final String currentLanguage = PropertyFileHandler.getInstance().getProperty("Language", "en");

    /**
     * Method for creating the JavaFX dialog to get register information and check with validation patterns
     * if mail adress is valid.
     * @param givenRegisterData register data for creating the user but without password informations
     * @return filled register data with mail, username and password, empty if register is canceld
     */
    public Optional<RegisterData> openRegisterDialog(RegisterData givenRegisterData) {
        // Get register information via dialog
        Dialog<RegisterData> registerDialog = new Dialog<>();
        registerDialog.setTitle(Controller.resourceBundle.getString("registerDialog.title"));
        registerDialog.setHeaderText(Controller.resourceBundle.getString("registerDialog.header"));

        // The cast relies on the dialog being backed by a Stage, so the logo can be set as the
        // window icon before the dialog is shown.
        Stage stage = (Stage) registerDialog.getDialogPane().getScene().getWindow();
        stage.getIcons().add(new Image(this.getClass().getResource("/images/icon_logo.png").toString()));

        registerDialog.getDialogPane().getStylesheets().add(this.getClass().getClassLoader().getResource("fxml/css/validation.css").toString());
        // The theme file name comes from the Theme property (default theme.css) and is resolved
        // under the fxml folder, so a missing file there makes getResource return null and this
        // line fail.
        registerDialog.getDialogPane().getStylesheets().add(this.getClass().getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "theme.css")).toString());

        ImageView imageView = new ImageView(this.getClass().getResource("/images/icon_logo.png").toString());
        imageView.setFitHeight(50);
        imageView.setPreserveRatio(true);
        registerDialog.setGraphic(imageView);

        // Set the button types.
        ButtonType registerButtonType = new ButtonType(Controller.resourceBundle.getString("registerDialog.button.register"), ButtonBar.ButtonData.OK_DONE);
        // Cancel is added next to the custom register type so the result converter below can tell
        // the two apart by identity.
        registerDialog.getDialogPane().getButtonTypes().addAll(registerButtonType, ButtonType.CANCEL);
        FXUtils.addNormalStyleToButton(registerDialog, ButtonType.CANCEL);


        GridPane grid = new GridPane();
        grid.setHgap(5);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        TextField name = new TextField();
        name.setPromptText(Controller.resourceBundle.getString("registerDialog.name"));
        grid.add(new Label(Controller.resourceBundle.getString("registerDialog.name")), 0, 0);
        grid.add(name, 1, 0);

        // The binding below is created before the field is added to the grid; it only depends on
        // the field's text, so the order does not matter.
        TextField eMail = new TextField();

        // Email pattern matching
        final BooleanBinding mailValid = ValidationUtils.patternTextFieldBinding(eMail, ValidationUtils.E_MAIL_PATTERN, Controller.resourceBundle.getString("registerDialog.validation.email"));

        eMail.setPromptText(Controller.resourceBundle.getString("registerDialog.eMail"));
        grid.add(new Label(Controller.resourceBundle.getString("registerDialog.eMail")), 0, 1);
        grid.add(eMail, 1, 1);

        TextField username = new TextField();
        username.setPromptText(Controller.resourceBundle.getString("registerDialog.username"));
        grid.add(new Label(Controller.resourceBundle.getString("registerDialog.username")), 0, 2);
        grid.add(username, 1, 2);

        PasswordField password = new PasswordField();
        password.setPromptText(Controller.resourceBundle.getString("registerDialog.password"));
        grid.add(new Label(Controller.resourceBundle.getString("registerDialog.password")), 0, 3);
        grid.add(password, 1, 3);

        // Password pattern matching
        final BooleanBinding passwordValid = ValidationUtils.patternTextFieldBinding(password, ValidationUtils.PASSWORD_PATTERN, Controller.resourceBundle.getString("registerDialog.validation.password"));

        // The confirmation binding below compares this field with the password field and
        // re-evaluates whenever either text changes.
        PasswordField passwordConfirm = new PasswordField();
        passwordConfirm.setPromptText(Controller.resourceBundle.getString("registerDialog.passwordConfirm"));
        grid.add(new Label(Controller.resourceBundle.getString("registerDialog.passwordConfirm")), 0, 4);
        grid.add(passwordConfirm, 1, 4);

        // Check if password and confirm password are the same
        final BooleanBinding passwordConfirmValid = ValidationUtils.hasEqualsTextBinding(passwordConfirm,  password, Controller.resourceBundle.getString("registerDialog.validation.passwordConfirm"));

        CheckBox sendEmails = new CheckBox(Controller.resourceBundle.getString("registerDialog.sendInformationsByEmail"));
        // Receiving e-mails is opt-in: it starts unchecked and is passed unchanged into
        // RegisterData.
        sendEmails.setSelected(false);

        // The hyperlink target is built from the page key and the current language, and only its
        // visible text is replaced with the localized label.
        Hyperlink termsAndConditions = IController.createHyperlink("terms", currentLanguage);
        termsAndConditions.setText(Controller.resourceBundle.getString("registerDialog.termsAndConditions"));

        Hyperlink privacyPolicy = IController.createHyperlink("privacy-policy", currentLanguage);
        privacyPolicy.setText(Controller.resourceBundle.getString("registerDialog.privacyPolicy"));

        // Build strings for having links inside.
        final TextFlow termsAndPolicyText = new TextFlow(
                new Text(Controller.resourceBundle.getString("registerDialog.privacyPolicyText")),
                termsAndConditions,
                new Text(Controller.resourceBundle.getString("registerDialog.privacyPolicyConnectionWord")),
                privacyPolicy
        );

        // The check box and the text each span both columns, in rows 5 and 6.
        grid.add(sendEmails, 0, 5, 2, 1);
        // Rows 0 to 4 hold the label and input pairs, so these spanning rows must stay below them
        // if fields are added.
        grid.add(termsAndPolicyText, 0, 6, 2, 1);

        // With null input all fields stay blank; passwords are never prefilled, so a reopened
        // dialog always asks for them again.
        if (givenRegisterData != null) {
            name.setText(givenRegisterData.getName());
            eMail.setText(givenRegisterData.getEmail());
            username.setText(givenRegisterData.getUsername());
        }

        // Letting the password column grow widens column 1 for all inputs when the dialog is
        // resized.
        GridPane.setHgrow(password, Priority.ALWAYS);

        registerDialog.getDialogPane().setContent(grid);

        // Request focus on the name field by default.
        Platform.runLater(name::requestFocus);

        // Check if name or username field are not empty
        final BooleanBinding nameValid = ValidationUtils.emptyTextFieldBinding(name, Controller.resourceBundle.getString("validation.textfield.empty"));
        // Together with the three bindings above, these give five conditions that all must be true
        // for registration.
        final BooleanBinding usernameValid = ValidationUtils.emptyTextFieldBinding(username, Controller.resourceBundle.getString("validation.textfield.empty"));

        Node registerButton = registerDialog.getDialogPane().lookupButton(registerButtonType);
        // The disable state is recalculated on every keystroke; for example a valid form with a
        // mismatched confirmation keeps the button disabled until both passwords match.
        registerButton.disableProperty().bind(nameValid.not().or(usernameValid.not()).or(mailValid.not()).or(passwordValid.not()).or(passwordConfirmValid.not()));

        // Convert the result to register data when the register button is clicked.
        registerDialog.setResultConverter(dialogButton -> {
            // Any button other than register, including Cancel, returns null, which showAndWait
            // turns into an empty Optional.
            if (dialogButton == registerButtonType) {
                // Note the constructor order: name, username, e-mail, password, confirmation, then
                // the e-mail opt-in flag.
                final RegisterData registerData = new RegisterData(name.getText(), username.getText(), eMail.getText(), password.getText(), passwordConfirm.getText(), sendEmails.isSelected());
                logger.info("Register user with " + registerData);
                return registerData;
            }
            return null;
        });

        // Blocks until the dialog closes, so the caller receives the result directly.
        return registerDialog.showAndWait();
    }

    /**
     * Opens a dialog to enter the eight digit activation number and sends it to the server.
     * @return true if the finish button was used
     */
    public Optional<Boolean> openValidationDialog() {
        // Get validation number via dialog
        Dialog<Boolean> validationDialog = new Dialog<>();
        validationDialog.setTitle(Controller.resourceBundle.getString("validationDialog.title"));
        validationDialog.setHeaderText(Controller.resourceBundle.getString("validationDialog.header"));


        // Unlike the register dialog, this one sets no stylesheets or window icon, only the header
        // graphic.
        ImageView imageView = new ImageView(this.getClass().getResource("/images/icon_logo.png").toString());
        imageView.setFitHeight(50);
        imageView.setPreserveRatio(true);
        validationDialog.setGraphic(imageView);

        // Set the button types.
        validationDialog.getDialogPane().getButtonTypes().addAll(ButtonType.FINISH, ButtonType.CANCEL);


        // A wider horizontal gap than the register form, spacing the eight boxes apart.
        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        // A large bold font with a 60-pixel preferred width makes each box fit one big character.
        final Font textFieldFont = Font.font("Verdana", FontWeight.BOLD, 30);

        final TextField firstNumber = new TextField();
        firstNumber.setPrefWidth(60);
        firstNumber.setFont(textFieldFont);
        // Each box is capped at one character; the cap limits length only, so letters or symbols
        // are accepted as well as digits.
        setTextFieldLimit(firstNumber, 1);

        final TextField secondNumber = new TextField();
        secondNumber.setPrefWidth(60);
        secondNumber.setFont(textFieldFont);
        setTextFieldLimit(secondNumber, 1);

        final TextField thirdNumber = new TextField();
        thirdNumber.setPrefWidth(60);
        thirdNumber.setFont(textFieldFont);
        setTextFieldLimit(thirdNumber, 1);

        final TextField fourthNumber = new TextField();
        fourthNumber.setPrefWidth(60);
        fourthNumber.setFont(textFieldFont);
        setTextFieldLimit(fourthNumber, 1);

        final TextField fifthNumber = new TextField();
        fifthNumber.setPrefWidth(60);
        fifthNumber.setFont(textFieldFont);
        setTextFieldLimit(fifthNumber, 1);

        final TextField sixthNumber = new TextField();
        sixthNumber.setPrefWidth(60);
        sixthNumber.setFont(textFieldFont);
        setTextFieldLimit(sixthNumber, 1);

        final TextField seventhNumber = new TextField();
        seventhNumber.setPrefWidth(60);
        seventhNumber.setFont(textFieldFont);
        setTextFieldLimit(seventhNumber, 1);

        final TextField eigthNumber = new TextField();
        eigthNumber.setPrefWidth(60);
        eigthNumber.setFont(textFieldFont);
        setTextFieldLimit(eigthNumber, 1);

        // Boxes sit in columns 0 to 7 of row 0, the same order in which their texts are joined
        // into the activation number.
        grid.add(firstNumber, 0, 0);
        grid.add(secondNumber, 1, 0);
        grid.add(thirdNumber, 2, 0);
        grid.add(fourthNumber, 3, 0);
        grid.add(fifthNumber, 4, 0);
        grid.add(sixthNumber, 5, 0);
        grid.add(seventhNumber, 6, 0);
        grid.add(eigthNumber, 7, 0);

        validationDialog.getDialogPane().setContent(grid);

        // Each binding is true once its box holds a character; whitespace counts as filled because
        // isNotEmpty does not trim.
        final BooleanBinding firstNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(firstNumber.getText()), firstNumber.textProperty());
        final BooleanBinding secondNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(secondNumber.getText()), secondNumber.textProperty());
        final BooleanBinding thirdNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(thirdNumber.getText()), thirdNumber.textProperty());
        final BooleanBinding fourthNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(fourthNumber.getText()), fourthNumber.textProperty());
        final BooleanBinding fifthNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(fifthNumber.getText()), fifthNumber.textProperty());
        final BooleanBinding sixthNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(sixthNumber.getText()), sixthNumber.textProperty());
        final BooleanBinding seventhNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(seventhNumber.getText()), seventhNumber.textProperty());
        final BooleanBinding eigthNumberValid = Bindings.createBooleanBinding(() -> StringUtils.isNotEmpty(eigthNumber.getText()), eigthNumber.textProperty());

        Node finishButton = validationDialog.getDialogPane().lookupButton(ButtonType.FINISH);
        // Finish stays disabled while any of the eight boxes is empty, so the filter below only
        // runs with eight characters present.
        finishButton.disableProperty().bind(firstNumberValid.not().or(secondNumberValid.not()).or(thirdNumberValid.not()).or(fourthNumberValid.not()).or(fifthNumberValid.not()).or(sixthNumberValid.not()).or(seventhNumberValid.not()).or(eigthNumberValid.not()));

        // Keep the dialog open unless the server confirms the activation
        finishButton.addEventFilter(ActionEvent.ACTION, event -> {
            // Concatenated in box order; for example boxes holding 1 through 8 give 12345678,
            // which is appended to the activation path of the PUT request.
            final String validationNumber = firstNumber.getText() + secondNumber.getText() + thirdNumber.getText() + fourthNumber.getText() + fifthNumber.getText() + sixthNumber.getText() + seventhNumber.getText() + eigthNumber.getText();

            PutHandler putHandler = new PutHandler("https://www.tagservice.example/mp3tagsfortracks/api/v1/user/activation/" + validationNumber);
            logger.info("Validation Dialog Number entered");

            try {
                // The raw response string is parsed as a JSON object; a body that is not valid
                // JSON throws and lands in the catch block below.
                final JSONObject response = new JSONObject(putHandler.sendPut());
                // Success is judged only by the presence of the activated key; its value is not
                // read.
                if (!response.has("activated")) {
                    // Clearing all boxes also makes every empty-check binding false again, which
                    // disables finish until a new number is typed.
                    firstNumber.setText("");
                    secondNumber.setText("");
                    thirdNumber.setText("");
                    fourthNumber.setText("");
                    fifthNumber.setText("");
                    sixthNumber.setText("");
                    seventhNumber.setText("");
                    eigthNumber.setText("");

                    StaticNotificationHandler.createNotification(NotificationType.ERROR, Controller.resourceBundle.getString("registerDialog.error.title"), Controller.resourceBundle.getString("registerDialog.error.content"));
                    // Consuming the action event stops the dialog from closing, so the user can
                    // retry in the same dialog.
                    event.consume();
                }
            } catch (Exception e)  {
                    // Any failure while sending or parsing the response keeps the dialog open
                    // without clearing the fields.
                    logger.error("Cannot send the activation number", e);
                    // Uses the connection error text, distinct from the wrong-number text above,
                    // so the user can tell the two failures apart.
                    StaticNotificationHandler.createNotification(NotificationType.ERROR, Controller.resourceBundle.getString("registerDialog.error.title"), Controller.resourceBundle.getString("registerDialog.error.connection"));
                    event.consume();
            }
        });

        // Finish maps to true and Cancel to false, so a cancelled dialog yields an Optional
        // holding false rather than an empty one.
        validationDialog.setResultConverter(dialogButton -> dialogButton == ButtonType.FINISH);

        // Finish can only close the dialog after the filter let the event through, so a true
        // result means the server answered with the activated key.
        return validationDialog.showAndWait();
    }

    /**
     * Helper method to set limit to text fields
     * @param tf textfield which should be set
     * @param maxLength value of limit
     */
    private static void setTextFieldLimit(TextField tf, int maxLength) {
        // Truncating inside the listener calls setText, which fires the listener again; the second
        // pass sees the allowed length and stops, so there is no endless loop.
        tf.textProperty().addListener((observable, oldValue, newValue) -> {
            if (tf.getText().length() > maxLength) {
                // Keeps the leading characters; for example pasting 123 into a box with limit 1
                // leaves 1.
                String s = tf.getText().substring(0, maxLength);
                tf.setText(s);
            }
        });
    }

}
