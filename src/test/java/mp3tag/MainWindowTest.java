/*
 * Drives the main window as a user would: the title and start counter after launch, and editing
 * and saving tags under a save format. It also covers loading folders, editing several files at
 * once, covers from files and the clipboard, copying and pasting tags, removing and deleting rows,
 * playback, the theme and language menus, and the unsaved-changes prompt at quit. Tests that need
 * files append their own to the shared table and work on the rows just added, counted from the
 * end, because rows from earlier tests stay behind.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.ID3v24Tag;
import com.mpatric.mp3agic.Mp3File;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.image.WritableImage;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DataFormat;
import javafx.scene.input.MouseButton;
import javafx.util.Duration;

import javax.imageio.ImageIO;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.Test;

class MainWindowTest extends ProgramTestBase {

  @Test
  void startsWithTitleAndCountsTheStart() {
    assertEquals(text("programTitle") + " - v" + Main.VERSION_NUMBER, Main.getStage().getTitle());
    assertEquals(1, Main.getStage().getIcons().size());
    assertTrue(Main.getStage().getScene().getStylesheets().contains("fxml/theme.css"));
    // The home folder is new for this JVM, and the base class wrote its properties file without a
    // counter, so this first start leaves it at 1.
    assertEquals("1", PropertyFileHandler.getInstance().getProperty("startCounter"));
  }

  @Test
  void editedFileIsSavedUnderTheSaveFormat() throws Exception {
    TableView<Mp3TableFile> table = load(mp3Files("untitled.mp3"));
    // Rows loaded by earlier tests stay in the table, so the new file is the last row.
    Mp3TableFile file = table.getItems().get(table.getItems().size() - 1);
    select(table.getItems().size() - 1);
    edit("artistFin", "Nora Field");
    edit("songFin", "Blue Hour");
    edit("trackFin", "7");
    // The changed column shows the save icon's character once any field differs from the file.
    assertEquals(FontAwesomeIcon.SAVE.getChar(), file.getChanged());
    assertFalse(button("saveAllBtn").isDisabled());

    ComboBox<String> saveFormat = robot.lookup("#saveFormat").queryComboBox();
    // With this format, track 7 padded to two digits plus artist and title gives "07   Nora Field
    // - Blue Hour", the name waited for below.
    robot.interact(() -> saveFormat.setValue(IController.SAVE_FORMATES[0]));
    robot.clickOn("#saveMp3TagsBtn");
    // Saving finishes asynchronously, so the test waits for the rename instead of checking at
    // once.
    waitFor(() -> file.getFile().getName().equals("07   Nora Field - Blue Hour.mp3"));
    Mp3File saved = new Mp3File(file.getFile());
    assertEquals("Nora Field", saved.getId3v2Tag().getArtist());
    assertEquals("Blue Hour", saved.getId3v2Tag().getTitle());
    // With no changed file left, saving everything is disabled again.
    assertTrue(button("saveAllBtn").isDisabled());
  }

  @Test
  void saveFormatThatNoTagFillsKeepsTheName() throws Exception {
    List<File> files = mp3Files("keep me.mp3");
    TableView<Mp3TableFile> table = load(files);
    Mp3TableFile file = table.getItems().get(table.getItems().size() - 1);
    select(table.getItems().size() - 1);
    ComboBox<String> saveFormat = robot.lookup("#saveFormat").queryComboBox();
    // The copied tone has neither artist nor title, so this format fills nothing; the name stays,
    // no error alert opens and the file is not moved away.
    robot.interact(() -> saveFormat.setValue("$artist - $title"));
    robot.clickOn("#saveMp3TagsBtn");
    waitFor(() -> !robot.lookup("#masker").query().isVisible());
    assertEquals("keep me.mp3", file.getFile().getName());
    assertEquals(1, javafx.stage.Window.getWindows().size(), "no error alert");
    assertTrue(Files.exists(files.get(0).toPath()));
  }

  @Test
  void onlyMp3FilesOfTheFolderAreLoaded() throws Exception {
    Path folder = mp3Files("song.mp3").get(0).toPath().getParent();
    Files.writeString(folder.resolve("notes.txt"), "not music");
    // A text file and a subfolder with another MP3 sit beside song.mp3; only song.mp3 loads, so
    // the folder is read one level deep and filtered to MP3 files.
    Files.createDirectory(folder.resolve("sub"));
    Files.copy(folder.resolve("song.mp3"), folder.resolve("sub/deeper.mp3"));
    TableView<Mp3TableFile> table = robot.lookup("#dragndroparea").queryTableView();
    int before = table.getItems().size();
    Controller controller = controller();
    robot.interact(() -> controller.loadFiles(List.of(folder.toFile())));
    waitFor(() -> table.getItems().size() > before);
    // Only the rows added by this load are compared, counted from the size taken before it.
    assertEquals(List.of("song.mp3"), table.getItems().subList(before, table.getItems().size()).stream().map(Mp3TableFile::getName).toList());
  }

  @Test
  void differingTagsShowThePlaceholderAndStayWhenSaved() throws Exception {
    List<File> files = mp3Files("a.mp3", "b.mp3");
    for (File file : files) {
      Mp3File mp3 = new Mp3File(file);
      // Each file gets an ID3v2.4 tag whose artist differs by file name.
      mp3.setId3v2Tag(new ID3v24Tag());
      mp3.getId3v2Tag().setArtist("Artist " + file.getName());
      mp3.save(file + ".tagged");
      Files.move(Path.of(file + ".tagged"), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    }
    TableView<Mp3TableFile> table = load(files);
    int last = table.getItems().size() - 1;
    select(last - 1, last);
    // With both rows selected, a field whose values differ shows the placeholder instead of either
    // value.
    assertEquals(Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS, field("artistFin").getText());
    edit("albumFin", "Shared");
    ComboBox<String> saveFormat = robot.lookup("#saveFormat").queryComboBox();
    // The format "$artist" renames each file after its own artist, so a placeholder written into
    // the tags would show up in both names.
    robot.interact(() -> saveFormat.setValue("$artist"));
    robot.clickOn("#saveAllBtn");
    waitFor(() -> button("saveAllBtn").isDisabled());
    for (Mp3TableFile file : table.getItems().subList(last - 1, last + 1)) {
      Mp3File saved = new Mp3File(file.getFile());
      assertEquals("Shared", saved.getId3v2Tag().getAlbum());
      // Each artist still matches the name its file was saved under, which shows the placeholder
      // stayed out of the tag.
      assertEquals(file.getFilename(), saved.getId3v2Tag().getArtist());
    }
  }

  @Test
  void savingSeveralFilesKeepsEachFilesOwnCover() throws Exception {
    List<File> files = mp3Files("no cover.mp3", "own cover.mp3");
    // Only the second file gets a cover, and its exact bytes are kept for the comparison below.
    byte[] jpeg = addCover(files.get(1));

    TableView<Mp3TableFile> table = load(files);
    int last = table.getItems().size() - 1;
    select(last - 1, last);
    edit("yearFin", "2021");
    robot.clickOn("#saveAllBtn");
    waitFor(() -> button("saveAllBtn").isDisabled());
    Mp3File first = new Mp3File(table.getItems().get(last - 1).getFile());
    Mp3File second = new Mp3File(table.getItems().get(last).getFile());
    assertEquals("2021", first.getId3v2Tag().getYear());
    // Editing the year for both files must not copy the second file's cover into the first.
    assertNull(first.getId3v2Tag().getAlbumImage());
    assertArrayEquals(jpeg, second.getId3v2Tag().getAlbumImage());
  }

  @Test
  void coverRemovedFromSeveralFilesIsRemovedFromEach() throws Exception {
    List<File> files = mp3Files("first cover.mp3", "second cover.mp3");
    for (File file : files) {
      addCover(file);
    }
    TableView<Mp3TableFile> table = load(files);
    int last = table.getItems().size() - 1;
    select(last - 1, last);
    openContextMenu("imageGridPane");
    // Deleting the image while both rows are selected marks it removed for each file.
    choose(text("albumImage.contextMenu.deleteImage"));
    // Focus moves through the title field to the search field, as edit does after typing, so the
    // form is left before saving.
    robot.clickOn("#songFin").clickOn("#artistSearchField");
    robot.clickOn("#saveAllBtn");
    waitFor(() -> button("saveAllBtn").isDisabled());
    assertNull(new Mp3File(table.getItems().get(last - 1).getFile()).getId3v2Tag().getAlbumImage());
    assertNull(new Mp3File(table.getItems().get(last).getFile()).getId3v2Tag().getAlbumImage());
  }

  /**
   * Gives the file an ID3v2.3 tag with its name as title and a JPEG cover, and returns the cover.
   */
  private static byte[] addCover(File file) throws Exception {
    ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
    // A blank 200 by 200 RGB image encoded by ImageIO serves as a real JPEG cover.
    ImageIO.write(new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB), "jpeg", jpeg);
    Mp3File withCover = new Mp3File(file);
    withCover.setId3v2Tag(new ID3v23Tag());
    withCover.getId3v2Tag().setTitle(file.getName());
    withCover.getId3v2Tag().setAlbumImage(jpeg.toByteArray(), "image/jpeg");
    // mp3agic refuses to save onto the file it read, so the tag is written beside it and then
    // moved over the original.
    withCover.save(file + ".tagged");
    Files.move(Path.of(file + ".tagged"), file.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
    return jpeg.toByteArray();
  }

  @Test
  void pastedCoverIsSavedIntoTheTag() throws Exception {
    TableView<Mp3TableFile> table = load(mp3Files("cover.mp3"));
    Mp3TableFile file = table.getItems().get(table.getItems().size() - 1);
    select(table.getItems().size() - 1);
    edit("songFin", "With Cover");
    // The clipboard is set on the FX thread through interact; the 20 by 20 image is blank but is
    // still a valid image.
    robot.interact(() -> Clipboard.getSystemClipboard().setContent(Map.of(DataFormat.IMAGE, new WritableImage(20, 20))));
    openContextMenu("imageGridPane");
    choose(text("albumImage.contextMenu.addImageFromClipboard"));
    robot.clickOn("#saveMp3TagsBtn");
    waitFor(() -> !file.isChanged() && !robot.lookup("#masker").query().isVisible());
    // Any non-empty image in the saved ID3v2 tag shows the pasted cover was written.
    assertTrue(new Mp3File(file.getFile()).getId3v2Tag().getAlbumImage().length > 0);
  }

  @Test
  void pastedTagFillsTheFormAndMarksTheSelectedFile() throws Exception {
    List<File> files = mp3Files("copied.mp3", "pasted onto.mp3");
    // addCover gives the copied file its own name as title, which the pasted form then shows.
    addCover(files.get(0));
    TableView<Mp3TableFile> table = load(files);
    int last = table.getItems().size() - 1;
    select(last - 1);
    openContextMenu("dragndroparea");
    choose(text("dragndroptable.contextmenu.copyTag"));
    select(last);
    openContextMenu("dragndroparea");
    choose(text("dragndroptable.contextmenu.pasteTag"));
    assertEquals("copied.mp3", field("songFin").getText());
    // Pasting counts as an edit of the selected row.
    assertTrue(table.getItems().get(last).isChanged());
  }

  @Test
  void rightClickMenuRemovesTheFileFromTheTable() throws Exception {
    TableView<Mp3TableFile> table = load(mp3Files("remove me.mp3"));
    int rows = table.getItems().size();
    select(rows - 1);
    openContextMenu("dragndroparea");
    choose(text("dragndroptable.contextmenu.removeFile"));
    waitFor(() -> table.getItems().size() == rows - 1);
    assertTrue(table.getItems().stream().noneMatch(file -> file.getName().equals("remove me.mp3")));
  }

  @Test
  void confirmedDeleteRemovesTheFileFromDiskAndTable() throws Exception {
    List<File> files = mp3Files("delete me.mp3");
    TableView<Mp3TableFile> table = load(files);
    int rows = table.getItems().size();
    select(rows - 1);
    openContextMenu("dragndroparea");
    choose(text("dragndroptable.contextmenu.deleteFile"));
    // The deletion goes ahead after YES in the confirmation dialog.
    robot.clickOn(dialog(text("dragndroptable.contextmenu.deleteFile.confirmation.title")).lookupButton(ButtonType.YES));
    // The file leaves the disk and the table separately, so the test waits for each.
    waitFor(() -> !Files.exists(files.get(0).toPath()));
    waitFor(() -> table.getItems().size() == rows - 1);
    assertTrue(table.getItems().stream().noneMatch(file -> file.getName().equals("delete me.mp3")));
  }

  @Test
  void playsTheSelectedFileAndShowsHoursInTheTime() throws Exception {
    TableView<Mp3TableFile> table = load(mp3Files("play.mp3"));
    select(table.getItems().size() - 1);
    robot.clickOn("#playButton");
    // The time label reads current/total; the copied tone is twenty seconds long, so the text ends
    // with "/00:20" once playback has begun.
    waitFor(() -> robot.lookup("#playTime").queryLabeled().getText().endsWith("/00:20"));
    assertTrue(robot.lookup("#pauseButton").query().isVisible());
    robot.clickOn("#stopButton");
    assertEquals("", robot.lookup("#playTime").queryLabeled().getText());
    // the slider, clicked or dragged after stop, has no player to seek
    List<Throwable> thrown = new ArrayList<>();
    // The handler is installed on the FX thread, where the slider's events run, and collects
    // anything thrown there.
    robot.interact(() -> Thread.currentThread().setUncaughtExceptionHandler((thread, e) -> thrown.add(e)));
    robot.clickOn("#positionSlider").drag("#positionSlider").moveBy(30, 0).release(MouseButton.PRIMARY);
    assertEquals(List.of(), thrown);

    Method formatTime = MediaController.class.getDeclaredMethod("formatTime", Duration.class, Duration.class);
    formatTime.setAccessible(true);
    // formatTime is private and static, so it is called by reflection with a null receiver; 3725
    // seconds are 1 hour, 2 minutes and 5 seconds, shown as "1:02:05" once hours appear.
    assertEquals("1:02:05/1:02:05", formatTime.invoke(null, Duration.seconds(3725), Duration.seconds(3725)));
    // A zero total drops the "/total" part and leaves only the current time.
    assertEquals("1:02:05", formatTime.invoke(null, Duration.seconds(3725), Duration.ZERO));
  }

  @Test
  void themeAndLanguageMenusSwitchAndAreStored() throws Exception {
    // The dark theme replaces the light stylesheet rather than adding to it, and the choice is
    // stored under "Theme".
    choose(text("menu.theme.dark"));
    assertTrue(Main.getStage().getScene().getStylesheets().contains("fxml/theme_dark.css"));
    assertFalse(Main.getStage().getScene().getStylesheets().contains("fxml/theme.css"));
    assertEquals("theme_dark.css", PropertyFileHandler.getInstance().getProperty("Theme"));
    // Switching back restores the light theme for the later tests in this JVM.
    choose(text("menu.theme.light"));

    // Choosing German stores "de", and both the resource bundle and the menu bar then give the
    // German word for the file menu.
    choose("Deutsch");
    assertEquals("de", PropertyFileHandler.getInstance().getProperty("Language"));
    assertEquals("Datei", text("menu.file"));
    assertEquals("Datei", robot.lookup(".menu-bar").queryAs(javafx.scene.control.MenuBar.class).getMenus().get(0).getText());
    // English is chosen again so the other tests find their English texts.
    choose("English");
    assertEquals("File", text("menu.file"));
  }

  @Test
  void cancelAtQuitKeepsTheWindowWithChangedFiles() throws Exception {
    TableView<Mp3TableFile> table = load(mp3Files("unsaved.mp3"));
    select(table.getItems().size() - 1);
    edit("songFin", "Changed");
    choose(text("menu.file.quit"));
    // Quitting with an edited file asks first; Cancel keeps the window open and the file still
    // marked as changed.
    robot.clickOn(dialog(text("quit.unsaved.title")).lookupButton(ButtonType.CANCEL));
    assertTrue(Main.getStage().isShowing());
    assertTrue(table.getItems().get(table.getItems().size() - 1).isChanged());
  }
}
