/*
 * Checks how file names and tags convert in both directions, and that tag searches reach the
 * server named by a system property and report failures as IOException. A local server and a
 * temporary home folder are set up once for the class, and the server is stopped at the end.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v23Tag;

import java.io.IOException;
import java.nio.file.Files;
import java.util.Map;

import mp3tag.items.Album;
import mp3tag.tagManager.DeezerTagManager;
import mp3tag.tagManager.SpotifyTagManager;
import mp3tag.utils.Converter;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import replacement.ReplacementServer;

class ConverterAndConnectionTest {

  private static ReplacementServer server;

  @BeforeAll
  static void startServer() throws IOException {
    System.setProperty("user.home", Files.createTempDirectory("mp3tag-home").toString());
    // Port 0 lets the system pick a free port, which getPort reads back for the request addresses.
    server = ReplacementServer.start(0, Main.VERSION_NUMBER);
  }

  @AfterAll
  static void stopServer() {
    server.stop();
  }

  @Test
  void filenameIsSplitByTheFormat() {
    // Only the first " - " separates the fields, so the rest, "Blue - Hour", stays whole as the
    // title.
    assertEquals(Map.of("artist", "Nora Field", "title", "Blue - Hour"),
            Converter.filenameToID3WrapperConverter("Nora Field - Blue - Hour", "$artist - $title", false));
    // The disc number goes to the key id3v2Tag.partOfSet, and the track keeps its leading zero as
    // text.
    assertEquals(Map.of("id3v2Tag.partOfSet", "1", "track", "02"),
            Converter.filenameToID3WrapperConverter("1 02", "$discnr $tracknr", false));
    assertTrue(Converter.filenameToID3WrapperConverter("no separator", "$artist - $title", false).isEmpty());
  }

  @Test
  void saveNamePadsTheTrackAndLeavesAnEmptyTagUnfilled() {
    ID3Wrapper tag = new ID3Wrapper(new ID3v1Tag(), new ID3v23Tag());
    tag.setTrack("7");
    tag.setArtist("Nora Field");
    tag.setTitle("Blue Hour");
    assertEquals("07   Nora Field - Blue Hour", Converter.id3WrapperToFilenameConverter(tag, IController.SAVE_FORMATES[0]));

    String format = IController.SAVE_FORMATES[2];
    // A format that no tag value fills comes back unchanged, both for empty tags and for a wrapper
    // with no tags at all.
    assertEquals(format, Converter.id3WrapperToFilenameConverter(new ID3Wrapper(new ID3v1Tag(), new ID3v23Tag()), format));
    assertEquals(format, Converter.id3WrapperToFilenameConverter(new ID3Wrapper(null, null), format));
  }

  @Test
  void requestsGoToTheServerOfTheSettingAndFailAsIOException() throws IOException {
    System.setProperty(AbstractJsonHandler.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort());
    assertEquals("Blue Hour", new DeezerTagManager("Nora Field", "Blue Hour").createAlbumList().getAlbums().stream()
            .map(Album::getAlbumName).findFirst().orElse(null));

    String png = "http://127.0.0.1:" + server.getPort() + "/api/v1/cover/101.png";
    // The cover address serves an image rather than JSON, so reading it as JSON fails with an
    // IOException.
    assertThrows(IOException.class, () -> new AbstractJsonHandler() { }.readJsonFromUrl(png));

    // Once the server is stopped, the refused connection also surfaces as an IOException from the
    // search.
    server.stop();
    assertThrows(IOException.class, () -> new SpotifyTagManager("Nora Field", "Blue Hour").createAlbumList());
  }
}
