package mp3tag.items.Mp3TableFile;

import mp3tag.Controller;

/**
 * The choice "no file" in the album compare: a track that none of the selected files gets.
 */
public class EmptyMp3TableFile implements IMp3TableFile {

    @Override
    public String getPath() {
        // All text getters return "" rather than null, so callers need no null checks for the
        // empty choice.
        return "";
    }

    @Override
    public String getTitle() {
        return "";
    }

    @Override
    public String getTrackArtist() {
        return "";
    }

    @Override
    public String getFilename() {
        return "";
    }

    /**
     * There is no file to mark, so this does nothing.
     */
    @Override
    public void setChanged() {
        // nothing to change
    }

    /**
     * @return the text shown in the ComboBox of the album compare
     */
    @Override
    public String toString() {
        // The bundle is set when the main window loads; without it a dash stands in.
        return Controller.resourceBundle != null ? Controller.resourceBundle.getString("albumCompare.noFile") : "-";
    }
}
