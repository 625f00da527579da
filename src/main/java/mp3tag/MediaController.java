/*
 * Drives an audio player UI by wiring the given play, pause, stop, seek buttons, position slider
 * and time label to a single JavaFX MediaPlayer. setCurrentFile records the chosen file and
 * enables play. playMusic either resumes a paused player or builds a new one from the file
 * obtained through TemporaryFileHandler, and stopPlaying disposes the player and resets the
 * controls. The player's time changes and its ready callback feed updateValues, which writes the
 * elapsed/total text and the slider's 0–100 position on the JavaFX application thread.
 */
package mp3tag;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;

import javafx.application.Platform;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.Slider;
import javafx.scene.input.MouseButton;
import javafx.scene.input.MouseEvent;
import javafx.scene.media.Media;
import javafx.scene.media.MediaPlayer;
import javafx.util.Duration;

import mp3tag.items.TemporaryFileHandler;

public class MediaController {


    private static final int MINUTE_IN_SECONDS = 60;
    private static final int HOUR_IN_SECONDS = 3600;
    private static final String TIME_FORMATING_WITH_HOURS = "%d:%02d:%02d";
    private static final String TIME_FORMATING_MINUTES = "%02d:%02d";
    private final Button playButton;
    private final Button pauseButton;
    private final Button stopButton;
    private final Button forwardButton;
    private final Button backwardButton;
    private final Slider positionSlider;
    private final Label playTime;
    /**
     * Null before the first playMusic and again after stopPlaying; the pause handler, stopPlaying
     * and updateValues check for this.
     */
    private MediaPlayer mediaPlayer;
    private File temporaryFile;
    private File originalFile;
    /**
     * Total track length, stored by the player's ready callback; updateValues does nothing until
     * it is set.
     */
    private Duration duration;

    public MediaController(Button playButton, Button pauseButton, Button stopButton,
                           Button forwardButton, Button backwardButton, Slider positionSlider, Label playTime) {
        this.playButton = playButton;
        this.pauseButton = pauseButton;
        this.stopButton = stopButton;
        this.forwardButton = forwardButton;
        this.backwardButton = backwardButton;
        this.positionSlider = positionSlider;
        this.playTime = playTime;
        initMediaControls();
    }


    /**
     * A null file only disables play and leaves the previously chosen file in place.
     */
    public void setCurrentFile(File file) {
        if (file == null) {
            playButton.setDisable(true);
            return;
        }
        this.originalFile = file;
        playButton.setDisable(false);
    }

    /**
     * Returns the file actually being played, not the one given to setCurrentFile, and null until
     * playMusic has obtained one.
     */
    public String getCurrentFilePath() {
        if (this.temporaryFile != null) {
            return this.temporaryFile.getPath();
        }
        return null;
    }

    /**
     * Does nothing when no player exists; otherwise disposes it and returns every control to its
     * idle state, so the next playMusic builds a fresh player.
     */
    public void stopPlaying() {
        if (mediaPlayer != null) {
            mediaPlayer.stop();
            mediaPlayer.dispose();
            mediaPlayer = null;
            playButton.setVisible(true);
            pauseButton.setVisible(false);
            backwardButton.setDisable(true);
            forwardButton.setDisable(true);
            stopButton.setDisable(true);
            positionSlider.setDisable(true);
            positionSlider.setValue(0);
            playTime.setText("");
        }
    }


    private void initMediaPlayer(File currentFile) {
        // Media takes a URI string; the ASCII form percent-encodes any non-ASCII characters in the
        // path.
        Media media = new Media(currentFile.toURI().toASCIIString());
        this.mediaPlayer = new MediaPlayer(media);
    }

    private void initMediaControls() {
        playButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            playMusic();
        });
        stopButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            stopPlaying();
        });
        pauseButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            // Only a playing player is paused; showing the play button again makes the next click
            // take the resume branch of playMusic.
            if (mediaPlayer != null && mediaPlayer.getStatus() == MediaPlayer.Status.PLAYING) {
                mediaPlayer.pause();
                pauseButton.setVisible(false);
                playButton.setVisible(true);
            }
        });
        // These seek handlers and the slider's assume a player exists; the buttons are enabled only
        // while one does, from playMusic until stopPlaying, and the slider from its first update.
        backwardButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            mediaPlayer.seek(mediaPlayer.getCurrentTime().subtract(Duration.seconds(10)));
        });
        forwardButton.addEventHandler(MouseEvent.MOUSE_CLICKED, event -> {
            mediaPlayer.seek(mediaPlayer.getCurrentTime().add(Duration.seconds(10)));
        });
        // Acts only while the user drags the thumb, turning the 0–100 value into a time, e.g. 40
        // on a 250 s track seeks to 100 s.
        positionSlider.valueProperty().addListener(observable -> {
            if (positionSlider.isValueChanging()) {
                if (duration != null) {
                    mediaPlayer.seek(duration.multiply(positionSlider.getValue() / 100));
                }
                updateValues();
            }
        });

        positionSlider.setOnMouseClicked(event -> {
            if (event.getButton() == MouseButton.PRIMARY) {
                double mouseX = event.getX();
                // A fraction of the width, not a percentage: a click at x = 150 on a 300 px wide
                // slider gives 0.5 and seeks to the middle of the track.
                double percent = mouseX / positionSlider.getWidth();
                mediaPlayer.seek(duration.multiply(percent));
                updateValues();
            }
        });
    }

    /**
     * Resumes a paused player in place; in every other state it starts the current file from the
     * beginning with a new player.
     */
    public void playMusic() {
        if (mediaPlayer != null && mediaPlayer.getStatus() == MediaPlayer.Status.PAUSED) {
            mediaPlayer.play();
            pauseButton.setVisible(true);
            playButton.setVisible(false);
            return;
        }

        TemporaryFileHandler temporaryFileHandler;
        // IO failures while preparing the file are rethrown as UncheckedIOException, so they leave
        // this method as runtime exceptions.
        try {
            temporaryFileHandler = new TemporaryFileHandler(originalFile);
        } catch (IOException e) {
            throw new UncheckedIOException("Temporary FileHandler Exception", e);
        }

        temporaryFile = temporaryFileHandler.getTemporaryFile();
        // If no file is produced, nothing starts and the controls keep their current state.
        if (temporaryFile != null) {
            initMediaPlayer(temporaryFile);
            mediaPlayer.stop();
            mediaPlayer.play();
            // Every time change refreshes the label and slider; these calls do nothing until the
            // ready callback below has stored the duration.
            mediaPlayer.currentTimeProperty().addListener((observable, oldValue, newValue) -> {
                updateValues();
            });

            mediaPlayer.setOnReady(() -> {
                duration = mediaPlayer.getMedia().getDuration();
                updateValues();
            });
            playButton.setVisible(false);
            pauseButton.setVisible(true);
            // The slider is not enabled here; updateValues enables it once the duration is known.
            backwardButton.setDisable(false);
            forwardButton.setDisable(false);
            stopButton.setDisable(false);
        }
    }

    /**
     * Needs a player and a duration; the label and slider work is posted to the JavaFX application
     * thread and runs after this method returns.
     */
    private void updateValues() {
        if (mediaPlayer != null &&
                playTime != null &&
                positionSlider != null &&
                duration != null) {
            Platform.runLater(() -> {
                // stopPlaying may have dropped the player since this was posted
                if (mediaPlayer == null) {
                    return;
                }
                Duration currentTime = mediaPlayer.getCurrentTime();
                playTime.setText(formatTime(currentTime, duration));
                // The slider stays disabled while the duration is unknown; its value is not set
                // while the user is dragging, so the thumb follows the hand.
                positionSlider.setDisable(duration.isUnknown());
                if (!positionSlider.isDisabled() &&
                        duration.greaterThan(Duration.ZERO) &&
                        !positionSlider.isValueChanging()) {
                    // Dividing by the total milliseconds and reading back millis gives the played
                    // fraction: 30 s of 120 s gives 0.25, so the slider goes to 25.
                    positionSlider.setValue(currentTime.divide(duration.toMillis()).toMillis() * 100.0);
                }
            });
        }
    }

    /**
     * Builds "elapsed/total", using h:mm:ss for both halves when the total reaches an hour, e.g.
     * 65 s of 3725 s gives 0:01:05/1:02:05; without a total greater than zero only the elapsed
     * time is shown.
     */
    private static String formatTime(Duration elapsed, Duration duration) {
        int intElapsed = (int) Math.floor(elapsed.toSeconds());
        int elapsedHours = intElapsed / HOUR_IN_SECONDS;
        if (elapsedHours > 0) {
            intElapsed -= elapsedHours * HOUR_IN_SECONDS;
        }
        int elapsedMinutes = intElapsed / MINUTE_IN_SECONDS;
        // intElapsed already has the hours removed, so only the minutes are taken off here.
        int elapsedSeconds = intElapsed - elapsedMinutes * MINUTE_IN_SECONDS;

        if (duration.greaterThan(Duration.ZERO)) {
            int intDuration = (int) Math.floor(duration.toSeconds());
            int durationHours = intDuration / HOUR_IN_SECONDS;
            if (durationHours > 0) {
                intDuration -= durationHours * HOUR_IN_SECONDS;
            }
            int durationMinutes = intDuration / MINUTE_IN_SECONDS;
            int durationSeconds = intDuration - durationMinutes * MINUTE_IN_SECONDS;
            if (durationHours > 0) {
                return String.format("%d:%02d:%02d/%d:%02d:%02d",
                        elapsedHours, elapsedMinutes, elapsedSeconds,
                        durationHours, durationMinutes, durationSeconds);
            } else {
                return String.format("%02d:%02d/%02d:%02d",
                        elapsedMinutes, elapsedSeconds, durationMinutes,
                        durationSeconds);
            }
        } else {
            if (elapsedHours > 0) {
                return String.format(TIME_FORMATING_WITH_HOURS, elapsedHours,
                        elapsedMinutes, elapsedSeconds);
            } else {
                return String.format(TIME_FORMATING_MINUTES, elapsedMinutes,
                        elapsedSeconds);
            }
        }
    }

    /**
     * Disables only the play button, leaving the other controls and any running player as they
     * are.
     */
    public void setDisable() {
        playButton.setDisable(true);
    }
}
