/*
 * Runs tag lookups from the main form: a test loads mp3 files into the table, selects rows, picks
 * a tag source and presses search, then steps through the album list, track choice or album
 * compare dialogs. The assertions check what lands in the table items and, after saving, in the
 * files' ID3v2 tags. selectAndShowSearch has to run before every click on the search button,
 * because the button lies below the visible part of the form. A failing request is produced by
 * pointing AbstractJsonHandler.SERVER_PROPERTY at a closed local port for the length of one click.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.Mp3File;

import java.io.ByteArrayInputStream;
import java.net.ServerSocket;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ChoiceBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.ListView;
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableView;

import javax.imageio.ImageIO;

import mp3tag.items.Album;
import mp3tag.items.Mp3TableFile.EmptyMp3TableFile;
import mp3tag.items.Mp3TableFile.IMp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.Test;

class TagLookupTest extends ProgramTestBase {

  /**
   * Selects the rows and scrolls the form down to the search, which the window is too low to show.
   */
  private static void selectAndShowSearch(int... rows) {
    select(rows);
    Node node = button("searchBtn");
    // Walks up from the search button to the ScrollPane that holds it; a missing ScrollPane
    // ancestor ends the walk with a NullPointerException on a null parent.
    while (!(node instanceof ScrollPane)) {
      node = node.getParent();
    }
    ScrollPane form = (ScrollPane) node;
    // Setting the vertical value to its maximum scrolls the form to the bottom, and doing it
    // through interact keeps the change on the FX thread.
    robot.interact(() -> form.setVvalue(form.getVmax()));
  }

  @Test
  @SuppressWarnings("unchecked")
  void oneFileGetsTheMatchingTrackAndCover() throws Exception {
    TableView<Mp3TableFile> table = load(mp3Files("Nora Field - Morning Glass.mp3"));
    // Loaded files are appended, so the new file is the last row.
    Mp3TableFile file = table.getItems().get(table.getItems().size() - 1);
    selectAndShowSearch(table.getItems().size() - 1);
    // The source is set directly on the ChoiceBox on the FX thread, without opening its popup.
    robot.interact(() -> robot.lookup("#tagSource").queryAs(ChoiceBox.class).setValue("Spotify"));
    robot.clickOn("#searchBtn");
    DialogPane list = dialog(text("albumList.title"));
    ListView<Album> albums = (ListView<Album>) list.lookup(".list-view");
    assertEquals(List.of("Blue Hour"), albums.getItems().stream().map(Album::getAlbumName).toList());
    robot.clickOn(list.lookupButton(ButtonType.OK));
    // The title appears once the track chosen from the album is applied; it is track 2 of "Blue
    // Hour".
    waitFor(() -> "Morning Glass".equals(file.getTitle()));
    assertEquals("2", field("trackFin").getText());

    // The first save format turns track 2 into the name checked below.
    robot.interact(() -> robot.lookup("#saveFormat").queryComboBox().setValue(IController.SAVE_FORMATES[0]));
    robot.clickOn("#saveAllBtn");
    waitFor(() -> file.getFile().getName().equals("02   Nora Field - Morning Glass.mp3"));
    ID3v2 tag = new Mp3File(file.getFile()).getId3v2Tag();
    assertEquals(List.of("Nora Field", "Morning Glass", "Blue Hour", "2019", "2", "Pop"),
            List.of(tag.getArtist(), tag.getTitle(), tag.getAlbum(), tag.getYear(), tag.getTrack(), tag.getGenreDescription()));
    // The cover bytes from the tag are decoded with ImageIO to check the stored image is 300
    // pixels wide.
    assertEquals(300, ImageIO.read(new ByteArrayInputStream(tag.getAlbumImage())).getWidth());
  }

  @Test
  @SuppressWarnings("unchecked")
  void nextPageOfAlbumsAndChoiceOfTracks() throws Exception {
    TableView<Mp3TableFile> table = load(mp3Files("unknown.mp3"));
    Mp3TableFile file = table.getItems().get(table.getItems().size() - 1);
    selectAndShowSearch(table.getItems().size() - 1);
    // The artist "e" is a broad query: the first page shows 3 albums, and "load more" adds a
    // fourth, then disables itself because no further page exists.
    edit("artistSearchField", "e");
    robot.interact(() -> robot.lookup("#tagSource").queryAs(ChoiceBox.class).setValue("iTunes"));
    robot.clickOn("#searchBtn");
    DialogPane list = dialog(text("albumList.title"));
    ListView<Album> albums = (ListView<Album>) list.lookup(".list-view");
    assertEquals(3, albums.getItems().size());
    robot.clickOn(text("albumList.loadMore"));
    waitFor(() -> albums.getItems().size() == 4);
    assertEquals("Harbour Lights", albums.getItems().get(3).getAlbumName());
    assertTrue(robot.lookup(text("albumList.loadMore")).queryButton().isDisabled());
    robot.interact(() -> albums.getSelectionModel().select(3));
    robot.clickOn(list.lookupButton(ButtonType.OK));

    // no title to match: every track of the album is offered
    DialogPane choice = dialog(text("chooseDialogTitle"));
    ComboBox<Mp3TagObject> tracks = (ComboBox<Mp3TagObject>) choice.lookup(".combo-box");
    assertEquals(List.of("Harbour Lights", "Lighthouse (Live)", "Tidewater"), tracks.getItems().stream().map(Mp3TagObject::getSong).toList());
    robot.interact(() -> tracks.setValue(tracks.getItems().get(2)));
    robot.clickOn(choice.lookupButton(ButtonType.OK));
    waitFor(() -> "Tidewater".equals(file.getTitle()));
    assertEquals("3", file.getId3Wrapper().getTrack());
  }

  @Test
  @SuppressWarnings("unchecked")
  void severalFilesArePairedWithTheirTracksByTitle() throws Exception {
    // "Morning Glas" is deliberately misspelled, so the pairing must still match it to "Morning
    // Glass"; the three new files are the last three rows.
    TableView<Mp3TableFile> table = load(mp3Files("Nora Field - Morning Glas.mp3", "Nora Field - Paper Moon.mp3", "Slow River.mp3"));
    int first = table.getItems().size() - 3;
    List<Mp3TableFile> files = table.getItems().subList(first, first + 3);
    selectAndShowSearch(first, first + 1, first + 2);
    edit("artistSearchField", "Nora Field");
    edit("songSearchField", "Blue Hour");
    robot.interact(() -> robot.lookup("#tagSource").queryAs(ChoiceBox.class).setValue("Deezer"));
    // Express mode is switched on directly in the properties and cleared in finally, so later
    // tests never inherit it.
    PropertyFileHandler.getInstance().setProperty("expressModusActivated", "true");
    try {
      // express mode takes the first album found, without the list
      robot.clickOn("#searchBtn");
      DialogPane compare = dialog(text("albumCompare.title"));
      List<ComboBox<IMp3TableFile>> rows = compare.lookupAll(".combo-box").stream().map(node -> (ComboBox<IMp3TableFile>) node).toList();
      // One combobox per album track: track 1 starts empty, track 2 gets "Morning Glas", track 3
      // "Slow River" and track 4 "Paper Moon".
      assertEquals(4, rows.size());
      assertInstanceOf(EmptyMp3TableFile.class, rows.get(0).getValue());
      assertSame(files.get(0), rows.get(1).getValue());
      assertSame(files.get(2), rows.get(2).getValue());
      assertSame(files.get(1), rows.get(3).getValue());
      // giving the "Morning Glas" file to track 1 frees track 2
      robot.interact(() -> rows.get(0).setValue(files.get(0)));
      assertInstanceOf(EmptyMp3TableFile.class, rows.get(1).getValue());
      robot.clickOn(compare.lookupButton(ButtonType.OK));
    } finally {
      PropertyFileHandler.getInstance().setProperty("expressModusActivated", null);
    }
    waitFor(() -> "Blue Hour".equals(files.get(0).getTitle()));
    assertEquals(List.of("Blue Hour", "Paper Moon", "Slow River"), files.stream().map(Mp3TableFile::getTitle).toList());
    // The result of the pairing: track numbers 1, 4 and 3 for the three files in table order.
    assertEquals(List.of("1", "4", "3"), files.stream().map(file -> file.getId3Wrapper().getTrack()).toList());
    assertEquals("Nora Field feat. Ivo Lind", files.get(2).getTrackArtist());
    assertFalse(button("saveAllBtn").isDisabled());
  }

  @Test
  void noAlbumOrFailedRequestLeavesTheFileUnchanged() throws Exception {
    TableView<Mp3TableFile> table = load(mp3Files("Nora Field - Morning Glass.mp3"));
    Mp3TableFile file = table.getItems().get(table.getItems().size() - 1);
    selectAndShowSearch(table.getItems().size() - 1);
    // A song that finds no album brings up the "no album" notice and nothing else.
    edit("songSearchField", "Nowhere Song");
    robot.clickOn("#searchBtn");
    robot.clickOn(dialog(text("tagSearch.noAlbum.title")).lookupButton(ButtonType.OK));

    edit("songSearchField", "Morning Glass");
    robot.clickOn("#searchBtn");
    DialogPane list = dialog(text("albumList.title"));
    String reachable = System.getProperty(AbstractJsonHandler.SERVER_PROPERTY);
    int closedPort;
    // Binding port 0 gets a free port, and closing the socket at once leaves it unused, so
    // connections to it are refused.
    try (ServerSocket socket = new ServerSocket(0)) {
      closedPort = socket.getLocalPort();
    }
    // The server is redirected only after the album list is showing, so the list loads and the
    // fetch that follows the OK click fails.
    System.setProperty(AbstractJsonHandler.SERVER_PROPERTY, "http://127.0.0.1:" + closedPort);
    try {
      robot.clickOn(list.lookupButton(ButtonType.OK));
      robot.clickOn(dialog(text("tagSearch.error.title")).lookupButton(ButtonType.OK));
    } finally {
      // The reachable server address is restored even when a dialog lookup fails, so later tests
      // can still reach it.
      System.setProperty(AbstractJsonHandler.SERVER_PROPERTY, reachable);
    }
    assertNull(file.getTitle());
    // A blank changed marker together with a null title shows the file was left as it was.
    assertEquals(' ', file.getChanged());
  }
}
