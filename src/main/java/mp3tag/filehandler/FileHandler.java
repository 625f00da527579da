/*
 * Saves an edited mp3 without writing to the original until the end. The source is copied to a
 * temporary file, and the wrapper's ID3v1 and ID3v2 tags are set on that copy. The copy is saved
 * to a second path ending in "_tmp", which is then copied into the original's folder under a name
 * built from the tags and saveFormat. On Windows, when asked, the volume of the result is then
 * adjusted in place. The chosen save folder is kept in a field and also stored under the
 * "SaveFolder" property.
 */
package mp3tag.filehandler;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;
import java.io.IOException;

import mp3tag.Mp3GainVolume;
import mp3tag.items.TemporaryFileHandler;
import mp3tag.property.IPropertyHandler;
import mp3tag.property.PropertyFileHandler;
import mp3tag.utils.Converter;
import mp3tag.utils.OSValidator;

import org.apache.log4j.Logger;

public class FileHandler implements IFileHandler {
    public static final String TEMPORARY_FILE_ENDING = "_tmp";
    private final IPropertyHandler propertyHandler = PropertyFileHandler.getInstance();

    private File saveFolder;

    private final Logger logger = Logger.getLogger(FileHandler.class);

    @Override
    public Mp3File saveMp3File(Mp3File mp3FileToSave, ID3Wrapper id3Wrapper, String saveFormat, boolean withVolume) throws Exception {
        String fileName = Converter.id3WrapperToFilenameConverter(id3Wrapper, saveFormat);

        // The converter returning the format unchanged, or just " - ", means the tags filled in
        // nothing. In that case the old name minus its last ".mp3" is reused, so "song.mp3.mp3"
        // becomes "song.mp3".
        if(fileName.equals(saveFormat) || fileName.equals(" - ")) {
            logger.info("Filename is not given - use old filename for file");
            File file = new File(mp3FileToSave.getFilename());
            fileName = replaceLast(file.getName(), ".mp3", "");
        }

        logger.info("Create temporary filehandler for " + mp3FileToSave.getFilename());
        // The constructor copies the source file, so everything up to renameFile works on the copy
        // and the original stays intact.
        TemporaryFileHandler temporaryFileHandler = new TemporaryFileHandler(new File(mp3FileToSave.getFilename()));
        Mp3File mp3File = new Mp3File(temporaryFileHandler.getTemporaryFile());

        logger.info("Set id3-tags to temporary file");
        mp3File.setId3v1Tag(id3Wrapper.getId3v1Tag());
        mp3File.setId3v2Tag(id3Wrapper.getId3v2Tag());

        logger.info("Save mp3-file to " + temporaryFileHandler.getTemporaryFile().getAbsolutePath() + TEMPORARY_FILE_ENDING);
        // The tagged copy is written to a separate path with "_tmp" appended rather than over the
        // file this Mp3File was read from.
        mp3File.save(temporaryFileHandler.getTemporaryFile().getAbsolutePath() + TEMPORARY_FILE_ENDING);
        // The handler is pointed at the saved "_tmp" copy so that renameFile copies the tagged
        // version, not the untagged one.
        temporaryFileHandler.setTemporaryFile(new File(temporaryFileHandler.getTemporaryFile().getAbsolutePath() + TEMPORARY_FILE_ENDING));

        logger.info("Create new mp3-file to " + fileName);
        // renameFile deletes the original and writes the copy into the same folder as the cleaned
        // fileName plus ".mp3". The returned path is then reopened as the result.
        Mp3File returnMp3File = new Mp3File(temporaryFileHandler.renameFile(fileName));

        // Volume is adjusted only when both the OS check and withVolume agree; other systems just
        // log the OS name.
        if(OSValidator.isWindows()) {
            if(withVolume) {
                setMp3Volumne(returnMp3File);
            }
        } else {
            logger.info("Keine Lautstärkeanpassung da es sich um kein Windowssystem handelt. System: " + OSValidator.getOS());
        }

        return returnMp3File;
    }

    /**
     * Works on its own temporary copy of the saved file and runs the analysis on that copy. The
     * target comes from the "Volume" property, defaulting to 98. The no-argument renameFile then
     * copies the result back over the same path. All of this is skipped when the "SetVolume"
     * property, defaulting to "true", does not parse as true.
     */
    private void setMp3Volumne(Mp3File mp3File) throws IOException, InterruptedException {
        logger.info("Set new volume to " + mp3File.getFilename());
        TemporaryFileHandler temporaryFileHandler = new TemporaryFileHandler(new File(mp3File.getFilename()));
        Mp3GainVolume mp3gain = new Mp3GainVolume();

        if (Boolean.parseBoolean(propertyHandler.getProperty("SetVolume", "true"))) {
            mp3gain.analyze(temporaryFileHandler.getTemporaryFile().getPath(), Integer.parseInt(propertyHandler.getProperty("Volume", "98")));
            temporaryFileHandler.renameFile();
        }
    }


    @Override
    public String setSaveFolder(File saveFolder) {
        this.saveFolder = saveFolder;
        if (saveFolder != null) {
            propertyHandler.setProperty("SaveFolder", saveFolder.toString());
            return saveFolder.toString();
        }

        return null;
    }

    @Override
    public File getSaveFolder() {
        return saveFolder;
    }

    /**
     * The greedy (.*) under DOTALL makes the match end at the last occurrence of regex, so only
     * that one is replaced. Because regex is a pattern, the "." in ".mp3" matches any character.
     */
    private static String replaceLast(String text, String regex, String replacement) {
        return text.replaceFirst("(?s)(.*)" + regex, "$1" + replacement);
    }
}
