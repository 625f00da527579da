package mp3tag.versionhandler;

/**
 * The current release as the server announces it.
 */
public class VersionResponse {

    /**
     * Kept as text; wrap it in a Version to compare releases.
     */
    private final String version;

    public VersionResponse(String version) {
        this.version = version;
    }

    public String getVersion() {
        return version;
    }
}
