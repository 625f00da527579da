/*
 * Table row model for one mp3 file. It keeps the File, the Mp3File read from it, and an ID3Wrapper
 * holding the tags being edited. Reading builds the wrapper from the file's tags; an ID3v2.4 tag
 * is copied into a fresh v2.3 tag with trimmed fields. Edits go into the wrapper and setChanged
 * marks the row, which getChanged shows as a save icon. saveMp3File passes the wrapper to the
 * row's own FileHandler, then reloads the wrapper and file from the returned Mp3File, which may
 * have a new name. The row also keeps the last lyric search result, so a repeated search for the
 * same artist and song is skipped.
 */
package mp3tag.items.Mp3TableFile;

import com.mpatric.mp3agic.ID3Wrapper;
import com.mpatric.mp3agic.ID3v1;
import com.mpatric.mp3agic.ID3v1Tag;
import com.mpatric.mp3agic.ID3v2;
import com.mpatric.mp3agic.ID3v23Tag;
import com.mpatric.mp3agic.InvalidDataException;
import com.mpatric.mp3agic.Mp3File;
import com.mpatric.mp3agic.UnsupportedTagException;

import de.jensd.fx.glyphs.fontawesome.FontAwesomeIcon;

import java.io.File;
import java.io.IOException;

import javafx.scene.control.Button;

import mp3tag.filehandler.FileHandler;
import mp3tag.filehandler.IFileHandler;
import mp3tag.lyricManager.LyricSearchHandler;
import mp3tag.selectionHandler.LyricSearchResult;

import org.apache.log4j.Logger;

public class Mp3TableFile implements IMp3TableFile {

    /**
     * file and mp3File must describe the same file; saveMp3File and setFile always replace both.
     */
    private File file;
    private Mp3File mp3File;

    /**
     * These three flags are rewritten together by checkID3TagVersion whenever the wrapper changes.
     */
    private boolean hasId3v1Tag = false;
    private boolean hasId3v2Tag = false;
    private boolean hasCustomTag = false;
    private ID3Wrapper id3Wrapper;
    private IFileHandler fileHandler;
    private boolean isChanged = false;

    private boolean hasPlaceholderAlbumCover = false;

    private final Logger logger = Logger.getLogger(Mp3TableFile.class);

    private LyricSearchResult lyricSearchResult;


    /**
     * Throws if mp3agic cannot read the file. Each row gets its own FileHandler, so a save folder
     * set through one row is kept only in that handler's field.
     */
    public Mp3TableFile(File file) throws InvalidDataException, IOException, UnsupportedTagException {
        this.file = file;
        this.mp3File = new Mp3File(file);
        this.fileHandler = new FileHandler();
        setID3Wrapper();
    }


    /**
     *
     * @param saveFormat the name-format with ID3Wrapper tags [TITLE], [TRACK], ... (i.e. [ARTIST] - [TRACK]. [TITLE])
     * */
    public synchronized boolean saveMp3File(String saveFormat, boolean withVolume) throws Exception {
        // The flag is cleared once saved, so if the save throws, the row still shows as changed.
        mp3File = fileHandler.saveMp3File(mp3File, id3Wrapper, saveFormat, withVolume);
        // The wrapper is rebuilt only after mp3File points at the saved file, so the row shows the
        // tags as written. file then follows the possibly renamed path.
        isChanged = false;
        setID3Wrapper();
        file = new File(mp3File.getFilename());
        return mp3File != null;
    }


    public IFileHandler getFileHandler() {
        return fileHandler;
    }

    public ID3Wrapper getId3Wrapper() {
        return id3Wrapper;
    }

    public String getName() { return file.getName(); }
    /**
     * Shows the FontAwesome save glyph for unsaved rows and a space otherwise.
     */
    public char getChanged() { return isChanged ? FontAwesomeIcon.SAVE.getChar() : ' '; }
    @Override
    public String getPath() { return mp3File.getFilename().substring(0, mp3File.getFilename().lastIndexOf(File.separator)); }

    /**
     * Each tag present adds its label with a leading space. A file with v1 and v2 tags gives "
     * ID3v1 ID3v2"; a file with none gives "".
     */
    public String getTag() {
        String ret = "";
        if(hasId3v1Tag) {
            ret = ret + " ID3v1";
        }
        if(hasId3v2Tag) {
            ret = ret + " ID3v2";
        }
        if(hasCustomTag) {
            ret = ret + " Custom";
        }
        return ret;
    }

    @Override
    public String getTitle() {
        return id3Wrapper.getTitle();
    }
    @Override
    public String getTrackArtist() { return id3Wrapper.getArtist(); }
    public String getAlbum() { return id3Wrapper.getAlbum(); }
    public int getBitrate() { return mp3File.getBitrate(); }
    public String getBitrateString() { return mp3File.getBitrate() + " kb/s"; }
    public long getLength() {
        return mp3File.getLengthInSeconds();
    }
    @Override
    public String getFilename() {
        // Strips the text from the last dot on. "my.song.mp3" becomes "my.song", while a name with
        // no dot or starting with one, such as ".mp3", becomes "".
        String name = file.getName();
        int pos = name.lastIndexOf(".");
        if (pos > 0) {
            name =  name.substring(0, pos);
        } else {
            name = "";
        }
        return name;
    }


    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        try {
            // Reading comes first and file is assigned last, so only a successful read switches
            // the row to the new file.
            mp3File = new Mp3File(file);
            setID3Wrapper();
            this.file = file;
        } catch (IOException | InvalidDataException | UnsupportedTagException e) {
            // When reading fails, file, mp3File and the tags all still describe the previous file.
            e.printStackTrace();
        }
    }

    public Mp3File getMp3File() {
        return mp3File;
    }

    public String getLengthInMinutes() {
        // Splits the seconds into minutes and padded seconds, so 185 gives "3:05" and 600 gives
        // "10:00".
        int minutes = (int) (getLength() / 60);
        int seconds = (int) (getLength() % 60);
        if(seconds < 10) {
            return minutes + ":0" + seconds;
        } else {
            return minutes + ":" + seconds;
        }
    }

    public void setID3Wrapper() {
        id3Wrapper = new ID3Wrapper(mp3File.getId3v1Tag(), mp3File.getId3v2Tag());
        // Only a v2 tag reporting version "4.0" is converted; v2.3 and v1-only files keep their
        // tags as read.
        if(id3Wrapper.getId3v2Tag() != null && id3Wrapper.getId3v2Tag().getVersion().equals("4.0")) {
            id3Wrapper = copyID3v24ToID3v23(id3Wrapper);
        }
        checkID3TagVersion(id3Wrapper);
    }

    /**
     * Unlike the no-argument form, the two overloads below keep the given tags as they are, with
     * no v2.4 conversion.
     */
    public void setID3Wrapper(ID3v1 id3v1, ID3v2 id3v2) {
        id3Wrapper = new ID3Wrapper(id3v1, id3v2);
        checkID3TagVersion(id3Wrapper);
    }

    public void setID3Wrapper(ID3Wrapper id3Wrapper) {
        this.id3Wrapper = id3Wrapper;
        checkID3TagVersion(this.id3Wrapper);
    }

    private void checkID3TagVersion(ID3Wrapper id3Wrapper) {
        // All three flags are reset first so none carries over from an earlier wrapper. The custom
        // flag comes from mp3File, not from the wrapper.
        hasId3v1Tag = false;
        hasId3v2Tag = false;
        hasCustomTag = false;
        if (id3Wrapper.getId3v1Tag() != null) {
            hasId3v1Tag = true;
        }
        if (id3Wrapper.getId3v2Tag() != null) {
            hasId3v2Tag = true;
        }
        if (mp3File.hasCustomTag()) {
            hasCustomTag = true;
        }
    }

    /**
     * Helper-function to copy a id3-Tag of ID3V2.4 to an ID3v2.3 tag
     *
     * @param oldId3Wrapper The already existing ID3-Wrapper
     * @return ID3Wrapper old wrapper in version v2.3
     */
    private ID3Wrapper copyID3v24ToID3v23(ID3Wrapper oldId3Wrapper) {
        // Starts from empty v1 and v2.3 tags and fills them through the wrapper. Text fields are
        // trimmed, the track keeps only its number, and the genre and image bytes are copied
        // unchanged. The image MIME type is normalised.
        ID3Wrapper newId3Wrapper = new ID3Wrapper(new ID3v1Tag(), new ID3v23Tag());
        newId3Wrapper.setTrack(cleanTrack(oldId3Wrapper.getTrack()));
        newId3Wrapper.setArtist(trimField(oldId3Wrapper.getArtist()));
        newId3Wrapper.setTitle(trimField(oldId3Wrapper.getTitle()));
        newId3Wrapper.setAlbum(trimField(oldId3Wrapper.getAlbum()));
        newId3Wrapper.setYear(trimField(oldId3Wrapper.getYear()));
        newId3Wrapper.setGenre(oldId3Wrapper.getGenre());
        newId3Wrapper.setComment(trimField(oldId3Wrapper.getComment()));
        newId3Wrapper.setComposer(trimField(oldId3Wrapper.getComposer()));
        newId3Wrapper.setOriginalArtist(trimField(oldId3Wrapper.getOriginalArtist()));
        newId3Wrapper.setCopyright(trimField(oldId3Wrapper.getCopyright()));
        newId3Wrapper.setUrl(trimField(oldId3Wrapper.getUrl()));
        newId3Wrapper.setEncoder(trimField(oldId3Wrapper.getEncoder()));
        newId3Wrapper.setAlbumImage(oldId3Wrapper.getAlbumImage(),
                cleanImageMimeType(oldId3Wrapper.getAlbumImageMimeType()));
        newId3Wrapper.getId3v2Tag().setPadding(true);
        return newId3Wrapper;
    }



    private String trimField(String value) {
        if (value == null) {
            return null;
        } else {
            return value.trim();
        }
    }

    /**
     * "03/12" becomes "03" and " 7 " becomes "7"; null stays null.
     */
    private String cleanTrack(String track) {
        if (track == null) {
            return null;
        } else {
            int slashIndex = track.indexOf('/');
            if (slashIndex < 0) {
                return trimField(track);
            } else {
                return trimField(track.substring(0, slashIndex));
            }
        }
    }

    /**
     * A bare type such as "JPEG" becomes "image/jpeg", while anything already holding a slash,
     * such as "image/png", is kept.
     */
    private String cleanImageMimeType(String mimeType) {
        if (mimeType == null) {
            return null;
        } else if (mimeType.indexOf('/') >= 0) {
            return mimeType;
        } else {
            return "image/" + mimeType.toLowerCase();
        }
    }

    public boolean isChanged() { return isChanged; }

    @Override
    public void setChanged() {
        this.isChanged = true;
    }

    public boolean isHasPlaceholderAlbumCover() {
        return hasPlaceholderAlbumCover;
    }

    public void setHasPlaceholderAlbumCover(boolean hasPlaceholderAlbumCover) {
        this.hasPlaceholderAlbumCover = hasPlaceholderAlbumCover;
    }

    public void setLyricSearchResult(LyricSearchResult lyricSearchResult) {
        this.lyricSearchResult = lyricSearchResult;
    }

    public LyricSearchResult getLyricSearchResult() {
        return lyricSearchResult;
    }

    public void startLyricSearch(String artistSearchFieldText, String songSearchFieldText, Button searchLyricBtn) {
        LyricSearchHandler lyricSearchHandler = new LyricSearchHandler(artistSearchFieldText, songSearchFieldText, this, searchLyricBtn);

        // The button's icon is cleared before any search, so it only shows a mark if the check
        // below adds one again.
        searchLyricBtn.setGraphic(null);

        // A new search runs only when there is no stored result or it was for a different artist
        // or song.
        if(getLyricSearchResult() == null || !getLyricSearchResult().isArtistAndSongnameEquals(artistSearchFieldText, songSearchFieldText)) {
            lyricSearchHandler.searchForSongLyric();
        }

        // The stored result is read again after any search, and the button is marked only when
        // that result matches both fields and has hits.
        if(getLyricSearchResult() != null && getLyricSearchResult().hasSearchResults() && getLyricSearchResult().isArtistAndSongnameEquals(artistSearchFieldText, songSearchFieldText)) {
            lyricSearchHandler.addSongtextFoundToButton();
        }

    }

    @Override
    public String toString() {
        // Returns the full path of the current file.
        return this.file.toString();
    }
}
