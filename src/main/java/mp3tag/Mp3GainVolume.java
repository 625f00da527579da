package mp3tag;

import java.io.IOException;

import org.apache.log4j.Logger;

/**
 * Sets the volume of an MP3 file with the mp3gain program (called on Windows only).
 */
public class Mp3GainVolume {

  /**
   * mp3gain's own target volume in dB; the wanted volume is given as the difference to it.
   */
  private static final int MP3GAIN_TARGET_VOLUME = 89;
  private final Logger logger = Logger.getLogger(Mp3GainVolume.class);

  public void analyze(String path, int volume) throws IOException, InterruptedException {
    // mp3gain's -d takes a change relative to 89 dB, so a wanted volume of 92 passes "3" and 86
    // passes "-3".
    Process process = new ProcessBuilder("mp3gain", "-r", "-c", "-k", "-d",
            String.valueOf(volume - MP3GAIN_TARGET_VOLUME), path).inheritIO().start();
    // waitFor blocks until mp3gain exits. The exit code is only logged, so a failing run does not
    // throw.
    logger.info("mp3gain ended with " + process.waitFor() + " for " + path);
  }
}
