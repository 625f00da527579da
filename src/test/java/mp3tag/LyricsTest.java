/*
 * Drives the lyric button of the main window against the local server. A found lyric is chosen in
 * a dialog and saved, a typed lyric is written into the tag and sent to the server, and a failed
 * search leads straight to the typing dialog. Each test loads fresh files and moves the selection
 * from the one before the last to the last. It then checks the server's state through the same
 * lyric source the program uses.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.lyricManager.LyricResult;
import mp3tag.lyricManager.OnotesLyricManager;

import org.junit.jupiter.api.Test;

class LyricsTest extends ProgramTestBase {

  /**
   * Loads the files, the last with an ID3v1 tag that holds only an album, and clicks from the one
   * before the last to the last, as a user does: the lyric button follows the search fields that
   * the file before left.
   */
  private static Mp3TableFile showLast(String... names) throws Exception {
    List<File> files = mp3Files(names);
    // mp3agic refuses to save onto the file it read, so the tag goes to a sibling file that then
    // replaces the original.
    Mp3File v1Only = new Mp3File(files.get(files.size() - 1));
    v1Only.setId3v1Tag(new ID3v1Tag());
    v1Only.getId3v1Tag().setAlbum("Old Album");
    v1Only.save(v1Only.getFilename() + ".tagged");
    Files.move(Path.of(v1Only.getFilename() + ".tagged"), Path.of(v1Only.getFilename()), StandardCopyOption.REPLACE_EXISTING);
    TableView<Mp3TableFile> table = load(files);
    int last = table.getItems().size() - 1;
    select(last - 1);
    // clearAndSelect swaps the selection in one step, the way a click moves from one row to the
    // next.
    robot.interact(() -> table.getSelectionModel().clearAndSelect(last));
    assertFalse(button("searchLyricBtn").isDisabled());
    return table.getItems().get(last);
  }

  /**
   * Clicks the button once the window takes clicks again: the lyric dialogs block it until their
   * overlay has faded out.
   */
  private static void click(String id) throws Exception {
    waitFor(() -> !robot.lookup("#blockingRectangle").query().isVisible());
    robot.clickOn("#" + id);
  }

  /**
   * What the replacement finds, through the program's own lyric source.
   */
  private static List<LyricResult> lyricsFor(String artist, String song) {
    try {
      // The IOException is rethrown unchecked so the lookup can run inside waitFor conditions,
      // which cannot throw checked exceptions.
      return new OnotesLyricManager(null).findSongs(artist, song);
    } catch (IOException e) {
      throw new UncheckedIOException(e);
    }
  }

  @Test
  @SuppressWarnings("unchecked")
  void foundLyricIsChosenSavedAndNotSentBack() throws Exception {
    Mp3TableFile file = showLast("Nora Field - Morning Glass.mp3", "Nora Field - Blue Hour.mp3");
    // The button shows a graphic only once the search after loading has found lyrics, so the click
    // waits for it.
    waitFor(() -> button("searchLyricBtn").getGraphic() != null);
    click("searchLyricBtn");
    DialogPane choose = dialog(text("lyricManager.chooseLyric.title"));
    List<LyricResult> choices = ((ComboBox<LyricResult>) choose.lookup(".combo-box")).getItems();
    assertEquals(List.of("Nora Field - Blue Hour", text("lyricManager.chooseLyric.ownLyric")), choices.stream().map(Object::toString).toList());
    // The own-lyric entry has no database id and carries -1 instead.
    assertEquals(-1, choices.get(1).getLyricId());
    robot.clickOn(choose.lookupButton(ButtonType.OK));

    DialogPane check = dialog(text("lyricManager.checkResult.title"));
    String lyric = ((TextArea) check.getContent()).getText();
    assertTrue(lyric.startsWith("The street lamps wake before the sky goes dark,\n"));
    robot.clickOn(check.lookupButton(ButtonType.OK));
    assertTrue(file.isChanged());
    assertFalse(button("saveAllBtn").isDisabled());
    click("saveAllBtn");
    waitFor(() -> !file.isChanged() && !robot.lookup("#masker").query().isVisible());
    assertEquals(lyric, new Mp3File(file.getFile()).getId3v2Tag().getLyrics());
    assertEquals(1, lyricsFor("Nora Field", "Blue Hour").size(), "a lyric of the database is not sent back");
  }

  @Test
  void typedLyricIsWrittenAndSentAndAnEmptyTextClearsIt() throws Exception {
    // The local server has no lyric for this artist and song, so the search leaves the button
    // without a graphic and the click opens the typing dialog at once.
    Mp3TableFile file = showLast("Nora Field - Morning Glass.mp3", "Quiet Harbor - Paper Boats.mp3");
    waitFor(() -> file.getLyricSearchResult() != null);
    assertNull(button("searchLyricBtn").getGraphic());
    click("searchLyricBtn");
    DialogPane type = dialog(text("lyricManager.addCustomLyric.title"));
    robot.clickOn(type.getContent()).write("Paper boats drift home");
    robot.clickOn(type.lookupButton(ButtonType.OK));
    assertEquals("Paper boats drift home", file.getId3Wrapper().getId3v2Tag().getLyrics());
    // Writing the lyric into the ID3v2 tag leaves the album of the ID3v1 tag in place.
    assertEquals("Old Album", file.getId3Wrapper().getId3v1Tag().getAlbum());
    assertTrue(file.isChanged());
    // The typed lyric reaches the server asynchronously, so the test polls until the single entry
    // appears and then loads its text back.
    waitFor(() -> lyricsFor("Quiet Harbor", "Paper Boats").size() == 1);
    LyricResult sent = lyricsFor("Quiet Harbor", "Paper Boats").get(0);
    assertEquals("Paper boats drift home", sent.getLyricManager().loadLyric(sent));

    click("searchLyricBtn");
    DialogPane again = dialog(text("lyricManager.addCustomLyric.title"));
    TextArea area = (TextArea) again.getContent();
    // Reopening the dialog offers the lyric now in the tag; clearing it and confirming removes the
    // lyric field entirely.
    assertEquals("Paper boats drift home", area.getText());
    robot.interact(area::clear);
    robot.clickOn(again.lookupButton(ButtonType.OK));
    assertNull(file.getId3Wrapper().getId3v2Tag().getLyrics());
  }

  @Test
  void failedSearchEndsInTheTypingDialog() throws Exception {
    String reachable = System.getProperty(AbstractJsonHandler.SERVER_PROPERTY);
    int closedPort;
    // A server socket bound to port 0 gets a free port and is closed at once, so connections to
    // that port are refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    Mp3TableFile file;
    System.setProperty(AbstractJsonHandler.SERVER_PROPERTY, "http://127.0.0.1:" + closedPort);
    try {
      file = showLast("Nora Field - Morning Glass.mp3", "Nora Field - Blue Hour.mp3");
      waitFor(() -> file.getLyricSearchResult() != null);
    } finally {
      System.setProperty(AbstractJsonHandler.SERVER_PROPERTY, reachable);
    }
    // The search still yields a result object, but one without hits, and the button stays without
    // a graphic.
    assertFalse(file.getLyricSearchResult().hasSearchResults());
    assertNull(button("searchLyricBtn").getGraphic());
    click("searchLyricBtn");
    robot.clickOn(dialog(text("lyricManager.addCustomLyric.title")).lookupButton(ButtonType.CANCEL));
    assertFalse(file.isChanged(), "cancel leaves the file as it was");
  }
}
