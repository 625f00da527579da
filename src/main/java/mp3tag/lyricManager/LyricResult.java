package mp3tag.lyricManager;

/**
 * One hit of a lyric search: id, artist and song of the lyric, the table it comes from and the
 * manager that found it (and can load the text). The entry with id -1 stands for "enter the lyric
 * myself" in the choose dialog.
 */
public class LyricResult {

    /**
     * Lyric id of the choice that asks for a manual entry instead of a downloaded lyric.
     */
    public static final int OWN_LYRIC_ID = -1;

    private final int lyricId;
    private final String artist;
    private final String song;
    private final String tableSource;
    private final AbstractLyricManager lyricManager;
    private final String displayText;

    /**
     * @param lyricId      id of the lyric at its source
     * @param artist       artist of the found lyric
     * @param song         song name of the found lyric
     * @param tableSource  table the lyric comes from ("b" marks the own database); null becomes ""
     * @param lyricManager the manager that found the lyric and loads its text
     */
    public LyricResult(int lyricId, String artist, String song, String tableSource, AbstractLyricManager lyricManager) {
        this(lyricId, artist, song, tableSource, lyricManager, null);
    }

    private LyricResult(int lyricId, String artist, String song, String tableSource, AbstractLyricManager lyricManager, String displayText) {
        this.lyricId = lyricId;
        this.artist = artist;
        this.song = song;
        this.tableSource = tableSource == null ? "" : tableSource;
        this.lyricManager = lyricManager;
        this.displayText = displayText;
    }

    /**
     * Creates the "enter the lyric myself" entry (lyric id -1) of the choose dialog.
     *
     * @param text         the text shown for the entry in the dialog
     * @param lyricManager the manager that created the dialog
     * @return the entry with lyric id -1
     */
    public static LyricResult createOwnLyricEntry(String text, AbstractLyricManager lyricManager) {
        return new LyricResult(OWN_LYRIC_ID, null, null, "", lyricManager, text);
    }

    public int getLyricId() {
        return lyricId;
    }

    public String getArtist() {
        return artist;
    }

    public String getSong() {
        return song;
    }

    public String getTableSource() {
        return tableSource;
    }

    public AbstractLyricManager getLyricManager() {
        return lyricManager;
    }

    /**
     * Text shown in the choose dialog: "artist - song", or the own text of the manual-entry choice.
     */
    @Override
    public String toString() {
        if (displayText != null) {
            return displayText;
        }
        return artist + " - " + song;
    }
}
