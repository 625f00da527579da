/*
 * Gives callers a scratch copy of a file and puts the copy back over the original. The constructor
 * copies the original into a shared folder under java.io.tmpdir. Callers then change the copy in
 * place, through writeContentToTemporaryFile, or by pointing setTemporaryFile at another file.
 * renameFile then deletes the original and copies the current temporary file either to the
 * original path or to a cleaned new name in the same folder. cleanFilenameString replaces listed
 * characters with a configured character and caps the length, and deleteTempDirectory empties the
 * shared folder.
 */
package mp3tag.items;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.FileSystemException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Arrays;
import java.util.Random;

import mp3tag.property.PropertyFileHandler;

public class TemporaryFileHandler {
    /**
     * Character codes that get replaced in file names. Lookup uses binary search, which depends on
     * the static block below sorting this array.
     */
    private static final int[] ILLEGAL_CHARS_FOR_FILLENAME = {34, 60, 62, 124, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 58, 42, 63, 92, 47};
    /**
     * One folder shared by every instance and by deleteTempDirectory.
     */
    private static final File TEMPORARY_DIRECTORY = new File(System.getProperty("java.io.tmpdir") + "/mp3TagsForTracks");
    /**
     * Applies to the name before ".mp3" is appended, so a full file name can reach 234 characters.
     */
    private static final int MAXIMUM_FILE_LENGTH = 230;

    private final File originalFile;
    private File temporaryFile;

    static {
        Arrays.sort(ILLEGAL_CHARS_FOR_FILLENAME);
    }

    public TemporaryFileHandler(File originalFile) throws IOException {
        this.originalFile = originalFile;
        // mkdir creates only the last folder level and returns false if it already exists; the
        // result is not checked.
        TEMPORARY_DIRECTORY.mkdir();

        Random rand = new Random();
        // The random 1 to 50 plus System.nanoTime keeps copies made close together under different
        // names; REPLACE_EXISTING overwrites a clash.
        int randomNumber = rand.nextInt(50) + 1;

        temporaryFile = new File(TEMPORARY_DIRECTORY.getAbsolutePath() + "/temp" + randomNumber + "_" + System.nanoTime() + ".mp3");
        Files.copy(originalFile.toPath(), temporaryFile.toPath(), StandardCopyOption.REPLACE_EXISTING);

        // Only this initial path is registered for deletion on JVM exit.
        temporaryFile.deleteOnExit();
    }

    public String renameFile() throws IOException {

        return renameFile(null);
    }

    /**
     * A non-null name is cleaned and placed in the original's folder with ".mp3" appended, so
     * "/music/old.mp3" with "New" targets "/music/New.mp3". A null name targets the original path
     * itself. If the original cannot be deleted, a FileSystemException is thrown before anything
     * is copied.
     */
    public String renameFile(String newFileName) throws IOException {
        String targetFilePath;

        if(newFileName != null) {
            String escapedFileName = cleanFilenameString(newFileName);
            targetFilePath = originalFile.getAbsolutePath().substring(0, originalFile.getAbsolutePath().lastIndexOf(File.separator));
            targetFilePath = targetFilePath + File.separator + escapedFileName + ".mp3";
        } else {
            targetFilePath = originalFile.getAbsolutePath();
        }

        if (!originalFile.delete()) {
            throw new FileSystemException("Cannot delete File");
        }

        Files.copy(temporaryFile.toPath(), new File(targetFilePath).toPath(), StandardCopyOption.REPLACE_EXISTING);

        return targetFilePath;
    }

    public void writeContentToTemporaryFile(byte[] content) throws IOException {
        // Replaces the whole content of the current temporary file with the given bytes.
        try (FileOutputStream fileOutputStream = new FileOutputStream(temporaryFile.getAbsolutePath())) {
            fileOutputStream.write(content);
        }
    }


    public File getTemporaryFile() {
        return temporaryFile;
    }

    public void setTemporaryFile(File temporaryFile) {
        this.temporaryFile = temporaryFile;
    }

    public File getOriginalFile() {
        return originalFile;
    }

    public static void deleteTempDirectory() {
        // Deletes only the entries directly inside the folder, then the folder itself; list
        // returns null when the folder does not exist.
        String[] entries = TEMPORARY_DIRECTORY.list();
        if(entries != null){
            for(String s: entries){
                File currentFile = new File(TEMPORARY_DIRECTORY.getPath(),s);
                currentFile.delete();
            }
        }
        TEMPORARY_DIRECTORY.delete();
    }

    /**Checks each char of the badFileName to be in the illegal char list and replaces it with the char defined in {@code PropertyFileHandler}
     * @param badFileName - All found illegal chars are replaced
     * @return - New cleaned filename without illegal chars
     *
     * @see PropertyFileHandler
     */
    public static String cleanFilenameString(String badFileName) {
        StringBuilder cleanName = new StringBuilder();
        for (int i = 0; i < badFileName.length(); i++) {
            int c = badFileName.charAt(i);
            // Each character whose code is in the sorted table is replaced with the
            // "filenameReplacementCharacter" property, read anew for each hit; all other
            // characters are kept.
            if (Arrays.binarySearch(ILLEGAL_CHARS_FOR_FILLENAME, c) < 0) {
                cleanName.append((char) c);
            } else {
                cleanName.append(PropertyFileHandler.getInstance().getProperty("filenameReplacementCharacter"));
            }
        }
        //Truncate to prevent exceeding the maximum length of the filesystem
        if(cleanName.length() > MAXIMUM_FILE_LENGTH) {
            // A 250-character cleaned name keeps its first 230 characters. The cap is applied
            // after replacement, so a longer replacement string counts toward the limit.
            cleanName.setLength(MAXIMUM_FILE_LENGTH);
        }
        return cleanName.toString();
    }
}
