package mp3tag.lyricManager;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.util.Collections;
import java.util.List;

import javafx.concurrent.Task;
import javafx.scene.control.Button;

import mp3tag.Controller;
import mp3tag.controls.Icon;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.selectionHandler.LyricSearchResult;

import org.apache.log4j.Logger;

/**
 * Searches lyrics for the file shown in the form in the background, stores the outcome on the file
 * and marks the lyric button when lyrics were found.
 */
public class LyricSearchHandler {

    /**
     * Key of the button property that names the file the button belongs to at the moment.
     */
    private static final String BUTTON_FILE_KEY = LyricSearchHandler.class.getName() + ".file";

    private final Logger logger = Logger.getLogger(LyricSearchHandler.class);

    private final String artist;
    private final String song;
    private final Mp3TableFile file;
    private final Button searchLyricBtn;

    /**
     * Created on the JavaFX thread when the file is shown; the button then belongs to this file, so
     * that the search of a formerly shown file no longer marks it.
     */
    public LyricSearchHandler(String artist, String song, Mp3TableFile file, Button searchLyricBtn) {
        this.artist = artist;
        this.song = song;
        this.file = file;
        this.searchLyricBtn = searchLyricBtn;
        // This overwrites the previous owner, so a search still running for a formerly shown file
        // fails the identity check in onSucceeded.
        searchLyricBtn.getProperties().put(BUTTON_FILE_KEY, file);
    }

    /**
     * Starts the search in the background. The outcome is stored on the file, an empty list when
     * the search fails, since the lyric button waits for it; the button is marked when lyrics were
     * found and it still belongs to the file.
     */
    public void searchForSongLyric() {
        Task<LyricSearchResult> lyricSearchTask = new Task<>() {
            @Override
            protected LyricSearchResult call() {
                List<LyricResult> results;
                try {
                    // A new manager is made for each search and uses the bundle as it is at call
                    // time.
                    results = new OnotesLyricManager(Controller.resourceBundle).findSongs(artist, song);
                } catch (Exception e) {
                    logger.error("Lyric search failed for " + artist + " - " + song, e);
                    results = Collections.emptyList();
                }
                LyricSearchResult result = new LyricSearchResult(artist, song, results);
                // This is stored on the background thread, before onSucceeded runs on the JavaFX
                // thread.
                file.setLyricSearchResult(result);
                return result;
            }
        };
        lyricSearchTask.setOnSucceeded(event -> {
            // The identity check marks the button only while it still belongs to this file.
            if (lyricSearchTask.getValue().hasSearchResults() && searchLyricBtn.getProperties().get(BUTTON_FILE_KEY) == file) {
                addSongtextFoundToButton();
            }
        });

        Thread thread = new Thread(lyricSearchTask, "lyric-search");
        // As a daemon thread, a running search does not keep the JVM alive at exit.
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Shows on the button that lyrics were found.
     */
    public void addSongtextFoundToButton() {
        searchLyricBtn.setGraphic(new Icon(FontAwesomeIcon.CHECK));
    }
}
