package mp3tag.selectionHandler;

import com.github.fsmeins.traynotification.notification.NotificationType;
import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.UnsupportedTagException;

import java.awt.Color;
import java.awt.Desktop;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.embed.swing.SwingFXUtils;
import javafx.scene.control.Alert;
import javafx.scene.control.Button;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SeparatorMenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.input.Clipboard;
import javafx.scene.input.ClipboardContent;
import javafx.stage.FileChooser;

import javax.imageio.ImageIO;

import mp3tag.Controller;
import mp3tag.CoverImageHandler;
import mp3tag.IController;
import mp3tag.LoadingHandler;
import mp3tag.Main;
import mp3tag.MediaController;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.extendedTagEditor.ExtendedTagEditor;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.property.PropertyFileHandler;

import org.apache.commons.beanutils.BeanUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractSelectionHandler {

  public static final String JPEG_MIME_TYPE = "image/jpeg";
  final private Logger logger = Logger.getLogger(AbstractSelectionHandler.class);

  final private CoverImageHandler coverImageHandler = CoverImageHandler.getInstance();

  private final TextField artistSearchField, songSearchField;
  private final TextField artistFin, songFin, trackFin, albumFin, yearFin, albumArtistFin;
  private final ComboBox<Genre> genre;
  private final Button saveMp3TagsBtn;
  private final Button customizeButton;
  private final Button searchBtn;
  private final Button saveAllBtn;
  private final Button extendedTagEditorBtn;
  private final TableView<Mp3TableFile> dragndroparea;
  private final LoadingHandler loadingHandler;
  private final MediaController mediaController;
  private final Button searchLyricBtn;

  public AbstractSelectionHandler(TextField artistSearchField, TextField songSearchField, TextField artistFin, TextField songFin, TextField trackFin, TextField albumFin, TextField yearFin, TextField albumArtistFin, ComboBox<Genre> genre, Button saveMp3TagsBtn, Button customizeButton, Button searchBtn, Button searchLyricBtn, Button saveAllBtn, Button extendedTagEditorBtn, TableView<Mp3TableFile> dragndroparea, LoadingHandler loadingHandler, MediaController mediaController) {
    this.artistSearchField = artistSearchField;
    this.songSearchField = songSearchField;
    this.artistFin = artistFin;
    this.songFin = songFin;
    this.trackFin = trackFin;
    this.albumFin = albumFin;
    this.yearFin = yearFin;
    this.albumArtistFin = albumArtistFin;
    this.genre = genre;
    this.saveMp3TagsBtn = saveMp3TagsBtn;
    this.customizeButton = customizeButton;
    this.searchBtn = searchBtn;
    this.searchLyricBtn = searchLyricBtn;
    this.saveAllBtn = saveAllBtn;
    this.extendedTagEditorBtn = extendedTagEditorBtn;
    this.dragndroparea = dragndroparea;
    this.loadingHandler = loadingHandler;
    this.mediaController = mediaController;
  }

  public abstract void fillMP3FileToForm();

  public abstract Mp3TableFile getSingleSelectedFile();

  /**
   * Compares the values in the FIN fields with the ID3Wrapper. The save button is activated or
   * deactivated according to the values
   */
  public void checkFinFieldsAndID3Wrapper() {
    checkFinFieldsAndID3Wrapper(false);
  }

  public abstract void checkFinFieldsAndID3Wrapper(boolean runInThread);

  public abstract void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects);

  public Button getSaveAllBtn() {
    return saveAllBtn;
  }


  /**
   * Compares the Fin fields with the ID3Wrapper values
   *
   * @param file the mp3 file to compare
   */
  public void compareFinFieldsWithID3Wrapper(Mp3TableFile file, boolean runInThread) {
    boolean finFieldsAndID3Same = true;
    if (file != null) {
      ID3Wrapper id3Wrapper = file.getId3Wrapper();
      finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getTrack(), getTrackFin());


      finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getArtist(), getArtistFin());
      finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getTitle(), getSongFin());
      finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getAlbum(), getAlbumFin());
      finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getYear(), getYearFin());
      finFieldsAndID3Same = isFinFieldsAndID3Same(finFieldsAndID3Same, id3Wrapper.getAlbumArtist(), getAlbumArtistFin());

      if (getGenre().getValue() != null && getGenre().getValue().getId() != id3Wrapper.getGenre() && getGenre().getValue().getId() != -1) {
        finFieldsAndID3Same = false;
      }
      if (coverImageHandler.isAlbumCoverChanged()) {
        coverImageHandler.setAlbumCoverChanged(false);
        // the view now shows the user's cover, or none, instead of the placeholder
        file.setHasPlaceholderAlbumCover(false);
        finFieldsAndID3Same = false;
      }
      if (!finFieldsAndID3Same) {
        file.setChanged();
        saveAllBtn.setDisable(false);
        id3Wrapper = convertFinFieldsToWrapper(id3Wrapper, file.isHasPlaceholderAlbumCover());
        file.setID3Wrapper(id3Wrapper);
        if (!runInThread) {
          refreshDragAndDropArea();
        }
      }
    }
  }

  private boolean isFinFieldsAndID3Same(boolean finFieldsAndID3Same, String id3Value, TextField textField) {
    if (textField.getText() != null && !textField.getText().equals(StringUtils.trim(id3Value)) && !textField.getText().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {
      finFieldsAndID3Same = false;
    }
    return finFieldsAndID3Same;
  }

  /**
   * Replaces the id3wrapper values with the given mp3tagObject
   *
   * @param mp3TableFile   file to replace the id3wrapper values
   * @param mp3TagObject mp3tagobject with the values
   */
  void writeMp3ObjectToId3Wrapper(Mp3TableFile mp3TableFile, Mp3TagObject mp3TagObject) {
    HashMap<String, Object> properties = new HashMap<>();
    properties.put("title", mp3TagObject.getSong());
    properties.put("artist", mp3TagObject.getArtist());
    properties.put("album", mp3TagObject.getAlbum());
    properties.put("year", mp3TagObject.getYear());
    properties.put("track", mp3TagObject.getTrackNumber());
    properties.put("genre", mp3TagObject.getGenre() == null ? null : mp3TagObject.getGenre().getId());
    properties.put("comment", mp3TagObject.getComment());
    properties.put("albumArtist", mp3TagObject.getAlbumArtist());
    properties.put("composer", mp3TagObject.getComposer());
    properties.put("url", mp3TagObject.getURL());
    properties.put("copyright", mp3TagObject.getCopyright());
    if (mp3TableFile.getId3Wrapper().getId3v2Tag() == null || mp3TableFile.getId3Wrapper().getId3v1Tag() == null) {
      mp3TableFile.setID3Wrapper(new ID3v1Tag(), new ID3v23Tag());
    }
    for (Map.Entry<String, Object> entry : properties.entrySet()) {
      try {
        if (entry.getValue() != null) {
          BeanUtils.setProperty(mp3TableFile.getId3Wrapper(), entry.getKey(), entry.getValue());
        }
      } catch (IllegalAccessException | InvocationTargetException e) {
        logger.error("Cannot set property to ID3Wrapper", e);
      }
    }
    mp3TableFile.getId3Wrapper().getId3v2Tag().setPublisher(mp3TagObject.getPublisher());
    mp3TableFile.getId3Wrapper().getId3v2Tag().setBPM(mp3TagObject.getBpm());
    if (mp3TagObject.getAlbumCover() != null) {
      mp3TableFile.getId3Wrapper().setAlbumImage(getByteArrayFromImage(mp3TagObject.getAlbumCover()), JPEG_MIME_TYPE);
    }
  }

  /**
   * Sets the values of the FIN fields into the given wrapper
   *
   * @param id3Wrapper the id3 wrapper to write the values into
   * @param isPlaceholderImage Decide whether to set the image or not
   * @return the manipulate id3wrapper
   */
  private ID3Wrapper convertFinFieldsToWrapper(ID3Wrapper id3Wrapper, boolean isPlaceholderImage) {
    HashMap<String, String> properties = new HashMap<>();
    properties.put("title", getSongFin().getText());
    properties.put("artist", getArtistFin().getText());
    properties.put("album", getAlbumFin().getText());
    properties.put("year", getYearFin().getText());
    properties.put("track", getTrackFin().getText());
    properties.put("albumArtist", getAlbumArtistFin().getText());

    for (Map.Entry<String, String> entry : properties.entrySet()) {
      try {
        if (entry.getValue() != null && !entry.getValue().equals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS)) {
          if (id3Wrapper.getId3v1Tag() == null || id3Wrapper.getId3v2Tag() == null) {
            if (StringUtils.isNotEmpty(entry.getValue())) {
              // the missing tag is added; a tag the file has keeps its other frames, such as the cover
              id3Wrapper = new ID3Wrapper(id3Wrapper.getId3v1Tag() != null ? id3Wrapper.getId3v1Tag() : new ID3v1Tag(),
                      id3Wrapper.getId3v2Tag() != null ? id3Wrapper.getId3v2Tag() : new ID3v23Tag());
            }
          }
          BeanUtils.setProperty(id3Wrapper, entry.getKey(), (entry.getValue().isEmpty()) ? "\u0000" : entry.getValue());
        }
      } catch (IllegalAccessException | InvocationTargetException e) {
        logger.error("Cannot set Fin-Field to ID3Wrapper", e);
      }
    }
    if (getGenre().getValue() != null && getGenre().getValue() != Genre.Placeholder) {
      id3Wrapper.setGenre(getGenre().getValue().getId());
    }
    if (!isPlaceholderImage) {
      addImageToWrapper(id3Wrapper, coverImageHandler.getAlbumCoverImage().getImage());
    }

    return id3Wrapper;
  }


  /**
   * Writes the image into the ID3Wrapper
   *
   * @param id3Wrapper the wrapper to write the image into
   * @param coverImage the image
   */
  private void addImageToWrapper(ID3Wrapper id3Wrapper, Image coverImage) {

    if (coverImage != null) {
      id3Wrapper.setAlbumImage(getByteArrayFromImage(coverImage), JPEG_MIME_TYPE);
    } else {
      //delete Cover
      id3Wrapper.getId3v2Tag().clearAlbumImage();
    }
  }

  /**
   * Converts an javafx image to byte[]
   *
   * @param coverImage the cover image
   * @return the byte[]
   */
  private byte[] getByteArrayFromImage(Image coverImage) {

    byte[] result = null;
    BufferedImage bImage = SwingFXUtils.fromFXImage(coverImage, null);
    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
    if (bImage != null) {
      BufferedImage convertedBufferedImage = new BufferedImage(bImage.getWidth(), bImage.getHeight(), BufferedImage.TYPE_INT_RGB);
      convertedBufferedImage.createGraphics().drawImage(bImage, 0, 0, Color.WHITE, null);
      try {
        ImageIO.write(convertedBufferedImage, "jpeg", outputStream);
        outputStream.flush();
        result = outputStream.toByteArray();
        outputStream.close();
      } catch (IOException e) {
        logger.error("Cannot add the album image to ID3-Tag", e);
      }
    }
    return result;
  }

  /**
   * Search for "feat.", "ft" or "(Official Video)" and filter them from the given string.
   *
   * @param textToFilter The string to filter
   */
  public static String replaceFeaturingAndFilteredWordsInString(String textToFilter) {
    String[] filteredWords = PropertyFileHandler.getInstance().getProperty("FilteredWords", "(Official Video)||Lyrics||[Official Video]||(Official Music Video)||(Official Audio)||(Offizielles Video)||[HQ]||(HQ)").split("\\|\\|");
    for (String filterWord : filteredWords) {
      textToFilter = textToFilter.replace(filterWord, "");
    }
    return StringUtils.trim(textToFilter.replaceAll(IController.REPLACE_REGEX_FOR_SONG_N_ARTIST, " "));
  }

  /**
   * Decide whether to disable or enable the buttons
   *
   * @param disableStatus true to disable the buttons; false to enable the buttons
   */
  void setButtonsDisableStatus(boolean disableStatus) {
    setButtonsDisableStatus(disableStatus, disableStatus, disableStatus, disableStatus, disableStatus);
  }

  /**
   * Set the disable status to each button
   */
  void setButtonsDisableStatus(boolean disableSave, boolean disableCustomize, boolean disableSearch, boolean disableLyric, boolean disableExtendedTagEditor) {
    saveMp3TagsBtn.setDisable(disableSave);
    customizeButton.setDisable(disableCustomize);
    searchBtn.setDisable(disableSearch);
    searchLyricBtn.setDisable(disableLyric);
    extendedTagEditorBtn.setDisable(disableExtendedTagEditor);
  }

  CoverImageHandler getCoverImageHandler() {
    return coverImageHandler;
  }

  MediaController getMediaController() {
    return mediaController;
  }

  TextField getArtistFin() {
    return artistFin;
  }

  TextField getSongFin() {
    return songFin;
  }

  TextField getTrackFin() {
    return trackFin;
  }

  TextField getAlbumFin() {
    return albumFin;
  }

  TextField getYearFin() {
    return yearFin;
  }

  TextField getAlbumArtistFin() {
    return albumArtistFin;
  }

  public ComboBox<Genre> getGenre() {
    return genre;
  }

  TextField getArtistSearchField() {
    return artistSearchField;
  }

  TextField getSongSearchField() {
    return songSearchField;
  }

  Button getSearchLyricBtn() {
    return searchLyricBtn;
  }

  /**
   * Simply refreshes the dragn drop area, so that the changes can be retrieved
   */
  public void refreshDragAndDropArea() {
    //Need to hide the column and show it after, otherwise it does not update
    dragndroparea.getColumns().get(0).setVisible(false);
    dragndroparea.getColumns().get(0).setVisible(true);
  }

  /**
   * Fill the selected mp3 file in the form. Set all read tags to the fin tags
   *
   * @param selectedMp3File current mp3 to fill
   */
  void fillFinFieldsFromIDWrapper(Mp3TableFile selectedMp3File) {
    ID3Wrapper id3Wrapper = selectedMp3File.getId3Wrapper();
    getArtistFin().setText(StringUtils.trim(id3Wrapper.getArtist()));
    getSongFin().setText(StringUtils.trim(id3Wrapper.getTitle()));
    getAlbumFin().setText(StringUtils.trim(id3Wrapper.getAlbum()));
    getTrackFin().setText(StringUtils.trim(id3Wrapper.getTrack()));
    getYearFin().setText(StringUtils.trim(id3Wrapper.getYear()));
    getGenre().setValue(Genre.getGenreByIntId(id3Wrapper.getGenre()));
    getAlbumArtistFin().setText(StringUtils.trim(id3Wrapper.getAlbumArtist()));
    fillImageToCoverPicture(selectedMp3File);
  }

  /**
   * Gets the image from the ID3Wrapper and add the picture to the image view
   *
   * @param selectedMp3File current mp3 file
   */
  void fillImageToCoverPicture(Mp3TableFile selectedMp3File) {

    byte[] imageData = selectedMp3File.getId3Wrapper().getAlbumImage();
    if (imageData != null) {
      ByteArrayInputStream imageStream = new ByteArrayInputStream(imageData);
      Image img = new Image(imageStream);
      selectedMp3File.setHasPlaceholderAlbumCover(getCoverImageHandler().setCoverImage(img));
    }
  }

  public ContextMenu createRightClickMenu(ArrayList<Mp3TableFile> mp3TableFiles) {
    logger.info("User open right click menu");
    ContextMenu menu = new ContextMenu();

    boolean isMultipleSelectionHandler = this instanceof MultipleFileSelectionHandler;

    MenuItem openFolder = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.openFolder"));
    openFolder.setOnAction(e -> {
      File mp3File = new File(getSingleSelectedFile().getMp3File().getFilename());
      Desktop desktop = Desktop.getDesktop();
      try {
        desktop.open(mp3File.getParentFile());
      } catch (IOException e1) {
        logger.error("Cannot open folder " + mp3File.getParentFile().getAbsolutePath(), e1);
      }
    });
    MenuItem removeFile = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.removeFile" + (isMultipleSelectionHandler ? "s" : "")));
    removeFile.setOnAction(e -> {
      for (Mp3TableFile mp3TableFile : getSelectedMp3Files()) {
        File mp3File = new File(mp3TableFile.getMp3File().getFilename());
        removeFileFromDragAndDropArea(mp3File, mp3TableFiles);
      }
    });

    MenuItem deleteFile = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteFile" + (isMultipleSelectionHandler ? "s" : "")));
    deleteFile.setOnAction(e -> StaticAlertHandler.createAlertWithButtons(Alert.AlertType.WARNING, Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteFile.confirmation.title"), Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteFile.confirmation.content") + StringUtils.join(getSelectedMp3Files(), "\n"), ButtonType.YES, () -> {
      for (Mp3TableFile mp3TableFile : getSelectedMp3Files()) {
        File mp3File = new File(mp3TableFile.getMp3File().getFilename());
        try {
          boolean fileMovedToTrash = false;
          try {
            fileMovedToTrash = Desktop.getDesktop().moveToTrash(mp3File);
          } catch (UnsupportedOperationException ignored) {
          }
          // Fall back to a plain delete when the trash is not available
          if (fileMovedToTrash || mp3File.delete()) {
            removeFileFromDragAndDropArea(mp3File, mp3TableFiles);
          }
        } catch (Exception ex) {
          logger.error("Cannot delete file", ex);
          StaticAlertHandler.createAlert(Alert.AlertType.ERROR, Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteFile"), Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteFile.error.content") + mp3TableFile.getFilename());
        }
      }
    }, ButtonType.NO, () -> {
    }, false));

    MenuItem createPlaylist = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.createPlaylist"));
    createPlaylist.setOnAction(e -> {
      FileChooser fileChooser = new FileChooser();
      fileChooser.setTitle(Controller.resourceBundle.getString("dragndroptable.contextmenu.createPlaylist.save.title"));
      fileChooser.setInitialDirectory(new File(getSingleSelectedFile().getMp3File().getFilename()).getParentFile());
      //Set extension filter for playlist files
      FileChooser.ExtensionFilter extFilter = new FileChooser.ExtensionFilter("MP3 Playlist (*.m3u)", "*.m3u");
      fileChooser.getExtensionFilters().add(extFilter);
      //Show save file dialog
      File file = fileChooser.showSaveDialog(Main.getStage());
      if (file != null) {
        if (file.getName().endsWith(".m3u")) {
          try (FileWriter fileWriter = new FileWriter(file)) {
            fileWriter.write("#EXTM3U");
            fileWriter.append(System.getProperty("line.separator"));
            for (Mp3TableFile mp3TableFile : getSelectedMp3Files()) {
              fileWriter.append("#EXTINF:");
              fileWriter.append(String.valueOf(mp3TableFile.getLength())).append(",").append(mp3TableFile.getTrackArtist()).append(" - ").append(mp3TableFile.getTitle());
              fileWriter.append(System.getProperty("line.separator"));
              fileWriter.append(mp3TableFile.getFile().getAbsolutePath());
              fileWriter.append(System.getProperty("line.separator"));
            }
            StaticNotificationHandler.createNotification(NotificationType.SUCCESS, Controller.resourceBundle.getString("dragndroptable.contextmenu.createPlaylist.save.success.title"), file.getName());
          } catch (IOException e1) {
            logger.error("Cannot save playlist", e1);
            StaticNotificationHandler.createNotification(NotificationType.ERROR, Controller.resourceBundle.getString("dragndroptable.contextmenu.createPlaylist.save.error.title"), Controller.resourceBundle.getString("dragndroptable.contextmenu.createPlaylist.save.error.content"));
          }
        } else {
          StaticAlertHandler.createAlert(Alert.AlertType.ERROR, "File must end with m3u", "The ending of the file have to be m3u");
        }
      }
    });


    MenuItem copyFile = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.copyFile" + (isMultipleSelectionHandler ? "s" : "")));
    copyFile.setOnAction(e -> copyFile());

    MenuItem openFile = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.openFile"));
    openFile.setStyle("-fx-font-weight: bold");
    openFile.setOnAction(e -> {
      try {
        Desktop.getDesktop().open(new File(getSingleSelectedFile().getMp3File().getFilename()));
      } catch (IOException e1) {
        logger.error("Cannot open file", e1);
      }
    });
    MenuItem playFile = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.playFile"));
    playFile.setOnAction(e -> {
      mediaController.stopPlaying();
      mediaController.playMusic();
    });

    MenuItem copyTag = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.copyTag"));
    copyTag.setOnAction(e -> copyFile());

    //Paste tag
    MenuItem pasteTag = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.pasteTag"));
    MenuItem pasteTagWithoutTitle = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.pasteTagWithoutTitle"));
    Clipboard clipboard = Clipboard.getSystemClipboard();
    final List<File> files = clipboard.getFiles();

    pasteTag.setDisable(files == null || files.size() != 1 || !Controller.isMp3File(files.get(0).getName()));
    pasteTagWithoutTitle.setDisable(pasteTag.isDisable());

    pasteTag.setOnAction(e -> {
      Mp3TableFile mp3TableFile;
      try {
        mp3TableFile = new Mp3TableFile(files.get(0));
      } catch (InvalidDataException | IOException | UnsupportedTagException ex) {
        logger.error("Cannot read file when paste tag", ex);
        return;
      }
      fillFinFieldsFromIDWrapper(mp3TableFile);
      getSingleSelectedFile().setChanged();
      saveAllBtn.setDisable(false);
      refreshDragAndDropArea();
    });

    pasteTagWithoutTitle.setOnAction(e -> {
      Mp3TableFile mp3TableFile;
      try {
        mp3TableFile = new Mp3TableFile(files.get(0));
      } catch (InvalidDataException | IOException | UnsupportedTagException ex) {
        logger.error("Cannot read file when paste tag", ex);
        return;
      }
      String title = songFin.getText();
      fillFinFieldsFromIDWrapper(mp3TableFile);
      songFin.setText(title);
      getSingleSelectedFile().setChanged();
      saveAllBtn.setDisable(false);
      refreshDragAndDropArea();
    });

    //Delete tag
    MenuItem deleteTag = new MenuItem(Controller.resourceBundle.getString("dragndroptable.contextmenu.deleteTags"));
    deleteTag.setOnAction(e -> {
      for (Mp3TableFile mp3TableFile : getSelectedMp3Files()) {
        mp3TableFile.getMp3File().removeId3v1Tag();
        mp3TableFile.getMp3File().removeId3v2Tag();
        mp3TableFile.getMp3File().removeCustomTag();
        mp3TableFile.setID3Wrapper(null, null);
        mp3TableFile.setChanged();
      }
      fillMP3FileToForm();
      saveAllBtn.setDisable(false);
      refreshDragAndDropArea();
    });

    SeparatorMenuItem fileItemsSeparator = new SeparatorMenuItem();
    SeparatorMenuItem openItemsSeparator = new SeparatorMenuItem();
    if (!isMultipleSelectionHandler) {
      menu.getItems().addAll(openFile, openFolder, playFile, openItemsSeparator);
    }
    menu.getItems().addAll(copyFile, deleteFile, removeFile, fileItemsSeparator);
    if (!isMultipleSelectionHandler) {
      menu.getItems().addAll(copyTag, pasteTag, pasteTagWithoutTitle);
    }
    menu.getItems().add(deleteTag);
    if (isMultipleSelectionHandler) {
      menu.getItems().add(new SeparatorMenuItem());
      menu.getItems().addAll(createPlaylist);
    }
    return menu;
  }

  private synchronized void removeFileFromDragAndDropArea(File file, ArrayList<Mp3TableFile> mp3TableFiles) {
    for (Mp3TableFile mp3TableFile : mp3TableFiles) {
      if (mp3TableFile.getFile().getAbsoluteFile().equals(file.getAbsoluteFile())) {
        mp3TableFiles.remove(mp3TableFile);
        break;
      }
    }
    dragndroparea.getSelectionModel().clearSelection();
  }

  private void copyFile() {
    Clipboard clipboard = Clipboard.getSystemClipboard();
    ClipboardContent clipboardContent = new ClipboardContent();
    clipboardContent.putFilesByPath(getSelectedMp3Files().stream().map(m -> m.getMp3File().getFilename()).collect(Collectors.toList()));
    clipboard.setContent(clipboardContent);
  }

  public void createDoubleClickEvent() {
    try {
      Desktop.getDesktop().open(new File(getSingleSelectedFile().getMp3File().getFilename()));
    } catch (IOException e) {
      logger.error("Cannot open file", e);
    }
  }

  public abstract void openExtendedTagEditor();

  /**
   * @param selectedMp3Files mp3 file to open the custom tag editor
   */
  void openExtendedTagEditor(List<Mp3TableFile> selectedMp3Files) {
    ExtendedTagEditor extendedTagEditor = new ExtendedTagEditor(selectedMp3Files);
    Optional<Boolean> dialogResult = extendedTagEditor.openEditor();
    dialogResult.ifPresent(b -> {
      if (b) {
        //When user presses ok, refresh the drag and drop area and enable saving
        refreshDragAndDropArea();
        saveAllBtn.setDisable(false);
      }
    });
  }

  LoadingHandler getLoadingHandler() {
    return loadingHandler;
  }

  public abstract List<Mp3TableFile> getSelectedMp3Files();
}
