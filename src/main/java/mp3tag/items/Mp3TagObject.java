/*
 * Carries one track's tag values from the lookup to whatever fills the form. The ten values given
 * to the constructor are fixed, while BPM and album cover can be set afterwards through their
 * setters, and toString gives the label for the choice of tracks.
 */
package mp3tag.items;

import javafx.scene.image.Image;

/**
 * The tags of one track as the server's album lookup returns them.
 */
public class Mp3TagObject {

    private final String song;
    private final String artist;
    private final String album;
    private final String year;
    private final String trackNumber;
    private final Genre genre;
    private final String albumArtist;
    private final String composer;
    private final String discNumber;
    private final String publisher;
    private String comment;
    private String url;
    private String copyright;
    /**
     * Starts at -1 and keeps that value until setBpm is called, so getBpm returns -1 for a track
     * whose BPM was never set.
     */
    private int bpm = -1;
    /**
     * Null until setAlbumCover is called, so getAlbumCover returns null before then.
     */
    private Image albumCover;

    /**
     * Stores every argument as given, without checks, so null values are kept and later returned
     * by the getters.
     */
    public Mp3TagObject(String song, String artist, String album, String year, String trackNumber, Genre genre,
                        String albumArtist, String composer, String discNumber, String publisher) {
        this.song = song;
        this.artist = artist;
        this.album = album;
        this.year = year;
        this.trackNumber = trackNumber;
        this.genre = genre;
        this.albumArtist = albumArtist;
        this.composer = composer;
        this.discNumber = discNumber;
        this.publisher = publisher;
    }

    public String getSong() {
        return song;
    }

    public String getArtist() {
        return artist;
    }

    public String getAlbum() {
        return album;
    }

    public String getYear() {
        return year;
    }

    public String getTrackNumber() {
        return trackNumber;
    }

    public Genre getGenre() {
        return genre;
    }

    public String getAlbumArtist() {
        return albumArtist;
    }

    public String getComposer() {
        return composer;
    }

    public String getPublisher() {
        return publisher;
    }

    public String getComment() {
        return comment;
    }

    public String getURL() {
        return url;
    }

    public String getCopyright() {
        return copyright;
    }

    public int getBpm() {
        return bpm;
    }

    public void setBpm(int bpm) {
        this.bpm = bpm;
    }

    public Image getAlbumCover() {
        return albumCover;
    }

    public void setAlbumCover(Image albumCover) {
        this.albumCover = albumCover;
    }

    /**
     * The text of the track in the choice of tracks, e.g. "3. Title - Artist (Album, CD 1)".
     */
    @Override
    public String toString() {
        // String concatenation prints a null field as "null", e.g. a missing disc number yields
        // "(Album, CD null)".
        return trackNumber + ". " + song + " - " + artist + " (" + album + ", CD " + discNumber + ")";
    }
}
