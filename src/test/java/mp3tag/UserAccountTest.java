/*
 * Tests the user account flow against the test server: register and activate through the dialogs,
 * a refused user name, automatic login and settings synchronization. account() creates and
 * activates a user directly over HTTP, so a test can start from an existing account without the
 * dialogs. Each user name ends in System.nanoTime() so repeated runs do not clash on the server.
 * Menu items are fired through runLater and text fields are filled on the FX thread, so the waits
 * that follow can see the results.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import javafx.application.Platform;
import javafx.scene.Node;
import javafx.scene.control.ButtonType;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DialogPane;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TabPane;
import javafx.scene.control.TextField;
import javafx.scene.layout.GridPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import mp3tag.items.HeaderParameter;
import mp3tag.property.PropertyFileHandler;
import mp3tag.user.UserController;
import mp3tag.user.UserData;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class UserAccountTest extends ProgramTestBase {

  /**
   * The password has an upper case letter; the first test shows that the same letters all in lower
   * case are refused.
   */
  private static final String PASSWORD = "Secret12";
  private final PropertyFileHandler properties = PropertyFileHandler.getInstance();

  @Test
  void registerActivateAndLogInFromTheMenu() throws Exception {
    String username = "nora" + System.nanoTime();
    DialogPane register = openRegisterDialog();
    Node registerButton = register.lookupButton(register.getButtonTypes().get(0));
    // The fields are filled in grid order: name, email, user name, password and password repeat.
    fill(fields(register), "Nora Field", username + "@mail.example", username, "secret12", "secret12");
    assertTrue(registerButton.isDisabled(), "a password needs an upper case letter");
    fill(fields(register), "Nora Field", username + "@mail.example", username, PASSWORD, PASSWORD);
    CheckBox sendEmails = (CheckBox) register.lookup(".check-box");
    robot.clickOn(sendEmails);
    assertTrue(sendEmails.isSelected());
    robot.clickOn(registerButton);

    DialogPane validation = dialog(text("validationDialog.title"));
    Node finish = validation.lookupButton(ButtonType.FINISH);
    Window validationWindow = validation.getScene().getWindow();
    // Splitting "00000000" gives eight one-character strings, one for each code field: a wrong
    // code.
    fill(fields(validation), "00000000".split(""));
    robot.clickOn(finish);
    assertTrue(validationWindow.isShowing(), "a wrong code keeps the dialog open");
    // A wrong code clears the fields, which disables the finish button again.
    assertEquals("", fields(validation).get(0).getText());
    assertTrue(finish.isDisabled());
    // The real code from the test server is split the same way, one digit per field.
    fill(fields(validation), server.activationCode(username).split(""));
    robot.clickOn(finish);

    // The account's id is read by a direct login to the server, and the test waits until the
    // program is logged in as that id.
    int id = serverId(username);
    waitFor(() -> loggedInId() == id);
    assertEquals(username, properties.getProperty("username"));
    // The stored password is encrypted, and decrypting it gives back the plain one.
    assertNotEquals(PASSWORD, properties.getProperty("password"));
    assertEquals(PASSWORD, PropertyFileHandler.decryptText(properties.getProperty("password")));
    Stage settings = openSettings();
    assertFalse(((TabPane) settings.getScene().lookup(".tab-pane")).getTabs().stream()
            .filter(tab -> "userSettingsTab".equals(tab.getId())).findFirst().orElseThrow().isDisable());
    robot.clickOn(robot.from(settings.getScene().getRoot()).lookup(text("settings.button.close")).queryButton());
  }

  @Test
  void takenUserNameIsRefusedAndTheDialogReopensWithTheData() throws Exception {
    String username = "taken" + System.nanoTime();
    account(username);
    DialogPane first = openRegisterDialog();
    // The taken name is typed in upper case, and registration is still expected to be refused.
    fill(fields(first), "Other", "other@mail.example", username.toUpperCase(), PASSWORD, PASSWORD);
    Window firstWindow = first.getScene().getWindow();
    robot.clickOn(first.lookupButton(first.getButtonTypes().get(0)));
    waitFor(() -> !firstWindow.isShowing());
    DialogPane again = dialog(text("registerDialog.title"));
    assertEquals(List.of("Other", "other@mail.example", username.toUpperCase(), "", ""),
            fields(again).stream().map(TextField::getText).toList());
    robot.clickOn(again.lookupButton(ButtonType.CANCEL));
  }

  @Test
  void automaticLoginUsesTheStoredCredentialsOnlyWhenTurnedOn() throws Exception {
    String username = "auto" + System.nanoTime();
    int id = account(username);
    properties.setProperty("username", username);
    properties.setProperty("password", PropertyFileHandler.encryptText(PASSWORD));
    properties.setProperty("automaticallyLogin", "false");
    // With automatic login off, nobody is logged in as this user; once it is on, the same call
    // logs in before it returns.
    UserController.getInstance().loginAutomatically();
    assertNotEquals(id, loggedInId());
    properties.setProperty("automaticallyLogin", "true");
    UserController.getInstance().loginAutomatically();
    assertEquals(id, loggedInId());
    properties.setProperty("automaticallyLogin", null);
  }

  @Test
  void settingsPushedFromOneSettingsFileArePulledIntoAnother() throws Exception {
    String username = "sync" + System.nanoTime();
    int id = account(username);
    assertTrue(UserController.getInstance().login(username, PASSWORD));
    // Clearing synchronizeSettings first makes the save with synchronizing turned on push the
    // local Theme to the server.
    properties.setProperty("synchronizeSettings", null);
    properties.setProperty("Theme", "theme_dark.css");
    saveWithSynchronizing();
    // The online settings are read through an anonymous AbstractJsonHandler subclass, with the
    // user id as a header.
    JSONObject online = new AbstractJsonHandler() { }.readJsonFromUrl(IController.MP3_TAGS_FOR_TRACKS_USER_SYNC_SETTINGS_URL,
            new HeaderParameter("userId", String.valueOf(id)));
    assertEquals("theme_dark.css", online.getString("Theme"));

    // another settings file: none of the synchronized keys, synchronizing saved as off
    properties.setProperty("Theme", null);
    properties.setProperty("synchronizeSettings", "false");
    saveWithSynchronizing();
    // After the Theme was cleared and synchronizing stored as off, saving with synchronizing on
    // pulls the Theme back from the server.
    assertEquals("theme_dark.css", properties.getProperty("Theme"));
    properties.setProperty("Theme", null);
  }

  private static DialogPane openRegisterDialog() throws Exception {
    menu("menu.register");
    return dialog(text("registerDialog.title"));
  }

  private static Stage openSettings() throws Exception {
    menu("menu.settings");
    waitFor(() -> settingsStage() != null);
    return settingsStage();
  }

  /**
   * Fires an item of the File menu as a click on it does: under Xvfb without a window manager, menus
   * take no clicks once a dialog without owner has been shown.
   */
  private static void menu(String key) {
    MenuBar bar = robot.lookup(".menu-bar").queryAs(MenuBar.class);
    // The first menu is File, and its item is found by its localized text.
    MenuItem item = bar.getMenus().get(0).getItems().stream().filter(i -> text(key).equals(i.getText())).findFirst().orElseThrow();
    // Fired with runLater, so the dialog opens asynchronously and callers wait for it.
    Platform.runLater(item::fire);
  }

  private static Stage settingsStage() {
    return (Stage) Window.getWindows().stream().filter(window -> window.isShowing() && window instanceof Stage stage
            && text("settings.title").equals(stage.getTitle())).findFirst().orElse(null);
  }

  private static void saveWithSynchronizing() throws Exception {
    Stage settings = openSettings();
    CheckBox synchronize = (CheckBox) settings.getScene().lookup("#synchronizeSettings");
    // The box is set on the FX thread instead of being clicked, so a save always runs with
    // synchronizing on.
    robot.interact(() -> synchronize.setSelected(true));
    robot.clickOn(robot.from(settings.getScene().getRoot()).lookup(text("settings.button.save")).queryButton());
    waitFor(() -> !settings.isShowing());
  }

  private static List<TextField> fields(DialogPane pane) {
    return ((GridPane) pane.getContent()).getChildren().stream()
            .filter(TextField.class::isInstance).map(TextField.class::cast).toList();
  }

  private static void fill(List<TextField> fields, String... texts) {
    // Sets all the texts in one FX action; fields past the number of texts keep their text, and
    // more texts than fields cause an IndexOutOfBoundsException.
    robot.interact(() -> {
      for (int i = 0; i < texts.length; i++) {
        fields.get(i).setText(texts[i]);
      }
    });
  }

  private static int loggedInId() {
    // Returns -1 when no user is logged in.
    return UserController.getInstance().getUserData().map(UserData::getId).orElse(-1);
  }

  /**
   * A user signed up and activated on the server, without the program.
   */
  private static int account(String username) throws Exception {
    // Registers with the fixed password, activates the account with the server's code through a
    // PUT, then logs in to get the id.
    AbstractJsonHandler.send("POST", IController.MP3_TAGS_FOR_TRACKS_USER_REGISTER_URL, new JSONObject()
            .put("name", "Test").put("username", username).put("email", username + "@mail.example").put("password", PASSWORD).toString());
    AbstractJsonHandler.send("PUT", IController.MP3_TAGS_FOR_TRACKS_USER_VALIDATION_URL + server.activationCode(username), "");
    return serverId(username);
  }

  private static int serverId(String username) throws Exception {
    // The id is read from the JSON answer to a login with the fixed password.
    return new JSONObject(AbstractJsonHandler.send("POST", IController.MP3_TAGS_FOR_TRACKS_USER_LOGIN_URL,
            new JSONObject().put("username", username).put("password", PASSWORD).toString())).getInt("id");
  }
}
