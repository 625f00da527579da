package mp3tag.items.Mp3TableFile;

/**
 * A row of the album compare: a loaded file, or the empty choice for a track without one.
 */
public interface IMp3TableFile {

    String getPath();

    String getTitle();

    String getTrackArtist();

    String getFilename();

    /**
     * For the empty choice this does nothing.
     */
    void setChanged();
}
