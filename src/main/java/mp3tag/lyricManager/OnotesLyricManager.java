package mp3tag.lyricManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import mp3tag.IController;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lyric source on the program's own server ({@link IController#MP3_TAGS_FOR_TRACKS_LYRIC_URL}).
 */
public class OnotesLyricManager extends AbstractLyricManager {

    private final Logger logger = Logger.getLogger(OnotesLyricManager.class);

    public OnotesLyricManager(ResourceBundle bundle) {
        super(bundle);
    }

    /**
     * GET lyrics?artist=A&amp;song=S, a JSON array of {"id","artist","song","source"}. Entries
     * without a valid id are skipped.
     */
    @Override
    public List<LyricResult> findSongs(String artist, String song) throws IOException {
        String url = IController.MP3_TAGS_FOR_TRACKS_LYRIC_URL
                + "?artist=" + URLEncoder.encode(artist == null ? "" : artist, StandardCharsets.UTF_8)
                + "&song=" + URLEncoder.encode(song == null ? "" : song, StandardCharsets.UTF_8);
        JSONArray jsonArray = readJsonArrayFromUrl(url);

        List<LyricResult> results = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject lyricObject = jsonArray.optJSONObject(i);
            if (lyricObject == null) {
                logger.warn("Lyric search result is no object: " + jsonArray.opt(i));
                continue;
            }
            int id = lyricObject.optInt("id", LyricResult.OWN_LYRIC_ID);
            if (id < 0) {
                logger.warn("Lyric search result without valid id: " + lyricObject);
                continue;
            }
            results.add(new LyricResult(id, lyricObject.optString("artist", ""), lyricObject.optString("song", ""), lyricObject.optString("source", ""), this));
        }
        return results;
    }

    /**
     * GET lyrics/{id}, a JSON object {"id","lyric"}.
     */
    @Override
    public String loadLyric(LyricResult lyricResult) throws IOException {
        if (lyricResult == null || lyricResult.getLyricId() < 0) {
            throw new IllegalArgumentException("No lyric to load for " + lyricResult);
        }
        JSONObject lyricObject = readJsonFromUrl(IController.MP3_TAGS_FOR_TRACKS_LYRIC_URL + "/" + lyricResult.getLyricId());
        String lyric = lyricObject.optString("lyric", null);
        if (lyric == null) {
            throw new IOException("No lyric in response for id " + lyricResult.getLyricId());
        }
        return lyric;
    }
}
