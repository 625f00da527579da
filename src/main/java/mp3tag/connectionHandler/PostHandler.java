package mp3tag.connectionHandler;

import java.io.IOException;

import mp3tag.AbstractJsonHandler;
import mp3tag.items.HeaderParameter;

import org.json.JSONObject;

/**
 * Sends a JSON object by POST to the program's server.
 */
public class PostHandler {

    private final String url;
    private final HeaderParameter[] headers;

    public PostHandler(String url, HeaderParameter... headers) {
        this.url = url;
        // The varargs array is kept as given. When no headers are passed it is empty, not null.
        this.headers = headers;
    }

    /**
     * @return the reply body, also when the server refused the request
     */
    public String sendJSONPost(JSONObject params) throws IOException {
        // params must not be null. Its toString() at call time is the body, so later changes to
        // params are not sent.
        return AbstractJsonHandler.send("POST", url, params.toString(), headers);
    }
}
