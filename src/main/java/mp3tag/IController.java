/*
 * Provides shared settings for the app's controllers: CSS styles for marking fields as valid or
 * invalid, save-name templates, a regex for featuring separators, service endpoints built on one
 * API base, timeouts, and a static helper that builds localized hyperlinks.
 */
package mp3tag;

import javafx.fxml.Initializable;
import javafx.scene.control.Hyperlink;

/**
 * Interface for MVC structure
 */
public interface IController extends Initializable {
  String INVALID_FIELD_COLOR = "-fx-background-color: rgba(255,0,0,0.35);";
  String DEFAULT_FIELD_COLOR = "-fx-background-color: white;";
  /**
   * Each entry is a naming template whose $ placeholders stand for tag fields.
   */
  String[] SAVE_FORMATES = {"$number.format('00', $tracknr)   $artist - $title", "$tracknr   $artist - $title",
          "$artist - $title", "$artist - $tracknr ($title)", "$discnr $tracknr   $artist - $title"};
  /**
   * Case-insensitive; in "Artist feat. Other" it matches " feat. ", while a bare "ft" needs
   * exactly one whitespace on each side.
   */
  String REPLACE_REGEX_FOR_SONG_N_ARTIST = "(?i)\\sft\\s|\\s+ft\\.\\s+|\\s+feat\\.?\\s+";
  String MP3_TAGS_FOR_TRACKS_URL = "https://app-site.example/";
  String MP3_TAGS_FOR_TRACKS_API_V1_URL = "https://www.api-host.example/tagger/api/v1";
  String PAYPAL_URL = "https://www.paypal.me/ExampleAccount/";
  /**
   * These endpoints all append a path to the API base.
   */
  String MP3_TAGS_FOR_TRACKS_VERSION_URL = MP3_TAGS_FOR_TRACKS_API_V1_URL + "/release/current";
  String MP3_TAGS_FOR_TRACKS_CHANGELOG_URL = MP3_TAGS_FOR_TRACKS_API_V1_URL + "/release/notes/";
  String MP3_TAGS_FOR_TRACKS_DOWNLOAD_LINK = "/download";
  String MP3_TAGS_FOR_TRACKS_USER_ANALYZE_URL = MP3_TAGS_FOR_TRACKS_API_V1_URL + "/user/analyze";
  String MP3_TAGS_FOR_TRACKS_LYRIC_URL = MP3_TAGS_FOR_TRACKS_API_V1_URL + "/lyrics";
  String MP3_TAGS_FOR_TRACKS_CONTACT_URL = MP3_TAGS_FOR_TRACKS_API_V1_URL + "/support/contact";
  String MP3_TAGS_FOR_TRACKS_USER_REGISTER_URL = MP3_TAGS_FOR_TRACKS_API_V1_URL + "/user/signup/";
  String MP3_TAGS_FOR_TRACKS_USER_VALIDATION_URL = MP3_TAGS_FOR_TRACKS_API_V1_URL + "/user/activation/";
  String MP3_TAGS_FOR_TRACKS_USER_LOGIN_URL = MP3_TAGS_FOR_TRACKS_API_V1_URL + "/user/login";
  String MP3_TAGS_FOR_TRACKS_USER_SYNC_SETTINGS_URL = MP3_TAGS_FOR_TRACKS_API_V1_URL + "/app/settings";
  String MP3_TAGS_FOR_TRACKS_MESSAGE_URL = MP3_TAGS_FOR_TRACKS_API_V1_URL + "/user/messages";
  String MP3_TAGS_FOR_TRACKS_TIP_OF_THE_DAY = MP3_TAGS_FOR_TRACKS_API_V1_URL + "/tipoftheday/random";
  int DEFAULT_CONNECT_TIMEOUT = 5000;
  int DEFAULT_READ_TIMEOUT = 8000;

  static Hyperlink createHyperlink(String urlEnding, String currentLang) {
    // The language code comes first, so urlEnding "x" with "en" yields the base plus "en/x"; the
    // base ends with a slash.
    String linkString = MP3_TAGS_FOR_TRACKS_URL + currentLang + "/" + urlEnding;
    Hyperlink link = new Hyperlink(linkString);
    link.setOnAction(event -> Controller.openExternalWebsite(linkString));
    return link;
  }
}
