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
 * A list row for one track, with a cover image shared through a static cache keyed by the image
 * location.
 */
public class Album {
    /**
     * The static cache is shared across all albums, so each distinct image location is loaded once
     * per run.
     */
    private static final ConcurrentMap<String, Image> map = new ConcurrentHashMap<>();

    /**
     * The "id" property holds the track number; getTrackNr and setId both use it.
     */
    private final IntegerProperty id = new SimpleIntegerProperty();
    private final StringProperty name = new SimpleStringProperty();
    private final StringProperty albumName = new SimpleStringProperty();
    private final String image;
    private final String albumId;

    public Album(String name, String albumName, int trackNr, String image, String albumId) {
        this.image = image;
        this.id.set(trackNr);
        this.name.set(name);
        this.albumName.set(albumName);
        this.albumId = albumId;
    }

    @Override
    public String toString() {
        return "Album{" +
                "id=" + id +
                ", name=" + name +
                ", albumName=" + albumName +
                ", image='" + image + '\'' +
                ", albumId='" + albumId + '\'' +
                '}';
    }

    public int getTrackNr() {
        return id.get();
    }

    public String getName() {
        return name.get();
    }

    public void setId(int id) {
        this.id.set(id);
    }

    public void setName(String name) {
        this.name.set(name);
    }

    public IntegerProperty idProperty() {
        return id;
    }

    public StringProperty nameProperty() {
        return name;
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

    public ImageView getImage() {
        // computeIfAbsent stores nothing when the loader returns null, so a "null" image is
        // checked again on each call and yields an ImageView with no image.
        Image imageTemp = map.computeIfAbsent(image, image -> getImageObject());
        return new ImageView(imageTemp);
    }

    private Image getImageObject() {
        // The literal text "null" marks a missing cover, not a Java null.
        if(image.equals("null")) {
            return null;
        }
        // Loads in the background, scaled to 100x100 without keeping the aspect ratio and without
        // smoothing.
        return new Image(image, 100, 100, false, false, true);
    }
}
