package mp3tag.connectionHandler;

import java.io.IOException;

import mp3tag.AbstractJsonHandler;

/**
 * Sends an empty PUT to the program's server.
 */
public class PutHandler {

    private final String url;

    public PutHandler(String url) {
        this.url = url;
    }

    /**
     * @return the reply body, also when the server refused the request
     */
    public String sendPut() throws IOException {
        // The body is the empty string and no headers are passed, unlike PostHandler.
        return AbstractJsonHandler.send("PUT", url, "");
    }
}
