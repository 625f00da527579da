/*
 * Keeps the program's settings in a properties file in the home folder, layered over defaults
 * bundled on the classpath, and mirrors the non-local ones to the server for the logged-in user.
 * The single instance reads both sources once at creation, and every setProperty then writes the
 * whole file back. loadSyncedProperties and saveSettingsOnline do nothing while no user is logged
 * in. encryptText and decryptText turn stored passwords into Base64 text and back.
 */
package mp3tag.property;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.Base64;
import java.util.Properties;
import java.util.Set;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import mp3tag.AbstractJsonHandler;
import mp3tag.IController;
import mp3tag.connectionHandler.PostHandler;
import mp3tag.items.HeaderParameter;
import mp3tag.user.UserController;
import mp3tag.user.UserData;

import org.apache.log4j.Logger;
import org.json.JSONObject;

/**
 * Settings kept in a properties file in the user's home folder; defaults.properties ships the
 * values of keys that are read without a default.
 */
public class PropertyFileHandler implements IPropertyHandler {

    private static final Logger logger = Logger.getLogger(PropertyFileHandler.class);
    private static final String ALGORITHM = "AES";
    /**
     * Used in both directions, so text from encryptText only decrypts with this same key.
     */
    private static final byte[] KEY = "mp3TagsForTracks".getBytes(StandardCharsets.UTF_8);
    /**
     * Kept on this machine only: credentials and counters are not synchronized.
     */
    private static final Set<String> LOCAL_KEYS = Set.of("username", "password", "proxyPassword", "startCounter", "developer",
            "LastUpdateCheck", "latestVersion");
    private static PropertyFileHandler instance;

    private final File file = new File(System.getProperty("user.home"), ".mp3TagsForTracks.properties");
    private final Properties defaults = new Properties();
    private final Properties properties;

    private PropertyFileHandler() {
        // getResourceAsStream gives null when the resource is absent, and Properties.load(null)
        // then throws NullPointerException, hence the catch; the program then runs with an empty
        // default table.
        try (InputStream in = getClass().getClassLoader().getResourceAsStream("defaults.properties")) {
            defaults.load(in);
        } catch (IOException | NullPointerException e) {
            logger.error("Cannot read default settings", e);
        }
        // With defaults as the fallback table, getProperty returns a bundled value for any key the
        // user file lacks, without copying it into the file.
        properties = new Properties(defaults);
        if (file.exists()) {
            try (Reader reader = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                properties.load(reader);
            } catch (IOException e) {
                logger.error("Cannot read settings " + file, e);
            }
        }
    }

    /**
     * Synchronized so that two threads asking first still share one instance.
     */
    public static synchronized PropertyFileHandler getInstance() {
        if (instance == null) {
            instance = new PropertyFileHandler();
        }
        return instance;
    }

    @Override
    public String getProperty(String key) {
        return properties.getProperty(key);
    }

    @Override
    public String getProperty(String key, String defaultValue) {
        return properties.getProperty(key, defaultValue);
    }

    @Override
    public synchronized void setProperty(String key, String value) {
        if (value == null) {
            // remove only clears the user's own entry; a key with a bundled default reads back as
            // that default afterwards.
            properties.remove(key);
        } else {
            properties.setProperty(key, value);
        }
        // The whole table is written on each call, so loading N synced keys rewrites the file N
        // times. A write error is only logged, and the value stays set in memory.
        try (Writer writer = Files.newBufferedWriter(file.toPath(), StandardCharsets.UTF_8)) {
            properties.store(writer, "mp3TagsForTracks settings");
        } catch (IOException e) {
            logger.error("Cannot save settings " + file, e);
        }
    }

    @Override
    public boolean isDeveloper() {
        // parseBoolean accepts "true" in any letter case; any other text, or the fallback, gives
        // false.
        return Boolean.parseBoolean(getProperty("developer", "false"));
    }

    @Override
    public void loadSyncedProperties() {
        UserController.getInstance().getUserData().ifPresent(user -> {
            try {
                JSONObject settings = new AbstractJsonHandler() { }.readJsonFromUrl(
                        IController.MP3_TAGS_FOR_TRACKS_USER_SYNC_SETTINGS_URL, userHeader(user));
                for (String key : settings.keySet()) {
                    // toString turns JSON numbers and booleans into text, e.g. 5 becomes "5". Each
                    // key goes through setProperty, so it is stored at once.
                    setProperty(key, settings.get(key).toString());
                }
            } catch (IOException e) {
                logger.error("Cannot load synchronized settings", e);
            }
        });
    }

    @Override
    public void saveSettingsOnline() {
        UserController.getInstance().getUserData().ifPresent(user -> {
            JSONObject settings = new JSONObject();
            // stringPropertyNames also lists the keys of the defaults table, so bundled values the
            // user never changed are sent too.
            for (String key : properties.stringPropertyNames()) {
                if (!LOCAL_KEYS.contains(key)) {
                    settings.put(key, getProperty(key));
                }
            }
            try {
                new PostHandler(IController.MP3_TAGS_FOR_TRACKS_USER_SYNC_SETTINGS_URL, userHeader(user)).sendJSONPost(settings);
            } catch (IOException e) {
                logger.error("Cannot save settings online", e);
            }
        });
    }

    private static HeaderParameter userHeader(UserData user) {
        // The user's numeric id is sent as decimal text in this header.
        return new HeaderParameter("userId", String.valueOf(user.getId()));
    }

    public static String encryptText(String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM));
            // The cipher output is binary; Base64 makes it text that a properties file can hold.
            return Base64.getEncoder().encodeToString(cipher.doFinal(text.getBytes(StandardCharsets.UTF_8)));
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Cannot encrypt text", e);
        }
    }

    public static String decryptText(String text) {
        if (text == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(ALGORITHM);
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY, ALGORITHM));
            // Text that is not Base64 or was not made with this key yields null instead of an
            // exception, so callers must handle null.
            return new String(cipher.doFinal(Base64.getDecoder().decode(text)), StandardCharsets.UTF_8);
        } catch (GeneralSecurityException | IllegalArgumentException e) {
            logger.error("Cannot decrypt text", e);
            return null;
        }
    }
}
