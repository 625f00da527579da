/*
 * Builds the main window's behaviour. initialize wires the FXML controls to a loading indicator, a
 * media player, the cover image and a blocking rectangle, then fills the combo boxes and prepares
 * the table. Files dropped on the table or picked as a folder are read off the JavaFX thread
 * through runInBackground, then added to both mp3TableFiles and the table. Each change of the
 * table selection replaces selectionHandler with an empty, single or multiple file handler, which
 * fills the form and serves saving, tag searches and the right click menu. A tag search runs in
 * background steps: find albums at the chosen source, let the user pick one, then load its tracks
 * into the handler that was current when the search began.
 */
package mp3tag;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.ResourceBundle;
import java.util.concurrent.Callable;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javafx.application.Platform;
import javafx.collections.ListChangeListener;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
import javafx.event.EventHandler;
import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.Dialog;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.Slider;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.ImageView;
import javafx.scene.input.DragEvent;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.StackPane;
import javafx.scene.layout.VBox;
import javafx.scene.shape.Rectangle;
import javafx.stage.DirectoryChooser;
import javafx.stage.Modality;
import javafx.stage.Stage;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import mp3tag.controls.BlockingRectangle;
import mp3tag.controls.Icon;
import mp3tag.controls.MaskerPane;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.items.Album;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;
import mp3tag.items.TemporaryFileHandler;
import mp3tag.manipulateAudio.ManipulateAudio;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.selectionHandler.AbstractSelectionHandler;
import mp3tag.selectionHandler.EmtpySelectionHandler;
import mp3tag.selectionHandler.MultipleFileSelectionHandler;
import mp3tag.selectionHandler.SingleFileSelectionHandler;
import mp3tag.settings.SettingsDialogController;
import mp3tag.settings.proxy.ProxyHandler;
import mp3tag.tagManager.AbstractTagManager;
import mp3tag.tagManager.AlbumListObject;
import mp3tag.tagManager.AppleTagManager;
import mp3tag.tagManager.DeezerTagManager;
import mp3tag.tagManager.SpotifyTagManager;
import mp3tag.user.UserController;
import mp3tag.userAnalyzer.PostUserAnalyzer;
import mp3tag.versionhandler.VersionHandler;

import org.apache.log4j.Logger;

/**
 * Controller of the main window: it creates the parts of the window and joins them.
 */
public class Controller implements IController {

  public static final String PLACEHOLDER_FOR_DIFFERENT_TAGS = "<different>";
  /**
   * Set in initialize from the bundle the FXMLLoader passes in, and static so other classes can
   * read the window's texts; it is null until the first initialize has run.
   */
  public static ResourceBundle resourceBundle;
  /**
   * Save format chosen in the main window during this run; it is not stored.
   */
  public static String SAVE_FORMAT_TMP;
  /**
   * The first entry is preselected. searchTags matches "Deezer" and "iTunes" by these exact
   * strings and uses Spotify for any other value, so renaming an entry changes which manager runs.
   */
  private static final List<String> TAG_SOURCES = List.of("Spotify", "Deezer", "iTunes");
  private static final Logger logger = Logger.getLogger(Controller.class);
  /**
   * The start-up work runs once, not again when a language change reloads the window.
   */
  private static boolean started;

  /**
   * Injected by the FXMLLoader by fx:id; they are null in the constructor and usable from
   * initialize on.
   */
  @FXML private StackPane root;
  @FXML private TextField artistSearchField, songSearchField, artistFin, songFin, trackFin, albumFin, yearFin, albumArtistFin;
  @FXML private ComboBox<Genre> genre;
  @FXML private ComboBox<String> saveFormat;
  @FXML private ChoiceBox<String> tagSource;
  @FXML private Button saveMp3TagsBtn, customizeButton, searchBtn, searchLyricBtn, saveAllBtn, extendedTagEditorBtn;
  @FXML private Button playButton, pauseButton, stopButton, forwardButton, backwardButton;
  @FXML private Slider positionSlider;
  @FXML private Label playTime;
  @FXML private TableView<Mp3TableFile> dragndroparea;
  @FXML private TableColumn<Mp3TableFile, Character> changedColumn;
  @FXML private GridPane imageGridPane;
  @FXML private ImageView albumCoverImage;
  @FXML private Rectangle blockingRectangle;
  @FXML private MaskerPane masker;

  private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
  /**
   * The loaded files; the table's right click menu removes files from this list.
   */
  private final ArrayList<Mp3TableFile> mp3TableFiles = new ArrayList<>();
  private LoadingHandler loadingHandler;
  private MediaController mediaController;
  /**
   * Replaced on every selection change and after each save. Listeners read this field when they
   * fire, so they act on the current selection; searchTags copies it to a local instead.
   */
  private AbstractSelectionHandler selectionHandler;

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // Assigned first, so the static bundle matches the window being built, also when a language
    // change reloads it.
    resourceBundle = resources;
    loadingHandler = new LoadingHandler(masker);
    mediaController = new MediaController(playButton, pauseButton, stopButton, forwardButton, backwardButton, positionSlider, playTime);
    CoverImageHandler.getInstance().init(imageGridPane, albumCoverImage);
    BlockingRectangle.getInstance().init(blockingRectangle);
    // Binding keeps the rectangle as large as the window while it is resized.
    blockingRectangle.widthProperty().bind(root.widthProperty());
    blockingRectangle.heightProperty().bind(root.heightProperty());

    genre.getItems().setAll(Genre.getGenres());
    // the genre box also changes its value while a file is filled in: only the user's choice counts
    genre.setOnHidden(event -> selectionHandler.checkFinFieldsAndID3Wrapper());
    // Form edits are written back when a field loses focus, not on every keystroke, to whatever
    // files are selected at that moment.
    for (TextField field : List.of(artistFin, songFin, trackFin, albumFin, yearFin, albumArtistFin)) {
      field.focusedProperty().addListener((observable, oldValue, focused) -> {
        if (!focused) {
          selectionHandler.checkFinFieldsAndID3Wrapper();
        }
      });
    }

    saveFormat.getItems().setAll(SAVE_FORMATES);
    // SAVE_FORMAT_TMP wins over the stored setting, so a reload for a language change keeps the
    // format chosen during this run; the listener below keeps it current.
    saveFormat.setValue(SAVE_FORMAT_TMP != null ? SAVE_FORMAT_TMP : propertyHandler.getProperty("SaveFormat"));
    saveFormat.valueProperty().addListener((observable, oldValue, newValue) -> SAVE_FORMAT_TMP = newValue);
    tagSource.getItems().setAll(TAG_SOURCES);
    tagSource.setValue(TAG_SOURCES.get(0));

    initTable();
    // Builds the first handler from the still empty selection, so selectionHandler is not null
    // once initialize returns and the listeners above can call it.
    createSelectionHandler();

    if (!started) {
      started = true;
      ProxyHandler.setProxySetting(ProxyHandler.getProxySettingsFromPropertyFile());
      // No success action is given, so on failure runInBackground only logs and shows no alert.
      runInBackground(() -> {
        UserController.getInstance().loginAutomatically();
        PostUserAnalyzer.sendUserData();
        return null;
      }, null);
      new VersionHandler(Main.VERSION_NUMBER, false);
    }
  }

  private void initTable() {
    // Multiple selection is what makes the MultipleFileSelectionHandler branch of
    // createSelectionHandler reachable.
    dragndroparea.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    changedColumn.setCellFactory(column -> new TableCell<>() {
      @Override
      protected void updateItem(Character item, boolean empty) {
        super.updateItem(item, empty);
        // item is unboxed for the == comparison with the glyph char, so the null check before it
        // is needed; any other character shows no icon.
        setGraphic(!empty && item != null && item == FontAwesomeIcon.SAVE.getChar() ? new Icon(FontAwesomeIcon.SAVE) : null);
      }
    });
    // Every selection change, including clearing it, rebuilds the handler and refills the form.
    dragndroparea.getSelectionModel().getSelectedItems().addListener((ListChangeListener<Mp3TableFile>) change -> createSelectionHandler());
    dragndroparea.setOnDragOver(event -> {
      // Only drags that carry files are accepted; others show no drop target.
      if (event.getDragboard().hasFiles()) {
        event.acceptTransferModes(TransferMode.COPY);
      }
      event.consume();
    });
    dragndroparea.setOnDragDropped(this::handleFilesDropped);
    dragndroparea.setOnMouseClicked(event -> {
      // Reacts only to a primary double click and only while the handler reports a single selected
      // file.
      if (event.getButton() == MouseButton.PRIMARY && event.getClickCount() == 2 && selectionHandler.getSingleSelectedFile() != null) {
        selectionHandler.createDoubleClickEvent();
      }
    });
    dragndroparea.setOnContextMenuRequested(event -> {
      // With nothing selected no menu opens.
      if (!dragndroparea.getSelectionModel().isEmpty()) {
        ContextMenu menu = selectionHandler.createRightClickMenu(mp3TableFiles);
        // an item's action may remove files from the list, also after its confirmation: the table follows once it has run
        for (MenuItem item : menu.getItems()) {
          EventHandler<ActionEvent> action = item.getOnAction();
          // Items without an action, such as separators, are left unchanged.
          if (action != null) {
            item.setOnAction(chosen -> {
              action.handle(chosen);
              // Rows whose file is no longer in mp3TableFiles are removed from the table.
              dragndroparea.getItems().retainAll(mp3TableFiles);
            });
          }
        }
        menu.show(dragndroparea, event.getScreenX(), event.getScreenY());
      }
    });
  }

  private void createSelectionHandler() {
    List<Mp3TableFile> selected = new ArrayList<>(dragndroparea.getSelectionModel().getSelectedItems());
    // Null entries are dropped before counting, so zero, one or more real files pick the empty,
    // single or multiple handler.
    selected.removeIf(file -> file == null);
    if (selected.isEmpty()) {
      selectionHandler = new EmtpySelectionHandler(null, artistSearchField, songSearchField, artistFin, songFin, trackFin, albumFin, yearFin, albumArtistFin, genre,
              saveMp3TagsBtn, customizeButton, searchBtn, searchLyricBtn, saveAllBtn, extendedTagEditorBtn, dragndroparea, loadingHandler, mediaController);
    } else if (selected.size() == 1) {
      selectionHandler = new SingleFileSelectionHandler(selected.get(0), artistSearchField, songSearchField, artistFin, songFin, trackFin, albumFin, yearFin, albumArtistFin, genre,
              saveMp3TagsBtn, customizeButton, searchBtn, searchLyricBtn, saveAllBtn, extendedTagEditorBtn, dragndroparea, mediaController, loadingHandler);
    } else {
      selectionHandler = new MultipleFileSelectionHandler(selected, artistSearchField, songSearchField, artistFin, songFin, trackFin, albumFin, yearFin, albumArtistFin, genre,
              saveMp3TagsBtn, customizeButton, searchBtn, searchLyricBtn, saveAllBtn, extendedTagEditorBtn, dragndroparea, loadingHandler, mediaController);
    }
    // The new handler fills the form from its files right away.
    selectionHandler.fillMP3FileToForm();
  }

  private void handleFilesDropped(DragEvent event) {
    boolean hasFiles = event.getDragboard().hasFiles();
    if (hasFiles) {
      loadFiles(event.getDragboard().getFiles());
    }
    // The drop is reported complete only when it carried files.
    event.setDropCompleted(hasFiles);
    event.consume();
  }

  @FXML
  private void openFolder() {
    DirectoryChooser directoryChooser = new DirectoryChooser();
    String defaultFolder = propertyHandler.getProperty("DefaultFolder");
    // The chooser starts in DefaultFolder only when that setting names an existing directory;
    // otherwise it uses its own default.
    if (isStringNotNullOrEmpty(defaultFolder) && new File(defaultFolder).isDirectory()) {
      directoryChooser.setInitialDirectory(new File(defaultFolder));
    }
    File folder = directoryChooser.showDialog(Main.getStage());
    // A cancelled chooser returns null and nothing is loaded.
    if (folder != null) {
      loadFiles(List.of(folder));
    }
  }

  /**
   * Reads the MP3 files among the given files and folders into the table; subfolders are read
   * when includeSubfolders is set.
   */
  void loadFiles(List<File> files) {
    // Read on the FX thread before the work starts; a missing setting means false.
    boolean includeSubfolders = Boolean.parseBoolean(propertyHandler.getProperty("includeSubfolders", "false"));
    loadingHandler.showLoadingIndicator(resourceBundle.getString("loading.loadFiles"));
    runInBackground(() -> {
      List<Mp3TableFile> loaded = new ArrayList<>();
      for (File file : files) {
        List<Path> paths;
        // Depth 1 yields the start path and its direct entries, so folder A with A/x.mp3 and
        // A/B/y.mp3 gives only x.mp3, while depth Integer.MAX_VALUE also gives y.mp3. A dropped
        // single file walks to itself.
        try (Stream<Path> walk = Files.walk(file.toPath(), includeSubfolders ? Integer.MAX_VALUE : 1)) {
          // Keeps regular files whose name ends in .mp3 in any case, sorted by path so they reach
          // the table in a stable order.
          paths = walk.filter(Files::isRegularFile).filter(path -> isMp3File(path.getFileName().toString())).sorted().collect(Collectors.toList());
        }
        for (Path path : paths) {
          try {
            loaded.add(new Mp3TableFile(path.toFile()));
          } catch (Exception e) {
            logger.error("Cannot read mp3 file " + path, e);
          }
        }
      }
      return loaded;
    }, loaded -> {
      // Files whose File equals one already loaded are dropped, so dropping the same folder twice
      // adds nothing.
      loaded.removeIf(file -> mp3TableFiles.stream().anyMatch(known -> known.getFile().equals(file.getFile())));
      mp3TableFiles.addAll(loaded);
      dragndroparea.getItems().addAll(loaded);
    });
  }

  @FXML
  private void saveSelectedFile() {
    // Writes pending form edits into the files first, so a field that still has focus is saved
    // too.
    selectionHandler.checkFinFieldsAndID3Wrapper();
    saveFiles(selectionHandler.getSelectedMp3Files(), null);
  }

  @FXML
  private void saveAllFiles() {
    selectionHandler.checkFinFieldsAndID3Wrapper();
    // Only files marked as changed are saved.
    saveFiles(mp3TableFiles.stream().filter(Mp3TableFile::isChanged).collect(Collectors.toList()), null);
  }

  /**
   * Saves the files with the window's save format; afterwards runs the given action, if any.
   */
  private void saveFiles(List<Mp3TableFile> files, Runnable afterSave) {
    // Format and volume flag are read on the FX thread before the work starts, so a later change
    // in the box does not affect this save.
    String format = saveFormat.getValue();
    boolean withVolume = Boolean.parseBoolean(propertyHandler.getProperty("SetVolume"));
    loadingHandler.showLoadingIndicator(resourceBundle.getString("loading.saveFiles"));
    mediaController.stopPlaying();
    runInBackground(() -> {
      List<String> failed = new ArrayList<>();
      for (Mp3TableFile file : files) {
        // A failing file is logged and recorded by name, and the loop goes on with the next file.
        try {
          file.saveMp3File(format, withVolume);
        } catch (Exception e) {
          logger.error("Cannot save " + file, e);
          failed.add(file.getName());
        }
      }
      return failed;
    }, failed -> {
      // The button is disabled once no loaded file is marked changed.
      saveAllBtn.setDisable(mp3TableFiles.stream().noneMatch(Mp3TableFile::isChanged));
      dragndroparea.refresh();
      // Rebuilds the handler so the form shows the files as saved.
      createSelectionHandler();
      if (!failed.isEmpty()) {
        StaticAlertHandler.createAlert(Alert.AlertType.ERROR, resourceBundle.getString("error.save.title"),
                resourceBundle.getString("error.save.content") + "\n" + String.join("\n", failed));
      }
      // Runs even when some files failed, after the alert was created.
      if (afterSave != null) {
        afterSave.run();
      }
    });
  }

  @FXML
  private void searchTags() {
    // A null field text counts as empty before the featuring and filter words are removed.
    String artist = AbstractSelectionHandler.replaceFeaturingAndFilteredWordsInString(artistSearchField.getText() == null ? "" : artistSearchField.getText());
    String song = AbstractSelectionHandler.replaceFeaturingAndFilteredWordsInString(songSearchField.getText() == null ? "" : songSearchField.getText());
    AbstractTagManager tagManager = "Deezer".equals(tagSource.getValue()) ? new DeezerTagManager(artist, song)
            : "iTunes".equals(tagSource.getValue()) ? new AppleTagManager(artist, song) : new SpotifyTagManager(artist, song);
    // Kept in a local so the tracks go to the files selected when the search started, even if the
    // selection changes during the search.
    AbstractSelectionHandler handler = selectionHandler;
    loadingHandler.showLoadingIndicator(resourceBundle.getString("loading.searchAlbums"));
    runInBackground(tagManager::createAlbumList, albumList -> {
      if (albumList.getAlbums().isEmpty()) {
        StaticAlertHandler.createAlert(Alert.AlertType.INFORMATION, resourceBundle.getString("tagSearch.noAlbum.title"),
                resourceBundle.getString("tagSearch.noAlbum.content") + " " + artist + " - " + song);
        return;
      }
      // In express mode the first album is taken without showing the list.
      Optional<Album> album = Boolean.parseBoolean(propertyHandler.getProperty("expressModusActivated", "false"))
              ? Optional.of(albumList.getAlbums().get(0)) : chooseAlbum(tagManager, albumList);
      // A cancelled album list gives an empty Optional and nothing is loaded.
      album.ifPresent(chosen -> loadAlbumTracks(tagManager, chosen, handler));
    });
  }

  private void loadAlbumTracks(AbstractTagManager tagManager, Album album, AbstractSelectionHandler handler) {
    SongInformationObject songInformationObject = new SongInformationObject(album.getAlbumId());
    boolean multipleFiles = handler instanceof MultipleFileSelectionHandler;
    loadingHandler.showLoadingIndicator(resourceBundle.getString("loading.loadAlbum"));
    // With several files selected all songs of the album are fetched; otherwise only the objects
    // matching the search.
    runInBackground(() -> multipleFiles ? tagManager.findAllSongsOfAnAlbum(songInformationObject)
            : tagManager.searchMatchingMp3Objects(songInformationObject), (List<Mp3TagObject> tracks) -> {
      // An empty track list leaves the files untouched.
      if (!tracks.isEmpty()) {
        handler.addMp3TagObjectsToSong(tracks);
      }
    });
  }

  /**
   * Lists the albums found; where the server names a next page, the list can load it.
   */
  private Optional<Album> chooseAlbum(AbstractTagManager tagManager, AlbumListObject firstPage) {
    boolean showCovers = Boolean.parseBoolean(propertyHandler.getProperty("ShowAllAlbumCover", "false"));
    ListView<Album> albums = new ListView<>();
    albums.getItems().setAll(firstPage.getAlbums());
    albums.setCellFactory(list -> new ListCell<>() {
      @Override
      protected void updateItem(Album album, boolean empty) {
        super.updateItem(album, empty);
        setText(empty || album == null ? null : album.getArtist() + " - " + album.getAlbumName() + " (" + album.getTrackNr() + ")");
        setGraphic(empty || album == null || !showCovers ? null : album.getImage());
      }
    });
    // A one-element array so the lambdas can replace the next-page address after each load.
    String[] next = {firstPage.getNext()};
    Button loadMore = new Button(resourceBundle.getString("albumList.loadMore"));
    loadMore.setDisable(next[0] == null);
    loadMore.setOnAction(event -> {
      // Disabled while a page loads so one click cannot request the same page twice; after a
      // failure it stays disabled.
      loadMore.setDisable(true);
      // The number of albums already listed is passed along with the next-page address, e.g. 25
      // after a first page of 25.
      runInBackground(() -> tagManager.createAlbumList(next[0], albums.getItems().size()), page -> {
        albums.getItems().addAll(page.getAlbums());
        next[0] = page.getNext();
        loadMore.setDisable(next[0] == null);
      });
    });
    // Preselecting the first album lets OK without a click return it.
    albums.getSelectionModel().selectFirst();

    Dialog<Album> dialog = new Dialog<>();
    dialog.setTitle(resourceBundle.getString("albumList.title"));
    dialog.setHeaderText(resourceBundle.getString("albumList.header"));
    dialog.getDialogPane().setContent(new VBox(6, albums, loadMore));
    dialog.getDialogPane().getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    StaticAlertHandler.addTheme(dialog);
    // OK with no selection yields null, which showAndWait turns into an empty Optional.
    dialog.setResultConverter(button -> button == ButtonType.OK ? albums.getSelectionModel().getSelectedItem() : null);
    return dialog.showAndWait();
  }

  @FXML
  private void openManipulateDialog() {
    Mp3TableFile file = selectionHandler.getSingleSelectedFile();
    mediaController.stopPlaying();
    try {
      Stage stage = new Stage();
      FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/manipulateMp3.fxml"), resourceBundle);
      loader.setController(new MP3ManipulateController(new ManipulateAudio(file.getFile()), stage));
      showDialogStage(stage, loader.load(), resourceBundle.getString("manipulate.title"));
      // These lines run only after the trim dialog has closed, because showDialogStage waits for
      // it.
      file.setFile(file.getFile());
      dragndroparea.refresh();
    } catch (Exception e) {
      logger.error("Cannot open the trim dialog", e);
    }
  }

  @FXML
  private void openExtendedTagEditor() {
    selectionHandler.openExtendedTagEditor();
  }

  @FXML
  private void openSettings() throws IOException {
    Stage stage = new Stage();
    FXMLLoader loader = new FXMLLoader(getClass().getClassLoader().getResource("fxml/settingsDialog.fxml"), resourceBundle);
    Parent settings = loader.load();
    SettingsDialogController settingsController = loader.getController();
    settingsController.setDialogStage(stage);
    // Hands the window's save format box to the settings dialog so it can work with the current
    // choice.
    settingsController.setSaveFormatTextField(saveFormat);
    showDialogStage(stage, settings, resourceBundle.getString("settings.title"));
  }

  private void showDialogStage(Stage stage, Parent content, String title) {
    stage.setTitle(title);
    // Application modal with the main stage as owner, so the main window takes no input until the
    // dialog closes.
    stage.initModality(Modality.APPLICATION_MODAL);
    stage.initOwner(Main.getStage());
    Scene scene = new Scene(content);
    // Uses the stored theme, theme.css when none is set.
    scene.getStylesheets().add("fxml/" + propertyHandler.getProperty("Theme", "theme.css"));
    stage.setScene(scene);
    stage.showAndWait();
  }

  @FXML
  private void register() {
    UserController.getInstance().register();
  }

  @FXML
  private void checkForUpdates() {
    new VersionHandler(Main.VERSION_NUMBER, true);
  }

  @FXML
  private void switchToLightTheme() {
    Main.getInstance().switchTheme("theme.css");
  }

  @FXML
  private void switchToDarkTheme() {
    Main.getInstance().switchTheme("theme_dark.css");
  }

  @FXML
  private void switchToEnglish() throws IOException {
    switchLanguage("en");
  }

  @FXML
  private void switchToGerman() throws IOException {
    switchLanguage("de");
  }

  private void switchLanguage(String language) throws IOException {
    // Stored before the reload, so the choice also applies at the next start.
    propertyHandler.setProperty("Language", language);
    // Main picks the bundle by the locale's country
    Main.getInstance().loadView(new Locale(language, language.toUpperCase()));
  }

  /**
   * Asks whether changed files are saved, deletes the temporary folder and ends the program.
   * Cancel keeps the window open.
   */
  @FXML
  public void handleQuitAction() {
    List<Mp3TableFile> changedFiles = mp3TableFiles.stream().filter(Mp3TableFile::isChanged).collect(Collectors.toList());
    // With nothing unsaved the program ends without asking.
    if (changedFiles.isEmpty()) {
      quit();
      return;
    }
    ButtonType save = new ButtonType(resourceBundle.getString("quit.button.save"), ButtonBar.ButtonData.YES);
    ButtonType discard = new ButtonType(resourceBundle.getString("quit.button.discard"), ButtonBar.ButtonData.NO);
    Alert alert = new Alert(Alert.AlertType.CONFIRMATION, resourceBundle.getString("quit.unsaved.content"), save, discard, ButtonType.CANCEL);
    alert.setTitle(resourceBundle.getString("quit.unsaved.title"));
    StaticAlertHandler.addTheme(alert);
    // Closing the alert without a button counts as Cancel, which keeps the window open.
    ButtonType answer = alert.showAndWait().orElse(ButtonType.CANCEL);
    if (answer == save) {
      // Quitting happens in saveFiles' success step, after the save has finished.
      saveFiles(changedFiles, this::quit);
    } else if (answer == discard) {
      quit();
    }
  }

  private void quit() {
    // Playback stops and the temporary folder is deleted before the JavaFX platform exits.
    mediaController.stopPlaying();
    TemporaryFileHandler.deleteTempDirectory();
    Platform.exit();
  }

  /**
   * Runs the work off the JavaFX thread while the loading indicator shows; the result goes to
   * onSuccess on the JavaFX thread, a failure is logged and shown.
   */
  private <T> void runInBackground(Callable<T> work, Consumer<T> onSuccess) {
    // Each call makes a new Task on its own thread; several calls can run at the same time.
    Task<T> task = new Task<>() {
      @Override
      protected T call() throws Exception {
        return work.call();
      }
    };
    // Task calls its succeeded and failed handlers on the JavaFX thread, so onSuccess may change
    // controls directly.
    task.setOnSucceeded(event -> {
      loadingHandler.hideLoadingIndicator();
      if (onSuccess != null) {
        onSuccess.accept(task.getValue());
      }
    });
    task.setOnFailed(event -> {
      loadingHandler.hideLoadingIndicator();
      logger.error("Background work failed", task.getException());
      // The alert appears only when a success action was given; fire-and-forget calls such as the
      // start-up login only log.
      if (onSuccess != null) {
        StaticAlertHandler.createAlert(Alert.AlertType.ERROR, resourceBundle.getString("tagSearch.error.title"),
                resourceBundle.getString("tagSearch.error.content") + " " + task.getException().getMessage());
      }
    });
    Thread thread = new Thread(task);
    // A daemon thread does not keep the JVM running after Platform.exit.
    thread.setDaemon(true);
    thread.start();
  }

  public static void openExternalWebsite(String url) {
    Main.getInstance().getHostServices().showDocument(url);
  }

  public static boolean isMp3File(String name) {
    // Lowercases with the default locale, so "Song.MP3" counts as an MP3 file.
    return name.toLowerCase().endsWith(".mp3");
  }

  public static boolean isStringNotNullOrEmpty(String s) {
    // Whitespace counts as content, so " " returns true.
    return s != null && !s.isEmpty();
  }
}
