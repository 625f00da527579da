/*
 * Drives the account flows against the server. register runs dialog, signup, activation and login
 * in turn. login keeps the user in memory and stores the username and encrypted password in the
 * settings. One shared instance holds that user, and getUserData stays empty until a login
 * succeeds.
 */
package mp3tag.user;

import com.github.fsmeins.traynotification.notification.NotificationType;

import java.io.IOException;
import java.util.Optional;

import mp3tag.Controller;
import mp3tag.IController;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.dialogHandler.StaticNotificationHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Registers and logs in the user of the program and holds the logged-in user.
 */
public class UserController {

    private static final Logger logger = Logger.getLogger(UserController.class);
    private static UserController instance;
    private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();
    /**
     * Null until a login succeeds; a later failed login leaves the earlier user in place.
     */
    private UserData userData;

    private UserController() {
    }

    public static synchronized UserController getInstance() {
        if (instance == null) {
            instance = new UserController();
        }
        return instance;
    }

    public Optional<UserData> getUserData() {
        return Optional.ofNullable(userData);
    }

    /**
     * The register dialog, the signup, the activation dialog and then the login. A refused signup
     * reopens the register dialog with the data entered.
     */
    public void register() {
        UserRegisterDialog userRegisterDialog = new UserRegisterDialog();
        Optional<RegisterData> registerData = userRegisterDialog.openRegisterDialog(null);
        // An empty result from the dialog ends registration.
        while (registerData.isPresent()) {
            JSONObject reply = sendSignup(registerData.get());
            // An "id" in the reply marks an accepted signup; anything else counts as refused,
            // including the empty object that sendSignup returns on failure.
            if (reply.has("id")) {
                // Login follows only when the activation dialog answers true, and an empty answer
                // counts as false. Either way, registration ends here.
                if (userRegisterDialog.openValidationDialog().orElse(false)) {
                    login(registerData.get().getUsername(), registerData.get().getPassword());
                }
                return;
            }
            // Shows the server's "error" text when present, else the bundled message.
            StaticNotificationHandler.createNotification(NotificationType.ERROR, Controller.resourceBundle.getString("userController.register.error.title"),
                    reply.optString("error", Controller.resourceBundle.getString("userController.register.error.content")));
            // Reopens the dialog filled with what was entered, so the user only has to correct it.
            registerData = userRegisterDialog.openRegisterDialog(registerData.get());
        }
    }

    private JSONObject sendSignup(RegisterData registerData) {
        try {
            // Any failure, from the network to an unparsable reply, becomes an empty object so
            // that register treats it like a refusal.
            return new JSONObject(new PostHandler(IController.MP3_TAGS_FOR_TRACKS_USER_REGISTER_URL).sendJSONPost(registerData.toJSON()));
        } catch (Exception e) {
            logger.error("Cannot register user", e);
            return new JSONObject();
        }
    }

    /**
     * Logs in and stores the credentials for the automatic login, the password encrypted.
     *
     * @return true when the server accepted the credentials
     */
    public boolean login(String username, String password) {
        try {
            JSONObject reply = new JSONObject(new PostHandler(IController.MP3_TAGS_FOR_TRACKS_USER_LOGIN_URL)
                    .sendJSONPost(new JSONObject().put("username", username).put("password", password)));
            if (reply.has("id")) {
                // optString gives "" for a field the reply lacks, so only id is required.
                userData = new UserData(reply.getInt("id"), reply.optString("name"), reply.optString("username"), reply.optString("email"));
                propertyHandler.setProperty("username", username);
                // Saved only after the server accepted the pair, so loginAutomatically reuses
                // credentials that worked.
                propertyHandler.setProperty("password", PropertyFileHandler.encryptText(password));
                logger.info("Logged in as " + userData);
                StaticNotificationHandler.createNotification(NotificationType.SUCCESS, Controller.resourceBundle.getString("userController.login.success.title"), username);
                return true;
            }
        } catch (IOException | RuntimeException e) {
            logger.error("Cannot log in", e);
        }
        // Reached both when the reply has no id and when the request threw.
        StaticNotificationHandler.createNotification(NotificationType.ERROR, Controller.resourceBundle.getString("userController.login.error.title"), username);
        return false;
    }

    /**
     * At start: logs in with the stored credentials when automaticallyLogin is set.
     */
    public void loginAutomatically() {
        String username = propertyHandler.getProperty("username");
        // parseBoolean of a missing setting is false, so this needs automaticallyLogin set to true
        // and a stored username.
        if (Boolean.parseBoolean(propertyHandler.getProperty("automaticallyLogin")) && username != null) {
            login(username, PropertyFileHandler.decryptText(propertyHandler.getProperty("password")));
        }
    }
}
