package mp3tag.lyricManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;

import javafx.scene.control.ChoiceDialog;

import mp3tag.AbstractJsonHandler;
import mp3tag.IController;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.dialogHandler.StaticAlertHandler;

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
     * @param bundle the bundle for the texts of the choose dialog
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
        // The list is copied, so adding the own-lyric entry leaves the caller's list unchanged.
        List<LyricResult> choices = new ArrayList<>(results);
        // This entry is always added, so choices is never empty and choices.get(0) has an element
        // even when nothing was found.
        choices.add(new LyricResult(LyricResult.OWN_LYRIC_ID, bundle.getString("lyricManager.chooseLyric.ownLyric"), "", this));

        // The first hit is preselected, or the own-lyric entry when there are no hits.
        ChoiceDialog<LyricResult> dialog = new ChoiceDialog<>(choices.get(0), choices);
        StaticAlertHandler.addTheme(dialog);
        dialog.setTitle(bundle.getString("lyricManager.chooseLyric.title"));
        dialog.setHeaderText(bundle.getString("lyricManager.chooseLyric.header"));

        Optional<LyricResult> result = dialog.showAndWait();
        // Cancel gives an empty Optional, mapped to null.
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
        // The reply body comes back even when the server refuses, so a rejected lyric does not
        // throw and shows only in the debug log.
        String response = new PostHandler(IController.MP3_TAGS_FOR_TRACKS_LYRIC_URL).sendJSONPost(jsonObject);
        logger.debug("Lyric added to database: " + response);
    }
}
