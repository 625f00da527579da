/*
 * Builds JavaFX boolean bindings that report whether a text field is valid, by pattern, by
 * equality with another field, or by being non-empty. Each builder also prepares the field: it
 * gives it a tooltip and the required style class, and registers a focus listener. When focus
 * leaves the field, that listener reads the binding and sets or clears the error style and the
 * tooltip text. The returned binding can be combined by callers, for example to enable a submit
 * button.
 */
package mp3tag.utils;

import java.util.regex.Pattern;

import javafx.beans.binding.Bindings;
import javafx.beans.binding.BooleanBinding;
import javafx.scene.control.TextField;
import javafx.scene.control.Tooltip;
import javafx.util.Duration;

import org.apache.commons.lang.StringUtils;

public class ValidationUtils {
    private static final String TEXT_FIELD_ERROR_CLASS = "text-field-error";
    /**
     * The local part is letters, digits, underscore, hyphen or plus, with dot-separated segments.
     * The domain must end in a label of at least two letters.
     */
    public static final Pattern E_MAIL_PATTERN =
            Pattern.compile("^[_A-Za-z0-9-\\+]+(\\.[_A-Za-z0-9-]+)*@" +
                    "[A-Za-z0-9-]+(\\.[A-Za-z0-9]+)*(\\.[A-Za-z]{2,})$");
    /**
     * Requires a digit, a lowercase and an uppercase letter, no whitespace, and 6 to 100
     * characters. For example, "abc12X" matches but "abc123" does not.
     */
    public static final Pattern PASSWORD_PATTERN =
            Pattern.compile("^(?=.*\\d)(?=.*[a-z])(?=.*[A-Z])(?!.*\\s).{6,100}$");

    public static final String TEXT_FIELD_REQUIRED = "text-field-required";

    public static void addErrorClassToTextField(TextField textField){
        textField.getStyleClass().add(TEXT_FIELD_ERROR_CLASS);
    }

    public static void removeErrorClassFromTextField(TextField textField){
        textField.getStyleClass().remove(TEXT_FIELD_ERROR_CLASS);
    }

    public static BooleanBinding patternTextFieldBinding(
            final TextField textField,
            final Pattern pattern,
            final String toolTip){

        // Re-evaluated on every text change. matches() requires the whole text to fit the pattern,
        // not just a substring.
        BooleanBinding matchesPattern = Bindings.createBooleanBinding(
                () -> pattern.matcher(textField.getText()).matches(), textField.textProperty());

        configureTextFieldBinding(matchesPattern, textField, toolTip);
        return matchesPattern;
    }

    public static BooleanBinding hasEqualsTextBinding(
            final TextField textField,
            final TextField sameTextTextField,
            final String toolTip){

        // Only this field's text property is a dependency, so an edit to sameTextTextField alone
        // does not invalidate the binding. Empty text always counts as not equal.
        BooleanBinding isEquals = Bindings.createBooleanBinding(
                () -> sameTextTextField.getText().equals(textField.getText()) && StringUtils.isNotEmpty(textField.getText()), textField.textProperty());

        configureTextFieldBinding(isEquals, textField, toolTip);
        return isEquals;
    }

    public static BooleanBinding emptyTextFieldBinding(
            final TextField textField,
            final String toolTip){

        BooleanBinding emptyTextBinding = Bindings.createBooleanBinding(
                () -> StringUtils.isNotEmpty(textField.getText()), textField.textProperty());

        configureTextFieldBinding(emptyTextBinding, textField, toolTip);
        return emptyTextBinding;
    }

    private static void configureTextFieldBinding(
            final BooleanBinding binding,
            final TextField textField,
            final String tooltipText) {
        if (textField.getTooltip() == null) {
            textField.setTooltip(new Tooltip());
        }

        // The check keeps repeated configuration of the same field from adding the class twice.
        if (!textField.getStyleClass().contains(TEXT_FIELD_REQUIRED)){
            textField.getStyleClass().add(TEXT_FIELD_REQUIRED);
        }

        // Validation is shown only when focus leaves the field, not while the user types.
        textField.focusedProperty().addListener((observable, oldValue, newValue) -> {
            if (!newValue) {
                updateTextFieldValidationStatus(textField, !binding.get(), tooltipText);
            }
        });
    }

    private static void updateTextFieldValidationStatus(
            final TextField textField, final boolean invalid, final String tooltipText) {
        // An empty field is never marked as an error here, even when the binding is false. It is
        // cleared like a valid value.
        if (invalid && StringUtils.isNotEmpty(textField.getText())) {
            if (!textField.getStyleClass().contains(TEXT_FIELD_ERROR_CLASS)){
                textField.getStyleClass().add(TEXT_FIELD_ERROR_CLASS);
            }

            if (textField.getTooltip() == null) {
                textField.setTooltip(new Tooltip());
            }
            final Tooltip tooltip = textField.getTooltip();
            // Makes the error tooltip appear at once on hover.
            tooltip.setShowDelay(Duration.ZERO);
            tooltip.setText(tooltipText);
        } else {
            // Removes the tooltip entirely, including the empty one set during configuration.
            textField.setTooltip(null);
            textField.getStyleClass().remove(TEXT_FIELD_ERROR_CLASS);
        }
    }
}
