/*
 * Stand-in for the tray-notification library, which no registry here serves: only the enum that
 * the program calls. StaticNotificationHandler shows the notification itself.
 */
package com.github.fsmeins.traynotification.notification;

public enum NotificationType {
    SUCCESS, ERROR
}
