/*
 * Looks up tags through the backend's spotify endpoints. The album request appends the song
 * identifier and parses the returned track array. The search request adds a market parameter taken
 * from the default locale. Both requests carry the logged-in user's id, or an empty string, as a
 * userId header.
 */
package mp3tag.tagManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import mp3tag.items.HeaderParameter;
import mp3tag.items.Mp3TagObject;
import mp3tag.items.SongInformationObject;
import mp3tag.user.UserController;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class SpotifyTagManager extends AbstractTagManager {

    private static final String SPOTIFY_API_URL_ALBUM = "https://api.tagserver.example/mp3tagsfortracks/api/v1/album/spotify/";
    private static final String SPOTIFY_API_URL_SEARCH = "https://api.tagserver.example/mp3tagsfortracks/api/v1/search/spotify/";
    /**
     * This is computed once when the class loads, so later changes to the default locale are
     * ignored. A locale without a country gives "?market=" with an empty value.
     */
    private static final String SPOTIFY_API_URL_SEARCH_PARAMETERS =  "?market=" + Locale.getDefault().getCountry();

    private final Logger logger = Logger.getLogger(SpotifyTagManager.class);

    public SpotifyTagManager(String artist, String song){
        super(artist, song);
    }

    @Override
    public List<Mp3TagObject> findAllSongsOfAnAlbum(SongInformationObject songInformationObject) throws IOException {
        JSONArray tracksJson = readJsonArrayFromUrl(SPOTIFY_API_URL_ALBUM + songInformationObject.getSongIdentifier(),
                new HeaderParameter("userId", UserController.getInstance().getUserData().isPresent() ? String.valueOf(UserController.getInstance().getUserData().get().getId()) : ""));

        return buildSongListFromResponse(tracksJson);
    }

    @Override
    public AlbumListObject createAlbumList(String nextUrl, int offset) throws IOException {
        // Whitespace becomes '+' and is then encoded as %2B, as in the deezer manager. Because
        // market already opens the query string, the limit is joined with '&'. With a German
        // default locale, the first page's query is ?market=DE&limit=3&index=0.
        String searchUrl = nextUrl;
        if (searchUrl == null) {
            searchUrl = SPOTIFY_API_URL_SEARCH + URLEncoder.encode(getArtist().replaceAll("\\s", "+"), "UTF-8") + "+" +
                    URLEncoder.encode(getSong().replaceAll("\\s", "+"), "UTF-8") + SPOTIFY_API_URL_SEARCH_PARAMETERS + "&limit=" + DEFAULT_ALBUM_LOAD_LIMIT + "&index=0";
        }

        JSONObject albumJSONResponse = readJsonFromUrl(searchUrl, new HeaderParameter("userId", UserController.getInstance().getUserData().isPresent() ? String.valueOf(UserController.getInstance().getUserData().get().getId()) : ""));
        // The offset is only copied into the returned AlbumListObject; paging itself follows the
        // next URL.
        return getAlbumListFromAPI(albumJSONResponse, offset);
    }
}
