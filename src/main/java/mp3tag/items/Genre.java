package mp3tag.items;

import com.mpatric.mp3agic.ID3v1Genres;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mp3tag.Controller;

/**
 * A genre of the ID3v1 genre list, as offered by the genre box; its id is the index in that list.
 */
public class Genre {

    /**
     * Shown when the selected files have different genres; its id -1 writes nothing.
     */
    public static final Genre Placeholder = new Genre(-1, Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);

    /**
     * Index i holds the genre with id i, and getGenreByIntId relies on that. Placeholder is not in
     * this list.
     */
    private static final List<Genre> GENRES = new ArrayList<>();

    static {
        for (int i = 0; i < ID3v1Genres.GENRES.length; i++) {
            GENRES.add(new Genre(i, ID3v1Genres.GENRES[i]));
        }
    }

    private final int id;
    private final String name;

    private Genre(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public static List<Genre> getGenres() {
        // This is a read-only view, so callers cannot change the shared list.
        return Collections.unmodifiableList(GENRES);
    }

    /**
     * @return the genre of the id, or null for -1 (no genre) and unknown ids
     */
    public static Genre getGenreByIntId(int id) {
        // Ids -1 or past the end give null instead of an exception.
        return id >= 0 && id < GENRES.size() ? GENRES.get(id) : null;
    }

    /**
     * @return the genre of that name, ignoring case, or null when the list has none
     */
    public static Genre getGenreByName(String name) {
        // The first match wins. A null name matches nothing, and Placeholder is never found here.
        return GENRES.stream().filter(genre -> genre.name.equalsIgnoreCase(name)).findFirst().orElse(null);
    }

    public int getId() {
        return id;
    }

    @Override
    public String toString() {
        return name;
    }
}
