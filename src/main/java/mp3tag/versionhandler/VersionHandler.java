/*
 * Checks for a newer release as soon as it is constructed. This happens automatically unless a
 * check already finished today; a user request always checks. A background Task fetches the
 * current release version, compares it with the running version and with the last version recorded
 * in properties, and returns one of four outcomes. The success handler, on the FX thread, shows a
 * no-update notice or a download prompt, or starts a second Task that fetches and shows the
 * changelog. The Task writes versionFromApp, versionFromJson and versionResponse, and the handlers
 * read them afterwards.
 */
package mp3tag.versionhandler;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.concurrent.Task;
import javafx.scene.control.Alert;
import javafx.scene.control.ButtonBar;
import javafx.scene.control.ButtonType;

import mp3tag.AbstractJsonHandler;
import mp3tag.Controller;
import mp3tag.IController;
import mp3tag.controls.BlockingRectangle;
import mp3tag.dialogHandler.StaticAlertHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.log4j.Logger;
import org.json.JSONArray;
import org.json.JSONObject;

public class VersionHandler extends AbstractJsonHandler {

    /**
     * Also the stored format of LastUpdateCheck, so the write in the task and the parse in
     * checkUpdateTime must agree.
     */
    private static final DateTimeFormatter DATE_TIME_FORMATTER = DateTimeFormatter.ofPattern("yyyy-MM-dd");

    private final String versionNumber;
    private final Logger logger = Logger.getLogger(VersionHandler.class);
    private final ResourceBundle bundle;
    private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();

    /**
     * These three fields are null until the version task runs. The task sets them on its worker
     * thread.
     */
    private Version versionFromApp;
    private Version versionFromJson;
    private VersionResponse versionResponse;

    public VersionHandler(final String versionNumber, final boolean userAction) {
        this.bundle = Controller.resourceBundle;
        this.versionNumber = versionNumber;
        // The constructor starts the check itself, and a user-triggered check ignores the
        // once-a-day limit.
        if (checkUpdateTime() || userAction) {
            checkForNewVersion(userAction);
        }
    }

    private void checkForNewVersion(final boolean userAction) {
        final Task<VersionDialogResultType> versionChecker = new Task<VersionDialogResultType>() {
            @Override
            protected VersionDialogResultType call() throws Exception {
                // Falls back to "0" when no version has ever been recorded.
                final Version versionFromProperties = new Version(PropertyFileHandler.getInstance().getProperty("latestVersion", "0"));
                versionFromApp = new Version(versionNumber);
                versionResponse = getCurrentVersionNumberFromJson();
                // The check date is stored only after the remote fetch returns, so a failed fetch
                // leaves the next start free to try again.
                propertyHandler.setProperty("LastUpdateCheck", LocalDate.now().format(DATE_TIME_FORMATTER));
                versionFromJson = new Version(versionResponse.getVersion());
                // The result is compared with the exact values -1, 0 and 1, so this relies on
                // Version.compareTo returning those. "Up to date" is reported only for
                // user-triggered checks; an automatic check falls through and can still show the
                // changelog.
                if ((versionFromApp.compareTo(versionFromJson) == 0 || versionFromApp.compareTo(versionFromJson) == 1) && userAction) {
                    logger.info("Keine neue Version verfügbar");
                    return VersionDialogResultType.NO_NEW_VERSION;
                }

                // A newer remote version takes priority over showing the changelog.
                if (versionFromApp.compareTo(versionFromJson) == -1) {
                    logger.info("Neue Version verfügbar");
                    return VersionDialogResultType.NEW_VERSION;
                } else if (versionFromProperties.compareTo(versionFromApp) == -1) {
                    logger.info("Update gemacht - zeige Changelog");
                    PropertyFileHandler.getInstance().setProperty("latestVersion", versionFromApp.get());
                    return VersionDialogResultType.SHOW_CHANGELOG;
                }

                return VersionDialogResultType.NO_ACTION;
            }
        };

        // Task success handlers run on the FX application thread, which is why the alerts are
        // built here.
        versionChecker.setOnSucceeded(event -> {
            if (versionChecker.getValue() == VersionDialogResultType.NO_NEW_VERSION) {
                StaticAlertHandler.createAlert(Alert.AlertType.INFORMATION,
                        bundle.getString("version.noNewVersion"),
                        bundle.getString("version.noNewVersion.message") + " " + versionFromApp.get() + " " + bundle.getString("version.noNewVersion.message2")
                );
            }

            if (versionChecker.getValue() == VersionDialogResultType.NEW_VERSION) {
                StaticAlertHandler.createAlertWithButtons(
                        Alert.AlertType.INFORMATION,
                        bundle.getString("version.newVersion") + " (v" + versionFromJson.get() +")",
                        bundle.getString("version.newVersion.message"),
                        new ButtonType(bundle.getString("version.goToWebsite"), ButtonBar.ButtonData.OK_DONE),
                        () -> {
                            try {
                                // Non-English languages get a language path segment, so "de"
                                // inserts "/de" before the download path, while English uses the
                                // site root.
                                Desktop.getDesktop()
                                        .browse(new URI("https://www.appsite.example" + (!propertyHandler.getProperty("Language").equals("en") ? "/" + propertyHandler.getProperty("Language") : "") + IController.MP3_TAGS_FOR_TRACKS_DOWNLOAD_LINK));
                            } catch (Exception e) {
                                logger.error("Cannot open Version Website", e);
                            }
                        },
                        null,
                        null, true);
            }

            if (versionChecker.getValue() == VersionDialogResultType.SHOW_CHANGELOG) {
                final Task<List<String>> changelogGetter = new Task<List<String>>() {
                    @Override
                    protected List<String> call() throws Exception {
                        // Fetched in a separate Task because this is network I/O. Entries keep the
                        // order of the JSON array.
                        List<ChangelogResponse> changelog = getChangelogFromJson(versionFromApp.get());
                        List<String> changelogText = new ArrayList<>();
                        for (ChangelogResponse c : changelog) {
                            // Uses German text for "de" and English text for every other language,
                            // defaulting to English when no language is set.
                            final String currentLanguage = PropertyFileHandler.getInstance().getProperty("Language", "en");
                            if (currentLanguage.equals("de")) {
                                changelogText.add(c.getTextDe());
                            } else {
                                changelogText.add(c.getTextEn());
                            }
                        }
                        return changelogText;
                    }
                };

                changelogGetter.setOnFailed(failedEvent -> {
                    logger.error("Error in Version Handler", changelogGetter.getException());
                });

                changelogGetter.setOnSucceeded(succeededEvent -> {
                    // The blocking rectangle is shown before the alert and hidden once createAlert
                    // returns.
                    BlockingRectangle.getInstance().showBlockingRectangle(true);
                    StaticAlertHandler.createAlert(Alert.AlertType.INFORMATION,
                            bundle.getString("version.showChangelog"),
                         bundle.getString("version.showChangelog"),

                            changelogGetter.getValue().toArray(new String[changelogGetter.getValue().size()]));
                    BlockingRectangle.getInstance().showBlockingRectangle(false);
                });

                new Thread(changelogGetter).start();
            }
        });

        versionChecker.setOnFailed(event -> {
            logger.error("Error in Version Handler", versionChecker.getException());
        });

        new Thread(versionChecker).start();
    }

    private boolean checkUpdateTime() {
        final LocalDate currentDate = LocalDate.now();
        final String dateString = propertyHandler.getProperty("LastUpdateCheck");
        LocalDate lastUpdateCheckDate;
        // A missing date counts as yesterday, so the first start always checks.
        if (dateString != null) {
            lastUpdateCheckDate = LocalDate.parse(dateString, DATE_TIME_FORMATTER);
        } else {
            lastUpdateCheckDate = currentDate.minusDays(1);
        }
        // True for any date other than today, including a stored date in the future, for example
        // after the system clock was moved back.
        return lastUpdateCheckDate.isAfter(currentDate) || lastUpdateCheckDate.isBefore(currentDate);
    }

    private VersionResponse getCurrentVersionNumberFromJson() throws IOException {
        final JSONObject version = readJsonFromUrl("https://www.apihost.example/app/api/v1/release/current");
        // Only the "version" field is read. getString throws if it is missing, and that fails the
        // version task.
        return new VersionResponse(
                version.getString("version"));
    }

    private List<ChangelogResponse> getChangelogFromJson(final String versionNumber) throws IOException {
        final JSONArray changelog = readJsonArrayFromUrl("https://www.apihost.example/app/api/v1/release/notes/" + versionNumber);
        final List<ChangelogResponse> responses = new ArrayList<>();
        for (int i = 0; i < changelog.length(); i++) {
            final JSONObject obj = changelog.getJSONObject(i);
            // Each element needs the version, type, textEn and textDe strings. A missing one
            // throws and fails the changelog task.
            responses.add(new ChangelogResponse(obj.getString("version"),
                    obj.getString("type"),
                    obj.getString("textEn"),
                    obj.getString("textDe")
            ));
        }
        return responses;
    }

    /**
     * NO_ACTION leads to no dialog at all.
     */
    private enum VersionDialogResultType {
        NO_ACTION, NO_NEW_VERSION, SHOW_CHANGELOG, NEW_VERSION
    }
}
