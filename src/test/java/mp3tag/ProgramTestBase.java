package mp3tag;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javafx.application.Platform;
import javafx.event.Event;
import javafx.geometry.Point2D;
import javafx.scene.Node;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.input.ContextMenuEvent;
import javafx.stage.Stage;
import javafx.stage.Window;

import mp3tag.items.Mp3TableFile.Mp3TableFile;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.testfx.api.FxRobot;
import org.testfx.api.FxToolkit;
import org.testfx.util.WaitForAsyncUtils;

import replacement.ReplacementServer;

/**
 * Starts the program as a user does, with a fresh home folder and pointed at the server
 * replacement; each test class runs in a JVM of its own.
 */
public abstract class ProgramTestBase {

  protected static ReplacementServer server;
  protected static Path home;
  protected static final FxRobot robot = new FxRobot();

  @BeforeAll
  static void startProgram() throws Exception {
    // AWT starts before JavaFX, so that the usage report can read the screen size
    java.awt.Toolkit.getDefaultToolkit();
    // A fresh home per test class, so settings and music folders start empty.
    home = Files.createTempDirectory("mp3tag-home");
    System.setProperty("user.home", home.toString());
    // Server and property come before the program starts, so its first requests already reach the
    // replacement.
    server = ReplacementServer.start(0, Main.VERSION_NUMBER);
    System.setProperty(AbstractJsonHandler.SERVER_PROPERTY, "http://127.0.0.1:" + server.getPort());
    // no update dialog unless a test asks for one
    Files.writeString(home.resolve(".mp3TagsForTracks.properties"),
            "LastUpdateCheck=" + LocalDate.now() + "\nlatestVersion=" + Main.VERSION_NUMBER + "\n");
    // TestFX takes the primary stage; setupApplication then starts Main on it.
    FxToolkit.registerPrimaryStage();
    FxToolkit.setupApplication(Main.class);
    // Lets the FX work queued during startup run before any test begins.
    WaitForAsyncUtils.waitForFxEvents();
  }

  @AfterAll
  static void stopServer() {
    server.stop();
  }

  static Controller controller() throws ReflectiveOperationException {
    // Main keeps the controller in the private field ctrl, read here by reflection.
    Field field = Main.class.getDeclaredField("ctrl");
    field.setAccessible(true);
    return (Controller) field.get(Main.getInstance());
  }

  /**
   * Copies the test MP3 under each name into a new folder.
   */
  static List<File> mp3Files(String... names) throws IOException {
    // A new folder per call inside home, so files of different calls never share a name.
    Path folder = Files.createTempDirectory(home, "music");
    for (String name : names) {
      try (InputStream in = ProgramTestBase.class.getResourceAsStream("/mp3/tone.mp3")) {
        // Files.copy throws if the name already exists, so the names given in one call must
        // differ.
        Files.copy(in, folder.resolve(name));
      }
    }
    // Same order as the names.
    return Arrays.stream(names).map(name -> folder.resolve(name).toFile()).toList();
  }

  /**
   * Loads the files as a drop on the table does and waits until their rows show.
   */
  static TableView<Mp3TableFile> load(List<File> files) throws Exception {
    TableView<Mp3TableFile> table = robot.lookup("#dragndroparea").queryTableView();
    // Rows of earlier tests stay in the shared window, so only the new rows are counted.
    int before = table.getItems().size();
    Controller controller = controller();
    // loadFiles runs on the FX thread and rows appear later, hence the wait.
    robot.interact(() -> controller.loadFiles(files));
    waitFor(() -> table.getItems().size() == before + files.size());
    return table;
  }

  static void select(int... rows) {
    TableView<Mp3TableFile> table = robot.lookup("#dragndroparea").queryTableView();
    robot.interact(() -> {
      // Replaces the selection instead of extending it; rows are indices in the table's current
      // order.
      table.getSelectionModel().clearSelection();
      for (int row : rows) {
        table.getSelectionModel().select(row);
      }
    });
  }

  static TextField field(String id) {
    return robot.lookup("#" + id).queryAs(TextField.class);
  }

  static Button button(String id) {
    return robot.lookup("#" + id).queryButton();
  }

  /**
   * Types into a form field and leaves it, as a user does.
   */
  static void edit(String id, String text) {
    // Erases as many characters as the field holds, none when it is empty, before typing.
    robot.clickOn("#" + id).eraseText(field(id).getText() == null ? 0 : field(id).getText().length()).write(text);
    robot.clickOn("#artistSearchField");
  }

  /**
   * Asks for the node's context menu, as a right click on it does.
   */
  static void openContextMenu(String id) {
    Node node = robot.lookup("#" + id).query();
    // Screen coordinates for the event, and the same point back in local ones.
    Point2D center = node.localToScreen(node.getBoundsInLocal().getCenterX(), node.getBoundsInLocal().getCenterY());
    Point2D local = node.screenToLocal(center);
    // Fired directly on the node, so no real mouse click is needed.
    robot.interact(() -> Event.fireEvent(node, new ContextMenuEvent(ContextMenuEvent.CONTEXT_MENU_REQUESTED,
            local.getX(), local.getY(), center.getX(), center.getY(), false, null)));
  }

  /**
   * Chooses the item of the menu bar or of the open context menu, as a click on it does.
   */
  static void choose(String itemText) throws Exception {
    // Menu items may appear only after an FX pulse, so wait for them.
    waitFor(() -> menuItem(itemText) != null);
    MenuItem item = menuItem(itemText);
    Platform.runLater(() -> {
      // Hides the popup first, as a click closes it before the action runs.
      if (item.getParentPopup() != null) {
        item.getParentPopup().hide();
      }
      item.fire();
    });
    // Lets the action and everything it queued on the FX thread finish.
    WaitForAsyncUtils.waitForFxEvents();
  }

  private static MenuItem menuItem(String itemText) {
    List<MenuItem> items = new ArrayList<>();
    // Only the top level of each menu is searched; items inside submenus are not found.
    robot.lookup(".menu-bar").queryAllAs(MenuBar.class).forEach(bar -> bar.getMenus().forEach(menu -> items.addAll(menu.getItems())));
    // Only context menus that are showing count.
    Window.getWindows().stream().filter(window -> window instanceof ContextMenu && window.isShowing())
            .forEach(window -> items.addAll(((ContextMenu) window).getItems()));
    // The first match wins, so item texts must differ across the menu bar and the open menu.
    return items.stream().filter(item -> itemText.equals(item.getText())).findFirst().orElse(null);
  }

  static void waitFor(BooleanSupplier condition) throws Exception {
    // At most 20 seconds, then the FX queue is drained, so the window reflects the condition.
    WaitForAsyncUtils.waitFor(20, TimeUnit.SECONDS, condition::getAsBoolean);
    WaitForAsyncUtils.waitForFxEvents();
  }

  /**
   * The dialog pane of the newest open dialog, once one with that header or title shows.
   */
  static DialogPane dialog(String titleOrHeader) throws Exception {
    waitFor(() -> findDialog(titleOrHeader) != null);
    return findDialog(titleOrHeader);
  }

  private static DialogPane findDialog(String titleOrHeader) {
    for (Window window : Window.getWindows()) {
      if (window instanceof Stage stage && window.isShowing() && window.getScene().getRoot() instanceof DialogPane pane
              && (titleOrHeader.equals(stage.getTitle()) || titleOrHeader.equals(pane.getHeaderText()))) {
        return pane;
      }
    }
    return null;
  }

  static String text(String key) {
    // Follows the program's current bundle, so after a language switch keys give the new language.
    return Controller.resourceBundle.getString(key);
  }
}
