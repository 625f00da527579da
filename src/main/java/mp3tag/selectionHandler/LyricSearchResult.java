package mp3tag.selectionHandler;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

import mp3tag.lyricManager.LyricResult;

/**
 * The outcome of a lyric search, together with the artist and song it was made for. Immutable.
 */
public class LyricSearchResult {

    private final String artist;
    private final String song;
    private final List<LyricResult> lyricSearchResult;

    /**
     * @param artist  the searched artist
     * @param song    the searched song
     * @param results the found lyrics; null is taken as none
     */
    public LyricSearchResult(String artist, String song, List<LyricResult> results) {
        this.artist = artist;
        this.song = song;
        this.lyricSearchResult = results == null ? Collections.emptyList() : Collections.unmodifiableList(new ArrayList<>(results));
    }

    /**
     * @return true when this result was made for exactly this artist and song (null-safe)
     */
    public boolean isArtistAndSongnameEquals(String artist, String song) {
        return Objects.equals(this.artist, artist) && Objects.equals(this.song, song);
    }

    public boolean hasSearchResults() {
        return !lyricSearchResult.isEmpty();
    }

    /**
     * @return the found lyrics, unmodifiable
     */
    public List<LyricResult> getLyricSearchResult() {
        return lyricSearchResult;
    }

    public String getArtist() {
        return artist;
    }

    public String getSong() {
        return song;
    }
}
