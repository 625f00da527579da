/*
 * Logs each notification at once on the calling thread, then builds and shows it through
 * Platform.runLater so the display happens on the JavaFX thread whatever thread calls it. ERROR
 * gets the error style, any other type the information style, and each one hides after three
 * seconds.
 */
package mp3tag.dialogHandler;

import com.github.fsmeins.traynotification.notification.NotificationType;

import javafx.application.Platform;
import javafx.util.Duration;

import org.apache.log4j.Logger;
import org.controlsfx.control.Notifications;

/**
 * Short notifications in a corner of the screen that close by themselves.
 */
public class StaticNotificationHandler {

    private static final Logger logger = Logger.getLogger(StaticNotificationHandler.class);

    public static void createNotification(NotificationType type, String title, String text) {
        logger.info("Notification " + type + ": " + title + " - " + text);
        Platform.runLater(() -> {
            try {
                Notifications notification = Notifications.create().title(title).text(text).hideAfter(Duration.seconds(3));
                if (type == NotificationType.ERROR) {
                    notification.showError();
                } else {
                    notification.showInformation();
                }
            } catch (RuntimeException e) {
                // A failure while showing is only logged, so it does not escape from the queued
                // task on the JavaFX thread.
                logger.warn("Cannot show notification", e);
            }
        });
    }
}
