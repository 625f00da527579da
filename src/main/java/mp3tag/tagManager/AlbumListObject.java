package mp3tag.tagManager;

import java.util.List;

import mp3tag.items.Album;

/**
 * One page of albums found by a tag manager; next is the URL of the following page, or null.
 */
public class AlbumListObject {

    private final List<Album> albums;
    private final int total;
    private final int offset;
    private final String next;

    /**
     * The list is kept as given, not copied.
     */
    public AlbumListObject(List<Album> albums, int total, int offset, String next) {
        this.albums = albums;
        this.total = total;
        this.offset = offset;
        this.next = next;
    }

    public List<Album> getAlbums() {
        return albums;
    }

    public int getTotal() {
        return total;
    }

    public int getOffset() {
        return offset;
    }

    public String getNext() {
        return next;
    }
}
