/*
 * Looks up tags through the backend's itunes endpoints: findAllSongsOfAnAlbum fetches an album's
 * track array by identifier, and createAlbumList pages through album search results. Both requests
 * send a userId header holding the logged-in user's id, or an empty string when no user data is
 * present, and leave parsing to the base class.
 */
package mp3tag.tagManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;

import mp3tag.items.HeaderParameter;
import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;
import mp3tag.user.UserController;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class AppleTagManager extends AbstractTagManager {

    private static final String APPLE_API_URL_ALBUM = "https://api.tagserver.example/mp3tagsfortracks/api/v1/album/itunes/";
    private static final String APPLE_API_URL_SEARCH = "https://api.tagserver.example/mp3tagsfortracks/api/v1/search/itunes/";

    private final Logger logger = Logger.getLogger(AppleTagManager.class);

    public AppleTagManager(String artist, String song){
        super(artist, song);
    }

    @Override
    public List<Mp3TagObject> findAllSongsOfAnAlbum(SongInformationObject songInformationObject) throws IOException {

        // The song identifier is appended directly to the album path, and the response is a JSON
        // array of tracks.
        JSONArray tracksJson = readJsonArrayFromUrl(APPLE_API_URL_ALBUM + songInformationObject.getSongIdentifier(),
                new HeaderParameter("userId", UserController.getInstance().getUserData().isPresent() ? String.valueOf(UserController.getInstance().getUserData().get().getId()) : ""));

        return buildSongListFromResponse(tracksJson);

    }

    @Override
    public AlbumListObject createAlbumList(String nextUrl, int offset) throws IOException {
        // A next URL from an earlier AlbumListObject is used as given. Only the first page builds
        // a URL, from the URL-encoded artist and song joined by a literal '+': "Daft Punk", "One
        // More Time" ends in Daft+Punk+One+More+Time?limit=3&index=0.
        String searchUrl = nextUrl;
        if (searchUrl == null) {
            searchUrl = APPLE_API_URL_SEARCH + URLEncoder.encode(getArtist(), "UTF-8") + "+" +
                    URLEncoder.encode(getSong(), "UTF-8") + "?limit="+ DEFAULT_ALBUM_LOAD_LIMIT + "&index=0";
        }

        JSONObject albumJSONResponse = readJsonFromUrl(searchUrl, new HeaderParameter("userId", UserController.getInstance().getUserData().isPresent() ? String.valueOf(UserController.getInstance().getUserData().get().getId()) : ""));
        // The offset is not sent in the request; it is only copied into the returned
        // AlbumListObject.
        return getAlbumListFromAPI(albumJSONResponse, offset);
    }


}
