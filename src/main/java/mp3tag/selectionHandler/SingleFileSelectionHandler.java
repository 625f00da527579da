package mp3tag.selectionHandler;

import com.github.fsmeins.traynotification.notification.NotificationType;
import com.mpatric.mp3agic.AbstractID3v2Tag;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;

import java.util.List;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javafx.application.Platform;
import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceDialog;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import mp3tag.Controller;
import mp3tag.LoadingHandler;
import mp3tag.MediaController;
import mp3tag.controls.BlockingRectangle;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticDialogHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.lyricManager.AbstractLyricManager;
import mp3tag.lyricManager.LyricResult;
import mp3tag.lyricManager.OnotesLyricManager;
import mp3tag.property.PropertyFileHandler;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

/**
 * This class handles the user interaction when a MP3File is selected.
 */
public class SingleFileSelectionHandler extends AbstractSelectionHandler {


    private final Mp3TableFile selectedMp3File;
    private final ResourceBundle bundle;
    private AbstractLyricManager chartLyricManager;
    private final AbstractLyricManager onotesLyricManager;
    private final Logger logger = Logger.getLogger(SingleFileSelectionHandler.class);
    private final BlockingRectangle blockingRectangle;

    /**
     * Handles one selected MP3 file. Clicking the lyric button blocks the UI, decides whether to
     * search online, then waits on a background thread before it shows the choose dialog or the
     * manual lyric dialog.
     */
    public SingleFileSelectionHandler(Mp3TableFile selectedMp3File, TextField artistSearchField, TextField songSearchField, TextField artistFin, TextField songFin, TextField trackFin, TextField albumFin, TextField yearFin, TextField albumArtistFin, ComboBox<Genre> genre, Button saveMp3TagsBtn, Button customizeButton, Button searchBtn, Button searchLyricBtn, Button saveAllBtn, Button extendedTagEditorBtn, TableView<Mp3TableFile> dragndroparea, MediaController mediaController, LoadingHandler loadingHandler) {
        super(artistSearchField, songSearchField, artistFin, songFin, trackFin, albumFin, yearFin, albumArtistFin, genre, saveMp3TagsBtn, customizeButton, searchBtn, searchLyricBtn, saveAllBtn, extendedTagEditorBtn, dragndroparea, loadingHandler, mediaController);
        this.selectedMp3File = selectedMp3File;
        this.bundle = Controller.resourceBundle;
        this.blockingRectangle = BlockingRectangle.getInstance();
        this.onotesLyricManager = new OnotesLyricManager(this.bundle);
        searchLyricBtn.setOnAction(event -> {
            // The blocking rectangle must be hidden again on every path; both the succeeded and
            // the failed handler do this.
            blockingRectangle.showBlockingRectangle(true);
            boolean searchOnline = showDialogForOnlineSearch();
            Task<Void> waitUntilOnlineSearchIsFinished = new Task<Void>() {
                @Override
                protected Void call() throws Exception {
                    // When searchOnline is false the task returns at once, and the succeeded
                    // handler uses whatever result is already stored on the file.
                    if (searchOnline) {
                        // A stored result that was made for other search field values is replaced
                        // by a fresh synchronous search on this worker thread.
                        if (selectedMp3File.getLyricSearchResult() != null && !selectedMp3File.getLyricSearchResult().isArtistAndSongnameEquals(artistSearchField.getText(), songSearchField.getText())) {
                            List<LyricResult> lyricResults = onotesLyricManager.findSongs(artistSearchField.getText(), songSearchField.getText());
                            selectedMp3File.setLyricSearchResult(new LyricSearchResult(artistSearchField.getText(), songSearchField.getText(), lyricResults));
                        } else {
                            // With no stored result, this waits for the search begun by
                            // startLyricSearch in fillMP3FileToForm. The loop polls once per
                            // second and has no timeout, so it only ends when that search stores a
                            // result or the thread is interrupted.
                            Platform.runLater(() -> getLoadingHandler().showLoadingIndicator(bundle.getString("loading.searchLyric")));
                            while (selectedMp3File.getLyricSearchResult() == null) {
                                try {
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    logger.error("Thread sleep while waiting for lyric result failed", e);
                                    return null;
                                }
                            }
                        }
                    }
                    return null;
                }
            };
            // The handlers are registered after start, but Task delivers its state changes on the
            // FX thread. The thread running this code is the FX thread itself, so a handler cannot
            // be missed.
            new Thread(waitUntilOnlineSearchIsFinished).start();
            waitUntilOnlineSearchIsFinished.setOnSucceeded(done -> {
                getLoadingHandler().hideLoadingIndicator();
                try {
                    if (selectedMp3File.getLyricSearchResult() != null && selectedMp3File.getLyricSearchResult().hasSearchResults()) {
                        LyricResult lyricResult = onotesLyricManager.createChooseWindow(selectedMp3File.getLyricSearchResult().getLyricSearchResult());
                        // A lyric id of -1 marks the choice that asks for a manual entry instead
                        // of a downloaded lyric.
                        if (lyricResult != null && lyricResult.getLyricId() == LyricResult.OWN_LYRIC_ID) {
                            addCustomSongText(selectedMp3File);
                        } else if (lyricResult != null) {
                            String lyric = lyricResult.getLyricManager().loadLyric(lyricResult);
                            // A lyric is sent to the database only when its table source is not
                            // "b".
                            addCustomSongText(selectedMp3File, lyric, bundle.getString("lyricManager.checkResult.title"), bundle.getString("lyricManager.checkResult.header") + " " + selectedMp3File.getTrackArtist() + " - " + selectedMp3File.getTitle(), bundle.getString("lyricManager.checkResult.text"), !lyricResult.getTableSource().equals("b"));
                        }
                    } else {
                        addCustomSongText(selectedMp3File);
                    }
                } catch (Exception e) {
                    logger.error("Exception when searching lyric", e);
                    addCustomSongText(selectedMp3File);
                }
                blockingRectangle.showBlockingRectangle(false);
            });
            waitUntilOnlineSearchIsFinished.setOnFailed(failed -> {
                getLoadingHandler().hideLoadingIndicator();
                StaticAlertHandler.createAlert(Alert.AlertType.ERROR, bundle.getString("lyricManager.noLyricFound.header"), bundle.getString("lyricManager.noLyricFound.content") + " " + selectedMp3File.getTrackArtist() + " - " + selectedMp3File.getTitle());
                logger.error("Fehler bei der Lyric Suche", waitUntilOnlineSearchIsFinished.getException());
                addCustomSongText(selectedMp3File);
                blockingRectangle.showBlockingRectangle(false);
            });
        });

    }

    /**
     * decides whether lyrics should be searched online; if the file has no lyric search result yet the user is asked,
     * otherwise a new search is needed when the search fields differ from the stored search
     *
     * @return decision as boolean, true for getting new lyric results
     */
    private boolean showDialogForOnlineSearch() {
        boolean searchOnline;
        if (selectedMp3File.getLyricSearchResult() != null) {
            // A stored result matching the current fields means no new search; a differing one
            // means a new search, without asking.
            searchOnline = !selectedMp3File.getLyricSearchResult().isArtistAndSongnameEquals(getArtistSearchField().getText(), getSongSearchField().getText());
        } else {
            boolean[] searchOnlineTmp = {false};
            // no lyric search result available yet, ask the user whether to search online
            StaticAlertHandler.createAlertWithButtons(Alert.AlertType.INFORMATION, bundle.getString("lyricManager.searchOnline.title"), bundle.getString("lyricManager.searchOnline.content"), ButtonType.YES, () -> searchOnlineTmp[0] = true, ButtonType.NO, () -> searchOnlineTmp[0] = false, false);
            searchOnline = searchOnlineTmp[0];
        }
        return searchOnline;
    }

    /**
     * Add a lyric to the selected files lyricset
     *
     * @param selectedMp3File     as Mp3TableFile that get the lyric set
     * @param lyric               as String that will set to the lyricset
     * @param addLyricToDatabase  as boolean if lyric should add to database
     */
    private void addLyricToFile(Mp3TableFile selectedMp3File, String lyric, boolean addLyricToDatabase) {
        // Files without an ID3v2 tag get a fresh v23 tag, and a v1 tag unless they have one, before
        // lyrics are written, so that getId3v2Tag is not null below.
        if (selectedMp3File.getId3Wrapper().getId3v2Tag() == null) {
            ID3v1 id3v1Tag = selectedMp3File.getId3Wrapper().getId3v1Tag();
            selectedMp3File.setID3Wrapper(id3v1Tag != null ? id3v1Tag : new ID3v1Tag(), new ID3v23Tag());
        }
        // An empty string clears the lyrics rather than storing an empty frame, and is never sent
        // to the database.
        if (lyric.isEmpty()) {
            selectedMp3File.getId3Wrapper().getId3v2Tag().clearFrameSet(AbstractID3v2Tag.ID_TEXT_LYRICS);
        } else {
            selectedMp3File.getId3Wrapper().getId3v2Tag().setLyrics(lyric);
            if (addLyricToDatabase) {
                Task<Void> sendLyricToDatabase = new Task<Void>() {
                    @Override
                    protected Void call() throws Exception {
                        // The database entry is keyed by the trimmed search field texts as read
                        // when the task runs, not by the file's tags.
                        AbstractLyricManager.addLyricsToDatabase(getArtistSearchField().getText().trim(), getSongSearchField().getText().trim(), lyric);
                        return null;
                    }

                };
                sendLyricToDatabase.setOnFailed(event -> {
                    logger.error("Error when sending lyric to database", sendLyricToDatabase.getException());
                });
                new Thread(sendLyricToDatabase).start();
            }
        }
        // The file is marked changed and Save All is enabled in every case, including a cleared
        // lyric.
        StaticNotificationHandler.createNotification(NotificationType.SUCCESS, bundle.getString("notification.lyric.title"), bundle.getString("notification.lyric.content"));
        selectedMp3File.setChanged();
        this.getSaveAllBtn().setDisable(false);
        super.refreshDragAndDropArea();
    }

    /**
     * shows a dialog with the existing lyric if existing and customized header, text and title
     *
     * @param selectedMp3File as Mp3TableFile that get the lyric set
     * @param title           as String that is displayed in the title dialog
     * @param header          as String that is displayed in the header dialog
     * @param content         as String that is displayed in the content dialog
     * @param addLyricToDatabase as boolean if lyric should add to database
     */
    private void addCustomSongText(Mp3TableFile selectedMp3File, String title, String header, String content, boolean addLyricToDatabase) {
        // Pre-fills the dialog with the lyric already in the ID3v2 tag, or null when the file has
        // no such tag.
        addCustomSongText(selectedMp3File, selectedMp3File.getId3Wrapper().getId3v2Tag() == null ? null : selectedMp3File.getId3Wrapper().getId3v2Tag().getLyrics(), title, header, content, addLyricToDatabase);
    }

    /**
     * shows a dialog with the existing lyric if existing and a header that descripe the dialog and tells the job of the user
     *
     * @param selectedMp3File as Mp3TableFile where the lyric gets added
     */
    private void addCustomSongText(Mp3TableFile selectedMp3File) {
        addCustomSongText(selectedMp3File, bundle.getString("lyricManager.addCustomLyric.title"), bundle.getString("lyricManager.addCustomLyric.header") + " " + selectedMp3File.getTrackArtist() + " - " + selectedMp3File.getTitle(), bundle.getString("lyricManager.addCustomLyric.content"), true);
    }

    /**
     * shows a dialog with the given lyric if existing and customized header, text and title
     *
     * @param selectedMp3File as Mp3TableFile that get the lyric set
     * @param lyric           as String that is displayed as existing lyric
     * @param title           as String that is displayed in the title dialog
     * @param header          as String that is displayed in the header dialog
     * @param content         as String that is displayed in the content dialog
     * @param addLyricToDatabase as boolean if lyric should add to database
     */
    private void addCustomSongText(Mp3TableFile selectedMp3File, String lyric, String title, String header, String content, boolean addLyricToDatabase) {
        // The lyric is trimmed for display; null is passed through unchanged. An empty Optional,
        // as from a cancelled dialog, leaves the file untouched.
        Optional<String> songtext = StaticDialogHandler.createSongtextDialog(title, header, content, StringUtils.trim(lyric));
        songtext.ifPresent(s -> addLyricToFile(selectedMp3File, s, addLyricToDatabase));
    }

    @Override
    public synchronized void checkFinFieldsAndID3Wrapper(boolean runInThread) {
        super.compareFinFieldsWithID3Wrapper(selectedMp3File, runInThread);
    }

    @Override
    public void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects) {
        Mp3TagObject mp3TagObject;
        if (mp3TagObjects.size() > 1) {

            ChoiceDialog<Mp3TagObject> dialog = new ChoiceDialog<>(mp3TagObjects.get(0), mp3TagObjects);

            DialogPane dialogPane = dialog.getDialogPane();
            // The dialog uses the stylesheet of the theme set in the properties, with theme.css as
            // the default.
            dialogPane.getStylesheets().add(getClass().getClassLoader().getResource("fxml/" + PropertyFileHandler.getInstance().getProperty("Theme", "theme.css")).toString());
            dialogPane.getStyleClass().add("myDialog");

            dialog.setTitle(Controller.resourceBundle.getString("chooseDialogTitle"));
            dialog.setHeaderText(Controller.resourceBundle.getString("chooseDialogTitle"));
            dialog.setContentText(Controller.resourceBundle.getString("chooseDialogText"));

            Optional<Mp3TagObject> result = dialog.showAndWait();
            mp3TagObject = result.orElse(null);
        } else {
            mp3TagObject = mp3TagObjects.get(0);
        }
        if (mp3TagObject != null) {
            writeMp3ObjectToId3Wrapper(this.selectedMp3File, mp3TagObject);
            super.refreshDragAndDropArea();
            fillMP3FileToForm();
            this.selectedMp3File.setChanged();
            this.getSaveAllBtn().setDisable(false);
        }
    }

    @Override
    public void openExtendedTagEditor() {
        super.openExtendedTagEditor(List.of(this.selectedMp3File));
    }

    @Override
    public List<Mp3TableFile> getSelectedMp3Files() {
        return List.of(this.selectedMp3File);
    }

    @Override
    public void fillMP3FileToForm() {
        this.selectedMp3File.setHasPlaceholderAlbumCover(getCoverImageHandler().setCoverImage(null));
        getMediaController().setCurrentFile(this.selectedMp3File.getFile());
        fillFinFieldsFromIDWrapper(this.selectedMp3File);
        fillSongSearchFields(this.selectedMp3File);
        // The lyric button is disabled while the artist or song search field is empty. This reads
        // the fields after they were filled for this file.
        setButtonsDisableStatus(false, false, false, StringUtils.isEmpty(getArtistSearchField().getText()) || StringUtils.isEmpty(getSongSearchField().getText()), false);
        this.selectedMp3File.startLyricSearch(getArtistSearchField().getText(), getSongSearchField().getText(), getSearchLyricBtn());
    }

    @Override
    public Mp3TableFile getSingleSelectedFile() {
        return this.selectedMp3File;
    }

    /**
     * make lookup in filename for artist and sonname with regexpatterns
     *
     * @param selectedTableFile Mp3TableFile where artist and title are fill to the fields
     */
    private void fillSongSearchFields(Mp3TableFile selectedTableFile) {
        // For example, "01 Artist - Title.mp3" gives artist "Artist" and title "Title". The
        // leading track number is stripped by the first pattern, which is therefore tried first.
        Pattern trackArtistSongnamePattern = Pattern.compile("(\\d+\\s+)(?<artist>.*) (-) (?<title>.*)\\.mp3"); //track, artist, songname
        // The groups are greedy, so a name holding several " - " splits at the last one: "A - B -
        // C.mp3" gives artist "A - B" and title "C".
        Pattern artistSongnamePattern = Pattern.compile("(?<artist>.*) (-) (?<title>.*)\\.mp3"); //artist, songname
        String filename = selectedTableFile.getFile().getName();
        boolean artistSetted = false;
        boolean titleSetted = false;
        if (StringUtils.isNotEmpty(selectedTableFile.getTrackArtist())) {
            getArtistSearchField().setText(replaceFeaturingAndFilteredWordsInString(selectedTableFile.getTrackArtist()));
            artistSetted = true;
        }
        if (StringUtils.isNotEmpty(selectedTableFile.getTitle())) {
            getSongSearchField().setText(replaceFeaturingAndFilteredWordsInString(selectedTableFile.getTitle()));
            titleSetted = true;
        }
        if (!artistSetted || !titleSetted) {
            Matcher trackArtistSongnameMatcher = trackArtistSongnamePattern.matcher(filename);
            String regexArtist = null;
            String regexTitle = null;
            if (trackArtistSongnameMatcher.matches()) {
                regexArtist = trackArtistSongnameMatcher.group("artist");
                regexTitle = trackArtistSongnameMatcher.group("title");
            } else {
                Matcher artistSongnameMatcher = artistSongnamePattern.matcher(filename);
                if (artistSongnameMatcher.matches()) {
                    regexArtist = artistSongnameMatcher.group("artist");
                    regexTitle = artistSongnameMatcher.group("title");
                }
            }
            if (!artistSetted && StringUtils.isNotEmpty(regexArtist)) {
                getArtistSearchField().setText(replaceFeaturingAndFilteredWordsInString(regexArtist));
                artistSetted = true;
            }
            if (!titleSetted && StringUtils.isNotEmpty(regexTitle)) {
                getSongSearchField().setText(replaceFeaturingAndFilteredWordsInString(regexTitle));
                titleSetted = true;
            }
        }
        if (!artistSetted || !titleSetted) {
            if (!artistSetted) {
                // replace removes every ".mp3" in the name, not only the extension, and this text
                // is not filtered like the values above.
                getArtistSearchField().setText(filename.replace(".mp3", ""));
            }
            if (!titleSetted) {
                getSongSearchField().setText("");
            }
        }
    }
}
