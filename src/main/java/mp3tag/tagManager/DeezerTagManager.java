/*
 * Looks up tags through the backend's deezer endpoints. findAllSongsOfAnAlbum appends the song
 * identifier to the album path and parses the returned track array. createAlbumList either follows
 * a given next URL or builds the first search URL. Both send the logged-in user's id as a userId
 * header, or an empty string when no user data is present.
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

public class DeezerTagManager extends AbstractTagManager {

    private static final String DEEZER_API_URL_SEARCH = "https://api.tagserver.example/mp3tagsfortracks/api/v1/search/deezer/";
    private static final String DEEZER_API_URL_ALBUMID = "https://api.tagserver.example/mp3tagsfortracks/api/v1/album/deezer/";
    
    private final Logger logger = Logger.getLogger(DeezerTagManager.class);

    public DeezerTagManager(String artist, String song){
        super(artist, song);
    }

    @Override
    public List<Mp3TagObject> findAllSongsOfAnAlbum(SongInformationObject songInformationObject) throws IOException {

        JSONArray tracksJson = readJsonArrayFromUrl(DEEZER_API_URL_ALBUMID + songInformationObject.getSongIdentifier(),
                new HeaderParameter("userId", UserController.getInstance().getUserData().isPresent() ? String.valueOf(UserController.getInstance().getUserData().get().getId()) : ""));
        // Parsing, including the feat. artist string and the cover image, is done by the base
        // class.
        return buildSongListFromResponse(tracksJson);
    }

    @Override
    public AlbumListObject createAlbumList(String nextUrl, int offset) throws IOException {
        // Unlike the itunes manager, whitespace is replaced by '+' before encoding, and URLEncoder
        // then encodes each '+' as %2B. "Daft Punk" therefore becomes Daft%2BPunk, and a double
        // space gives %2B%2B. The two parts are still joined by a literal '+', and the first page
        // uses limit=3 and index=0.
        String searchUrl = nextUrl;
        if (searchUrl == null) {
            searchUrl = DEEZER_API_URL_SEARCH + URLEncoder.encode(getArtist().replaceAll("\\s", "+"), "UTF-8") + "+" + URLEncoder.encode(getSong().replaceAll("\\s", "+"), "UTF-8") + "?limit=" + DEFAULT_ALBUM_LOAD_LIMIT + "&index=0";
        }

        JSONObject albumJSONResponse = readJsonFromUrl(searchUrl, new HeaderParameter("userId", UserController.getInstance().getUserData().isPresent() ? String.valueOf(UserController.getInstance().getUserData().get().getId()) : ""));

        // The offset is carried only into the result for paging; the request itself is built from
        // the URL.
        return getAlbumListFromAPI(albumJSONResponse, offset);
    }

}
