/*
 * Covers the trim window, which cuts seconds from the start or end of a file, and the extended tag
 * editor for several files at once. tagged() writes an ID3v2.3 copy of a test file, so tags can be
 * checked after trimming and saving. enterSeconds replaces a field's text and then clicks the
 * other field, which is when the window recomputes the length and size labels. Any window other
 * than the main stage is hidden after each test, so a dialog left open by a failure cannot block
 * the next test.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Stage;
import javafx.stage.Window;

import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TrimAndExtendedTagsTest extends ProgramTestBase {

  /**
   * A failed test may leave its modal dialog open; it must not fail the next test.
   */
  @AfterEach
  void closeDialogs() {
    // The windows are collected into a list first, because hiding a window removes it from the
    // live window list during the loop.
    robot.interact(() -> Window.getWindows().stream().filter(window -> window != Main.getStage()).toList().forEach(Window::hide));
  }

  @Test
  void trimmingSecondsFromTheStartShortensTheFileAndKeepsItsTags() throws Exception {
    File tagged = tagged(mp3Files("tone.mp3").get(0), "Nora Field", null);
    TableView<Mp3TableFile> table = load(List.of(tagged));
    Mp3TableFile file = table.getItems().get(table.getItems().size() - 1);
    openTrimDialog(table);
    // The tone lasts 20 seconds, so removing 5 from the start leaves 0:15.
    assertEquals("0:20", robot.lookup("#time").queryLabeled().getText());
    enterSeconds("removeFromBegin", "5", "removeFromEnd");
    assertEquals("0:15", robot.lookup("#time").queryLabeled().getText());
    // a cleared field or letters count as no seconds
    enterSeconds("removeFromBegin", "", "removeFromEnd");
    assertEquals("0:20", robot.lookup("#time").queryLabeled().getText());
    enterSeconds("removeFromBegin", "5", "removeFromEnd");
    enterSeconds("removeFromEnd", "abc", "removeFromBegin");
    // The letters in the end field count as nothing, so only the 5 seconds from the start apply
    // and the time stays 0:15.
    assertEquals("0:15", robot.lookup("#time").queryLabeled().getText());
    // the preview's player is released when a trim builds the next one
    robot.clickOn("#playButtonBegin");
    MediaPlayer preview = player();
    // Changing a field builds a new preview, so the player taken after the play click must now be
    // disposed.
    enterSeconds("removeFromEnd", "", "removeFromBegin");
    assertEquals(MediaPlayer.Status.DISPOSED, preview.getStatus());
    long kilobytes = Long.parseLong(robot.lookup("#kilobytes").queryLabeled().getText().replace(" KB", ""));
    // With 5 of 20 seconds cut, about three quarters of the file's size is expected; for example,
    // 100 KB gives 75 KB, with 2 KB allowed either way.
    assertTrue(Math.abs(kilobytes - tagged.length() * 3 / 4 / 1024) <= 2, kilobytes + " KB");

    robot.clickOn("#okButton");
    // The trim window has closed once its field can no longer be found.
    waitFor(() -> robot.lookup("#removeFromBegin").tryQuery().isEmpty());
    Mp3File trimmed = new Mp3File(tagged);
    // The trimmed file is checked to be 15000 ms long, within 100 ms, and to keep its artist tag.
    assertEquals(15000, trimmed.getLengthInMilliseconds(), 100);
    assertEquals("Nora Field", trimmed.getId3v2Tag().getArtist());
    assertEquals("0:15", file.getLengthInMinutes());
  }

  @Test
  void tooManySecondsShowWarningAndWriteNothing() throws Exception {
    File tagged = tagged(mp3Files("long trim.mp3").get(0), "Nora Field", null);
    byte[] before = Files.readAllBytes(tagged.toPath());
    TableView<Mp3TableFile> table = load(List.of(tagged));
    openTrimDialog(table);
    enterSeconds("removeFromEnd", "5", "removeFromBegin");
    // 5 seconds from the end plus 16 from the start make 21, more than the 20 seconds of the file,
    // so the warning shows and the time keeps the 0:15 left by the end value alone.
    enterSeconds("removeFromBegin", "16", "removeFromEnd");
    assertTrue(robot.lookup("#secondWarning").query().isVisible());
    assertEquals("0:15", robot.lookup("#time").queryLabeled().getText());
    robot.clickOn("#cancelButton");
    waitFor(() -> robot.lookup("#removeFromBegin").tryQuery().isEmpty());
    // The bytes are compared in full: cancel must write nothing.
    assertArrayEquals(before, Files.readAllBytes(tagged.toPath()));

    openTrimDialog(table);
    // 25 seconds alone exceed the length, so the time stays 0:20, and even OK must write nothing.
    enterSeconds("removeFromBegin", "25", "removeFromEnd");
    assertTrue(robot.lookup("#secondWarning").query().isVisible());
    assertEquals("0:20", robot.lookup("#time").queryLabeled().getText());
    robot.clickOn("#okButton");
    waitFor(() -> robot.lookup("#removeFromBegin").tryQuery().isEmpty());
    assertArrayEquals(before, Files.readAllBytes(tagged.toPath()));
  }

  @Test
  void editorWritesCommentAndBpmIntoTwoFilesAndLeavesDifferingValues() throws Exception {
    List<File> files = mp3Files("one.mp3", "two.mp3");
    TableView<Mp3TableFile> table = load(List.of(tagged(files.get(0), "Nora Field", "Ann"), tagged(files.get(1), "Nora Field", "Ben")));
    int last = table.getItems().size() - 1;
    select(last - 1, last);
    robot.clickOn("#extendedTagEditorBtn");
    DialogPane pane = dialog(text("extendedTagEditor.title"));
    // The text fields are taken in grid order; the assertions treat index 0 as the comment, 1 as
    // the composer and 5 as the BPM.
    List<TextField> fields = ((GridPane) pane.getContent()).getChildren().stream()
            .filter(TextField.class::isInstance).map(TextField.class::cast).toList();
    // The two files carry different composers ("Ann" and "Ben"), so the editor shows that field
    // empty.
    assertEquals("", fields.get(1).getText(), "composers differ");
    robot.clickOn(fields.get(0)).write("Live take");
    // "12x8" is typed into the BPM field, and the saved files are expected to hold 128.
    robot.clickOn(fields.get(5)).write("12x8");
    robot.clickOn(pane.lookupButton(ButtonType.OK));

    List<Mp3TableFile> edited = table.getItems().subList(last - 1, last + 1);
    assertTrue(edited.stream().allMatch(Mp3TableFile::isChanged));
    robot.clickOn("#saveAllBtn");
    // Saving is done once no item is marked changed and the masker is hidden again.
    waitFor(() -> edited.stream().noneMatch(Mp3TableFile::isChanged) && !robot.lookup("#masker").query().isVisible());
    for (int i = 0; i < 2; i++) {
      Mp3File saved = new Mp3File(edited.get(i).getFile());
      assertEquals("Live take", saved.getId3v2Tag().getComment());
      assertEquals(128, saved.getId3v2Tag().getBPM());
      // Each composer keeps its own value because the empty composer field was not written.
      assertEquals(i == 0 ? "Ann" : "Ben", saved.getId3v2Tag().getComposer());
    }
  }

  /**
   * Writes a fresh ID3v2.3 tag (artist, the file name as title, composer) into a copy named
   * "tagged " plus the old name in the same folder, and returns the copy.
   */
  private static File tagged(File file, String artist, String composer) throws Exception {
    Mp3File mp3 = new Mp3File(file);
    ID3v23Tag tag = new ID3v23Tag();
    tag.setArtist(artist);
    tag.setTitle(file.getName());
    tag.setComposer(composer);
    mp3.setId3v2Tag(tag);
    File out = new File(file.getParentFile(), "tagged " + file.getName());
    mp3.save(out.getPath());
    return out;
  }

  private static void openTrimDialog(TableView<Mp3TableFile> table) throws Exception {
    select(table.getItems().size() - 1);
    robot.clickOn("#customizeButton");
    waitFor(() -> robot.lookup("#removeFromBegin").tryQuery().isPresent());
    // Makes sure the window that opened is the trim window, by its title.
    assertEquals(text("manipulate.title"), ((Stage) robot.lookup("#removeFromBegin").query().getScene().getWindow()).getTitle());
  }

  /**
   * Replaces the text of a trim field and leaves it for the other one.
   */
  private static void enterSeconds(String id, String seconds, String next) {
    TextField field = field(id);
    robot.clickOn(field);
    // The field is cleared on the FX thread before the new seconds are typed.
    robot.interact(field::clear);
    robot.write(seconds).clickOn("#" + next);
  }

  /**
   * The trim dialog's player, read from its controller, which the dialog's close handler holds.
   */
  private static MediaPlayer player() throws ReflectiveOperationException {
    // The controller is read through the window's close handler: the first field declared by the
    // handler's class is expected to hold it, and its private mediaPlayer is read by reflection.
    Object closeHandler = ((Stage) field("removeFromBegin").getScene().getWindow()).getOnCloseRequest();
    Field controller = closeHandler.getClass().getDeclaredFields()[0];
    controller.setAccessible(true);
    Field player = MP3ManipulateController.class.getDeclaredField("mediaPlayer");
    player.setAccessible(true);
    return (MediaPlayer) player.get(controller.get(closeHandler));
  }
}
