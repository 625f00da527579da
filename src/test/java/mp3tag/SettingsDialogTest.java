/*
 * Drives the settings window through the File menu with the shared robot and checks that saved
 * values come back when the window reopens and reach the code that reads them, such as the main
 * window's save format, folder loading, express search and file renaming. Values are read and
 * written through the PropertyFileHandler singleton, so one test's saved settings persist into
 * later tests unless they are reset. The helpers find the settings Stage by its localized title
 * and wait for it to open or close, so every action waits until the window state has settled. Text
 * lookups are limited to the settings window because the main window shows the same texts.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.geometry.VerticalDirection;
import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;
import javafx.stage.Window;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.Test;
import org.testfx.matcher.control.LabeledMatchers;

class SettingsDialogTest extends ProgramTestBase {

  @Test
  void savedSettingsShowAgainAndReachTheirReaders() throws Exception {
    // Setting the volume before saving lets the assertion after save show that the dialog leaves
    // this stored value alone.
    PropertyFileHandler.getInstance().setProperty("Volume", "100");
    openSettings();
    TextArea words = robot.lookup("#settingsFilteredWords").query();
    robot.clickOn(words);
    // The caret is moved to the end so the written words are appended after the existing filtered
    // words instead of landing where the click put it.
    robot.interact(words::end);
    robot.write(", [Demo]");
    check("includeSubfolders");
    check("expressMode");
    // The replacement character and save format fields sit on the file names tab, which has to be
    // open before they can be clicked.
    clickText("settings.tab.fileNames");
    type("settingReplacementCharacter", "+");
    type("settingsSaveFormat", "$artist - $title");
    save();
    // off Windows the volume is not offered, and its stored value stays
    assertEquals("100", PropertyFileHandler.getInstance().getProperty("Volume"));

    openSettings();
    // The check is endsWith because the stored words from earlier runs come before the appended ",
    // [Demo]".
    assertTrue(robot.lookup("#settingsFilteredWords").queryTextInputControl().getText().endsWith(", [Demo]"));
    assertTrue(robot.lookup("#includeSubfolders").queryAs(CheckBox.class).isSelected());
    assertTrue(robot.lookup("#expressMode").queryAs(CheckBox.class).isSelected());
    assertEquals("+", robot.lookup("#settingReplacementCharacter").queryTextInputControl().getText());
    assertEquals("$artist - $title", robot.lookup("#settingsSaveFormat").queryComboBox().getValue());
    // The window is closed without saving, so the main window's save format below can only show
    // the value stored by the first save.
    clickText("settings.button.close");
    waitFor(() -> settingsStage() == null);
    assertEquals("$artist - $title", robot.lookup("#saveFormat").queryComboBox().getValue());

    // One file plus a copy in a "sub" folder: with includeSubfolders on, loading the parent folder
    // adds both, which is why the wait below expects row + 2.
    List<File> files = mp3Files("Nora Field - Blue Hour [Demo].mp3");
    File sub = new File(files.get(0).getParentFile(), "sub");
    sub.mkdir();
    Files.copy(files.get(0).toPath(), new File(sub, "copy.mp3").toPath());
    TableView<Mp3TableFile> table = robot.lookup("#dragndroparea").queryTableView();
    // The row count before loading is the index where the new files start, and the first one must
    // be the original file.
    int row = table.getItems().size();
    Controller controller = controller();
    robot.interact(() -> controller.loadFiles(List.of(files.get(0).getParentFile())));
    waitFor(() -> table.getItems().size() == row + 2);
    Mp3TableFile file = table.getItems().get(row);
    assertEquals(files.get(0), file.getFile());
    select(row);
    // The file name carries "[Demo]", which was added to the filtered words, so the song field is
    // expected to hold only "Blue Hour".
    assertEquals("Blue Hour", field("songSearchField").getText());

    // express mode takes the first album found, without the album list
    robot.moveTo("#artistSearchField").scroll(10, VerticalDirection.DOWN).clickOn("#searchBtn");
    waitFor(() -> "Blue Hour".equals(field("albumFin").getText()));
    // A single window proves that express mode opened no album list.
    assertEquals(1, Window.getWindows().size());
    robot.scroll(10, VerticalDirection.UP);
    // The expected name shows the "/" replaced by the "+" set above, laid out by the format
    // "$artist - $title".
    edit("artistFin", "Nora/Field");
    robot.clickOn("#saveMp3TagsBtn");
    waitFor(() -> file.getFile().getName().equals("Nora+Field - Blue Hour.mp3"));
  }

  @Test
  void invalidReplacementCharacterIsMarkedAndNotStored() throws Exception {
    // The stored value is read first; every invalid attempt must leave it the same.
    String stored = PropertyFileHandler.getInstance().getProperty("filenameReplacementCharacter");
    for (String invalid : new String[]{":", ""}) {
      openSettings();
      clickText("settings.tab.fileNames");
      type("settingReplacementCharacter", invalid);
      // Clicking another field moves focus away, which is when the red marking is expected on the
      // invalid field.
      robot.clickOn("#settingsSaveFormat");
      assertTrue(robot.lookup("#settingReplacementCharacter").query().getStyle().contains("255,0,0"));
      // Saving still closes the window, but the invalid character is not written.
      save();
      assertEquals(stored, PropertyFileHandler.getInstance().getProperty("filenameReplacementCharacter"));
    }
  }

  @Test
  void proxyIsAppliedAndItsPasswordStoredEncrypted() throws Exception {
    // no proxy stored yet: a user name and port typed, the password and host fields left untouched
    openSettings();
    clickText("settings.tab.proxy");
    type("proxyUser", "ada");
    type("httpProxyPort", "3128");
    // With no host given, the user name is still stored and also set as the JVM property
    // http.proxyUser.
    save();
    assertEquals("ada", PropertyFileHandler.getInstance().getProperty("proxyUsername"));
    assertEquals("ada", System.getProperty("http.proxyUser"));

    openSettings();
    clickText("settings.tab.proxy");
    type("httpProxy", "proxy.local");
    type("httpProxyPort", "3128");
    type("proxyUser", "nora");
    type("proxyPassword", "s3cret");
    save();
    assertEquals("proxy.local", System.getProperty("http.proxyHost"));
    assertEquals("3128", System.getProperty("http.proxyPort"));
    assertEquals("nora", System.getProperty("http.proxyUser"));
    String stored = PropertyFileHandler.getInstance().getProperty("proxyPassword");
    // The stored password must not contain the plain text, yet decryptText must recover it
    // exactly.
    assertFalse(stored.contains("s3cret"));
    assertEquals("s3cret", PropertyFileHandler.decryptText(stored));

    // an empty port takes the proxy away again
    openSettings();
    clickText("settings.tab.proxy");
    // When the window reopens, the password field shows the decrypted value.
    assertEquals("s3cret", robot.lookup("#proxyPassword").queryTextInputControl().getText());
    // the user field first: the way from the tab straight to the port field crosses the user tab,
    // whose tooltip shows at once and would catch the click
    type("proxyUser", "");
    type("httpProxyPort", "");
    save();
    // Clearing the port removes both the host and the user from the JVM properties.
    assertNull(System.getProperty("http.proxyHost"));
    assertNull(System.getProperty("http.proxyUser"));
  }

  @Test
  void userTabNeedsALoginAndHelpListsTheNames() throws Exception {
    Stage stage = openSettings();
    Tab userTab = ((TabPane) stage.getScene().getRoot().lookup(".tab-pane")).getTabs().stream()
            .filter(tab -> "userSettingsTab".equals(tab.getId())).findFirst().get();
    // No user is logged in, so the user tab starts disabled.
    assertTrue(userTab.isDisable());
    robot.moveTo(textNode("settings.tab.user"));
    // The tooltip still shows over the disabled tab and explains why the tab is disabled.
    waitFor(() -> userTab.getTooltip().isShowing());
    assertEquals(text("userSettings.disable.tooltip"), userTab.getTooltip().getText());

    clickText("settings.tab.fileNames");
    clickText("settings.saveFormat.help");
    String help = dialog(text("saveFormatHelp.title")).getContentText();
    // The help alert must name these three placeholders; the message shows the whole text on
    // failure.
    assertTrue(help.contains("$artist") && help.contains("$tracknr") && help.contains("$discnr"), help);
    // ENTER closes the help alert so the settings window's close button can be clicked.
    robot.type(KeyCode.ENTER);
    clickText("settings.button.close");
    waitFor(() -> settingsStage() == null);
  }

  private static Stage openSettings() throws Exception {
    robot.clickOn(text("menu.file")).clickOn(text("menu.settings"));
    waitFor(() -> settingsStage() != null);
    return settingsStage();
  }

  /**
   * Returns the showing Stage titled with the settings title, or null when there is none;
   * openSettings and save wait on this null check.
   */
  private static Stage settingsStage() {
    return (Stage) Window.getWindows().stream()
            .filter(w -> w.isShowing() && w instanceof Stage s && text("settings.title").equals(s.getTitle()))
            .findFirst().orElse(null);
  }

  private static void save() throws Exception {
    clickText("settings.button.save");
    // Waiting for the window to close makes sure the values are stored before a test reads the
    // properties.
    waitFor(() -> settingsStage() == null);
  }

  /**
   * Clicks the control of the settings window that shows the text (the main window has the same texts).
   */
  private static void clickText(String key) {
    robot.clickOn(textNode(key));
  }

  private static Node textNode(String key) {
    // The search starts at the settings window's root, so a label with the same text in the main
    // window is never matched.
    return robot.from(settingsStage().getScene().getRoot()).lookup(LabeledMatchers.hasText(text(key))).query();
  }

  private static void check(String id) {
    // A box is clicked only while it is unchecked, so calling check twice never unchecks it.
    if (!robot.lookup("#" + id).queryAs(CheckBox.class).isSelected()) {
      robot.clickOn("#" + id);
    }
  }

  /**
   * Replaces the text of a field (or of an editable combobox) by typing.
   */
  private static void type(String id, String value) {
    Node node = robot.lookup("#" + id).query();
    // For an editable ComboBox the text goes into its editor field, which is the control that gets
    // selected and typed into.
    TextInputControl input = node instanceof ComboBox<?> box ? box.getEditor() : (TextInputControl) node;
    robot.clickOn(node);
    // Selecting everything first means the typed text replaces the old value instead of being
    // inserted into it.
    robot.interact(input::selectAll);
    if (value.isEmpty()) {
      // Writing an empty string would type nothing, so a backspace deletes the selected text
      // instead.
      robot.type(KeyCode.BACK_SPACE);
    } else {
      robot.write(value);
    }
  }
}
