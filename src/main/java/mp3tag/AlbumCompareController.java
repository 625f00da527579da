package mp3tag;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Optional;

import javafx.geometry.Insets;
import javafx.scene.control.ButtonType;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Dialog;
import javafx.scene.control.DialogPane;
import javafx.scene.control.Label;
import javafx.scene.control.ListCell;
import javafx.scene.control.ScrollPane;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Priority;

import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.items.Mp3TableFile.EmptyMp3TableFile;
import mp3tag.items.Mp3TableFile.IMp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;
import mp3tag.tagManager.AbstractTagManager;
import mp3tag.utils.FXUtils;
import mp3tag.utils.StringSimilarity;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;

/**
 * Dialog that pairs the tracks of an album with the selected files. Each track is preselected with
 * the file whose title is most similar, and the user can change every pairing.
 */
public class AlbumCompareController {

  private static final double MAX_VIEWPORT_HEIGHT = 500;
  private static final double ROW_HEIGHT = 35;

  private final Logger logger = Logger.getLogger(AlbumCompareController.class);
  private final List<Mp3TagObject> tracks;
  private final List<Mp3TableFile> files;
  private final EmptyMp3TableFile emptyFile = new EmptyMp3TableFile();

  public AlbumCompareController(List<Mp3TagObject> tracks, List<Mp3TableFile> files) {
    // The lists are copied so that the indexes of tracks and of the result stay aligned if the
    // caller's lists change.
    this.tracks = new ArrayList<>(tracks);
    this.files = new ArrayList<>(files);
  }

  /**
   * Opens the dialog and waits for the user.
   *
   * @return entry i is the file for track i or an {@link EmptyMp3TableFile}; empty when cancelled
   */
  public Optional<List<IMp3TableFile>> createAlbumCompareWindow() {
    Dialog<List<IMp3TableFile>> dialog = new Dialog<>();
    DialogPane dialogPane = dialog.getDialogPane();
    StaticAlertHandler.addTheme(dialog);
    dialog.setTitle(Controller.resourceBundle.getString("albumCompare.title"));
    dialog.setHeaderText(Controller.resourceBundle.getString("albumCompare.header"));
    dialogPane.getButtonTypes().addAll(ButtonType.OK, ButtonType.CANCEL);
    FXUtils.addNormalStyleToButton(dialog, ButtonType.CANCEL);

    GridPane grid = new GridPane();
    grid.setHgap(10);
    grid.setVgap(5);
    grid.setPadding(new Insets(10));

    Label trackHeader = new Label(Controller.resourceBundle.getString("albumCompare.track"));
    trackHeader.setStyle("-fx-font-weight: bold");
    Label fileHeader = new Label(Controller.resourceBundle.getString("albumCompare.file"));
    fileHeader.setStyle("-fx-font-weight: bold");
    grid.add(trackHeader, 0, 0);
    grid.add(fileHeader, 1, 0);

    List<IMp3TableFile> pairs = pairFilesWithTracks();
    List<ComboBox<IMp3TableFile>> comboBoxes = new ArrayList<>();
    for (int i = 0; i < tracks.size(); i++) {
      ComboBox<IMp3TableFile> comboBox = new ComboBox<>();
      // The shared emptyFile is the first choice in every row, so a freed row and an unmatched
      // track show the same item.
      comboBox.getItems().add(emptyFile);
      comboBox.getItems().addAll(files);
      comboBox.setCellFactory(listView -> new FileCell());
      comboBox.setButtonCell(new FileCell());
      // Row i gets the preselection for track i, since pairFilesWithTracks returns one entry per
      // track in track order.
      comboBox.setValue(pairs.get(i));
      comboBox.setMaxWidth(Double.MAX_VALUE);
      GridPane.setHgrow(comboBox, Priority.ALWAYS);
      comboBoxes.add(comboBox);

      grid.add(new Label(createTrackText(tracks.get(i))), 0, i + 1);
      grid.add(comboBox, 1, i + 1);
    }

    // A file belongs to one track only: choosing it in one row frees the row that had it.
    for (ComboBox<IMp3TableFile> comboBox : comboBoxes) {
      // Setting another row to emptyFile fires that row's listener too, which ignores the empty
      // choice and so does not recurse. Rows are matched by identity, not equals.
      comboBox.valueProperty().addListener((observable, oldValue, newValue) -> {
        if (newValue != null && !(newValue instanceof EmptyMp3TableFile)) {
          for (ComboBox<IMp3TableFile> other : comboBoxes) {
            if (other != comboBox && other.getValue() == newValue) {
              other.setValue(emptyFile);
            }
          }
        }
      });
    }

    ScrollPane scrollPane = new ScrollPane(grid);
    scrollPane.setFitToWidth(true);
    // The header row counts as a row. 10 tracks give 11 * 35 = 385; 14 tracks give 525, which is
    // capped at 500 and then scrolls.
    scrollPane.setPrefViewportHeight(Math.min(MAX_VIEWPORT_HEIGHT, (tracks.size() + 1) * ROW_HEIGHT));
    scrollPane.setPrefViewportWidth(650);
    dialogPane.setContent(scrollPane);

    dialog.setResultConverter(buttonType -> {
      if (buttonType == ButtonType.OK) {
        List<IMp3TableFile> result = new ArrayList<>();
        for (ComboBox<IMp3TableFile> comboBox : comboBoxes) {
          // A null value is reported as emptyFile, so the result always has one entry per track.
          result.add(comboBox.getValue() == null ? emptyFile : comboBox.getValue());
        }
        return result;
      }
      // A null result makes showAndWait return an empty Optional.
      return null;
    });

    Optional<List<IMp3TableFile>> result = dialog.showAndWait();
    logger.info(result.isPresent() ? "Album compare confirmed" : "Album compare cancelled");
    return result;
  }

  /**
   * Pairs each track with the file of the most similar title (when the title is empty, the file
   * name, or its part after the last " - " as in "Artist - Title"). The most similar pairs are
   * taken first, each file at most once, and only above
   * {@link AbstractTagManager#DEFAULT_SIMILARITY_LEVEL}.
   *
   * @return entry i is the file for track i or an {@link EmptyMp3TableFile}
   */
  List<IMp3TableFile> pairFilesWithTracks() {
    List<Candidate> candidates = new ArrayList<>();
    for (int trackIndex = 0; trackIndex < tracks.size(); trackIndex++) {
      String song = normalize(tracks.get(trackIndex).getSong());
      // A track without a song gets no candidate and ends up paired with emptyFile.
      if (song.isEmpty()) {
        continue;
      }
      for (int fileIndex = 0; fileIndex < files.size(); fileIndex++) {
        String fileText = normalize(getTitleOrFilename(files.get(fileIndex)));
        if (fileText.isEmpty()) {
          continue;
        }
        double similarity = StringSimilarity.similarity(song, fileText);
        // The bound is exclusive: a similarity equal to the level is not paired.
        if (similarity > AbstractTagManager.DEFAULT_SIMILARITY_LEVEL) {
          candidates.add(new Candidate(trackIndex, fileIndex, similarity));
        }
      }
    }
    // Stable sort: equal similarities keep track order, then file order.
    candidates.sort(Comparator.comparingDouble(Candidate::similarity).reversed());

    IMp3TableFile[] pairs = new IMp3TableFile[tracks.size()];
    boolean[] fileTaken = new boolean[files.size()];
    for (Candidate candidate : candidates) {
      // Greedy pass, best first. If track A matches file X at 0.9 and track B matches X at 0.8 and
      // Y at 0.7, A takes X and B gets Y.
      if (pairs[candidate.trackIndex()] == null && !fileTaken[candidate.fileIndex()]) {
        pairs[candidate.trackIndex()] = files.get(candidate.fileIndex());
        fileTaken[candidate.fileIndex()] = true;
      }
    }

    List<IMp3TableFile> result = new ArrayList<>();
    for (IMp3TableFile pair : pairs) {
      result.add(pair == null ? emptyFile : pair);
    }
    return result;
  }

  /**
   * With the file name "A - B - C", the text compared is "C".
   */
  private static String getTitleOrFilename(IMp3TableFile file) {
    return StringUtils.isNotBlank(file.getTitle()) ? file.getTitle()
            : file.getFilename().contains(" - ") ? StringUtils.substringAfterLast(file.getFilename(), " - ") : file.getFilename();
  }

  private static String normalize(String text) {
    // Locale.ROOT keeps case folding the same whatever the default locale is.
    return text == null ? "" : text.trim().toLowerCase(Locale.ROOT);
  }

  /**
   * @return the track text, e.g. "3. Title"
   */
  private static String createTrackText(Mp3TagObject track) {
    String song = StringUtils.defaultString(track.getSong());
    // A number of " 3" with the song "Title" gives "3. Title". A blank number gives only the song,
    // and a null song becomes "".
    return StringUtils.isNotBlank(track.getTrackNumber()) ? track.getTrackNumber().trim() + ". " + song : song;
  }

  /**
   * A possible pairing of a track and a file.
   */
  private record Candidate(int trackIndex, int fileIndex, double similarity) {
  }

  /**
   * Shows a file by its name and title, and the empty choice by its text.
   */
  private static class FileCell extends ListCell<IMp3TableFile> {
    @Override
    protected void updateItem(IMp3TableFile item, boolean empty) {
      super.updateItem(item, empty);
      // Cells are reused, so an empty cell must clear the text left by a previous item.
      if (empty || item == null) {
        setText(null);
      } else if (item instanceof EmptyMp3TableFile) {
        setText(item.toString());
      } else if (StringUtils.isNotBlank(item.getTitle())) {
        setText(item.getFilename() + " (" + item.getTitle().trim() + ")");
      } else {
        setText(item.getFilename());
      }
    }
  }
}
