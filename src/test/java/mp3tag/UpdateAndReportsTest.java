/*
 * Checks the reports sent to the test server and the update check. reports(key) keeps only the
 * collected JSON reports that have the key, which tells usage reports ("os") from error reports
 * ("error_text"). The update tests put LastUpdateCheck at yesterday so the automatic check is due,
 * then create VersionHandler on the FX thread and wait for its dialog. For a newer release, a
 * ReplacementServer is started and SERVER_PROPERTY is pointed at it, then restored in finally.
 */
package mp3tag;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;

import javafx.scene.control.ButtonType;
import javafx.scene.control.DialogPane;
import javafx.stage.Stage;
import javafx.stage.Window;

import mp3tag.property.PropertyFileHandler;
import mp3tag.versionhandler.Version;
import mp3tag.versionhandler.VersionHandler;

import org.apache.log4j.Logger;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;
import org.testfx.util.WaitForAsyncUtils;

import replacement.ReplacementServer;

class UpdateAndReportsTest extends ProgramTestBase {

  private static final PropertyFileHandler settings = PropertyFileHandler.getInstance();
  /**
   * An ISO date one day back; stored as LastUpdateCheck, it makes today's automatic check due.
   */
  private static final String YESTERDAY = LocalDate.now().minusDays(1).toString();

  @Test
  void startSendsTheUsageReport() throws Exception {
    // Starting the program sends one usage report, with count "1", the running version and user_id
    // -1 because nobody is logged in.
    waitFor(() -> reports("os").size() == 1);
    JSONObject report = reports("os").get(0);
    assertEquals("1", report.getString("count"));
    assertEquals(Main.VERSION_NUMBER, report.getString("version"));
    assertEquals(-1, report.getInt("user_id"));
  }

  @Test
  void menuCheckWithSameVersionSaysNoUpdate() throws Exception {
    robot.clickOn(text("menu.file")).clickOn(text("menu.checkUpdate"));
    DialogPane pane = dialog(text("version.noNewVersion"));
    assertTrue(pane.getContentText().contains(Main.VERSION_NUMBER));
    robot.clickOn(pane.lookupButton(ButtonType.OK));
  }

  @Test
  void programNewerThanLatestVersionShowsTheChangelog() throws Exception {
    settings.setProperty("LastUpdateCheck", YESTERDAY);
    // The stored latest version 3.0.0 is older than the running 3.1.1, so the changelog is shown
    // and 3.1.1 becomes the stored latest version.
    settings.setProperty("latestVersion", "3.0.0");
    robot.interact(() -> new VersionHandler("3.1.1", false));
    DialogPane pane = dialog(text("version.showChangelog"));
    assertEquals(text("version.showChangelog"), pane.getHeaderText());
    assertTrue(pane.getContentText().contains("Version 3.1.1: tags can be looked up in more sources"), pane.getContentText());
    assertEquals("3.1.1", settings.getProperty("latestVersion"));
    robot.clickOn(pane.lookupButton(ButtonType.OK));
  }

  @Test
  void newerReleaseShowsNewVersionDialogOnceADayOrWhenAsked() throws Exception {
    // Port 0 lets the replacement server take any free port, and it reports 3.2.0 as the latest
    // version.
    ReplacementServer newer = ReplacementServer.start(0, "3.2.0");
    String before = System.getProperty(AbstractJsonHandler.SERVER_PROPERTY);
    System.setProperty(AbstractJsonHandler.SERVER_PROPERTY, "http://127.0.0.1:" + newer.getPort());
    String title = text("version.newVersion") + " (v3.2.0)";
    try {
      settings.setProperty("LastUpdateCheck", YESTERDAY);
      robot.interact(() -> new VersionHandler(Main.VERSION_NUMBER, false));
      dialog(title);
      // The first check stores today's date, so any further automatic check today is skipped.
      assertEquals(LocalDate.now().toString(), settings.getProperty("LastUpdateCheck"));
      // checked today already: only the user's own check runs
      robot.interact(() -> new VersionHandler(Main.VERSION_NUMBER, false));
      robot.interact(() -> new VersionHandler(Main.VERSION_NUMBER, true));
      waitFor(() -> openDialogs(title) >= 2);
      // After at least two dialogs appear, a second's pause and an FX event flush give a third
      // dialog time to appear; exactly two must remain, one from the first check and one from the
      // user's check.
      Thread.sleep(1000);
      WaitForAsyncUtils.waitForFxEvents();
      assertEquals(2, openDialogs(title));
      for (int i = 0; i < 2; i++) {
        robot.clickOn(dialog(title).lookupButton(ButtonType.CLOSE));
      }
    } finally {
      System.setProperty(AbstractJsonHandler.SERVER_PROPERTY, before);
      newer.stop();
    }
  }

  @Test
  void versionsCompareByNumberedParts() {
    // The parts compare as numbers, not as text: 3.1.0 is below 3.1.10, and 3.1 equals 3.1.0.
    assertEquals(-1, new Version("3.1.0").compareTo(new Version("3.1.10")));
    assertEquals(-1, new Version("3.1.10").compareTo(new Version("3.2.0")));
    assertEquals(1, new Version("3.2.0").compareTo(new Version("3.1.10")));
    assertEquals(0, new Version("3.1").compareTo(new Version("3.1.0")));
  }

  @Test
  void errorWithExceptionIsReportedOnlyWhenOnAndNotDeveloper() throws Exception {
    // A text file with an .mp3 name placed in a temp folder under home fails to load, which logs
    // an error with an exception.
    Path broken = Files.createTempDirectory(home, "bad").resolve("broken.mp3");
    Files.writeString(broken, "not an mp3");
    Logger logger = Logger.getLogger(UpdateAndReportsTest.class);
    try {
      settings.setProperty("sendErrorData", "true");
      int before = reports("error_text").size();
      Controller controller = controller();
      robot.interact(() -> controller.loadFiles(List.of(broken.toFile())));
      waitFor(() -> reports("error_text").size() == before + 1);
      JSONObject report = reports("error_text").get(before);
      assertTrue(report.getString("error_text").contains("Cannot read mp3 file " + broken));
      assertEquals(-1, report.getInt("user_id"));

      // None of these three errors may be reported: the first has no exception, the second comes
      // in developer mode and the third comes with reports turned off, so the count stays at
      // before + 1.
      logger.error("no exception");
      settings.setProperty("developer", "true");
      logger.error("in developer mode", new IOException("dev"));
      settings.setProperty("developer", null);
      settings.setProperty("sendErrorData", "false");
      logger.error("reports off", new IOException("off"));
      assertEquals(before + 1, reports("error_text").size());
    } finally {
      // Both switches are cleared even on failure, so later tests neither send error reports nor
      // run as developer.
      settings.setProperty("developer", null);
      settings.setProperty("sendErrorData", null);
    }
  }

  private static List<JSONObject> reports(String key) {
    return server.reports().stream().filter(report -> report.has(key)).toList();
  }

  private static long openDialogs(String title) {
    // Counts the showing stages that carry the given title.
    return Window.getWindows().stream()
            .filter(window -> window.isShowing() && window instanceof Stage stage && title.equals(stage.getTitle())).count();
  }
}
