package mp3tag;

import mp3tag.controls.MaskerPane;

/**
 * Handler class to manage state and view of application during loading state
 */
public class LoadingHandler {
  /**
   * The masker overlay shows the loading text. It is hidden rather than removed, so it can be
   * shown again.
   */
  private final MaskerPane masker;

  public LoadingHandler(final MaskerPane masker) {
    this.masker = masker;
  }

  /**
   * Method to show loadingIndicator
   *
   * @param loadingText the text which should be show
   */
  public void showLoadingIndicator(final String loadingText) {
    masker.setText(loadingText);
    masker.setVisible(true);
  }

  /**
   * Method to hide the loadingIndicator
   */
  public void hideLoadingIndicator() {
    masker.setVisible(false);
  }
}
