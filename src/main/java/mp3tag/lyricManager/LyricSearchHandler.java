package mp3tag.lyricManager;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javafx.application.Platform;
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

    /**
     * The latest search started per file; an older search of the same file does not store its
     * result. Guarded by itself.
     */
    private static final Map<Mp3TableFile, Object> LATEST_SEARCHES = new HashMap<>();

    private final Logger logger = Logger.getLogger(LyricSearchHandler.class);

    private final String artist;
    private final String song;
    private final Mp3TableFile file;
    private final Button searchLyricBtn;

    /**
     * Creating the handler marks the button as belonging to this file, so that a search of a
     * formerly shown file no longer marks it. Create it on the JavaFX thread when the file is shown.
     *
     * @param artist         as String that is searched
     * @param song           as String that is searched
     * @param file           the file that gets the search result
     * @param searchLyricBtn the lyric button that shows whether lyrics were found
     */
    public LyricSearchHandler(String artist, String song, Mp3TableFile file, Button searchLyricBtn) {
        this.artist = artist;
        this.song = song;
        this.file = file;
        this.searchLyricBtn = searchLyricBtn;
        runOnFxThread(() -> searchLyricBtn.getProperties().put(BUTTON_FILE_KEY, file));
    }

    /**
     * Starts the search on a background daemon thread and returns at once. The outcome is stored on
     * the file as a {@link LyricSearchResult}, with an empty list when the search fails, unless a
     * newer search of the file was started or another result was stored on the file meanwhile.
     * When lyrics were found and the button still belongs to the file, the button is marked.
     */
    public void searchForSongLyric() {
        final Object searchToken = new Object();
        final LyricSearchResult resultAtStart = file.getLyricSearchResult();
        synchronized (LATEST_SEARCHES) {
            LATEST_SEARCHES.put(file, searchToken);
        }

        Task<LyricSearchResult> lyricSearchTask = new Task<LyricSearchResult>() {
            @Override
            protected LyricSearchResult call() {
                List<LyricResult> results;
                try {
                    results = new OnotesLyricManager(Controller.resourceBundle).findSongs(artist, song);
                } catch (Exception e) {
                    logger.error("Lyric search failed for " + artist + " - " + song, e);
                    results = Collections.emptyList();
                }
                return storeResult(searchToken, resultAtStart, new LyricSearchResult(artist, song, results));
            }
        };
        lyricSearchTask.setOnSucceeded(event -> {
            LyricSearchResult storedResult = lyricSearchTask.getValue();
            if (storedResult != null && storedResult.hasSearchResults() && isStillCurrent(storedResult)) {
                addSongtextFoundToButton();
            }
        });
        lyricSearchTask.setOnFailed(event -> logger.error("Lyric search task failed", lyricSearchTask.getException()));

        Thread thread = new Thread(lyricSearchTask, "lyric-search");
        thread.setDaemon(true);
        thread.start();
    }

    /**
     * Shows on the button that lyrics were found.
     */
    public void addSongtextFoundToButton() {
        runOnFxThread(() -> searchLyricBtn.setGraphic(new Icon(FontAwesomeIcon.CHECK)));
    }

    /**
     * Stores the result on the file if this is still the latest search of the file and no other
     * result was stored since it began.
     *
     * @return the stored result, or null when it was not stored
     */
    private LyricSearchResult storeResult(Object searchToken, LyricSearchResult resultAtStart, LyricSearchResult result) {
        synchronized (LATEST_SEARCHES) {
            if (LATEST_SEARCHES.get(file) != searchToken) {
                // a newer search of this file stores its own result
                return null;
            }
            LATEST_SEARCHES.remove(file);
            LyricSearchResult current = file.getLyricSearchResult();
            if (current != null && current != resultAtStart) {
                logger.debug("Lyric search result of " + file + " was replaced meanwhile, keeping it");
                return null;
            }
            file.setLyricSearchResult(result);
            return result;
        }
    }

    /**
     * @return true when the result is still the one on the file and the button still belongs to it
     */
    private boolean isStillCurrent(LyricSearchResult storedResult) {
        return file.getLyricSearchResult() == storedResult && searchLyricBtn.getProperties().get(BUTTON_FILE_KEY) == file;
    }

    private static void runOnFxThread(Runnable runnable) {
        if (Platform.isFxApplicationThread()) {
            runnable.run();
        } else {
            Platform.runLater(runnable);
        }
    }
}
