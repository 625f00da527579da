package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javafx.scene.Node;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextInputControl;
import javafx.stage.Stage;
import javafx.stage.Window;

import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.property.PropertyFileHandler;

import org.junit.jupiter.api.Test;
import org.testfx.matcher.control.LabeledMatchers;

class SettingsDialogTest extends ProgramTestBase {

  @Test
  void savedSettingsShowAgainAndReachTheirReaders() throws Exception {
    openSettings();
    TextArea words = robot.lookup("#settingsFilteredWords").query();
    robot.clickOn(words);
    robot.interact(words::end);
    robot.write(", [Demo]");
    check("includeSubfolders", true);
    check("expressMode", true);
    clickText("settings.tab.fileNames");
    type("settingReplacementCharacter", "+");
    type("settingsSaveFormat", "$artist - $title");
    save();

    openSettings();
    assertTrue(robot.lookup("#settingsFilteredWords").queryTextInputControl().getText().endsWith(", [Demo]"));
    assertTrue(robot.lookup("#includeSubfolders").queryAs(CheckBox.class).isSelected());
    assertTrue(robot.lookup("#expressMode").queryAs(CheckBox.class).isSelected());
    assertEquals("+", robot.lookup("#settingReplacementCharacter").queryTextInputControl().getText());
    assertEquals("$artist - $title", robot.lookup("#settingsSaveFormat").queryComboBox().getValue());
    clickText("settings.button.close");
    waitFor(() -> settingsStage() == null);
    System.out.println("DEBUG closed win " + Main.getStage().getY() + " sceneY " + Main.getStage().getScene().getY() + " " + robot.point("#searchBtn").query());
    assertEquals("$artist - $title", robot.lookup("#saveFormat").queryComboBox().getValue());

    List<File> files = mp3Files("Nora Field - Blue Hour [Demo].mp3");
    File sub = new File(files.get(0).getParentFile(), "sub");
    sub.mkdir();
    Files.copy(files.get(0).toPath(), new File(sub, "copy.mp3").toPath());
    TableView<Mp3TableFile> table = robot.lookup("#dragndroparea").queryTableView();
    int before = table.getItems().size();
    Controller controller = controller();
    robot.interact(() -> controller.loadFiles(List.of(files.get(0).getParentFile())));
    try { waitFor(() -> table.getItems().size() == before + 2); } catch (Exception e) { System.out.println("DEBUG " + before + " " + table.getItems() + " " + PropertyFileHandler.getInstance().getProperty("includeSubfolders")); throw e; }
    int row = table.getItems().indexOf(table.getItems().stream().filter(f -> f.getFile().equals(files.get(0))).findFirst().get());
    Mp3TableFile file = table.getItems().get(row);
    select(row);
    assertEquals("Blue Hour", field("songSearchField").getText());

    // express mode takes the first album found, without the album list
    System.out.println("DEBUG search " + button("searchBtn").isDisabled() + " [" + field("artistSearchField").getText() + "] [" + field("songSearchField").getText() + "]" + robot.lookup("#tagSource").queryAs(javafx.scene.control.ChoiceBox.class).getValue());
    System.out.println("DEBUG btn " + button("searchBtn").localToScreen(button("searchBtn").getBoundsInLocal()) + button("searchBtn").isVisible() + " " + Main.getStage().getX() + "," + Main.getStage().getY() + " " + Main.getStage().getWidth());
    robot.interact(() -> Main.getStage().getScene().addEventFilter(javafx.scene.input.MouseEvent.ANY, e -> { if (e.getEventType() != javafx.scene.input.MouseEvent.MOUSE_MOVED) System.out.println("DEBUG ev " + e.getEventType() + " " + e.getTarget() + " " + e.getScreenX() + "," + e.getScreenY() + " scene " + e.getSceneY() + " win " + Main.getStage().getY() + " sceneY " + Main.getStage().getScene().getY()); }));
    System.out.println("DEBUG point " + robot.point("#searchBtn").query());
    robot.clickOn("#searchBtn");
    robot.sleep(3000);
    System.out.println("DEBUG after click " + field("albumFin").getText() + " " + javafx.stage.Window.getWindows());
    robot.clickOn("#searchBtn");
    robot.sleep(3000);
    System.out.println("DEBUG after click2 " + field("albumFin").getText());
    robot.interact(() -> button("searchBtn").fire());
    robot.sleep(3000);
    System.out.println("DEBUG after " + field("songFin").getText() + " " + field("artistFin").getText()+ " " + field("albumFin").getText() + table.getItems().get(row).getAlbum());
    try { waitFor(() -> "Blue Hour".equals(field("albumFin").getText())); } catch (Exception e) { System.out.println("DEBUG " + field("albumFin").getText() + Window.getWindows() + System.getProperty("http.proxyHost")); throw e; }
    assertEquals(1, Window.getWindows().size());
    edit("artistFin", "Nora/Field");
    robot.clickOn("#saveMp3TagsBtn");
    waitFor(() -> file.getFile().getName().equals("Nora+Field - Blue Hour.mp3"));
  }

  @Test
  void invalidReplacementCharacterIsMarkedAndNotStored() throws Exception {
    String stored = PropertyFileHandler.getInstance().getProperty("filenameReplacementCharacter");
    for (String invalid : new String[]{":", ""}) {
      openSettings();
      clickText("settings.tab.fileNames");
      type("settingReplacementCharacter", invalid);
      robot.clickOn("#settingsSaveFormat");
      assertTrue(robot.lookup("#settingReplacementCharacter").query().getStyle().contains("255,0,0"));
      save();
      assertEquals(stored, PropertyFileHandler.getInstance().getProperty("filenameReplacementCharacter"));
    }
  }

  @Test
  void proxyIsAppliedAndItsPasswordStoredEncrypted() throws Exception {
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
    assertFalse(stored.contains("s3cret"));
    assertEquals("s3cret", PropertyFileHandler.decryptText(stored));

    // an empty port takes the proxy away again
    openSettings();
    clickText("settings.tab.proxy");
    assertEquals("s3cret", robot.lookup("#proxyPassword").queryTextInputControl().getText());
    type("proxyUser", "");
    type("httpProxyPort", "");
    save();
    assertNull(System.getProperty("http.proxyHost"));
    assertNull(System.getProperty("http.proxyUser"));
  }

  @Test
  void userTabNeedsALoginAndHelpListsTheNames() throws Exception {
    Stage stage = openSettings();
    Tab userTab = ((javafx.scene.control.TabPane) stage.getScene().getRoot().lookup(".tab-pane")).getTabs().stream()
            .filter(tab -> "userSettingsTab".equals(tab.getId())).findFirst().get();
    assertTrue(userTab.isDisable());
    robot.moveTo(textNode("settings.tab.user"));
    waitFor(() -> userTab.getTooltip().isShowing());
    assertEquals(text("userSettings.disable.tooltip"), userTab.getTooltip().getText());

    clickText("settings.tab.fileNames");
    clickText("settings.saveFormat.help");
    String help = dialog(text("saveFormatHelp.title")).getContentText();
    assertTrue(help.contains("$artist") && help.contains("$tracknr") && help.contains("$discnr"), help);
    robot.type(javafx.scene.input.KeyCode.ENTER);
    clickText("settings.button.close");
    waitFor(() -> settingsStage() == null);
  }

  private static Stage openSettings() throws Exception {
    System.out.println("DEBUG open win " + Main.getStage().getY() + " sceneY " + Main.getStage().getScene().getY() + " " + robot.point("#searchBtn").query());
    robot.clickOn(text("menu.file")).clickOn(text("menu.settings"));
    waitFor(() -> settingsStage() != null);
    return settingsStage();
  }

  private static Stage settingsStage() {
    return (Stage) Window.getWindows().stream()
            .filter(w -> w.isShowing() && w instanceof Stage s && text("settings.title").equals(s.getTitle()))
            .findFirst().orElse(null);
  }

  private static void save() throws Exception {
    clickText("settings.button.save");
    waitFor(() -> settingsStage() == null);
  }

  /**
   * Clicks the control of the settings window that shows the text (the main window has the same texts).
   */
  private static void clickText(String key) {
    robot.clickOn(textNode(key));
  }

  private static Node textNode(String key) {
    return robot.from(settingsStage().getScene().getRoot()).lookup(LabeledMatchers.hasText(text(key))).query();
  }

  private static void check(String id, boolean selected) {
    if (robot.lookup("#" + id).queryAs(CheckBox.class).isSelected() != selected) {
      robot.clickOn("#" + id);
    }
  }

  /**
   * Replaces the text of a field (or of an editable combobox) by typing.
   */
  private static void type(String id, String value) {
    Node node = robot.lookup("#" + id).query();
    TextInputControl input = node instanceof ComboBox<?> box ? box.getEditor() : (TextInputControl) node;
    System.out.println("DEBUG bounds " + node.localToScreen(node.getBoundsInLocal()) + " vis=" + node.isVisible() + "/" + node.getParent().getParent().isVisible());
    robot.clickOn(node);
    robot.interact(input::selectAll);
    System.out.println("DEBUG type " + id + " focused=" + node.getScene().getWindow().isFocused() + " owner=" + node.getScene().getFocusOwner() + " sel=" + input.getSelectedText());
    if (value.isEmpty()) {
      robot.type(javafx.scene.input.KeyCode.BACK_SPACE);
    } else {
      robot.write(value);
    }
  }
}
