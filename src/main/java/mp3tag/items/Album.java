/*
 * Holds the artist, album name and track number as JavaFX properties so table cells can bind to
 * them, plus a fixed image location and album id. getImage returns a new ImageView on every call.
 * The Image behind it comes from a static map shared by all albums, so albums with the same
 * location load their cover only once.
 */
package mp3tag.items;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javafx.beans.property.IntegerProperty;
import javafx.beans.property.SimpleIntegerProperty;
import javafx.beans.property.SimpleStringProperty;
import javafx.beans.property.StringProperty;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;

/**
 * An album found by a tag search, with a cover image shared through a static cache keyed by the
 * image location.
 */
public class Album {
    /**
     * Shared by every Album and keyed by image location. The shown code never removes entries.
     */
    private static final ConcurrentMap<String, Image> IMAGE_CACHE = new ConcurrentHashMap<>();

    private final IntegerProperty trackNr = new SimpleIntegerProperty();
    private final StringProperty artist = new SimpleStringProperty();
    private final StringProperty albumName = new SimpleStringProperty();
    private final String imageUrl;
    private final String albumId;

    /**
     * The image location and id are final, while artist, album name and track number stay editable
     * through their properties.
     */
    public Album(String artist, String albumName, int trackNr, String imageUrl, String albumId) {
        this.imageUrl = imageUrl;
        this.trackNr.set(trackNr);
        this.artist.set(artist);
        this.albumName.set(albumName);
        this.albumId = albumId;
    }

    @Override
    public String toString() {
        return "Album{" +
                "trackNr=" + trackNr +
                ", artist=" + artist +
                ", albumName=" + albumName +
                ", imageUrl='" + imageUrl + '\'' +
                ", albumId='" + albumId + '\'' +
                '}';
    }

    public int getTrackNr() {
        return trackNr.get();
    }

    public String getArtist() {
        return artist.get();
    }

    public void setTrackNr(int trackNr) {
        this.trackNr.set(trackNr);
    }

    public void setArtist(String artist) {
        this.artist.set(artist);
    }

    public IntegerProperty trackNrProperty() {
        return trackNr;
    }

    public StringProperty artistProperty() {
        return artist;
    }

    public String getAlbumName() {
        return albumName.get();
    }

    public StringProperty albumNameProperty() {
        return albumName;
    }

    public void setAlbumName(String albumName) {
        this.albumName.set(albumName);
    }

    public String getAlbumId() {
        return albumId;
    }

    /**
     * computeIfAbsent only loads a missing cover. When getImageObject returns null,
     * ConcurrentHashMap stores nothing, so a "null" location is checked again on each call and
     * yields an empty ImageView.
     */
    public ImageView getImage() {
        return new ImageView(IMAGE_CACHE.computeIfAbsent(imageUrl, url -> getImageObject()));
    }

    private Image getImageObject() {
        // The literal text "null" is the marker for an album without a cover.
        if(imageUrl.equals("null")) {
            return null;
        }
        // The cover is requested at 100 by 100 without keeping its ratio and without smoothing.
        // The last argument loads it in the background, so the view can show before loading
        // finishes.
        return new Image(imageUrl, 100, 100, false, false, true);
    }
}
