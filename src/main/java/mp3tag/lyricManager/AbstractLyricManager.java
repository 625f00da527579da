package mp3tag.lyricManager;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.MissingResourceException;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.DialogPane;

import mp3tag.AbstractJsonHandler;
import mp3tag.Controller;
import mp3tag.IController;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Base of the lyric sources: finds lyrics for an artist and song, loads a chosen lyric, lets the
 * user choose between the results and sends lyrics entered by the user to the own database.
 */
public abstract class AbstractLyricManager extends AbstractJsonHandler {

    private static final Logger logger = Logger.getLogger(AbstractLyricManager.class);

    private final ResourceBundle bundle;

    /**
     * @param bundle the bundle for the texts of the choose dialog; when null,
     *               {@link Controller#resourceBundle} is used when the dialog is shown
     */
    protected AbstractLyricManager(ResourceBundle bundle) {
        this.bundle = bundle;
    }

    /**
     * Searches lyrics for the given artist and song.
     *
     * @param artist as String that is searched
     * @param song   as String that is searched
     * @return the found lyrics, empty when there are none
     * @throws IOException when the source cannot be read
     */
    public abstract List<LyricResult> findSongs(String artist, String song) throws IOException;

    /**
     * Loads the text of a found lyric.
     *
     * @param lyricResult a result of {@link #findSongs(String, String)}
     * @return the lyric text
     * @throws IOException when the source cannot be read or has no lyric for the result
     */
    public abstract String loadLyric(LyricResult lyricResult) throws IOException;

    /**
     * Shows a dialog listing the results (artist - song) and, as last entry, the choice to enter the
     * lyric oneself (lyric id -1). Must be called on the JavaFX thread.
     *
     * @param results the found lyrics; the list is not changed
     * @return the chosen entry, or null when the dialog was cancelled
     */
    public LyricResult createChooseWindow(List<LyricResult> results) {
        List<LyricResult> choices = new ArrayList<>();
        if (results != null) {
            results.stream().filter(result -> result != null).forEach(choices::add);
        }
        LyricResult ownLyric = LyricResult.createOwnLyricEntry(getText("lyricManager.chooseLyric.ownLyric"), this);
        choices.add(ownLyric);

        ChoiceDialog<LyricResult> dialog = new ChoiceDialog<>(choices.get(0), choices);

        DialogPane dialogPane = dialog.getDialogPane();
        // Same theme stylesheet as the other dialogs, with theme.css as the default.
        String theme = PropertyFileHandler.getInstance().getProperty("Theme", "theme.css");
        URL stylesheet = AbstractLyricManager.class.getClassLoader().getResource("fxml/" + theme);
        if (stylesheet != null) {
            dialogPane.getStylesheets().add(stylesheet.toString());
        } else {
            logger.warn("Theme stylesheet not found: fxml/" + theme);
        }
        dialogPane.getStyleClass().add("myDialog");

        dialog.setTitle(getText("lyricManager.chooseLyric.title"));
        dialog.setHeaderText(getText("lyricManager.chooseLyric.header"));

        Optional<LyricResult> result = dialog.showAndWait();
        return result.orElse(null);
    }

    /**
     * Sends a lyric to the own database (POST to {@link IController#MP3_TAGS_FOR_TRACKS_LYRIC_URL}).
     *
     * @param artist as String the lyric belongs to
     * @param song   as String the lyric belongs to
     * @param lyric  as String, the text
     * @throws IOException when the request fails
     */
    public static void addLyricsToDatabase(String artist, String song, String lyric) throws IOException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("artist", artist);
        jsonObject.put("song", song);
        jsonObject.put("lyric", lyric);
        String response = new PostHandler(IController.MP3_TAGS_FOR_TRACKS_LYRIC_URL).sendJSONPost(jsonObject);
        logger.debug("Lyric added to database: " + response);
    }

    /**
     * Text of the bundle for the key; the key itself when the bundle or key is missing.
     */
    private String getText(String key) {
        ResourceBundle resourceBundle = bundle != null ? bundle : Controller.resourceBundle;
        if (resourceBundle == null) {
            logger.warn("No resource bundle for key " + key);
            return key;
        }
        try {
            return resourceBundle.getString(key);
        } catch (MissingResourceException e) {
            logger.warn("Missing resource key " + key);
            return key;
        }
    }
}
