package mp3tag;

import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.net.URL;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParsePosition;
import java.util.Locale;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.stage.Stage;
import javafx.util.Duration;

import mp3tag.manipulateAudio.ManipulateAudio;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

/**
 * Class to manipulate the length of MP3 files
 */
public class MP3ManipulateController implements Initializable {

  private final Stage stage;
  @FXML
  private Button okButton;
  @FXML
  private Button cancelButton;
  @FXML
  private Button playButtonBegin;
  @FXML
  private Button playButtonEnd;
  @FXML
  private TextField removeFromBegin;
  @FXML
  private TextField removeFromEnd;
  @FXML
  private Label kilobytes;
  @FXML
  private Label time;
  @FXML
  private Label secondWarning;

  private final ManipulateAudio manipulateAudio;
  private MediaPlayer mediaPlayer;
  private Mp3File mp3File;
  private float start;
  private float end;
  private boolean playBegin = false;
  private boolean playEnd = false;

  public MP3ManipulateController(final ManipulateAudio manipulateAudio, final Stage stage) {
    this.manipulateAudio = manipulateAudio;
    this.stage = stage;
  }

  @Override
  public void initialize(URL location, ResourceBundle resources) {
    // These fields must hold integer text, or parseInt throws. After a trim is applied, start and
    // end hold byte offsets: seconds times bytesPerSeconds, so 2.5 s at 16000 B/s gives 40000.
    start = Integer.parseInt(removeFromBegin.getText());
    end = Integer.parseInt(removeFromEnd.getText());
    mp3File = manipulateAudio.getMp3File();
    long bytesPerSeconds = manipulateAudio.calculateBytesPerSeconds();
    time.setText(manipulateAudio.getLengthFormatted());
    IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();

    initMediaPlayer(manipulateAudio.getTemporaryFileHandler().getTemporaryFile());

    // This stops only the player current at close time.
    stage.setOnCloseRequest(event -> mediaPlayer.stop());

    Locale locale = new Locale(propertyHandler.getProperty("Language"));

    // Accept All numeric values with comma or dot
    DecimalFormat format = new DecimalFormat("#.0", DecimalFormatSymbols.getInstance(locale));

    // Only removeFromBegin gets this filter. An empty field is allowed so the user can clear it
    // while typing.
    removeFromBegin.setTextFormatter(new TextFormatter<>(c -> {
      if (c.getControlNewText().isEmpty()) {
        return c;
      }

      ParsePosition parsePosition = new ParsePosition(0);

      Number parsed = format.parse(c.getControlNewText(), parsePosition);
      // The parse stops at the first character it cannot use. An index short of the text length
      // means trailing input such as "1.5x", and the edit is rejected.
      if (parsed == null || parsePosition.getIndex() < c.getControlNewText().length()) {
        return null;
      } else {
        return c;
      }
    }));

    // Add textField Listeners
    removeFromBegin.focusedProperty().addListener((observable, oldPropertyValue, newPropertyValue) ->
            assignSecondsToAudio(AudioTrimPosition.START, bytesPerSeconds, newPropertyValue));
    removeFromEnd.focusedProperty().addListener((observable, oldPropertyValue, newPropertyValue) ->
            assignSecondsToAudio(AudioTrimPosition.END, bytesPerSeconds, newPropertyValue));
  }

  /**
   * Method to assign the time information to the audion manipulation logic
   */
  private void assignSecondsToAudio(AudioTrimPosition audioTrimPosition, long bytesPerSeconds, Boolean newPropertyValue) {
    // This runs only when a field loses focus, and only while both trims together fit inside the
    // track.
    if (!newPropertyValue && validateStartEnd(removeFromBegin.getText(), removeFromEnd.getText())) {
      if (audioTrimPosition == AudioTrimPosition.START)
        start = bytesPerSeconds * stringToFloat(removeFromBegin.getText());
      if (audioTrimPosition == AudioTrimPosition.END)
        end = bytesPerSeconds * stringToFloat(removeFromEnd.getText());
      // Both trims are applied together each time, and the player is rebuilt on the new temporary
      // file.
      manipulateAudio.makeManipulation(start, end);
      kilobytes.setText(manipulateAudio.getKilobytes() + " KB");
      time.setText(manipulateAudio.getLengthFormatted());

      initMediaPlayer(manipulateAudio.getTemporaryFileHandler().getTemporaryFile());
    }
  }

  /**
   * Method to validate if given value start + end not exceed the duration of mp3 file
   *
   * @param start the remove from begin time
   * @param end   the remove from end time
   * @return if valid or not
   */
  private boolean validateStartEnd(String start, String end) {
    // Both values are in seconds. Trims of 100 and 50 on a 120-second track fail and show the
    // warning.
    if (stringToFloat(start) + stringToFloat(end) > mp3File.getLengthInSeconds()) {
      secondWarning.setVisible(true);
      return false;
    } else {
      secondWarning.setVisible(false);
      return true;
    }
  }

  /**
   * Method to parse string to float. commas are replaces with dots
   *
   * @param s the time as string
   * @return the float value
   */
  private float stringToFloat(String s) {
    // Accepts a comma as decimal separator. An empty or non-numeric text counts as 0 seconds.
    String valueStr = s.replace(',', '.');
    try {
      return Float.parseFloat(valueStr);
    } catch (NumberFormatException e) {
      return 0f;
    }
  }

  /**
   * Method to handle the ok action
   */
  public void customizeOkAction() {
    // Save the mp3 file and close window
    mediaPlayer.stop();
    manipulateAudio.makeManipulation(start, end);
    manipulateAudio.saveFile();

    // Close the window
    Stage stage = (Stage) okButton.getScene().getWindow();
    stage.close();
  }

  /**
   * Method to handle the cancel action
   */
  public void customizeCancelAction() {
    mediaPlayer.stop();
    Stage stage = (Stage) cancelButton.getScene().getWindow();
    stage.close();
  }

  /**
   * Method to play the mediaPlayer from begin. After a run with duration of 10 seconds the
   * player is stopped
   *
   * @param actionEvent the eventObject of the button click
   */
  public void playFromBegin(ActionEvent actionEvent) {
    if (!playBegin) {
      playBegin = true;
      playButtonBegin.setText("\u25A0");
      // Previews the first 10 seconds.
      mediaPlayer.setStartTime(Duration.millis(0));
      mediaPlayer.setStopTime(Duration.millis(10000));
      mediaPlayer.play();
    } else {
      playButtonBegin.setText("\u25B6");
      playBegin = false;
      mediaPlayer.stop();
    }
  }

  /**
   * Method to play the mediaPlayer from end. After a run with duration of 10 seconds the
   * player is stopped
   *
   * @param actionEvent the eventObject of the button click
   */
  public void playFromEnd(ActionEvent actionEvent) {
    if (!playEnd) {
      playEnd = true;
      playButtonEnd.setText("\u25A0");
      // Previews the last 10 seconds: from the length minus 10000 ms to the end.
      mediaPlayer.setStartTime(Duration.millis(mp3File.getLengthInMilliseconds() - 10000));
      mediaPlayer.setStopTime(Duration.millis(mp3File.getLengthInMilliseconds()));
      mediaPlayer.play();
    } else {
      playButtonEnd.setText("\u25B6");
      playEnd = false;
      mediaPlayer.stop();
    }
  }

  /**
   * Action for setting the times automatically; currently it only prints a message.
   *
   * @param actionEvent the eventObject of the button click
   */
  public void setSecondsAutomatically(ActionEvent actionEvent) {
    System.out.println("setSecondsAutomatically");
  }

  private void initMediaPlayer(File currentFile) {
    if (mediaPlayer != null) {
      mediaPlayer.dispose();
    }
    Media media = new Media(currentFile.toURI().toASCIIString());
    mediaPlayer = new MediaPlayer(media);
    // Both previews end here: the begin preview at its stop time, the end preview at the end. The
    // player stays at that time until stopped, so the next play starts again.
    mediaPlayer.setOnEndOfMedia(() -> {
      mediaPlayer.stop();
      playButtonBegin.setText("\u25B6");
      playBegin = false;
      playButtonEnd.setText("\u25B6");
      playEnd = false;
    });
  }

  /**
   * Selects which of start or end a focus change updates.
   */
  private enum AudioTrimPosition {START, END}
}
