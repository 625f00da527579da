/*
 * Holds four strings set once by the constructor as final fields; callers read a note in one of
 * two languages through the English or German getter.
 */
package mp3tag.versionhandler;

/**
 * One entry of a release's notes, in English and German.
 */
public class ChangelogResponse {

    private final String version;
    private final String type;
    private final String textEn;
    private final String textDe;

    public ChangelogResponse(String version, String type, String textEn, String textDe) {
        this.version = version;
        this.type = type;
        this.textEn = textEn;
        this.textDe = textDe;
    }

    public String getTextEn() {
        return textEn;
    }

    public String getTextDe() {
        return textDe;
    }
}
