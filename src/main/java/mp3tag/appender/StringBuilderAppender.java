/*
 * Log4j appender that collects every formatted log message, plus any stack trace, into one static
 * buffer shared by all instances. When an event carries a throwable, the user is not a developer
 * and the sendErrorData property is true, the whole buffer is posted as JSON to an error endpoint.
 */
package mp3tag.appender;

import java.io.PrintWriter;
import java.io.StringWriter;

import mp3tag.Main;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.user.UserController;
import mp3tag.user.UserData;

import org.apache.log4j.WriterAppender;
import org.apache.log4j.spi.LoggingEvent;
import org.json.JSONObject;

public class StringBuilderAppender extends WriterAppender {

    private static final String MP3_TAGS_FOR_TRACKS_ERROR_HANDLER_URL = "https://api.example/mp3tagsfortracks/api/v1/error";
    /**
     * Nothing in this class clears the buffer, so it holds the session's log and each report sends
     * everything collected so far.
     */
    private static final StringBuilder stringBuilder = new StringBuilder();

    @Override
    public void append(LoggingEvent loggingEvent) {
        String message = layout.format(loggingEvent);
        StringWriter sw = new StringWriter();
        PrintWriter pw = new PrintWriter(sw);
        // The stack trace is written to sw only for events that carry a throwable; otherwise sw
        // stays empty and is never appended.
        if (loggingEvent.getThrowableInformation() != null) {
            loggingEvent.getThrowableInformation().getThrowable().printStackTrace(pw);
        }

        try {
            if (stringBuilder != null) {
                stringBuilder.append(message);

                if (loggingEvent.getThrowableInformation() != null) {
                    stringBuilder.append(sw.toString());
                    if (!PropertyFileHandler.getInstance().isDeveloper() &&
                            Boolean.parseBoolean(
                                    PropertyFileHandler.getInstance().getProperty("sendErrorData"))) {
                        sendErrorStringToServer();
                    }
                }
            }
        } catch (Throwable throwable) {
            // failures while collecting or sending the log are ignored
        }
    }

    /**
     * Sends the buffered text, the app version and the user id, falling back to the id of
     * UserData.EmptyUser() when no user data is present.
     */
    private static void sendErrorStringToServer() throws Exception {
        JSONObject params = new JSONObject();
        params.put("error_text", stringBuilder.toString());
        params.put("version", Main.VERSION_NUMBER);
        params.put("user_id", UserController.getInstance()
                .getUserData()
                .orElse(UserData.EmptyUser()).getId());

        PostHandler postHandler = new PostHandler(MP3_TAGS_FOR_TRACKS_ERROR_HANDLER_URL);
        postHandler.sendJSONPost(params);
    }
}
