package mp3tag.property;

/**
 * Access to the stored settings of the program.
 */
public interface IPropertyHandler {

    /**
     * @return the stored value, else the shipped default, else null
     */
    String getProperty(String key);

    /**
     * When neither the store nor the shipped defaults hold the key, defaultValue is returned
     * instead of null.
     */
    String getProperty(String key, String defaultValue);

    /**
     * Stores the value at once; null removes the key.
     */
    void setProperty(String key, String value);

    /**
     * True only when the stored developer value is "true", ignoring case. A missing value counts
     * as false.
     */
    boolean isDeveloper();

    /**
     * Pulls the settings that the logged-in user keeps on the server into this store.
     */
    void loadSyncedProperties();

    /**
     * Pushes this store's settings to the server for the logged-in user.
     */
    void saveSettingsOnline();
}
