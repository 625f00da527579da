package mp3tag.versionhandler;

/**
 * A version number such as 3.1.10, compared part by part as numbers.
 */
public class Version implements Comparable<Version> {

    private final String version;

    public Version(String version) {
        this.version = version;
    }

    public String get() {
        return version;
    }

    /**
     * @return -1, 0 or 1; missing parts count as 0, so 3.1 equals 3.1.0
     */
    @Override
    public int compareTo(Version other) {
        // Each part must be a plain integer, or parseInt throws NumberFormatException; "1-beta"
        // fails.
        String[] parts = version.split("\\.");
        String[] otherParts = other.version.split("\\.");
        // Numeric, not textual: 3.10 is newer than 3.9, since 10 > 9.
        for (int i = 0; i < Math.max(parts.length, otherParts.length); i++) {
            int part = i < parts.length ? Integer.parseInt(parts[i]) : 0;
            int otherPart = i < otherParts.length ? Integer.parseInt(otherParts[i]) : 0;
            if (part != otherPart) {
                return part < otherPart ? -1 : 1;
            }
        }
        return 0;
    }
}
