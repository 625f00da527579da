package mp3tag.lyricManager;

/**
 * One hit of a lyric search: its id, the table it comes from and the manager that found it (and
 * can load the text). The entry with id -1 stands for "enter the lyric myself" in the choose
 * dialog.
 */
public class LyricResult {

    /**
     * Lyric id of the choice that asks for a manual entry instead of a downloaded lyric.
     */
    public static final int OWN_LYRIC_ID = -1;

    /**
     * OWN_LYRIC_ID marks the manual entry, so check it before asking the manager to load a text.
     */
    private final int lyricId;
    private final String text;
    private final String tableSource;
    private final AbstractLyricManager lyricManager;

    /**
     * @param lyricId      id of the lyric at its source
     * @param text         the text shown in the choose dialog, e.g. "artist - song"
     * @param tableSource  table the lyric comes from ("b" marks the own database)
     * @param lyricManager the manager that found the lyric and loads its text
     */
    public LyricResult(int lyricId, String text, String tableSource, AbstractLyricManager lyricManager) {
        this.lyricId = lyricId;
        this.text = text;
        this.tableSource = tableSource;
        this.lyricManager = lyricManager;
    }

    public int getLyricId() {
        return lyricId;
    }

    public String getTableSource() {
        return tableSource;
    }

    public AbstractLyricManager getLyricManager() {
        return lyricManager;
    }

    @Override
    public String toString() {
        // ChoiceDialog shows entries by toString, so this text is what the user sees.
        return text;
    }
}
