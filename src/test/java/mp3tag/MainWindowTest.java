package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;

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
    assertEquals("1", PropertyFileHandler.getInstance().getProperty("startCounter"));
  }

  @Test
  void editedFileIsSavedUnderTheSaveFormat() throws Exception {
    TableView<Mp3TableFile> table = load(mp3Files("untitled.mp3"));
    Mp3TableFile file = table.getItems().get(table.getItems().size() - 1);
    select(table.getItems().size() - 1);
    edit("artistFin", "Nora Field");
    edit("songFin", "Blue Hour");
    edit("trackFin", "7");
    assertEquals(FontAwesomeIcon.SAVE.getChar(), file.getChanged());
    assertFalse(button("saveAllBtn").isDisabled());

    ComboBox<String> saveFormat = robot.lookup("#saveFormat").queryComboBox();
    robot.interact(() -> saveFormat.setValue(IController.SAVE_FORMATES[0]));
    robot.clickOn("#saveMp3TagsBtn");
    waitFor(() -> file.getFile().getName().equals("07   Nora Field - Blue Hour.mp3"));
    Mp3File saved = new Mp3File(file.getFile());
    assertEquals("Nora Field", saved.getId3v2Tag().getArtist());
    assertEquals("Blue Hour", saved.getId3v2Tag().getTitle());
    assertTrue(button("saveAllBtn").isDisabled());
  }

  @Test
  void saveFormatThatNoTagFillsKeepsTheName() throws Exception {
    List<File> files = mp3Files("keep me.mp3");
    TableView<Mp3TableFile> table = load(files);
    Mp3TableFile file = table.getItems().get(table.getItems().size() - 1);
    select(table.getItems().size() - 1);
    ComboBox<String> saveFormat = robot.lookup("#saveFormat").queryComboBox();
    robot.interact(() -> saveFormat.setValue("$artist - $title"));
    robot.clickOn("#saveMp3TagsBtn");
    waitFor(() -> !robot.lookup("#masker").query().isVisible());
    assertEquals("keep me.mp3", file.getFile().getName());
    assertEquals(1, javafx.stage.Window.getWindows().size(), "no error alert");
    assertTrue(Files.exists(files.get(0).toPath()));
  }
}
