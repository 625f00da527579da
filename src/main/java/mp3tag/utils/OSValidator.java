package mp3tag.utils;

/**
 * Tells which operating system the program runs on.
 */
public class OSValidator {

    /**
     * Read once when the class loads; every call answers from this value.
     */
    private static final String OS = System.getProperty("os.name");

    public static boolean isWindows() {
        // Lowercased first, so the match ignores case.
        return OS.toLowerCase().contains("win");
    }

    public static String getOS() {
        return OS;
    }
}
