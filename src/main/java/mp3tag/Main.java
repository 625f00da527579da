package mp3tag;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Locale;
import java.util.PropertyResourceBundle;
import java.util.ResourceBundle;

import javafx.application.Application;
import javafx.fxml.FXMLLoader;
import javafx.scene.Parent;
import javafx.scene.Scene;
import javafx.scene.image.Image;
import javafx.stage.Stage;

import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.log4j.Logger;

/**
 * Java application, which can edit MP3 Tags
 * <p>
 * Main entry point for the mp3TagsForTracks application.
 */
public class Main extends Application {

  /**
   * The instance is set by the constructor that JavaFX calls at launch, so getInstance returns
   * null before launch.
   */
  private static Main instance;
  private static final Logger logger = Logger.getLogger(Main.class);

  /**
   * Controller for main view of program
   */
  private Controller ctrl;

  /**
   * Current version of application
   */
  public static final String VERSION_NUMBER = "3.1.0";

  /**
   * Current stage representing the primary stage of JavaFX (aka. the window)
   */
  private static Stage stage;

  /**
   * Resourcebundle with translations of software
   */
  private ResourceBundle bundle;

  /**
   * Default constructor of program
   */
  public Main() {
    instance = this;
  }

  /**
   * Getter for the instance of main application
   *
   * @return the instance of main application
   */
  public static Main getInstance() {
    return instance;
  }

  private ResourceBundle getBundle() {
    return bundle;
  }

  @Override
  public void start(Stage primaryStage) throws Exception {
    logger.info("Start Main Application with version " + getVersionNumber());
    // save start number
    IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
    // Counts application starts. It defaults to 0, so the first start stores 1.
    int startCounter = Integer.parseInt(propertyHandler.getProperty("startCounter", "0"));
    startCounter++;
    propertyHandler.setProperty("startCounter", String.valueOf(startCounter));

    stage = primaryStage;

    // Load bundle
    ClassLoader classLoader = Thread.currentThread().getContextClassLoader();
    // The Language property picks the file, so "de" loads bundles/i18n_de.properties. If the file
    // is absent, getResource returns null and openStream throws.
    try (InputStream inputStream = classLoader.getResource("bundles/i18n_"
            + propertyHandler.getProperty("Language", "en") + ".properties").openStream()) {
      bundle = new PropertyResourceBundle(inputStream);
    }

    // create main view
    FXMLLoader fxmlLoader = new FXMLLoader(this.getClass().getClassLoader().getResource("fxml/main.fxml"), bundle);
    Parent root = fxmlLoader.load();
    ctrl = fxmlLoader.getController();

    // create title containing current version
    primaryStage.setTitle(propertyHandler.isDeveloper()
            ? "DEV Mode - " + getBundle().getString("programTitle") + " - v" + getVersionNumber()
            : getBundle().getString("programTitle") + " - v" + getVersionNumber());
    primaryStage.getIcons().add(new Image(this.getClass().getClassLoader()
            .getResourceAsStream("images/mp3tagsfortracks_square.png")));
    // Initial window size is 1220 by 650.
    Scene scene = new Scene(root, 1220, 650);
    primaryStage.setScene(scene);

    // get theme
    switchTheme(PropertyFileHandler.getInstance().getProperty("Theme", "theme.css"));

    logger.info("Show primary stage");
    primaryStage.show();
    // let the controller handle the close request
    primaryStage.setOnCloseRequest(event -> {
      try {
        ctrl.handleQuitAction();
        event.consume();
      } catch (Exception e) {
        logger.error("Cannot close stage", e);
      }
    });
  }

  /**
   * Loads the view and sets up the resource bundle for localization
   */
  void loadView(Locale loc) throws IOException {
    logger.info("Reload view");
    Scene scene = stage.getScene();
    // The bundle name uses the locale's country in lower case, so a locale with country DE loads
    // bundles.i18n_de.
    FXMLLoader fxmlLoader = new FXMLLoader(getClass().getResource("/fxml/main.fxml"),
            ResourceBundle.getBundle("bundles.i18n_" + loc.getCountry().toLowerCase(), loc));
    scene.setRoot(fxmlLoader.load());
    // the close request goes to the controller of the window now shown
    ctrl = fxmlLoader.getController();
  }

  /**
   * Getter for the current version of programm
   *
   * @return the current version
   */
  String getVersionNumber() {
    return VERSION_NUMBER;
  }

  /**
   * Getter for the current stage
   *
   * @return the primary stage of jfx
   */
  public static Stage getStage() {
    return stage;
  }

  public void switchTheme(String themeName) {
    // The stored theme is read before the new name is saved, so the old stylesheet can be removed
    // first. All themes live under fxml/.
    String currentTheme = PropertyFileHandler.getInstance().getProperty("Theme", "theme.css");

    // remove current theme
    if (currentTheme != null) {
      stage.getScene().getStylesheets().remove("fxml/" + currentTheme);
    }

    // add new theme if not contained
    if (!stage.getScene().getStylesheets().contains("fxml/" + themeName)) {
      stage.getScene().getStylesheets().add("fxml/" + themeName);
    }

    PropertyFileHandler.getInstance().setProperty("Theme", themeName);
  }

  /**
   * Starter function for JavaFX application
   *
   * @param args command line parameters
   */
  public static void main(String[] args) {
    // remove stdout output appender in production stage
    if (!PropertyFileHandler.getInstance().isDeveloper()) {
      // Outside developer mode, the appender named stdout is removed so logs do not go to the
      // console.
      Logger.getRootLogger().removeAppender("stdout");
    } else {
      logger.info("Developer mode: Use stdout for logging infos");
    }

    logger.info("Start programm " + Arrays.toString(args));
    try {
      // sun.arch.data.model gives the JVM bitness, such as 64. Any exception here is ignored, so
      // logging cannot stop the launch.
      logger.info("Architecture " + System.getProperty("os.arch")
              + "| JDK-Version: " + System.getProperty("sun.arch.data.model") + "bit");
    } catch (Exception e) {
    }
    launch(args);
  }
}
