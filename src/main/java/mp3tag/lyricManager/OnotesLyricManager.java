/*
 * Looks up lyrics on the program's server in two steps. findSongs sends artist and song as query
 * parameters and turns each JSON match into a LyricResult that points back at this manager.
 * loadLyric later fetches one text by that result's id.
 */
package mp3tag.lyricManager;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import mp3tag.IController;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Lyric source on the program's own server ({@link IController#MP3_TAGS_FOR_TRACKS_LYRIC_URL}).
 */
public class OnotesLyricManager extends AbstractLyricManager {

    public OnotesLyricManager(ResourceBundle bundle) {
        super(bundle);
    }

    /**
     * GET lyrics?artist=A&amp;song=S, a JSON array of {"id","artist","song","source"}.
     */
    @Override
    public List<LyricResult> findSongs(String artist, String song) throws IOException {
        // URLEncoder turns spaces into '+' and '&' into %26, so an artist like "A & B" stays one
        // parameter instead of splitting the query.
        JSONArray jsonArray = readJsonArrayFromUrl(IController.MP3_TAGS_FOR_TRACKS_LYRIC_URL
                + "?artist=" + URLEncoder.encode(artist, StandardCharsets.UTF_8)
                + "&song=" + URLEncoder.encode(song, StandardCharsets.UTF_8));
        List<LyricResult> results = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject lyricObject = jsonArray.getJSONObject(i);
            // A missing field makes getInt or getString throw a JSONException, which ends the
            // whole search rather than skipping the entry. Artist A and song S give the label "A -
            // S".
            results.add(new LyricResult(lyricObject.getInt("id"), lyricObject.getString("artist") + " - " + lyricObject.getString("song"),
                    lyricObject.getString("source"), this));
        }
        return results;
    }

    /**
     * GET lyrics/{id}, a JSON object {"id","lyric"}.
     */
    @Override
    public String loadLyric(LyricResult lyricResult) throws IOException {
        return readJsonFromUrl(IController.MP3_TAGS_FOR_TRACKS_LYRIC_URL + "/" + lyricResult.getLyricId()).getString("lyric");
    }
}
