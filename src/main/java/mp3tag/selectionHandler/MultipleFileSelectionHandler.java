/*
 * Edits the tags of several selected table files at once through one shared form. When the form is
 * filled, each tag field shows the value all files share, or a placeholder when they differ. The
 * cover is taken from the first file, and the search fields are seeded from the first file that
 * has an album. Saving compares the form with each file's ID3 wrapper in turn. Album lookup
 * results go through a compare window that pairs files with tag objects before writing them.
 */
package mp3tag.selectionHandler;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;

import mp3tag.AlbumCompareController;
import mp3tag.Controller;
import mp3tag.LoadingHandler;
import mp3tag.MediaController;
import mp3tag.items.Genre;
import mp3tag.items.Mp3TableFile.EmptyMp3TableFile;
import mp3tag.items.Mp3TableFile.IMp3TableFile;
import mp3tag.items.Mp3TableFile.Mp3TableFile;
import mp3tag.items.Mp3TagObject;

import org.apache.commons.lang3.StringUtils;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class MultipleFileSelectionHandler extends AbstractSelectionHandler {

	/**
	 * Copied in the constructor, so later changes to the caller's list do not alter this handler's
	 * selection.
	 */
	private final List<Mp3TableFile> selectedMp3Files;
	private final Logger logger = Logger.getLogger(MultipleFileSelectionHandler.class);

	public MultipleFileSelectionHandler(List<Mp3TableFile> selectedMp3Files, TextField artistSearchField, TextField songSearchField,
			TextField artistFin, TextField songFin, TextField trackFin, TextField albumFin, TextField yearFin, TextField albumArtistFin,
			ComboBox<Genre> genre, Button saveMp3TagsBtn, Button customizeButton, Button searchBtn, Button searchLyricBtn, Button saveAllBtn,
			Button extendedTagEditorBtn, TableView<Mp3TableFile> dragndroparea, LoadingHandler loadingHandler, MediaController mediaController) {
		super(artistSearchField, songSearchField, artistFin, songFin, trackFin, albumFin, yearFin, albumArtistFin, genre, saveMp3TagsBtn,
				customizeButton, searchBtn, searchLyricBtn, saveAllBtn, extendedTagEditorBtn, dragndroparea, loadingHandler, mediaController);
		this.selectedMp3Files = new ArrayList<>(selectedMp3Files);

	}

	/**
	 * Synchronized so that two calls on this handler cannot interleave their per-file compares or
	 * the shared cover flag.
	 */
	@Override
	public synchronized void checkFinFieldsAndID3Wrapper(boolean runInThread) {
		// The compare resets the cover flag, so a cover change is handed on to every selected file.
		boolean albumCoverChanged = getCoverImageHandler().isAlbumCoverChanged();
		for (Mp3TableFile currentFile : this.selectedMp3Files) {
			getCoverImageHandler().setAlbumCoverChanged(albumCoverChanged);
			super.compareFinFieldsWithID3Wrapper(currentFile, runInThread);
		}
	}

	@Override
	public void addMp3TagObjectsToSong(List<Mp3TagObject> mp3TagObjects) {
		// The window gets both the lookup results and the selected files, and its result decides
		// which file receives which tag object.
		AlbumCompareController albumCompareController = new AlbumCompareController(mp3TagObjects, selectedMp3Files);

		// The guard avoids building the joined file list when info logging is off.
		if(logger.isInfoEnabled()) {
			logger.info("Open album compare window for selected files " + selectedMp3Files.stream().map(Mp3TableFile::toString).collect(Collectors.joining(", ")));
		}
		Optional<List<IMp3TableFile>> mp3TableFiles = albumCompareController.createAlbumCompareWindow();

		if (mp3TableFiles.isPresent()) {
			// Position i pairs the returned file with tag object i, and EmptyMp3TableFile entries
			// are skipped. With 3 returned files and 2 tag objects, the third file is left
			// unchanged.
			for (int i = 0; i < mp3TableFiles.get().size(); i++) {
				if (!(mp3TableFiles.get().get(i) instanceof EmptyMp3TableFile) && i < mp3TableFiles.get().size()
						&& i < mp3TagObjects.size()) {
					writeMp3ObjectToId3Wrapper((Mp3TableFile) mp3TableFiles.get().get(i), mp3TagObjects.get(i));
					mp3TableFiles.get().get(i).setChanged();
				}
			}
			refreshDragAndDropArea();
			// The written changes are only held in memory, so Save All is enabled to let the user
			// persist them.
			getSaveAllBtn().setDisable(false);
			// The form is refilled so that it shows the merged values after the write.
			fillFinFieldsFromMultipleFiles();
			logger.info("Add mp3 infos to selected files");
		} else {
			logger.info("Close the album window.");
		}


	}

	@Override
	public void openExtendedTagEditor() {
		super.openExtendedTagEditor(this.selectedMp3Files);	
	}

	@Override
	public void fillMP3FileToForm() {
		setButtonsDisableStatus(true, true, false, true, false);
		// No single file is current in the media controller while several files are selected.
		getMediaController().setCurrentFile(null);
		fillFinFieldsFromMultipleFiles();
		// The cover always comes from the first selected file, or the placeholder when it has none;
		// an empty selection throws here.
		getCoverImageHandler().setCoverImage(null);
		fillImageToCoverPicture(this.selectedMp3Files.get(0));
		// Until the user changes the cover, saving keeps each file's own cover, or its lack of one.
		this.selectedMp3Files.forEach(file -> file.setHasPlaceholderAlbumCover(true));
		// The artist search field gets the track artist and the song search field gets the album
		// name, both from the first file with a non-empty album. Both fields get empty strings
		// when no file has an album.
		Optional<Mp3TableFile> albumFile = this.selectedMp3Files.stream().filter(file -> Controller.isStringNotNullOrEmpty(file.getAlbum())).findFirst();
		getArtistSearchField().setText(albumFile.map(Mp3TableFile::getTrackArtist).orElse(""));
		getSongSearchField().setText(albumFile.map(Mp3TableFile::getAlbum).orElse(""));
	}

	@Override
	public Mp3TableFile getSingleSelectedFile() {
		// Returns the first selected file and throws on an empty selection.
		return this.selectedMp3Files.get(0);
	}

	@Override
	public List<Mp3TableFile> getSelectedMp3Files() {
		// Returns the internal list itself, so changes made by callers affect this handler.
		return this.selectedMp3Files;
	}

	/**
	 * Expects at least one selected file, because the genre property is dereferenced after the
	 * loop and would still be null otherwise.
	 */
	private void fillFinFieldsFromMultipleFiles() {

		FieldProperty artist = null;
		FieldProperty title = null;
		FieldProperty track = null;
		FieldProperty genre = null;
		FieldProperty album = null;
		FieldProperty year = null;
		FieldProperty albumArtist = null;

		for (Mp3TableFile currentFile : this.selectedMp3Files) {
			artist = checkFieldProperty(artist, currentFile.getTrackArtist());
			title = checkFieldProperty(title, currentFile.getTitle());
			track = checkFieldProperty(track, currentFile.getId3Wrapper().getTrack());
			// Genre is compared in its string form and parsed back to an int id only when all
			// files agree.
			genre = checkFieldProperty(genre, String.valueOf(currentFile.getId3Wrapper().getGenre()));
			album = checkFieldProperty(album, currentFile.getId3Wrapper().getAlbum());
			year = checkFieldProperty(year, currentFile.getId3Wrapper().getYear());
			albumArtist = checkFieldProperty(albumArtist, currentFile.getId3Wrapper().getAlbumArtist());
		}

		setPropertyValueToField(getArtistFin(), artist);
		setPropertyValueToField(getSongFin(), title);
		setPropertyValueToField(getTrackFin(), track);
		getGenre().setValue(genre.isPropertyEquals() ? Genre.getGenreByIntId(Integer.parseInt(genre.getPropertyValue())) : Genre.Placeholder);
		setPropertyValueToField(getAlbumFin(), album);
		setPropertyValueToField(getYearFin(), year);
		setPropertyValueToField(getAlbumArtistFin(), albumArtist);
	}

	private void setPropertyValueToField(TextField textField, FieldProperty fieldProperty) {
		// StringUtils.trim passes a null shared value through as null.
		textField.setText(fieldProperty.isPropertyEquals() ? StringUtils.trim(fieldProperty.getPropertyValue()) : Controller.PLACEHOLDER_FOR_DIFFERENT_TAGS);
	}

	@NotNull
	private FieldProperty checkFieldProperty(FieldProperty fieldProperty, String currentFieldValue) {

		// The first file seeds the value and sets the flag to equal. After that the flag can only
		// turn false, while the stored value stays the first file's. For "A", "A", "B" the flag is
		// true, true, then false.
		if (fieldProperty == null) {
			fieldProperty = new FieldProperty();
			fieldProperty.setPropertyValue(currentFieldValue);
			fieldProperty.setPropertyEquals(true);
		} else {
			fieldProperty.setPropertyEquals(fieldProperty.isPropertyEquals() && fieldProperty.propertyValueEquals(currentFieldValue));
		}
		return fieldProperty;
	}


	class FieldProperty {

		private String propertyValue;
		private boolean propertyEquals;

		String getPropertyValue() {
			return propertyValue;
		}

		void setPropertyValue(String propertyValue) {
			this.propertyValue = propertyValue;
		}

		boolean isPropertyEquals() {
			return propertyEquals;
		}

		void setPropertyEquals(boolean propertyEquals) {
			this.propertyEquals = propertyEquals;
		}

		boolean propertyValueEquals(String str) {
			// Null-aware compare, so two files both lacking a tag count as equal.
			return this.propertyValue != null ? this.propertyValue.equals(str) : str == null;
		}

		@Override
		public int hashCode() {
			// The hash comes from the stored value alone, with 0 for null.
			return propertyValue != null ? propertyValue.hashCode() : 0;
		}
	}

}
