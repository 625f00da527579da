package mp3tag.extendedTagEditor;

import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v22Tag;
import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.ID3v2;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import mp3tag.Controller;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.utils.FXUtils;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Dialog for the tags beyond the main form: comment, composer, URL, copyright, publisher and BPM
 * of the selected files.
 */
public class ExtendedTagEditor {

    static final String COMMENT = "comment";
    static final String COMPOSER = "composer";
    static final String URL = "url";
    static final String COPYRIGHT = "copyright";
    static final String PUBLISHER = "publisher";
    static final String BPM = "bpm";
    /**
     * The tags in the order of the dialog; each is also the suffix of its bundle key.
     */
    static final List<String> TAGS = List.of(COMMENT, COMPOSER, URL, COPYRIGHT, PUBLISHER, BPM);

    private final Logger logger = Logger.getLogger(ExtendedTagEditor.class);
    private final List<Mp3TableFile> files;

    public ExtendedTagEditor(List<Mp3TableFile> files) {
        // The list is copied, so later changes to the caller's list do not change which files are
        // written.
        this.files = new ArrayList<>(files);
    }

    /**
     * Opens the editor and writes the entered values into the files on OK.
     *
     * @return true when the user pressed OK, false when cancelled
     */
    public Optional<Boolean> openEditor() {
        Dialog<Boolean> dialog = new Dialog<>();
        DialogPane dialogPane = dialog.getDialogPane();
        StaticAlertHandler.addTheme(dialog);
        dialog.setTitle(Controller.resourceBundle.getString("extendedTagEditor.title"));
        dialog.setHeaderText(Controller.resourceBundle.getString("extendedTagEditor.header"));
        dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
        FXUtils.addNormalStyleToButton(dialog, ButtonType.CANCEL);

        GridPane grid = new GridPane();
        grid.setHgap(10);
        grid.setVgap(10);
        grid.setPadding(new Insets(20, 10, 10, 10));

        // This is read once. The same map fills the fields and, on OK, decides which fields count
        // as edited.
        Map<String, String> sharedValues = readSharedValues();
        Map<String, TextField> textFields = new LinkedHashMap<>();
        int row = 0;
        for (String tag : TAGS) {
            TextField textField = new TextField();
            String sharedValue = sharedValues.get(tag);
            if (sharedValue != null) {
                textField.setText(sharedValue);
            } else {
                // The files differ here: an untouched empty field leaves their values as they are.
                textField.setPromptText(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);
            }
            if (BPM.equals(tag)) {
                // At most 9 digits are accepted, so the largest value 999,999,999 stays below
                // Integer.MAX_VALUE (2,147,483,647) and parseInt cannot overflow. Empty text is
                // allowed.
                textField.setTextFormatter(new TextFormatter<>(change -> change.getControlNewText().matches("\\d{0,9}") ? change : null));
            }
            GridPane.setHgrow(textField, Priority.ALWAYS);
            grid.add(new Label(Controller.resourceBundle.getString("extendedTagEditor." + tag)), 0, row);
            grid.add(textField, 1, row);
            textFields.put(tag, textField);
            row++;
        }
        dialogPane.setContent(grid);
        dialogPane.setPrefWidth(500);

        dialog.setResultConverter(buttonType -> {
            if (buttonType == ButtonType.OK) {
                Map<String, String> values = new LinkedHashMap<>();
                for (Map.Entry<String, TextField> entry : textFields.entrySet()) {
                    // The text is trimmed, so whitespace-only input counts as empty and clears the
                    // tag, except BPM.
                    String text = StringUtils.defaultString(entry.getValue().getText()).trim();
                    // Only edited fields are written; this also leaves differing values alone when
                    // their empty field was not touched.
                    if (!text.equals(StringUtils.defaultString(sharedValues.get(entry.getKey())))) {
                        values.put(entry.getKey(), text);
                    }
                }
                // Writing happens inside the converter, on the JavaFX thread, before showAndWait
                // returns.
                writeValues(values);
                return true;
            }
            // Cancel and closing the dialog write nothing.
            return false;
        });

        return dialog.showAndWait();
    }

    /**
     * Reads the tags of all files.
     *
     * @return for each tag the value all files share ("" for none), or null when the files differ
     */
    Map<String, String> readSharedValues() {
        Map<String, String> sharedValues = new LinkedHashMap<>();
        for (String tag : TAGS) {
            String sharedValue = null;
            // With no files every tag stays null, which counts as differing.
            for (int i = 0; i < files.size(); i++) {
                String value = readValue(files.get(i), tag);
                if (i == 0) {
                    sharedValue = value;
                } else if (!Objects.equals(sharedValue, value)) {
                    sharedValue = null;
                    break;
                }
            }
            sharedValues.put(tag, sharedValue);
        }
        return sharedValues;
    }

    private String readValue(Mp3TableFile file, String tag) {
        ID3Wrapper wrapper = file.getId3Wrapper();
        // A file without tags counts as having every tag empty.
        if (wrapper == null) {
            return "";
        }
        ID3v2 id3v2 = wrapper.getId3v2Tag();
        String value;
        switch (tag) {
            case COMMENT:
                value = wrapper.getComment();
                break;
            case COMPOSER:
                value = wrapper.getComposer();
                break;
            case URL:
                value = wrapper.getUrl();
                break;
            case COPYRIGHT:
                value = wrapper.getCopyright();
                break;
            case PUBLISHER:
                // Publisher and BPM are read from ID3v2 only. Without an ID3v2 tag they read as
                // empty.
                value = id3v2 == null ? null : id3v2.getPublisher();
                break;
            case BPM:
                // -1 or 0 means no BPM.
                value = id3v2 == null || id3v2.getBPM() <= 0 ? null : String.valueOf(id3v2.getBPM());
                break;
            default:
                throw new IllegalArgumentException("Unknown tag " + tag);
        }
        // trimToEmpty makes missing and empty values equal, so they do not count as different
        // across files.
        return StringUtils.trimToEmpty(value);
    }

    /**
     * Writes the given values into every file and marks the files changed. A tag missing from the
     * map is left alone; an empty value clears the tag, except BPM, which an empty value leaves.
     *
     * @param values tag name ({@link #TAGS}) to the new value
     */
    void writeValues(Map<String, String> values) {
        // When nothing was edited, no file is marked changed.
        if (values.isEmpty()) {
            return;
        }
        for (Mp3TableFile file : files) {
            ID3Wrapper wrapper = file.getId3Wrapper();
            if (wrapper == null || wrapper.getId3v1Tag() == null || wrapper.getId3v2Tag() == null) {
                // Creates the missing tag and keeps the present one.
                file.setID3Wrapper(wrapper != null && wrapper.getId3v1Tag() != null ? wrapper.getId3v1Tag() : new ID3v1Tag(),
                        wrapper != null && wrapper.getId3v2Tag() != null ? wrapper.getId3v2Tag() : new ID3v23Tag());
                // The wrapper is read again so the writes below go to the tags just set.
                wrapper = file.getId3Wrapper();
            }
            for (Map.Entry<String, String> entry : values.entrySet()) {
                // The values are trimmed again for callers other than the dialog.
                writeValue(wrapper, entry.getKey(), StringUtils.trimToEmpty(entry.getValue()));
            }
            // Every file is marked changed, even when a value equals what it already held.
            file.setChanged();
            logger.info("Extended tags " + values.keySet() + " written to " + file);
        }
    }

    private void writeValue(ID3Wrapper wrapper, String tag, String value) {
        ID3v2 id3v2 = wrapper.getId3v2Tag();
        // ID3v2.2 uses the older three-character frame ids, so clearing must use the _OBSELETE ids
        // there.
        boolean obsoleteFormat = id3v2 instanceof ID3v22Tag;
        switch (tag) {
            case COMMENT:
                if (value.isEmpty()) {
                    // Clearing the comment also empties the ID3v1 comment. The other tags are
                    // cleared in ID3v2 only.
                    wrapper.getId3v1Tag().setComment("");
                    id3v2.clearFrameSet(obsoleteFormat ? AbstractID3v2Tag.ID_COMMENT_OBSELETE : AbstractID3v2Tag.ID_COMMENT);
                } else {
                    wrapper.setComment(value);
                }
                break;
            case COMPOSER:
                if (value.isEmpty()) {
                    id3v2.clearFrameSet(obsoleteFormat ? AbstractID3v2Tag.ID_COMPOSER_OBSELETE : AbstractID3v2Tag.ID_COMPOSER);
                } else {
                    wrapper.setComposer(value);
                }
                break;
            case URL:
                if (value.isEmpty()) {
                    id3v2.clearFrameSet(obsoleteFormat ? AbstractID3v2Tag.ID_URL_OBSELETE : AbstractID3v2Tag.ID_URL);
                } else {
                    wrapper.setUrl(value);
                }
                break;
            case COPYRIGHT:
                if (value.isEmpty()) {
                    id3v2.clearFrameSet(obsoleteFormat ? AbstractID3v2Tag.ID_COPYRIGHT_OBSELETE : AbstractID3v2Tag.ID_COPYRIGHT);
                } else {
                    wrapper.setCopyright(value);
                }
                break;
            case PUBLISHER:
                // mp3agic gives ID3v2.2 publisher the BPM frame id, so only newer tags are cleared.
                if (value.isEmpty()) {
                    if (!obsoleteFormat) {
                        id3v2.clearFrameSet(AbstractID3v2Tag.ID_PUBLISHER);
                    }
                } else {
                    id3v2.setPublisher(value);
                }
                break;
            case BPM:
                // An empty BPM keeps the present value, because no clear is done for it.
                if (!value.isEmpty()) {
                    try {
                        id3v2.setBPM(Integer.parseInt(value));
                    } catch (NumberFormatException e) {
                        // The dialog's filter lets only up to 9 digits through, and those always
                        // parse. This catch only applies to other callers.
                        logger.warn("Ignore BPM that is no number: " + value, e);
                    }
                }
                break;
            default:
                throw new IllegalArgumentException("Unknown tag " + tag);
        }
    }
}
