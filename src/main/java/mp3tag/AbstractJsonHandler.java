package mp3tag;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import mp3tag.items.HeaderParameter;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Connection layer for every request to the program's own server. The system property
 * mp3tag.server (e.g. http://127.0.0.1:8089) replaces scheme and host of the URLs in the code.
 */
public abstract class AbstractJsonHandler {

  /**
   * Naming the property here keeps the key in one place for callers that set it before the first
   * request.
   */
  public static final String SERVER_PROPERTY = "mp3tag.server";

  public JSONObject readJsonFromUrl(String url, HeaderParameter... headers) throws IOException {
    String reply = send("GET", url, null, headers);
    try {
      // Parse failures become IOException, so callers handle a bad reply and a failed connection
      // the same way.
      return new JSONObject(reply);
    } catch (JSONException e) {
      throw new IOException("Reply of " + url + " is not a JSON object", e);
    }
  }

  public JSONArray readJsonArrayFromUrl(String url, HeaderParameter... headers) throws IOException {
    String reply = send("GET", url, null, headers);
    try {
      return new JSONArray(reply);
    } catch (JSONException e) {
      throw new IOException("Reply of " + url + " is not a JSON array", e);
    }
  }

  /**
   * Sends a request and returns the reply body. GET fails on an error status; POST and PUT
   * return the error body, which says why the server refused.
   */
  public static String send(String method, String url, String body, HeaderParameter... headers) throws IOException {
    HttpURLConnection connection = (HttpURLConnection) new URL(serverUrl(url)).openConnection();
    connection.setConnectTimeout(IController.DEFAULT_CONNECT_TIMEOUT);
    connection.setReadTimeout(IController.DEFAULT_READ_TIMEOUT);
    connection.setRequestMethod(method);
    connection.setRequestProperty("Accept", "application/json");
    // Each header replaces a property of the same name, so a caller's Accept header overrides the
    // default.
    for (HeaderParameter header : headers) {
      connection.setRequestProperty(header.getName(), header.getValue());
    }
    // With a null body nothing is written. Content-Type is set after the caller's headers, so it
    // always wins when a body is sent.
    if (body != null) {
      connection.setDoOutput(true);
      connection.setRequestProperty("Content-Type", "application/json; charset=UTF-8");
      try (OutputStream out = connection.getOutputStream()) {
        out.write(body.getBytes(StandardCharsets.UTF_8));
      }
    }
    int status = connection.getResponseCode();
    // GET stops here, before the error body is read.
    if (status >= 400 && "GET".equals(method)) {
      throw new IOException("Server answered " + status + " for " + url);
    }
    // getErrorStream can return null when the reply has no body, so an empty reply becomes "".
    try (InputStream in = status >= 400 ? connection.getErrorStream() : connection.getInputStream()) {
      if (in == null) {
        return "";
      }
      ByteArrayOutputStream reply = new ByteArrayOutputStream();
      in.transferTo(reply);
      // The reply is always decoded as UTF-8, whatever charset the server declares.
      return reply.toString(StandardCharsets.UTF_8);
    }
  }

  /**
   * Points a URL of the program's server at the server named by mp3tag.server, keeping the path.
   */
  static String serverUrl(String url) {
    String server = System.getProperty(SERVER_PROPERTY);
    return StringUtils.isBlank(server) ? url : url.replaceFirst("^https?://[^/]+", server.replaceAll("/+$", ""));
  }
}
