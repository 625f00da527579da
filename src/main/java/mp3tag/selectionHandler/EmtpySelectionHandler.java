/*
 * Stands in for the selection handler when nothing is selected in the table. The constructor
 * passes the form controls up to the base class and then disables its buttons. The form-filling
 * method blanks the tag fields, genre, search fields and cover, and disables the media controller.
 * The tag-writing, compare and editor operations do nothing, and both selection queries report an
 * empty selection.
 */
package mp3tag.selectionHandler;

import java.util.ArrayList;
import java.util.List;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import mp3tag.LoadingHandler;
import mp3tag.MediaController;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;

public class EmtpySelectionHandler extends AbstractSelectionHandler {

	public EmtpySelectionHandler(Mp3TableFile selectedFile, TextField artistSearchField, TextField songSearchField, TextField artistFin, TextField songFin, TextField trackFin, TextField albumFin, TextField yearFin, TextField albumArtistFin, ComboBox<Genre> genre, Button saveMp3TagsBtn, Button customizeButton, Button searchBtn, Button searchLyricBtn, Button saveAllBtn, Button extendedTagEditorBtn,
			TableView<Mp3TableFile> dragndroparea, LoadingHandler loadingHandler, MediaController mediaController) {
		super(artistSearchField, songSearchField, artistFin, songFin, trackFin, albumFin, yearFin, albumArtistFin, genre, saveMp3TagsBtn, customizeButton, searchBtn, searchLyricBtn, saveAllBtn, extendedTagEditorBtn, dragndroparea, loadingHandler, mediaController);
		setButtonsDisableStatus(true);
		
	}

	@Override
	public void fillMP3FileToForm() {
		// Setting null rather than an empty string leaves no text from the previous selection in
		// any tag or search field.
		getArtistFin().setText(null);
		getSongFin().setText(null);
		getAlbumFin().setText(null);
		getTrackFin().setText(null);
		getYearFin().setText(null);
		getGenre().setValue(null);
		getAlbumArtistFin().setText(null);
		getArtistSearchField().setText(null);
		getSongSearchField().setText(null);
		getCoverImageHandler().setCoverImage(null);
		getMediaController().setDisable();
	}

	@Override
	public Mp3TableFile getSingleSelectedFile() {
		// Callers get null here, not an exception, so they must check for it before using the
		// file.
		return null;
	}


	@Override
	public void checkFinFieldsAndID3Wrapper(boolean runInThread) {
		
	}

	@Override
	public void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects) {
		
	}

	@Override
	public void openExtendedTagEditor() {
	
	}

	@Override
	public List<Mp3TableFile> getSelectedMp3Files() {
		// A fresh empty list on each call, so a caller that adds to it changes nothing here.
		return new ArrayList<>();
	}

}
