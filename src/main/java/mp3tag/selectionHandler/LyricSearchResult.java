package mp3tag.selectionHandler;

import java.util.List;
import java.util.Objects;

import mp3tag.lyricManager.LyricResult;

/**
 * The outcome of a lyric search, together with the artist and song it was made for.
 */
public class LyricSearchResult {

    private final String artist;
    private final String song;
    /**
     * The list is kept as passed, not copied.
     */
    private final List<LyricResult> lyricSearchResult;

    public LyricSearchResult(String artist, String song, List<LyricResult> results) {
        this.artist = artist;
        this.song = song;
        this.lyricSearchResult = results;
    }

    /**
     * @return true when this result was made for exactly this artist and song (null-safe)
     */
    public boolean isArtistAndSongnameEquals(String artist, String song) {
        return Objects.equals(this.artist, artist) && Objects.equals(this.song, song);
    }

    public boolean hasSearchResults() {
        // Throws if the result was built with a null list.
        return !lyricSearchResult.isEmpty();
    }

    public List<LyricResult> getLyricSearchResult() {
        return lyricSearchResult;
    }
}
