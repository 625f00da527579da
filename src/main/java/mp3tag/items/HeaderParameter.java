package mp3tag.items;

/**
 * A request header sent with a call to the program's server.
 */
public class HeaderParameter {

    private final String name;
    private final String value;

    /**
     * Neither name nor value is checked for null or empty.
     */
    public HeaderParameter(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }
}
