package mp3tag.controls;

/**
 * The loading overlay of the main window: a progress indicator with a text over the window.
 */
public class MaskerPane extends org.controlsfx.control.MaskerPane {
}
