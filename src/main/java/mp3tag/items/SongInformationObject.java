package mp3tag.items;

/**
 * Identifies the album that a tag manager loads the tracks of.
 */
public class SongInformationObject {

    private final String songIdentifier;

    /**
     * The identifier is stored as given; null is not rejected.
     */
    public SongInformationObject(String songIdentifier) {
        this.songIdentifier = songIdentifier;
    }

    public String getSongIdentifier() {
        return songIdentifier;
    }
}
