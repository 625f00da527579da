/*
 * Shared base for the tag lookup services: subclasses build the request URLs and fetch JSON
 * through AbstractJsonHandler, and this class turns the responses into domain objects. The usual
 * flow is createAlbumList to page through album search results, then searchMatchingMp3Objects,
 * which calls the subclass's findAllSongsOfAnAlbum and narrows the tracks to those whose title
 * matches the searched song. Track arrays become Mp3TagObject lists in buildSongListFromResponse,
 * which also builds the "feat." artist string and attaches one downloaded cover image to every
 * track. Artist, song and resource bundle are fixed at construction.
 */
package mp3tag.tagManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.scene.image.Image;

import mp3tag.AbstractJsonHandler;
import mp3tag.Controller;
import mp3tag.items.Album;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;
import mp3tag.utils.StringSimilarity;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractTagManager extends AbstractJsonHandler {

    /**
     * Page size that subclasses put into the search URL's limit parameter.
     */
    public static final int DEFAULT_ALBUM_LOAD_LIMIT = 3;
    /**
     * A title counts as similar only when the score is strictly above this value.
     */
    public static final double DEFAULT_SIMILARITY_LEVEL = 0.5;
    private final Logger logger = Logger.getLogger(getClass());
    private final String song;
    private final ResourceBundle bundle;
    private final String artist;

    /**
     * Subclasses append artist and song to a URL path, so a '/' would add a path segment; "AC/DC"
     * becomes "AC DC". Null values pass through as null.
     */
    AbstractTagManager(String artist, String song) {

        this.artist = removeSlashFromString(artist);
        this.song = removeSlashFromString(song);
        // The bundle is read once here, so later changes to Controller.resourceBundle do not reach
        // an existing manager.
        bundle = Controller.resourceBundle;
    }

    private String removeSlashFromString(String string){
        if (string == null){
            return null;
        }
        return string.replaceAll("/", " ");
    }

    public abstract List<Mp3TagObject> findAllSongsOfAnAlbum(SongInformationObject songInformationObject) throws IOException;

    /**
     * Tracks pass if their title equals the searched song ignoring case and surrounding spaces, so
     * " Hello " matches "hello", or if StringSimilarity scores them above
     * DEFAULT_SIMILARITY_LEVEL.
     */
    public List<Mp3TagObject> searchMatchingMp3Objects(SongInformationObject songInformationObject) throws IOException {
        List<Mp3TagObject> similarSongsOfAnAlbum = new ArrayList<>();

        List<Mp3TagObject> allSongsOfTheAlbum = findAllSongsOfAnAlbum(songInformationObject);
        for (Mp3TagObject mp3TagObject : allSongsOfTheAlbum) {
            if (mp3TagObject.getSong().trim().equalsIgnoreCase(getSong().trim().toLowerCase()) ||
                    StringSimilarity.similarity(mp3TagObject.getSong(), getSong()) > DEFAULT_SIMILARITY_LEVEL) {
                similarSongsOfAnAlbum.add(mp3TagObject);
            }
        }

        // When nothing matches, the whole album is returned instead of an empty list; the result
        // is empty only if the album has no tracks.
        return similarSongsOfAnAlbum.isEmpty() ? allSongsOfTheAlbum : similarSongsOfAnAlbum;
    }

    public AlbumListObject createAlbumList() throws IOException {
        // A null URL tells the subclass to build its first search URL, and offset 0 marks the
        // first page.
        return createAlbumList(null, 0);
    }

    public abstract AlbumListObject createAlbumList(String url, int offset) throws IOException;

    public String getSong() {
        return song;
    }

    public ResourceBundle getBundle() {
        return bundle;
    }

    public String getArtist() {
        return artist;
    }

    /**
     * A cover value equal to the text "null" means there is no image. Otherwise the image is
     * created once and the same Image instance is set on every track.
     */
    private void addAlbumImageToTracks(List<Mp3TagObject> mp3TagObjects, String url) {
        logger.debug("Add album image to track " + url);
        if (url.equals("null")) {
            return;
        }

        Image albumImage = downloadImage(url);
        for (Mp3TagObject mp3Object : mp3TagObjects) {
            mp3Object.setAlbumCover(albumImage);
        }

    }

    /**
     * Each element of "albums" must have artist, album, tracks, cover and id, or org.json throws a
     * JSONException. The id may be a number or a string, since String.valueOf accepts either. A
     * missing "next" becomes null, which tells the caller there is no further page; a non-null
     * value is meant to be passed back as createAlbumList's url.
     */
    AlbumListObject getAlbumListFromAPI(JSONObject albumJSONResponse, int offset){
        ArrayList<Album> albs = new ArrayList<>();
        JSONArray albumJSONArray = albumJSONResponse.getJSONArray("albums");
        for (int j = 0; j < albumJSONArray.length(); j++) {
            JSONObject albumObj = albumJSONArray.getJSONObject(j);
            Album alb = new Album(
                    albumObj.getString("artist"),
                    albumObj.getString("album"),
                    albumObj.getInt("tracks"),
                    albumObj.getString("cover"),
                    String.valueOf(albumObj.get("id")));

            albs.add(alb);
        }
        return new AlbumListObject(albs, albumJSONResponse.getInt("total"), offset, albumJSONResponse.has("next") ? albumJSONResponse.getString("next") : null);
    }

    @NotNull
    List<Mp3TagObject> buildSongListFromResponse(JSONArray tracksJson) {
        List<Mp3TagObject> allSongsOfTheAlbum = new ArrayList<>();
        String albumCoverUrl = null;

        for (int i = 0; i < tracksJson.length(); i++) {
            JSONObject trackObject = tracksJson.getJSONObject(i);

            Mp3TagObject mp3TagObject = new Mp3TagObject(
                    trackObject.getString("song"),
                    buildArtistString(trackObject),
                    trackObject.getString("album"),
                    trackObject.getString("year"),
                    String.valueOf(trackObject.getInt("trackNumber")),
                    Genre.getGenreByName(trackObject.get("genre") == JSONObject.NULL ? "" : trackObject.getString("genre")),
                    trackObject.getString("albumArtist"),
                    trackObject.getString("composer"),
                    String.valueOf(trackObject.getInt("discNumber")),
                    trackObject.getString("publisher"));

            if (trackObject.getInt("bpm") != -1) {
                mp3TagObject.setBpm(trackObject.getInt("bpm"));
            }

            allSongsOfTheAlbum.add(mp3TagObject);
            albumCoverUrl = trackObject.getString("albumCover");
        }

        if (albumCoverUrl != null) {
            addAlbumImageToTracks(allSongsOfTheAlbum, albumCoverUrl);
        }
        return allSongsOfTheAlbum;
    }

    @NotNull
    private String buildArtistString(JSONObject trackObject) {
        JSONObject artist = trackObject.getJSONObject("artist");

        if (trackObject.get("additionalArtist").equals(JSONObject.NULL)) {
            return artist.getString("name");
        }

        JSONArray additionalArtists = trackObject.getJSONArray("additionalArtist");
        List<String> featArtist = new ArrayList<>();

        for (int j = 0; j < additionalArtists.length(); j++) {
            JSONObject additionalArtist = additionalArtists.getJSONObject(j);

            // Entries of the main artist itself, by its id, are skipped.
            if (!additionalArtist.getString("id").equals(artist.getString("id"))) {
                String contributorName = additionalArtist.getString("name");

                if (contributorName.contains(" & ")) {
                    String[] splittedContributor = contributorName.split(" & ");
                    for (String s : splittedContributor) {
                        if (!featArtist.contains(s) && !artist.getString("name").contains(s))
                            featArtist.add(s);
                    }
                } else if (!featArtist.contains(contributorName) && !artist.getString("name").contains(contributorName))
                    featArtist.add(contributorName);
            }
        }
        return artist.getString("name") + (featArtist.isEmpty() ? "" : " feat. " + String.join(", ", featArtist));
    }

    private Image downloadImage(String urlStr) {
        // JavaFX loads the image from the given URL string.
        return new Image(urlStr);
    }

    @Override
    public String toString() {
        return this.getClass().getSimpleName() +"{" +
                "song='" + song + '\'' +
                ", artist='" + artist + '\'' +
                '}';
    }
}
