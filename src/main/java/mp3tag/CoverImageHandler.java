package mp3tag;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ResourceBundle;

import javafx.animation.ScaleTransition;
import javafx.application.Platform;
import javafx.scene.control.Alert;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.Clipboard;
import javafx.scene.input.DragEvent;
import javafx.scene.input.Dragboard;
import javafx.scene.input.MouseButton;
import javafx.scene.input.TransferMode;
import javafx.scene.layout.GridPane;
import javafx.util.Duration;

import mp3tag.dialogHandler.StaticAlertHandler;

/**
 * Singleton that owns the cover ImageView and its grid pane. init must run first, because every
 * other method reads fields that stay null until then.
 */
public class CoverImageHandler {

  private static CoverImageHandler instance = null;
  private boolean albumCoverChanged;
  private ImageView albumCoverImage;
  private GridPane imageGridPane;
  private ResourceBundle bundle;

  private CoverImageHandler() {
  }

  public static CoverImageHandler getInstance() {
    if (instance == null) {
      instance = new CoverImageHandler();
    }
    return instance;
  }

  /**
   * Method to set the current mp3 image to the cover art view.
   *
   * @param coverImage the img as mp3 image file
   * @return if an default image is set to view
   */
  public boolean setCoverImage(Image coverImage) {
    // A null cover falls back to the bundled placeholder, and true is returned so the caller can
    // tell that a placeholder is shown.
    if (coverImage == null) {
      return setCoverImage(new Image(Thread.currentThread().getContextClassLoader()
              .getResourceAsStream("images/mp3tagsfortracks_small_mosaik.png")), true);
    } else {
      return setCoverImage(coverImage, false);
    }
  }

  private boolean setCoverImage(final Image coverImage, boolean isPlaceholderImage) {
    addImageToView(coverImage, isPlaceholderImage);
    // start animation
    ScaleTransition st = new ScaleTransition(Duration.seconds(0.3), albumCoverImage);
    st.setToX(1);
    st.setToY(1);
    st.setFromX(0.1);
    st.setFromY(0.1);
    st.setAutoReverse(true);
    st.play();
    return isPlaceholderImage;
  }

  /**
   * Method to set the image into the grid pane; the hint shows over the placeholder only, not
   * over a cover
   */
  private void addImageToView(Image image, boolean isPlaceholderImage) {
    albumCoverImage.setImage(image);
    imageGridPane.getChildren().forEach(hint -> hint.setVisible(isPlaceholderImage));
  }

  /**
   * Method to remove the image from the grid pane
   */
  private void removeImageFromView() {
    // Remove image from imageView
    albumCoverImage.setImage(null);
    // Clearing the view also counts as a change, so isAlbumCoverChanged reports the removal.
    albumCoverChanged = true;
  }

  /**
   * Method to handle an dropped image file
   */
  private void handleAlbumImageFileDropped(DragEvent e) throws IOException {

    Dragboard db = e.getDragboard();
    boolean success = false;

    if (db.hasFiles()) {
      success = true;

      // Only the first dropped file is used; any others are ignored.
      File file = db.getFiles().get(0);
      // The file is opened here, before runLater. A missing file throws FileNotFoundException to
      // the drop handler, which shows a warning, and setDropCompleted is then never called.
      final Image img;
      try (FileInputStream imageStream = new FileInputStream(file.getAbsolutePath())) {
        img = new Image(imageStream);
      }

      Platform.runLater(() -> {
        // Remove default picture
        if (!imageGridPane.getChildren().isEmpty()) {
          imageGridPane.getChildren().remove(0);
        }

        addImageToView(img, false);
        albumCoverChanged = true;
      });
    }

    e.setDropCompleted(success);
    e.consume();
  }

  /**
   * Method to paste an image from the clipboard
   */
  private void addAlbumImageFromClipboard() {
    Clipboard clipboard = Clipboard.getSystemClipboard();

    if (clipboard.getImage() != null) {
      addImageToView(clipboard.getImage(), false);
      albumCoverChanged = true;
    } else {
      // The message lists the clipboard's content types, to show what was there instead of an
      // image.
      StaticAlertHandler.createAlert(Alert.AlertType.ERROR, this.bundle.getString("error.noImage.title"),
              this.bundle.getString("error.noImage.text") + " " + clipboard.getContentTypes());
    }
  }

  /**
   * Method for drag an image from the file system
   */
  private void handleAlbumImageDragOver(DragEvent e) {
    Dragboard db = e.getDragboard();
    // Only the first file's name is checked, ignoring case, for .png, .jpeg or .jpg. Nothing is
    // read from the file here.
    boolean isAccepted = db.hasFiles() && (db.getFiles().get(0).getName().toLowerCase().endsWith(".png")
            || db.getFiles().get(0).getName().toLowerCase().endsWith(".jpeg")
            || db.getFiles().get(0).getName().toLowerCase().endsWith(".jpg"));

    if (db.hasFiles() && isAccepted) {
      imageGridPane.setStyle("-fx-border-color: red;"
              + "-fx-border-width: 5;"
              + "-fx-background-color: #C6C6C6;"
              + "-fx-border-style: solid;");
      e.acceptTransferModes(TransferMode.COPY);
    } else {
      // Consuming without accepting a transfer mode leaves the drop refused.
      e.consume();
    }
  }

  private void setImageGridPane(GridPane imageGridPane) {
    this.imageGridPane = imageGridPane;
    this.imageGridPane.setOnDragOver(this::handleAlbumImageDragOver);
    this.imageGridPane.setOnDragDropped(event -> {
      try {
        handleAlbumImageFileDropped(event);
      } catch (IOException e) {
        StaticAlertHandler.createAlert(Alert.AlertType.WARNING, this.bundle.getString("error.dropAlbumImage.title"),
                this.bundle.getString("error.dropAlbumImage.content"));
      }
    });
    // This replaces the whole inline style, which also drops the highlight background set on drag
    // over.
    this.imageGridPane.setOnDragExited(event -> imageGridPane.setStyle("-fx-border-color: #C6C6C6;"));

    addContextMenuToGridPane();
  }

  /**
   * Method to add an context menu to the GridPane where the album image is included
   */
  private void addContextMenuToGridPane() {
    ContextMenu contextMenu = new ContextMenu();
    MenuItem removeImage = new MenuItem(this.bundle.getString("albumImage.contextMenu.deleteImage"));
    removeImage.setOnAction(event -> removeImageFromView());
    MenuItem pasteImage = new MenuItem(this.bundle.getString("albumImage.contextMenu.addImageFromClipboard"));
    pasteImage.setOnAction(event -> addAlbumImageFromClipboard());
    contextMenu.getItems().add(removeImage);
    contextMenu.getItems().add(pasteImage);

    // open context menu
    imageGridPane.setOnContextMenuRequested(event -> contextMenu.show(imageGridPane, event.getScreenX(),
            event.getScreenY()));

    // close on regular mouse click, not on the right click that opened it
    imageGridPane.setOnMouseClicked(event -> {
      if (event.getButton() == MouseButton.PRIMARY) {
        contextMenu.hide();
      }
    });
  }

  public boolean isAlbumCoverChanged() {
    return albumCoverChanged;
  }

  public void setAlbumCoverChanged(boolean albumCoverChanged) {
    this.albumCoverChanged = albumCoverChanged;
  }

  public ImageView getAlbumCoverImage() {
    return albumCoverImage;
  }

  public void init(final GridPane imageGridPane, final ImageView albumCoverImage) {
    this.bundle = Controller.resourceBundle;
    // The bundle must be set before this call, because the context menu labels are read from it.
    this.setImageGridPane(imageGridPane);
    this.albumCoverImage = albumCoverImage;
  }
}
