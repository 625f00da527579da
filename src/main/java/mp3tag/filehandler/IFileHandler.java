package mp3tag.filehandler;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.Mp3File;

import java.io.File;

/**
 * Writes tags into MP3 files and names them by a save format.
 */
public interface IFileHandler {

    /**
     * saveFormat names the file, using the $ names listed by the save format help dialog.
     */
    Mp3File saveMp3File(Mp3File mp3FileToSave, ID3Wrapper id3Wrapper, String saveFormat, boolean withVolume) throws Exception;

    String setSaveFolder(File saveFolder);

    File getSaveFolder();
}
